package com.zalvevik.gba;

import android.support.a.a.j;

/** Skeleton: sync progress dialog. */
public class SyncDialogFragment extends j {

	public interface SyncDismissListener {
		void onDialogDismissed();
	}
}
