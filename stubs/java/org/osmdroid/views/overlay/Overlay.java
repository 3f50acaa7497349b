/* Stand-in for the changed osmdroid library that the project used (not the one on Maven Central): a plain map, no tiles drawn. */
package org.osmdroid.views.overlay;

import android.graphics.Canvas;
import android.view.MotionEvent;

import org.osmdroid.views.MapView;

public abstract class Overlay {
	public void draw(Canvas canvas, MapView mapView) {
	}

	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		return false;
	}
}
