package com.zalvevik.gba.settings;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.ContextMenu;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/** Skeleton: the layout editor's view. */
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

	public class LayoutItem {
		private final Rect bounds = new Rect();
		private String type;
		private boolean keepAspectRatio = true;

		public void setType(final String type) {
			this.type = type;
		}

		public String getType() {
			return type;
		}

		public void setMinSize(final int width, final int height) {
		}

		public Rect getBounds() {
			return new Rect(bounds);
		}

		public void setBounds(final int left, final int top, final int width, final int height) {
			bounds.set(left, top, left + width, top + height);
		}

		public void markAsVideo() {
		}

		public boolean keepsAspectRatio() {
			return keepAspectRatio;
		}

		public void setKeepAspectRatio(final boolean keep) {
			keepAspectRatio = keep;
		}
	}

	private final ArrayList<LayoutItem> items = new ArrayList<LayoutItem>();

	public LayoutView(final Context context) {
		super(context);
	}

	public LayoutItem addItem(final Bitmap bitmap, final Rect bounds) {
		final LayoutItem item = new LayoutItem();
		item.setBounds(bounds.left, bounds.top, bounds.width(), bounds.height());
		items.add(item);
		return item;
	}

	public List<LayoutItem> getAllItems() {
		return items;
	}

	public void removeAllItems() {
		items.clear();
	}

	public void removeItem(final LayoutItem item) {
		items.remove(item);
	}

	public void sendToBack(final LayoutItem item) {
	}

	public void setCurrentItem(final LayoutItem item) {
	}

	public void setGridSize(final int size) {
	}

	public void setOnSizeChangeListener(final OnSizeChangeListener listener) {
	}

	public void setOnItemChangeListener(final OnItemChangeListener listener) {
	}
}
