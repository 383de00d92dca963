package com.zalvevik.gba.settings;

import android.content.SharedPreferences;

import com.zalvevik.gba.StorageDirs;

import java.io.File;

/** Skeleton: key-mapping profiles. */
public class KeyProfilesActivity extends ProfileListActivity {

	public KeyProfilesActivity() {
		super(new File(StorageDirs.keymapDir(), "profiles.xml"));
	}

	public static String getProfile(final SharedPreferences prefs) {
		return prefs.getString("keyProfile", "\u9ed8\u8ba4");
	}

	@Override
	protected void saveProfile(final String profile) {
	}

	@Override
	protected void deleteProfileFiles(final String profile) {
	}

	@Override
	protected void openEditor(final String profile) {
	}

	@Override
	protected String getCurrentProfile() {
		return null;
	}
}
