package com.zalvevik.gba.sensor;

/** A gyro handler whose turning speed follows the `gyroSensitivity` setting, 1 to 10. */
public interface GyroSensitive {
	void setSensitivity(int sensitivity);
}
