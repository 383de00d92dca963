package com.zalvevik.gba.settings;

import android.app.ListActivity;
import android.util.SparseIntArray;
import android.view.KeyEvent;

/** Skeleton: which device key drives which GBA key, per profile. */
public class KeyMappingSettings extends ListActivity {

	public static SparseIntArray getDefaultKeyMap() {
		final SparseIntArray map = new SparseIntArray();
		map.put(KeyEvent.KEYCODE_DPAD_RIGHT, 0x10);
		map.put(KeyEvent.KEYCODE_DPAD_LEFT, 0x20);
		map.put(KeyEvent.KEYCODE_DPAD_UP, 0x40);
		map.put(KeyEvent.KEYCODE_DPAD_DOWN, 0x80);
		map.put(KeyEvent.KEYCODE_X, 0x1);
		map.put(KeyEvent.KEYCODE_BUTTON_A, 0x1);
		map.put(KeyEvent.KEYCODE_Z, 0x2);
		map.put(KeyEvent.KEYCODE_BUTTON_B, 0x2);
		map.put(KeyEvent.KEYCODE_SPACE, 0x4);
		map.put(KeyEvent.KEYCODE_BUTTON_SELECT, 0x4);
		map.put(KeyEvent.KEYCODE_ENTER, 0x8);
		map.put(KeyEvent.KEYCODE_BUTTON_START, 0x8);
		map.put(KeyEvent.KEYCODE_W, 0x100);
		map.put(KeyEvent.KEYCODE_BUTTON_R1, 0x100);
		map.put(KeyEvent.KEYCODE_Q, 0x200);
		map.put(KeyEvent.KEYCODE_BUTTON_L1, 0x200);
		return map;
	}

	public static SparseIntArray loadKeyMap(final String profile) {
		return getDefaultKeyMap();
	}
}
