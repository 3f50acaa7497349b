/*
 * Lists the guide's in-app packages and shows live download progress on the rows currently
 * visible. drawUI asks the remote API to import the guide's packages and reads them from
 * DataHelper, limited to free ones when paid ones can't be installed. It then either shows an
 * empty-state alert or binds an InappListAdapter, and a tap on a row opens InappViewActivity for
 * that package. drawUI runs from onCreate and again from every onResume, so the list is rebuilt
 * from the database each time the screen comes back. DownloadServiceReceiver is registered in
 * onCreate and removed in onDestroy; it updates a visible row's bar when the download service
 * reports progress.
 */
package com.evsavel.guides;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.evsavel.api.EvsavelApi;
import com.evsavel.guides.adapters.InappListAdapter;
import com.evsavel.guides.helpers.DataHelper;
import com.evsavel.guides.objects.Inapp;
import com.evsavel.guides.services.EvsavelGuidesService;
import com.evsavel.guides.util.Analytics;
import com.evsavel.guides.util.Util;
import com.evsavel.handlers.ExceptionHandler;

import java.util.ArrayList;

public class InappListActivity extends ActivityEvsavel{
	private ListView list;
	private InappListAdapter adapter;
	private DataHelper mData;
	private ArrayList<Inapp> Inapps;
	private ProgressBar progress;
	private IntentFilter downloadInappFilter;
	private DownloadServiceReceiver receiver;
	
	// Al crear la clase mostramos las inApps
     @Override
     public void onCreate(Bundle savedInstanceState) {
   	  Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());
         super.onCreate(savedInstanceState);
         setContentView(R.layout.inapp_list_window);

         // The database stays open until onDestroy, and both drawUI and the receiver read through
         // it.
         mData = new DataHelper(this);
         mData.open();
         
         list = (ListView) this.findViewById(R.id.list);
         

         	drawUI();
         	registerReceiver();

     }

     
     
     private void drawUI(){
         progress = (ProgressBar)findViewById(R.id.progress);   			
 		 progress.setVisibility(View.VISIBLE);	
        /* Importo las inApps de la guía */
        if(mData.getGuideId()!=null){
			// The Handler overrides nothing, so any message sent to it is ignored; the list below
			// is read from the local database straight after this call.
			EvsavelApi.importInnaps(mData.getGuideId(), getString(R.string.LANG_ISO), new Handler() {});
        }else{ 
        	finish();
	    }	
			
        // Obtengo las inApps de la guía
        if(!mData.checkIfCanInstallPaidInapps()){
        	// When paid packages can't be installed, only the "free" ones are loaded; otherwise
        	// the empty filter is passed so that all of them are fetched.
        	Inapps = mData.getInapps("free");
        }else{
        	Inapps = mData.getInapps("");
        }

        progress.setVisibility(View.GONE);	

        // With no packages, the alert view is shown instead of binding an adapter; the receiver
        // ignores broadcasts while adapter is still null.
        if (Inapps.size()==0){
			View alert = findViewById(R.id.alert); 
			alert.setVisibility(View.VISIBLE);
			
        }else{
        		
		        // A new adapter is built on every drawUI call and replaces the one bound on the
		        // previous resume.
		        adapter = new InappListAdapter(this, Inapps);
		        list.setAdapter(adapter);
		        list.setOnScrollListener(new EndlessListListener());
		        adapter.notifyDataSetChanged();
		        /**************************************
		         * Click sobre el item de la inApp
		         **************************************/
		        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		               @Override
		               public void onItemClick(AdapterView<?> a, View v, int position, long id) {
			               	Intent intent = new Intent();
			       			intent.setClass(getApplicationContext(), InappViewActivity.class);
			               	// The id is read from the same list the adapter was built from, so the
			               	// clicked position maps directly to a package.
			               	intent.putExtra("inapp_id", Inapps.get(position).getId());
			               	startActivity(intent);	               
		               	}
		             });
        	}
      }
     
     
     public class EndlessListListener implements AbsListView.OnScrollListener {

	    @Override
	    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}

	    @Override
	    public void onScrollStateChanged(AbsListView view, int scrollState) {
	      // On idle, the view for each visible position is requested again and the adapter is
	      // notified; any scrolling state marks the adapter busy.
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
     

 	private void registerReceiver (){
 		downloadInappFilter = new IntentFilter(EvsavelGuidesService.GUIDES_DOWNLOAD_UPDATE);
		receiver = new DownloadServiceReceiver();
		// From Android 13 (TIRAMISU) a runtime receiver needs an export flag;
		// RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(receiver, downloadInappFilter, RECEIVER_NOT_EXPORTED);
		else registerReceiver(receiver, downloadInappFilter);
 	}
 	
     @Override
     protected void onResume() {
         super.onResume();
         loadTrueLang();
         Analytics.trackPageView("/imprescindibles");
         // drawUI also ran in onCreate, so on first launch the list is built twice: once there and
         // once here.
         drawUI();
    }
     

     @Override
     public void onDestroy() {
         super.onDestroy();
         try{
        	 // Any exception from unregistering, such as the IllegalArgumentException for a
        	 // receiver that isn't registered, is swallowed so that the database still gets
        	 // closed.
        	 unregisterReceiver(receiver);
         }catch(Exception e){}
         mData.close();          
     }
     

     public class DownloadServiceReceiver extends BroadcastReceiver {	     
	     @Override
	     public void onReceive(Context context, Intent intent) {
	   	    
	     	String type=intent.getStringExtra("type");
	     	String msg=intent.getStringExtra("message");
	     	String object_type=intent.getStringExtra("object_type");
	     	String object_id=intent.getStringExtra("object_id");
	     	
	     	Util.log("broadcast", type+" - "+msg+" - "+object_type+" - "+object_id);
	     	
	     	// Only in-app progress broadcasts with a positive value are handled, once the list has
	     	// rows. For these, message must hold an integer percentage.
	     	if(adapter!=null && object_type.equals("inapp") && type.equals("progress") && Integer.parseInt(msg)>0){
	     		/* Si es la inApp que me están indicando, actualizo su porcentaje */
	     			for (int i = list.getFirstVisiblePosition(); i <= list.getLastVisiblePosition(); i++) {
			           // Each visible adapter position is rebuilt through getView, and its tag,
			           // read as the package id, is compared with object_id. On a match, that
			           // row's progress_bar takes the percentage, so a message of "42" sets it to
			           // 42.
			           View v = adapter.getView(i, null, null);
			           String inapp_id = v.getTag().toString();
			           if(inapp_id.equals(object_id)){
			        	   ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.progress_bar);
			        	   progressBar.setProgress(Integer.parseInt(msg));
			           }
		        	}
	     		adapter.notifyDataSetChanged();
	     	}
	     }
    }
}
