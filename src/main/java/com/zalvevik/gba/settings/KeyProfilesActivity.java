/*
 * Supplies the key-mapping hooks for the shared profile list. The current name is stored under the
 * "keyProfile" preference, each profile's keys are in the file from
 * KeyMappingSettings.getKeyMapFile, and editing opens KeyMappingSettings with the name as the
 * "profile-name" extra.
 */
package com.zalvevik.gba.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zalvevik.gba.StorageDirs;

import java.io.File;

/** Profile list for key mappings, kept in profiles.xml in the key-map directory. */
public class KeyProfilesActivity extends ProfileListActivity {

	public KeyProfilesActivity() {
		super(new File(StorageDirs.keymapDir(), "profiles.xml"));
	}

	public static String getProfile(final SharedPreferences prefs) {
		return prefs.getString("keyProfile", DEFAULT_PROFILE);
	}

	@Override
	protected void saveProfile(final String profile) {
		// getCurrentProfile reads this same key, so the list's check mark follows the saved
		// choice.
		PreferenceManager.getDefaultSharedPreferences(this).edit().putString("keyProfile", profile).commit();
	}

	@Override
	protected void deleteProfileFiles(final String profile) {
		KeyMappingSettings.getKeyMapFile(profile).delete();
	}

	@Override
	protected void openEditor(final String profile) {
		startActivity(new Intent(this, KeyMappingSettings.class).putExtra("profile-name", profile));
	}

	@Override
	protected String getCurrentProfile() {
		return getProfile(PreferenceManager.getDefaultSharedPreferences(this));
	}
}
