package com.zalvevik.gba.input;

import android.view.KeyEvent;

/**
 * Drops the repeats that a held key sends, so a held key is one press for the game and for the
 * actions bound to it.
 */
public final class KeyFilter {

	private static final KeyFilter instance = new KeyFilter();

	public static KeyFilter getInstance() {
		return instance;
	}

	private KeyFilter() {
	}

	/** null consumes the event. */
	public KeyEvent filter(final KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() > 0) {
			return null;
		}
		return event;
	}
}
