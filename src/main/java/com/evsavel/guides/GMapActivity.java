/*
 * Shows every stored point of interest on a Google map, one overlay per point with a marker chosen
 * by category. When a "poi_id" extra matches a point, that point is tapped and centered one zoom
 * level closer; otherwise the map centers on the database's map center at the default zoom. The
 * location button adds a my-location overlay and, on the first fix, recenters midway between the
 * user and that same target. The DataHelper opened in onCreate stays open until onDestroy.
 */
package com.evsavel.guides;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.evsavel.guides.helpers.DataHelper;
import com.evsavel.guides.maps.ItemizedOverlayItems;
import com.evsavel.guides.objects.Poi;
import com.evsavel.guides.util.Analytics;
import com.evsavel.guides.util.Util;
import com.evsavel.handlers.ExceptionHandler;

import java.util.ArrayList;
import java.util.List;

public class GMapActivity extends MapActivity {
	
    private MapView mapView;
    private MapController PoiMapController;
    private DataHelper mData;
    private Context mContext;
    private String poi_id = "";
    /**
     * Starts as an empty Poi and is replaced only when a point with the passed id is found.
     */
    private Poi selected_poi = new Poi();
    private MyLocationOverlay myLocationOverlay;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// Installed before setup so a crash while building the map reaches ExceptionHandler.
    	Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.online_map_layout);
        mContext = this;
        mData = new DataHelper(this);
		mData.open();
		Bundle bundle = getIntent().getExtras();
		// The extra may be absent even with a bundle, hence the reset to "".
		if(bundle!=null) poi_id = bundle.getString("poi_id");
		if(poi_id==null) {
			poi_id = "";
		}
		ArrayList<Poi> Pois = mData.getPois("");
		mapView = (MapView) findViewById(R.id.mapview);
        mapView.setBuiltInZoomControls(true);
        PoiMapController = mapView.getController();
        
        List<Overlay> mapOverlays = mapView.getOverlays();
        for (int i=0;i<Pois.size();i++) {
        	Poi poi = Pois.get(i);
        	// "toeat" and "tosleep" get their own markers; every other category gets the default
        	// one.
        	int marker;
    		if(poi.getCategory().equals("toeat")) {
    			marker= R.drawable.comer_marker;
    		} else {
    			if(poi.getCategory().equals("tosleep")) {
    				marker= R.drawable.dormir_marker;
    			} else {
    				marker= R.drawable.ver_marker;
    			}
    		}
    		Drawable drawable = this.getResources().getDrawable(marker);
        	ItemizedOverlayItems itemizedoverlay = new ItemizedOverlayItems(drawable, mapView, poi.getId());
        	// Decimal-degree strings become microdegrees by truncation, e.g. "40.4168" gives
        	// 40416800; a malformed string throws out of onCreate.
        	GeoPoint point = new GeoPoint((int) (Double.parseDouble(poi.getLatitude())*1000000), 
        							      (int) (Double.parseDouble(poi.getLongitude())*1000000));
 
     	    OverlayItem overlayItem = new OverlayItem(point, poi.getName(), poi.getSubcategory());
     	    overlayItem.setMarker(drawable);
     	    itemizedoverlay.addOverlay(overlayItem);
        	mapOverlays.add(itemizedoverlay);
        	try {
        		// Tap(0) opens the only item of the matching overlay; exceptions from tapping are
        		// swallowed so the map still loads.
        		if(poi_id.equals(poi.getId())&&!poi_id.equals("")&&!poi.getId().equals("")) {
            		itemizedoverlay.Tap(0);
            		selected_poi = poi;	
        		}
        	} catch (Exception e) {}
        }
		ArrayList<String> geo = new ArrayList<String>();
		Boolean autozoom = false;
		
		// Only true when a point with the passed id was found; the "3" is never read on this
		// branch since autozoom stays false.
		if(poi_id.equals(selected_poi.getId())&&!poi_id.equals("")) {
			geo.add(selected_poi.getLatitude());
			geo.add(selected_poi.getLongitude());
			geo.add("3");  
		} else {
			autozoom = true;
			// Read as latitude, longitude and a whole-number radius in km, all strings; the radius
			// is parsed with Integer.parseInt.
			geo = mData.getCenterMap();
		}
		int center_lat = (int) (Double.parseDouble(geo.get(0))*1000000);
		int center_lon = (int) (Double.parseDouble(geo.get(1))*1000000);
		
		PoiMapController.animateTo(new GeoPoint(center_lat, center_lon));
		if(autozoom) {
			// the radius in km is converted to degrees (about 111.12 km per degree)
			int maxLatitude = (int) ((Double.parseDouble(geo.get(0))+(Integer.parseInt(geo.get(2)) / 111.12)) * 1000000);
			int minLatitude = (int) ((Double.parseDouble(geo.get(0))-(Integer.parseInt(geo.get(2)) / 111.12)) * 1000000);
			int maxLongitude = (int) ((Double.parseDouble(geo.get(1))+(Integer.parseInt(geo.get(2)) / 111.12)) * 1000000);
			int minLongitude = (int) ((Double.parseDouble(geo.get(1))-(Integer.parseInt(geo.get(2)) / 111.12)) * 1000000);
			// Only logged: zoom is the configured default regardless. A 10 km radius gives about
			// 0.09 degrees each way, a span of about 180000 microdegrees.
			int spanLat = (maxLatitude - minLatitude);  
		    int spanLon = (maxLongitude - minLongitude); 
		    Util.log("map", " spanLat: "+spanLat+" spanLon: "+spanLon);
			PoiMapController.setZoom(Integer.parseInt(getString(R.string.map_default_zoom)));
		} else {
			// A selected point is shown one level closer than the default.
			PoiMapController.setZoom(Integer.parseInt(getString(R.string.map_default_zoom))+1);
		}
		
		ImageView my_location_button = (ImageView) findViewById(R.id.my_location_button);
		my_location_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Created once; later clicks only re-enable compass and location.
				if(myLocationOverlay==null) {
					myLocationOverlay = new MyLocationOverlay(mContext,mapView);
					mapView.getOverlays().add(myLocationOverlay);
				}
		    	myLocationOverlay.enableCompass();
		    	myLocationOverlay.enableMyLocation();
		    	final String description;
		    	description = getString(R.string.wait_map);
		    	Util.msg(description, mContext); 
		    	myLocationOverlay.runOnFirstFix(new Runnable() {
		    		public void run() {
		    			// Opens its own DataHelper and closes it at the end of the callback.
		    			DataHelper data = new DataHelper(GMapActivity.this);
		    			data.open();
		    			ArrayList<String> geo = new ArrayList<String>();
		    			if(poi_id.equals(selected_poi.getId())&&!poi_id.equals("")) {
		    				geo.add(selected_poi.getLatitude());
		    				geo.add(selected_poi.getLongitude());
		    				geo.add("3");
		    			} else {
		    				geo = data.getCenterMap();
		    			}
		    			int center_lat = (int) (Double.parseDouble(geo.get(0))*1000000);
						int center_lon = (int) (Double.parseDouble(geo.get(1))*1000000);
						int latitude;
						int latitude2;
						int longitude;
						int longitude2;
						// Orders each pair before averaging; two microdegree values sum to at most
						// 360000000, so the int sum cannot overflow. E.g. 40000000 and 41000000
						// give 40500000.
						if(center_lat>myLocationOverlay.getMyLocation().getLatitudeE6()){
							latitude = myLocationOverlay.getMyLocation().getLatitudeE6();
							latitude2 = center_lat;
						} else {
							latitude = center_lat;
							latitude2 = myLocationOverlay.getMyLocation().getLatitudeE6();
						}
						if(center_lon>myLocationOverlay.getMyLocation().getLongitudeE6()){
							longitude = myLocationOverlay.getMyLocation().getLongitudeE6();
							longitude2 = center_lon;
						} else {
							longitude = center_lon;
							longitude2 = myLocationOverlay.getMyLocation().getLongitudeE6();
						}
						PoiMapController.animateTo(new GeoPoint((latitude+latitude2)/2,(longitude+longitude2)/2));
						PoiMapController.setZoom(Integer.parseInt(getString(R.string.map_default_zoom)));
						data.close();
		    		}
		    	});
			}
		});
    }
    @Override
    public void onResume(){ 
        super.onResume();
        Analytics.trackPageView("/mapa/online");
    }
    protected boolean isRouteDisplayed() {
        return false;
    }
    @Override
    public void onDestroy() {
    	// The overlay exists only if the location button was pressed.
    	if(myLocationOverlay!=null) {
    		myLocationOverlay.disableMyLocation();
    		myLocationOverlay.disableCompass();
    	}
    	mData.close();
    	super.onDestroy();
    }
}
