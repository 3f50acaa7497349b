/*
 * Covers in-apps, the extra packs of POIs. setUp imports the guide's two in-apps through a first
 * list screen, then destroys that screen. The tests check the list of free in-apps, progress
 * broadcasts, filling from the server, partial parsing, the download from the in-app screen and
 * the refusals. The download merges the in-app's POIs, pictures and experience counts into the
 * guide's tables, checked through DataHelper.
 */
package com.evsavel.guides;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evsavel.guides.helpers.DataHelper;
import com.evsavel.guides.objects.Inapp;
import com.evsavel.guides.services.EvsavelGuidesService;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InappTest {
	private Application app;
	private DataHelper data;

	@Before
	public void setUp() throws Exception {
		app = Device.installed();
		data = new DataHelper(app).open();
		// the list screen imports the guide's in-apps from the server
		ActivityController<InappListActivity> first = Robolectric.buildActivity(InappListActivity.class).setup();
		// The import is asynchronous, so the test polls until both rows are stored. The first
		// screen is then destroyed so its receiver does not stay registered.
		Device.idleUntil(() -> data.getInapps("").size() == 2, 10000);
		first.pause().stop().destroy();
	}

	private static Intent progress(String percent) {
		// Builds the update broadcast that the service sends while in-app 101 downloads, with the
		// percent as a string.
		return new Intent(EvsavelGuidesService.GUIDES_DOWNLOAD_UPDATE).putExtra("type", "progress").putExtra("message", percent)
				.putExtra("object_type", "inapp").putExtra("object_id", "101");
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void theListShowsTheFreeInappsAndTheirProgress() {
		InappListActivity screen = Robolectric.buildActivity(InappListActivity.class).setup().get();
		ListView list = screen.findViewById(R.id.list);
		// Two in-apps are stored but only one row is shown, as the list holds only free in-apps.
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Pintxos of Donostia", text(row, R.id.app_title));
		assertEquals("3", text(row, R.id.poi_number));

		app.sendBroadcast(progress("40"));
		Device.idleTasks(1000);
		// The receiver updates the row that is laid out in the list, so the bar is read from the
		// list's child, not from a new adapter view.
		assertEquals(40, ((ProgressBar) list.getChildAt(0).findViewById(R.id.progress_bar)).getProgress());

		shadowOf(list).performItemClick(0);
		assertEquals("101", shadowOf(app).getNextStartedActivity().getStringExtra("inapp_id"));
	}

	@Test
	public void withoutFreeInappsTheListShowsTheAlert() {
		// With nothing free to show, the alert appears, and a progress broadcast for a row that
		// does not exist must not throw.
		data.exec("UPDATE inapps SET is_free='false', status='downloaded'");
		InappListActivity screen = Robolectric.buildActivity(InappListActivity.class).setup().get();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.alert).getVisibility());
		app.sendBroadcast(progress("40"));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void withNoStoredInappsTheListIsFilledFromTheServer() {
		data.exec("DELETE FROM inapps");
		ArrayList<Inapp> free = data.getInapps("free");
		// The list returned for an empty table is filled in place later from the server, so
		// polling the same list object works.
		Device.idleUntil(() -> free.size() == 1, 10000);
		assertEquals("Pintxos of Donostia", free.get(0).getTitle());
	}

	@Test
	public void anInappPoiThatCantBeReadIsLeftOutAndTheOthersStored() throws Exception {
		String json = new String(Files.readAllBytes(Paths.get("stubs/server/content/101_inapp_en/output.json")), "UTF-8");
		// Removing one POI's telephone field makes parsing report failure, but POI 102 is still
		// stored.
		assertFalse(data.parseInappJson(json.replace("\"PoiTelephone\": \"+34 943 422 575\",", ""), "101"));
		assertEquals("La Cuchara de San Telmo", data.getPoi("102").getName());
	}

	@Test
	public void anInappDownloadsItsPoisIntoTheGuide() {
		InappViewActivity screen = Robolectric.buildActivity(InappViewActivity.class, new Intent().putExtra("inapp_id", "101")).setup().get();
		assertEquals("Pintxos of Donostia", text(screen.getWindow().getDecorView(), R.id.app_title));
		assertEquals("3 new experiences", text(screen.getWindow().getDecorView(), R.id.new_experiences_text));
		assertEquals("Jon Etxeberria", text(screen.getWindow().getDecorView(), R.id.author_name));
		ViewGroup rows = screen.findViewById(R.id.inapps_rows_containter);
		assertEquals("Bar Txepetxa", text(rows.getChildAt(0), R.id.poi_name));
		rows.getChildAt(0).performClick();
		// The first row is POI 4, so clicking it opens that POI.
		assertEquals("4", shadowOf(app).getNextStartedActivity().getStringExtra("poi_id"));

		screen.findViewById(R.id.download_button_green).performClick();
		// The status is set on the click, before the service is even built.
		assertEquals("downloading", data.getInappDownloadStatusText("101"));
		Robolectric.buildService(EvsavelGuidesService.class, shadowOf(app).getNextStartedService()).create();
		Device.idleTasks(20000);

		assertEquals("downloaded", data.getInappDownloadStatusText("101"));
		// After the download, all three POIs have rows and the buttons swap. The category count
		// and experience count come back as strings.
		assertEquals(3, rows.getChildCount());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.downloaded_button_gray).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.download_button_green).getVisibility());
		assertEquals("4", data.countPoisFromCategory("toeat"));
		assertEquals("Bar Ganbara", data.getPoi("101").getName());
		assertEquals("1", data.getCantExperiencesFromPoi("101"));
		assertEquals(1, data.getPoiPictures("101").size());
		assertTrue(data.getPois("toeat").get(0).getFromInapp());
	}

	@Test
	public void withoutInternetOrStorageTheDownloadSaysWhy() {
		InappViewActivity screen = Robolectric.buildActivity(InappViewActivity.class, new Intent().putExtra("inapp_id", "101")).setup().get();
		Device.setOnline(false);
		screen.findViewById(R.id.download_button_green).performClick();
		assertEquals(app.getString(R.string.oops_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		Device.setOnline(true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		screen.findViewById(R.id.download_button_green).performClick();
		assertEquals(app.getString(R.string.sdcard_not_mounted), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// After both refusals the status is still empty and no service has been asked for.
		assertEquals("", data.getInappDownloadStatusText("101"));
		assertNull(shadowOf(app).getNextStartedService());
	}
}
