/*
 * Checks the home screen's banner: how it is fetched, stored, shown, opened, counted while offline
 * and hidden once expired. Each test opens a fresh home through bannerOfNewHome. That helper moves
 * the main looper's clock past the banner's delayed request and waits for the background work. The
 * test then checks the lay_ads view, the banner that DataHelper stored, and GuideServer's
 * bannerViews counter.
 */
package com.evsavel.guides;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;

import com.evsavel.guides.helpers.DataHelper;
import com.evsavel.guides.objects.Banner;
import com.evsavel.stubserver.GuideServer;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BannerTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = Device.installed();
	}

	/** Opens the home and lets the banner request of 4 s later finish. */
	private View bannerOfNewHome() {
		EvsavelGuidesActivity home = Robolectric.buildActivity(EvsavelGuidesActivity.class).setup().get();
		// idleFor advances the paused main looper's clock by 4 s so the delayed banner request is
		// posted. idleTasks then waits up to 10 s of real time for its background task and runs
		// what it posts back.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		Device.idleTasks(10000);
		return home.findViewById(R.id.lay_ads);
	}

	/**
	 * Opens a fresh DataHelper for each read, so every assertion sees what the app last wrote.
	 */
	private Banner stored() {
		DataHelper data = new DataHelper(app).open();
		Banner b = data.getBanner();
		data.close();
		return b;
	}

	@Test
	public void theBannerIsFetchedStoredShownAndOpensItsPage() {
		// bannerViews lives as long as the server, which is shared by every test of the run, so
		// only the rise from this baseline is checked.
		int views = GuideServer.bannerViews.get();
		View ads = bannerOfNewHome();
		assertEquals(View.VISIBLE, ads.getVisibility());
		assertEquals(0xFFFDD835, ((ColorDrawable) ads.getBackground()).getColor());
		assertEquals("2099-12-31 23:59:59", stored().getDateEnd());
		assertEquals(views + 1, GuideServer.bannerViews.get());

		ads.performClick();
		Intent browser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.euskadi.eus/en", browser.getDataString());
		assertEquals(View.INVISIBLE, ads.getVisibility());
	}

	@Test
	public void offlineTheStoredBannerCountsItsViewsAndSendsThemLater() {
		// The first, online home stores the banner. The next two homes open offline, each shows
		// the stored banner and counts one view, giving 2. Back online, the fourth home sends
		// those 2 plus its own view, so the server sees 3 more and the stored count returns to 0.
		bannerOfNewHome();
		Device.setOnline(false);
		View offline = bannerOfNewHome();
		assertEquals(View.VISIBLE, offline.getVisibility());
		offline.getRootView().findViewById(R.id.banner_close).performClick();
		assertEquals(View.INVISIBLE, offline.getVisibility());
		bannerOfNewHome();
		assertEquals(2, stored().getOfflineViews());

		int views = GuideServer.bannerViews.get();
		Device.setOnline(true);
		assertEquals(View.VISIBLE, bannerOfNewHome().getVisibility());
		assertEquals(0, stored().getOfflineViews());
		assertEquals(views + 3, GuideServer.bannerViews.get());
	}

	@Test
	public void anExpiredBannerStaysHidden() {
		// A banner whose end date has passed is written straight into the database. Offline, the
		// home still counts the view (1) but keeps the banner hidden.
		Banner old = new Banner();
		old.setDateEnd("2020-01-01 00:00:00");
		old.setDrawableHDPI("http://localhost:8765/bundles/media/banner_hdpi.png");
		old.setBackgroundColor("#FDD835");
		DataHelper data = new DataHelper(app).open();
		data.setBanner(old);
		data.close();
		Device.setOnline(false);
		View ads = bannerOfNewHome();
		assertEquals(1, stored().getOfflineViews());
		assertEquals(View.INVISIBLE, ads.getVisibility());
	}
}
