package com.zalvevik.gba;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Runs while the emulator thread does, so the system keeps the process of a running game.
 */
public class EmulatorService extends Service {

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}
}
