package com.zalvevik.gba.video;

import android.graphics.Rect;
import android.graphics.RectF;
import android.view.SurfaceHolder;

import java.nio.ByteBuffer;

/**
 * Skeleton: OpenGL ES 2 renderer.
 */
public final class GlRenderer implements VideoRenderer {

	public GlRenderer(final SurfaceHolder holder) {
		throw new UnsupportedOperationException("OpenGL ES 2 renderer not written yet");
	}

	public boolean hasKnownIssues() {
		return false;
	}

	@Override
	public RenderTarget createTarget(final int width, final int height, final boolean filter) {
		return null;
	}

	@Override
	public RenderHandle updateHandle(final RenderHandle handle, final RectF dest, final Rect source,
			final RenderTarget target) {
		return null;
	}

	@Override
	public void setTarget(final RenderTarget target) {
	}

	@Override
	public void setFrame(final ByteBuffer frame) {
	}

	@Override
	public void draw(final RenderHandle handle) {
	}

	@Override
	public void setSurfaceSize(final int width, final int height) {
	}

	@Override
	public void setCropped(final boolean cropped) {
	}

	@Override
	public void swapBuffers() {
	}

	@Override
	public void release() {
	}

	@Override
	public ShaderPass getShaderPass() {
		return null;
	}
}
