/*
 * Draws and reads the on-screen controls. attachRenderer uploads the keypad picture as a render
 * target. updateLayout keeps the layout rects whose names are picture controls and makes a handle
 * for each, mapping its picture rect to its screen rect, and draw paints those handles. onTouch
 * rebuilds the whole key set from every pointer still down on each event, so keys follow sliding
 * fingers.
 */
package com.zalvevik.gba.input.keypad;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;

import com.zalvevik.gba.MyConfigUtils;
import com.zalvevik.gba.input.InputDevice;
import com.zalvevik.gba.layout.ControlBounds;
import com.zalvevik.gba.util.DeviceCapabilities;
import com.zalvevik.gba.video.VideoRenderer;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * The on-screen controls: drawn from the keypad picture through the renderer, at the places of the
 * layout, and touches on them turned into key bits.
 */
public class VirtualKeypad extends InputDevice implements View.OnTouchListener {

	/**
	 * Key bits of controls that press the same keys wherever they are touched. Combined controls
	 * are ORs: "tl+a" is L 0x200 | A 0x1 = 0x201.
	 */
	private static final Map<String, Integer> CONTROL_KEYS = new HashMap<String, Integer>();

	static {
		final String[] names = { "a", "b", "tl", "tr", "a+b", "tl+tr", "tl+a", "tl+b", "tr+a", "tr+b", "load",
				"save", "ff", "ss", "menu" };
		final int[] keys = { 0x1, 0x2, 0x200, 0x100, 0x3, 0x300, 0x201, 0x202, 0x101, 0x102, 0x10000, 0x20000,
				0x40000, 0x80000, 0x100000 };
		for (int i = 0; i < names.length; i++) {
			CONTROL_KEYS.put(names[i], Integer.valueOf(keys[i]));
		}
	}

	/** The key bits of a touch at (x, y) on a control of that name placed at bounds. */
	static int keysAt(final String control, final Rect bounds, final float x, final float y) {
		// For split controls, the right half gives the first bit and the left half the second.
		final boolean rightHalf = x >= bounds.centerX();
		if ("dpad".equals(control)) {
			// a third of the size around the centre counts as no direction on that axis
			final float dx = (x - bounds.exactCenterX()) / bounds.width();
			final float dy = (y - bounds.exactCenterY()) / bounds.height();
			int keys = 0;
			if (dx > 1 / 6f) {
				keys |= 0x10;
			} else if (dx < -1 / 6f) {
				keys |= 0x20;
			}
			if (dy < -1 / 6f) {
				keys |= 0x40;
			} else if (dy > 1 / 6f) {
				keys |= 0x80;
			}
			return keys;
		} else if ("ab".equals(control)) {
			return rightHalf ? 0x1 : 0x2;
		} else if ("turbo_ab".equals(control)) {
			return rightHalf ? 0x1000 : 0x2000;
		} else if ("start".equals(control)) {
			return rightHalf ? 0x8 : 0x4;
		}
		// Names not in the map press nothing.
		final Integer keys = CONTROL_KEYS.get(control);
		return keys == null ? 0 : keys.intValue();
	}

	private final SurfaceView view;
	/**
	 * volatile because updateLayout replaces the whole map on the emulator thread while onTouch
	 * reads it. onTouch takes one snapshot per event.
	 */
	private volatile Map<String, Rect> controls = new HashMap<String, Rect>();
	/**
	 * Render handle of each placed control. It is cleared whenever the target is attached or
	 * detached.
	 */
	private final HashMap<String, VideoRenderer.RenderHandle> handles = new HashMap<String, VideoRenderer.RenderHandle>();
	private VideoRenderer.RenderTarget target;
	private int keyStates;
	private boolean vibrate;

	public VirtualKeypad(final SurfaceView view) {
		this.view = view;
		view.setOnTouchListener(this);
	}

