/*
 * Draws with the surface holder's Canvas. Each target is an RGB_565 Bitmap that setFrame fills
 * from the frame buffer; the first draw of a frame locks the holder's canvas and clears it to
 * black when cropped, each draw scales part of a bitmap into its dest, and swapBuffers posts the
 * canvas. The canvas works in surface pixels, so the surface size is not needed.
 */
package com.zalvevik.gba.video;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.SurfaceHolder;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Draws with the surface's Canvas; takes no shaders.
 */
public final class SoftwareRenderer implements VideoRenderer {

	private static final class Target implements RenderTarget {
		final Bitmap bitmap;
		final Paint paint = new Paint();

		Target(final int width, final int height, final boolean filter) {
			// The bitmap's config matches the frame's 2-byte pixels, so setFrame copies bytes
			// without conversion; the paint's filtering gives the linear or nearest choice.
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
			paint.setFilterBitmap(filter);
		}
	}

	private final SurfaceHolder holder;
	private Target current;
	private Canvas canvas;
	private boolean cropped;

	public SoftwareRenderer(final SurfaceHolder holder) {
		this.holder = holder;
	}

	@Override
	public RenderTarget createTarget(final int width, final int height, final boolean filter) {
		return new Target(width, height, filter);
	}

	@Override
	public RenderHandle updateHandle(final RenderHandle handle, final RectF dest, final Rect source,
			final RenderTarget target) {
		final Bitmap bitmap = ((Target) target).bitmap;
		return Handle.update(handle, dest, source, target, bitmap.getWidth(), bitmap.getHeight());
	}

	@Override
	public void setTarget(final RenderTarget target) {
		current = (Target) target;
	}

	@Override
	public void setFrame(final ByteBuffer frame) {
		((Buffer) frame).position(0);
		current.bitmap.copyPixelsFromBuffer(frame);
	}

	@Override
	public void draw(final RenderHandle handle) {
		// A null lock, as when the surface is gone, skips this draw; the next draw tries to lock
		// again.
		if (canvas == null) {
			canvas = holder.lockCanvas();
			if (canvas == null) {
				return;
			}
			if (cropped) {
				canvas.drawColor(Color.BLACK);
			}
		}
		final Handle h = (Handle) handle;
		final Target t = (Target) h.target;
		canvas.drawBitmap(t.bitmap, h.source, h.dest, t.paint);
	}

	@Override
	public void setSurfaceSize(final int width, final int height) {
	}

	@Override
	public void setCropped(final boolean cropped) {
		this.cropped = cropped;
	}

	@Override
	public void swapBuffers() {
		// Posts only when a draw locked a canvas this frame, so a frame with no draws posts
		// nothing.
		if (canvas != null) {
			holder.unlockCanvasAndPost(canvas);
			canvas = null;
		}
	}

	@Override
	public void release() {
		// Posts any canvas still locked so the holder is not left locked.
		swapBuffers();
		current = null;
	}

	@Override
	public ShaderPass getShaderPass() {
		return null;
	}
}
