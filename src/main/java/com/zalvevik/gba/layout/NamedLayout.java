package com.zalvevik.gba.layout;

import android.graphics.Rect;

import java.util.Map;

/**
 * The layout of a named profile, as the game shows it.
 */
public class NamedLayout extends ControlBounds {

	private final String name;
	private final LayoutLoader loader;

	public NamedLayout(final String name, final LayoutLoader loader) {
		this.name = name;
		this.loader = loader;
	}

	@Override
	public Map<String, Rect> computeRects(final int width, final int height, final boolean keyboardOpen) {
		return loader.loadLayout(name, width, height, keyboardOpen);
	}
}
