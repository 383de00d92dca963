package com.zalvevik.gba.sensor;

import com.zalvevik.gba.EmulatorThread;

/** Skeleton. */
public class GyroHandler implements SensorHandler, GyroSensitive {

	public GyroHandler(android.hardware.SensorManager sensorManager, final EmulatorThread thread) {
	}

	@Override
	public void stop() {
	}

	@Override
	public void setSensitivity(final int sensitivity) {
	}
}
