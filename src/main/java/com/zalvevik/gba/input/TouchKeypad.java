/*
 * Maps key events on the surface view to key bits through keyMap. keyMap starts as the default map
 * and is replaced by the profile's map in loadPreferences. Down events set the mapped bits and up
 * events clear them, while keys that map to 0 are left to the view's other handling.
 */
package com.zalvevik.gba.input;

import android.content.SharedPreferences;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;

import com.zalvevik.gba.settings.KeyMappingSettings;
import com.zalvevik.gba.settings.KeyProfilesActivity;

/**
 * The device's own keys, turned into key bits by the chosen key-mapping profile.
 */
public class TouchKeypad extends InputDevice implements View.OnKeyListener {

	private final SurfaceView view;
	private SparseIntArray keyMap = KeyMappingSettings.getDefaultKeyMap();
	private int keyStates;

	public TouchKeypad(final SurfaceView view) {
		this.view = view;
		view.setOnKeyListener(this);
	}

	@Override
	public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
		final int bits = keyMap.get(keyCode);
		// An unmapped key returns false, so the event is not consumed here.
		if (bits == 0) {
			return false;
		}
		final int action = event.getAction();
		// Actions other than down and up change no bits but still notify the listener.
		if (action == KeyEvent.ACTION_DOWN) {
			keyStates |= bits;
		} else if (action == KeyEvent.ACTION_UP) {
			keyStates &= ~bits;
		}
		notifyListener();
		return true;
	}

	/** true when Back is mapped to a control, so it doesn't open the menu. */
	public boolean handleBackKey() {
		return keyMap.get(KeyEvent.KEYCODE_BACK) != 0;
	}

	@Override
	public int getKeyStates() {
		return keyStates;
	}

	@Override
	public void loadPreferences(final SharedPreferences prefs) {
		keyMap = KeyMappingSettings.loadKeyMap(KeyProfilesActivity.getProfile(prefs));
	}

	@Override
	public void onPause() {
		// Cleared on pause so that no key stays pressed after the pause.
		keyStates = 0;
	}

	@Override
	public void release() {
		view.setOnKeyListener(null);
		keyStates = 0;
	}
}
