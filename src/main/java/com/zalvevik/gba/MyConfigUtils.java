/*
 * Reads keypad pictures and shader names from the app's assets for the settings and the emulator.
 * The picture named by the "vkeypadImage" preference is decoded unscaled, and the default picture
 * is used if it can't be opened. The two list preferences are filled by scanning an asset folder
 * and stripping the file ending from each name.
 */
package com.zalvevik.gba;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import com.zalvevik.gba.red.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * The keypad pictures and shaders that ship in the assets ("vkeypad/<name>.png",
 * "shaders/<name>.glsl").
 */
public final class MyConfigUtils {

	private MyConfigUtils() {
	}

	/** The keypad picture chosen in the settings, or the default one. */
	public static Bitmap getVkeypadBitmap(final Context context) {
		final String name = PreferenceManager.getDefaultSharedPreferences(context).getString("vkeypadImage", "default");
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// Decodes at the picture's own pixel size, because the ControlBounds picture rects are
		// given in unscaled pixels.
		options.inScaled = false;
		try {
			return decode(context, "vkeypad/" + name + ".png", options);
		} catch (final IOException e) {
			// A chosen picture that can't be opened falls back to the default one. If the default
			// also fails, the IOException is rethrown unchecked.
			try {
				return decode(context, "vkeypad/default.png", options);
			} catch (final IOException e2) {
				throw new IllegalStateException(e2);
			}
		}
	}

	private static Bitmap decode(final Context context, final String path, final BitmapFactory.Options options)
			throws IOException {
		final InputStream in = context.getAssets().open(path);
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			// The stream is closed whether or not decoding succeeds.
			in.close();
		}
	}

	/** A drawable of the bitmap, with its bounds set so it can be put beside text. */
	public static BitmapDrawable createBitmapDrawable(final Resources res, final Bitmap bitmap) {
		final BitmapDrawable drawable = new BitmapDrawable(res, bitmap);
		drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
		return drawable;
	}

	public static String getShaderAssetPath(final String id) {
		return "shaders/" + id + ".glsl";
	}

	/** Entries of the shaders that ship, "none" first. */
	public static void loadShaderConfig(final ListPreference preference) {
		final ArrayList<String> names = listAssets(preference.getContext(), "shaders", ".glsl");
		// Index 0 becomes the "none" value, so the first entry means no shader.
		names.add(0, "none");
		final String[] values = names.toArray(new String[names.size()]);
		// Entries get their own array so that relabelling entry 0 for display leaves its stored
		// value "none" unchanged.
		final String[] entries = values.clone();
		entries[0] = preference.getContext().getString(R.string.no_shader);
		preference.setEntries(entries);
		preference.setEntryValues(values);
	}

	/** Entries of the keypad pictures that ship. */
	public static void loadVKeypadConfig(final ListPreference preference) {
		final ArrayList<String> names = listAssets(preference.getContext(), "vkeypad", ".png");
		final String[] values = names.toArray(new String[names.size()]);
		preference.setEntries(values);
		preference.setEntryValues(values);
	}

	private static ArrayList<String> listAssets(final Context context, final String folder, final String ending) {
		final ArrayList<String> names = new ArrayList<String>();
		try {
			for (final String file : context.getAssets().list(folder)) {
				if (file.endsWith(ending)) {
					// Only files with this ending are kept, minus the ending: "crt.glsl" in
					// "shaders" gives "crt".
					names.add(file.substring(0, file.length() - ending.length()));
				}
			}
		} catch (final IOException e) {
		}
		// If the folder can't be listed, the exception comes before anything is added, so the list
		// is empty and the preference has no asset entries.
		return names;
	}
}
