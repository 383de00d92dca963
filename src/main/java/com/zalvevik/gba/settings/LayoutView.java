/*
 * Keeps an ordered list of items drawn first to last, so the last one is on top. A touch picks the
 * topmost item under the finger; a move beyond the touch slop then drags it or, from the corner
 * handle, resizes it, with positions snapped to gridSize. The item listener is told only when the
 * gesture ends or setBounds is called. Long presses and the context menu go through View's own
 * handling, with the selected item passed as the menu info.
 */
package com.zalvevik.gba.settings;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * The layout editor's view: draws each item's bitmap at its bounds. A touch selects the item on top
 * under it and drags it, or resizes it from the handle in its bottom right corner, on the grid; a
 * long press on an item opens the context menu for it.
 */
public class LayoutView extends View {

	public interface OnSizeChangeListener {
		void onSizeChanged(int width, int height, int oldWidth, int oldHeight);
	}

	public interface OnItemChangeListener {
		void onItemChanged(LayoutItem item);
	}

	public static class LayoutItemMenuInfo implements ContextMenu.ContextMenuInfo {
		public final LayoutItem item;

		LayoutItemMenuInfo(final LayoutItem item) {
			this.item = item;
		}
	}

	/**
	 * An inner class so that setBounds can notify the enclosing view; bounds is copied on the way
	 * in and out, so callers change it only through setBounds.
	 */
	public class LayoutItem {
		private final Bitmap bitmap;
		private final Rect bounds;
		private String type;
		private int minWidth;
		private int minHeight;
		private boolean video;
		/**
		 * True by default, so resizing derives the height from the width and the starting shape.
		 */
		private boolean keepAspectRatio = true;

		LayoutItem(final Bitmap bitmap, final Rect bounds) {
			this.bitmap = bitmap;
			this.bounds = new Rect(bounds);
		}

		public void setType(final String type) {
			this.type = type;
		}

		public String getType() {
			return type;
		}

		/**
		 * Floors applied only while resizing from the handle; setBounds does not check them.
		 */
		public void setMinSize(final int width, final int height) {
			minWidth = width;
			minHeight = height;
		}

		public Rect getBounds() {
			return new Rect(bounds);
		}

		/**
		 * Takes width and height, not right and bottom, and reports the change to the item
		 * listener at once.
		 */
		public void setBounds(final int left, final int top, final int width, final int height) {
			bounds.set(left, top, left + width, top + height);
			changed(this);
		}

		/** The video box stays behind the controls when it is selected. */
		public void markAsVideo() {
			video = true;
		}

		public boolean keepsAspectRatio() {
			return keepAspectRatio;
		}

		public void setKeepAspectRatio(final boolean keep) {
			keepAspectRatio = keep;
		}
	}

	private final ArrayList<LayoutItem> items = new ArrayList<LayoutItem>();
	private final Paint frame = new Paint();
	private final Paint handle = new Paint();
	/**
	 * How far in pixels a touch must move before it counts as a drag.
	 */
	private final int touchSlop;
	private LayoutItem current;
	/**
	 * 1 means no snapping, since snap then returns the value unchanged.
	 */
	private int gridSize = 1;
	private OnSizeChangeListener sizeListener;
	private OnItemChangeListener itemListener;
	// the drag under way: where it started, the item's bounds then, whether it resizes, whether it moved
	private int downX;
	private int downY;
	/**
	 * Each move is computed from these starting bounds plus the total offset since the touch, so
	 * rounding never builds up.
	 */
	private final Rect start = new Rect();
	private boolean resizing;
	private boolean dragging;

