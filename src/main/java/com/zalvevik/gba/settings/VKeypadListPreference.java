/*
 * List preference for the virtual keypad image whose entries are loaded again each time its dialog
 * opens, so keypad options added since the last opening show up in the list.
 */
package com.zalvevik.gba.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.zalvevik.gba.MyConfigUtils;

public class VKeypadListPreference extends ListPreference {

    public VKeypadListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void loadVKeypads() {
        MyConfigUtils.loadVKeypadConfig(this);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // Loading must come before the parent builds the dialog from the entries.
        loadVKeypads();
        super.onPrepareDialogBuilder(builder);
    }
}
