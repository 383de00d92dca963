package com.zalvevik.gba.sensor;

import com.zalvevik.gba.EmulatorThread;

/** Skeleton. */
public class GyroFallbackHandler implements SensorHandler, GyroSensitive {

	public GyroFallbackHandler(final EmulatorThread thread) {
	}

	@Override
	public void stop() {
	}

	@Override
	public void setSensitivity(final int sensitivity) {
	}
}
