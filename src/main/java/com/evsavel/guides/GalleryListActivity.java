/*
 * Shows the guide's gallery pictures as a thumbnail grid. onCreate opens the DataHelper, shows a
 * spinner and starts getPictures. That task reads the pictures off the UI thread, then on the UI
 * thread builds a GalleryThumbAdapter from them and hides the spinner. EndlessListListener passes
 * the grid's scroll state to that adapter, and a tap opens GalleryActivity at the tapped index.
 * mData stays open from onCreate to onDestroy and is shared with the background task.
 */
package com.evsavel.guides;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.evsavel.guides.adapters.GalleryThumbAdapter;
import com.evsavel.guides.helpers.DataHelper;
import com.evsavel.guides.objects.Picture;
import com.evsavel.guides.util.Analytics;
import com.evsavel.guides.util.ImageManager;
import com.evsavel.handlers.ExceptionHandler;

import java.util.ArrayList;

public class GalleryListActivity extends ActivityEvsavel{

	GalleryThumbAdapter adapter;
	ArrayList<Picture> pic_array;
	private DataHelper mData;
	private GridView gridview; 
	ImageManager imageLoader;
	private ProgressBar progress;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		// The handler is installed process-wide for every thread without its own handler, and this
		// is repeated each time the screen is created.
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_gallery);
        
        pic_array = new ArrayList<Picture>();

        gridview = (GridView) findViewById(R.id.gridview);

        
        
        mData = new DataHelper(this);
        mData.open();
        
        pic_array = new ArrayList<Picture>();
       
        
		imageLoader=new ImageManager(this); 
		progress = (ProgressBar)findViewById(R.id.progress);   			
		progress.setVisibility(View.VISIBLE);
		getPictures task = new getPictures();
		// doInBackground ignores its arguments, so the single empty string has no effect.
		task.execute(new String[] {""});
        
		gridview.setOnScrollListener(new EndlessListListener());
		
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			 public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

				 	Intent intent = new Intent(getApplicationContext(),GalleryActivity.class);
			    	// Each setFlags call replaces the flags set before it, so only the last call
			    	// counts and the intent leaves with SINGLE_TOP and CLEAR_TOP.
			    	intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    	intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    	intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			   		// The position is sent as text, so the fourth cell sends "3"; the "from" extra
			   		// tags the request as coming from the general gallery.
			   		intent.putExtra("position", position+"");
			   		intent.putExtra("from", "general");
			    	startActivity(intent);
			 }
		});
    }
    
    @Override
    public void onDestroy(){
    	mData.close();
    	adapter=null;
    	// A null gridview makes a getPictures task that is still running return early in
    	// onPostExecute instead of building an adapter for a closed screen.
    	gridview=null;
    	System.gc();
    	super.onDestroy();
    }
    
    class EndlessListListener implements AbsListView.OnScrollListener {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			 
			    
		}


		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

			// When scrolling stops, the adapter is marked not busy, getView is called for every
			// visible position with no recycled view or parent, and the change notification
			// redraws the grid; any other scroll state marks the adapter busy.
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				adapter.setBusy(false);
				for (int i = view.getFirstVisiblePosition(); i <= view.getLastVisiblePosition(); i++) {
					adapter.getView(i, null, null);
				}
				adapter.notifyDataSetChanged();
			} else {
				adapter.setBusy(true);
			}
		}
    }
    
    
    /* Proceso async para cargar las fotos de la galería. */
    private class getPictures extends AsyncTask<String, Void, Void> {
	    @Override
	    protected Void doInBackground(String... params) {
	    	
	    	/* Obtengo las fotos */
	        if(pic_array.size()==0 ) {
	        	// This runs on the worker thread and queries only while the list is still empty;
	        	// the returned list replaces pic_array, which onPostExecute reads afterwards.
	        	pic_array = mData.getGalleryPictures();
	        }
	    	  

	    	return null;

	    }
        
	    @Override
	    protected void onPostExecute(Void result) {
	   		// This runs on the UI thread, so the adapter and grid are touched only after the load
	   		// has finished, and only while the screen is still there.
	   		if (gridview == null) return;
	   		adapter = new GalleryThumbAdapter(GalleryListActivity.this,pic_array,mData.getDownloadStatus(),mData.getAppDirectory());	   						
	   		gridview.setAdapter(adapter);				

	   		
			progress.setVisibility(View.GONE);	
	    }

	}
    
    
	@Override
	public void onResume(){
		super.onResume();
		// The page view is logged on every resume, not only when the screen is first shown.
		Analytics.trackPageView("/galeria");
	}
    
}
