/*
 * Factories for background threads that fetch the in-app listing JSON from a prepared URL and
 * report to a Handler. request turns each entry into an Inapp and sends the list as msg.obj;
 * importInnaps caches each entry's image and inserts it into the local inapps table, sending no
 * object. Both set what to 1 on success and 0 on any exception, and the caller must start the
 * returned thread.
 */
package com.evsavel.api;

import android.os.Handler;
import android.os.Message;

import com.evsavel.guides.ActivityEvsavel;
import com.evsavel.guides.helpers.DataHelper;
import com.evsavel.guides.objects.Inapp;
import com.evsavel.guides.util.ImageManager;
import com.evsavel.guides.util.Protocol;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class inappList extends ActivityEvsavel {
	public static Thread request(final String request_url,final Handler handler) {
		return new Thread() {
			public void run() {
				Message msg = new Message();
		        // With the handler as target, sendToTarget delivers the message on the handler's
		        // thread.
		        msg.setTarget(handler);
				ArrayList<Inapp> Inapps = new ArrayList<Inapp>();
				
				String out = Protocol.SyncGET(request_url); 
				
				try {
					JSONObject jObject = new JSONObject(out);
					JSONObject response = jObject.getJSONObject("response");
					
					// A status other than "ok" still reports success (what 1) with an empty list.
					if(response.getString("status").equals("ok")) {
						JSONArray apps = response.getJSONArray("inapps");
						
						for(int i=0;i<apps.length();i++) {
							Inapp app = new Inapp();
							JSONObject in = apps.getJSONObject(i);
							app.setId(in.getString("id"));
							app.setTitle(in.getString("title"));
							app.setUserName(in.getString("userName"));
							app.setUserBio(in.getString("userBio"));
							app.setNumPois(in.getString("numpois"));
							app.setImgUrl(in.getString("imgurl"));
							app.setAvatar(in.getString("avatar"));
							app.setDescription(in.getString("desc"));
							app.setStatus("");
							// Only the exact string "true" marks an entry free; any other value,
							// such as "1", makes it paid.
							if(in.getString("free").equals("true")) {
								app.setFree(true);
							} else {
								app.setFree(false);
							}
							app.setProductIdentifier(in.getString("product_identifier"));
							app.setPoiList(in.getString("poi_list"));
							Inapps.add(app);
						}
					}
					
					msg.what = 1;
				} catch (Exception e) {
					// On failure the list still carries the entries parsed before the failing one,
					// since obj is set after the catch.
					msg.what = 0;
				}
				msg.obj = Inapps;
	    		msg.sendToTarget();
			}
		};
		
	}
	public static Thread importInnaps(final String request_url,final Handler handler) {
		return new Thread() {
			public void run() {
				// Reads the static AppContext, which must be set before the thread runs.
				DataHelper     mData = new DataHelper(AppContext);
				ImageManager imgLoader = new ImageManager(AppContext);
				mData.open();
				Message msg = new Message();
		        msg.setTarget(handler);
		     	
				String out = Protocol.SyncGET(request_url); 
				
				try {
					JSONObject jObject = new JSONObject(out);
					JSONObject response = jObject.getJSONObject("response");
					
					if(response.getString("status").equals("ok")) {
						JSONArray apps = response.getJSONArray("inapps");
						// Rows with empty status are cleared only when the response has at least
						// one entry, so an empty list keeps the stored ones; INSERT OR IGNORE
						// leaves any remaining row that conflicts untouched.
						if(apps.length()>0) {
							mData.exec("DELETE FROM inapps WHERE status=''");
						}
						for(int i=0;i<apps.length();i++) {	
							
							JSONObject in = apps.getJSONObject(i);
							imgLoader.cacheImage(in.getString("imgurl"));
							String query = "INSERT OR IGNORE INTO inapps (id,title,username,user_bio,numpois,imgurl,avatar,description,is_free,pid,poi_list) VALUES ("+mData.escape(in.getString("id"))+","+mData.escape(in.getString("title"))+","+mData.escape(in.getString("userName"))+","+mData.escape(in.getString("userBio"))+","+mData.escape(in.getString("numpois"))+","+mData.escape(in.getString("imgurl"))+","+mData.escape(in.getString("avatar"))+","+mData.escape(in.getString("desc"))+","+mData.escape(in.getString("free"))+","+mData.escape(in.getString("product_identifier"))+","+mData.escape(in.getString("poi_list"))+");";
							mData.exec(query);
						}
					}
					
					msg.what = 1;
				} catch (Exception e) {
					e.printStackTrace();
					msg.what = 0;
				}
				// The database is closed on both outcomes before the message goes out.
				mData.close();
	    		msg.sendToTarget();
			}
		};
		
	}
}
