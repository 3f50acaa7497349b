/*
 * Backs a gallery of picture thumbnails: getView inflates one item layout per position and asks
 * ImageManager to fetch the thumbnail into a cache folder. A Handler created on the calling thread
 * hides the spinner and shows the bitmap when the loader posts it. Inflated views are kept per
 * position in a map of soft references, so a position is inflated again only after its view is
 * collected or the data set is replaced. The busy flag, set from outside, holds back image
 * requests.
 */
package com.evsavel.guides.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evsavel.guides.R;
import com.evsavel.guides.objects.Picture;
import com.evsavel.guides.util.ImageManager;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

public class GalleryThumbAdapter extends BaseAdapter {

	private String cacheDir;
    private Activity activity;
    private ArrayList<Picture> pictures_array = null;
    private LayoutInflater inflater = null;
    private ImageManager imageLoader;
    private Boolean busy= false;
    /**
     * Keyed by adapter position, not by picture; soft references let the garbage collector drop
     * views under memory pressure, after which getView inflates anew.
     */
    private final HashMap<Integer, SoftReference<View>> Views = new HashMap<Integer, SoftReference<View>>();    
    
    
    public GalleryThumbAdapter(Activity a, ArrayList<Picture> pic_array, String download_status, String cache_dir) {
        activity = a;
        
        pictures_array = pic_array;
        

        imageLoader=new ImageManager(a);
	    inflater = (LayoutInflater)activity. 
        					getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    
	    // No separator is added here, so cache_dir must end with one: "/sdcard/guide/" gives
	    // "/sdcard/guide/imagenes".
	    this.cacheDir = cache_dir+"imagenes";
    }

    public int getCount() {
        return this.pictures_array.size();
    }
    public Boolean getBusy() {
    	return busy;
    }
    
    public void setBusy(Boolean busy) {
    	this.busy = busy;
    }
    
    public void setDataSet(ArrayList<Picture> pictures_array) {
    	this.pictures_array = pictures_array; 
    	// Cached views belong to positions of the old list, so they are dropped together with it.
    	Views.clear();
    }
    public Object getItem(int position) {
        // Returns the position boxed as an Integer, not the Picture at that position.
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View vi, ViewGroup parent) {
    	final Picture img = this.pictures_array.get(position);
    	
    	// The recycled view is not reused; views are cached per position
    	vi = null;
        
    	// A cleared soft reference yields null here, which falls through to the inflation below.
    	if(Views.containsKey(position) && Views.get(position) != null){
    		 SoftReference<View> sv = Views.get(position);
    		 if ( sv != null ) {
    		     vi = sv.get();
    		 }    	
    	}
    
	    if(vi == null) {
    	vi = inflater.inflate(R.layout.image_gallery_item, null);
    
        
    	final ImageView thumb = (ImageView)vi.findViewById(R.id.image_thumb);
    	final ProgressBar progreso = (ProgressBar)vi.findViewById(R.id.progreso);
    	
    	// While busy, the new view is returned without an image request and is not cached, so the
    	// next call for this position inflates and requests again.
    	if(!getBusy()){
	    	imageLoader.getAsyncImageCallback(
	    			cacheDir,
	    			img.getThumbUrl(), 
	    			img.getThumbFileName(),
	    			new Handler(){
	    				// Runs on the thread that created the Handler inside getView; msg.obj must
	    				// carry the decoded Bitmap for the cast below.
	    				public void handleMessage(Message msg) {
	    				progreso.setVisibility(ProgressBar.GONE);
	    				Bitmap bitmap = (Bitmap) msg.obj;
	    				thumb.setImageBitmap(bitmap);
	    				}
	    				}
	    	);
	    	Views.put(position, new SoftReference<View>(vi));
    	}
        
            

	    }
        
        return vi;
    }
    
    public static class ViewHolder{
    	 
    	public ImageView image;
    	public TextView comments_count;
    	public int id;
   } 
}
