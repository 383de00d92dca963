/*
 * Activity with no layout that only shows the sync status dialog fragment and finishes when the
 * fragment reports that the dialog was dismissed.
 */
package com.zalvevik.gba.settings;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.zalvevik.gba.SyncDialogFragment;

public class SyncStatusDialogActivity extends FragmentActivity implements SyncDialogFragment.SyncDismissListener {

    @Override
    public void onDialogDismissed() {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new SyncDialogFragment().show(getSupportFragmentManager(), null);
    }

}
