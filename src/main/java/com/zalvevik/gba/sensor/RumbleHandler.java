/*
 * Polls the console's rumble flag once per frame through the emulator thread's frame listener, and
 * touches the vibrator only when that flag changes. The state listener cancels vibration when
 * emulation stops. The constructor sets both listeners and stop clears both.
 */
package com.zalvevik.gba.sensor;

import android.os.Vibrator;

import com.zalvevik.gba.EmulatorThread;

/** Vibrates while the cartridge's rumble motor is on, and stops when the game stops. */
public class RumbleHandler implements SensorHandler, EmulatorThread.FrameListener, EmulatorThread.StateListener {

	private final Vibrator vibrator;
	private final EmulatorThread thread;
	/**
	 * The last state passed to the vibrator; comparing against it keeps vibrate from restarting
	 * its pattern on every frame.
	 */
	private boolean rumbling;

	public RumbleHandler(final Vibrator vibrator, final EmulatorThread thread) {
		this.vibrator = vibrator;
		this.thread = thread;
		thread.setFrameListener(this);
		thread.setStateListener(this);
	}

	@Override
	public void onFrame() {
		final boolean on = thread.getConsole().isRumbling();
		if (on != rumbling) {
			rumbling = on;
			if (on) {
				// repeats until cancelled
				vibrator.vibrate(new long[] { 0, 1000 }, 0);
			} else {
				vibrator.cancel();
			}
		}
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onStop() {
		// Reset so that the next frame with the motor on starts vibration again.
		rumbling = false;
		vibrator.cancel();
	}

	@Override
	public void stop() {
		thread.setFrameListener(null);
		thread.setStateListener(null);
		onStop();
	}
}
