/*
 * Stands in for a light sensor with two key bits: each new press of 0x100 raises the light level
 * by 32 and each press of 0x200 lowers it, clamped to 0 to 255 and sent to the console.
 */
package com.zalvevik.gba.sensor;

import com.zalvevik.gba.EmulatorThread;

/** Sets the cartridge's light level with the buttons: L darker, R brighter. */
public class SolarFallbackHandler implements SensorHandler, EmulatorThread.KeyListener {

	private final EmulatorThread thread;
	private int level = 255;

	public SolarFallbackHandler(final EmulatorThread thread) {
		this.thread = thread;
		thread.setKeyListener(this);
	}

	@Override
	public void onKeysChanged(final int newKeys, final int oldKeys) {
		// Only keys down now and up before count, so a held button changes the level once. Example
		// from the start of 255: pressing 0x200 gives 223, and eight presses reach 0 (255 - 256,
		// clamped); both bits at once cancel out.
		final int pressed = newKeys & ~oldKeys;
		if ((pressed & 0x300) != 0) {
			level = Math.max(0, Math.min(255, level + ((pressed >> 8) & 1) * 32 - ((pressed >> 9) & 1) * 32));
			thread.getConsole().setLightLevel(level);
		}
	}

	@Override
	public void stop() {
		thread.setKeyListener(null);
	}
}
