/*
 * Draws through three matrices. The base matrix rotates the bitmap and fits it in the view, the
 * zoom matrix is built from gestures, and their product is applied to the image. The base is
 * rebuilt whenever the bitmap or the layout changes, while the zoom survives unless a reset is
 * asked for. scale tracks the zoom and stays between 1 and MAX_ZOOM.
 */
package com.talleza.gallery.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that fits its bitmap to the view, zooms with a pinch or a double tap (eased with
 * Cubic) and releases the bitmap on dispose.
 */
public class ImageViewTouch extends ImageView implements IDisposable
{
	private static final float MAX_ZOOM = 3f;
	/**
	 * Length in milliseconds of the eased double-tap zoom.
	 */
	private static final float DURATION = 300f;
	private final Matrix baseMatrix = new Matrix();
	private final Matrix suppMatrix = new Matrix();
	private final Matrix displayMatrix = new Matrix();
	private Bitmap bitmap;
	private int rotation = 0;
	private float scale = 1f;
	private final ScaleGestureDetector scaleDetector;
	private final GestureDetector gestureDetector;

	public ImageViewTouch(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener()
		{
			@Override
			public boolean onScale(ScaleGestureDetector detector)
			{
				zoomTo(scale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public boolean onDoubleTap(MotionEvent e)
			{
				// When zoomed in, a double tap returns to 1. At 1 it zooms to MAX_ZOOM / 1.5,
				// which is 2.
				zoomEased(scale > 1f ? 1f : MAX_ZOOM / 1.5f, e.getX(), e.getY());
				return true;
			}
		});
	}

	public void setImageBitmapReset(Bitmap bitmap, int rotation, boolean reset)
	{
		this.bitmap = bitmap;
		this.rotation = rotation;
		if (reset)
		{
			scale = 1f;
			suppMatrix.reset();
		}
		setImageBitmap(bitmap);
		fit();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		fit();
	}

	// Base matrix: the bitmap rotated and scaled to fit the view, centered
	private void fit()
	{
		// The width is 0 before the first layout, and onLayout calls fit again once the size is
		// known.
		if (bitmap == null || getWidth() == 0)
			return;
		baseMatrix.reset();
		baseMatrix.postRotate(rotation);
		RectF r = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
		baseMatrix.mapRect(r);
		baseMatrix.postTranslate(-r.left, -r.top);
		// Example: a 1000x500 bitmap rotated 90 becomes 500x1000. In a 600x800 view, fit is
		// min(1.2, 0.8) = 0.8, giving 400x800 placed 100 px from the left.
		float fit = Math.min(getWidth() / r.width(), getHeight() / r.height());
		baseMatrix.postScale(fit, fit);
		baseMatrix.postTranslate((getWidth() - r.width() * fit) / 2, (getHeight() - r.height() * fit) / 2);
		apply();
	}

	private void apply()
	{
		displayMatrix.set(baseMatrix);
		displayMatrix.postConcat(suppMatrix);
		setImageMatrix(displayMatrix);
	}

	private void zoomTo(float newScale, float centerX, float centerY)
	{
		newScale = Math.max(1f, Math.min(MAX_ZOOM, newScale));
		// The matrix is scaled by the ratio to the old scale, around the given point, so going
		// from 2 to 3 applies 1.5.
		suppMatrix.postScale(newScale / scale, newScale / scale, centerX, centerY);
		scale = newScale;
		// Back at 1 the zoom matrix is cleared, which drops leftover translation so the image sits
		// exactly where fit placed it.
		if (scale == 1f)
			suppMatrix.reset();
		apply();
	}

	private void zoomEased(final float target, final float centerX, final float centerY)
	{
		final float from = scale;
		final long start = System.currentTimeMillis();
		post(new Runnable()
		{
			public void run()
			{
				// t is capped at DURATION, so the last frame uses the full duration and then stops
				// reposting.
				float t = Math.min(DURATION, System.currentTimeMillis() - start);
				zoomTo(Cubic.easeOut(t, from, target - from, DURATION), centerX, centerY);
				if (t < DURATION)
					post(this);
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		// Always true, so this view keeps receiving the rest of each gesture.
		return true;
	}

	public void dispose()
	{
		Drawable d = getDrawable();
		// The drawable is detached before recycling, so the view never draws a recycled bitmap.
		setImageDrawable(null);
		if (d instanceof BitmapDrawable && !((BitmapDrawable) d).getBitmap().isRecycled())
			((BitmapDrawable) d).getBitmap().recycle();
		bitmap = null;
	}
}
