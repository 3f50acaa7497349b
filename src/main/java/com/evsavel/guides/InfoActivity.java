/*
 * Shows the guide's info page in a WebView: the HTML stored in DataHelper, followed by the
 * extra_info_html string, with JavaScript and file access turned on. The database is opened in
 * onCreate and closed in onDestroy.
 */
package com.evsavel.guides;

import android.os.Bundle;
import android.webkit.WebView;

import com.evsavel.guides.helpers.DataHelper;
import com.evsavel.guides.util.Analytics;
import com.evsavel.handlers.ExceptionHandler;

public class InfoActivity extends ActivityEvsavel{
	
	private DataHelper mData;
	private WebView webView;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_view);
        
    	mData = new DataHelper(this);
     	mData.open();
     	
		Analytics.trackPageView("/info");

     	webView = (WebView) findViewById(R.id.web_view);
     	webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(false);
	    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
	    webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
	    webView.getSettings().setPluginsEnabled(true);
	    webView.setBackgroundColor(getResources().getColor(R.color.white));
	    webView.getSettings().setAllowFileAccess(true);
	    
     	webView.loadDataWithBaseURL("file:///android_asset/", mData.getHtmlInfo()+getString(R.string.extra_info_html), "text/html", "utf-8", null);
    }
 
    
    @Override
    public void onDestroy(){
		super.onDestroy();
		mData.close();
    }
    
    @Override
    public void onResume() {
    	super.onResume();
 		loadTrueLang();
    }
    
}
