/*
 * Plays the host for EmulatorActivity in tests. start turns OpenGL off and builds the activity on
 * a ROM file; the constructor waits for a console, then hands itself as the surface holder to the
 * activity's surface callbacks and gives the window focus. The renderer draws through lockCanvas
 * into a back bitmap, and each unlockCanvasAndPost copies it to screen and counts a frame, which
 * frames and pixel read from the test thread. waitFor drives the main looper while polling a
 * condition.
 */
package com.zalvevik.gba;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;

/**
 * Test helper doing the host's part for a game: starts EmulatorActivity on a ROM, makes its
 * surface with a holder whose canvas draws into a bitmap, and gives it window focus.
 */
public final class GameHarness implements SurfaceHolder {

	public final ActivityController<EmulatorActivity> controller;
	public final EmulatorActivity activity;
	/** What the surface shows: the last frame posted. */
	public final Bitmap screen;
	/**
	 * The drawing target of every lockCanvas; it is copied to screen on each post, so pixel never
	 * reads a half-drawn frame.
	 */
	private final Bitmap back;
	/**
	 * Written by the thread that posts frames and read by the test thread, hence volatile.
	 */
	private volatile int frames;

	/** Starts the game with OpenGL off (the host has none) and waits for the ROM to load. */
	public static GameHarness start(final File rom) {
		PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
				.edit().putBoolean("enableGl", false).commit();
		return new GameHarness(Robolectric.buildActivity(EmulatorActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.fromFile(rom))), 480, 320);
	}

	public GameHarness(final ActivityController<EmulatorActivity> controller, final int width, final int height) {
		this.controller = controller;
		screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		back = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		activity = controller.setup().get();
		// A console appears once the ROM loads; a finishing activity means the ROM was refused.
		waitFor(() -> Link.getInstance().currentConsole != null || activity.isFinishing());
		if (activity.isFinishing()) {
			// A refused ROM leaves the surface uncreated; callers check isFinishing.
			return;
		}
		final SurfaceView view = surfaceView(activity.getWindow().getDecorView());
		final ShadowSurfaceView.FakeSurfaceHolder fake = shadowOf(view).getFakeSurfaceHolder();
		// Each callback that the activity registered on the view's fake holder gets this harness
		// as its holder, created and then sized.
		for (final SurfaceHolder.Callback callback : fake.getCallbacks()) {
			callback.surfaceCreated(this);
			callback.surfaceChanged(this, 0, width, height);
		}
		// Window focus is what lets the game run; GameTest shows frames stop when it is lost.
		activity.onWindowFocusChanged(true);
	}

	/**
	 * Depth-first, returning the first SurfaceView found, or null.
	 */
	static SurfaceView surfaceView(final View view) {
		if (view instanceof SurfaceView) {
			return (SurfaceView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				final SurfaceView found = surfaceView(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public SurfaceView surfaceView() {
		return surfaceView(activity.getWindow().getDecorView());
	}

	/** Idles the main looper until the condition holds, for at most 5 seconds. */
	public static void waitFor(final java.util.function.BooleanSupplier condition) {
		// On timeout the loop just ends, so the caller's next assert reports the failure; an
		// interrupt also ends the wait early.
		final long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (final InterruptedException e) {
				return;
			}
		}
		// One last idle even when the condition held at once; choose and confirm call waitFor(()
		// -> true) just for this.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until n more frames were shown. */
	public void frames(final int n) {
		// Counts from the frames shown so far, so frames(2) waits for two new ones.
		final int target = frames + n;
		waitFor(() -> frames >= target);
	}

	public int pixel(final int x, final int y) {
		// Locks against the copy in unlockCanvasAndPost.
		synchronized (screen) {
			return screen.getPixel(x, y);
		}
	}

	/** The console's square, from the core. */
	public static int squareX() {
		return Link.getInstance().currentConsole.core.getX();
	}

	public static int squareY() {
		return Link.getInstance().currentConsole.core.getY();
	}

	public void close() {
		activity.finish();
		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Override
	public Canvas lockCanvas() {
		// A new Canvas over the same back bitmap, not cleared, so earlier content stays unless the
		// renderer draws over it.
		return new Canvas(back);
	}

	@Override
	public Canvas lockCanvas(final Rect dirty) {
		return lockCanvas();
	}

	@Override
	public void unlockCanvasAndPost(final Canvas canvas) {
		synchronized (screen) {
			new Canvas(screen).drawBitmap(back, 0, 0, null);
		}
		// Counted after the copy, so a waiter that wakes already finds the new frame in screen.
		frames++;
	}

	@Override
	public void addCallback(final Callback callback) {
	}

	@Override
	public void removeCallback(final Callback callback) {
	}

	@Override
	public boolean isCreating() {
		return false;
	}

	@Override
	public void setType(final int type) {
	}

	@Override
	public void setFixedSize(final int width, final int height) {
	}

	@Override
	public void setSizeFromLayout() {
	}

	@Override
	public void setFormat(final int format) {
	}

	@Override
	public void setKeepScreenOn(final boolean screenOn) {
	}

	@Override
	public Surface getSurface() {
		return null;
	}

	@Override
	public Rect getSurfaceFrame() {
		// The screen bitmap's size, 480x320 when made through start.
		return new Rect(0, 0, screen.getWidth(), screen.getHeight());
	}
}
