package com.zalvevik.gba.sensor;

import com.zalvevik.gba.EmulatorThread;

/** Skeleton. */
public class RumbleHandler implements SensorHandler {

	public RumbleHandler(android.os.Vibrator vibrator, final EmulatorThread thread) {
	}

	@Override
	public void stop() {
	}

}
