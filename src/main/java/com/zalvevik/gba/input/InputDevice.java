package com.zalvevik.gba.input;

import android.content.SharedPreferences;

/**
 * A source of GBA key bits: A 0x1, B 0x2, Select 0x4, Start 0x8, Right 0x10, Left 0x20, Up 0x40,
 * Down 0x80, R 0x100, L 0x200, turbo A, B, L, R 0x1000 to 0x8000, and the actions quick load
 * 0x10000, quick save 0x20000, fast forward 0x40000, screenshot 0x80000 and menu 0x100000.
 */
public abstract class InputDevice {

	public interface InputDeviceListener {
		void onInputChanged();
	}

	protected InputDeviceListener listener;

	public void setListener(final InputDeviceListener listener) {
		this.listener = listener;
	}

	/** Tells the listener that the key states changed. */
	protected void notifyListener() {
		final InputDeviceListener l = listener;
		if (l != null) {
			l.onInputChanged();
		}
	}

	public abstract int getKeyStates();

	public void release() {
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public void loadPreferences(final SharedPreferences prefs) {
	}
}
