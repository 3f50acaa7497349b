/*
 * Loads bitmaps from an offline file, a disk cache on external storage or a URL, and drawables
 * from the app's assets with a fallback to the app directory. getImage checks a soft-reference
 * memory map, then the offline file, then a cache file named after the URL's hash code, and only
 * then downloads, writing the download to the cache when disk caching is on. decodeStream needs
 * two streams over the same data, one for the bounds and one for the downsampled pixels. The async
 * methods run getImage on a new thread and post the result to a Handler.
 */
package com.evsavel.guides.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import com.evsavel.guides.R;
import com.evsavel.guides.helpers.DataHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.HashMap;

public class ImageManager {
    private final HashMap<String, SoftReference<Bitmap>> Bitmaps = new HashMap<String, SoftReference<Bitmap>> ();
    private final HashMap<String, SoftReference<Drawable>> Drawables = new HashMap<String, SoftReference<Drawable>> ();
    private DataHelper mData;
    private Context mContext;
    private AssetManager am ;
    private File cacheDir;
	private Boolean cacheable = false;
    
    /**
     * Disk caching is on only if external storage is mounted when this runs; otherwise cacheDir
     * stays null and cacheable false. The .nomedia file lives inside cacheDir and is only tried
     * when cacheDir did not exist yet.
     */
    public ImageManager(Context mcontext) {
    	mContext = mcontext;
    	am = mContext.getAssets();
    	
        String state = Environment.getExternalStorageState(); 
        if( state.equals(Environment.MEDIA_MOUNTED) ) { 
            cacheDir = new File(Environment.getExternalStorageDirectory()+"/Android/data/"+mContext.getPackageName()+"/cache/"+mContext.getString(R.string.data_directory)); 
            cacheable = true;
            if (!cacheDir.exists()) {
                File nomedia = new File(cacheDir, ".nomedia");
                cacheDir.mkdirs();
                if (!nomedia.exists()){
                    try{nomedia.createNewFile();}catch(IOException e){}	
                }
            } 
        }        
	}
    
    public Bitmap getImage(String OnlineSource, String OfflinePath,String OfflineSource){		
		// The key joins the decimal hash codes of the three strings; fetchAsyncImage passes two
		// empty strings, whose hash is 0, so a URL with hash 123 gets key "12300".
		String memory_hash = String.valueOf(OnlineSource.hashCode())+String.valueOf(OfflinePath.hashCode())+String.valueOf(OfflineSource.hashCode());
		Bitmap d = null;
		
    	if (Bitmaps.containsKey(memory_hash)){
    		if (Bitmaps.get(memory_hash) != null){
    			SoftReference<Bitmap> mSoftBitmap = Bitmaps.get(memory_hash);
    			if (mSoftBitmap != null){
    				d = mSoftBitmap.get();
    			}
    		}
    	}
		
    	if (d == null){    		
    		// Named by the URL's hash code alone, the same name cacheImage writes, so files it
    		// prefetched are found here.
    		String filename = String.valueOf(OnlineSource.hashCode());
    		
    		File f = new File( OfflinePath + "/" + OfflineSource );
    		
    		// The offline file wins only when OfflinePath is non-empty and the file exists;
    		// otherwise the cache file is tried.
    		if (!f.exists() || OfflinePath.equals("")){    			
    			f = new File( cacheDir + "/" + filename );
    		}    		
    		if( f.exists() ) { 
				
			try {
				
				// Two streams over one file, because the bounds pass in decodeStream consumes the
				// first.
				FileInputStream in = new FileInputStream(f);
				FileInputStream in1 = new FileInputStream(f);
				d = decodeStream(in, in1);
				in.close();
				in1.close();
				Bitmaps.put(memory_hash, new SoftReference<Bitmap>(d));
			} catch (IOException e) {}
				
			} else { 
				try {		
					InputStream is = new URL(OnlineSource).openStream();
					if (cacheable){
						// Reaching here means neither file existed, so f is always the cache file,
						// and the download is written there before decoding.
						OutputStream os = new FileOutputStream(f);
						ImageManager.CopyStream(is, os);
						os.close();
						FileInputStream in = new FileInputStream(f);
						FileInputStream in1 = new FileInputStream(f);
						d = decodeStream(in, in1);
						in.close();
						in1.close();
						// decodeStream also returns null when the memory check refuses, so such a
						// file is dropped and downloaded again on the next call.
						if (d == null) f.delete(); //NO BITMAP?
						else Bitmaps.put(memory_hash, new SoftReference<Bitmap>(d));
					} else {
						// one download, read twice: once for the bounds, once for the pixels
						ByteArrayOutputStream bytes = new ByteArrayOutputStream();
						ImageManager.CopyStream(is, bytes);
						d = decodeStream(new ByteArrayInputStream(bytes.toByteArray()), new ByteArrayInputStream(bytes.toByteArray()));
						Bitmaps.put(memory_hash, new SoftReference<Bitmap>(d));
					}
					is.close();
					
				} catch (IOException e) {
					// a copy cut short is not kept as a cached image
					f.delete();
				}
			}      	
        }
	  	return d;
	}
	
