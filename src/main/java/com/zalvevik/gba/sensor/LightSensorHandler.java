/*
 * Registers for the device's light sensor at normal rate when constructed, and turns each reading
 * in lux into the light level on the emulator thread's console until stop unregisters the
 * listener.
 */
package com.zalvevik.gba.sensor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.zalvevik.gba.EmulatorThread;

/** Feeds the cartridge's solar sensor from the device's light sensor. */
public class LightSensorHandler implements SensorHandler, SensorEventListener {

	private final SensorManager sensorManager;
	private final EmulatorThread thread;

	public LightSensorHandler(final SensorManager sensorManager, final EmulatorThread thread) {
		this.sensorManager = sensorManager;
		this.thread = thread;
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT), SensorManager.SENSOR_DELAY_NORMAL);
	}

	/**
	 * The scale is logarithmic, log10(1 + lux) * 51 cut down to an int, so every tenfold step in
	 * light adds 51: 9 lux gives 51, 999 lux gives 153 and 99999 lux gives 255.
	 */
	@Override
	public void onSensorChanged(final SensorEvent event) {
		// 0 lux is dark, 100000 lux (full sunlight) is 255
		thread.getConsole().setLightLevel((int) (Math.log10(1 + event.values[0]) * 51));
	}

	@Override
	public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
	}

	@Override
	public void stop() {
		// After this no further readings reach the console.
		sensorManager.unregisterListener(this);
	}
}
