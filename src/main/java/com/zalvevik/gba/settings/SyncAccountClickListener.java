/*
 * Handles OK in the sync account chooser: reads the checked row, closes the dialog and saves that
 * account name for sync through EmulatorSettings.
 */
package com.zalvevik.gba.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;

class SyncAccountClickListener implements DialogInterface.OnClickListener {
	final EmulatorSettings settings;
	final String[] accounts;
	
	SyncAccountClickListener(EmulatorSettings settings, String[] accounts) {
		this.settings = settings;
		this.accounts = accounts;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Rows follow the order of accounts, so the checked position indexes the matching name.
		// The chooser preselects row 0.
		int selectedIndex = AlertDialog.class.cast(dialog).getListView().getCheckedItemPosition();
		dialog.dismiss();
		settings.applySyncAccount(accounts[selectedIndex]);
	}
}
