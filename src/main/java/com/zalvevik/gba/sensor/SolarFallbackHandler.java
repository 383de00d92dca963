package com.zalvevik.gba.sensor;

import com.zalvevik.gba.EmulatorThread;

/** Skeleton. */
public class SolarFallbackHandler implements SensorHandler {

	public SolarFallbackHandler(final EmulatorThread thread) {
	}

	@Override
	public void stop() {
	}

}
