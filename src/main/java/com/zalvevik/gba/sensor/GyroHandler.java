package com.zalvevik.gba.sensor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.zalvevik.gba.EmulatorThread;

/** Turns the game with the device's gyroscope, around the axis through the screen. */
public class GyroHandler implements SensorHandler, GyroSensitive, SensorEventListener {

	private final SensorManager sensorManager;
	private final EmulatorThread thread;
	private int sensitivity;

	public GyroHandler(final SensorManager sensorManager, final EmulatorThread thread) {
		this.sensorManager = sensorManager;
		this.thread = thread;
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_GAME);
	}

	@Override
	public void onSensorChanged(final SensorEvent event) {
		// Clockwise (negative z) turns right; at sensitivity 5, 1 rad/s gives 2 px a frame.
		thread.getConsole().setGyro(Math.round(-event.values[2] * sensitivity * 0.4f));
	}

	@Override
	public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
	}

	@Override
	public void setSensitivity(final int sensitivity) {
		this.sensitivity = sensitivity;
	}

	@Override
	public void stop() {
		sensorManager.unregisterListener(this);
	}
}
