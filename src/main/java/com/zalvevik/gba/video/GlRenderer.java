/*
 * Draws emulator pictures with OpenGL ES 2. The constructor sets up an EGL display, a 565 window
 * config, a context and a window surface on the holder, makes them current and builds the plain
 * program. Each target owns a texture that setFrame refills from an RGB 565 buffer, and draw turns
 * a handle's source and dest rectangles into a four-vertex strip drawn through the target's
 * program, which ShaderPass may replace. The first draw after each swapBuffers clears the surface
 * when cropped is set. Every GL object made is kept in the targets and programs lists so release
 * can delete them before tearing EGL down.
 */
package com.zalvevik.gba.video;

import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.util.Log;
import android.view.SurfaceHolder;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

/**
 * Draws with OpenGL ES 2 through EGL14 on the holder's surface: one RGB 565 texture per target,
 * one textured quad per draw. Made, used and released on the emulator thread.
 */
public final class GlRenderer implements VideoRenderer {

	/**
	 * Passes aPosition through as clip space with no matrix, because draw already computes the
	 * clip-space corners on the CPU; aTexCoord goes on to the fragment shader as vTexCoord.
	 */
	private static final String VERTEX_SHADER = "attribute vec2 aPosition;\n"
			+ "attribute vec2 aTexCoord;\n"
			+ "varying vec2 vTexCoord;\n"
			+ "void main() {\n"
			+ "	vTexCoord = aTexCoord;\n"
			+ "	gl_Position = vec4(aPosition, 0.0, 1.0);\n"
			+ "}\n";

	/**
	 * Copies the texel unchanged. A replacement loaded by ShaderPass must use the names uTexture
	 * and vTexCoord, since Program looks up uTexture and the vertex shader writes vTexCoord.
	 */
	private static final String PLAIN_SHADER = "precision mediump float;\n"
			+ "uniform sampler2D uTexture;\n"
			+ "varying vec2 vTexCoord;\n"
			+ "void main() {\n"
			+ "	gl_FragColor = texture2D(uTexture, vTexCoord);\n"
			+ "}\n";

	/** GL_RENDERER parts of drivers with known rendering faults; a tiny list, not a survey. */
	private static final String[] KNOWN_ISSUES = { "Adreno (TM) 200", "PowerVR SGX 530" };

	/**
	 * Looks up a linked program's attribute and uniform locations once, so draw binds them without
	 * querying GL on every call.
	 */
	static final class Program {
		final int id;
		final int position;
		final int texCoord;
		final int texture;

		Program(final int id) {
			this.id = id;
			position = GLES20.glGetAttribLocation(id, "aPosition");
			texCoord = GLES20.glGetAttribLocation(id, "aTexCoord");
			texture = GLES20.glGetUniformLocation(id, "uTexture");
		}
	}

	/**
	 * A texture with its size in pixels; program starts as the plain one and is reassigned by
	 * ShaderPass.loadShader, so draw reads it afresh each time.
	 */
	static final class Target implements RenderTarget {
		final int texture;
		final int width;
		final int height;
		Program program;

		Target(final int texture, final int width, final int height, final Program program) {
			this.texture = texture;
			this.width = width;
			this.height = height;
			this.program = program;
		}
	}

	private EGLDisplay display;
	private EGLContext context;
	private EGLSurface surface;
	/**
	 * GL_RENDERER and GL_VERSION joined by a space, read while the new context is current;
	 * hasKnownIssues searches this string.
	 */
	private final String driver;
	private final Program plain;
	/**
	 * Every program and target created, so release can delete their GL names.
	 */
	private final ArrayList<Program> programs = new ArrayList<Program>();
	private final ArrayList<Target> targets = new ArrayList<Target>();
	/**
	 * Room for four vertices of x, y, s, t as 4-byte floats, 64 bytes. It is direct and in native
	 * order because GLES20 reads client-side vertex arrays straight from it.
	 */
	private final FloatBuffer vertices = ByteBuffer.allocateDirect(16 * 4).order(ByteOrder.nativeOrder())
			.asFloatBuffer();
	private final ShaderPass shaderPass = new ShaderPass(this);
	private Target current;
	/**
	 * Start at 1 so draw's divisions are defined even before setSurfaceSize is called.
	 */
	private int surfaceWidth = 1;
	private int surfaceHeight = 1;
	private boolean cropped;
	/**
	 * Set by the first draw of a frame and cleared by swapBuffers, so a cropped surface is cleared
	 * once per frame rather than before every handle.
	 */
	private boolean frameStarted;

