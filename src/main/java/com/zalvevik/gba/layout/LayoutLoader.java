/*
 * Finds a profile's saved layout by screen size and keyboard state. It parses each "control"
 * element into a rect named by its "type", from a "bounds" attribute of four comma-separated ints
 * (left, top, right, bottom). A missing file, any parse error, or a layout without "video" falls
 * back to LayoutBuilder's default for that size, using the density read at construction.
 */
package com.zalvevik.gba.layout;

import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Xml;

import com.zalvevik.gba.StorageDirs;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads the layouts saved by the layout editor, "<profile>-<W>x<H>[-kbopen].xml" under the layout
 * folder, and gives the default layout for a size that has none.
 */
public class LayoutLoader {

	private final float density;

	public LayoutLoader(final Context context) {
		density = context.getResources().getDisplayMetrics().density;
	}

	public static File getLayoutFile(final String profile, final int width, final int height,
			final boolean keyboardOpen) {
		// Example: profile "My Pad" at 1280x720 with the keyboard open gives
		// "My%20Pad-1280x720-kbopen.xml". Uri.encode keeps special characters in the profile name
		// out of the file name.
		return new File(StorageDirs.layoutDir(),
				Uri.encode(profile) + "-" + width + "x" + height + (keyboardOpen ? "-kbopen" : "") + ".xml");
	}

	public Map<String, Rect> getDefaultLayout(final int width, final int height, final boolean keyboardOpen) {
		return LayoutBuilder.build(width, height, keyboardOpen, density);
	}

	/** The saved layout of the profile for that size, else the default one. */
	public Map<String, Rect> loadLayout(final String profile, final int width, final int height,
			final boolean keyboardOpen) {
		final File file = getLayoutFile(profile, width, height, keyboardOpen);
		if (file.isFile()) {
			try {
				final InputStream in = new FileInputStream(file);
				try {
					final Map<String, Rect> rects = new HashMap<String, Rect>();
					final XmlPullParser parser = Xml.newPullParser();
					parser.setInput(in, "UTF-8");
					for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
						if (event == XmlPullParser.START_TAG && "control".equals(parser.getName())) {
							// A control without bounds, or with fewer than four numbers, throws,
							// and the whole file is dropped in favour of the default.
							final String[] bounds = parser.getAttributeValue(null, "bounds").split(",");
							rects.put(parser.getAttributeValue(null, "type"),
									new Rect(Integer.parseInt(bounds[0]), Integer.parseInt(bounds[1]),
											Integer.parseInt(bounds[2]), Integer.parseInt(bounds[3])));
						}
					}
					// A file without a video rect is ignored, and the default layout is returned.
					if (rects.containsKey("video")) {
						return rects;
					}
				} finally {
					in.close();
				}
			} catch (final Exception e) {
				// Any failure while reading or parsing is printed and then falls through to the
				// default layout.
				e.printStackTrace();
			}
		}
		return getDefaultLayout(width, height, keyboardOpen);
	}
}
