/*
 * Binds POI rows with the holder pattern. The first time a row view is inflated, its child views
 * are found and kept in a ViewHolder set as the view's tag, and recycled views reuse that holder.
 * Each call then sets the ribbon and in-app badge visibility from the Poi's flags, sets the POI
 * image fetched from the imagenes_rincon asset folder, and fills the name and counts.
 */
package com.evsavel.guides.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evsavel.guides.R;
import com.evsavel.guides.objects.Poi;
import com.evsavel.guides.util.ImageManager;

import java.util.ArrayList;

public class PoisListAdapter extends BaseAdapter {

    private Activity activity;
    private ArrayList<Poi> data;
    /**
     * Static, so all instances share it and each constructor replaces it with its own activity's
     * inflater.
     */
    private static LayoutInflater inflater=null;
    ImageManager imageLoader;
    
    public ListView list;
    
    public PoisListAdapter(Activity a, ArrayList<Poi> d) {
        activity = a;
        data=d;

        imageLoader=new ImageManager(a);
        inflater = (LayoutInflater)activity.
                        getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
       
        // Found in the activity's current layout; null if no such view is shown yet.
        list = (ListView) activity.findViewById(R.id.list);
       
    }
    
	@Override
	public int getCount() {
		return data.size();
	}
	@Override
	public Object getItem(int position) {
		// Returns the boxed position, not the Poi.
		return position;
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	 
	static class ViewHolder{
		ImageView poi_image;
		TextView poi_name;
		TextView cant_experiences;
		TextView cant_media;
		ImageView selection_ribbon;
		ImageView from_inapp;
	}
	 
	
	@Override	
    public View getView(int position, View convertView, ViewGroup parent) {
        final Poi item = data.get(position);
        ViewHolder holder;
       
        if(convertView == null){
            convertView = inflater.inflate(R.layout.poi_list_row_item, null);
        	
                holder = new ViewHolder();
	            holder.poi_name = (TextView)convertView.findViewById(R.id.poi_name); 	
	
	            holder.cant_experiences = (TextView)convertView.findViewById(R.id.cant_experiences);
	            holder.cant_media = (TextView)convertView.findViewById(R.id.cant_media);
	            
	            holder.poi_image = (ImageView)convertView.findViewById(R.id.poi_image);
	            holder.from_inapp = (ImageView)convertView.findViewById(R.id.from_inapp);
	            
	            // Set here only when the row's first item is a selection; the lookup after this
	            // block fills it for every row.
	            if(item.getIsSelection())
	            holder.selection_ribbon = (ImageView)convertView.findViewById(R.id.selection_ribbon);
	            
	            convertView.setTag(holder);
        } else {
            // Holder pattern
            holder = (ViewHolder) convertView.getTag();
        }

        // Looked up on every call, even with a reused holder, because a holder built for a
        // non-selection item never got this view and would otherwise hold null.
        holder.selection_ribbon = (ImageView)convertView.findViewById(R.id.selection_ribbon);
        
        if(item.getIsSelection()){
        	holder.selection_ribbon.setVisibility(View.VISIBLE);
  		} else {
  			// INVISIBLE keeps the ribbon's space in the layout, so rows keep the same size with
  			// and without it.
  			holder.selection_ribbon.setVisibility(View.INVISIBLE);
  		}

        if(item.getFromInapp()){
        	holder.from_inapp.setVisibility(View.VISIBLE);
  		} else {
  			holder.from_inapp.setVisibility(View.INVISIBLE);
  		}
                
        // The drawable is set as the background rather than the image source, so it is stretched
        // to the view's bounds; it is fetched again on every bind.
        holder.poi_image.setBackgroundDrawable(imageLoader.fetchImageFromAsset("imagenes_rincon/", item.getImage()));
        
        holder.poi_name.setText(item.getName());    
         
        holder.cant_experiences.setText(item.getCantExperiences());
        
        holder.cant_media.setText(item.getCantPictures());
            
        
        return convertView;
    }
    

}
