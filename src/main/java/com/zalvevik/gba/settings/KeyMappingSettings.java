/*
 * Edits one profile's map from Android key codes to key bits. It loads the map for the profile
 * named in the intent, lists each KEYS entry with the device keys mapped to it, and on a tap waits
 * in a dialog for a key press that adds or removes that mapping. Every change is written back to
 * the profile's file at once and the list is rebuilt. Bits up to 0x200 are console buttons; the
 * higher bits are actions such as quick save and fast forward, as their labels show.
 */
package com.zalvevik.gba.settings;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zalvevik.gba.StorageDirs;
import com.zalvevik.gba.red.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Which device key drives which GBA key or action, per profile (extra "profile-name"): tap a GBA
 * key, then press the device key. Stored as key code = key bits in MyBoy/config/keymap.
 */
public class KeyMappingSettings extends ListActivity {

	/**
	 * Parallel to LABELS: index i of both arrays describes the same list row, and a tapped row's
	 * position indexes both.
	 */
	private static final int[] KEYS = { 0x1, 0x2, 0x4, 0x8, 0x10, 0x20, 0x40, 0x80, 0x100, 0x200, 0x10000, 0x20000,
			0x40000, 0x80000, 0x100000 };
	private static final int[] LABELS = { R.string.key_A, R.string.key_B, R.string.keymap_select,
			R.string.keymap_start, R.string.keymap_right, R.string.keymap_left, R.string.keymap_up,
			R.string.keymap_down, R.string.key_TR, R.string.key_TL, R.string.quick_load, R.string.quick_save,
			R.string.fast_forward, R.string.screenshot, R.string.key_menu };

	private String profile;
	private SparseIntArray keyMap;
	private ArrayAdapter<String> adapter;

	/**
	 * A fresh map on each call, so callers may change it. Each key code holds one bits value, but
	 * one bits value can have several key codes, as X and BUTTON_A both give 0x1.
	 */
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
		map.put(KeyEvent.KEYCODE_MENU, 0x100000);
		return map;
	}

	/**
	 * Uri.encode percent-escapes characters such as '/', so any profile name yields a single file
	 * inside the key-map directory.
	 */
	static File getKeyMapFile(final String profile) {
		return new File(StorageDirs.keymapDir(), Uri.encode(profile) + ".keymap");
	}

	/** The profile's saved key map, else the default one. */
	public static SparseIntArray loadKeyMap(final String profile) {
		final File file = getKeyMapFile(profile);
		// With no file, or any failure reading or parsing it, the defaults are returned; a file
		// with no entries gives an empty map, not the defaults.
		if (file.isFile()) {
			try {
				final Properties props = new Properties();
				final InputStream in = new FileInputStream(file);
				try {
					props.load(in);
				} finally {
					in.close();
				}
				final SparseIntArray map = new SparseIntArray();
				for (final String key : props.stringPropertyNames()) {
					// Keys and values are decimal integers, as saveKeyMap writes them; one entry
					// that is not a number makes parseInt throw, and the whole file falls back to
					// the defaults.
					map.put(Integer.parseInt(key), Integer.parseInt(props.getProperty(key)));
				}
				return map;
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}
		return getDefaultKeyMap();
	}

	private void saveKeyMap() {
		final Properties props = new Properties();
		// The whole map replaces the file's content, so a removed mapping disappears from disk as
		// well.
		for (int i = 0; i < keyMap.size(); i++) {
			props.setProperty(Integer.toString(keyMap.keyAt(i)), Integer.toString(keyMap.valueAt(i)));
		}
		try {
			final OutputStream out = new FileOutputStream(getKeyMapFile(profile));
			try {
				props.store(out, null);
			} finally {
				out.close();
			}
		} catch (final Exception e) {
			// A failed write is only logged; the in-memory map keeps the change for the rest of
			// this screen.
			e.printStackTrace();
		}
	}

	/** Each GBA key with the device keys that drive it. */
	private void showKeys() {
		// Rebuilt from scratch after each change by checking every map entry against every KEYS
		// entry.
		adapter.clear();
		for (int i = 0; i < KEYS.length; i++) {
			final StringBuilder text = new StringBuilder(getString(LABELS[i])).append(':');
			for (int j = 0; j < keyMap.size(); j++) {
				if (keyMap.valueAt(j) == KEYS[i]) {
					// keyCodeToString gives names such as KEYCODE_DPAD_UP, so the row shows
					// DPAD_UP.
					text.append(' ').append(KeyEvent.keyCodeToString(keyMap.keyAt(j)).replace("KEYCODE_", ""));
				}
			}
			adapter.add(text.toString());
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		profile = getIntent().getStringExtra("profile-name");
		setTitle(profile);
		// Loaded once; later edits change this map and go to disk through saveKeyMap.
		keyMap = loadKeyMap(profile);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		setListAdapter(adapter);
		showKeys();
	}

	@Override
	protected void onListItemClick(final ListView l, final View v, final int position, final long id) {
		// The list's positions match KEYS because showKeys adds one row per entry, in order.
		final int bits = KEYS[position];
		new AlertDialog.Builder(this)
				.setTitle(LABELS[position])
				.setMessage(R.string.keymap_press_key)
				.setNegativeButton(android.R.string.cancel, null)
				.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
						// Only the down event acts, but returning true for every event consumes
						// all keys, Back included, so any key pressed while the dialog waits is
						// taken as the new mapping.
						if (event.getAction() == KeyEvent.ACTION_DOWN) {
							// Pressing a key already mapped to this entry removes it, a toggle. A
							// key mapped elsewhere is moved here, since a key code holds one
							// value: pressing Q for bits 0x1 replaces Q's 0x200. Unmapped keys
							// read 0, which no KEYS entry equals.
							if (keyMap.get(keyCode) == bits) {
								keyMap.delete(keyCode);
							} else {
								keyMap.put(keyCode, bits);
							}
							saveKeyMap();
							showKeys();
							dialog.dismiss();
						}
						return true;
					}
				})
				.show();
	}
}
