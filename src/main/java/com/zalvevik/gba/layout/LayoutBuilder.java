package com.zalvevik.gba.layout;

import android.graphics.Rect;

import java.util.HashMap;
import java.util.Map;

/**
 * The default layout: the video as large as fits at 3:2, at the top in portrait and in the middle
 * in landscape, the d-pad bottom left, A and B bottom right, Select and Start between them, L and
 * R in the upper corners of the control area and the menu button between them. With the keyboard
 * open the keys come from the keyboard, so only the video is placed.
 */
public final class LayoutBuilder {

	/** A control's size on screen is its size in the keypad picture times density times this. */
	public static final float CONTROL_SCALE = 0.75f;
	/** The editor's grid step, in dp. */
	public static final int GRID_SIZE = 8;

	private LayoutBuilder() {
	}

	private static Rect scaled(final Rect picture, final float scale) {
		return new Rect(0, 0, (int) (picture.width() * scale), (int) (picture.height() * scale));
	}

	public static Map<String, Rect> build(final int width, final int height, final boolean keyboardOpen,
			final float density) {
		final Map<String, Rect> rects = new HashMap<String, Rect>();
		int videoWidth = width;
		int videoHeight = width * 2 / 3;
		if (videoHeight > height) {
			videoHeight = height;
			videoWidth = height * 3 / 2;
		}
		final boolean portrait = height > width;
		final Rect video = new Rect(0, 0, videoWidth, videoHeight);
		video.offsetTo((width - videoWidth) / 2, portrait ? 0 : (height - videoHeight) / 2);
		rects.put("video", video);
		if (keyboardOpen) {
			return rects;
		}
		final float scale = density * CONTROL_SCALE;
		final int margin = (int) (GRID_SIZE * density);
		final int top = portrait ? video.bottom + margin : margin;

		final Rect dpad = scaled(ControlBounds.DPAD, scale);
		dpad.offsetTo(margin, height - margin - dpad.height());
		rects.put("dpad", dpad);

		final Rect ab = scaled(ControlBounds.AB, scale);
		ab.offsetTo(width - margin - ab.width(), height - margin - dpad.height() / 2 - ab.height() / 2);
		rects.put("ab", ab);

		final Rect start = scaled(ControlBounds.START, scale);
		start.offsetTo((width - start.width()) / 2, height - margin - start.height());
		rects.put("start", start);

		final Rect tl = scaled(ControlBounds.TL, scale);
		tl.offsetTo(margin, top);
		rects.put("tl", tl);

		final Rect tr = scaled(ControlBounds.TR, scale);
		tr.offsetTo(width - margin - tr.width(), top);
		rects.put("tr", tr);

		final Rect menu = scaled(ControlBounds.MENU, scale);
		menu.offsetTo((width - menu.width()) / 2, top);
		rects.put("menu", menu);
		return rects;
	}
}
