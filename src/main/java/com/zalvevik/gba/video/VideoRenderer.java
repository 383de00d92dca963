package com.zalvevik.gba.video;

import android.graphics.Rect;
import android.graphics.RectF;

import java.nio.ByteBuffer;

/**
 * Draws RGB 565 pictures (targets) onto the surface, each through handles that place a part of a
 * target in a rectangle of the surface. All calls come from the emulator thread.
 */
public interface VideoRenderer {

	interface RenderTarget {
	}

	interface RenderHandle {
	}

	RenderTarget createTarget(int width, int height, boolean filter);

	/** Points the handle (a new one when null) at source of target, null for all of it, drawn to dest. */
	RenderHandle updateHandle(RenderHandle handle, RectF dest, Rect source, RenderTarget target);

	void setTarget(RenderTarget target);

	/** Fills the current target with the frame's pixels. */
	void setFrame(ByteBuffer frame);

	void draw(RenderHandle handle);

	void setSurfaceSize(int width, int height);

	/** Whether the pictures leave part of the surface uncovered, to be cleared. */
	void setCropped(boolean cropped);

	void swapBuffers();

	void release();

	/** null when the renderer takes no shaders. */
	ShaderPass getShaderPass();
}
