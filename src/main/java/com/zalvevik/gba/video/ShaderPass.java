package com.zalvevik.gba.video;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A fragment shader from the assets (GLSL ES 1.0, sampling uTexture at vTexCoord), applied when a
 * target of its GlRenderer is drawn.
 */
public final class ShaderPass {

	private final GlRenderer renderer;

	ShaderPass(final GlRenderer renderer) {
		this.renderer = renderer;
	}

	/** Makes the target draw through the shader; one that can't be read or built leaves the plain program. */
	public void loadShader(final VideoRenderer.RenderTarget target, final String assetPath, final AssetManager assets) {
		final ByteArrayOutputStream source = new ByteArrayOutputStream();
		try {
			final InputStream in = assets.open(assetPath);
			try {
				final byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) > 0;) {
					source.write(buffer, 0, n);
				}
			} finally {
				in.close();
			}
		} catch (final IOException e) {
			Log.e("myboy", "Cannot read shader " + assetPath, e);
			return;
		}
		final GlRenderer.Program program = renderer.createProgram(source.toString());
		if (program == null) {
			Log.e("myboy", "Shader " + assetPath + " does not build; drawing without it");
		} else {
			((GlRenderer.Target) target).program = program;
		}
	}
}
