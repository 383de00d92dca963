package com.zalvevik.gba.video;

import android.content.res.AssetManager;

/**
 * A fragment shader from the assets, applied when a target is drawn. Skeleton: GlRenderer fills it.
 */
public final class ShaderPass {

	private final GlRenderer renderer;

	ShaderPass(final GlRenderer renderer) {
		this.renderer = renderer;
	}

	public void loadShader(final VideoRenderer.RenderTarget target, final String assetPath, final AssetManager assets) {
	}
}
