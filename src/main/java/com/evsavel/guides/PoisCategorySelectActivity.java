/*
 * Lets the user pick a point-of-interest category and opens PoiListActivity with the chosen
 * category. The see, eat and sleep buttons are labelled with counts from DataHelper, and a
 * category with zero POIs has its button hidden. The favorites button is always shown, and its
 * count is rewritten on every resume. The database is opened in onCreate and closed in onDestroy.
 */
package com.evsavel.guides;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evsavel.guides.helpers.DataHelper;
import com.evsavel.guides.util.Analytics;
import com.evsavel.handlers.ExceptionHandler;

public class PoisCategorySelectActivity extends ActivityEvsavel {



	private DataHelper mData;



    @Override
    public void onCreate(Bundle savedInstanceState) {
    	Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pois_category_selector);
                
        mData=new DataHelper(this);
        mData.open();
        
        
  
       // All four listeners share this one Intent; each click overwrites the "category" extra just
       // before starting, so the button pressed last decides the value sent.
       final Intent i=new Intent();
       i.setClass(this,PoiListActivity.class );
    	String pois_text;
		String pois_c=getString(R.string.pois);
		// The label is lowercased to follow a number, e.g. a count of 12 shows "12 " followed by
		// the lowercased label.
		pois_text=pois_c.toLowerCase();
        
        
       // Counts come back as strings; only the exact value "0" hides the category's whole button
       // group, and any other value is shown.
       if (!mData.countPoisFromCategory("tosee").equals("0")){
    	   TextView btn_ver_number=(TextView) findViewById(R.id.btn_ver_number);
           btn_ver_number.setText(mData.countPoisFromCategory("tosee")+" "+pois_text);
       }else{
    	   ViewGroup btn_ver_btn=(ViewGroup) findViewById(R.id.btn_ver_btn);
    	   btn_ver_btn.setVisibility(ViewGroup.GONE);
       }
       
       if (!mData.countPoisFromCategory("toeat").equals("0")){
    	   TextView btn_comer_number=(TextView) findViewById(R.id.btn_comer_number);
           btn_comer_number.setText(mData.countPoisFromCategory("toeat")+" "+pois_text);
       }else{
    	   ViewGroup btn_comer_btn=(ViewGroup) findViewById(R.id.btn_comer_btn);
    	   btn_comer_btn.setVisibility(ViewGroup.GONE);
       }      
       if (!mData.countPoisFromCategory("tosleep").equals("0")){
    	   TextView btn_dormir_number=(TextView) findViewById(R.id.btn_dormir_number);
           btn_dormir_number.setText(mData.countPoisFromCategory("tosleep")+" "+pois_text);
       }else{
    	   ViewGroup btn_dormir_btn=(ViewGroup) findViewById(R.id.btn_dormir_btn);
    	   btn_dormir_btn.setVisibility(ViewGroup.GONE);
       }
       
       
       
       // Unlike the other three categories, favorites stay visible even with a count of zero.
       TextView btn_fav_number=(TextView) findViewById(R.id.btn_fav_number);
       btn_fav_number.setText(mData.getFavoritesCount()+" "+pois_text);
      

       
       ImageButton btn_ver=(ImageButton)findViewById(R.id.btn_ver);
       btn_ver.setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			i.putExtra("category", "tosee");
			startActivity(i);
		}
       });
       
       ImageButton btn_comer=(ImageButton)findViewById(R.id.btn_comer);
       btn_comer.setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			i.putExtra("category", "toeat");
			startActivity(i);
		}
	});
       
       ImageButton btn_dormir=(ImageButton)findViewById(R.id.btn_dormir);
       btn_dormir.setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			i.putExtra("category", "tosleep");
			startActivity(i);
		}
	});
       
       ImageButton btn_fav=(ImageButton)findViewById(R.id.btn_fav);
       btn_fav.setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			i.putExtra("category", "favorites");
			startActivity(i);
			
		}
	});
       
    }
    @Override
    public void onDestroy() {
    	super.onDestroy(); 
    	mData.close();
    }
    @Override
    public void onResume(){
    	super.onResume();    	
    	loadTrueLang();
    	 // Recomputed on each resume, so favorites added or removed on the POI screen show up when
    	 // the user comes back here.
    	 TextView btn_fav_number=(TextView) findViewById(R.id.btn_fav_number);
         btn_fav_number.setText(mData.getFavoritesCount()+" "+getString(R.string.pois).toLowerCase());
         Analytics.trackPageView("/categorias");
    }
    
    
 
}
