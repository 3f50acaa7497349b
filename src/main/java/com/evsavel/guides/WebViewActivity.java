/*
 * Loads the intent's "url" extra into a JavaScript-enabled WebView. getLayout is the hook
 * subclasses override to change the screen around it.
 */
package com.evsavel.guides;

import android.os.Bundle;
import android.webkit.WebView;

import com.evsavel.handlers.ExceptionHandler;

/**
 * Shows the page of the "url" extra (the selection video player) in a WebView.
 */
public class WebViewActivity extends ActivityEvsavel{

	/**
	 * Any layout returned here must hold a WebView with the id web_view, since onCreate looks it
	 * up by that id.
	 */
	protected int getLayout(){
		return R.layout.web_view;
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
		// Installed before super.onCreate, so a crash during creation is already logged.
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());
        super.onCreate(savedInstanceState);
        setContentView(getLayout());

     	WebView webView = (WebView) findViewById(R.id.web_view);
     	webView.getSettings().setJavaScriptEnabled(true);
     	webView.loadUrl(getIntent().getExtras().getString("url"));
    }

    @Override
    public void onResume() {
    	super.onResume();
 		loadTrueLang();
    }
}
