/* Stand-in for the changed osmdroid library that the project used (not the one on Maven Central): a plain map, no tiles drawn. */
package org.osmdroid.views.overlay;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import org.osmdroid.ResourceProxy;
import org.osmdroid.views.MapView;

import java.util.List;

/** Draws each item's marker with its bottom center on the point; a tap on a marker reaches the listener. */
public class ItemizedIconOverlay<Item extends OverlayItem> extends Overlay {
	private final List<Item> items;
	private final Drawable defaultMarker;
	private final OnItemGestureListener<Item> listener;

	public interface OnItemGestureListener<T> {
		boolean onItemSingleTapUp(int index, T item);

		boolean onItemLongPress(int index, T item);
	}

	public ItemizedIconOverlay(List<Item> items, Drawable defaultMarker, OnItemGestureListener<Item> listener, ResourceProxy resourceProxy) {
		this.items = items;
		this.defaultMarker = defaultMarker;
		this.listener = listener;
	}

	private Drawable marker(Item item) {
		Drawable d = item.getMarker() != null ? item.getMarker() : defaultMarker;
		int w = d.getIntrinsicWidth(), h = d.getIntrinsicHeight();
		d.setBounds(-w / 2, -h, w - w / 2, 0);
		return d;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView) {
		for (Item item : items) {
			Point p = mapView.toPixels(item.getPoint());
			canvas.save();
			canvas.translate(p.x, p.y);
			marker(item).draw(canvas);
			canvas.restore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		// Only a finger lifting counts as a tap, so onItemLongPress is never called here, whereas
		// osmdroid's overlay reports long presses to the listener.
		if (e.getAction() != MotionEvent.ACTION_UP) {
			return false;
		}
		for (int i = items.size() - 1; i >= 0; i--) {
			Point p = mapView.toPixels(items.get(i).getPoint());
			if (marker(items.get(i)).getBounds().contains((int) e.getX() - p.x, (int) e.getY() - p.y)) {
				return listener.onItemSingleTapUp(i, items.get(i));
			}
		}
		return false;
	}
}
