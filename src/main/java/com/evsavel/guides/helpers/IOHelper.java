/*
 * Groups storage and I/O checks: free space and write state of external storage, the size of a
 * remote file via an HTTP HEAD request, and the whole text of an asset file. Sizes come back in
 * kilobytes, and failures are reported as -1, false or an empty string rather than thrown.
 */
package com.evsavel.guides.helpers;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.os.StatFs;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.NoSuchElementException;
import java.util.Scanner;

public class IOHelper {
	
	private Context mContext;
	private AssetManager mAssets;
	private InputStream is;
	
	public IOHelper(Context mcontext){
		this.mContext = mcontext;
	}
	
	public int checkFreeSdcardSpace(){
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		// Both factors are widened to long before multiplying so large cards don't overflow int;
		// 4096-byte blocks times 1,000,000 free blocks is 4,096,000,000 bytes, giving 4,000,000
		// KB.
		long bytesAvailable = (long)stat.getBlockSize() * (long)stat.getAvailableBlocks()/1024;
		return (int) bytesAvailable;
	}

	/**
	 * Returns true only for MEDIA_MOUNTED; a read-only card returns false, so the result means
	 * writable.
	 */
	public Boolean checkIfSdcardIsMounted(){
	    	Boolean mExternalStorageAvailable = false;
	    	Boolean mExternalStorageWriteable = false;
	    	String state = Environment.getExternalStorageState();
	
	    	if (Environment.MEDIA_MOUNTED.equals(state)) {
	    	    // We can read and write the media
	    	    mExternalStorageAvailable = mExternalStorageWriteable = true;
	    	    return mExternalStorageAvailable;
	    	} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	    	    // We can only read the media
	    	    mExternalStorageAvailable = true;
	    	    mExternalStorageWriteable = false;
	    	    return mExternalStorageWriteable;
	    	} else {
	    	    // Something else is wrong. It may be one of many other states, but all we need
	    	    //  to know is we can neither read nor write
	    	    mExternalStorageAvailable = mExternalStorageWriteable = false;
	    	    return mExternalStorageAvailable;
	    	}

	}

	public int getRemoteFileSize(String remote_file) {
	    URL url;
		try {
			url = new URL(remote_file);
	    } catch (MalformedURLException e1) {
	        e1.printStackTrace();
	        return -1;
	    }
	    HttpURLConnection conn = null;

	    try {
	        conn = (HttpURLConnection) url.openConnection();
	        // HEAD asks for headers only, so no body is downloaded to learn the length.
	        conn.setRequestMethod("HEAD");
	        conn.getInputStream();
	        // getContentLength gives -1 when the server sends no length, and -1/1024 is 0 in
	        // integer division, so an unknown size reads as 0, not -1; 5,000,000 bytes gives 4882.
	        return conn.getContentLength()/1024;
	    } catch (IOException e) {
	        return -1;
	    } finally {
	        if (conn != null) conn.disconnect();
	    }
	}
	
	public String getContentFromAsset(String uri){
		String result="";
		mAssets = mContext.getAssets();
		try {
			is = mAssets.open(uri);
			// \A matches only at the start of input, so the single token is the whole file; an
			// empty asset throws NoSuchElementException and yields the empty string.
			result = new Scanner(is).useDelimiter("\\A").next();
			is.close();
		    
		} catch (IOException | NoSuchElementException e1) {
			e1.printStackTrace();
			result = "";
		}
		return result;
		
	}
}
