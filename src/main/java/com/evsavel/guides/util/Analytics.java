/*
 * Sends page views and events to Google Analytics through the tracker inherited from
 * ActivityEvsavel, starting its session on the first call that finds it null. Both tracking calls
 * add the LANG_ISO string resource to what they send and swallow every exception, so a tracking
 * failure never reaches the caller.
 */
package com.evsavel.guides.util;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.evsavel.guides.ActivityEvsavel;
import com.evsavel.guides.R;

public class Analytics extends ActivityEvsavel {
	
	
	private static void check(){
		if (tracker == null){
			Util.log("analytics","Set tracker + "+AppContext.getString(R.string.GOOGLE_ANALYTICS));
			tracker = GoogleAnalyticsTracker.getInstance();
			tracker.startNewSession(AppContext.getString(R.string.GOOGLE_ANALYTICS), 10,AppContext);
		}
	}
	public static void trackPageView(String page){
		try{
			check();
			Util.log("analytics","Tracking pageView /"+ AppContext.getString(R.string.LANG_ISO) + page);
			// With LANG_ISO "en" and page "/guide" the tracked path is "/en/guide", so page should
			// start with a slash.
			tracker.trackPageView("/"+ AppContext.getString(R.string.LANG_ISO) + page);
		}catch(Exception e){}
	}
	
	public static void trackEvent(String category,String action,String data){
		try{
			check();
			Util.log("analytics","Tracking Event "+ category + 
					"-" + AppContext.getString(R.string.LANG_ISO) + 
					" - " + action + " - " + data
			);
			// The language is added to the category, so "poi" is sent as "poi-en".
			tracker.trackEvent(
					category + 
					"-" + AppContext.getString(R.string.LANG_ISO),			 
					action, 
					data, 
					-1
			);
		}catch(Exception e){}
	}
	
}
