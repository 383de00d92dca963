package com.zalvevik.gba.sensor;

import com.zalvevik.gba.EmulatorThread;

/** Turns the game with the L (left) and R (right) buttons, on a device without a gyroscope. */
public class GyroFallbackHandler implements SensorHandler, GyroSensitive, EmulatorThread.KeyListener {

	private final EmulatorThread thread;
	private int rate;

	public GyroFallbackHandler(final EmulatorThread thread) {
		this.thread = thread;
		thread.setKeyListener(this);
	}

	@Override
	public void onKeysChanged(final int newKeys, final int oldKeys) {
		if (((newKeys ^ oldKeys) & 0x300) != 0) {
			thread.getConsole().setGyro(((newKeys >> 8) & 1) * rate - ((newKeys >> 9) & 1) * rate);
		}
	}

	@Override
	public void setSensitivity(final int sensitivity) {
		// 1 to 4 px a frame
		rate = (sensitivity + 2) / 3;
	}

	@Override
	public void stop() {
		thread.setKeyListener(null);
	}
}
