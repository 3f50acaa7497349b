/*
 * Builds a ViewSwitcher holding one inflated image_zoom view per Picture, in list order, so child
 * index i matches Urls index i. Switching screens, or calling goToPic, loads that position's image
 * asynchronously through ImageManager. The same call first swaps up to two neighbours on each side
 * for fresh views to drop their bitmaps. When the callback arrives, it shows the bitmap, hides the
 * progress bar and preloads the adjacent positions. The busy flag, viewSwitcher and total_views
 * are shared by these steps.
 */
package com.talleza.gallery.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.evsavel.guides.R;
import com.evsavel.guides.objects.Picture;
import com.evsavel.guides.util.ImageManager;

import java.util.ArrayList;

public class ZoomGallery
{
	private ImageManager imgLoader;
	/**
	 * Replaced on each init.
	 */
	private LayoutInflater inflater = null;
	ViewSwitcher viewSwitcher;
	/**
	 * Set true when a load starts and false when its callback runs.
	 */
	Boolean busy = true;
	/**
	 * Child count taken after init; it bounds the neighbours saveMemory replaces.
	 */
	int total_views = 0;
	private ArrayList<Picture> Urls;
	private Context mContext;
	private String cacheDir;
	
	public ZoomGallery(Context C, ArrayList<Picture> urls, String cacheDir)
	{
		Urls = urls;
		mContext = C;
		this.cacheDir = cacheDir;
		init();
	}

	/**
	 * Each call replaces viewSwitcher, so callers must fetch getLayout again. The inflater must be
	 * set before createChild runs.
	 */
	public void init()
	{
		viewSwitcher = null;
		inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		viewSwitcher = new ViewSwitcher(mContext.getApplicationContext());

		viewSwitcher.setOnScreenSwitchListener(new ViewSwitcher.OnScreenSwitchListener()
		{
			public void onScreenSwitched(int screen)
			{
				// Called with no null check, so setOnSwitchListener must come before the first
				// screen switch.
				pvtOnScreenSwitchListener.onScreenSwitched(screen);
				loadImageAtPosition(screen, false);
			}
		});

		for (int i = 0; i < Urls.size(); i++)
		{
			createChild(i);
		}
		total_views = viewSwitcher.getChildCount();
	}

	public ViewSwitcher getLayout()
	{
		return viewSwitcher;
	}

	/**
	 * The image load starts before the screen moves.
	 */
	public void goToPic(int pos, int width)
	{
		loadImageAtPosition(pos, false);
		viewSwitcher.setCurrentScreen(pos, width);
	}

	public interface OnScreenSwitchListener
	{
		void onScreenSwitched(int screen);
	}

	public OnScreenSwitchListener pvtOnScreenSwitchListener;

	public void setOnSwitchListener(OnScreenSwitchListener onScreenSwitchListener)
	{
		pvtOnScreenSwitchListener = onScreenSwitchListener;
	}

	public interface OnScreenClickListener
	{
		void onScreenClicked(int screen);
	}

	public OnScreenClickListener pvtOnScreenClickListener;

	public void setOnClickListener(OnScreenClickListener onScreenClickListener)
	{
		pvtOnScreenClickListener = onScreenClickListener;
	}

	/**
	 * itSelf marks a preload or retry: it skips saveMemory and neighbour preloading, so the calls
	 * it makes stop one level deep.
	 */
	private void loadImageAtPosition(int pos, Boolean itSelf)
	{
		busy = true;
		if (!itSelf)
			saveMemory(pos);
		try
		{
			View child = viewSwitcher.getChildAt(pos);
			ProgressBar p = (ProgressBar) child.findViewById(R.id.progress);
			ImageViewTouch photo = (ImageViewTouch) child.findViewById(R.id.photo);
			// The progress bar shows only while the photo has no drawable.
			if (photo.getDrawable() == null)
				p.setVisibility(View.VISIBLE);
			imgLoader = new ImageManager(mContext);
			imgLoader.getAsyncImageCallback(cacheDir + "imagenes", Urls.get(pos).getUrl(), Urls.get(pos).getFilename(), new Handler()
			{
				public void handleMessage(Message m)
				{
					Bitmap bitmap = (Bitmap) m.obj;
					// A null bitmap retries the same position once, as itSelf; a preload or a retry
					// that gets none is not tried again.
					if (bitmap != null)
					{
						photo.setImageBitmapReset(bitmap, 0, true);
						photo.setClickable(true);
						p.setVisibility(View.GONE);
					}
					else if (!itSelf)
						loadImageAtPosition(pos, true);
					busy = false;
					// preload the neighbouring pictures once the requested one is done
					if (!itSelf)
					{
						// pos + 1 has no upper check; past the last child getChildAt gives null
						// and the lookup throws inside the try below, which swallows it.
						loadImageAtPosition(pos + 1, true);
						if (pos - 1 > -1)
							loadImageAtPosition(pos - 1, true);
					}
				}
			});
		}
		catch (Exception e)
		{

		}
		// The callback does not use imgLoader, so it is cleared right after the request.
		imgLoader = null;
		System.gc();
	}

	// Replaces the children around the given position with fresh views to release their bitmaps
	private void saveMemory(int pos)
	{
		// Frees up to two pictures on each side. For example, with five views and pos 2, children
		// 1, 0, 3 and 4 are replaced.
		if (pos - 1 >= 0)
		{
			final int ppos = pos - 1;
			cleanBitmap((ImageViewTouch) viewSwitcher.getChildAt(ppos).findViewById(R.id.photo), ppos);
		}

		if (pos - 2 >= 0)
		{
			final int ppos = pos - 2;
			cleanBitmap((ImageViewTouch) viewSwitcher.getChildAt(ppos).findViewById(R.id.photo), ppos);
		}

		if (pos + 1 < total_views)
		{
			final int ppos = pos + 1;
			cleanBitmap((ImageViewTouch) viewSwitcher.getChildAt(ppos).findViewById(R.id.photo), ppos);
		}

		if (pos + 2 < total_views)
		{
			final int ppos = pos + 2;
			cleanBitmap((ImageViewTouch) viewSwitcher.getChildAt(ppos).findViewById(R.id.photo), ppos);
		}
		System.gc();
	}

	/**
	 * Replaces the child by index with a freshly inflated one, so the other children keep their
	 * positions; the img argument is not used.
	 */
	private void cleanBitmap(ImageViewTouch img, int pos)
	{
		viewSwitcher.removeViewAt(pos);
		createChild(pos);
	}

	private void createChild(int pos)
	{
		// Inflated with no parent and inserted at pos, which shifts any later children up by one.
		View vi = inflater.inflate(R.layout.image_zoom, null);
		viewSwitcher.addView(vi, pos);
	}
}
