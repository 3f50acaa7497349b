/*
 * Holds the markers for one point of interest on a Google Maps MapView and shows balloons for them
 * through BalloonItemizedOverlay. Items can be added directly or as osmdroid items; an osmdroid
 * item is copied into a Google Maps item with the same coordinates, title, snippet and marker.
 * Tapping any balloon opens PoiViewActivity for the single poi_id given at construction, whichever
 * item was tapped.
 */
package com.evsavel.guides.maps;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.evsavel.guides.PoiViewActivity;

import java.util.ArrayList;

public class ItemizedOverlayItems extends BalloonItemizedOverlay<OverlayItem>{

	/**
	 * Backs createItem and size, so every item added, including converted osmdroid ones, ends up
	 * here.
	 */
	private ArrayList<OverlayItem> m_overlays = new ArrayList<OverlayItem>();
	private ArrayList<org.osmdroid.views.overlay.OverlayItem> mo_overlays = new ArrayList<org.osmdroid.views.overlay.OverlayItem>();
	private Context c;
	private String poi_id;
	
	public ItemizedOverlayItems(Drawable defaultMarker, MapView mapView,String poi_id) {
		// boundCenter sets the marker drawable's bounds so that its centre sits over each item's
		// coordinate.
		super(boundCenter(defaultMarker), mapView);
		
		c = mapView.getContext();
		
		this.poi_id = poi_id;
		
		
	}
	
    /**
     * Adds an OverlayItem to draw in the map.
     * 
     * @param overlay
     *            the OverlayItem to add to the map.
     */
    public void addOverlay(OverlayItem overlay) {
        m_overlays.add(overlay);
        // populate follows each addition so the overlay reads size and createItem again; without
        // it the new item is not drawn.
        populate();
    }
    

    /**
     * Adds an org.osmdroid.views.overlay.OverlayItem to draw in the map.
     * 
     * @param overlay
     *            the org.osmdroid.views.overlay.OverlayItem to add to the map.
     */
    public void addOverlay(org.osmdroid.views.overlay.OverlayItem overlay) {
        mo_overlays.add(overlay);
        // Latitude and longitude are copied as E6 integers unchanged, so the copy loses no
        // precision.
        OverlayItem item = new OverlayItem(new GeoPoint(overlay.getPoint().getLatitudeE6(), overlay.getPoint().getLongitudeE6()), overlay.getTitle(), overlay.getSnippet());
        item.setMarker(overlay.getMarker());
        addOverlay(item);
    }

	@Override
	protected OverlayItem createItem(int i) {
		return  m_overlays.get(i);
	}

	public int size() {
		return m_overlays.size();
	}
	
	/**
	 * Lets callers open the balloon for the item at the given index without a tap.
	 */
	public void Tap(int index) {
		showBalloon(index);
	}
	
	@Override
    protected boolean onBalloonTap(int index) {
		Intent i = new Intent();
		i.setClass(c.getApplicationContext(), PoiViewActivity.class);
		// Every item of this overlay carries the same poi_id, so each balloon opens the same
		// record; returning true marks the tap as handled.
		i.putExtra("poi_id", poi_id);
		i.putExtra("from", "map");
		c.startActivity(i);
            return true;
    }
	
}
