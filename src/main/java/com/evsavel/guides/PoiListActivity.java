/*
 * Lists the points of interest for the category passed in the "category" extra. Loading runs in an
 * AsyncTask; the result fills the list, or shows an alert view when it is empty, and tapping a row
 * opens PoiViewActivity for that POI. For "favorites", onResume runs the load again, so the list
 * reflects changes made in other screens.
 */
package com.evsavel.guides;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.evsavel.guides.adapters.PoisListAdapter;
import com.evsavel.guides.helpers.DataHelper;
import com.evsavel.guides.objects.Poi;
import com.evsavel.guides.util.Analytics;
import com.evsavel.guides.util.Util;
import com.evsavel.handlers.ExceptionHandler;

import java.util.ArrayList;

public class PoiListActivity extends ActivityEvsavel {

	// DECLARATION
	private ListView list;

	private PoisListAdapter adapter;
	private DataHelper mData;
	/**
	 * Replaced on the background thread and read on the UI thread by onPostExecute and the click
	 * handler.
	 */
	private ArrayList<Poi> Pois = new ArrayList<Poi>();
	private ProgressBar progress;
	private String category;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.poi_list_window);

		mData = new DataHelper(this);
		mData.open();

		backgroundDraw backgroundDrawTask;

		// Bundle
		Bundle bundle = getIntent().getExtras();

		// INIT
		progress = (ProgressBar) findViewById(R.id.progress);
		// The starting intent must carry a category extra; onResume compares it with equals on
		// every resume.
		category = bundle.getString("category");
		list = (ListView) findViewById(R.id.list);
		progress.setVisibility(View.VISIBLE);
		backgroundDrawTask = new backgroundDraw();
		backgroundDrawTask.execute(category);
	}

	private class backgroundDraw extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {
			// Only the database query runs off the main thread; all view work waits for
			// onPostExecute.
			Pois = mData.getPois(params[0]);
			return null;
		}

		/**
		 * Runs on the UI thread once the query has finished.
		 */
		protected void onPostExecute(Void result) {
			progress.setVisibility(View.GONE);
			if (Pois.size() > 0) {
				adapter = new PoisListAdapter(PoiListActivity.this, Pois);
				list.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Util.log("lista", "click");
						Intent i = new Intent();
						i.setClass(getApplicationContext(),
								PoiViewActivity.class);
						// Row position maps directly to the Pois list given to the adapter.
						i.putExtra("poi_id", Pois.get(position).getId());
						startActivity(i);
					}

				});
			} else {
				// An empty result clears the adapter and shows the alert view in place of the
				// list.
				list.setAdapter(null);
				findViewById(R.id.alert).setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mData.close();
	}

	@Override
	public void onResume() {
		super.onResume();
		backgroundDraw backgroundDrawTask;
		loadTrueLang();

		// Favorites reload on every resume; on first start this runs in addition to the load
		// started in onCreate.
		if (category.equals("favorites")) {
			Analytics.trackPageView("/favoritos");
			progress.setVisibility(View.VISIBLE);
			backgroundDrawTask = new backgroundDraw();
			backgroundDrawTask.execute(category);
		}
		if(category.equals("tosee")){
			Analytics.trackPageView("/que_ver");
		}
		
		if(category.equals("toeat")){
			Analytics.trackPageView("/donde_comer");
		}
		
		if(category.equals("tosleep")){
			Analytics.trackPageView("/donde_dormir");
		}
	}
}
