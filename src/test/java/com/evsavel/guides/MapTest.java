/*
 * Robolectric tests of the two map screens: GMapActivity, built on the com.google.android.maps
 * stub MapView, and OfflineMapActivity, built on an osmdroid MapView. Helpers act for the user and
 * the device: tap sends a down/up pair at a screen point, fix feeds a GPS location to the shadow
 * LocationManager and runs the work this posts to the main looper, and center reads each map's
 * center field by reflection. The tests check markers, centring and zoom, opening a POI through
 * its balloon, and that no location listener is left after destroy. setUp grants both location
 * permissions before any screen is built.
 */
package com.evsavel.guides;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evsavel.guides.helpers.DataHelper;
import com.evsavel.guides.maps.ItemizedOverlayItems;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MapTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = Device.installed();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	/**
	 * Tells marker kinds apart by the pixel at (12, 12); a marker that is not a BitmapDrawable
	 * throws ClassCastException.
	 */
	private static int color(Drawable marker) {
		return ((BitmapDrawable) marker).getBitmap().getPixel(12, 12);
	}

	/**
	 * Both events share downTime t, and the up is stamped 50 later. The y is taken 2 pixels above
	 * p, so a tap still falls inside a marker whose bounds end at its point, because Rect.contains
	 * excludes the bottom edge.
	 */
	private static void tap(View view, Point p) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y - 2, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y - 2, 0));
	}

	/**
	 * simulateLocation hands the fix to the registered listeners, and idle then runs what they
	 * posted to the main looper, such as the first-fix runnables of the map stub.
	 */
	private void fix(double latitude, double longitude) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(latitude);
		l.setLongitude(longitude);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Returns {latitudeE6, longitudeE6} from whatever center object the map holds, so the same
	 * helper serves both map kinds; for example, a latitude of 43.1 reads as 43100000.
	 */
	private static int[] center(Object mapView) {
		Object c = ReflectionHelpers.getField(mapView, "center");
		return new int[] { ReflectionHelpers.callInstanceMethod(c, "getLatitudeE6"), ReflectionHelpers.callInstanceMethod(c, "getLongitudeE6") };
	}

	/**
	 * The balloon is added as a child of the map, so its title is looked up under the map view.
	 */
	private static String balloonTitle(View map) {
		return ((TextView) map.findViewById(R.id.balloon_item_title)).getText().toString();
	}

	@Test
	public void theOnlineMapShowsEveryPoiAndOpensOneFromItsBalloon() {
		GMapActivity screen = Robolectric.buildActivity(GMapActivity.class).setup().visible().get();
		com.google.android.maps.MapView map = screen.findViewById(R.id.mapview);
		// Seven overlays on open; the test takes index 0 as the see markers and index 4 as the eat
		// markers, and tells them apart by marker color.
		assertEquals(7, map.getOverlays().size());
		ItemizedOverlayItems see = (ItemizedOverlayItems) map.getOverlays().get(0);
		ItemizedOverlayItems eat = (ItemizedOverlayItems) map.getOverlays().get(4);
		assertEquals(0xFF1E63D6, color(see.getItem(0).getMarker(0)));
		assertEquals(0xFFEF6C00, color(eat.getItem(0).getMarker(0)));
		// 43100000 is latitude 43.1 in E6 units; zoom is read from the stub's package-private
		// field because the stub has no getter for it.
		assertEquals(43100000, center(map)[0]);
		assertEquals(12, (int) ReflectionHelpers.getField(map, "zoom"));

		// A tap on the first eat marker at its projected pixel opens its balloon. Clicking the
		// balloon body starts PoiViewActivity for POI 5 with from=map, and the close button hides
		// the balloon's parent layout.
		tap(map, map.toPixels(eat.getItem(0).getPoint()));
		assertEquals("Asador Etxebarri", balloonTitle(map));
		map.findViewById(R.id.balloon_inner_layout).performClick();
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(PoiViewActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("5", open.getStringExtra("poi_id"));
		assertEquals("map", open.getStringExtra("from"));
		map.findViewById(R.id.close_img_button).performClick();
		assertEquals(View.GONE, ((View) map.findViewById(R.id.balloon_main_layout).getParent()).getVisibility());

		// an offline map's item added to an online overlay is drawn there too
		ItemizedOverlayItems added = new ItemizedOverlayItems(eat.getItem(0).getMarker(0), map, "6");
		// An osmdroid item goes into the Google-map overlay class, and its point reads back in E6
		// units: 43.3219 becomes 43321900.
		added.addOverlay(new org.osmdroid.views.overlay.OverlayItem("6", "Hotel Maria Cristina", "Hotel", new org.osmdroid.util.GeoPoint(43.3219, -1.9831)));
		assertEquals(1, added.size());
		assertEquals(43321900, added.getItem(0).getPoint().getLatitudeE6());
	}

	private int locationListeners() {
		return shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().size();
	}

	@Test
	public void aGivenPoiOpensItsBalloonAndMyLocationCentersBetweenItAndTheFix() {
		// With poi_id 6, the map opens centred on that POI at zoom 13 with its balloon already
		// shown.
		ActivityController<GMapActivity> c = Robolectric.buildActivity(GMapActivity.class, new Intent().putExtra("poi_id", "6")).setup().visible();
		GMapActivity screen = c.get();
		com.google.android.maps.MapView map = screen.findViewById(R.id.mapview);
		assertEquals("Hotel Maria Cristina", balloonTitle(map));
		assertEquals("Hotel", ((TextView) map.findViewById(R.id.balloon_item_snippet)).getText().toString());
		assertEquals(43321900, center(map)[0]);
		assertEquals(13, (int) ReflectionHelpers.getField(map, "zoom"));

		screen.findViewById(R.id.my_location_button).performClick();
		screen.findViewById(R.id.my_location_button).performClick();
		assertEquals(screen.getString(R.string.wait_map), ShadowToast.getTextOfLatestToast());
		// The map centres on the midpoint of the fix and POI 6: (43.2219 + 43.3219) / 2 = 43.2719,
		// giving 43271900, and (-2.0831 - 1.9831) / 2 = -2.0331, giving -2033100.
		fix(43.221900, -2.083100);
		assertEquals(43271900, center(map)[0]);
		assertEquals(-2033100, center(map)[1]);
		// Eight overlays now, one more than the seven present before location was used.
		assertEquals(8, map.getOverlays().size());
		// Driving the activity to destroy must unregister every LocationManager listener;
		// locationListeners counts the ones still on the shadow.
		c.pause().stop().destroy();
		assertEquals(0, locationListeners());
	}

	@Test
	public void theOfflineMapReadsItsTilesDatabaseAndOpensAPoiFromItsBalloon() throws Exception {
		DataHelper data = new DataHelper(app).open();
		// The tiles database is copied to the path DataHelper reports, replacing any earlier file,
		// before the screen is built so that it is there when the screen opens.
		Files.copy(Paths.get("stubs/server/content/512_extra_ipad/512_tiles.sqlite"), Paths.get(data.getTilesDirectory()), StandardCopyOption.REPLACE_EXISTING);
		data.close();
		ActivityController<OfflineMapActivity> c = Robolectric.buildActivity(OfflineMapActivity.class, new Intent().putExtra("poi_id", "2")).setup().visible();
		OfflineMapActivity screen = c.get();
		// The osmdroid map is the first child of mapa_container. It is expected to open at zoom 13
		// within the 10 to 17 range, with the balloon of POI 2 shown.
		org.osmdroid.views.MapView map = (org.osmdroid.views.MapView) ((ViewGroup) screen.findViewById(R.id.mapa_container)).getChildAt(0);
		assertEquals(13, (int) ReflectionHelpers.getField(map, "zoom"));
		assertEquals(10, map.minZoomLevel);
		assertEquals(17, map.maxZoomLevel);
		assertEquals("Old Town of Vitoria", balloonTitle(map));

		// Only this item's point is used; it gives the pixel to tap for POI 6.
		org.osmdroid.views.overlay.OverlayItem hotel = new org.osmdroid.views.overlay.OverlayItem("6", "", "", new org.osmdroid.util.GeoPoint(43.3219, -1.9831));
		tap(map, map.toPixels(hotel.getPoint()));
		assertEquals("Hotel Maria Cristina", balloonTitle(map));
		View balloon = map.findViewById(R.id.balloon_inner_layout);
		// The offline balloon is driven by a raw down/up pair at (1, 1), in the balloon's own
		// coordinates, instead of by performClick.
		long t = SystemClock.uptimeMillis();
		balloon.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		balloon.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals("6", open.getStringExtra("poi_id"));
		assertEquals("map", open.getStringExtra("from"));

		// my location: the map centres on the first fix, kept within the tiles' coverage
		screen.findViewById(R.id.my_location_button).performClick();
		// The first fix, (43.0, -2.0), lies inside the coverage, so the map centres on it exactly.
		fix(43.0, -2.0);
		assertEquals(43000000, center(map)[0]);
		assertEquals(-2000000, center(map)[1]);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// This fix, (40.4, -3.7), is outside the tiles' coverage. After the button click, the
		// centre is kept at (42.45, -3.45), read as 42450000 and -3450000.
		fix(40.4, -3.7);
		screen.findViewById(R.id.my_location_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(42450000, center(map)[0]);
		assertEquals(-3450000, center(map)[1]);
		// one markers overlay and one location overlay, stopped with the screen
		assertEquals(2, map.getOverlays().size());
		c.pause().stop().destroy();
		assertEquals(0, locationListeners());
	}

	@Test
	public void withoutATilesDatabaseTheOfflineMapStillOpens() {
		// No tiles file is copied here, yet the map opens with a single overlay and the tiles path
		// exists afterwards.
		OfflineMapActivity screen = Robolectric.buildActivity(OfflineMapActivity.class).setup().visible().get();
		org.osmdroid.views.MapView map = (org.osmdroid.views.MapView) ((ViewGroup) screen.findViewById(R.id.mapa_container)).getChildAt(0);
		assertEquals(1, map.getOverlays().size());
		DataHelper data = new DataHelper(app).open();
		assertTrue(new File(data.getTilesDirectory()).exists());
		data.close();
	}
}
