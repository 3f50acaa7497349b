package com.evsavel.guides;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.evsavel.guides.helpers.InitialDataHelper;
import com.evsavel.stubserver.GuideServer;

import java.io.IOException;
import java.net.BindException;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Plays the system's part around the app under Robolectric: the guide's server, a mounted storage
 * card with free space, the main thread's queue and the components the app asks to start.
 */
public final class Device {

	private Device() {
	}

	public static void startServer() throws IOException {
		try {
			GuideServer.start(GuideServer.PORT, Paths.get("stubs/server"));
		} catch (BindException alreadyServing) {
			// started by an earlier test of this run
		}
	}

	/**
	 * The app as after its first launch: the server up, a card with room, the guide database
	 * copied, and the application context the home hands on.
	 */
	public static Application installed() throws IOException {
		startServer();
		mountStorage(500000);
		Application app = RuntimeEnvironment.getApplication();
		new InitialDataHelper(app).moveDatabases();
		ActivityEvsavel.AppContext = app;
		return app;
	}

	/** A mounted card with freeKb KiB available. */
	public static void mountStorage(int freeKb) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), freeKb / 4 * 2, freeKb / 4, freeKb / 4);
	}

	/** Runs the main thread's due messages until the condition holds, letting background threads work. */
	public static void idleUntil(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The next activity the app asked the system to start, waiting for it. */
	public static Intent nextActivity(long timeoutMs) {
		final Intent[] next = new Intent[1];
		idleUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, timeoutMs);
		return next[0];
	}
}
