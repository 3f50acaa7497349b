/*
 * Stores and reads a guide's data in a per-language SQLite database, and holds a few device and
 * file helpers. Callers build the helper with a context, call open() before any query and close()
 * afterwards, because every query uses the db field that open() sets. Readers turn rows from
 * guide_info, inapps, pois, comments, pictures, favorites and ads into model objects, usually by
 * walking the cursor with moveToFirst and then moveToNext after every row but the last. Writers
 * update status columns, favorites and the single ad row, and parseInappJson copies a downloaded
 * in-app bundle's JSON into pois, comments and poi_pictures. getInapps falls back to an EvsavelApi
 * request when no in-apps are stored, and fills the list it returned once the reply arrives on a
 * Handler.
 */
package com.evsavel.guides.helpers;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;

import com.evsavel.api.EvsavelApi;
import com.evsavel.guides.R;
import com.evsavel.guides.objects.Banner;
import com.evsavel.guides.objects.Experience;
import com.evsavel.guides.objects.Inapp;
import com.evsavel.guides.objects.Picture;
import com.evsavel.guides.objects.Poi;
import com.evsavel.guides.util.ImageManager;
import com.evsavel.guides.util.Util;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataHelper {

	/**
	 * Used for string resources, system services, the package name and the ImageManager instances
	 * built per call.
	 */
	private Context context;
	/**
	 * Set only by open(); every query and exec method dereferences it, so open() must have
	 * succeeded first.
	 */
	private SQLiteDatabase db;
	/**
	 * Rebuilt on every open() call and closed together with db in close().
	 */
	private SQLHelper dbHelper;
	/**
	 * Holds the list from the latest getInapps call; the Handler callback in getInapps also
	 * reassigns it when a server reply arrives.
	 */
	ArrayList<Inapp> in;
	/**
	 * Passed to SQLHelper on each open(), so it picks the database the helper opens; the resource
	 * LANG_ISO is used when none is given.
	 */
	private String lang;

	/**
	 * The language comes from the LANG_ISO string resource, which is the build's own language.
	 */
	public DataHelper(Context context) {
		this.context = context;
		in = new ArrayList<Inapp>();
		lang = this.context.getString(R.string.LANG_ISO);
	}
	
	/**
	 * Lets the caller open a database for a language other than the LANG_ISO resource.
	 */
	public DataHelper(Context context, String lang) {
		this.context = context;
		in = new ArrayList<Inapp>();
		this.lang = lang;
		Util.log("langs", "DataHelper " + this.lang);
	}

	/**
	 * Returns this so a caller can chain construction and opening in one expression before
	 * querying.
	 */
	public DataHelper open() {
		// get instance of sql helper
		Util.log("langs", "SQLHelper " + this.lang);
		// A new SQLHelper is built on every call with the current lang, replacing any earlier one
		// held in dbHelper.
		dbHelper = new SQLHelper(context, lang);
		// try to open database
		try {
			// If this throws, the exception is caught and db keeps its previous value, which is
			// null on a fresh helper.
			db = dbHelper.getWritableDatabase();
		} catch (Exception e) {

		}
		// return
		return this;
	}

	/**
	 * Needs a prior successful open(); the database is closed before its helper.
	 */
	public void close() {
		db.close();
		dbHelper.close();
	}
	
	/**
	 * ESCAPE
	 */
	public String escape(String val){
		// Blank or whitespace-only input becomes the SQL literal '' without going through
		// sqlEscapeString. Any other value is quoted with its inner quotes doubled, e.g. O'Neil
		// becomes 'O''Neil'.
		if(val.trim().equals("")){
			return "''";
		} return DatabaseUtils.sqlEscapeString(val);
	}

	/**
	 * SPLIT COMMA SEPARATED ID LIST
	 */
	private String[] splitIdList(String list){
		// Null or blank lists give no ids, so getInapp builds no placeholders and binds no
		// arguments.
		if(list == null || list.trim().equals("")){
			return new String[0];
		}
		// Each comma-separated entry is trimmed. For example, 3, '7' ,"9" gives 3, 7 and 9, while
		// 1,,2 keeps an empty middle entry.
		String[] ids = list.split(",");
		for(int i = 0; i < ids.length; i++){
			String id = ids[i].trim();
			// Quotes are stripped only when the same kind is at both ends and there are at least
			// two characters, so a lone ' is kept as it is.
			if(id.length() >= 2 && ((id.startsWith("'") && id.endsWith("'")) || (id.startsWith("\"") && id.endsWith("\"")))){
				id = id.substring(1, id.length() - 1);
			}
			ids[i] = id;
		}
		return ids;
	}

	/**
	 * COUNT
	 */
	private int count(String query, String... args) {
		// Stays 0 when the query throws or returns no row, so callers cannot tell a zero count
		// from a failed query.
		int jcount = 0;
		try {
			// Each ? in the query is bound, in order, to one of the varargs values.
			Cursor cursor = db.rawQuery(query.trim(), args);
			cursor.moveToFirst();
			jcount = cursor.getInt(0);
			cursor.close();
		} catch (Exception e) {
		}
		return jcount;
	}

	/**
	 * EXEC
	 */
	public void exec(String query) {
		// Runs the statement as given, with no argument binding, so the caller must pass complete,
		// already-escaped SQL.
		db.execSQL(query);
	}
	
	/**
	 * IS MY SERVICE RUNNING?
	 */
	public boolean isMyServiceRunning() {
	    // Integer.MAX_VALUE as the limit asks for every running service the system reports.
	    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        // A substring match on the class name, so any service whose name contains
	        // EvsavelGuidesService counts, in whatever package it lives.
	        if (service.service.getClassName().contains("EvsavelGuidesService")) {
	            return true;
	        }
	    }
	    return false;
	}
	
	/**
	 * GET URL FILENAME
	 */
	public String getUrlFileName(String url){
		String[] tmp = url.split("/");
		return tmp[tmp.length - 1];
	}

		
	/**
	 * GET PACKAGE NAME
	 */
	public String getPackageName(){
		return context.getPackageName();
	}
	
	/**
	 * GET TILES DIRECTORY
	 */
	public String getTilesDirectory(){
		// Returns a file path, not a directory, e.g. <cache dir>42_tiles.sqlite when the guide id
		// is 42; it needs an open database for getGuideId.
		return getAppDirectory() + getGuideId() + "_tiles.sqlite";
	}
	
	/**
	 * CAN INSTALL PAID INAPPS? (.talleza file present in app directory)
	 */
	public Boolean checkIfCanInstallPaidInapps(){
		// Only checks that the marker file exists in the app directory; its contents are never
		// read.
		File f = new File(getAppDirectory() + ".talleza");
		return f.exists();
	}
	
	/**
	 * GET APP DIRECTORY
	 */
	public String getAppDirectory(){
		// Points to Android/data/<package>/cache/ on external storage; the trailing slash lets
		// callers append a file name directly.
		String dir = Environment.getExternalStorageDirectory() + "/Android/data/" + context.getPackageName() + "/cache/";
		File f = new File(dir);
		// Missing directories are created; the result of mkdirs is not checked and the path is
		// returned either way.
		if(!f.isDirectory() && !f.exists()){
			f.mkdirs();
		}
		return dir;
	}
	
	/**
	 * GET GUIDE BUNDLE DOWNLOAD URL
	 */
	public String getDownloadBundleUrl(){
		Cursor cursor = db.rawQuery("SELECT bundle_download_url FROM guide_info LIMIT 1", null);
		cursor.moveToFirst();
		String url = "http://" + context.getString(R.string.bundles_base_url) + "/" + getGuideId() + "_extra_ipad.zip";
		cursor.close();
		return url;
	}
	

	/**
	 * GET INAPP BUNDLE DOWNLOAD URL
	 */
	public String getInappDownloadUrl(String inapp_id){
		// The in-app row must exist and have a pid; otherwise getString on an empty cursor, or
		// replaceAll on null, throws.
		Cursor cursor = db.rawQuery("SELECT pid FROM inapps WHERE id=? LIMIT 1", new String[]{inapp_id});
		cursor.moveToFirst();
		String tmp = cursor.getString(cursor.getColumnIndex("pid"));
		cursor.close();
		tmp = tmp.replaceAll("[^\\d]", "");
		return "http://" + context.getString(R.string.bundles_base_url) + "/" + tmp + "_inapp_" + context.getString(R.string.LANG_ISO) + ".zip";
	}
	

	/**
	 * SET INAPP DOWNLOAD STATUS
	 */
	public void changeInappDownloadStatus(String status, String inapp_id){
		// Only these four values are written, and any other status is silently ignored. Rows left
		// at downloading or unzip are the ones getInappsToDownload returns.
		if(status.equals("downloaded") || status.equals("") || status.equals("downloading") || status.equals("unzip")){
			db.execSQL("UPDATE inapps SET status=? WHERE id=?", new Object[]{status, inapp_id});
		}	
	}
	
	/**
	 * GET INAPP DOWNLOAD STATUS
	 */
	public String getInappDownloadStatusText(String inapp_id){
		// The row must exist, or reading from the empty cursor throws.
		Cursor cursor = db.rawQuery("SELECT status FROM inapps WHERE id=? LIMIT 1", new String[]{inapp_id});
		cursor.moveToFirst();
		String status = cursor.getString(cursor.getColumnIndex("status"));
		// A null status is turned into an empty string, so callers can call equals on the result.
		if(status == null){
			status = "";
		}
		Util.log("", "SELECT status FROM inapps WHERE id='"+inapp_id+"' LIMIT 1 - status: " + status);
		cursor.close();
		return status;
	}


	/**
	 * SCREEN DENSITY
	 */
	public double getScreenDensity(Activity activity) {
		// Returns the density bucket in dpi, e.g. 320, widened to double.
		Display display = activity.getWindowManager().getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);
		return displayMetrics.densityDpi;
	}

	public double getScreenSize(Activity activity) {
		Display display = activity.getWindowManager().getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);
		Util.log("BANNER", "Density: " + displayMetrics.densityDpi);
		// Pixels divided by dpi give inches per side. For example, 720x1280 at 320 dpi gives 2.25
		// and 4.0, so the diagonal returned below is sqrt(5.0625 + 16), about 4.59.
		double width = (double) displayMetrics.widthPixels / displayMetrics.densityDpi; 
		double height = (double) displayMetrics.heightPixels / displayMetrics.densityDpi; 
		return Math.sqrt(width*
				width + height * height); 
	}	


	/**
	 * UPDATE OFFLINE VIEWS
	 */
	public void updateBannerViews(){
		// Increments every row of ads; setBanner keeps at most the one row it inserts, so this
		// counts views of the current banner.
		db.execSQL("UPDATE ads SET offline_views=offline_views+1");
	}
	
	
	/**
	 * SET BANNER
	 */
	public void setBanner(Banner banner){
		// Clearing the table first means only the new banner remains, which is the one getBanner
		// reads.
		db.execSQL("DELETE FROM ads");
		// Every value goes through escape, so blank fields are stored as ''. Offline views are
		// turned into text and quoted like the other fields.
		String query = "INSERT OR IGNORE INTO ads (date_start,date_end,drawable_mdpi,drawable_hdpi,drawable_xhdpi,close_mdpi,close_hdpi,close_xhdpi,background_color,action_url,views_url,offline_views) VALUES ("
	    	      + escape(banner.getDateStart()) + "," + escape(banner.getDateEnd()) + ","+ escape(banner.getDrawableMDPI()) + "," + escape(banner.getDrawableHDPI()) + ","
	    	      + escape(banner.getDrawableXHDPI()) + ","+ escape(banner.getCloseMDPI()) + "," + escape(banner.getCloseHDPI()) + ","+ escape(banner.getCloseXHDPI()) + ","
	    	      + escape(banner.getBackgroundColor()) + ","+ escape(banner.getActionUrl()) + "," + escape(banner.getViewsUrl()) + "," + escape(banner.getOfflineViews() + "") + 
	    	      ");";
		db.execSQL(query);
	}
	
	
	/**
	 * GET BANNER
	 */
	public Banner getBanner(){
		Banner b = new Banner();
		// Starts as 0 and stays so when ads is empty; only the first row is read when it is not.
		b.setHaveBanner(0);
		Cursor cursor = db.rawQuery("SELECT * FROM ads", null);
		int size = cursor.getCount();
		System.out.println("Banners: " + size);
		if(size > 0){
			cursor.moveToFirst();
			b.setHaveBanner(1);
			b.setDateStart(cursor.getString(cursor.getColumnIndex("date_start")));
			b.setDateEnd(cursor.getString(cursor.getColumnIndex("date_end")));
			b.setDrawableMDPI(cursor.getString(cursor.getColumnIndex("drawable_mdpi")));
			b.setDrawableHDPI(cursor.getString(cursor.getColumnIndex("drawable_hdpi")));
			b.setDrawableXHDPI(cursor.getString(cursor.getColumnIndex("drawable_xhdpi")));
			b.setCloseMDPI(cursor.getString(cursor.getColumnIndex("close_mdpi")));
			b.setCloseHDPI(cursor.getString(cursor.getColumnIndex("close_hdpi")));
			b.setCloseXHDPI(cursor.getString(cursor.getColumnIndex("close_xhdpi")));
			b.setBackgroundColor(cursor.getString(cursor.getColumnIndex("background_color")));
			b.setActionUrl(cursor.getString(cursor.getColumnIndex("action_url")));
			b.setViewsUrl(cursor.getString(cursor.getColumnIndex("views_url")));
			// offline_views must hold a string parseInt accepts, or this throws
			// NumberFormatException.
			b.setOfflineViews(Integer.parseInt(cursor.getString(cursor.getColumnIndex("offline_views"))));
		}
		cursor.close();
		return b;
	}
	
	
	/**
	 * GET INAPPS TO BE DOWNLOADED
	 */
	public ArrayList<String> getInappsToDownload(){
		ArrayList<String> inapps_ids = new ArrayList<String>();
		// Returns the ids of in-apps left mid-download or mid-unzip, so their work can be resumed.
		Cursor cursor = db.rawQuery("SELECT id FROM inapps WHERE status='downloading' OR status='unzip'", null);
		int size = cursor.getCount();
		if(size > 0){
			cursor.moveToFirst();
			for(int a = 0; a < size; a ++){
				inapps_ids.add(cursor.getString(cursor.getColumnIndex("id")));
				if(a != (size-1)){
					cursor.moveToNext();
				}
			}
		}	
		cursor.close();
		return inapps_ids;
	}
	
	/**
	 * GET DOWNLOAD STATUS
	 */
	public String getDownloadStatus(){
		// The single guide_info row must exist; the value can be null if the column is unset.
		Cursor cursor = db.rawQuery("SELECT download_status FROM guide_info LIMIT 1", null);
		cursor.moveToFirst();
		String status = cursor.getString(cursor.getColumnIndex("download_status"));
		cursor.close();
		return status;
	}
	
	
	/**
	 * SET DOWNLOAD STATUS (ONLINE, OFFLINE, DOWNLOADING, UNZIP)
	 */
	public void changeDownloadStatus(String status){
		// Only online, offline, downloading and unzip pass the check, and the update applies to
		// every row of guide_info.
		if(status.equals("online") || status.equals("offline") || status.equals("downloading") || status.equals("unzip")){
			db.execSQL("UPDATE guide_info SET download_status='"+status+"'");
		}	
	}

	
	/**
	 * REMOVE DIRECTORY
	 */
    public void DeleteRecursive(File fileOrDirectory) {
        // Children are removed first, so each directory is empty by the time delete() is called on
        // it. The results of delete() are ignored.
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                DeleteRecursive(child);
        fileOrDirectory.delete();
    }
	
	
	
	/**
	 * GET GUIDE TITLE
	 */
	public String getGuideTitle(){
		// Reads the first guide_info row, which must exist.
		Cursor cursor = db.rawQuery("SELECT guide_title FROM guide_info LIMIT 1", null);
		cursor.moveToFirst();
		String d_name = cursor.getString(cursor.getColumnIndex("guide_title"));
		cursor.close();
		return d_name;
	}
	
	/**
	 * GET ID
	 */
	public String getGuideId(){
		// Many methods here build paths and URLs, or make server requests, from this id, so they
		// all need the guide_info row.
		Cursor cursor = db.rawQuery("SELECT guide_id FROM guide_info LIMIT 1", null);
		cursor.moveToFirst();
		String d_id = cursor.getString(cursor.getColumnIndex("guide_id"));
		cursor.close();
		return d_id;
	}
	
	/**
	 * Returns every filename in pictures_home, in table order. An empty table gives an empty list
	 * because the loop runs zero times.
	 */
	public ArrayList<String> getHomePictures(){
		ArrayList<String> homePics = new ArrayList<String>();
		Cursor cursor = db.rawQuery("SELECT filename FROM pictures_home", null);
		int size = cursor.getCount();
		cursor.moveToFirst();
		for(int i = 0; i < size; i++){
			homePics.add(cursor.getString(cursor.getColumnIndex("filename")));
			if(i != (size -1)){
				cursor.moveToNext();
			}
		}
		cursor.close();
		return homePics;
	}
	/**
	 * GET INAPP DETAILS
	 */
	public Inapp getInapp(String inapp_id){
		// If no row matches inapp_id, an Inapp with no fields set is returned.
		Inapp app = new Inapp();
		Cursor cursor = db.rawQuery("SELECT * FROM inapps WHERE id=? LIMIT 1", new String[]{String.valueOf(inapp_id)});
		int size = cursor.getCount();
		if(size > 0){
			cursor.moveToFirst();
			app.setId(cursor.getString(cursor.getColumnIndex("id")));
			app.setTitle(cursor.getString(cursor.getColumnIndex("title")));
			app.setUserName(cursor.getString(cursor.getColumnIndex("username")));
			app.setUserBio(cursor.getString(cursor.getColumnIndex("user_bio")));
			app.setNumPois(cursor.getString(cursor.getColumnIndex("numpois")));
			app.setImgUrl(cursor.getString(cursor.getColumnIndex("imgurl")));
			app.setAvatar(cursor.getString(cursor.getColumnIndex("avatar")));
			app.setDescription(cursor.getString(cursor.getColumnIndex("description")));
			// Only the exact text true marks the in-app free; any other value, such as 1, makes it
			// paid, and a null value throws.
			if(cursor.getString(cursor.getColumnIndex("is_free")).equals("true")){
				app.setFree(true);
			} else {
				app.setFree(false);
			}
			app.setProductIdentifier(cursor.getString(cursor.getColumnIndex("pid")));
			app.setPoiList(cursor.getString(cursor.getColumnIndex("poi_list")));
			
			// Builds one placeholder per id and binds the ids as arguments. For example, 3,'7',9
			// becomes IN (?,?,?) with 3, 7 and 9.
			String[] poiIds = splitIdList(app.getPoiList());
			StringBuilder placeholders = new StringBuilder();
			for(int p = 0; p < poiIds.length; p++){
				placeholders.append(p == 0 ? "?" : ",?");
			}
			Cursor cursor2 = db.rawQuery("SELECT id,name,imagename FROM pois WHERE id IN ("+placeholders.toString()+")", poiIds);
			// size now counts how many of the listed POIs already exist in the local pois table.
			size = cursor2.getCount();
			ArrayList<Poi> pois = new ArrayList<Poi>();
			if(size > 0){
				cursor2.moveToFirst();
				for(int i = 0; i < size; i++){
					Poi poi = new Poi();
					poi.setId(cursor2.getString(cursor2.getColumnIndex("id")));
					poi.setName(cursor2.getString(cursor2.getColumnIndex("name")));
					poi.setImage(cursor2.getString(cursor2.getColumnIndex("imagename")));
					pois.add(poi);
					
					if(i != (size -1)){
						cursor2.moveToNext();
					}
				}
			}
			cursor2.close();
			
			// New POIs are the advertised count minus the ones found locally, e.g. numpois 12 with
			// 5 found gives 7. numpois must parse as an int.
			app.setNewPois(Integer.parseInt(app.getNumPois()) - size);
			app.setNewPoisList(pois);
		}
		cursor.close();
		return app;
	}
	
	/**
	 * GET INAPP LIST
	 */
	public ArrayList<Inapp> getInapps(final String AppType){
		in = new ArrayList<Inapp>();
		// Sorting by status in descending order puts unzip, then downloading, then downloaded,
		// then empty text first; NULL statuses come last, since SQLite orders NULL lowest.
		Cursor cursor = db.rawQuery("SELECT * FROM inapps ORDER BY (`status`) DESC", null);
		int size = cursor.getCount();
		if(size != 0){
			cursor.moveToFirst();
			for(int i = 0; i < size; i++){
				Inapp inapp = new Inapp();
				inapp.setId(cursor.getString(cursor.getColumnIndex("id")));
				inapp.setTitle(cursor.getString(cursor.getColumnIndex("title")));
				inapp.setUserName(cursor.getString(cursor.getColumnIndex("username")));
				inapp.setUserBio(cursor.getString(cursor.getColumnIndex("user_bio")));
				inapp.setNumPois(cursor.getString(cursor.getColumnIndex("numpois")));
				inapp.setImgUrl(cursor.getString(cursor.getColumnIndex("imgurl")));
				inapp.setAvatar(cursor.getString(cursor.getColumnIndex("avatar")));
				inapp.setDescription(cursor.getString(cursor.getColumnIndex("description")));
				inapp.setStatus(cursor.getString(cursor.getColumnIndex("status")));
				if(cursor.getString(cursor.getColumnIndex("is_free")).equals("true")){
					inapp.setFree(true);
				} else {
					inapp.setFree(false);
				}
				inapp.setProductIdentifier(cursor.getString(cursor.getColumnIndex("pid")));
				inapp.setPoiList(cursor.getString(cursor.getColumnIndex("poi_list")));
				
				in.add(inapp);
				
				if(i != (size -1)){
					cursor.moveToNext();
				}
			}
			cursor.close();
			
			// free keeps free in-apps and paid keeps the others, while an empty type keeps all of
			// them. Any other type yields an empty list.
			if(!AppType.equals("")){
				ArrayList<Inapp> filter = new ArrayList<Inapp>();
				for(int a = 0; a < in.size(); a++){
					if(AppType.equals("free") && in.get(a).getFree()){
						filter.add(in.get(a));
					} if(AppType.equals("paid") && !in.get(a).getFree()){
						filter.add(in.get(a));
					}
				} in = filter;
			}
		} else {
			cursor.close();
			// no local inapps: request the list from the server, filter it when it arrives and
			// fill the list returned here with it
			final ArrayList<Inapp> result = in;
			// A Handler built without a Looper binds to the calling thread's Looper, so this
			// branch must run on a thread that has one.
			final Handler iHanlder = new Handler(){
				@Override
				public void handleMessage(Message msg) {
					// Only messages with what 1 are handled, and their obj must be an
					// ArrayList<Inapp>; any other message leaves the returned list empty.
					if(msg.what == 1){
						in = (ArrayList<Inapp>) msg.obj;
						if(!AppType.equals("")){
							ArrayList<Inapp> filter = new ArrayList<Inapp>();
							for(int a = 0; a < in.size(); a++){
								if(AppType.equals("free") && in.get(a).getFree()){
									filter.add(in.get(a));
								} if(AppType.equals("paid") && !in.get(a).getFree()){
									filter.add(in.get(a));
								}
							} in = filter;
						}
						result.addAll(in);
					}
				}
			};
			// Sends the guide id and the LANG_ISO resource; results arrive later on iHanlder.
			EvsavelApi.inappList(getGuideId(), context.getString(R.string.LANG_ISO), iHanlder);
		}
		// Returns the filtered local list, or, in the server branch, a list that is empty now and
		// filled when the reply is handled.
		return in;
	}
	
	/**
	 * GET CENTER MAP
	 */
	public ArrayList<String> getCenterMap(){
		ArrayList<String> data = new ArrayList<String>();
		// Returns three strings in a fixed order: latitude at index 0, longitude at 1 and map span
		// at 2.
		Cursor cursor = db.rawQuery("SELECT destination_center_latitude,destination_center_longitude,destination_map_span FROM guide_info LIMIT 1", null);
		cursor.moveToFirst();
		data.add(cursor.getString(cursor.getColumnIndex("destination_center_latitude")));
		data.add(cursor.getString(cursor.getColumnIndex("destination_center_longitude")));
		data.add(cursor.getString(cursor.getColumnIndex("destination_map_span")));
		cursor.close();
		return data;
	}
	
	
	/**
	 * GET POIS FOR A SPECIFIC CATEGORY/TYPE
	 */
	public ArrayList<Poi> getPois(String category){
		ArrayList<Poi> pois = new ArrayList<Poi>();
		Cursor cursor;
		// favorites joins the favorites table and sorts by order, a non-empty category filters on
		// that category, and an empty one returns every POI unsorted.
		if(category.equals("favorites")){
			cursor = db.rawQuery("SELECT Poi.* FROM pois Poi,favorites Fav WHERE Poi.id=Fav.poi_id ORDER BY (`order`)", null);
		} else if(!category.equals("")){
			// Rows are sorted by special_id descending, which orders POIs by the in-app that added
			// them, and then by their order column ascending.
			cursor = db.rawQuery("SELECT * FROM pois WHERE `category`=? ORDER BY special_id DESC,`order` ASC", new String[]{category}); 
		} else {
			cursor = db.rawQuery("SELECT * FROM pois", null);
		}
		int size = cursor.getCount();
		cursor.moveToFirst(); 
		   for(int i = 0; i < size; i++){
			    Poi poi = new Poi();
			    poi.setId(cursor.getString(cursor.getColumnIndex("id")));
			    poi.setName(cursor.getString(cursor.getColumnIndex("name")));
			    poi.setLatitude(cursor.getString(cursor.getColumnIndex("latitude")));
			    poi.setLongitude(cursor.getString(cursor.getColumnIndex("longitude")));
			    poi.setSubcategory(cursor.getString(cursor.getColumnIndex("subcategory")));
			    poi.setCategory(cursor.getString(cursor.getColumnIndex("category")));
			    poi.setAddress(cursor.getString(cursor.getColumnIndex("address")));
			    // Only rows whose selection is the exact text 1 are flagged, and only those get a
			    // selection video read. A null selection throws.
			    if(cursor.getString(cursor.getColumnIndex("selection")).equals("1")){
			    	poi.setIsSelection(true);
			    	poi.setSelectionVideo(cursor.getString(cursor.getColumnIndex("vimeo_video_id")));
			    } else {
			    	poi.setIsSelection(false);
			    }
			    poi.setBookingUrl(cursor.getString(cursor.getColumnIndex("selection_book_url")));
			    poi.setImage(cursor.getString(cursor.getColumnIndex("imagename")));
			    poi.setPhone(cursor.getString(cursor.getColumnIndex("telephone")));
			    poi.setCantExperiences(cursor.getString(cursor.getColumnIndex("count_comments")));
			    poi.setCantPictures(cursor.getString(cursor.getColumnIndex("count_pictures")));
			    // special_id null, empty or 0 marks a POI from the base guide. parseInappJson
			    // writes the in-app id there, which marks the POI as coming from an in-app.
			    if(cursor.getString(cursor.getColumnIndex("special_id")) == null || cursor.getString(cursor.getColumnIndex("special_id")).equals("") || cursor.getString(cursor.getColumnIndex("special_id")).equals("0")){
			    	poi.setFromInapp(false);
			    } else {
			    	poi.setFromInapp(true);
			    }
			    pois.add(poi);
			    
			    if(i != (size -1)){
			    	cursor.moveToNext();
			    }
		} cursor.close();
		return pois;
	}
	
	
	/**
	 * POIS EXPERIENCES COUNT
	 */
	public String getCantExperiencesFromPoi(String poi_id){
		// Also returns 0 when the query fails, because count swallows errors.
		return "" + count("SELECT COUNT(*) FROM comments WHERE poi_id = ?", poi_id);
	}
	
	/**
	 * POIS PICTURES COUNT
	 */
	public String getCantPicturesFromPoi(String poi_id){
		// As above, a failed query reads as 0 pictures.
		return count("SELECT COUNT(*) FROM poi_pictures WHERE poi_id = ?", poi_id) + "";
	}
	
	/**
	 * GET POI
	 */
	public Poi getPoi(String poi_id){
		Poi poi = new Poi();
			// The POI must exist, or the reads below throw on the empty cursor. Unlike getPois,
			// this does not set fromInapp.
			Cursor cursor2 = db.rawQuery("SELECT * FROM pois WHERE id=? LIMIT 1", new String[]{poi_id}); 
			cursor2.moveToFirst();
		    poi.setId(cursor2.getString(cursor2.getColumnIndex("id")));
		    poi.setName(cursor2.getString(cursor2.getColumnIndex("name")));
		    poi.setLatitude(cursor2.getString(cursor2.getColumnIndex("latitude")));
		    poi.setLongitude(cursor2.getString(cursor2.getColumnIndex("longitude")));
		    poi.setSubcategory(cursor2.getString(cursor2.getColumnIndex("subcategory")));
		    poi.setCategory(cursor2.getString(cursor2.getColumnIndex("category")));
		    poi.setAddress(cursor2.getString(cursor2.getColumnIndex("address")));
		    if(cursor2.getString(cursor2.getColumnIndex("selection")).equals("1")){
		    	poi.setIsSelection(true);
		    	poi.setSelectionVideo(cursor2.getString(cursor2.getColumnIndex("vimeo_video_id")));
		    } else {
		    	poi.setIsSelection(false);
		    }
		    poi.setBookingUrl(cursor2.getString(cursor2.getColumnIndex("selection_book_url")));
		    poi.setImage(cursor2.getString(cursor2.getColumnIndex("imagename")));
		    poi.setPhone(cursor2.getString(cursor2.getColumnIndex("telephone")));
		    poi.setCantExperiences(cursor2.getString(cursor2.getColumnIndex("count_comments")));
		    poi.setCantPictures(cursor2.getString(cursor2.getColumnIndex("count_pictures")));
		    // Makes a second query through count, so the favorite flag reflects the favorites
		    // table at this moment.
		    poi.setIsFavorite(getIsFavorite(poi_id));
		    cursor2.close();
		return poi;
	}
	
	/**
	 * GET EXPERIENCES 
	 */
	public ArrayList<Experience> getExperiences(String poi_id){
		// Used only to look up and load avatar images from the app's assets under avatars/.
		ImageManager imageLoader = new ImageManager(context);

		ArrayList<Experience> experiences = new ArrayList<Experience>();
		Cursor cursor = db.rawQuery("SELECT * FROM comments WHERE poi_id=?", new String[]{String.valueOf(poi_id)}); 
		cursor.moveToFirst(); 
		int size = cursor.getCount();
		   for(int i = 0; i < size; i++){
			   	Experience exp = new Experience();
			   	exp.setId(cursor.getString(cursor.getColumnIndex("id")));
				exp.setUserName(cursor.getString(cursor.getColumnIndex("username")));
				// Prefers a smaller avatar when one exists: u_80x80.png is tried as
				// avatars/u_30x30.png, and the original name is loaded otherwise.
				if(imageLoader.checkIfAssetExists("avatars/" + cursor.getString(cursor.getColumnIndex("user_avatar_image_name")).replace("80x80", "30x30"))){
					exp.setUserAvatar(imageLoader.fetchImageFromAsset("avatars/",cursor.getString(cursor.getColumnIndex("user_avatar_image_name")).replace("80x80", "30x30")));
				} else {
					exp.setUserAvatar(imageLoader.fetchImageFromAsset("avatars/",cursor.getString(cursor.getColumnIndex("user_avatar_image_name"))));
				}
				
				exp.setTitle(cursor.getString(cursor.getColumnIndex("title")));
				exp.setContent(cursor.getString(cursor.getColumnIndex("text")));
			    experiences.add(exp);
			    
			    if(i != (size -1)){
			    	cursor.moveToNext();
			    }
		} cursor.close();
		return experiences;
	}
	
	/**
	 * GET IS FAVORITE
	 */
	public Boolean getIsFavorite(String poi_id){
		// LIMIT 1 limits the single row COUNT returns, not the rows counted, so c is the full
		// number of matches; any non-zero value counts as favorite.
		int c = count("SELECT COUNT(*) FROM favorites WHERE poi_id=? LIMIT 1", poi_id);
		if(c == 0){
			return false;
		} else {
			return true;
		}  
	}
	
	
	/**
	 * SET FAVORITE POI
	 */
	public void setFavoritePoi(String poi_id){
		// A repeat insert is ignored whenever it would break a constraint of the favorites table.
		db.execSQL("INSERT OR IGNORE INTO favorites (poi_id) VALUES (?)", new Object[]{poi_id});
	}
	

	/**
	 * UNSET FAVORITE POI
	 */
	public void unsetFavoritePoi(String poi_id){
		// Removes every favorites row for the POI, so duplicates cannot leave it marked.
		db.execSQL("DELETE FROM favorites WHERE poi_id=?", new Object[]{poi_id});
	}
	
	
	/**
	 * GET FAVORITES COUNT
	 */
	public String getFavoritesCount(){
		return count("SELECT COUNT(*) FROM favorites") + "";
	}
	
	
	/**
	 * COUNT POIS FROM DIFFERENT CATEGORIES
	 */
	public String countPoisFromCategory(String category){
		return count("SELECT COUNT(*) FROM pois WHERE `category`=?", category) + "";
	}
	
	
	/**
	 * GET HTML INFO
	 */
	public String getHtmlInfo(){
		Cursor cursor = db.rawQuery("SELECT guide_info_html FROM guide_info LIMIT 1", null);
		cursor.moveToFirst();
		// Prepends a link to info.css and swaps in the header image, map image and localized map
		// title for their placeholders. The paths are relative, so they resolve against the base
		// the HTML is loaded with.
		String html = "<link href='info.css' media='screen' rel='stylesheet' type='text/css' />" + cursor.getString(cursor.getColumnIndex("guide_info_html")).replace("__placeholder_header_img__", "imagenes_info/info_header.jpg").replace("__placeholder_map_img__", "imagenes_info/info_map.jpg").replace("__placeholder_map_title__", context.getString(R.string.localization));
		cursor.close();
		return html;
	}
	
	/**
	 * GET GALLERY PICTURES
	 */
	public ArrayList<Picture> getGalleryPictures(){
		ImageManager imageLoader = new ImageManager(context);
		String avatar;
		
		ArrayList<Picture> Pics = new ArrayList<Picture>();
		Cursor cursor = db.rawQuery("SELECT * FROM pictures", null); 
		cursor.moveToFirst(); 
		int size = cursor.getCount();
		   for(int i = 0; i < size; i++){
			   	Picture pic = new Picture();
			   	pic.setId(cursor.getString(cursor.getColumnIndex("id")));
			   	pic.setTitle(cursor.getString(cursor.getColumnIndex("title")));
			   	pic.setUserName(cursor.getString(cursor.getColumnIndex("user_name")));
			   	avatar = cursor.getString(cursor.getColumnIndex("user_avatar_filename"));
				// Same avatar choice as in getExperiences: the 30x30 variant when the asset
				// exists, or the stored name otherwise. A null filename throws.
				if(imageLoader.checkIfAssetExists("avatars/" + avatar.replace("80x80", "30x30"))){
					pic.setUserAvatar(imageLoader.fetchImageFromAsset("avatars/",avatar.replace("80x80", "30x30")));
				} else {
					pic.setUserAvatar(imageLoader.fetchImageFromAsset("avatars/",avatar));
				}
			   	pic.setUrl(cursor.getString(cursor.getColumnIndex("url")));
			   	pic.setFilename(cursor.getString(cursor.getColumnIndex("filename")));
			   	pic.setThumbUrl(cursor.getString(cursor.getColumnIndex("thumb_url")));
			   	pic.setThumbFileName(cursor.getString(cursor.getColumnIndex("thumb_filename")));
				Pics.add(pic);
				
			    if(i != (size -1)){
			    	cursor.moveToNext();
			    }
		} cursor.close();
		return Pics;
	}
	
	/**
	 * GET POI PICUTRES
	 */
	public ArrayList<Picture> getPoiPictures(String poi_id){
		ImageManager imageLoader = new ImageManager(context);
		String avatar;
		
		ArrayList<Picture> Pics = new ArrayList<Picture>();
		// Logs the query with poi_id inlined; the query actually run below binds poi_id as an
		// argument instead.
		Util.log("pic", "SELECT * FROM poi_pictures WHERE poi_id='"+poi_id+"'");
		Cursor cursor = db.rawQuery("SELECT * FROM poi_pictures WHERE poi_id=?", new String[]{String.valueOf(poi_id)}); 
		cursor.moveToFirst(); 
		int size = cursor.getCount();
		   for(int i = 0; i < size; i++){
			   	Picture pic = new Picture();
			   	pic.setId(cursor.getString(cursor.getColumnIndex("id")));
			   	pic.setTitle(cursor.getString(cursor.getColumnIndex("title")));
			   	pic.setUserName(cursor.getString(cursor.getColumnIndex("user_name")));
			   	avatar = cursor.getString(cursor.getColumnIndex("user_avatar_filename"));
				// Same avatar fallback as the gallery; thumbnail fields are not read for POI
				// pictures.
				if(imageLoader.checkIfAssetExists("avatars/" + avatar.replace("80x80", "30x30"))){
					pic.setUserAvatar(imageLoader.fetchImageFromAsset("avatars/",avatar.replace("80x80", "30x30")));
				} else {
					pic.setUserAvatar(imageLoader.fetchImageFromAsset("avatars/",avatar));
				}
			   	pic.setUrl(cursor.getString(cursor.getColumnIndex("url")));
			   	pic.setFilename(cursor.getString(cursor.getColumnIndex("filename")));
			   	
				Pics.add(pic);
				
			    if(i != (size -1)){
			    	cursor.moveToNext();
			    }
		} cursor.close();
		return Pics;
	}
	
	


	/**
	 * PARSE INAPP JSON INTO SQL TABLES
	 */
	public Boolean parseInappJson(String json, String inapp_id){
		JSONObject mJson;
		String query;
		// Starts true and turns false if any single POI fails; unparseable JSON returns false at
		// once.
		Boolean imported = true;
		// create json object
		try {
			mJson = new JSONObject(json);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		// categories
		ArrayList<String> categories = new ArrayList<String>();
		// Only these three categories are imported, each read from pois.<category>.data.
		categories.add("tosee");
		categories.add("toeat");
		categories.add("tosleep");
		// loop categories
		for (int index = 0; index < categories.size(); index++) {
			String category = categories.get(index);
			// get categories
			try {
				// A missing category key throws here and is caught by the outer catch, which skips
				// just that category and leaves imported unchanged.
				JSONArray arrayPois = mJson.getJSONObject("pois").getJSONObject(category).getJSONArray("data");
				for (int i = 0; i < arrayPois.length(); i++) {
					try {
					// Any missing field in this POI throws into the inner catch. Since no
					// transaction is used, rows already written for it, such as the POI row or
					// earlier comments, stay in the tables.
					JSONObject jpoi = arrayPois.getJSONObject(i);
					// INSERT POIS TABLE
					query = "INSERT OR IGNORE INTO pois (";
					// rows 
					query = query
							+ "id,name,latitude,longitude,category,subcategory,address,selection,selection_book_url,vimeo_video_id,imagename,telephone,count_pictures,count_comments,`order`,special,special_id";
					// close rows
					query = query + ") VALUES (";
							// insert values START---------------------------------------------------
							// id
							query = query + escape(jpoi.getString("id")) + ",";
							// name
							query = query + escape(jpoi.getString("PoiTitle")) + ",";
							// latitude
							query = query + escape(""+ jpoi.getJSONArray("geo").get(0)) + ",";
							// longitude
							query = query + escape("" + jpoi.getJSONArray("geo").get(1)) + ",";
							// category
							query = query + escape(category) + ",";
							// subcategory
							query = query + escape(jpoi.getString("PoiSubType")) + ",";
							// address
							query = query + escape(jpoi.getString("PoiAddress")) + ",";
							// selection
							if(jpoi.getString("selection").equals("1")){
								// is selection
								query = query + escape("1") + ",";
								// booking_url
								try {
									// booking_url and selection_vimeo_video are optional and
									// become '' when absent. A non-selection POI gets 0 and two
									// empty strings for these three columns.
									query = query + escape(jpoi.getString("booking_url"));
								} catch (Exception e){
									query = query + "''";
								} query = query + ",";
								// vimeo_video_id
								try {
									query = query + escape(jpoi.getString("selection_vimeo_video"));
								} catch(Exception e){
									query = query + "''";
								} query = query + ",";
							} else {
								// is not selection
								query = query + escape("0") + ",'','',";
							}
							// image name
							query = query + escape(jpoi.getString("PoiAvatar")) + ",";
							// telephone
							query = query + escape(jpoi.getString("PoiTelephone")) + ",";
							// count pictures
							query = query + escape(jpoi.getJSONObject("Pics").getString("count")) + ",";
							// count comments
							query = query + escape(jpoi.getJSONObject("Exps").getString("count")) + ",";
							// order, special, special_id
							query = query + "'0','0'," + DatabaseUtils.sqlEscapeString(String.valueOf(inapp_id)) + ");";
					// execute
							Util.log("SQL", query);
					// special_id is set to the in-app id, which getPois reads to flag the POI as
					// coming from an in-app; order and special are both 0.
					db.execSQL(query);

					// Insert comments/Experiences
					JSONArray arrayExps = jpoi.getJSONObject("Exps").getJSONArray("data");
					// Each experience becomes a comments row tied to this POI id, with from_inapp
					// set to the in-app id and order left empty.
					for (int y = 0; y < arrayExps.length(); y++) {
						JSONObject jexp = arrayExps.getJSONObject(y);
						query = "INSERT OR IGNORE INTO comments (";
						// rows 
						query = query + "poi_id,title,username,user_avatar_image_name,text,user_id,from_inapp,`order`";
						// close rows
						query = query + ")VALUES(";
								// insert values START---------------------------------------------------
								// poi_id
								query = query + escape(jpoi.getString("id")) + ",";
								// title
								query = query + escape(jexp.getString("expTitle")) + ",";
								// username
								query = query + escape(jexp.getString("userName")) + ",";
								// user avatar
								query = query + escape(jexp.getString("userAvatar")) + ",";
								// text
								query = query + escape(jexp.getString("expText")) + ",";
								// user id
								query = query + escape(jexp.getString("userId")) + ",";
								// inapp id
								query = query + DatabaseUtils.sqlEscapeString(String.valueOf(inapp_id));
								// order
								query = query + ",'');";
								Util.log("SQL", query);
						// execute
						db.execSQL(query);
					}

					// Insert Pictures
					JSONArray arrayPics = jpoi.getJSONObject("Pics").getJSONArray("data");
					// Each picture becomes a poi_pictures row for this POI, with owner stored as
					// username, owner_name as user_name and url left empty.
					for (int z = 0; z < arrayPics.length(); z++) {
						JSONObject jpic = arrayPics.getJSONObject(z);
						query = "INSERT OR IGNORE INTO poi_pictures (";
						// rows 
						query = query + "poi_id,filename,title,username,user_avatar_filename,user_name,url";
						// close rows
						query = query + ")VALUES(";
								// insert values START---------------------------------------------------
								// poi_id
								query = query + escape(jpoi.getString("id")) + ",";
								// filename
								query = query + escape(jpic.getString("filename")) + ",";
								// title
								query = query + escape(jpic.getString("title")) + ",";
								// username
								query = query + escape(jpic.getString("owner")) + ",";
								// user avatar
								query = query + escape(jpic.getString("owneravatar")) + ",";
								// user name
								query = query + escape(jpic.getString("owner_name"));
								// url
								query = query + ",'');";
								Util.log("SQL", query);
						// execute
						db.execSQL(query);
					}

					} catch (Exception e) {
						// a POI that can't be read or stored is left out, the others still go in
						imported = false;
					}
				}
			} catch (Exception e) {
			}
		}
		// True only if the JSON parsed and every POI in the categories present was written; a
		// missing category does not make it false.
		return imported;
	}
	
}
