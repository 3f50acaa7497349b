/*
 * Shows one in-app package, chosen by the id passed in the intent, with its details, its new
 * points of interest and a button that starts, resumes or stops the download. draw reads the
 * package and its download status text from DataHelper, sets the downloading and downloaded flags
 * from that text and then calls drawButtons. drawButtons chooses the button from those flags and
 * from whether the download service is running. downloadProcess and stopDownloadBundle change the
 * flags and the button as the user acts. DownloadServiceReceiver is registered before the first
 * draw and removed in onDestroy; it feeds the service's broadcasts for this package into the
 * progress bar, the button or a full redraw.
 */
package com.evsavel.guides;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evsavel.guides.helpers.DataHelper;
import com.evsavel.guides.objects.Inapp;
import com.evsavel.guides.objects.Poi;
import com.evsavel.guides.services.EvsavelGuidesService;
import com.evsavel.guides.util.Analytics;
import com.evsavel.guides.util.ImageManager;
import com.evsavel.guides.util.Protocol;
import com.evsavel.guides.util.Util;
import com.evsavel.handlers.ExceptionHandler;

import java.util.ArrayList;

public class InappViewActivity extends ActivityEvsavel{
	
	private Inapp app;
	/** Bbdd **/
	private DataHelper mData;
	/**
	 * Set from the "inapp_id" extra in onCreate; draw and downloadProcess both use it to look up
	 * and update the package.
	 */
	private String inapp_id="";
	private ImageManager imageLoader;
	/**
	 * draw only ever sets these flags to true from the stored status; downloading goes back to
	 * false only in stopDownloadBundle.
	 */
	private Boolean downloaded = false;
	private Boolean downloading = false;
	private TextView new_experiences_text;
	/**
	 * One builder is reused for every error dialog, and each use resets its title, button and
	 * message before calling show.
	 */
	private AlertDialog.Builder dialog;
    private Context mContext;	
    private ProgressBar progress_bar;    
    private Button download_button_green;
    private Button downloaded_button_gray;
    /**
     * Reassigned on every onCreate.
     */
    private LayoutInflater inflater = null;
    /**
     * Holds the status text read from the database; the values the code tests for are
     * "downloading", "unzip" and "downloaded".
     */
    private String download_status;
	private IntentFilter downloadInappFilter;
	private DownloadServiceReceiver receiver;
	
	 @Override
    public void onCreate(Bundle savedInstanceState) {
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());
	    super.onCreate(savedInstanceState);
   	 	setContentView(R.layout.inapp_view);         
        
   	 	dialog = new AlertDialog.Builder(this); 
   	 	download_button_green = (Button)findViewById(R.id.download_button_green);
   	 	downloaded_button_gray = (Button)findViewById(R.id.downloaded_button_gray);
    	progress_bar = (ProgressBar)findViewById(R.id.progress_bar);   			
        inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader=new ImageManager(this); 	   
		mContext=this;
		
	     	// Data helper 
	     	mData = new DataHelper(this);
	     	mData.open();
	     	
	     	registerReceiver();
					
	        // Recojo el id de la inapp
	     	final Bundle extras = getIntent().getExtras();
	        // The starting intent must carry extras holding "inapp_id"; without extras this line
	        // throws before the try below is reached.
	        inapp_id = extras.getString("inapp_id");
	       
