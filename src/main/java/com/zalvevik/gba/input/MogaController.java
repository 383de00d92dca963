package com.zalvevik.gba.input;

import android.content.Context;

/** Skeleton. */
public class MogaController extends InputDevice {

	public MogaController(final Context context) {
	}

	@Override
	public int getKeyStates() {
		return 0;
	}
}