	public GlRenderer(final SurfaceHolder holder) {
		display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
		final int[] version = new int[2];
		// eglInitialize writes the major version into version[0] and the minor into version[1].
		if (display == null || display.equals(EGL14.EGL_NO_DISPLAY)
				|| !EGL14.eglInitialize(display, version, 0, version, 1)) {
			throw new IllegalStateException("No EGL display");
		}
		// Asks for a window-capable ES 2 config with at least 5, 6 and 5 bits of red, green and
		// blue; only the first match is used.
		final int[] attributes = { EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
				EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT, EGL14.EGL_RED_SIZE, 5,
				EGL14.EGL_GREEN_SIZE, 6, EGL14.EGL_BLUE_SIZE, 5, EGL14.EGL_NONE };
		final EGLConfig[] configs = new EGLConfig[1];
		final int[] count = new int[1];
		if (!EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0) || count[0] < 1) {
			// From here on fail is used, so release tears down whatever was already made before
			// the exception leaves the constructor.
			fail("No OpenGL ES 2 config");
		}
		context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
				new int[] { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE }, 0);
		if (context == null || context.equals(EGL14.EGL_NO_CONTEXT)) {
			fail("No OpenGL ES 2 context");
		}
		// Making this surface and the context current is what lets the glGetString and program
		// calls below work, since GL calls need a current context.
		surface = EGL14.eglCreateWindowSurface(display, configs[0], holder, new int[] { EGL14.EGL_NONE }, 0);
		if (surface == null || surface.equals(EGL14.EGL_NO_SURFACE)
				|| !EGL14.eglMakeCurrent(display, surface, surface, context)) {
			fail("No window surface");
		}
		driver = GLES20.glGetString(GLES20.GL_RENDERER) + " " + GLES20.glGetString(GLES20.GL_VERSION);
		// Built before any target exists, because createTarget gives every new target this
		// program.
		plain = createProgram(PLAIN_SHADER);
		if (plain == null) {
			fail("Plain program does not build");
		}
		// RGB 565 rows are 2 bytes a pixel, so rows of odd widths are not 4-byte aligned.
		GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 2);
		// Only flat quads are drawn, so no depth test; the clear colour is opaque black for
		// cropped frames.
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		GLES20.glClearColor(0, 0, 0, 1);
	}

	/**
	 * Releases the partly built EGL state, then throws; release takes its full path here because
	 * display is already set.
	 */
	private void fail(final String message) {
		release();
		throw new IllegalStateException(message);
	}

	/** Whether the driver, read at creation, is one with known rendering faults. */
	public boolean hasKnownIssues() {
		// A substring match, so a driver string that begins with 'PowerVR SGX 530' and goes on
		// with its version still matches.
		for (final String name : KNOWN_ISSUES) {
			if (driver.contains(name)) {
				return true;
			}
		}
		return false;
	}

	/** A program of the fragment shader; null, logged, when it does not build. */
	Program createProgram(final String fragmentShader) {
		// The vertex shader is compiled afresh for each program. If either compile returns 0, id
		// stays 0 and no program is made.
		final int vertex = compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
		final int fragment = compile(GLES20.GL_FRAGMENT_SHADER, fragmentShader);
		int id = 0;
		if (vertex != 0 && fragment != 0) {
			id = GLES20.glCreateProgram();
			GLES20.glAttachShader(id, vertex);
			GLES20.glAttachShader(id, fragment);
			GLES20.glLinkProgram(id);
			final int[] linked = new int[1];
			GLES20.glGetProgramiv(id, GLES20.GL_LINK_STATUS, linked, 0);
			if (linked[0] == 0) {
				Log.e("myboy", "Shader link failed: " + GLES20.glGetProgramInfoLog(id));
				GLES20.glDeleteProgram(id);
				id = 0;
			}
		}
		// Shaders are deleted after linking in every case: GL frees them once no program holds
		// them, and it ignores a 0 name left by a failed compile.
		GLES20.glDeleteShader(vertex);
		GLES20.glDeleteShader(fragment);
		if (id == 0) {
			return null;
		}
		final Program program = new Program(id);
		// Registered only when the link succeeded, so release deletes each program exactly once.
		programs.add(program);
		return program;
	}

	/**
	 * Returns 0, the value createProgram checks for, when compilation fails, after logging the
	 * info log.
	 */
	private static int compile(final int type, final String source) {
		final int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		final int[] compiled = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
		if (compiled[0] == 0) {
			Log.e("myboy", "Shader compile failed: " + GLES20.glGetShaderInfoLog(shader));
			GLES20.glDeleteShader(shader);
			return 0;
		}
		return shader;
	}

	@Override
	public RenderTarget createTarget(final int width, final int height, final boolean filter) {
		final int[] texture = new int[1];
		// The new texture stays bound after this method returns.
		GLES20.glGenTextures(1, texture, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);
		final int scaling = filter ? GLES20.GL_LINEAR : GLES20.GL_NEAREST;
		// Both filters are set because the default minification filter uses mipmaps, which this
		// texture lacks and which would leave it incomplete; ES 2 also needs clamp-to-edge
		// wrapping for textures whose sizes are not powers of two.
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, scaling);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, scaling);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		// Allocates storage only, with null data; setFrame fills it later with glTexSubImage2D in
		// the same size and format.
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGB, width, height, 0, GLES20.GL_RGB,
				GLES20.GL_UNSIGNED_SHORT_5_6_5, null);
		final Target target = new Target(texture[0], width, height, plain);
		targets.add(target);
		return target;
	}

	@Override
	public RenderHandle updateHandle(final RenderHandle handle, final RectF dest, final Rect source,
			final RenderTarget target) {
		final Target t = (Target) target;
		// Passes the texture's size so that a null source covers the whole target.
		return Handle.update(handle, dest, source, target, t.width, t.height);
	}

	@Override
	public void setTarget(final RenderTarget target) {
		current = (Target) target;
	}

	@Override
	public void setFrame(final ByteBuffer frame) {
		((Buffer) frame).position(0);
		// Needs a current target from setTarget; the frame must hold width x height pixels of 2
		// bytes each, read from position 0, which is why the line above resets it.
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, current.texture);
		GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, current.width, current.height,
				GLES20.GL_RGB, GLES20.GL_UNSIGNED_SHORT_5_6_5, frame);
	}

	@Override
	public void draw(final RenderHandle handle) {
		// Clearing happens on the first handle of a frame only, so later handles in the same frame
		// draw over earlier ones.
		if (!frameStarted) {
			frameStarted = true;
			if (cropped) {
				GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
			}
		}
		final Handle h = (Handle) handle;
		final Target t = (Target) h.target;
		// Surface pixels (y down) to clip space (y up); target pixels to texture coordinates.
		final float left = h.dest.left * 2 / surfaceWidth - 1;
		// With a 480x320 surface, a dest from (0,0) to (480,320) gives left -1, right 1, top 1 and
		// bottom -1, filling clip space; a source of (0,0,240,160) in a 240x160 target gives s and
		// t from 0 to 1.
		final float right = h.dest.right * 2 / surfaceWidth - 1;
		final float top = 1 - h.dest.top * 2 / surfaceHeight;
		final float bottom = 1 - h.dest.bottom * 2 / surfaceHeight;
		final float s0 = (float) h.source.left / t.width;
		final float s1 = (float) h.source.right / t.width;
		final float t0 = (float) h.source.top / t.height;
		final float t1 = (float) h.source.bottom / t.height;
		vertices.clear();
		// The order top-left, bottom-left, top-right, bottom-right makes a two-triangle strip. Row
		// 0 of the uploaded frame is t 0, so t0 pairs with top and the picture is not flipped.
		vertices.put(new float[] { left, top, s0, t0, left, bottom, s0, t1, right, top, s1, t0,
				right, bottom, s1, t1 });
		final Program p = t.program;
		GLES20.glUseProgram(p.id);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, t.texture);
		// The sampler reads texture unit 0, the unit made active just above.
		GLES20.glUniform1i(p.texture, 0);
		vertices.position(0);
		// A 16-byte stride spans one vertex; position 0 starts at x, y and position 2 at s, t. GL
		// keeps this pointer, so vertices must not change before glDrawArrays reads it.
		GLES20.glVertexAttribPointer(p.position, 2, GLES20.GL_FLOAT, false, 16, vertices);
		GLES20.glEnableVertexAttribArray(p.position);
		vertices.position(2);
		GLES20.glVertexAttribPointer(p.texCoord, 2, GLES20.GL_FLOAT, false, 16, vertices);
		GLES20.glEnableVertexAttribArray(p.texCoord);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	}

	@Override
	public void setSurfaceSize(final int width, final int height) {
		surfaceWidth = width;
		surfaceHeight = height;
		// The viewport covers the whole surface, matching the width and height that draw divides
		// by.
		GLES20.glViewport(0, 0, width, height);
	}

	@Override
	public void setCropped(final boolean cropped) {
		this.cropped = cropped;
	}

	@Override
	public void swapBuffers() {
		// Resets the flag so the next frame's first draw clears again when cropped.
		frameStarted = false;
		EGL14.eglSwapBuffers(display, surface);
	}

	@Override
	public void release() {
		// A second call, including one after a constructor failure already released, does nothing.
		if (display == null) {
			return;
		}
		// Textures and programs exist only once the context was made current.
		for (final Target target : targets) {
			GLES20.glDeleteTextures(1, new int[] { target.texture }, 0);
		}
		for (final Program program : programs) {
			GLES20.glDeleteProgram(program.id);
		}
		// The lists are emptied so nothing is deleted twice; the GL names were freed above while
		// the context was still current, before it is unbound below.
		targets.clear();
		programs.clear();
		current = null;
		// Unbinds before destroying, then terminates the display; nulling the fields turns any
		// later release into a no-op.
		EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
		if (surface != null && !surface.equals(EGL14.EGL_NO_SURFACE)) {
			EGL14.eglDestroySurface(display, surface);
		}
		if (context != null && !context.equals(EGL14.EGL_NO_CONTEXT)) {
			EGL14.eglDestroyContext(display, context);
		}
		EGL14.eglTerminate(display);
		display = null;
		surface = null;
		context = null;
	}

	@Override
	public ShaderPass getShaderPass() {
		// The same ShaderPass on every call, bound to this renderer.
		return shaderPass;
	}
}
