/*
 * Loads drawables from local files or HTTP URLs, and bitmaps from the app's assets, caching each
 * in a map keyed by its source string. The maps hold soft references, so the garbage collector may
 * clear an entry under memory pressure; a lookup that finds no key or a cleared reference loads
 * the image again and replaces the entry. Load errors are caught inside, so callers get null
 * instead of an exception.
 */
package com.evsavel.guides.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DrawableManager {
    private final HashMap<String, SoftReference<Bitmap>> Bitmaps = new HashMap<String, SoftReference<Bitmap>> ();
    private final HashMap<String, SoftReference<Drawable>> Drawables = new HashMap<String, SoftReference<Drawable>> ();
    private Context mContext;
    
	private AssetManager am ;
	

    
    public DrawableManager(Context mcontext) {
    	mContext = mcontext;
    	am = mContext.getAssets();
	}

    public Drawable fetchDrawable(String urlString) {
    	
    	// True only when a live drawable came from the cache, which skips the load below.
    	boolean bRecycled = false; 
    	Drawable d = null;
    	
    	if (Drawables.containsKey(urlString)){
    		if (Drawables.get(urlString) != null){
	    		SoftReference<Drawable> mSoftDrawable = Drawables.get(urlString);
	    		if (mSoftDrawable != null){
	    			d = mSoftDrawable.get();
	    			// a cleared reference means the drawable has to be fetched again
	    			bRecycled = d != null;
	    		}
    		}
    	}
    	
    	if (!bRecycled){
	    	try {
	    		// fetch returns null instead of throwing, so a failed fetch surfaces here rather
	    		// than as an exception to the caller.
	    		InputStream is = fetch(urlString); 
		        d = Drawable.createFromStream(is, "src");
		        Drawables.put(urlString, new SoftReference<Drawable>(d));	
		        is.close();
	        } catch (Exception e) {
	            return d;
	        }
    	}
    	return d;
    }
    
    /**
     * Opens and closes the asset only to test for it; not-found and any other IOException both
     * report false.
     */
    public Boolean checkIfAssetExists (String path) {	
    	boolean bAssetOk = false;
    	try {
			InputStream stream = am.open(path);
			stream.close();
			bAssetOk = true;
		} catch (FileNotFoundException e) {
			bAssetOk = false;
		} catch (IOException e) {
			bAssetOk = false;
		}
		return bAssetOk;
    }
    
    public Bitmap fetchImageFromAsset(String path){
    	Bitmap d = null;
    	if (Bitmaps.containsKey(path)){
    		if (Bitmaps.get(path) != null){
    			SoftReference<Bitmap> mSoftBitmap = Bitmaps.get(path);
    			if (mSoftBitmap != null) d = mSoftBitmap.get();
    		}
    	}    	
    	if (d == null){
	    	try {
	        	InputStream is = am.open(path);
	        	if (is != null){
	        		BitmapFactory.Options options = new BitmapFactory.Options();
	        		
	        		options.inTempStorage = new byte[16 * 1024]; // 16Kb
	            	options.inDensity = DisplayMetrics.DENSITY_LOW;
	            	options.inPurgeable = true;
	            	
	        		d = BitmapFactory.decodeStream(is,null,options);
	        		is.close();
	        		// A null decode result is stored too, but it reads back as null, so the next
	        		// call decodes the asset again.
	        		Bitmaps.put(path, new SoftReference<Bitmap>(d));
	        	}
	        		
	    	} catch (Exception e){}
    	}
    	return d;
    }
 
    private InputStream fetch(String urlString) throws MalformedURLException, IOException {
    	InputStream in = null;
    	try {
	    	if (urlString.contains("file://")){
	    		 File f = new File(urlString.replace("file://", ""));
	        	 in = new FileInputStream(f);     		
	    	} else {
		        DefaultHttpClient httpClient = new DefaultHttpClient();
		        HttpGet request = new HttpGet(urlString);
		        HttpResponse response = null;
		    
		        response = httpClient.execute(request);            
		        in = response.getEntity().getContent();
	    	}
    	} catch (Exception e){
    		in = null;
    	}
        return in;
    }
}
