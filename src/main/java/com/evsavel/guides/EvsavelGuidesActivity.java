/*
 * Home screen of a guide app. It shows the guide title over background pictures that change every
 * six seconds, and offers buttons that open the other screens. It lets the user download the
 * guide's content bundle through a background service; that service's progress broadcasts arrive
 * at a receiver, which passes them to parseMessage to update the progress bar and the download
 * button. About four seconds after creation it fetches a banner. mData is opened in onCreate and
 * closed in onDestroy, and every other method relies on that window. onResume calls drawUI, which
 * reads the stored download status, sets the initial button state and starts the picture cycle.
 */
package com.evsavel.guides;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evsavel.api.EvsavelApi;
import com.evsavel.guides.helpers.DataHelper;
import com.evsavel.guides.helpers.IOHelper;
import com.evsavel.guides.objects.Banner;
import com.evsavel.guides.services.EvsavelGuidesService;
import com.evsavel.guides.util.Analytics;
import com.evsavel.guides.util.DrawableManager;
import com.evsavel.guides.util.Protocol;
import com.evsavel.guides.util.Util;
import com.evsavel.handlers.ExceptionHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class EvsavelGuidesActivity extends ActivityEvsavel {
	private DataHelper mData;
	private boolean continue_images = true;
	/**
	 * Counts picture swaps; the remainder of numPic divided by the picture count picks the next
	 * image, so with 3 pictures a value of 7 shows index 1.
	 */
	private int numPic = 0;
	private RefreshHandler mRedrawHandler;
	private IntentFilter downloadGuideFilter;
	private DownloadServiceReceiver receiver;
	private ViewGroup download_button;
	private TextView downloaded_text;
	private ProgressBar progre;
	private AlertDialog.Builder dialog;
	private ImageView download_icon;
	private TextView download_text;
	private DrawableManager imageLoader;
	/**
	 * True while the download button acts as a cancel button; startDownloadBundle branches on it
	 * to either start or stop the download.
	 */
	private Boolean downloading = false;
	SharedPreferences settings;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Installed before super.onCreate so that any uncaught exception during setup also reaches
		// this handler.
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());

		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);

		dialog = new AlertDialog.Builder(this);

		AppContext = getApplicationContext();
		mData = new DataHelper(this);
		// Stays open until onDestroy closes it and sets it to null; RefreshHandler checks for null
		// because a delayed slideshow message can still arrive after that.
		mData.open();

		mRedrawHandler = new RefreshHandler();

		// Private preferences file named after the package; here it holds only the
		// show_download_window flag.
		settings = getSharedPreferences(getPackageName()
				+ ".preferences", Context.MODE_PRIVATE);

		// Registered once per activity instance and unregistered in onDestroy, so broadcasts are
		// handled only while this screen exists.
		registerReceiver();

		Util.log("APP", getPackageName() + " -");

		Handler handler = new Handler();
		// Runs the banner request on an AsyncTask 4000 ms after creation, after onResume has
		// already run drawUI and created imageLoader.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				new getBanner().execute();
			}
		}, 4000);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Redrawing on every resume picks up download status changes made by the service while
		// this screen was hidden.
		loadTrueLang();
		drawUI();

		Analytics.trackPageView("/");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Any exception from unregistering is swallowed so that mData is still closed afterwards.
		try {
			unregisterReceiver(receiver);
			mRedrawHandler = null;
		} catch (Exception e) {
		}

		mData.close();
		mData = null;
		dialog = null;
	}

	// UI
	private void drawUI() {
		// The Handler passed here overrides nothing, so any message sent back to it is ignored.
		EvsavelApi.importInnaps(mData.getGuideId(),
				getString(R.string.LANG_ISO), new Handler() {
				});

		download_icon = (ImageView) findViewById(R.id.download_icon);
		download_text = (TextView) findViewById(R.id.download_content_text);
		downloaded_text = (TextView) findViewById(R.id.downloaded_text);

		TextView app_name = (TextView) findViewById(R.id.app_name);
		// The text size comes from a string resource; a value that is not numeric makes parseFloat
		// throw NumberFormatException.
		app_name.setTextSize(Float
				.parseFloat(getString(R.string.default_home_text_size)));
		app_name.setText(mData.getGuideTitle());

		TextView app_claim = (TextView) findViewById(R.id.app_claim);
		app_claim.setText(getString(R.string.app_claim));

		progre = (ProgressBar) findViewById(R.id.progress);
		download_button = (ViewGroup) findViewById(R.id.download_button);

		// The status string selects the layout; "offline" means the bundle is already stored
		// locally, which parseMessage also sets when a download finishes.
		download_status = mData.getDownloadStatus();
		Util.log("bundle", "DownloadStatus: " + download_status);

		if (download_status.equals("offline")) {
			Analytics.trackEvent("navigation", "open_app", "offline");

			download_button.setVisibility(ViewGroup.INVISIBLE);
			downloaded_text.setVisibility(TextView.INVISIBLE);
			progre.setVisibility(ProgressBar.INVISIBLE);
		} else {
			Analytics.trackEvent("navigation", "open_app", "online");

			download_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startDownloadBundle();
				}
			});

			// When the service is still running, the screen rejoins it: "unzip" shows the
			// finishing state, and "downloading" shows the cancel controls with downloading set to
			// true so that the next tap cancels.
			if (mData.isMyServiceRunning()) {
				if (download_status.equals("unzip")) {
					parseMessage("unzip", "", "bundle", mData.getGuideId());
				}

				if (download_status.equals("downloading")) {
					downloading = true;
					downloaded_text.setVisibility(TextView.VISIBLE);
					download_icon.setImageResource(R.drawable.cancel_download);
					download_text
							.setText(getString(R.string.cancel_download_content));
					progre.setVisibility(ProgressBar.VISIBLE);
				}

			} else {

				// The service is not running and no download has started yet, so the plain
				// download button is shown.
				if (download_status.equals("online")) {
					downloading = false;
					downloaded_text.setVisibility(TextView.VISIBLE);
					download_icon.setImageResource(R.drawable.icon_download);
					download_text.setText(getString(R.string.download_content));

					progre.setVisibility(ProgressBar.INVISIBLE);
					downloaded_text.setVisibility(TextView.INVISIBLE);

				}

				// The status says "downloading" but no service is running, so the download was
				// interrupted; a resume button is offered, and downloading stays false so that a
				// tap starts it again.
				if (download_status.equals("downloading")) {
					downloading = false;
					downloaded_text.setVisibility(TextView.VISIBLE);
					download_icon.setImageResource(R.drawable.icon_download);
					download_text.setText(getString(R.string.resume_download));

					progre.setVisibility(ProgressBar.INVISIBLE);
					downloaded_text.setVisibility(TextView.INVISIBLE);

				}

				// Restarts the service for an unzip that the service did not finish, then shows
				// the finishing state.
				if (download_status.equals("unzip")) {
					downloading = false;
					startDownloadBundle();
					parseMessage("unzip", "", "bundle", mData.getGuideId());
				}

				if (download_status.equals("offline")) {
					stopDownloadBundle();
				}

			}
		}

		// Must be created before updateUI, which loads the background pictures through it.
		imageLoader = new DrawableManager(this);

		// Starts the slideshow chain; each call schedules the next one through mRedrawHandler.
		updateUI(false);

		ViewGroup pois_button = (ViewGroup) findViewById(R.id.pois_button);
		pois_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(getApplicationContext(), PoisCategorySelectActivity.class);
				i.putExtra("selected_tab", 0);
				startActivity(i);
			}
		});

		ViewGroup gallery_button = (ViewGroup) findViewById(R.id.gallery_button);
		gallery_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent i = new Intent();
				i.setClass(getApplicationContext(), GalleryListActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);

				i.putExtra("selected_tab", 2);
				startActivity(i);

			}
		});

		ViewGroup map_button = (ViewGroup) findViewById(R.id.map_button);
		map_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent i = new Intent();

				File db = new File(mData.getTilesDirectory());

				// Opens the offline map only when the content is downloaded, there is no
				// connection, the tiles directory exists and external storage is mounted; in every
				// other case GMapActivity opens.
				if (download_status.equals("offline")
						&& !Protocol.checkInternet(EvsavelGuidesActivity.this)
						&& (db.exists())
						&& (Environment.getExternalStorageState()
								.equals(Environment.MEDIA_MOUNTED))) {
					i.setClass(getApplicationContext(),
							OfflineMapActivity.class);
				} else {
					i.setClass(getApplicationContext(), GMapActivity.class);
				}

				i.putExtra("selected_tab", 1);
				i.putExtra("poi_id", "");
				startActivity(i);
			}

		});

		ViewGroup info_button = (ViewGroup) findViewById(R.id.info_button);
		info_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(getApplicationContext(), InfoActivity.class);
				i.putExtra("selected_tab", 3);
				startActivity(i);
			}
		});

		ViewGroup inapps_button = (ViewGroup) findViewById(R.id.inapps_button);
		inapps_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(getApplicationContext(), InappListActivity.class);
				i.putExtra("selected_tab", 4);
				startActivity(i);
			}
		});
		
		ViewGroup favorites_button = (ViewGroup) findViewById(R.id.favorites_button);
		favorites_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.putExtra("category", "favorites");
				i.setClass(getApplicationContext(), PoiListActivity.class);
				startActivity(i);
			}
		});

		// The download offer is shown 2500 ms after drawUI. The Timer runs on its own thread, so
		// it posts the work to this Handler, which touches the views on the main thread.
		final Handler handler = new Handler();
		final Runnable doUpdateView = new Runnable() {
			@Override
			public void run() {
				boolean show_download_window = settings.getBoolean(
						"show_download_window", true);
				if (show_download_window) {
					final ViewGroup lay_download_content = (ViewGroup) findViewById(R.id.lay_download_content);
					lay_download_content.setVisibility(ViewGroup.VISIBLE);
					lay_download_content
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									lay_download_content
											.setVisibility(ViewGroup.GONE);
								}
							});

					Button ok_download_button = (Button) findViewById(R.id.ok_download_button);
					ok_download_button.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							startDownloadBundle();
							lay_download_content
									.setVisibility(ViewGroup.GONE);
						}
					});

					Button cancel_download_button = (Button) findViewById(R.id.cancel_download_button);
					cancel_download_button
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {

									// Declining stores the flag as false so that the offer never
									// appears again; startDownloadBundle stores the same value.
									SharedPreferences.Editor editor = settings
											.edit();
									editor.putBoolean("show_download_window",
											false);
									editor.commit();

									lay_download_content
											.setVisibility(ViewGroup.GONE);
								}
							});
				}
			}
		};

		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				handler.post(doUpdateView);
				// Cancelling after the single run ends the Timer's thread.
				timer.cancel();
			}
		}, 2500);

	}

	private void registerReceiver() {
		downloadGuideFilter = new IntentFilter(EvsavelGuidesService.GUIDES_DOWNLOAD_UPDATE);
		receiver = new DownloadServiceReceiver();
		// On API 33 and above the receiver is registered as not exported, so broadcasts from other
		// apps do not reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(receiver, downloadGuideFilter, RECEIVER_NOT_EXPORTED);
		else registerReceiver(receiver, downloadGuideFilter);
	}

	// UI//
	private void updateUI(boolean start) {
		// Passing true re-enables the cycle; every call here passes false.
		if (start)
			continue_images = true;

		// The list is read again on every cycle; an empty list makes the modulo below throw
		// ArithmeticException.
		ArrayList<String> pics = mData.getHomePictures();

		if (continue_images) {
			// Schedules the next swap first. sleep removes any pending message 0, so repeated
			// calls from each onResume leave only one redraw pending instead of stacking up
			// cycles.
			mRedrawHandler.sleep(6000);

			int to_show = numPic % pics.size();

			ImageView img = (ImageView) findViewById(R.id.background_image);
			// Pictures are loaded from the app's assets under the "imagenes/" folder.
			img.setImageBitmap(imageLoader.fetchImageFromAsset("imagenes/"
					+ pics.get(to_show)));
			imageTransition();

			numPic++;
		}
	}

	private void imageTransition() {
		AnimationSet animSet = new AnimationSet(false);

		// Fades from 60% to full opacity over 1400 ms, and fill-after keeps the image fully opaque
		// when the fade ends.
		Animation anim = new AlphaAnimation(0.6f, 1.0f);
		anim.setFillEnabled(true);
		anim.setFillAfter(true);
		anim.setDuration(1400);
		animSet.addAnimation(anim);
		animSet.setRepeatCount(1);
		animSet.setFillAfter(true);
		ImageView img = (ImageView) findViewById(R.id.background_image);
		// The previous fade is cleared so that the new set replaces it rather than competing with
		// it.
		img.clearAnimation();
		img.setAnimation(animSet);
		animSet.start();
	}

	/**
	 * Acts as a toggle. It needs a connection and a mounted SD card and shows an error dialog
	 * otherwise; if a download is already running, it cancels it through stopDownloadBundle.
	 */
	private void startDownloadBundle() {
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("show_download_window", false);
		editor.commit();

		Analytics.trackEvent("navigation", "download_bundle", "start");

		if (Protocol.checkInternet(EvsavelGuidesActivity.this)) {
			IOHelper IO = new IOHelper(this);
			if (IO.checkIfSdcardIsMounted()) {
				downloaded_text.setText(getString(R.string.connecting));

				if (!downloading) {
					mData.changeDownloadStatus("downloading");
					downloading = true;
					downloaded_text.setVisibility(TextView.VISIBLE);
					progre.setProgress(0);
					download_icon
							.setImageResource(R.drawable.cancel_download);
					download_text
							.setText(getString(R.string.cancel_download_content));
					progre.setVisibility(ProgressBar.VISIBLE);
					progre.setProgress(0);

					// Checked so that resuming an interrupted download does not start a second
					// service instance.
					if (!mData.isMyServiceRunning()) {
						startService();
					}
				} else {
					stopDownloadBundle();
				}
			} else {
				dialog.setTitle(getString(R.string.oops));
				dialog.setPositiveButton("ok", null);
				dialog.setMessage(getString(R.string.sdcard_not_mounted));
				dialog.show();
			}
		} else {
			dialog.setTitle(getString(R.string.oops));
			dialog.setPositiveButton("ok", null);
			dialog.setMessage(getString(R.string.oops_msg));
			dialog.show();
		}

	}

	/**
	 * Resets the controls to the resume state, stops the service and clears downloading, so that
	 * the next tap starts the download again.
	 */
	public void stopDownloadBundle() {
		Analytics.trackEvent("navigation", "download_bundle", "stop");

		download_icon.setImageResource(R.drawable.icon_download);
		download_text.setText(getString(R.string.resume_download));

		progre.setProgress(0);
		progre.setVisibility(ProgressBar.INVISIBLE);
		downloaded_text.setVisibility(TextView.INVISIBLE);

		stopService();
		downloading = false;
	}

	// PARSE DOWNLOAD MESSAGE//
	private void parseMessage(String type, String message, String object_type,
			String object_id) {
		// Broadcasts about other object types, or about another guide id, are ignored.
		if (object_type.equals("bundle")
				&& object_id.equals(mData.getGuideId())) {
			if (type.equals("starting"))
				downloaded_text.setText(getString(R.string.connecting));
			if (type.equals("progress")) {
				downloaded_text.setText(message + getString(R.string.downloaded));
				// message must be an integer percentage: "42" shows 42 followed by the downloaded
				// text and sets the bar to 42. A non-numeric value throws NumberFormatException,
				// and "100" moves straight into the unzip state.
				progre.setProgress(Integer.parseInt(message));
				if (message.equals("100")) {
					parseMessage("unzip", "", object_type, object_id);
				}
			}
			if (type.equals("unzip")) {
				downloaded_text.setVisibility(TextView.VISIBLE);
				progre.setVisibility(ProgressBar.VISIBLE);
				downloaded_text.setText(getString(R.string.finishing_download));
				progre.setProgress(100);
				download_button.setVisibility(ViewGroup.INVISIBLE);
			}

			if (type.equals("finish")) {
				downloaded_text.setVisibility(TextView.INVISIBLE);
				progre.setVisibility(ProgressBar.INVISIBLE);

				download_button.setVisibility(ViewGroup.INVISIBLE);
				// Updates the status in memory so that the map button sees the content as
				// downloaded without rereading it.
				download_status = "offline";
				Analytics.trackEvent("navigation", "download_bundle",
						"completed");
			}

			if (type.equals("error")) {
				Analytics.trackEvent("navigation", "download_bundle",
						"cancelled");
				stopDownloadBundle();
				// An error with an empty message only resets the controls; a non-empty message is
				// also shown in a dialog.
				if (message.length() > 0) {
					dialog.setTitle(getString(R.string.oops));
					dialog.setPositiveButton("ok", null);
					dialog.setMessage(message);
					dialog.show();
				}
				
			}
		}
	}

	public class DownloadServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// An extra that is absent comes back as null; a null object_type would throw when
			// parseMessage compares it.
			String type = intent.getStringExtra("type");
			String msg = intent.getStringExtra("message");
			String object_type = intent.getStringExtra("object_type");
			String object_id = intent.getStringExtra("object_id");
			Util.log("broadcast", type + " - " + msg + " - " + object_type
					+ " - " + object_id);
			parseMessage(type, msg, object_type, object_id);
		}
	}

	/**
	 * Drives the slideshow: every message 0 triggers another updateUI, which schedules the next
	 * message.
	 */
	class RefreshHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {

			if (mData != null)
				updateUI(false);

		}

		public void sleep(long delayMillis) {
			this.removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delayMillis);
		}
	};
	
	
	private class getBanner extends AsyncTask<Void, Void, Banner> {

		@Override
		protected Banner doInBackground(Void... params) {
			// Runs the network request off the main thread; the result is handed to onPostExecute
			// on the main thread.
			Banner banner = EvsavelApi.getAds(getPackageName(), getString(R.string.LANG_ISO), EvsavelGuidesActivity.this);

				Util.log("BANNER", "BG Color: " + banner.getBackgroundColor());
			
			return banner;
		}

		@Override
		protected void onPostExecute(final Banner banner) { 
			final ViewGroup lay_ads = (ViewGroup) findViewById(R.id.lay_ads);
			final ImageView image_banner  = (ImageView) findViewById(R.id.banner);
			ImageView banner_close = (ImageView) findViewById(R.id.banner_close);

			
			// Falls back to high density when the density lookup throws.
			double screen_density=DisplayMetrics.DENSITY_HIGH;
			try {
				screen_density = mData.getScreenDensity(EvsavelGuidesActivity.this);
			} catch (Exception e) {
			}
			String background_image = "";
			String close_image = "";
			
			// Picks the asset bucket one step above the screen density: 120 uses the MDPI assets,
			// 160 uses HDPI and 240 uses XHDPI.
			if (screen_density <= DisplayMetrics.DENSITY_LOW) {
				background_image = banner.getDrawableMDPI();
				close_image = banner.getCloseMDPI();
			} else if (screen_density <= DisplayMetrics.DENSITY_MEDIUM) {
				background_image = banner.getDrawableHDPI();
				close_image = banner.getCloseHDPI();
			} else if (screen_density > DisplayMetrics.DENSITY_MEDIUM) {
				background_image = banner.getDrawableXHDPI();
				close_image = banner.getCloseXHDPI();
			}
			
			Util.log("BANNER", "Screen Density " + screen_density);
			Util.log("BANNER", "BG Image " + background_image);
			Util.log("BANNER", "Close Image " + close_image);
			
			
			// The banner is shown only when the flag is 1, the end date passes
			// Util.validCampaignDate and an image exists for the chosen density. With the flag at
			// 1 but an invalid date, the layout's visibility is left untouched.
			if (banner.getHaveBanner() == 1) {
				if ((Util.validCampaignDate(banner.getDateEnd()))) {
					Util.log("BANNER", "Valid dates");
					if (!background_image.equals("")) {
						Util.log("BANNER", "Have image");
						
						// Color.parseColor throws IllegalArgumentException for a color string it
						// cannot parse.
						lay_ads.setBackgroundColor(Color.parseColor(banner.getBackgroundColor()));
						
						image_banner.setBackgroundDrawable(imageLoader.fetchDrawable(background_image));
						banner_close.setBackgroundDrawable(imageLoader.fetchDrawable(close_image));
						lay_ads.setVisibility(ViewGroup.VISIBLE);

						lay_ads.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Util.log("BANNER","click lay");
								// A tap opens the action URL only when it is non-empty and a
								// connection is available, then hides the banner.
								if (!banner.getActionUrl().equals("")) {

									if (Protocol
											.checkInternet(EvsavelGuidesActivity.this)) {
										String url = banner.getActionUrl();
										if (!url.startsWith("http://")
												&& !url.startsWith("https://"))
											url = "http://" + url;
										Intent browserIntent = new Intent(
												Intent.ACTION_VIEW, Uri
														.parse(url));
										startActivity(browserIntent);
										lay_ads.setVisibility(ViewGroup.INVISIBLE);
									}
								}

							}
						});

						banner_close
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										Util.log("BANNER","click close");
										// Closing only hides the layout; the banner is fetched
										// again the next time this activity is created.
										lay_ads.setVisibility(ViewGroup.INVISIBLE);

									}
								});
					}
				}
			}else{
				lay_ads.setVisibility(ViewGroup.INVISIBLE);
			}
		}

		

	}
}
