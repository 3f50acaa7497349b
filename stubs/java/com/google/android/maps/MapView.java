/* Stand-in for the Google Maps add-on that the device provides (uses-library com.google.android.maps): a plain map, no tiles. */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Projects GeoPoints with Web Mercator (256 px tiles) around its center at its zoom, draws its
 * overlays, hands touches to them and lays out child views at their GeoPoint.
 */
public class MapView extends ViewGroup {
	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 1;
	private final ArrayList<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	/** Plain map: no zoom controls are shown. */
	public void setBuiltInZoomControls(boolean on) {
	}

	private static double[] world(GeoPoint p, int zoom) {
		double size = 256 * Math.pow(2, zoom);
		double sin = Math.sin(Math.toRadians(p.getLatitudeE6() / 1E6));
		double x = (p.getLongitudeE6() / 1E6 + 180) / 360 * size;
		double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size;
		return new double[] { x, y };
	}

	/** Screen position of a point. */
	public Point toPixels(GeoPoint p) {
		// toPixels sits on MapView itself here. The real API projects through
		// getProjection().toPixels, and this stub has no Projection.
		double[] w = world(p, zoom), c = world(center, zoom);
		return new Point((int) Math.round(w[0] - c[0] + getWidth() / 2.0), (int) Math.round(w[1] - c[1] + getHeight() / 2.0));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			Point p = toPixels(lp.point);
			int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
			child.layout(p.x - w / 2, p.y - h, p.x - w / 2 + w, p.y);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		for (Overlay o : overlays) {
			o.draw(canvas, this, false);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		for (int i = overlays.size() - 1; i >= 0; i--) {
			if (overlays.get(i).onTouchEvent(e, this)) {
				return true;
			}
		}
		// Touches that no overlay takes are still consumed without panning, unlike the real map,
		// which drags on them.
		return true;
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, center, LayoutParams.BOTTOM_CENTER);
	}

	/** A child anchored by its bottom center at a GeoPoint. */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public static final int BOTTOM_CENTER = 81;
		public GeoPoint point;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			// The alignment argument is ignored; the real params honor it.
			this.point = point;
		}
	}
}
