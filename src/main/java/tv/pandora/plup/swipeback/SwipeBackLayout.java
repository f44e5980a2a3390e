package tv.pandora.plup.swipeback;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Holder of a popup sheet (its first child) that the user pulls down to close. Released further
 * than FINISH_FRACTION of the height, or flung down, the sheet slides out, the listener's onFinish
 * runs and the activity finishes; otherwise it springs back. A tap outside the sheet calls the
 * OnOutCallback. Children that scroll stop the pull by requestDisallowInterceptTouchEvent(true).
 */
public class SwipeBackLayout extends FrameLayout {

	/**
	 * Closing distance as a share of the layout height: at 1000 px, a pull of more than 300 px at
	 * release closes the sheet.
	 */
	private static final float FINISH_FRACTION = 0.3f;
	/**
	 * Compared with ViewDragHelper's release velocity in pixels per second. A fling closes only if
	 * the sheet has moved down at all.
	 */
	private static final float FLING_VELOCITY = 2000f;

	public interface OnSwipeBackListener {
		/**
		 * fractionAnchor: pull distance over the distance that closes the sheet (1 and more closes);
		 * fractionScreen: pull distance over the height.
		 */
		void onViewPositionChanged(float fractionAnchor, float fractionScreen);

		void onFinish();
	}

	public interface OnOutCallback {
		void OutTouch();
	}

	private final ViewDragHelper dragHelper;
	private boolean enablePullToBack = true;
	private boolean enablePullToFinish = true;
	private boolean finishing;
	private OnSwipeBackListener swipeBackListener;
	private OnOutCallback outCallback;
	private float downY;
	private float lastY;

	public SwipeBackLayout(Context context) {
		this(context, null);
	}

	public SwipeBackLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		dragHelper = ViewDragHelper.create(this, 1f, new DragCallback());
	}

	/** false: the sheet cannot be pulled at all. */
	public void setEnablePullToBack(boolean enable) {
		enablePullToBack = enable;
	}

	/** false: a pull past the closing distance springs back instead of closing. */
	public void setEnablePullToFinish(boolean enable) {
		enablePullToFinish = enable;
	}

	public void setOnSwipeBackListener(OnSwipeBackListener listener) {
		swipeBackListener = listener;
	}

	public void setOnOutCallback(OnOutCallback callback) {
		outCallback = callback;
	}

	private View getTarget() {
		return getChildCount() > 0 ? getChildAt(0) : null;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Both Y values are taken here because dispatchTouchEvent sees every event, even those a
		// child consumes. tryCaptureView uses them to tell a downward pull from an upward one.
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downY = ev.getY();
		}
		lastY = ev.getY();
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!enablePullToBack || finishing) {
			return super.onInterceptTouchEvent(ev);
		}
		try {
			// An IllegalArgumentException from the helper leaves the event uncaptured instead of
			// ending the dispatch.
			return dragHelper.shouldInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		View target = getTarget();
		boolean inside = target != null && ev.getX() >= target.getLeft() && ev.getX() <= target.getRight()
				&& ev.getY() >= target.getTop() && ev.getY() <= target.getBottom();
		if (!inside && outCallback == null && ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			return false; // leaves a touch beside the sheet to the views under this layout
		}
		// The out-callback runs only on the lift, and only when no drag or settle is going on.
		if (!inside && outCallback != null && ev.getActionMasked() == MotionEvent.ACTION_UP
				&& dragHelper.getViewDragState() == ViewDragHelper.STATE_IDLE) {
			outCallback.OutTouch();
		}
		if (enablePullToBack && !finishing) {
			try {
				dragHelper.processTouchEvent(ev);
			} catch (IllegalArgumentException e) {
				return false;
			}
		}
		// Returning true keeps the rest of the gesture coming to this layout after the down event.
		return true;
	}

	@Override
	public void computeScroll() {
		// The slide after release runs here frame by frame. When it stops, the state turns idle
		// and onViewDragStateChanged may finish the activity.
		if (dragHelper.continueSettling(true)) {
			ViewCompat.postInvalidateOnAnimation(this);
		}
	}

	private void finishActivity() {
		if (swipeBackListener != null) {
			swipeBackListener.onFinish();
		}
		Context context = getContext();
		// A context can wrap others, so wrappers are peeled off until an Activity or a plain
		// context is reached.
		while (context instanceof ContextWrapper && !(context instanceof Activity)) {
			context = ((ContextWrapper) context).getBaseContext();
		}
		if (context instanceof Activity) {
			((Activity) context).finish();
			((Activity) context).overridePendingTransition(0, 0);
		}
	}

	private class DragCallback extends ViewDragHelper.Callback {

		@Override
		public boolean tryCaptureView(View child, int pointerId) {
			// Only a downward pull takes the sheet; an upward drag stays with the content.
			return child == getTarget() && enablePullToBack && lastY > downY;
		}

		@Override
		public int getViewVerticalDragRange(View child) {
			return getHeight();
		}

		@Override
		public int clampViewPositionVertical(View child, int top, int dy) {
			// The sheet can move down by at most the layout height and never above the top
			// padding.
			return Math.max(getPaddingTop(), Math.min(top, getHeight()));
		}

		@Override
		public int clampViewPositionHorizontal(View child, int left, int dx) {
			// The sheet only moves vertically, so left stays where it is.
			return child.getLeft();
		}

		@Override
		public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
			if (swipeBackListener != null && getHeight() > 0) {
				float pulled = top - getPaddingTop();
				// Example: height 1000, top padding 0, top 150 gives fractionAnchor 150 / 300 =
				// 0.5 and fractionScreen 0.15.
				swipeBackListener.onViewPositionChanged(pulled / (getHeight() * FINISH_FRACTION), pulled / getHeight());
			}
		}

		@Override
		public void onViewReleased(View releasedChild, float xvel, float yvel) {
			int pulled = releasedChild.getTop() - getPaddingTop();
			// Once finishing is set, onInterceptTouchEvent and onTouchEvent stop feeding the
			// helper, so no new drag can start during the slide-out.
			finishing = enablePullToFinish && (pulled > getHeight() * FINISH_FRACTION || (yvel > FLING_VELOCITY && pulled > 0));
			// A closing sheet settles at the layout height, fully below view; otherwise it returns
			// to the top padding.
			dragHelper.settleCapturedViewAt(releasedChild.getLeft(), finishing ? getHeight() : getPaddingTop());
			invalidate();
		}

		@Override
		public void onViewDragStateChanged(int state) {
			// The activity finishes only after the slide-out has settled, not at release.
			if (state == ViewDragHelper.STATE_IDLE && finishing) {
				finishActivity();
			}
		}
	}
}
