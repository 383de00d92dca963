/*
 * List preference for shaders whose entries are reloaded each time its dialog opens. When the list
 * holds a single entry, the dialog also gets a button that opens an app-store page for a shader
 * pack.
 */
package com.zalvevik.gba.settings;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.zalvevik.gba.MyConfigUtils;
import com.zalvevik.gba.red.R;

public class ShaderListPreference extends ListPreference {

    public ShaderListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void loadShaders() {
        MyConfigUtils.loadShaderConfig(this);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // Entries are reloaded before the dialog is built, so items added since the last opening
        // are shown.
        loadShaders();
        // The install button is only added when the list has exactly one entry.
        if (getEntries().length == 1) {
            builder.setNeutralButton(R.string.install_shaders, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=com.zalvevik.shaderpack"));
                    try {
                        // With no app able to open the market URI, the exception is ignored and
                        // the tap does nothing.
                        getContext().startActivity(intent);
                    } catch (ActivityNotFoundException e) { }
                }
            });
        }
        // The parent fills in the list after the extra button is set.
        super.onPrepareDialogBuilder(builder);
    }

}
