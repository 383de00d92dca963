/*
 * Turns accelerometer readings into d-pad bits. Each onResume clears the neutral pose and
 * registers for readings, so the first reading after a resume becomes the rest position. Later
 * readings are mapped to screen axes for the current rotation and compared against it. onPause and
 * release unregister.
 */
package com.zalvevik.gba.input;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.WindowManager;

import com.zalvevik.gba.sensor.TiltHandler;

/** The d-pad from the accelerometer: tilting the device from where it was held presses toward the lowered edge. */
public class SensorInput extends InputDevice implements SensorEventListener {

	/** m/s², about 15 degrees */
	private static final float THRESHOLD = 2.5f;

	private final SensorManager sensorManager;
	private final WindowManager windowManager;
	private float[] neutral;
	private int keyStates;

	public SensorInput(final Context context) {
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	}

	@Override
	public void onSensorChanged(final SensorEvent event) {
		// The axes follow the screen's current rotation, so directions match what the player sees.
		final float[] axes = TiltHandler.screenAxes(event.values, windowManager.getDefaultDisplay().getRotation());
		if (neutral == null) {
			// The first reading after onResume is taken as the neutral pose.
			neutral = axes;
		}
		final float x = axes[0] - neutral[0];
		final float y = axes[1] - neutral[1];
		// Example: x = -3 gives 0x10 (Right) and y = 3 gives 0x80 (Down), so keys is 0x90. Within
		// ±2.5 on an axis, that axis sets no bit.
		final int keys = (x < -THRESHOLD ? 0x10 : x > THRESHOLD ? 0x20 : 0) | (y < -THRESHOLD ? 0x40 : y > THRESHOLD ? 0x80 : 0);
		// The listener is told only when the set of pressed directions changes.
		if (keys != keyStates) {
			keyStates = keys;
			notifyListener();
		}
	}

	@Override
	public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
	}

	@Override
	public int getKeyStates() {
		return keyStates;
	}

	@Override
	public void onResume() {
		// Clearing the neutral pose makes the next reading the new rest position.
		neutral = null;
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
	}

	@Override
	public void onPause() {
		sensorManager.unregisterListener(this);
	}

	@Override
	public void release() {
		onPause();
	}
}
