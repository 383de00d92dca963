package com.zalvevik.gba.settings;

import android.app.ListActivity;

import java.io.File;

/** Skeleton: a list of named profiles kept in a file. */
public abstract class ProfileListActivity extends ListActivity {

	protected final File file;

	protected ProfileListActivity(final File file) {
		this.file = file;
	}

	protected abstract void saveProfile(String profile);

	protected abstract void deleteProfileFiles(String profile);

	protected abstract void openEditor(String profile);

	protected abstract String getCurrentProfile();
}
