/*
 * Shows one point of interest, loaded from the local database by the "poi_id" extra. onCreate
 * opens DataHelper, reads the download status, loads the POI and calls draw() once. draw() fills
 * the layout and wires the gallery, map, favorite, booking/call and phone buttons, then adds the
 * POI's experiences to a container. call() and goUrl() are the shared exits to the dialer and to
 * the web screens, and both log analytics first. The DataHelper stays open for the button handlers
 * and is closed in onDestroy.
 */
package com.evsavel.guides;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsavel.guides.helpers.DataHelper;
import com.evsavel.guides.objects.Experience;
import com.evsavel.guides.objects.Poi;
import com.evsavel.guides.util.Analytics;
import com.evsavel.guides.util.ImageManager;
import com.evsavel.guides.util.Protocol;
import com.evsavel.guides.util.Util;
import com.evsavel.handlers.ExceptionHandler;

import java.io.File;

public class PoiViewActivity extends ActivityEvsavel{
	
	private ImageManager imageLoader;
	private  String poi_id="";
	/**
	 * Taken from the "from" extra and defaults to empty; the value "map" makes the map button
	 * close this screen instead of opening another map.
	 */
	private  String from="";
	private Poi poi;
	private DataHelper mData;
	/**
	 * Read once in onCreate; the map button compares it with "offline" when choosing which map
	 * screen to open.
	 */
	private String download_status;
	private LayoutInflater inflater=null;
 
   
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.poi_view);
        mData=new DataHelper(this);
        mData.open();
        download_status=mData.getDownloadStatus();
        inflater=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
        imageLoader = new ImageManager(this);
        
        // The POI is loaded before draw() because every view and listener set up there reads from
        // it.
        Bundle bundle = getIntent().getExtras();
        poi_id = bundle.getString("poi_id");
        from = bundle.getString("from");
        // An empty value replaces null so the later from.equals("map") cannot throw.
        if (from==null){
        	from="";
        }
        Util.log("map", from);
             
        poi=mData.getPoi(poi_id); 
    	draw();    
    }
    

    @Override
    public void onDestroy() {
    	super.onDestroy();  
    	mData.close(); 
    }

    @Override
    public void onResume(){
    	super.onResume();
    	loadTrueLang();
    	// The tracked path depends on the selection flag, e.g. a selection POI with id 42 logs
    	// "/rincon_selection/42" and an ordinary one logs "/rincon/42".
    	if (!poi_id.equals("") && poi!=null){
	    	if (poi.getIsSelection()){
				Analytics.trackPageView("/rincon_selection/"+poi_id);
			}else{
				Analytics.trackPageView("/rincon/"+poi_id);
			}
    	}
    }
    
    private void draw(){
    	
    	TextView cant_pictures_text=(TextView) findViewById(R.id.cant_pictures_text);
    	String text_pics=getString(R.string.pictures);
    	// Only the exact string "1" takes the singular label, so "1" gives "1 picture" while "0"
    	// and "3" take the plural.
    	if (poi.getCantPictures().equals("1")){
    		text_pics=getString(R.string.picture);
    	}
    	cant_pictures_text.setText(poi.getCantPictures()+" "+text_pics);
    	TextView call_action=(TextView) findViewById(R.id.call_action);
    	// Default label; for ordinary POIs the checks further down may change it to "call" or set
    	// it to "buy" again.
    	call_action.setText(getString(R.string.buy));
  
    	
    	ImageView poi_image=(ImageView) findViewById(R.id.poi_image);
    	Util.log("bitmap", poi.getImage());
    	poi_image.setImageDrawable(imageLoader.fetchImageFromAsset("imagenes_rincon/", poi.getImage()));
    	
    	ImageView selection_ribbon=(ImageView) findViewById(R.id.selection_ribbon);
    	ImageView play_video=(ImageView) findViewById(R.id.play_video);
    	
    	
    	ViewGroup url_button=(ViewGroup) findViewById(R.id.url_button); 
    	ViewGroup photos_button=(ViewGroup) findViewById(R.id.photos_button);
    	photos_button.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i=new Intent();
				i.setClass(getApplicationContext(), GalleryActivity.class);
				i.putExtra("from", "poi");
				i.putExtra("poi_id", poi_id);	
				i.putExtra("is_selection", poi.getIsSelection());				
				startActivity(i);
			}
		});
    	
    	ViewGroup map_button=(ViewGroup) findViewById(R.id.map_button);
    	map_button.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// When this screen was opened from the map, finishing it returns to that map
				// rather than stacking a second one.
				if (from.equals("map")){
					PoiViewActivity.this.finish();
				}else{
		    		Intent i=new Intent();
		    		File db=new File(mData.getTilesDirectory());
		    		// Use the offline map only when tiles are downloaded, storage is mounted and there is no connection
		    		if (download_status.equals("offline") && !Protocol.checkInternet(PoiViewActivity.this) && db.exists() && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
		    			i.setClass(getApplicationContext(), OfflineMapActivity.class);
		    		}else{
		    			i.setClass(getApplicationContext(), GMapActivity.class);
		    		}
					i.putExtra("poi_id", poi_id);
					i.putExtra("selected_tab", 1);
					Analytics.trackEvent("map", poi.getCategory() , poi_id);
					startActivity(i);
				}
			}
		});
    	
    	ViewGroup image_action=(ViewGroup) findViewById(R.id.image_action);
    	image_action.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Selection POIs play their video: the built player URL contains "vimeo.com", so
				// goUrl opens it in WebViewActivity; other POIs open the gallery.
				if (poi.getIsSelection()){
					goUrl("http://player.vimeo.com/video/"+poi.getSelectionVideo()+"?autoplay=true&portrait=0&byline=0");	
				}else{
	
					Intent i=new Intent();
					i.setClass(getApplicationContext(), GalleryActivity.class);
					i.putExtra("from", "poi");
					i.putExtra("poi_id", poi_id);	
					startActivity(i);
				}
							
			}
		});
    
    	
    	final  ViewGroup favorite_button=(ViewGroup) findViewById(R.id.favorite_button);
    	// Green marks a stored favorite; otherwise the background from the layout is kept.
    	if (poi.getIsFavorite()){
    		favorite_button.setBackgroundDrawable(getResources().getDrawable(R.drawable.curved_green));
    	}
    	favorite_button.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The in-memory flag decides each toggle and is updated together with the database
				// row, so repeated taps alternate between add and remove.
				if (poi.getIsFavorite()){
					favorite_button.setBackgroundDrawable(getResources().getDrawable(R.drawable.curved_gray));
					poi.setIsFavorite(false);
					mData.unsetFavoritePoi(poi_id);
					Analytics.trackEvent("pois", "favorite", "remove");
				}else{
					favorite_button.setBackgroundDrawable(getResources().getDrawable(R.drawable.curved_green));
					poi.setIsFavorite(true);
					mData.setFavoritePoi(poi_id);
					Analytics.trackEvent("pois", "favorite", "add");
				}
			}
		});
    	
    	// Selection POIs always show the ribbon and play icon, keep the "buy" label and book
    	// through the booking URL without looking at the phone number.
    	if (poi.getIsSelection()){
    		
    		selection_ribbon.setVisibility(ViewGroup.VISIBLE); 
    		play_video.setVisibility(ViewGroup.VISIBLE); 
    		call_action.setTextColor(getResources().getColor(R.color.selection_text_color));
     		url_button.setOnClickListener(new OnClickListener() {
    			
    			@Override
    			public void onClick(View v) {
    				goUrl(poi.getBookingUrl());					
    			}

    		});
    		
    	}else{

    	
    		selection_ribbon.setVisibility(ViewGroup.GONE); 
    		play_video.setVisibility(ViewGroup.GONE); 
    	
   		
    		// Three checks pick the action for ordinary POIs: no URL and no phone hides the
    		// button; a phone number without a URL turns it into "call"; any URL gives "buy". For
    		// example, a POI with both a URL and a phone gets "buy".
    		if (poi.getBookingUrl().equals("") && poi.getPhone().equals("")){
    			url_button.setVisibility(ViewGroup.INVISIBLE);
    		}
    		if (poi.getBookingUrl().equals("") && !poi.getPhone().equals("")){
    			call_action.setText(getString(R.string.call));
    			url_button.setOnClickListener(new OnClickListener() {
    				
    				@Override
    				public void onClick(View v) {
    					call(poi.getPhone());	
    				}
    			});
 
    		}
    		if (!poi.getBookingUrl().equals("")){
    			call_action.setText(getString(R.string.buy));
    			url_button.setOnClickListener(new OnClickListener() {
    				
    				@Override
    				public void onClick(View v) {
    					goUrl(poi.getBookingUrl());
    				}

    			});
    		}
    	}
    	TextView poi_name=(TextView) findViewById(R.id.poi_name);
    	poi_name.setText(poi.getName());
    	
    	TextView category=(TextView) findViewById(R.id.category);
    	category.setText(poi.getSubcategory());
    	
        TextView phone=(TextView) findViewById(R.id.phone);
        phone.setText(poi.getPhone()); 
        // The phone row becomes tappable only when the number is not blank after trimming.
        if (!poi.getPhone().trim().equals("")){
        	ViewGroup phone_action=(ViewGroup) findViewById(R.id.phone_action);
        	phone_action.setOnClickListener(new OnClickListener() {
    			
    			@Override
    			public void onClick(View v) {
    				call(poi.getPhone());
    			}
    		});
        }
       ViewGroup parent=(ViewGroup) findViewById(R.id.experiences_container);
       // Experiences are attached to the POI, then each is inflated without a parent and appended
       // in list order; draw() runs only from onCreate, so they are added once.
       poi.setExperiences(mData.getExperiences(poi_id));
       for (int i=0; i<poi.getExperiences().size(); i++){
    	   Experience exp=poi.getExperiences().get(i);
    	   View ExperienceItem=inflater.inflate(R.layout.poiview_experience_item, null);
    	   TextView username=(TextView)  ExperienceItem.findViewById(R.id.user_name);
    	   username.setText(exp.getUserName());
    	   
    	   ImageView user_avatar=(ImageView) ExperienceItem.findViewById(R.id.user_avatar);
    	   user_avatar.setImageDrawable(exp.getUserAvatar());
    	   
    	   TextView experience_title=(TextView) ExperienceItem.findViewById(R.id.experience_title);
    	   experience_title.setText(exp.getTitle());
    	   
    	   TextView experience_text=(TextView) ExperienceItem.findViewById(R.id.experience_text);
    	   experience_text.setText(exp.getContent());
			
    	   parent.addView(ExperienceItem);    	   
       }
    	    	
    	
    }
    /**
     * Logs a different event name for selection and ordinary POIs, then ACTION_DIAL opens the
     * dialer with the number filled in, leaving the user to place the call.
     */
    private void call(String telephone){
    	if (poi.getIsSelection()){
    		Analytics.trackEvent("navigation", "pone_call_selection", poi_id);
		}else{
			Analytics.trackEvent("navigation", "pone_call", poi_id);
		}
    	Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+telephone));
    	startActivity(intent);
	 }
	
	private void goUrl(String url){
		// With no connection, only an alert is shown and nothing is launched; any key press
		// dismisses it, and returning false lets the key go on to its default handling.
		if (!Protocol.checkInternet(this)){
			AlertDialog.Builder dialog=new AlertDialog.Builder(this);
			dialog.setTitle(getString(R.string.oops));
			dialog.setPositiveButton(getString(R.string.ok), null);
			dialog.setMessage(getString(R.string.check_internet));
			dialog.setOnKeyListener(new OnKeyListener() {
				
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					dialog.dismiss();
					return false;
				}
			});
			dialog.show();	

		}else{
			Intent i=new Intent();
			// Any URL containing "vimeo.com" is treated as video and logged as a page view; every
			// other URL counts as a booking, is logged by selection flag and opens in
			// ReservationWebViewActivity.
			if (url.contains("vimeo.com")){
				i.setClass(getApplicationContext(), WebViewActivity.class);				
				Analytics.trackPageView("/rincon_selection/video/"+poi_id);
			}else{
				if (poi.getIsSelection()){
					Analytics.trackEvent("navigation", "book_selection", poi_id);
				}else{
					Analytics.trackEvent("navigation", "book", poi_id);
				}
				i.setClass(getApplicationContext(), ReservationWebViewActivity.class);
			}
			i.putExtra("url", url);
			startActivity(i);
		}
	}


    
}
