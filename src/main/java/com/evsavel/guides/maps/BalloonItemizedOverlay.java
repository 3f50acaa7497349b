/*
 * Keeps one balloon view per overlay, built on the first tap and then refilled and moved for later
 * taps. A marker tap always opens that marker's balloon, hides the balloons of other balloon
 * overlays on the same map, and centers the map on the point. The balloon's inner layout forwards
 * its click to onBalloonTap with the shown index.
 */
package com.evsavel.guides.maps;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.evsavel.guides.R;

/**
 * Marker overlay that shows a BalloonOverlayView with the title and snippet of the tapped item,
 * anchored at its point. A tap on the balloon reaches onBalloonTap.
 */
public abstract class BalloonItemizedOverlay<Item extends OverlayItem> extends ItemizedOverlay<Item> {

	private MapView mapView;
	/** One balloon view per overlay, reused for every item. */
	private BalloonOverlayView<Item> balloonView;
	private View clickRegion;

	public BalloonItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		super(defaultMarker);
		this.mapView = mapView;
	}

	/**
	 * Called when the balloon of the item at index is tapped; false unless overridden.
	 */
	protected boolean onBalloonTap(int index) {
		return false;
	}

	@Override
	protected final boolean onTap(int index) {
		// This is final and always returns true, so every marker tap is consumed here and
		// subclasses react through onBalloonTap instead.
		showBalloon(index);
		return true;
	}

	/**
	 * Shows the balloon of the item at index and centers the map on it.
	 */
	protected void showBalloon(final int index) {
		Item item = getItem(index);
		boolean recycled = balloonView != null;
		if (!recycled) {
			balloonView = new BalloonOverlayView<Item>(mapView.getContext(), 0);
			clickRegion = balloonView.findViewById(R.id.balloon_inner_layout);
		}
		// Only one balloon stays visible across the map's balloon overlays. This overlay's own
		// balloon is skipped because it is about to be reused.
		for (Overlay o : mapView.getOverlays()) {
			if (o instanceof BalloonItemizedOverlay && o != this) {
				((BalloonItemizedOverlay<?>) o).hideBalloon();
			}
		}
		balloonView.setData(item);
		// The listener is rebound on every call so it reports the index now shown, not the index
		// from the first tap.
		clickRegion.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBalloonTap(index);
			}
		});
		MapView.LayoutParams params = new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT,
				MapView.LayoutParams.WRAP_CONTENT, item.getPoint(), MapView.LayoutParams.BOTTOM_CENTER);
		balloonView.setVisibility(View.VISIBLE);
		// A recycled balloon is already a child of mapView, and adding a view that has a parent
		// throws, so only its position is updated.
		if (recycled) {
			balloonView.setLayoutParams(params);
		} else {
			mapView.addView(balloonView, params);
		}
		mapView.getController().animateTo(item.getPoint());
	}

	public void hideBalloon() {
		if (balloonView != null) {
			// GONE keeps the view attached so the next showBalloon can reuse it.
			balloonView.setVisibility(View.GONE);
		}
	}
}
