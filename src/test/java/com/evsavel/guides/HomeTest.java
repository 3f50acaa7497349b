/*
 * Covers the home screen. It checks the guide's name and claim, the timed background change, which
 * activity and extra each button opens, the in-app import, the map choice when offline, and the
 * download window. It also checks the language that Analytics hits carry and that Analytics calls
 * do not throw without a context. Each test starts from Device.installed() and reads started
 * activities from the application's shadow queue.
 */
package com.evsavel.guides;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsavel.guides.helpers.DataHelper;
import com.evsavel.guides.services.EvsavelGuidesService;
import com.evsavel.guides.util.Analytics;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = Device.installed();
	}

	/**
	 * The extra is compared with equals, so its type counts: Integer 0 does not match the string
	 * "0". The started intent is taken off the queue.
	 */
	private String opens(EvsavelGuidesActivity home, int button, String extra, Object value) {
		home.findViewById(button).performClick();
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(value, i.getExtras().get(extra));
		return i.getComponent().getClassName();
	}

	private static int pixel(ImageView v) {
		return ((BitmapDrawable) v.getDrawable()).getBitmap().getPixel(5, 5);
	}

	@Test
	public void homeShowsTheGuideAndOpensEachScreen() throws Exception {
		EvsavelGuidesActivity home = Robolectric.buildActivity(EvsavelGuidesActivity.class).setup().get();
		TextView name = home.findViewById(R.id.app_name);
		assertEquals("Euskadi", name.getText().toString());
		assertEquals(30f, name.getTextSize(), 0.01);
		assertEquals(home.getString(R.string.app_claim), ((TextView) home.findViewById(R.id.app_claim)).getText().toString());

		ImageView background = home.findViewById(R.id.background_image);
		assertEquals(0xFF2E7D32, pixel(background));
		// Six seconds of looper time moves the home's background to its next image.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertEquals(0xFF1565C0, pixel(background));

		assertEquals(PoisCategorySelectActivity.class.getName(), opens(home, R.id.pois_button, "selected_tab", 0));
		assertEquals(GalleryListActivity.class.getName(), opens(home, R.id.gallery_button, "selected_tab", 2));
		// Online with no downloaded tiles, the map opens with an empty poi_id.
		assertEquals(GMapActivity.class.getName(), opens(home, R.id.map_button, "poi_id", ""));
		assertEquals(InfoActivity.class.getName(), opens(home, R.id.info_button, "selected_tab", 3));
		assertEquals(InappListActivity.class.getName(), opens(home, R.id.inapps_button, "selected_tab", 4));
		assertEquals(PoiListActivity.class.getName(), opens(home, R.id.favorites_button, "category", "favorites"));

		// the in-apps of the guide are imported from the server
		Device.idleUntil(() -> {
			DataHelper data = new DataHelper(app).open();
			int n = data.getInapps("").size();
			data.close();
			return n == 2;
		}, 10000);
	}

	@Test
	public void offlineWithTheTilesTheMapIsTheOfflineOne() throws Exception {
		DataHelper data = new DataHelper(app).open();
		data.changeDownloadStatus("offline");
		// An empty file is enough, since the home only checks whether the tiles file exists.
		assertTrue(new File(data.getTilesDirectory()).createNewFile());
		data.close();
		EvsavelGuidesActivity home = Robolectric.buildActivity(EvsavelGuidesActivity.class).setup().get();
		assertEquals(View.INVISIBLE, home.findViewById(R.id.download_button).getVisibility());
		assertEquals(GMapActivity.class.getName(), opens(home, R.id.map_button, "selected_tab", 1));
		Device.setOnline(false);
		// The same button opens the offline map only when there is no network.
		assertEquals(OfflineMapActivity.class.getName(), opens(home, R.id.map_button, "selected_tab", 1));
	}

	@Test
	public void theDownloadWindowShowsUntilCancelledAndOkStartsTheDownload() throws Exception {
		EvsavelGuidesActivity home = Robolectric.buildActivity(EvsavelGuidesActivity.class).setup().get();
		View window = home.findViewById(R.id.lay_download_content);
		assertEquals(View.GONE, window.getVisibility());
		// The window starts GONE and appears after a delay, so the test waits up to 5 s of real
		// time.
		Device.idleUntil(() -> window.getVisibility() == View.VISIBLE, 5000);
		home.findViewById(R.id.cancel_download_button).performClick();
		assertEquals(View.GONE, window.getVisibility());
		// Cancelling stores false under show_download_window, so later homes skip the window.
		assertFalse(app.getSharedPreferences(app.getPackageName() + ".preferences", 0).getBoolean("show_download_window", true));

		// commit writes at once, so the next home reads true.
		app.getSharedPreferences(app.getPackageName() + ".preferences", 0).edit().putBoolean("show_download_window", true).commit();
		home = Robolectric.buildActivity(EvsavelGuidesActivity.class).setup().get();
		View window2 = home.findViewById(R.id.lay_download_content);
		Device.idleUntil(() -> window2.getVisibility() == View.VISIBLE, 5000);
		home.findViewById(R.id.ok_download_button).performClick();
		assertEquals(View.GONE, window2.getVisibility());
		assertEquals(EvsavelGuidesService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		DataHelper data = new DataHelper(app).open();
		assertEquals("downloading", data.getDownloadStatus());
		data.close();
		// Once the download has started, the window's text offers to cancel.
		assertEquals(home.getString(R.string.cancel_download_content), ((TextView) home.findViewById(R.id.download_content_text)).getText().toString());
	}

	@Test
	public void analyticsHitsCarryTheLanguageAndFailuresStayQuiet() {
		Analytics.trackPageView("/galeria");
		Analytics.trackEvent("pois", "favorite", "add");
		String hits = ShadowLog.getLogsForTag("GoogleAnalyticsTracker").toString();
		// The language code is put into the page path and added to the event category. The event
		// value shows as -1.
		assertTrue(hits, hits.contains("pageview /en/galeria"));
		assertTrue(hits, hits.contains("event pois-en favorite add -1"));

		// With both statics cleared, the calls below must not throw. The test has no assertions
		// after them.
		ActivityEvsavel.AppContext = null;
		ActivityEvsavel.tracker = null;
		Analytics.trackPageView("/galeria");
		Analytics.trackEvent("pois", "favorite", "add");
	}
}
