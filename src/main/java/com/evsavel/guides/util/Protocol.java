/*
 * Network helpers: a connectivity check, and a blocking GET that reads the whole body into memory
 * and decodes it as UTF-8.
 */
package com.evsavel.guides.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Protocol {

	public static boolean checkInternet(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is active, and that counts as offline.
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Plain HTTP GET; returns the body, or null when the request fails.
	 */
	public static String SyncGET(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			// getInputStream throws for an HTTP error status such as 404. Those responses also end
			// as null rather than as an error body.
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = is.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			is.close();
			conn.disconnect();
			return out.toString("UTF-8");
		} catch (IOException e) {
			Util.log("protocol", "GET " + url + " failed: " + e.getMessage());
			return null;
		}
	}
}
