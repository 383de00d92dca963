package com.zalvevik.gba.settings;

import android.os.Bundle;
import android.support.a.a.l;

import com.zalvevik.gba.SyncDialogFragment;

/**
 * Exists only to host the sync dialog; it closes when that dialog is dismissed.
 */
public class SyncStatusDialogActivity extends l implements SyncDialogFragment.SyncDismissListener {

    @Override
    public void onDialogDismissed() {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new SyncDialogFragment().a(e(), null);
    }

}
