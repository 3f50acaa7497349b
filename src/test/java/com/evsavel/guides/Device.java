/*
 * Sets up the device for every Robolectric test and lets tests wait for the app's asynchronous
 * work. installed() must run first in each test's setup. It starts the shared server, mounts
 * storage, copies the database, sets the static app context and sends AsyncTasks through a
 * counting executor. The RUNNING counter ties that executor to idleTasks. idleUntil drives the
 * main looper while real threads work, and nextActivity builds on it.
 */
package com.evsavel.guides;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;

import com.evsavel.guides.helpers.InitialDataHelper;
import com.evsavel.stubserver.GuideServer;

import java.io.IOException;
import java.net.BindException;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Plays the system's part around the app under Robolectric: the guide's server, a mounted storage
 * card with free space, the main thread's queue and the components the app asks to start.
 */
public final class Device {

	/**
	 * Counts AsyncTask bodies that have been handed out but have not finished. It is raised on the
	 * submitting thread before execute, so idleTasks never sees 0 between submitting a task and
	 * the task starting.
	 */
	private static final AtomicInteger RUNNING = new AtomicInteger();

	private Device() {
	}

	public static void startServer() throws IOException {
		// The server outlives single tests within the JVM. A BindException on GuideServer.PORT
		// means the first start is still serving that directory, so it is ignored.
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
		// App code reads this static context, for example Analytics. HomeTest clears it to check
		// that failures stay quiet.
		ActivityEvsavel.AppContext = app;
		// background tasks run on the pool as usual, counted so that a test can wait for them
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			RUNNING.incrementAndGet();
			AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
				try {
					task.run();
				} finally {
					RUNNING.decrementAndGet();
				}
			});
		});
		return app;
	}

	/** A mounted card with freeKb KiB available. */
	public static void mountStorage(int freeKb) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The arguments are block count, free blocks and available blocks, with ShadowStatFs's 4
		// KiB blocks. For example, 500000 KiB gives 125000 available blocks and 250000 in total.
		// With integer division, mountStorage(2) gives 0 blocks and so no space at all.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), freeKb / 4 * 2, freeKb / 4, freeKb / 4);
	}

	/** Connects or disconnects the device's network. */
	public static void setOnline(boolean online) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// A null active network is how offline is shown to the app's connectivity checks.
		shadowOf(cm).setActiveNetworkInfo(online ? wifi : null);
	}

	/** Lets the background tasks finish, running what they post to the main thread. */
	public static void idleTasks(long timeoutMs) {
		idleUntil(() -> RUNNING.get() == 0, timeoutMs);
		// The extra idle runs callbacks that the last task posted after idleUntil's final pass.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main thread's due messages until the condition holds, letting background threads work. */
	public static void idleUntil(BooleanSupplier condition, long timeoutMs) {
		// The deadline uses the wall clock because background threads run in real time, not on the
		// looper's clock.
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			// Each pass runs what the tasks have posted. That can make the condition true or start
			// new tasks.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			try {
				// The sleep leaves the pool threads time to work between passes.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The next activity the app asked the system to start, waiting for it. */
	public static Intent nextActivity(long timeoutMs) {
		final Intent[] next = new Intent[1];
		// getNextStartedActivity takes the intent off the queue, so the lambda keeps it in the
		// array; otherwise it would be lost once the condition is checked.
		idleUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, timeoutMs);
		return next[0];
	}
}
