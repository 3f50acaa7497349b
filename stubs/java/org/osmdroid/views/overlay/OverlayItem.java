/* Stand-in for the changed osmdroid library that the project used (not the one on Maven Central): a plain map, no tiles drawn. */
package org.osmdroid.views.overlay;

import android.graphics.drawable.Drawable;

import org.osmdroid.util.GeoPoint;

public class OverlayItem {
	private final String uid;
	private final String title;
	private final String snippet;
	private final GeoPoint point;
	private Drawable marker;

	public OverlayItem(String uid, String title, String snippet, GeoPoint point) {
		this.uid = uid;
		this.title = title;
		this.snippet = snippet;
		this.point = point;
	}

	public String getUid() {
		return uid;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public GeoPoint getPoint() {
		return point;
	}

	public void setMarker(Drawable marker) {
		this.marker = marker;
	}

	public Drawable getMarker() {
		return marker;
	}
}
