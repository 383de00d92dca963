/*
 * Lists layout profiles from layouts.xml in the layout directory, keeps the chosen profile in the
 * "layoutProfile" preference, and opens LayoutEditor for a profile. Deleting a profile removes
 * each saved layout file named with its encoded name, a width x height size and an optional
 * keyboard-open suffix.
 */
package com.zalvevik.gba.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.zalvevik.gba.StorageDirs;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

public class LayoutsActivity extends ProfileListActivity {

    public LayoutsActivity() {
        super(new File(StorageDirs.layoutDir(), "layouts.xml"));
    }

    public static String getProfile(SharedPreferences prefs) {
        // Falls back to DEFAULT_PROFILE when no profile has been chosen.
        return prefs.getString("layoutProfile", DEFAULT_PROFILE);
    }

    @Override
    protected void saveProfile(String profile) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("layoutProfile", profile);
        // commit writes synchronously, so the choice is stored before this method returns.
        editor.commit();
    }

    /**
     * Matches only one profile's layout files, such as "My%20Pad-1280x720-kbopen.xml" for the
     * profile "My Pad".
     */
    private static final class LayoutFileFilter implements FilenameFilter {

        private final Pattern pattern;
        private final String prefix;

        public LayoutFileFilter(String profile) {
            this.pattern = Pattern.compile("[0-9]+x[0-9]+(-kbopen)?\\.xml");
            // The profile is URI-encoded to match the file names, and the trailing dash stops
            // profile "a" from matching files of profile "ab".
            this.prefix = Uri.encode(profile) + "-";
        }

        @Override
        public boolean accept(File dir, String filename) {
            // The rest after the prefix must match the size pattern exactly, so "a-b-1x1.xml" is
            // not taken as a file of profile "a".
            return filename.startsWith(prefix)
                    && pattern.matcher(filename.substring(prefix.length())).matches();
        }

    }

    @Override
    protected void deleteProfileFiles(String profile) {
        File[] files = StorageDirs.layoutDir().listFiles(new LayoutFileFilter(profile));
        // listFiles returns null when the directory is missing or cannot be read, in which case
        // nothing is deleted.
        if (files != null) {
            for (File file : files)
                file.delete();
        }
    }

    @Override
    protected void openEditor(String profile) {
        Intent intent = new Intent(this, LayoutEditor.class);
        // LayoutEditor reads this extra to choose which profile it loads and saves.
        intent.putExtra("profile-name", profile);
        startActivity(intent);
    }

    @Override
    protected String getCurrentProfile() {
        return getProfile(PreferenceManager.getDefaultSharedPreferences(this));
    }

}
