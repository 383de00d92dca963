package com.zalvevik.gba.sensor;

/** Skeleton. */
public interface SensorHandler {
	void stop();
}
