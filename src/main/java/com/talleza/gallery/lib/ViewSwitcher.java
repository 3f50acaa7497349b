/*
 * Lays its children side by side, each at the switcher's full size, and shows one at a time by
 * scrolling the switcher itself. A one-finger drag past the touch slop is taken from the children
 * and follows the finger. On release, a Scroller animates to the previous, next or nearest screen,
 * and computeScroll then commits that screen.
 */
package com.talleza.gallery.lib;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Horizontal pager: one child per screen, each as wide as the switcher. A drag or a fling moves
 * to the neighbouring screen with a scroll animation, then the listener is told.
 */
public class ViewSwitcher extends ViewGroup
{
	public interface OnScreenSwitchListener
	{
		void onScreenSwitched(int screen);
	}

	/**
	 * Pixels per second, matching computeCurrentVelocity(1000) below.
	 */
	private static final int SNAP_VELOCITY = 1000;
	private OnScreenSwitchListener onScreenSwitchListener;
	private final Scroller scroller;
	private VelocityTracker velocityTracker;
	private final int touchSlop;
	private int currentScreen = 0;
	/**
	 * A value of -1 means no snap is pending. computeScroll commits any other value once the
	 * animation ends.
	 */
	private int nextScreen = -1;
	private float lastMotionX;
	private boolean dragging = false;

	public ViewSwitcher(Context context)
	{
		super(context);
		scroller = new Scroller(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnScreenSwitchListener(OnScreenSwitchListener onScreenSwitchListener)
	{
		this.onScreenSwitchListener = onScreenSwitchListener;
	}

	/**
	 * Jumps to a screen without animation and without telling the listener.
	 */
	public void setCurrentScreen(int screen, int width)
	{
		// With no children the upper bound is -1, and max lifts the result to 0. The offset uses
		// the given width, not getWidth().
		currentScreen = Math.max(0, Math.min(screen, getChildCount() - 1));
		scrollTo(currentScreen * width, 0);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).measure(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++)
		{
			View child = getChildAt(i);
			// Child i spans i*width to (i+1)*width, so with width 480 the third child covers 960
			// to 1440.
			child.layout(i * width, 0, (i + 1) * width, b - t);
		}
		if (changed && scroller.isFinished())
			scrollTo(currentScreen * width, 0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		if (ev.getAction() == MotionEvent.ACTION_DOWN)
		{
			lastMotionX = ev.getX();
			// A down during a running animation is intercepted at once, so the user can catch a
			// moving page.
			dragging = !scroller.isFinished();
		}
		else if (ev.getAction() == MotionEvent.ACTION_MOVE && ev.getPointerCount() == 1 && Math.abs(ev.getX() - lastMotionX) > touchSlop)
		{
			// Only single-pointer moves count, which leaves multi-touch gestures to the children.
			dragging = true;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		if (velocityTracker == null)
			velocityTracker = VelocityTracker.obtain();
		velocityTracker.addMovement(ev);
		float x = ev.getX();
		switch (ev.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			if (!scroller.isFinished())
				scroller.abortAnimation();
			lastMotionX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			// A finger moving left gives a positive delta and scrolls toward later screens. The
			// scroll is clamped between the first and last screen.
			int deltaX = (int) (lastMotionX - x);
			lastMotionX = x;
			int max = (getChildCount() - 1) * getWidth();
			scrollTo(Math.max(0, Math.min(max, getScrollX() + deltaX)), 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			velocityTracker.computeCurrentVelocity(1000);
			int velocityX = (int) velocityTracker.getXVelocity();
			// Positive velocity means the finger moved right, which goes back one screen.
			// Otherwise the nearest screen wins: with width 480 and scrollX 700, (700 + 240) / 480
			// = 1. Math.max(1, width) keeps a zero width from dividing by zero.
			if (velocityX > SNAP_VELOCITY && currentScreen > 0)
				snapToScreen(currentScreen - 1);
			else if (velocityX < -SNAP_VELOCITY && currentScreen < getChildCount() - 1)
				snapToScreen(currentScreen + 1);
			else
				snapToScreen((getScrollX() + getWidth() / 2) / Math.max(1, getWidth()));
			velocityTracker.recycle();
			velocityTracker = null;
			dragging = false;
			break;
		}
		return true;
	}

	private void snapToScreen(int screen)
	{
		nextScreen = Math.max(0, Math.min(screen, getChildCount() - 1));
		int delta = nextScreen * getWidth() - getScrollX();
		// The duration is 2 ms per pixel, so a full 480 px screen takes 960 ms.
		scroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
		invalidate();
	}

	@Override
	public void computeScroll()
	{
		if (scroller.computeScrollOffset())
		{
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		}
		else if (nextScreen != -1)
		{
			// A snap back to the same screen completes without calling the listener.
			boolean switched = nextScreen != currentScreen;
			currentScreen = nextScreen;
			nextScreen = -1;
			if (switched && onScreenSwitchListener != null)
				onScreenSwitchListener.onScreenSwitched(currentScreen);
		}
	}
}
