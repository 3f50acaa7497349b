/* Stand-in for the changed osmdroid library that the project used (not the one on Maven Central): a plain map, no tiles drawn. */
package org.osmdroid.views;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Overlay;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps its zoom limits and scroll limit; projects GeoPoints with Web Mercator
 * around its center at its zoom, draws its overlays, hands touches to them and lays out child
 * views at their GeoPoint.
 */
public class MapView extends ViewGroup {
	public int minZoomLevel = 0;
	public int maxZoomLevel = 22;
	final int tileSize;
	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 0;
	BoundingBoxE6 limit;
	private final ArrayList<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);

	public MapView(Context context, int tileSize, SQLiteDatabase tiles) {
		super(context);
		this.tileSize = tileSize;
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

	/** Plain map: no pinch zoom. */
	public void setMultiTouchControls(boolean on) {
	}

	public void setScrollableAreaLimit(BoundingBoxE6 box) {
		limit = box;
		controller.setCenter(center);
	}

	private double[] world(GeoPoint p) {
		double size = tileSize * Math.pow(2, zoom);
		double sin = Math.sin(Math.toRadians(p.getLatitudeE6() / 1E6));
		double x = (p.getLongitudeE6() / 1E6 + 180) / 360 * size;
		double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size;
		return new double[] { x, y };
	}

	/** Screen position of a point. */
	public Point toPixels(GeoPoint p) {
		double[] w = world(p), c = world(center);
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
			Point p = toPixels(lp.geoPoint);
			int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
			int left = p.x - w / 2 + lp.offsetX, top = p.y - h + lp.offsetY;
			child.layout(left, top, left + w, top + h);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		for (Overlay o : overlays) {
			o.draw(canvas, this);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		for (int i = overlays.size() - 1; i >= 0; i--) {
			if (overlays.get(i).onTouchEvent(e, this)) {
				return true;
			}
		}
		return true;
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, center, LayoutParams.BOTTOM_CENTER, 0, 0);
	}

	/** A child anchored by its bottom center at a GeoPoint, shifted by the offsets. */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public static final int BOTTOM_CENTER = 8;
		public GeoPoint geoPoint;
		public int offsetX;
		public int offsetY;

		public LayoutParams(int width, int height, GeoPoint geoPoint, int alignment, int offsetX, int offsetY) {
			super(width, height);
			this.geoPoint = geoPoint;
			this.offsetX = offsetX;
			this.offsetY = offsetY;
		}
	}
}
