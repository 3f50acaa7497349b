/* Stand-in for the changed osmdroid library that the project used (not the one on Maven Central): a plain map, no tiles drawn. */
package org.osmdroid.views;

import org.osmdroid.util.GeoPoint;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	/** Plain: moves the center at once. */
	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	public void setCenter(GeoPoint point) {
		mapView.center = mapView.limit == null ? point : mapView.limit.bringIntoBounds(point);
		mapView.requestLayout();
		mapView.invalidate();
	}

	public int setZoom(int zoomLevel) {
		mapView.zoom = Math.max(mapView.minZoomLevel, Math.min(mapView.maxZoomLevel, zoomLevel));
		mapView.requestLayout();
		mapView.invalidate();
		return mapView.zoom;
	}
}
