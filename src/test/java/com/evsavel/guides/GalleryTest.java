/*
 * Covers the picture grid and the full-screen gallery. Grid thumbnails come from the bundle
 * directory if present, otherwise from the server. Server thumbnails are cached on the card when
 * it is mounted and decoded directly when it is not. Other tests cover leaving the grid early, a
 * picture that cannot be fetched, swiping, rotating, and opening from a POI. Test images are
 * single colours, so reading one pixel shows which image loaded.
 */
package com.evsavel.guides;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsavel.guides.helpers.DataHelper;
import com.talleza.gallery.lib.ViewSwitcher;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = Device.installed();
	}

	/**
	 * Reads the top-left pixel, which is enough to identify a one-colour image.
	 */
	private static int pixel(ImageView v) {
		return ((BitmapDrawable) v.getDrawable()).getBitmap().getPixel(0, 0);
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Builds the cell straight from the adapter, then polls for up to 10 s until the asynchronous
	 * loader sets its drawable.
	 */
	private ImageView thumb(GalleryListActivity grid, int position) {
		GridView view = grid.findViewById(R.id.gridview);
		ImageView thumb = view.getAdapter().getView(position, null, view).findViewById(R.id.image_thumb);
		Device.idleUntil(() -> thumb.getDrawable() != null, 10000);
		return thumb;
	}

	@Test
	public void theGridShowsThumbnailsFromTheBundleOrTheServerAndOpensAPicture() throws Exception {
		DataHelper data = new DataHelper(app).open();
		// A one-pixel image at the first picture's bundled thumbnail path means cell 0 must come
		// from disk, while cell 1 still comes from the server.
		File bundled = new File(data.getAppDirectory() + "imagenes/pic_1_thumb.png");
		data.close();
		bundled.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(bundled)) {
			// The opaque alpha makes the pixel read back unchanged after the PNG round trip, as
			// 0xFF123456.
			android.graphics.Bitmap.createBitmap(new int[] { 0xFF000000 | 0x123456 }, 1, 1, android.graphics.Bitmap.Config.ARGB_8888)
					.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		}
		GalleryListActivity grid = Robolectric.buildActivity(GalleryListActivity.class).setup().get();
		Device.idleTasks(10000);
		assertEquals(View.GONE, grid.findViewById(R.id.progress).getVisibility());
		assertEquals(0xFF123456, pixel(thumb(grid, 0)));
		assertEquals(0xFF5E35B1, pixel(thumb(grid, 1)));
		String url = "http://localhost:8765/bundles/512_extra_ipad/imagenes/pic_2_thumb.png";
		// The cache file is named by the URL's String.hashCode(), which can be negative.
		assertTrue(new File(Environment.getExternalStorageDirectory() + "/Android/data/" + app.getPackageName() + "/cache/evsavel/" + url.hashCode()).exists());

		GridView view = grid.findViewById(R.id.gridview);
		// The position goes as the string "2", and "general" marks the opening from the
		// whole-guide grid.
		shadowOf(view).performItemClick(2);
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(GalleryActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("2", open.getStringExtra("position"));
		assertEquals("general", open.getStringExtra("from"));

		// without a storage card a thumbnail is decoded straight from the download
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		GalleryListActivity uncached = Robolectric.buildActivity(GalleryListActivity.class).setup().get();
		Device.idleTasks(10000);
		assertEquals(0xFF5E35B1, pixel(thumb(uncached, 1)));
	}

	@Test
	public void leavingTheGridBeforeItsPicturesShowIsQuiet() {
		List<Runnable> tasks = new ArrayList<Runnable>();
		// Tasks are held back, the grid is stopped, its first task runs afterwards, and then the
		// grid is destroyed. The test passes if nothing throws.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		ActivityController<GalleryListActivity> c = Robolectric.buildActivity(GalleryListActivity.class).setup().pause().stop();
		tasks.remove(0).run();
		c.destroy();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void anUnreachablePictureIsAskedForOnceMoreOnly() throws Exception {
		DataHelper data = new DataHelper(app).open();
		// Every picture points to a missing file. After about 1.5 s of real time, the main looper
		// must have nothing queued, meaning the failed load stops asking again.
		data.exec("UPDATE pictures SET url='http://localhost:8765/bundles/missing.png'");
		data.close();
		Robolectric.buildActivity(GalleryActivity.class, new Intent().putExtra("position", "0").putExtra("from", "general")).setup();
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		Thread.sleep(500);
		assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
	}

	@Test
	public void fullScreenSwipesBetweenPicturesAndKeepsThePosition() {
		Intent intent = new Intent().putExtra("position", "1").putExtra("from", "general");
		ActivityController<GalleryActivity> c = Robolectric.buildActivity(GalleryActivity.class, intent).setup().visible();
		GalleryActivity gallery = c.get();
		// Positions count from 0, so "1" shows as "2 of 3".
		assertEquals("2 of 3", text(gallery, R.id.cant_pics));
		assertEquals("Surf in Mundaka", text(gallery, R.id.poi_name));
		assertEquals("Jon", text(gallery, R.id.user_name));
		ViewSwitcher pager = (ViewSwitcher) ((ViewGroup) gallery.findViewById(R.id.photo_content)).getChildAt(0);
		// The pager holds one child per picture, and the child index equals the position.
		ImageView photo = pager.getChildAt(1).findViewById(R.id.photo);
		Device.idleUntil(() -> photo.getDrawable() != null, 10000);
		assertEquals(0xFF5E35B1, pixel(photo));

		// a fling to the left moves to the next picture
		long t = SystemClock.uptimeMillis();
		int y = pager.getHeight() / 2;
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 280, y, 0));
		for (int x = 240; x >= 120; x -= 40) {
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t += 10, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 120, y, 0));
		// Drives the scroller in 50 ms steps, at most 40 of them (2 s of looper time), stopping
		// once the counter changes.
		for (int i = 0; i < 40 && !"3 of 3".equals(text(gallery, R.id.cant_pics)); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			pager.computeScroll();
		}
		assertEquals("3 of 3", text(gallery, R.id.cant_pics));
		assertEquals("The Guggenheim at night", text(gallery, R.id.poi_name));
		// A page's scroll offset is its position times the pager width, so the third picture sits
		// at 2 widths.
		assertEquals(2 * pager.getWidth(), pager.getScrollX());

		Configuration landscape = new Configuration(gallery.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		c.configurationChange(landscape);
		// The same instance shows the activity was not recreated, so its current picture stays.
		assertTrue(gallery == c.get());
		assertEquals("3 of 3", text(gallery, R.id.cant_pics));
	}

	@Test
	public void fromAPoiItShowsThatPoisPicturesFromTheFirst() {
		// Opened from POI 1, the gallery shows only that POI's 2 pictures and starts at the first,
		// even though position 1 is asked for.
		Intent intent = new Intent().putExtra("position", "1").putExtra("from", "poi").putExtra("poi_id", "1");
		GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
		assertEquals("1 of 2", text(gallery, R.id.cant_pics));
		assertEquals("The museum from the river", text(gallery, R.id.poi_name));

		// every POI's photos button opens its pictures
		for (int id = 1; id <= 7; id++) {
			PoiViewActivity poi = Robolectric.buildActivity(PoiViewActivity.class, new Intent().putExtra("poi_id", "" + id)).setup().get();
			poi.findViewById(R.id.photos_button).performClick();
			// The intent the photos button started is handed straight to a new gallery.
			gallery = Robolectric.buildActivity(GalleryActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
			assertTrue(text(gallery, R.id.cant_pics), text(gallery, R.id.cant_pics).startsWith("1 of "));
		}
	}
}
