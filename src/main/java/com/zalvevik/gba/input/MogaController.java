package com.zalvevik.gba.input;

import android.content.Context;
import android.view.KeyEvent;

import moga.Controller;

/** A MOGA game controller's keys, through its library. */
public class MogaController extends InputDevice implements Controller.Listener {

	/** The controller's keys in the order of their bits: A 0x1, B, Select, Start, Right, Left, Up, Down, R, L 0x200. */
	private static final int[] KEY_CODES = { KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B,
			KeyEvent.KEYCODE_BUTTON_SELECT, KeyEvent.KEYCODE_BUTTON_START, KeyEvent.KEYCODE_DPAD_RIGHT,
			KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN,
			KeyEvent.KEYCODE_BUTTON_R1, KeyEvent.KEYCODE_BUTTON_L1 };

	private final Controller controller;
	private int keyStates;

	public MogaController(final Context context) {
		controller = Controller.getInstance(context);
		controller.setListener(this);
	}

	@Override
	public void onKeyEvent(final int keyCode, final boolean pressed) {
		for (int i = 0; i < KEY_CODES.length; i++) {
			if (KEY_CODES[i] == keyCode) {
				keyStates = pressed ? keyStates | 1 << i : keyStates & ~(1 << i);
				notifyListener();
			}
		}
	}

	@Override
	public int getKeyStates() {
		return controller.isConnected() ? keyStates : 0;
	}

	@Override
	public void release() {
		controller.setListener(null);
	}
}
