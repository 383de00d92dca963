package com.zalvevik.gba.sensor;

/** Skeleton. */
public interface GyroSensitive {
	void setSensitivity(int sensitivity);
}
