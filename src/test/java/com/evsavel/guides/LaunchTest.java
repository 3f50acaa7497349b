/*
 * Robolectric tests of the InitActivity launch screen. A first run is expected to start
 * EvsavelGuidesActivity, log an analytics event, set per-language preference flags and leave a
 * guide database that DataHelper can read and write; a second launch must keep that data. The
 * other test calls loadTrueLang with the default Locale set to a language whose database flag is
 * first absent and then present. Both tests read the preferences through prefs, which opens the
 * file named after the package name plus ".preferences".
 */
package com.evsavel.guides;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.evsavel.guides.helpers.DataHelper;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	private SharedPreferences prefs(Context c) {
		return c.getSharedPreferences(c.getPackageName() + ".preferences", 0);
	}

	@Test
	public void firstRunCopiesAndIndexesTheGuideThenOpensTheHome() throws Exception {
		Device.startServer();
		Context app = RuntimeEnvironment.getApplication();
		// AppContext is a static field, so a value left by an earlier test would still be set
		// here; it is cleared before the launch.
		ActivityEvsavel.AppContext = null;
		Robolectric.buildActivity(InitActivity.class).setup();
		// The 10000 argument bounds the wait until the home screen is started, which happens only
		// after the first-run work is done.
		Intent home = Device.nextActivity(10000);
		assertEquals(EvsavelGuidesActivity.class.getName(), home.getComponent().getClassName());
		// Hits are read back from the tag the analytics stub logs under. Its format is account,
		// "event", category, action, so the expected text means category navigation-en with action
		// uniques.
		String hits = ShadowLog.getLogsForTag("GoogleAnalyticsTracker").toString();
		assertTrue(hits, hits.contains("event navigation-en uniques"));
		// The defaults are the opposite of the expected values, so a missing key fails the
		// assertion instead of passing by default.
		assertTrue(prefs(app).getBoolean("database_en", false));
		assertFalse(prefs(app).getBoolean("first_execution", true));

		DataHelper data = new DataHelper(app).open();
		assertEquals("Euskadi", data.getGuideTitle());
		assertEquals("online", data.getDownloadStatus());
		assertEquals("2", data.getPoi("1").getCantExperiences());
		assertEquals("2", data.getPoi("1").getCantPictures());
		assertEquals("0", data.getFavoritesCount());
		// Marking POI 4 as a favorite leaves a marker that would be lost if the next launch
		// rebuilt the database.
		data.setFavoritePoi("4");
		data.close();

		// a later launch keeps the data
		Robolectric.buildActivity(InitActivity.class).setup();
		// The returned intent is not checked; this call only waits for the second launch to finish
		// before the database is read.
		Device.nextActivity(10000);
		data = new DataHelper(app).open();
		assertTrue(data.getIsFavorite("4"));
		data.close();
	}

	@Test
	public void aLanguageWithoutDatabaseFallsBackToOneThatHasIt() throws Exception {
		Context app = Device.installed();
		// With "eu" as the default and no database_eu flag, loadTrueLang falls back to "en" in
		// both the resources' configuration and the JVM default.
		Locale.setDefault(new Locale("eu"));
		InitActivity screen = Robolectric.buildActivity(InitActivity.class).create().get();
		screen.loadTrueLang();
		assertEquals("en", screen.getResources().getConfiguration().locale.getLanguage());
		assertEquals("en", Locale.getDefault().getLanguage());

		// commit writes synchronously, so the next loadTrueLang sees the flag and keeps "eu".
		prefs(app).edit().putBoolean("database_eu", true).commit();
		Locale.setDefault(new Locale("eu"));
		screen.loadTrueLang();
		assertEquals("eu", Locale.getDefault().getLanguage());
		// Locale.setDefault affects the whole JVM, so US is restored for the tests that follow.
		Locale.setDefault(Locale.US);
	}
}
