/*
 * One test drives the startup in order, each step needing the one before. It sets up the server
 * and storage, runs the launcher activity, and hands the intent that activity requests to the home
 * activity. It then waits until the home screen shows its ads area before the view tree is printed
 * and drawn.
 */
package com.evsavel.guides;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, its host here: the guide's stub server, then the manifest's
 * launcher activity, playing the system's part (the splash thread, the activity it asks for).
 * Prints the home screen and writes target/home.png. Run with `mvn -q test -Dtest=AppLauncher`.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	@Test
	public void launch() throws Exception {
		Device.startServer();
		Device.mountStorage(500000);
		Robolectric.buildActivity(InitActivity.class).setup();
		Intent home = Device.nextActivity(10000);
		Activity activity = Robolectric.buildActivity(EvsavelGuidesActivity.class, home).setup().get();
		// The real sleep lets background threads run. idleFor then advances the main looper's
		// clock by 5 seconds and runs whatever becomes due.
		Thread.sleep(3000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		Device.idleUntil(() -> activity.findViewById(R.id.lay_ads).getVisibility() == View.VISIBLE, 10000);

		System.out.println("Home of " + activity.getString(R.string.app_name) + ":");
		print(activity.getWindow().getDecorView(), "  ");
		View root = activity.getWindow().getDecorView();
		// The decor view must already have a nonzero size, since createBitmap rejects a zero width
		// or height.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/home.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/home.png");
	}

	private static void print(View v, String indent) {
		// Skips invisible or gone subtrees. Children get the same indent, so the output is a flat
		// list of texts.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println(indent + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i), indent);
			}
		}
	}
}
