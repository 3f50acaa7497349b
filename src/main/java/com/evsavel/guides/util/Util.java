/*
 * Debug-only logging, long toasts, and a check of a campaign end date against the current time.
 */
package com.evsavel.guides.util;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.welleza.evsavel.euskadi.BuildConfig;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Util {

	/**
	 * Writes to the log only in debug builds.
	 */
	public static void log(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			// Concatenating with "" logs a null message as the text "null" instead of passing null
			// to Log.d.
			Log.d(tag, "" + msg);
		}
	}

	public static void msg(String text, Context context) {
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}

	/**
	 * True while the campaign's end date ("yyyy-MM-dd HH:mm:ss") lies ahead; false once it has
	 * passed or when it can't be read.
	 */
	public static boolean validCampaignDate(String dateEnd) {
		try {
			// Locale.US keeps parsing independent of the device language. The catch below also
			// covers a null dateEnd.
			Date end = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(dateEnd);
			return end.after(new Date());
		} catch (Exception e) {
			return false;
		}
	}
}
