package com.zalvevik.gba.sensor;

import com.zalvevik.gba.EmulatorThread;

/** Skeleton. */
public class TiltHandler implements SensorHandler {

	public TiltHandler(android.hardware.SensorManager sensorManager, android.view.WindowManager windowManager, final EmulatorThread thread) {
	}

	@Override
	public void stop() {
	}

}
