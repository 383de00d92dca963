package com.zalvevik.gba.sensor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;
import android.view.WindowManager;

import com.zalvevik.gba.EmulatorThread;

/** Feeds the cartridge's tilt sensor from the accelerometer, turned with the display. */
public class TiltHandler implements SensorHandler, SensorEventListener {

	/** The accelerometer's x and y along the screen's right and up, for the display's rotation. */
	public static float[] screenAxes(final float[] values, final int rotation) {
		switch (rotation) {
		case Surface.ROTATION_90:
			return new float[] { -values[1], values[0] };
		case Surface.ROTATION_180:
			return new float[] { -values[0], -values[1] };
		case Surface.ROTATION_270:
			return new float[] { values[1], -values[0] };
		default:
			return new float[] { values[0], values[1] };
		}
	}

	private final SensorManager sensorManager;
	private final WindowManager windowManager;
	private final EmulatorThread thread;

	public TiltHandler(final SensorManager sensorManager, final WindowManager windowManager, final EmulatorThread thread) {
		this.sensorManager = sensorManager;
		this.windowManager = windowManager;
		this.thread = thread;
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
	}

	@Override
	public void onSensorChanged(final SensorEvent event) {
		final float[] axes = screenAxes(event.values, windowManager.getDefaultDisplay().getRotation());
		// A lowered edge pulls toward it, up to 3 px a frame.
		thread.getConsole().setTilt(Math.round(-axes[0] * 0.3f), Math.round(axes[1] * 0.3f));
	}

	@Override
	public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
	}

	@Override
	public void stop() {
		sensorManager.unregisterListener(this);
	}
}
