package tv.pandora.plup.common;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Pager for ViewTouchImageView pages: a zoomed image pans first and the pager turns the page once
 * the image edge is reached (ViewPager asks the child through canScrollHorizontally). Pinch
 * gestures can hand the pager pointer ids it no longer tracks; such events are dropped instead of
 * crashing.
 */
public class ViewTouchViewPager extends ViewPager {

	public ViewTouchViewPager(Context context) {
		super(context);
	}

	public ViewTouchViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Only IllegalArgumentException is caught. Returning false here leaves the event to the
		// child page.
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		try {
			// A dropped event returns false, as not handled.
			return super.onTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}
}
