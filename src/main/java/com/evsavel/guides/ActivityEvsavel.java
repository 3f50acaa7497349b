/*
 * Base activity for the app's screens, holding process-wide static state (application context,
 * download status, analytics tracker) that other classes read directly. Its helpers restart the
 * background guide service, derive a device identifier, and fall back to a locale whose data is
 * present. The service listener callback does nothing here.
 */
package com.evsavel.guides;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.evsavel.guides.services.EvsavelGuidesService;
import com.evsavel.guides.services.ServiceUpdateUIListener;
import com.evsavel.guides.util.Util;

import java.util.Locale;
import java.util.UUID;

public class ActivityEvsavel extends Activity implements ServiceUpdateUIListener {
	/**
	 * Static and public; the api classes read it directly without a null check.
	 */
	public static Context AppContext;
	public static String download_status;
	public static GoogleAnalyticsTracker tracker=null;
	
	@Override
	public void update(int downloadedImage) {
		
	}
	public boolean isMyServiceRunning() {
	    ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        // Matches by substring, so any running service whose class name contains this text
	        // counts.
	        if (service.service.getClassName().contains("EvsavelGuidesService")) {
	            return true;
	        }
	    }
	    return false;
	}
	
	/**
	 * Stopping first means a running service is stopped before a new start is requested.
	 */
	public void startService() {
		stopService();
		if(!isMyServiceRunning()) {
			Util.log("evsavel_service", "trying to start service");
			Intent svc = new Intent(getApplicationContext(), EvsavelGuidesService.class);
			startService(svc);
		}
	}
	
	public void stopService() {
		if(isMyServiceRunning()) {
			Util.log("evsavel_service", "stopping service");
			Intent svc = new Intent(getApplicationContext(), EvsavelGuidesService.class);
			stopService(svc);
		}
	}
	
	public String getDeviceId_2() {
		final TelephonyManager tm = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);

		final String tmDevice, tmSerial, androidId;
		// Concatenating with "" turns a null into the text "null", so hashCode never meets null.
		tmDevice = "" + tm.getDeviceId();
		tmSerial = "" + tm.getSimSerialNumber();
		androidId = "" + Settings.Secure.getString(getContentResolver(),
		                      Settings.Secure.ANDROID_ID);
		
		// The Android ID hash fills the high 64 bits; the low bits put the device ID hash in the
		// upper half, OR'd with the SIM serial hash.
		UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
		return deviceUuid.toString();
	}
	public void loadTrueLang() {
		SharedPreferences settings = getSharedPreferences(getPackageName()+".preferences", MODE_PRIVATE);
		String system_lang = Locale.getDefault().getLanguage();
		// Keys "database_<lang>" flag installed languages; if the system language has none, the
		// first flagged one in plangs order wins, e.g. system "ja" with "fr" and "es" flagged
		// picks "es". With no flag the locale is untouched.
		boolean exist_lang = settings.getBoolean("database_"+system_lang, false);
		String plangs[] ={"en","es","fr","it","pt","de"};
		Util.log("lang", "System lang "+system_lang+" "+exist_lang);
		if(exist_lang == false) {
			for(int i=0;i<plangs.length;i++) {
				String plang = plangs[i];
				if(settings.getBoolean("database_"+plang, false)) {
					Util.log("lang", "Exist plang "+plang);
					Locale locale = new Locale(plang); 
				    Locale.setDefault(locale);
				    Configuration config = new Configuration();
				    config.locale = locale;
				    // Updating the base context's resources makes strings loaded afterwards use
				    // the chosen locale.
				    this.getBaseContext().getResources().updateConfiguration(config, this.getBaseContext().getResources().getDisplayMetrics());
					break;
				}
			}
		}
	}
}
