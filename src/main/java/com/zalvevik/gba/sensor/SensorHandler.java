package com.zalvevik.gba.sensor;

/** A source of one of the cartridge's extra hardware inputs or outputs, fed through the emulator thread. */
public interface SensorHandler {
	/** Unregisters what the handler listens to. */
	void stop();
}
