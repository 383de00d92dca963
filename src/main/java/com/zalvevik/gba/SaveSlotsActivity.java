package com.zalvevik.gba;

import android.app.ListActivity;

import java.io.File;

/** Skeleton: save slots. */
public class SaveSlotsActivity extends ListActivity {

	public static File getSlotFile(final String romName, final int slot) {
		return new File(StorageDirs.saveDir(), romName + ".ss" + slot);
	}

	public static boolean hasSavedStates(final String romName) {
		return false;
	}
}
