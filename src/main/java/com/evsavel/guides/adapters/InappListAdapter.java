/*
 * Feeds a list of in-app items, where each Inapp keeps the View built for it. getView therefore
 * inflates a row once per item, fills the title and POI count, and hands the background ImageView
 * to ImageManager with a Handler that hides the spinner when the load ends. The recycled
 * convertView is never used: rows come either from the item or from a fresh inflation. The busy
 * flag, set from outside, delays image loading and attaching.
 */
package com.evsavel.guides.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evsavel.guides.R;
import com.evsavel.guides.objects.Inapp;
import com.evsavel.guides.util.ImageManager;

import java.util.ArrayList;

public class InappListAdapter extends BaseAdapter {

    private Activity activity;
    private ArrayList<Inapp> data;
    private LayoutInflater inflater=null;
    private ImageManager imageLoader;
    public Boolean busy = false;
    public ListView list;
	private ProgressBar progress;

    public InappListAdapter(Activity a, ArrayList<Inapp> d) {
        activity = a;
        data=d;

        imageLoader=new ImageManager(a);

        inflater = (LayoutInflater)activity.
                        getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        // Looked up in the activity's current layout, so it is null if no view with id list is on
        // screen yet.
        list = (ListView) activity.findViewById(R.id.list);
        
        
        
    }
    
    @Override
	public int getCount() {
		return this.data.size();
	}
	@Override
	public Object getItem(int position) {
		return position;
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	 
	public Boolean getBusy() {
		return busy;
	}
	    
	public void setBusy(Boolean busy) {
		this.busy = busy;
	}	
	 
	@Override	
    public View getView(int position, View _convertView, ViewGroup parent) {
        View vi = _convertView;
        
        final Inapp item = data.get(position);

        
        	// Once attached, the same View object is returned for this item at whatever position
        	// it is asked for.
        	if(item.getIsAtacchedView()){
        		vi = item.getAttachedView();
        		
        	} else {
        		
        		vi = inflater.inflate(R.layout.inapp_item, null);
	        	// The tag holds the item's id rather than a view holder.
	        	vi.setTag(item.getId());
    	
	            TextView app_title = (TextView)vi.findViewById(R.id.app_title); 
	            app_title.setText(item.getTitle());
	            
	            TextView poi_number = (TextView)vi.findViewById(R.id.poi_number);
	            poi_number.setText(item.getNumPois());
        	
	            
				// When busy, the row is returned filled but without an image and is not attached,
				// so the next call inflates it again and then starts the load.
				if(!getBusy()){          
					final ProgressBar progress = (ProgressBar)vi.findViewById(R.id.progress);
					final ImageView background_image = (ImageView)vi.findViewById(R.id.background_image);
		            // Two empty strings follow the URL; the ImageView itself goes to the loader,
		            // and the handler only hides the spinner.
		            imageLoader.fetchAsyncImageCallback(
		            		item.getImgUrl(), "", "",background_image, 
		            		new Handler(){
		                    	public void handleMessage(Message msg) {
		                    	progress.setVisibility(ProgressBar.GONE);
		                    	}
		            	});

	            	item.setIsAtacchedView(true);
	            	item.setAttachedView(vi);
		            // Stores the same, now attached, item back at its position.
		            data.set(position, item);
				}
        	}
        return vi;
    }
    

}
