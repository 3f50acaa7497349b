/*
 * Shows an offline osmdroid map whose tiles come from an SQLite file, with one marker per point of
 * interest. onCreate opens the DataHelper, drawMap builds the MapView from the tile database (its
 * preferences table gives the coverage box and zoom range), then drawMarkers adds the marker
 * overlay and may jump to the poi_id passed in the intent. A marker tap calls tapToPoi, which
 * centres the map and shows one shared balloon view, and touching that balloon opens
 * PoiViewActivity through onBalloonTap. Overlay indices, tapToPoi and onBalloonTap all refer to
 * positions in the same items list, so drawMarkers must run before any tap.
 */
package com.evsavel.guides;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evsavel.guides.helpers.DataHelper;
import com.evsavel.guides.maps.OsBalloonItemizedOverlay;
import com.evsavel.guides.maps.OsBalloonOverlayView;
import com.evsavel.guides.objects.Poi;
import com.evsavel.guides.util.Analytics;
import com.evsavel.guides.util.Util;
import com.evsavel.handlers.ExceptionHandler;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.MyLocationOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;

public class OfflineMapActivity extends Activity {

	/**
	 * Created in drawMap; drawMarkers and tapToPoi use it, so drawMap has to run first.
	 */
	private MapView mOsmv;
	/**
	 * drawMarkers turns a missing value into an empty string, and an empty string never selects an
	 * item to jump to.
	 */
	private String poi_id;
	/**
	 * A single balloon, created on the first tapToPoi call and reused for every later tap.
	 */
	private OsBalloonOverlayView<OverlayItem> balloonView;
	private ItemizedIconOverlay<OverlayItem> MarkersOverlay;
	/**
	 * Built in the same order as the POI list, so a gesture index or balloon index points straight
	 * into it; replaced on every drawMarkers call.
	 */
	private ArrayList<OverlayItem> items;
	private View clickRegion;
	private DataHelper mData;
	private SQLiteDatabase mDatabase;
	private MyLocationOverlay myLocationOverlay;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Installed before any other setup so that exceptions thrown during the rest of onCreate
		// also reach it.
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.offline_map_layout);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null)
			poi_id = bundle.getString("poi_id");

		mData = new DataHelper(this);
		// Opened before drawMap because drawMap reads the tiles path and map centre from it;
		// closed in onDestroy.
		mData.open();

		drawMap();

		// Must follow drawMap, since the marker overlay is added to the map view drawMap creates.
		drawMarkers();

	}

	/** Adds the POI markers and the my-location button to the map. */
	private void drawMarkers() {
		if (poi_id == null) {
			poi_id = "";
		}
		ArrayList<Poi> Pois = mData.getPois("");
		int marker = 0;
		int jumpTo = -1;
		DefaultResourceProxyImpl resourceProxy = new DefaultResourceProxyImpl(
				getApplicationContext());
		items = new ArrayList<OverlayItem>();

		// MARKERS
		for (int i = 0; i < Pois.size(); i++) {
			Poi poi = Pois.get(i);
			// "tosee" is matched with contains, so any category holding that text gets the see
			// marker, while "toeat" and "tosleep" must match exactly.
			if (poi.getCategory().contains("tosee"))
				marker = R.drawable.ver_marker;
			if (poi.getCategory().equals("toeat"))
				marker = R.drawable.comer_marker;
			if (poi.getCategory().equals("tosleep"))
				marker = R.drawable.dormir_marker;

			Drawable markerDrawable = getResources().getDrawable(marker);

			// Coordinates become microdegrees: a latitude string "40.4168" gives 40416800 after
			// multiplying by 1E6 and truncating toward zero.
			GeoPoint point = new GeoPoint(
					(int) (Double.parseDouble(poi.getLatitude()) * 1E6),
					(int) (Double.parseDouble(poi.getLongitude()) * 1E6));
			OverlayItem overlayItem = new OverlayItem(poi.getId(),
					poi.getName(), poi.getSubcategory(), point);
			overlayItem.setMarker(markerDrawable);
			items.add(overlayItem);
			// If several POIs share the matching id, the last one wins, because jumpTo is
			// overwritten on each match.
			if (poi.getId().equals(poi_id) && !poi_id.equals("")) {
				jumpTo = i;
			}
		}

		if (jumpTo != -1) {
			// Runs before the overlay is added; tapToPoi only needs items and the map view.
			tapToPoi(jumpTo);
		}

		MarkersOverlay = new ItemizedIconOverlay<OverlayItem>(items,
				getResources().getDrawable(R.drawable.ver_marker),
				new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {

					// A single tap shows that item's balloon; returning true consumes the event.
					public boolean onItemSingleTapUp(final int index,
							final OverlayItem item) {
						tapToPoi(index);
						return true;
					}

					public boolean onItemLongPress(final int index,
							final OverlayItem item) {
						// Long presses are not consumed, so the map still gets them.
						return false;
					}
				}, resourceProxy);

		mOsmv.getOverlays().add(MarkersOverlay);

		ImageView my_location_button = (ImageView) findViewById(R.id.my_location_button);

		my_location_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Util.msg(getString(R.string.wait_map),
						OfflineMapActivity.this);
				// The location overlay is built only on the first click and reused afterwards.
				if (myLocationOverlay == null) {
					Bitmap person = BitmapFactory.decodeResource(getResources(),
							R.drawable.person);
					Bitmap arrow = BitmapFactory.decodeResource(getResources(),
							R.drawable.direction_arrow);
					myLocationOverlay = new MyLocationOverlay(
							OfflineMapActivity.this, mOsmv, person, arrow);
					mOsmv.getOverlays().add(myLocationOverlay);
				}
				myLocationOverlay.enableCompass();
				myLocationOverlay.enableMyLocation();
				// When the first location fix arrives, the map animates to the user's position.
				myLocationOverlay.runOnFirstFix(new Runnable() {
					public void run() {
						mOsmv.getController().animateTo(
								new GeoPoint(myLocationOverlay.getMyLocation()
										.getLatitudeE6(), myLocationOverlay
										.getMyLocation().getLongitudeE6()));
					}
				});
				// the markers are drawn again over the location, in place of the old ones
				mOsmv.getOverlays().remove(MarkersOverlay);
				// Rebuilds items and registers this click listener again; if poi_id matches a POI,
				// the balloon for it is shown once more.
				drawMarkers();
			}
		});

		mOsmv.invalidate();
	}

	/**
	 * Centers the map on the item at the given index and shows its balloon.
	 */
	public void tapToPoi(int index) {

		mOsmv.getController().animateTo(items.get(index).getPoint());
		final OverlayItem item = items.get(index);

		// Stays true when the balloon is already attached to the map, in which case only its
		// layout params are updated instead of adding it a second time.
		boolean recycled = true;
		if (balloonView == null) {
			balloonView = createBalloonOverlayView();
			clickRegion = balloonView.findViewById(R.id.balloon_inner_layout);
			recycled = false;
		}

		// Hidden while its data and position change, then shown again below.
		balloonView.setVisibility(View.GONE);

		final List<Overlay> mapOverlays = mOsmv.getOverlays();
		if (mapOverlays.size() > 1) {
			// Hides the balloon of each OsBalloonItemizedOverlay present, so only this one stays
			// visible.
			hideOtherBalloons(mapOverlays);
		}

		balloonView.setData(item);

		// Anchored bottom-centre on the item's point and shifted 30 pixels up, so the balloon sits
		// above the marker.
		MapView.LayoutParams params = new MapView.LayoutParams(
				MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT,
				item.getPoint(), MapView.LayoutParams.BOTTOM_CENTER, 0, -30);

		// Binds the touch handler to this index, so a balloon tap opens the POI it shows.
		setBalloonTouchListener(index);

		balloonView.setVisibility(View.VISIBLE);

		// re-adjust map to make room for balloon tap
		mOsmv.getController().animateTo(item.getPoint());

		if (recycled) {
			balloonView.setLayoutParams(params);
		} else {
			mOsmv.addView(balloonView, params);
		}

	}

	/**
	 * Protected so a subclass can supply its own balloon view; 0 is passed through to the view's
	 * constructor.
	 */
	protected OsBalloonOverlayView<OverlayItem> createBalloonOverlayView() {
		return new OsBalloonOverlayView<OverlayItem>(
				OfflineMapActivity.this, 0);
	}

	private void setBalloonTouchListener(final int thisIndex) {

		try {

			// getDeclaredMethod looks only at methods declared on the runtime class itself, so a
			// subclass that does not redeclare onBalloonTap throws NoSuchMethodException and gets
			// no listener.
			this.getClass().getDeclaredMethod("onBalloonTap",
					int.class);

			clickRegion.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {

					// set the pressed state of the balloon background
					// so that the touch is reflected in its drawable.

					View l = (View) v.getParent();
					// The pressed state is set on the background of balloon_main_layout, found
					// through the touched region's parent.
					View img = l
							.findViewById(R.id.balloon_main_layout);
					Drawable d = img.getBackground();

					// ACTION_DOWN shows the pressed state, ACTION_UP clears it and fires the tap,
					// and every other action, such as move or cancel, returns false.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						int[] states = { android.R.attr.state_pressed };
						if (d.setState(states)) {
							d.invalidateSelf();
						}
						return true;
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						int[] states = {};
						if (d.setState(states)) {
							d.invalidateSelf();
						}

						onBalloonTap(thisIndex);

						return true;
					} else {
						return false;
					}

				}
			});
		} catch (SecurityException e) {
			// ok, method not overridden, don't bother setting the listener
		} catch (NoSuchMethodException e) {
			// ok, method not overridden, don't bother setting the listener
		}

	}

	/**
	 * When the balloon view is tapped, pass the data off to another activity to
	 * do some work
	 * 
	 * @param index index of the tapped item
	 * @return true
	 */
	protected boolean onBalloonTap(int index) {
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), PoiViewActivity.class);
		// The overlay item's uid is the POI id given when the item was built, and "from" marks the
		// map as the origin.
		intent.putExtra("poi_id", items.get(index).getUid());
		intent.putExtra("from", "map");
		startActivity(intent);
		return true;
	}

	/**
	 * Hides the currently shown balloon
	 */
	public void hideBalloon() {
		if (balloonView != null) {
			balloonView.setVisibility(View.GONE);
		}
	}

	/** Hides the balloons of the other balloon overlays */
	private void hideOtherBalloons(final List<Overlay> overlays) {

		// Only overlays of OsBalloonItemizedOverlay type have a balloon to hide; others are
		// skipped.
		for (Overlay o : overlays) {
			if (o instanceof OsBalloonItemizedOverlay) {
				((OsBalloonItemizedOverlay) o).hideBalloon();
			}
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The location overlay exists only if the my-location button was pressed.
		if (myLocationOverlay != null) {
			myLocationOverlay.disableMyLocation();
			myLocationOverlay.disableCompass();
		}
		mData.close();
		// Null when opening or reading the tile database failed in drawMap.
		if (mDatabase != null) {
			mDatabase.close();
		}
	}

	private void drawMap() {
		ViewGroup view = (ViewGroup) findViewById(R.id.mapa_container);

		String rootPath = mData.getTilesDirectory();

		int cr = 0;
		int total = 0;
		int zm1 = 0;
		int zm2 = 0;
		double latTopLeft = 0;
		double longTopLeft = 0;
		double latBottomRight = 0;
		double longBottomRight = 0;
		String name = "";

		try {

			// The path from getTilesDirectory is opened directly as the SQLite tile file.
			mDatabase = SQLiteDatabase.openOrCreateDatabase(rootPath, null);

			mDatabase.rawQuery("PRAGMA journal_mode=OFF", null);

			String query = "SELECT `name`,`value` FROM preferences";
			Cursor cursor = mDatabase.rawQuery(query, null);

			if (cursor != null) {

				total = cursor.getCount();
				Util.log("map", "Total filas: " + total);
				cursor.moveToFirst();

				// Walks each preference row once; moveToNext is skipped on the last row.
				for (cr = 0; cr < total; cr++) {

					name = cursor.getString(cursor
							.getColumnIndex("name"));

					if (name.equals("map.coverage.topLeft.latitude"))
						latTopLeft = cursor
								.getDouble(cursor
										.getColumnIndex("value"));

					if (name.equals("map.coverage.topLeft.longitude"))
						longTopLeft = cursor
								.getDouble(cursor
										.getColumnIndex("value"));

					if (name.equals("map.coverage.bottomRight.latitude"))
						latBottomRight = cursor
								.getDouble(cursor
										.getColumnIndex("value"));

					if (name.equals("map.coverage.bottomRight.longitude"))
						longBottomRight = cursor
								.getDouble(cursor
										.getColumnIndex("value"));

					if (name.equals("map.coverage.center.latitude"))
						cursor.getDouble(cursor
								.getColumnIndex("value"));

					if (name.equals("map.coverage.center.longitude"))
						cursor.getDouble(cursor
								.getColumnIndex("value"));

					// Zoom values are parsed as integers, so a non-numeric value throws and lands
					// in the catch block below.
					if (name.equals("map.minZoom"))
						zm1 = Integer.parseInt(cursor.getString(cursor
								.getColumnIndex("value")));

					if (name.equals("map.maxZoom"))
						zm2 = Integer.parseInt(cursor.getString(cursor
								.getColumnIndex("value")));

					if (cr != total - 1)
						cursor.moveToNext();

				}

			}
			cursor.close();

		} catch (Exception e) {
			if (mDatabase != null)
				mDatabase.close();
			mDatabase = null;
		}

		mOsmv = new MapView(this, 256, mDatabase);

		mOsmv.setBuiltInZoomControls(true);
		mOsmv.setMultiTouchControls(true);
		
		// Starts halfway through the zoom range: min 12 and max 18 give 3, so the zoom is 15; an
		// odd span such as 12 to 17 rounds down to 14.
		int zoomRatio = (zm2-zm1)/2;

		mOsmv.getController().setZoom(zm1+zoomRatio);
		view.addView(mOsmv, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT));

		// The centre comes from DataHelper, not from the preferences table, with latitude first
		// and longitude second.
		ArrayList<String> geoMap = mData.getCenterMap();

		GeoPoint geop = new GeoPoint(Double.parseDouble(geoMap.get(0)),
				Double.parseDouble(geoMap.get(1)));

		mOsmv.getController().setCenter(geop);

		BoundingBoxE6 bbox = new BoundingBoxE6(longTopLeft, latBottomRight,
				longBottomRight, latTopLeft);

		// Scrolling is limited to the coverage corners read from the preferences table.
		mOsmv.setScrollableAreaLimit(bbox);
		// The zoom limits are set directly from the preferences range.
		mOsmv.minZoomLevel = zm1;
		mOsmv.maxZoomLevel = zm2;
		mOsmv.getController().animateTo(geop);
	}

	@Override
	public void onResume() {
		super.onResume();
		Analytics.trackPageView("/mapa/offline");

		
		
	}

}
