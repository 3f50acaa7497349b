/*
 * Covers downloading the guide bundle. The home's button sets the status to "downloading" and asks
 * for EvsavelGuidesService. The test starts that service itself from the intent, as the system
 * would. The service's background tasks fetch the zip, send update broadcasts whose type extra
 * names the stage, unzip the bundle and set the status to "offline". Other tests cover resuming
 * from a partial file, the receivers' export flags, and the refusals for no network, no card or no
 * space.
 */
package com.evsavel.guides;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evsavel.guides.helpers.DataHelper;
import com.evsavel.guides.services.EvsavelGuidesService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	private Application app;
	/**
	 * Opened once in setUp and kept open, so status reads follow what the app writes.
	 */
	private DataHelper data;

	@Before
	public void setUp() throws Exception {
		app = Device.installed();
		data = new DataHelper(app).open();
	}

	/** The system starts the service the app asked for. */
	private ServiceController<EvsavelGuidesService> startAskedService() {
		// getNextStartedService takes the intent off the queue, and only the service's create step
		// is driven here. The tests then wait for or run the tasks it starts.
		Intent asked = shadowOf(app).getNextStartedService();
		assertEquals(EvsavelGuidesService.class.getName(), asked.getComponent().getClassName());
		return Robolectric.buildService(EvsavelGuidesService.class, asked).create();
	}

	/**
	 * Returns the given extra from every broadcast sent so far, in order, with null where an
	 * intent lacks it.
	 */
	private List<String> broadcasts(String field) {
		List<String> out = new ArrayList<String>();
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			out.add(i.getStringExtra(field));
		}
		return out;
	}

	@Test
	public void theGuideDownloadsWithProgressAndUnzipsForOfflineUse() {
		EvsavelGuidesActivity home = Robolectric.buildActivity(EvsavelGuidesActivity.class).setup().get();
		home.findViewById(R.id.download_button).performClick();
		assertEquals("downloading", data.getDownloadStatus());
		startAskedService();
		Device.idleTasks(20000);

		assertEquals("offline", data.getDownloadStatus());
		assertTrue(new File(data.getTilesDirectory()).exists());
		assertTrue(new File(data.getAppDirectory() + "imagenes/pic_1.png").exists());
		// The downloaded zip is deleted once it has been unzipped.
		assertFalse(new File(data.getAppDirectory() + "512_extra_ipad.zip").exists());
		List<String> types = broadcasts("type");
		assertTrue(types.toString(), types.containsAll(Arrays.asList("starting", "progress", "unzip", "finish", "end")));
		assertFalse(types.toString(), types.contains("error"));
		assertEquals(100, ((ProgressBar) home.findViewById(R.id.progress)).getProgress());
		assertEquals(View.INVISIBLE, home.findViewById(R.id.download_button).getVisibility());
	}

	@Test
	public void aStoppedDownloadResumesFromTheBytesOnDisk() throws Exception {
		byte[] zip;
		// The test fetches the same bundle itself and writes its first half where the service
		// writes its download. For example, with a 10000-byte zip, 5000 bytes are on disk. With
		// the status set to "downloading", the home offers to resume.
		try (InputStream in = new URL("http://localhost:8765/bundles/512_extra_ipad.zip").openStream()) {
			zip = in.readAllBytes();
		}
		File partial = new File(data.getAppDirectory() + "512_extra_ipad.zip");
		try (FileOutputStream out = new FileOutputStream(partial)) {
			out.write(zip, 0, zip.length / 2);
		}
		data.changeDownloadStatus("downloading");
		EvsavelGuidesActivity home = Robolectric.buildActivity(EvsavelGuidesActivity.class).setup().get();
		TextView label = home.findViewById(R.id.download_content_text);
		assertEquals(home.getString(R.string.resume_download), label.getText().toString());

		// the system runs the background tasks when the test says, and lists the running service
		List<Runnable> tasks = new ArrayList<Runnable>();
		// From here on, AsyncTasks are only queued, and they run when the test removes them. This
		// lets the service stop before its download task runs.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		// The app asks ActivityManager whether the service is running, so this list is filled and
		// emptied to follow the service's life.
		ShadowActivityManager system = shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, EvsavelGuidesService.class);

		// resumed, then stopped before its download task has run: the task drops what it reads
		home.findViewById(R.id.download_button).performClick();
		ServiceController<EvsavelGuidesService> service = startAskedService();
		system.setServices(Arrays.asList(running));
		// A second click while the service is listed stops it.
		home.findViewById(R.id.download_button).performClick();
		assertEquals(EvsavelGuidesService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		service.destroy();
		system.setServices(new ArrayList<ActivityManager.RunningServiceInfo>());
		// The task runs after the service is gone and writes nothing, so the file keeps its half
		// length and the label still offers to resume.
		tasks.remove(0).run();
		assertEquals(zip.length / 2, partial.length());
		assertEquals(home.getString(R.string.resume_download), label.getText().toString());

		// resumed again, it fetches the rest and unzips the whole bundle
		home.findViewById(R.id.download_button).performClick();
		startAskedService();
		// A task can queue further ones, such as the unzip step, so tasks are run until the list
		// is empty.
		while (!tasks.isEmpty()) {
			tasks.remove(0).run();
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("offline", data.getDownloadStatus());
		// The unzipped tiles must match the server's file byte for byte. This shows the second
		// half was added after the bytes already on disk.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/content/512_extra_ipad/512_tiles.sqlite")), Files.readAllBytes(Paths.get(data.getTilesDirectory())));
	}

	@Test
	public void theDownloadReceiversTakeOnlyTheAppsOwnBroadcasts() {
		// Each of the three screens registers one receiver for download updates. The exact count
		// of 3 also catches a receiver that is registered twice or not at all.
		Robolectric.buildActivity(EvsavelGuidesActivity.class).setup();
		Robolectric.buildActivity(InappListActivity.class).setup();
		Robolectric.buildActivity(InappViewActivity.class, new Intent().putExtra("inapp_id", "101")).setup();
		int receivers = 0;
		for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
			if (w.intentFilter.hasAction(EvsavelGuidesService.GUIDES_DOWNLOAD_UPDATE)) {
				receivers++;
				assertEquals(Context.RECEIVER_NOT_EXPORTED, w.flags & Context.RECEIVER_NOT_EXPORTED);
			}
		}
		assertEquals(3, receivers);
	}

	@Test
	public void withoutInternetStorageOrSpaceTheDownloadSaysWhy() {
		EvsavelGuidesActivity home = Robolectric.buildActivity(EvsavelGuidesActivity.class).setup().get();
		// The checks run in order: network first, then storage. Neither refusal changes the status
		// or starts the service.
		Device.setOnline(false);
		home.findViewById(R.id.download_button).performClick();
		assertEquals(home.getString(R.string.oops_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		Device.setOnline(true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		home.findViewById(R.id.download_button).performClick();
		assertEquals(home.getString(R.string.sdcard_not_mounted), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("online", data.getDownloadStatus());

		// 2 KiB gives 0 free blocks, so this time the service starts and its task reports no
		// space, with the message's placeholder filled with 0.
		Device.mountStorage(2);
		home.findViewById(R.id.download_button).performClick();
		startAskedService();
		Device.idleTasks(20000);
		assertEquals(home.getString(R.string.not_available_space).replace("_XXMB_", "0"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(View.INVISIBLE, home.findViewById(R.id.progress).getVisibility());
	}
}
