/*
 * Full-screen photo browser on a ZoomGallery, showing either the general gallery or one point's
 * photos. The current index is kept in shared preferences under "gallery_pos", so
 * onConfigurationChanged rebuilds the view at the same photo; every switch stores the index and
 * refreshes caption, counter and analytics page view. The DataHelper stays open until onDestroy.
 */
package com.evsavel.guides;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsavel.guides.helpers.DataHelper;
import com.evsavel.guides.objects.Picture;
import com.evsavel.guides.util.Analytics;
import com.evsavel.guides.util.Util;
import com.evsavel.handlers.ExceptionHandler;
import com.talleza.gallery.lib.ZoomGallery;

import java.util.ArrayList;

public class GalleryActivity extends ActivityEvsavel {
	private ZoomGallery gallery;
	ArrayList<Picture> pics;
	String poi_id;
	private DataHelper      mData;
	String from;
	String position = "";
	Boolean isSelection = false;
	Boolean firstLoad = true;
	SharedPreferences settings;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_item);
		Bundle bundle = getIntent().getExtras();
		settings = getSharedPreferences(getPackageName()+".preferences", MODE_PRIVATE);
		// position starts as "", so this always reads the extra; the extras bundle and "from" must
		// be present or onCreate throws.
		if(position.equals("")){
			position = bundle.getString("position");
		}
		from = bundle.getString("from");
		mData = new DataHelper(this);
		mData.open();
		if(from.equals("general")) {
			pics = mData.getGalleryPictures();
		} else {
			poi_id = bundle.getString("poi_id");
			isSelection = bundle.getBoolean("is_selection");
			pics = mData.getPoiPictures(poi_id);
			// A point's gallery always starts at its first photo, ignoring the "position" extra.
			position = "0";
		}
		SharedPreferences.Editor editor = settings.edit();
		// Saved before layout so a configuration change before any swipe still finds an index.
		editor.putString("gallery_pos",position);
		editor.commit();
		gallery = new ZoomGallery(this, pics,mData.getAppDirectory());
		InitializeUI(position);
		
    }
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    	settings = getSharedPreferences(getPackageName()+".preferences", MODE_PRIVATE);
    	String pos = settings.getString("gallery_pos","0");
    	InitializeUI(pos);
    }
	
	private void InitializeUI(String pos) {
		ViewGroup photo_content = (ViewGroup) findViewById(R.id.photo_content);
		// The gallery layout is attached only once; later calls reuse it.
		if(photo_content.getChildCount()==0) {
			photo_content.addView(gallery.getLayout());
		}
		// pos must be a valid index into pics, or pics.get throws, as with an empty list.
		updateLayout(Integer.parseInt(pos));
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		gallery.goToPic(Integer.parseInt(pos),metrics.widthPixels);
		// Listeners are attached only on the first call; later calls only reposition.
		if(firstLoad) { 
			firstLoad=false;
			gallery.setOnClickListener(new ZoomGallery.OnScreenClickListener() {
				public void onScreenClicked(int screen) {
					Util.log("screen", "click");
				}
			});
			
			gallery.setOnSwitchListener(new ZoomGallery.OnScreenSwitchListener() {
				public void onScreenSwitched(int screen) {
					// Persisting each switch is what lets a configuration change return to this
					// photo.
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("gallery_pos",screen+"");
					editor.commit();
					updateLayout(screen);
				}
			});
			
		}
	}
	private void updateLayout(int pos) {
		if(from.equals("general")) {
			// Page path depends on the source: general gallery, selection point or plain point.
			Analytics.trackPageView("/foto/galeria/"+pos);
		} else {
			if(isSelection) {
				Analytics.trackPageView("/rincon_selection/foto/"+poi_id+"/"+pos);
			} else {
				Analytics.trackPageView("/rincon/foto/"+poi_id+"/"+pos);
			}
			
		}
		Picture pic = pics.get(pos);
		TextView cant_pics = (TextView) findViewById(R.id.cant_pics);
		// Counter is 1-based: index 0 of 5 photos shows "1", the "of" string, then "5".
		cant_pics.setText((pos+1)+" "+getString(R.string.of)+" "+pics.size());
		ImageView user_avatar = (ImageView) findViewById(R.id.user_avatar);
		user_avatar.setImageDrawable(pic.getUserAvatar());
		TextView user_name = (TextView) findViewById(R.id.user_name);
		user_name.setText(pic.getUserName());
		TextView poi_name = (TextView) findViewById(R.id.poi_name);
		poi_name.setText(pic.getTitle());
	}
	@Override
	public void onResume(){   
		super.onResume();
		// Re-applies the fallback locale on every resume.
		loadTrueLang();
	}
	@Override
	public void onDestroy() {
		mData.close();
		super.onDestroy();
	}
}
