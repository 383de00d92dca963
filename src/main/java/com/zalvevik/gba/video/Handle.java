package com.zalvevik.gba.video;

import android.graphics.Rect;
import android.graphics.RectF;

/**
 * The handle both renderers give: a part of a target and where it goes on the surface.
 */
final class Handle implements VideoRenderer.RenderHandle {
	VideoRenderer.RenderTarget target;
	Rect source;
	RectF dest;

	/** Points the handle (a new one when null) at source of target, null for all its width x height, drawn to dest. */
	static Handle update(final VideoRenderer.RenderHandle handle, final RectF dest, final Rect source,
			final VideoRenderer.RenderTarget target, final int width, final int height) {
		final Handle h = handle == null ? new Handle() : (Handle) handle;
		h.target = target;
		h.source = source != null ? new Rect(source) : new Rect(0, 0, width, height);
		h.dest = new RectF(dest);
		return h;
	}
}
