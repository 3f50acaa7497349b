/*
 * Robolectric tests of the POI screens: category selection with its counts, category and favorites
 * lists, the POI detail and its actions, the booking and video web pages, and the info page. Each
 * test starts from Device.installed and builds activities directly, reading the intents they start
 * from the shadow application with next instead of launching the targets. Lists are built through
 * list, which waits on Device.idleTasks before returning so that their rows can be read. Tests
 * change the database through DataHelper and the online state through Device, and later assertions
 * in the same test depend on those changes.
 */
package com.evsavel.guides;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.evsavel.guides.helpers.DataHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PoiTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = Device.installed();
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Removes and returns the oldest started intent not yet read, or null when none was started,
	 * so each call matches one earlier click.
	 */
	private Intent next() {
		return shadowOf(app).getNextStartedActivity();
	}

	private static Intent with(String key, String value) {
		return new Intent().putExtra(key, value);
	}

	/**
	 * idleTasks(10000) runs before the list is returned, so work started during setup has finished
	 * when the adapter is read.
	 */
	private PoiListActivity list(String category) {
		PoiListActivity list = Robolectric.buildActivity(PoiListActivity.class, with("category", category)).setup().get();
		Device.idleTasks(10000);
		return list;
	}

	/**
	 * from may be null; the plain detail tests pass null so that the screen behaves as if it was
	 * not opened from the map.
	 */
	private PoiViewActivity poi(String id, String from) {
		return Robolectric.buildActivity(PoiViewActivity.class, with("poi_id", id).putExtra("from", from)).setup().get();
	}

	@Test
	public void categoriesShowTheirCountsAndOpenTheirList() {
		DataHelper data = new DataHelper(app).open();
		// Deleting every tosleep POI hides the sleep button, while the see and eat counts stay at
		// 3 and 2.
		data.exec("DELETE FROM pois WHERE category='tosleep'");
		data.close();
		ActivityController<PoisCategorySelectActivity> c = Robolectric.buildActivity(PoisCategorySelectActivity.class).setup();
		PoisCategorySelectActivity cats = c.get();
		assertEquals("3 pois", text(cats, R.id.btn_ver_number));
		assertEquals("2 pois", text(cats, R.id.btn_comer_number));
		assertEquals(View.GONE, cats.findViewById(R.id.btn_dormir_btn).getVisibility());
		assertEquals("0 pois", text(cats, R.id.btn_fav_number));

		cats.findViewById(R.id.btn_comer).performClick();
		assertEquals("toeat", next().getStringExtra("category"));
		data = new DataHelper(app).open();
		data.setFavoritePoi("1");
		data.close();
		// The favorite count is read again on resume, so "0 pois" becomes "1 pois" only after
		// pause and resume.
		c.pause().resume();
		assertEquals("1 pois", text(cats, R.id.btn_fav_number));
	}

	@Test
	public void aCategoryListsItsPoisAndOpensOne() {
		PoiListActivity list = list("tosee");
		ListView rows = list.findViewById(R.id.list);
		assertEquals(3, rows.getAdapter().getCount());
		// getView with a null convertView inflates the first row; the second call passes that row
		// back as convertView, so the checks show that a recycled row is reset. For example,
		// selection_ribbon is VISIBLE for the first POI and INVISIBLE for the second.
		View first = rows.getAdapter().getView(0, null, rows);
		assertEquals("Guggenheim Museum", ((TextView) first.findViewById(R.id.poi_name)).getText().toString());
		assertEquals("2", ((TextView) first.findViewById(R.id.cant_experiences)).getText().toString());
		assertEquals(View.VISIBLE, first.findViewById(R.id.selection_ribbon).getVisibility());
		assertEquals(View.INVISIBLE, first.findViewById(R.id.from_inapp).getVisibility());
		View second = rows.getAdapter().getView(1, first, rows);
		assertEquals("Old Town of Vitoria", ((TextView) second.findViewById(R.id.poi_name)).getText().toString());
		assertEquals(View.INVISIBLE, second.findViewById(R.id.selection_ribbon).getVisibility());
		assertEquals(View.GONE, list.findViewById(R.id.alert).getVisibility());

		// Clicking position 1 opens the second row, POI 2.
		shadowOf(rows).performItemClick(1);
		Intent open = next();
		assertEquals(PoiViewActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("2", open.getStringExtra("poi_id"));
	}

	@Test
	public void favoritesListOnlyFavoritesAndAnEmptyListShowsTheAlert() {
		// The empty favorites list shows the alert. POI 4 is then marked through the detail
		// button, whose background pixel changes to 0xFF2E8B3A.
		assertEquals(View.VISIBLE, list("favorites").findViewById(R.id.alert).getVisibility());
		PoiViewActivity detail = poi("4", null);
		detail.findViewById(R.id.favorite_button).performClick();
		assertEquals(0xFF2E8B3A, ((BitmapDrawable) detail.findViewById(R.id.favorite_button).getBackground()).getBitmap().getPixel(1, 1));
		// A list built after the change holds POI 4 only.
		ActivityController<PoiListActivity> favorites = Robolectric.buildActivity(PoiListActivity.class, with("category", "favorites")).setup();
		Device.idleTasks(10000);
		ListView rows = favorites.get().findViewById(R.id.list);
		assertEquals(1, rows.getAdapter().getCount());
		assertEquals("Bar Txepetxa", ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.poi_name)).getText().toString());

		// a second tap, on a new screen, removes it; back on the list, it is gone
		detail = poi("4", null);
		detail.findViewById(R.id.favorite_button).performClick();
		assertEquals(0xFF9E9E9E, ((BitmapDrawable) detail.findViewById(R.id.favorite_button).getBackground()).getBitmap().getPixel(1, 1));
		// rows is still the view from before; resume reloads the list, so its count drops to 0 and
		// the alert shows again.
		favorites.pause().resume();
		Device.idleTasks(10000);
		assertEquals(View.VISIBLE, favorites.get().findViewById(R.id.alert).getVisibility());
		assertEquals(0, rows.getCount());
	}

	@Test
	public void aPoiShowsItsDataAndActions() {
		PoiViewActivity detail = poi("4", null);
		assertEquals("Bar Txepetxa", text(detail, R.id.poi_name));
		assertEquals("Pintxos bar", text(detail, R.id.category));
		assertEquals("1 picture", text(detail, R.id.cant_pictures_text));
		assertEquals(detail.getString(R.string.call), text(detail, R.id.call_action));
		assertEquals(View.GONE, detail.findViewById(R.id.selection_ribbon).getVisibility());
		TextView experience = ((android.view.ViewGroup) detail.findViewById(R.id.experiences_container)).getChildAt(0).findViewById(R.id.experience_title);
		assertEquals("Best gilda", experience.getText().toString());

		// The phone number goes into the tel: URI unchanged, spaces included. ACTION_DIAL only
		// opens the dialer, so no call permission is involved.
		detail.findViewById(R.id.phone_action).performClick();
		Intent dial = next();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+34 943 422 227", dial.getDataString());
		detail.findViewById(R.id.photos_button).performClick();
		Intent photos = next();
		assertEquals("poi", photos.getStringExtra("from"));
		assertEquals("4", photos.getStringExtra("poi_id"));
		detail.findViewById(R.id.map_button).performClick();
		Intent map = next();
		assertEquals(GMapActivity.class.getName(), map.getComponent().getClassName());
		assertEquals("4", map.getStringExtra("poi_id"));

		// Opened with from=map, the map button finishes this screen instead of starting another
		// GMapActivity.
		PoiViewActivity fromMap = poi("4", "map");
		fromMap.findViewById(R.id.map_button).performClick();
		assertTrue(fromMap.isFinishing());
	}

	@Test
	public void bookingAndVideoOpenTheirPagesOnlyOnline() {
		// POI 1 has a video and a booking link: the booking opens ReservationWebViewActivity, and
		// the video opens WebViewActivity with a player URL.
		PoiViewActivity selection = poi("1", null);
		assertEquals("2 pictures", text(selection, R.id.cant_pictures_text));
		assertEquals(View.VISIBLE, selection.findViewById(R.id.play_video).getVisibility());
		selection.findViewById(R.id.url_button).performClick();
		Intent booking = next();
		assertEquals(ReservationWebViewActivity.class.getName(), booking.getComponent().getClassName());
		selection.findViewById(R.id.image_action).performClick();
		Intent video = next();
		assertEquals(WebViewActivity.class.getName(), video.getComponent().getClassName());
		assertTrue(video.getStringExtra("url").startsWith("http://player.vimeo.com/video/22439234?"));

		// Each started intent is fed to its activity to check the URL it loads; the booking page
		// points at the local server on port 8765.
		WebView page = Robolectric.buildActivity(ReservationWebViewActivity.class, booking).setup().get().findViewById(R.id.web_view);
		assertEquals("http://localhost:8765/book/guggenheim", shadowOf(page).getLastLoadedUrl());
		page = Robolectric.buildActivity(WebViewActivity.class, video).setup().get().findViewById(R.id.web_view);
		assertEquals(video.getStringExtra("url"), shadowOf(page).getLastLoadedUrl());

		// Offline, the url button of POI 5 starts nothing and shows the check_internet alert
		// instead.
		Device.setOnline(false);
		poi("5", null).findViewById(R.id.url_button).performClick();
		assertNull(next());
		assertEquals(app.getString(R.string.check_internet), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void infoShowsTheGuideHtmlWithItsPlaceholdersFilled() {
		InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
		WebView page = info.findViewById(R.id.web_view);
		String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
		assertEquals("file:///android_asset/", shadowOf(page).getLastLoadDataWithBaseURL().baseUrl);
		assertTrue(html, html.contains("<img src=\"imagenes_info/info_header.jpg\" />"));
		assertTrue(html, html.contains("<h2>Location</h2>"));
		assertTrue(html, html.endsWith(info.getString(R.string.extra_info_html)));
	}
}
