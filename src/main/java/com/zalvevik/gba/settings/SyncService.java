package com.zalvevik.gba.settings;

import android.accounts.Account;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;

import com.zalvevik.gba.SyncDialogFragment;

import java.io.IOException;

/**
 * Android's sync manager binds this for the authority com.zalvevik.gba.sync (res/xml/syncadapter):
 * the periodic sync that the sync page registers copies the account's saves as "Sync now" does.
 */
public class SyncService extends Service {

	private AbstractThreadedSyncAdapter adapter;

	@Override
	public void onCreate() {
		super.onCreate();
		adapter = new AbstractThreadedSyncAdapter(getApplicationContext(), true) {
			@Override
			public void onPerformSync(Account account, Bundle extras, String authority,
					ContentProviderClient provider, SyncResult syncResult) {
				try {
					SyncDialogFragment.sync(getContext(), account.name, false);
				} catch(IOException e) {
					syncResult.stats.numIoExceptions++;
				}
			}
		};
	}

	@Override
	public IBinder onBind(Intent intent) {
		return adapter.getSyncAdapterBinder();
	}
}