	        try{	
	        	// Any exception thrown while filling the screen closes the activity.
	        	draw();
	        }catch(Exception e){
	        	finish(); // Cierro si no se puede pintar la inapp
	        }    
   }
	 
	 
	@Override
	public void onDestroy(){
		super.onDestroy();
		mData.close();
		imageLoader = null;
		 // Failures while unregistering the receiver are ignored.
		 try{
       	 unregisterReceiver(receiver);
        }catch(Exception e){}	
	}

	@Override
	public void onResume(){
		super.onResume();
		loadTrueLang();
	}
    
	private void draw(){
		/* Obtengo el inapp */
		app = mData.getInapp(inapp_id);
		download_status = mData.getInappDownloadStatusText(inapp_id);
		
		TextView app_title = (TextView) findViewById(R.id.app_title);
		TextView poi_number = (TextView) findViewById(R.id.poi_number);
		final ProgressBar progress = (ProgressBar)findViewById(R.id.progress);
		final ImageView background_image = (ImageView) findViewById(R.id.background_image);
		new_experiences_text = (TextView) findViewById(R.id.new_experiences_text);
		TextView inapp_description = (TextView) findViewById(R.id.inapp_description);
		TextView author_name = (TextView) findViewById(R.id.author_name);
		TextView author_bio = (TextView) findViewById(R.id.author_bio);		 
		ImageView author_avatar = (ImageView) findViewById(R.id.author_avatar);
		
		// A status of "unzip" also counts as downloading: it gives downloading true and downloaded
		// false, yet drawButtons still shows the grey button for it.
		if(download_status.equals("downloading") || download_status.equals("unzip")){
			downloading = true;
		}
		
		if(download_status.equals("downloaded")){
			downloaded = true;
		}
		
		
		app_title.setText(app.getTitle());
		// The page path is the title lowercased with its spaces turned into underscores, so "Old
		// Town" becomes "/imprescindibles/old_town".
		Analytics.trackPageView("/imprescindibles/"+app.getTitle().toLowerCase().replace(" ", "_"));
		poi_number.setText(app.getNumPois());
		// Replaces the _NUMBER_ placeholder in the layout text with the count, so "_NUMBER_ new"
		// with "12" gives "12 new"; on a later draw the placeholder is already gone and the text
		// is left unchanged.
		new_experiences_text.setText(((String) new_experiences_text.getText()).replace("_NUMBER_", app.getNumPois()));
		inapp_description.setText(app.getDescription());
		author_name.setText(app.getUserName());

		author_bio.setText(app.getUserBio());
		
		// The Handler hides the spinner as soon as the image fetch sends it any message.
		imageLoader.fetchAsyncImageCallback(app.getImgUrl(),"","",background_image,new Handler(){

			public void handleMessage(Message msg) {				
				progress.setVisibility(View.GONE);	 	
				}

	   	 });	 
		
		// The avatar's Handler overrides nothing, so the avatar fetch's completion is ignored.
		imageLoader.fetchAsyncImageCallback(app.getAvatar(),"","",author_avatar,new Handler(){});	 
		
		/* Pinto la lista de nuevos pois */
		if(app.getNewPoisList().size()>0){
			ViewGroup inapps_rows_containter = (ViewGroup) findViewById(R.id.inapps_rows_containter);
			// The container is cleared first so that a redraw after the end broadcast does not add
			// the rows twice.
			inapps_rows_containter.removeAllViews();
			ArrayList<Poi> pois = app.getNewPoisList();
			
			for(int i=0; i<pois.size(); i++){
					View vi = inflater.inflate(R.layout.inapp_view_poi_item, null);		
		            
		            TextView poi_name = (TextView) vi.findViewById(R.id.poi_name);
		            
		            poi_name.setText(pois.get(i).getName());
		            // The poi id stored in the tag is what the click handler reads back and sends
		            // as the "poi_id" extra.
		            vi.setTag(pois.get(i).getId());
	            	
		            vi.setOnClickListener(new View.OnClickListener() {	  
		        		public void onClick(View v) {
		        	    		Intent intent = new Intent();
		               			intent.setClass(getApplicationContext(), PoiViewActivity.class);
		               			intent.putExtra("poi_id", ""+v.getTag());
		               			startActivity(intent);	
		        	    		}});   
		            
		            // Row thumbnails are loaded from the imagenes_rincon/ asset folder only once
		            // the package has been downloaded.
		            if(downloaded){
		            	 ImageView poi_image = (ImageView) vi.findViewById(R.id.poi_image);
		            	 Util.log("inapp","Img poi "+pois.get(i).getImage());
		            	 poi_image.setBackgroundDrawable(imageLoader.fetchImageFromAsset("imagenes_rincon/",pois.get(i).getImage()));	
		            	 poi_image.setVisibility(View.VISIBLE);	
		            }

		           inapps_rows_containter.addView(vi);		
			}
		}
		

        drawButtons();
        
	}
	
	
	private void drawButtons(){
		/* Pinto los botones que gestionan la descarga de la inapp */
	    if (!downloaded && !download_status.equals("unzip")){
	    	// The green button is used unless the package is downloaded or unzipping; in those two
	    	// cases the grey button is shown disabled, the new-experiences text is hidden and the
	    	// bar is set to 100.
	    	download_button_green.setVisibility(View.VISIBLE);
	    	downloaded_button_gray.setVisibility(View.GONE);
	    	
        	// If the status says downloading but no service is running, the button offers to
        	// resume; if the service is running, it reads downloading and is disabled.
        	if(downloading){
        		if(!mData.isMyServiceRunning()) download_button_green.setText(mContext.getText(R.string.resume_download));
        		else{ download_button_green.setText(mContext.getText(R.string.downloading));
        		      download_button_green.setEnabled(false);
        		}
            	download_button_green.setOnClickListener(new View.OnClickListener() {
    	    		public void onClick(View v) {	
    	    			// The choice is made again at click time: a running service is stopped,
    	    			// otherwise the download starts.
    	    			if(mData.isMyServiceRunning()) stopDownloadBundle();
    	    			else downloadProcess();	 
    	    		}});	 
            	
        	}else{ 
        		download_button_green.setOnClickListener(new View.OnClickListener() {
	        		public void onClick(View v) {	
		    			downloadProcess();	 
		    		}});		
        			
        	}
        	
	    }else{

        	download_button_green.setVisibility(View.GONE);
	    	downloaded_button_gray.setVisibility(View.VISIBLE);
			downloaded_button_gray.setEnabled(false);
			
			new_experiences_text.setVisibility(View.GONE);
			progress_bar.setProgress(100);
	    }

	}
	
	private void downloadProcess(){
	/* Ahora lanzamos la descarga del paquete, chequeando antes que tienen conexión */
		if (Protocol.checkInternet(mContext)){
			// An internet connection and mounted external storage are both required; each failure
			// shows the oops dialog with its own message.
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){ 
				/* Cambio el status de la bbdd */
				downloading = true;
				// The database status is set before the service starts, so any later draw reads
				// this package as downloading.
				mData.changeInappDownloadStatus("downloading", inapp_id);
				startService(); // Lanzo el servicio
				// drawButtons runs with downloading already true; the text set after it makes the
				// button read downloading even if the service is not yet seen as running.
				drawButtons();
				download_button_green.setText(mContext.getText(R.string.downloading));
			}else{
			       dialog.setTitle(mContext.getString(R.string.oops));
			       dialog.setPositiveButton("ok", null);		     
			       dialog.setMessage(mContext.getString(R.string.sdcard_not_mounted));
			       dialog.show();
			}
		}else{
		       dialog.setTitle(mContext.getString(R.string.oops));
		       dialog.setPositiveButton("ok", null);		     
		       dialog.setMessage(mContext.getString(R.string.oops_msg));
		       dialog.show();
		}		
	}
	
	/**
	 * Puts the button back into its enabled resume state with the bar at zero, stops the service
	 * and clears the downloading flag; the stored status is not changed here.
	 */
	public void stopDownloadBundle(){
		download_button_green.setVisibility(View.VISIBLE);
		download_button_green.setText(getText(R.string.resume_download));
		download_button_green.setEnabled(true);
		downloaded_button_gray.setVisibility(View.GONE);		
		downloaded_button_gray.setEnabled(false);
		progress_bar.setProgress(0);
        /* Paro el proceso de descarga */
		stopService();
        
        /* Marco que ya no se está descargando */
        downloading = false;
	}
	
	
	private void registerReceiver (){
		downloadInappFilter = new IntentFilter(EvsavelGuidesService.GUIDES_DOWNLOAD_UPDATE);
		receiver = new DownloadServiceReceiver();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(receiver, downloadInappFilter, RECEIVER_NOT_EXPORTED);
		else registerReceiver(receiver, downloadInappFilter);
	}
	
	
    public class DownloadServiceReceiver extends BroadcastReceiver {	     
   	     @Override
   	     public void onReceive(Context context, Intent intent) {
   	   	    
   	     	String type=intent.getStringExtra("type");
   	     	String msg=intent.getStringExtra("message");
   	     	String object_type=intent.getStringExtra("object_type");
   	     	String object_id=intent.getStringExtra("object_id");
   	     	
   	     	Util.log("broadcast", type+" - "+msg+" - "+object_type+" - "+object_id);
   	     	
   	     	// Only broadcasts about this screen's package are used. A progress broadcast sets the
   	     	// bar from message read as an integer, unzip disables the green button, and end reruns
   	     	// draw, which rereads the status and rebuilds the buttons.
   	     	if(object_type.equals("inapp") && object_id.equals(app.getId())){
   	     		/* Si es la inApp que me están indicando, actualizo su porcentaje o cambio el mensaje */
   	     		if(type.equals("progress")) progress_bar.setProgress(Integer.parseInt(msg));
   	     		if(type.equals("unzip")) download_button_green.setEnabled(false);
   	     		if(type.equals("end")) draw();
   	     	}
   	     }
      }
}
