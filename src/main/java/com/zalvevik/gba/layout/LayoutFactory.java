/*
 * Binds one profile name to a LayoutLoader so the layout editor can load, locate and reset layouts
 * by size alone. Each call is passed to the loader, with this profile where the loader needs one.
 */
package com.zalvevik.gba.layout;

import android.content.Context;
import android.graphics.Rect;

import java.io.File;
import java.util.Map;

/**
 * The layouts of one profile, for the layout editor.
 */
public class LayoutFactory {

	private final String profile;
	private final LayoutLoader loader;

	public LayoutFactory(final String profile, final Context context) {
		this.profile = profile;
		// The loader reads the display density once, here, and uses it for default layouts.
		loader = new LayoutLoader(context);
	}

	public Map<String, Rect> loadLayout(final int width, final int height, final boolean keyboardOpen) {
		return loader.loadLayout(profile, width, height, keyboardOpen);
	}

	public File getLayoutFile(final int width, final int height, final boolean keyboardOpen) {
		return LayoutLoader.getLayoutFile(profile, width, height, keyboardOpen);
	}

	public Map<String, Rect> getDefaultLayout(final int width, final int height, final boolean keyboardOpen) {
		return loader.getDefaultLayout(width, height, keyboardOpen);
	}
}
