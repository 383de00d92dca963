package com.zalvevik.gba.sensor;

import com.zalvevik.gba.EmulatorThread;

/** Skeleton. */
public class LightSensorHandler implements SensorHandler {

	public LightSensorHandler(android.hardware.SensorManager sensorManager, final EmulatorThread thread) {
	}

	@Override
	public void stop() {
	}

}