	/** Called on the emulator thread with the layout's rects; "video" is no control. */
	public void updateLayout(final VideoRenderer renderer, final Map<String, Rect> rects) {
		// Only names with a picture rect are kept. Each rect is copied, so later changes to the
		// caller's rects don't move the controls.
		final HashMap<String, Rect> placed = new HashMap<String, Rect>();
		for (final Map.Entry<String, Rect> entry : rects.entrySet()) {
			if (ControlBounds.getPictureRect(entry.getKey()) != null) {
				placed.put(entry.getKey(), new Rect(entry.getValue()));
			}
		}
		controls = placed;
		// Each control's previous handle is given to updateHandle along with its screen rect, its
		// picture rect and the target.
		final HashMap<String, VideoRenderer.RenderHandle> old = new HashMap<String, VideoRenderer.RenderHandle>(handles);
		handles.clear();
		// Without an attached target no handles are made. Because attachRenderer clears the
		// handles, draw shows nothing until updateLayout runs after it.
		if (target != null) {
			for (final Map.Entry<String, Rect> entry : placed.entrySet()) {
				handles.put(entry.getKey(), renderer.updateHandle(old.get(entry.getKey()),
						new RectF(entry.getValue()), ControlBounds.getPictureRect(entry.getKey()), target));
			}
		}
	}

	public void attachRenderer(final VideoRenderer renderer) {
		final Bitmap picture = MyConfigUtils.getVkeypadBitmap(view.getContext());
		// The picture is converted to RGB_565 and copied into a direct buffer sized rowBytes ×
		// height, which becomes the target's frame.
		final Bitmap pixels = picture.copy(Bitmap.Config.RGB_565, false);
		picture.recycle();
		final ByteBuffer buffer = ByteBuffer.allocateDirect(pixels.getRowBytes() * pixels.getHeight());
		pixels.copyPixelsToBuffer(buffer);
		target = renderer.createTarget(pixels.getWidth(), pixels.getHeight(), true);
		pixels.recycle();
		renderer.setTarget(target);
		renderer.setFrame(buffer);
		handles.clear();
	}

	public void detachRenderer(final VideoRenderer renderer) {
		handles.clear();
		target = null;
	}

	public void draw(final VideoRenderer renderer) {
		for (final VideoRenderer.RenderHandle handle : handles.values()) {
			renderer.draw(handle);
		}
	}

	/** The on-screen controls leave Back to the menu. */
	public boolean handleBackKey() {
		return false;
	}

	@Override
	public boolean onTouch(final View v, final MotionEvent event) {
		final Map<String, Rect> placed = controls;
		int keys = 0;
		final int action = event.getActionMasked();
		// Every event recomputes the keys from all pointers, so moving a finger between controls
		// switches keys without an up event.
		for (int i = 0; i < event.getPointerCount(); i++) {
			// A pointer lifting in this event is skipped. On UP or CANCEL every pointer is
			// skipped, so keys becomes 0.
			if ((action == MotionEvent.ACTION_POINTER_UP && i == event.getActionIndex())
					|| action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				continue;
			}
			final float x = event.getX(i);
			final float y = event.getY(i);
			for (final Map.Entry<String, Rect> entry : placed.entrySet()) {
				// A pointer over overlapping controls presses the keys of all of them.
				if (entry.getValue().contains((int) x, (int) y)) {
					keys |= keysAt(entry.getKey(), entry.getValue(), x, y);
				}
			}
		}
		if (keys != keyStates) {
			// Vibrates only when a key that wasn't pressed becomes pressed, not on release.
			if (vibrate && (keys & ~keyStates) != 0) {
				final Vibrator vibrator = (Vibrator) view.getContext().getSystemService(Context.VIBRATOR_SERVICE);
				if (DeviceCapabilities.hasVibrator(vibrator)) {
					vibrator.vibrate(20);
				}
			}
			keyStates = keys;
			notifyListener();
		}
		// Every touch is consumed, including touches outside any control.
		return true;
	}

	@Override
	public int getKeyStates() {
		return keyStates;
	}

	@Override
	public void loadPreferences(final SharedPreferences prefs) {
		vibrate = prefs.getBoolean("enableVibrator", true);
	}

	@Override
	public void release() {
		view.setOnTouchListener(null);
		keyStates = 0;
	}
}