	/**
	 * Prefetches url into the disk cache without decoding it; the existence check runs on the
	 * caller's thread, the download on a new one, and nothing reports when it ends.
	 */
	public void cacheImage(final String url) {  
	    String filename = String.valueOf(url.hashCode());
		final File f = new File( cacheDir + "/" + filename );
		
		if(!f.exists()) { 
		    Thread thread =  new Thread() {
		        @Override 
		        public void run() { 
		            try {		
		            	if (cacheable){
		            		InputStream is = new URL(url).openStream();
		            		OutputStream os = new FileOutputStream(f);
		            		CopyStream(is, os);
		            		os.close();
		            		is.close();
		            	}
					} catch (IOException e) {
						f.delete();
						e.printStackTrace();
					}
		        } 
		    }; 
		    thread.start(); 
		} 
		
	} 
	/**
	 * Takes the need as the product of the three arguments and refuses when that, plus the native
	 * heap in use and a pad of at least 4 MB or a tenth of the Java heap limit, reaches the heap
	 * limit.
	 */
	public static boolean checkBitmapFitsInMemory(long bmpwidth, long bmpheight, int bmpdensity){ 
        long reqsize=bmpwidth*bmpheight*bmpdensity; 
        long allocNativeHeap=Debug.getNativeHeapAllocatedSize(); 

        // some extra for safety net, or the app may still crash 
        long heapPad= (long) Math.max(4*1024*1024, Runtime.getRuntime().maxMemory()*0.1); 

        Util.log("memory_bitmap",
        		String.valueOf(bmpwidth)+"x"+
        		String.valueOf(bmpheight)+ 
        		" Req: "+String.valueOf(reqsize)+
        		" AllocNatHeap: "+String.valueOf(allocNativeHeap)+
        		" HeapPad: "+String.valueOf(heapPad)+
        		" MaxMem: "+String.valueOf(Runtime.getRuntime().maxMemory())
        );
        
        // With a 64 MB limit the pad is 6710886 bytes; a 600x600 image arrives as 300, 300 and 2,
        // needing 180000, so it fails once the native heap in use reaches 60217978 bytes.
        if ((reqsize+allocNativeHeap+heapPad) >= Runtime.getRuntime().maxMemory()) 
            return false; 

    	return true;        
    }
	private Bitmap decodeStream(InputStream is,InputStream is2){ 
		Bitmap bitmap = null;
		try{ 
		    BitmapFactory.Options o = new BitmapFactory.Options(); 
		    o.inJustDecodeBounds = true; 
		    BitmapFactory.decodeStream(is, null, o); 
	
		    final int n_size = 300; 
		    int width_tmp = o.outWidth, height_tmp = o.outHeight; 
		    int scale=1; 
		    // Halves while both halved sides stay at least 300, so 1000x700 gives scale 2 and
		    // about 500x350, while 200x1000 keeps scale 1.
		    while(true){ 
		    	if(width_tmp/2<n_size || height_tmp/2<n_size){ 
		            break; 
		       	} 
		        width_tmp/=2; 
		        height_tmp/=2; 
		        scale*=2; 
		    } 
	
		    // The reduced size and the scale go to the memory check; a refusal returns null
		    // without reading the second stream.
		    if (!checkBitmapFitsInMemory(width_tmp, height_tmp, scale)){ 
		        Util.log("memory_bitmap","Aborting bitmap load for avoiding memory crash"); 
		       return null; 
		    } else { 
		    BitmapFactory.Options o2 = new BitmapFactory.Options(); 
		    o2.inSampleSize = scale; 
		    o2.inJustDecodeBounds=false; 
		    o2.inTempStorage = new byte[32*1024]; 
		    bitmap = BitmapFactory.decodeStream(is2, null, o2); 
	
		    return bitmap;
		    }
		} catch (Exception e){
			Util.log("image_manager","error_decode "+e.getLocalizedMessage());
		}
		return bitmap;
	} 
	/**
	 * Copies in 1 KB chunks until end of stream. An error ends the copy and is thrown, so that the
	 * caller can drop the partial file. Closing the streams is left to callers.
	 */
	private static void CopyStream(InputStream is, OutputStream os) throws IOException{
		try{
		    final int buffer_size=1024;
		    byte[] bytes=new byte[buffer_size];
		    
		     while(true){
		        int count=is.read(bytes, 0, buffer_size);
		        if(count==-1)
		            break;
		        os.write(bytes, 0, count);
		     }
		}
		catch(Exception ex){
			// Runtime exceptions are wrapped as well, so the callers' IOException handlers delete
			// the partial file in those cases too.
			throw new IOException(ex);
		}
	}
	public void fetchAsyncImageCallback(final String OnlineSource,final String OfflinePath,final String OfflineSource,final ImageView imageView,final Handler call){
		// Created on the calling thread, which needs a Looper; it sets the bitmap, then sends call
		// an empty message, so the view is filled before call hears of it.
		final Handler handler = new Handler() {
		  public void handleMessage(Message message) {
		    Bitmap bm = (Bitmap) message.obj;
		    imageView.setImageBitmap(bm);
		    
		    Message msg = new Message();
		    
		    call.sendMessage(msg);
		  }
		};

		Thread thread = new Thread() {
		  @Override
		  public void run() {
			Bitmap bm = getImage(OnlineSource,OfflinePath,OfflineSource);
		    Message message = handler.obtainMessage(1, bm);
		    handler.sendMessage(message);
		  }
		};
		thread.start();
	}
	/**
	 * Takes OfflinePath before OnlineSource, unlike fetchAsyncImageCallback; the bitmap reaches
	 * call as the obj of a message with what 1, on call's own thread.
	 */
	public void getAsyncImageCallback(final String OfflinePath,final String OnlineSource,final String OfflineSource,final Handler call){
		Thread thread = new Thread() {
			  @Override
			  public void run() {
				Bitmap bm = getImage(OnlineSource,OfflinePath,OfflineSource);
			    Message message = call.obtainMessage(1, bm);
			    call.sendMessage(message);
			  }
			};
			thread.start();	
	}
    public void fetchAsyncImage(final String urlString,final ImageView imageView) {
    	   
    	final Handler handler = new Handler() {
		  public void handleMessage(Message message) {
		    Bitmap bm = (Bitmap) message.obj;
		    imageView.setImageBitmap(bm);
		  }
		};

		Thread thread = new Thread() {
		  @Override
		  public void run() {
			  
			// Empty offline arguments skip the offline file, so only memory, the disk cache or a
			// download supply the bitmap.
			Bitmap bm = getImage(urlString,"","");
		    Message message = handler.obtainMessage(1, bm);
		    handler.sendMessage(message);
		  }
		};
		thread.start();
	
		
    }
    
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
    
