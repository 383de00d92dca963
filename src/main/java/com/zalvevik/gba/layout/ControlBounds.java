package com.zalvevik.gba.layout;

import android.graphics.Rect;

import java.util.HashMap;
import java.util.Map;

/**
 * Where the video and each on-screen control go on a screen of a given size. The static rects
 * are the controls' places in the keypad picture.
 */
public abstract class ControlBounds {

	public static final Rect DPAD = new Rect(0, 0, 128, 128);
	public static final Rect AB = new Rect(128, 0, 256, 64);
	public static final Rect TURBO_AB = new Rect(128, 64, 256, 128);
	public static final Rect START = new Rect(256, 0, 384, 32);
	public static final Rect TL = new Rect(256, 32, 320, 64);
	public static final Rect TR = new Rect(320, 32, 384, 64);
	public static final Rect A = new Rect(0, 128, 64, 192);
	public static final Rect B = new Rect(64, 128, 128, 192);
	public static final Rect A_B = new Rect(128, 128, 192, 192);
	public static final Rect TL_TR = new Rect(192, 128, 256, 192);
	public static final Rect TL_A = new Rect(256, 128, 320, 192);
	public static final Rect TL_B = new Rect(320, 128, 384, 192);
	public static final Rect TR_A = new Rect(384, 128, 448, 192);
	public static final Rect TR_B = new Rect(448, 128, 512, 192);
	public static final Rect LOAD = new Rect(0, 192, 64, 224);
	public static final Rect SAVE = new Rect(64, 192, 128, 224);
	public static final Rect FAST_FORWARD = new Rect(128, 192, 192, 224);
	public static final Rect SCREENSHOT = new Rect(192, 192, 256, 224);
	public static final Rect MENU = new Rect(256, 192, 320, 224);

	private static final Map<String, Rect> PICTURE_RECTS = new HashMap<String, Rect>();

	static {
		final String[] names = { "dpad", "ab", "turbo_ab", "start", "tl", "tr", "a", "b", "a+b", "tl+tr",
				"tl+a", "tl+b", "tr+a", "tr+b", "load", "save", "ff", "ss", "menu" };
		final Rect[] rects = { DPAD, AB, TURBO_AB, START, TL, TR, A, B, A_B, TL_TR, TL_A, TL_B, TR_A, TR_B,
				LOAD, SAVE, FAST_FORWARD, SCREENSHOT, MENU };
		for (int i = 0; i < names.length; i++) {
			PICTURE_RECTS.put(names[i], rects[i]);
		}
	}

	/** The control's place in the keypad picture, or null for a name that is no control. */
	public static Rect getPictureRect(final String control) {
		return PICTURE_RECTS.get(control);
	}

	/** A map of each control's name, and "video", to its rect on the screen. */
	public abstract Map<String, Rect> computeRects(int width, int height, boolean keyboardOpen);
}
