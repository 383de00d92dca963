package com.zalvevik.gba.input;

import android.content.Context;

/** Skeleton. */
public class SensorInput extends InputDevice {

	public SensorInput(final Context context) {
	}

	@Override
	public int getKeyStates() {
		return 0;
	}
}
