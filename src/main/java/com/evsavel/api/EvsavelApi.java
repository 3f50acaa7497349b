/*
 * Builds request URLs for the guide API from string resources and either hands them to background
 * threads or, for the banner, fetches on the calling thread. inappList and importInnaps differ
 * only in which thread factory of inappList they start. getAds chooses between network and the
 * local database: online it first replays stored offline views, then fetches a banner, stores it
 * and reports one view; offline it returns the stored banner and counts an offline view. The
 * static fields read AppContext when the class initializes, so AppContext must be set before first
 * use.
 */
package com.evsavel.api;

import android.content.Context;
import android.os.Handler;

import com.evsavel.guides.ActivityEvsavel;
import com.evsavel.guides.R;
import com.evsavel.guides.helpers.DataHelper;
import com.evsavel.guides.objects.Banner;
import com.evsavel.guides.util.Protocol;
import com.evsavel.guides.util.Util;

import org.json.JSONObject;

public class EvsavelApi extends ActivityEvsavel {
	private static String base_url = "http://"+AppContext.getString(R.string.API_DOMAIN);
	private static String api_key = "api_key="+AppContext.getString(R.string.EVSAVEL_API_KEY);
	/**
	 * One static field shared by every method and rebuilt at the start of each call before it is
	 * read.
	 */
	private static String request_url;
	
	public static void inappList(String guide_id,String lang_iso,final Handler handler) {
		request_url = base_url+"/inapps/list_inapps_in_guide.json?"+api_key;
		request_url +="&guide_id="+guide_id;
		request_url +="&lang_iso="+lang_iso;
		Util.log("API","inappList");
		Util.log("API",request_url);
		// Returns at once; the result arrives only as a Message on the handler.
		Thread thread =  inappList.request(request_url, handler);
		thread.start();      
	}
	public static void importInnaps(String guide_id,String lang_iso,final Handler handler) {
		request_url = base_url+"/inapps/list_inapps_in_guide.json?"+api_key;
		request_url +="&guide_id="+guide_id;
		request_url +="&lang_iso="+lang_iso;
		Util.log("API","importInnaps");
		Util.log("API",request_url);
		// Same URL as inappList; this thread writes the entries into the local inapps table
		// instead of sending them in the message.
		Thread thread =  inappList.importInnaps(request_url, handler);
		thread.start();       
	}
	
	public static Banner getAds(String pkName, String lang_iso, Context mContext) {
		Banner mBanner = new Banner();
		DataHelper mData = new DataHelper(mContext);
		mData.open();
		request_url = base_url+"/ads/get_banner.json?"+api_key;
		request_url +="&app_id="+pkName;
		request_url +="&lang="+lang_iso;
		if(Protocol.checkInternet(mContext)) {
			Util.log("BANNER","Tengo internet");
			Banner old_banner = mData.getBanner();
			// Each stored offline view becomes one GET to the stored views URL, e.g. 3 offline
			// views send 3 requests; the count returns to 0 only when a new banner is stored
			// below.
			if(old_banner.getOfflineViews()>0) {
				for(int i=0;i<old_banner.getOfflineViews();i++) {
					Util.log("BANNER", "Sending view "+i+" of "+old_banner.getOfflineViews());
					Protocol.SyncGET(old_banner.getViewsUrl());
				}
			}
			try {
				Util.log("BANNER", "Pido a "+request_url);
				String out = Protocol.SyncGET(request_url);
				Util.log("BANNER", "Response "+out);
				JSONObject jObject = new JSONObject(out);
				JSONObject response = jObject.getJSONObject("response");
				// Any status other than "ok" returns the freshly constructed Banner, not the
				// stored one; only an exception falls back to the database.
				if(response.getString("status").equals("ok")) {
					Util.log("BANNER", "OK");
					JSONObject bann = response.getJSONObject("data");
					
					mBanner.setHaveBanner(1);
					mBanner.setDateStart(bann.getString("date_start"));
					mBanner.setDateEnd(bann.getString("date_end"));
					mBanner.setDrawableMDPI(bann.getString("drawable_mdpi"));	
					mBanner.setDrawableHDPI(bann.getString("drawable_hdpi"));	
					mBanner.setDrawableXHDPI(bann.getString("drawable_xhdpi"));	
					mBanner.setCloseMDPI(bann.getString("close_mdpi"));	
					mBanner.setCloseHDPI(bann.getString("close_hdpi"));	
					mBanner.setCloseXHDPI(bann.getString("close_xhdpi"));	
					mBanner.setBackgroundColor(bann.getString("background_color"));	
					// The action URL is the two fields joined with nothing in between.
					mBanner.setActionUrl(bann.getString("action_url_android")+bann.getString("destination_url_android"));
					mBanner.setViewsUrl(bann.getString("views_url_android"));
					mBanner.setOfflineViews(0);
					Util.log("BANNER", "Set banner");
					mData.setBanner(mBanner);
					Util.log("BANNER", "Banner from sql");
					// Re-read from the database so the returned object is what was stored, and its
					// views URL is reported once.
					mBanner = mData.getBanner();
					Util.log("BANNER", "Sending View");
					Protocol.SyncGET(mBanner.getViewsUrl());
				}
				
			} catch (Exception e) {
				// no new banner: the stored one stays
				mBanner = mData.getBanner();
			}
			
		} else {
			Util.log("BANNER","Banner from sql");
			mBanner = mData.getBanner();
			// Offline, a view is counted only when a stored banner exists, so the next online call
			// can replay it.
			if(mBanner.getHaveBanner()==1) {
				Util.log("BANNER", "Updating offline views");
				mData.updateBannerViews();
			}
		}
		mData.close();
		return mBanner;
	}
}