	public LayoutView(final Context context) {
		super(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		frame.setColor(Color.YELLOW);
		frame.setStyle(Paint.Style.STROKE);
		handle.setColor(Color.YELLOW);
	}

	private void changed(final LayoutItem item) {
		invalidate();
		if (itemListener != null) {
			itemListener.onItemChanged(item);
		}
	}

	/**
	 * A square at the bottom right, at most three grid cells and at most half the item's shorter
	 * side: grid 10 on a 100x40 item gives a 20-pixel square, and on a 100x100 item 30.
	 */
	private Rect handleOf(final LayoutItem item) {
		final Rect b = item.bounds;
		final int size = Math.min(gridSize * 3, Math.min(b.width(), b.height()) / 2);
		return new Rect(b.right - size, b.bottom - size, b.right, b.bottom);
	}

	private int snap(final int value) {
		// Rounds to the nearest multiple: with gridSize 8, 13 becomes 16 and 11 becomes 8.
		return Math.round(value / (float) gridSize) * gridSize;
	}

	public LayoutItem addItem(final Bitmap bitmap, final Rect bounds) {
		final LayoutItem item = new LayoutItem(bitmap, bounds);
		items.add(item);
		invalidate();
		return item;
	}

	public List<LayoutItem> getAllItems() {
		// The live list, not a copy; its order is the drawing order.
		return items;
	}

	public void removeAllItems() {
		items.clear();
		current = null;
		invalidate();
	}

	public void removeItem(final LayoutItem item) {
		items.remove(item);
		if (current == item) {
			current = null;
		}
		invalidate();
	}

	/**
	 * Index 0 is drawn first, so the item ends up beneath all others and is the last choice for a
	 * touch.
	 */
	public void sendToBack(final LayoutItem item) {
		items.remove(item);
		items.add(0, item);
		invalidate();
	}

	/** Selects the item (null: none) and, unless it is the video box, brings it to the front. */
	public void setCurrentItem(final LayoutItem item) {
		current = item;
		// Moving the item to the end makes it drawn last and the first hit by touches; the video
		// item keeps its place.
		if (item != null && !item.video) {
			items.remove(item);
			items.add(item);
		}
		invalidate();
	}

	public void setGridSize(final int size) {
		// Values below 1 are raised to 1, which keeps snap from dividing by zero.
		gridSize = Math.max(1, size);
	}

	public void setOnSizeChangeListener(final OnSizeChangeListener listener) {
		sizeListener = listener;
	}

	public void setOnItemChangeListener(final OnItemChangeListener listener) {
		itemListener = listener;
	}

	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (sizeListener != null) {
			sizeListener.onSizeChanged(w, h, oldw, oldh);
		}
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		for (final LayoutItem item : items) {
			// A null source rect scales the whole bitmap into the bounds.
			canvas.drawBitmap(item.bitmap, null, item.bounds, null);
		}
		if (current != null) {
			canvas.drawRect(current.bounds, frame);
			canvas.drawRect(handleOf(current), handle);
		}
	}

	@Override
	protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
		// This info reaches the context-menu callbacks and names the item the menu is for.
		return current == null ? null : new LayoutItemMenuInfo(current);
	}

	/** A long press opens the context menu only over an item. */
	@Override
	public boolean performLongClick() {
		// Without a selection super is not called, so a long press on empty space does nothing.
		return current != null && super.performLongClick();
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		// the view's own handling detects the long press
		super.onTouchEvent(event);
		final int x = (int) event.getX();
		final int y = (int) event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// All items are scanned and the last match kept, which is the topmost as drawn; a
			// touch on empty space clears the selection.
			LayoutItem touched = null;
			for (final LayoutItem item : items) {
				if (item.bounds.contains(x, y)) {
					touched = item;
				}
			}
			// This moves the touched item to the end of the list, so it stays on top while
			// dragged.
			setCurrentItem(touched);
			if (touched != null) {
				downX = x;
				downY = y;
				start.set(touched.bounds);
				// Decided from the bounds at touch time; the rest of the gesture keeps this mode.
				resizing = handleOf(touched).contains(x, y);
				dragging = false;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			final int dx = x - downX;
			final int dy = y - downY;
			// Moves under the slop, measured as |dx| + |dy|, are ignored until one crosses it;
			// after that every move applies, even back inside the slop.
			if (current == null || (!dragging && Math.abs(dx) + Math.abs(dy) < touchSlop)) {
				break;
			}
			dragging = true;
			// Cancelling the pending long press keeps the menu from opening after the item has
			// moved.
			cancelLongPress();
			final Rect b = current.bounds;
			if (resizing) {
				// The right edge snaps and the left stays put, with minWidth as the floor: for a
				// start of 40 to 120, dx 27 and grid 10, snap(147) is 150 and the width is 110.
				final int width = Math.max(snap(start.right + dx) - start.left, current.minWidth);
				// With the aspect ratio kept, the height scales from the start shape and is not
				// snapped: an 80x40 start and width 110 give a height of 55.
				final int height = current.keepAspectRatio ? width * start.height() / start.width()
						: Math.max(snap(start.bottom + dy) - start.top, current.minHeight);
				b.set(start.left, start.top, start.left + width, start.top + height);
			} else {
				// Moves the top-left corner to the snapped spot and keeps the size.
				b.offsetTo(snap(start.left + dx), snap(start.top + dy));
			}
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A tap without movement reports nothing; the listener hears once for each finished
			// drag or resize.
			if (current != null && dragging) {
				dragging = false;
				changed(current);
			}
			break;
		}
		// Consuming every event, even outside items, keeps this view receiving the rest of the
		// gesture.
		return true;
	}
}