    public Drawable fetchImageFromAsset(String path,String file){
    	String memory_hash = path+file;
    	Drawable d = null;
    	if (Drawables.containsKey(memory_hash)){
    		if (Drawables.get(memory_hash) != null){
    			SoftReference<Drawable> mSoftDrawable = Drawables.get(memory_hash);
	    		if (mSoftDrawable != null){
	    			d = mSoftDrawable.get();
	    		}
    		}
    	}
    	
    	if (d == null){
	    	
	    	try {
	    		InputStream is = am.open(path+file);
	        	if (is != null){
	                d = Drawable.createFromStream(is, "src");
	                Drawables.put(memory_hash, new SoftReference<Drawable>(d));
	        		is.close();
	        	}
	        		
	    	} catch (Exception e){
	    		// Any failure to open or decode the asset lands here; a fresh DataHelper is opened
	    		// for the app directory and closed after the lookup.
	    		mData = new DataHelper(mContext);
	    		mData.open();
	    		Log.d("image_inapp","No tengo en assets, voy a intentar buscar en "+ mData.getAppDirectory() + path+ file);
	    		// OnlineSource is empty, so only the file at the app directory plus path and file,
	    		// or the cache file named 0, can supply the bitmap; this result is not put in
	    		// Drawables, so later calls try the asset again first.
	    		d = new BitmapDrawable(getImage("", mData.getAppDirectory(), path+ file));
	    		mData.close();
	    	}
    	}
    	return d;
    }    
}
