package com.evsavel.guides;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import com.evsavel.guides.helpers.InitialDataHelper;
import com.evsavel.guides.util.Analytics;
import com.evsavel.guides.util.Util;
import com.evsavel.handlers.ExceptionHandler;

/**
 * Splash screen. On first run it copies the bundled databases to the device, then opens
 * EvsavelGuidesActivity.
 */
public class InitActivity extends ActivityEvsavel{
	
	ProgressBar loader;
	public Context mContext;
	
	protected boolean _active = true;
    protected int _splashTime = 600; 
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);
        
        mContext = this;
        AppContext = getApplicationContext();
        
        loader = (ProgressBar)findViewById(R.id.loader);   			
		loader.setVisibility(View.VISIBLE);	
	     // Thread para mostrar la ventana de presentación
         Thread splashTread = new Thread() {
             @Override
             public void run() {
            	 
               	 //where I store my preferences
           	     SharedPreferences settings = getSharedPreferences(mContext.getPackageName()+".preferences", MODE_PRIVATE);
           	    
       	    	 /** Primera vez que ejecutamos la app. copiamos las bases de datos al dispositivo **/
       	 		 boolean first_execution = settings.getBoolean("first_execution", true);
           	     // Defaults to true when the key is absent, so a fresh install copies. The flag is
           	     // cleared only after moveDatabases returns, so a failed copy is retried on the
           	     // next launch.
           	     if(first_execution){
           	    	     Util.log("databases", "Copio las bases de datos por primera vez");
           	    	     
           	    	     InitialDataHelper initial = new InitialDataHelper(mContext);
           	    		     initial.moveDatabases();
           	    		     
           	    		     //I make changes to my object
           	    		     SharedPreferences.Editor editor = settings.edit();
	           	    		 editor.putBoolean("first_execution", false);
	           	    		 //I save the changes
	           	    		 editor.commit();	    
           	    	 	}
           	    	  	 
           	    	// Sent on every launch, with the device id as the label.
           	    	Analytics.trackEvent("navigation","uniques", getDeviceId_2());
           	    	
           	    	 /** Nos aseguramos que el string del idioma sea el correcto **/
           	    	loadTrueLang();          					 	     
                     Intent mainIntent = new Intent(getApplicationContext(), EvsavelGuidesActivity.class);
                     startActivity(mainIntent);
                 
             }
                         
         };
         splashTread.start();
	}

}
