/* Stand-in for the changed osmdroid library that the project used (not the one on Maven Central): a plain map, no tiles drawn. */
package org.osmdroid.views.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

import java.util.ArrayList;

/** Asks LocationManager for updates; the first fix runs the runOnFirstFix runnables on the main thread. */
public class MyLocationOverlay extends Overlay implements LocationListener {
	private final Context context;
	private final ArrayList<Runnable> firstFix = new ArrayList<Runnable>();
	private GeoPoint myLocation;

	/**
	 * The map view and both bitmaps are ignored: unlike osmdroid's overlay, this one draws nothing
	 * at the location.
	 */
	public MyLocationOverlay(Context context, MapView mapView, Bitmap person, Bitmap directionArrow) {
		this.context = context;
	}

	/** Plain map: no compass is drawn. */
	public boolean enableCompass() {
		return false;
	}

	public boolean enableMyLocation() {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : lm.getProviders(true)) {
			lm.requestLocationUpdates(provider, 1000, 0, this, Looper.getMainLooper());
		}
		return true;
	}

	/** Plain map: no compass to stop. */
	public void disableCompass() {
	}

	public void disableMyLocation() {
		((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
	}

	public boolean runOnFirstFix(Runnable runnable) {
		if (myLocation != null) {
			new Handler(Looper.getMainLooper()).post(runnable);
			return true;
		}
		firstFix.add(runnable);
		return false;
	}

	public GeoPoint getMyLocation() {
		return myLocation;
	}

	@Override
	public void onLocationChanged(Location location) {
		myLocation = new GeoPoint(location.getLatitude(), location.getLongitude());
		Handler main = new Handler(Looper.getMainLooper());
		for (Runnable r : firstFix) {
			main.post(r);
		}
		firstFix.clear();
	}
}
