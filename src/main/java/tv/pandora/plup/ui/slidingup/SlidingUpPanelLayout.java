package tv.pandora.plup.ui.slidingup;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Layout of two children: the first is the main content, the second a panel at the bottom. When
 * COLLAPSED only the panel's top getPanelHeight() pixels show above the bottom edge; when EXPANDED
 * the whole panel shows. setPanelState slides it, and while touch is enabled the user can drag it;
 * released, it settles on the nearer state (or the one it was flung towards). The listener hears
 * the slide offset (0 collapsed .. 1 expanded) and each settled state.
 */
public class SlidingUpPanelLayout extends ViewGroup {

	public enum PanelState {
		EXPANDED, COLLAPSED, DRAGGING
	}

	public interface PanelSlideListener {
		void onPanelSlide(View panel, float slideOffset);

		void onPanelCollapsed(View panel);

		void onPanelExpanded(View panel);

		/** Not called by this layout: it has no anchor point. */
		void onPanelAnchored(View panel);

		/** Called when a slide towards state starts. */
		void onPanelStateChangeStart(PanelState state);

		/** Not called by this layout: the panel cannot be hidden. */
		void onPanelHidden(View panel);
	}

	private static final float FLING_VELOCITY = 1000f;

	private final ViewDragHelper dragHelper;
	private PanelSlideListener slideListener;
	/**
	 * state is DRAGGING during a drag or slide; targetState is where the current slide will end.
	 */
	private PanelState state = PanelState.COLLAPSED;
	private PanelState targetState = PanelState.COLLAPSED;
	/**
	 * Layout reads this only while DRAGGING; at rest it is snapped to 0 or 1.
	 */
	private float slideOffset;
	private int panelHeight;
	private boolean touchEnabled = true;
	private float downY;
	private float lastY;

	public SlidingUpPanelLayout(Context context) {
		this(context, null);
	}

	public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Collapsed height defaults to 68 dp, for example 136 px at density 2.
		panelHeight = (int) (68 * context.getResources().getDisplayMetrics().density);
		dragHelper = ViewDragHelper.create(this, 1f, new DragCallback());
	}

	public void setPanelSlideListener(PanelSlideListener listener) {
		slideListener = listener;
	}

	public void setTouchEnabled(boolean enabled) {
		touchEnabled = enabled;
	}

	public PanelState getPanelState() {
		return state;
	}

	public int getPanelHeight() {
		return panelHeight;
	}

	/**
	 * Height shown while collapsed. The next layout applies it: a collapsed panel moves to it at once
	 * (no slide, no listener calls), an expanded panel stays where it is.
	 */
	public void setPanelHeight(int height) {
		panelHeight = height;
		requestLayout();
	}

	/** Same as setPanelHeight; the callers use this one while the panel is not expanded. */
	public void setPanelHeight2(int height) {
		setPanelHeight(height);
	}

	public void setPanelState(PanelState newState) {
		View panel = getPanel();
		// && binds tighter than ||: asking for the current state is ignored only when no slide is
		// running, so a slide can be turned back.
		if (newState == PanelState.DRAGGING || newState == state && dragHelper.getViewDragState() == ViewDragHelper.STATE_IDLE) {
			return;
		}
		// No slide and no listener calls here.
		if (panel == null || getHeight() == 0) {
			// Not laid out yet: the layout places the panel in its new state.
			state = targetState = newState;
			slideOffset = newState == PanelState.EXPANDED ? 1f : 0f;
			requestLayout();
			return;
		}
		slideTo(newState);
	}

	private void slideTo(PanelState newState) {
		View panel = getPanel();
		targetState = newState;
		if (slideListener != null) {
			slideListener.onPanelStateChangeStart(newState);
		}
		// smoothSlideViewTo returns false when the panel is already at that top; the new state is
		// then reported at once.
		if (dragHelper.smoothSlideViewTo(panel, panel.getLeft(), topFor(newState == PanelState.EXPANDED ? 1f : 0f))) {
			state = PanelState.DRAGGING;
			ViewCompat.postInvalidateOnAnimation(this);
		} else {
			settled();
		}
	}

	private View getPanel() {
		// Only the second child is dragged. Any later children are measured and placed like the
		// panel but never move.
		return getChildCount() > 1 ? getChildAt(1) : null;
	}

	/** Top of the panel for a slide offset. */
	private int topFor(float offset) {
		View panel = getPanel();
		// Slide range is the panel's height minus the collapsed height. A panel no taller than
		// panelHeight gets 0, so both states have the same top.
		int range = panel == null ? 0 : Math.max(0, panel.getMeasuredHeight() - panelHeight);
		// Example: height 1000, no padding, panelHeight 136, panel 800 tall: collapsed top 864,
		// expanded top 864 - 664 = 200.
		return getHeight() - getPaddingBottom() - panelHeight - (int) (offset * range);
	}

	private float offsetFor(int top) {
		int collapsedTop = topFor(0f);
		int range = collapsedTop - topFor(1f);
		// Inverse of topFor: a top of 532 in the example above gives (864 - 532) / 664 = 0.5. A
		// zero range gives 0.
		return range <= 0 ? 0f : (float) (collapsedTop - top) / range;
	}

	private void settled() {
		state = targetState;
		slideOffset = state == PanelState.EXPANDED ? 1f : 0f;
		View panel = getPanel();
		if (slideListener != null) {
			if (state == PanelState.EXPANDED) {
				slideListener.onPanelExpanded(panel);
			} else {
				slideListener.onPanelCollapsed(panel);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		int innerWidth = width - getPaddingLeft() - getPaddingRight();
		int innerHeight = height - getPaddingTop() - getPaddingBottom();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			LayoutParams lp = child.getLayoutParams();
			// The main content stops panelHeight short of the bottom, so the collapsed panel never
			// covers it. The panel may be as tall as the whole inner height.
			int childHeight = i == 0 ? innerHeight - panelHeight : innerHeight;
			int heightSpec;
			if (i > 0 && lp.height == LayoutParams.WRAP_CONTENT) {
				heightSpec = MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.AT_MOST);
			} else if (i > 0 && lp.height >= 0) {
				heightSpec = MeasureSpec.makeMeasureSpec(Math.min(lp.height, childHeight), MeasureSpec.EXACTLY);
			} else {
				// Clamped at 0 for when panelHeight exceeds the inner height.
				heightSpec = MeasureSpec.makeMeasureSpec(Math.max(0, childHeight), MeasureSpec.EXACTLY);
			}
			child.measure(MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.EXACTLY), heightSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int left = getPaddingLeft();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Mid-drag, a relayout keeps the panel at slideOffset; at rest the state decides,
			// which is how a new panelHeight moves a collapsed panel.
			int top = i == 0 ? getPaddingTop() : topFor(state == PanelState.DRAGGING ? slideOffset : state == PanelState.EXPANDED ? 1f : 0f);
			child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			// Recorded here because dispatch sees every event, even those the children consume;
			// tryCaptureView compares the two to get the drag direction.
			downY = ev.getY();
		}
		lastY = ev.getY();
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!touchEnabled) {
			// Drops any drag in progress while touch is off.
			dragHelper.cancel();
			return false;
		}
		try {
			return dragHelper.shouldInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		View panel = getPanel();
		// Touches off the panel go to the default handling, unless a drag is already under way.
		if (!touchEnabled || panel == null || !dragHelper.isViewUnder(panel, (int) ev.getX(), (int) ev.getY())
				&& dragHelper.getViewDragState() != ViewDragHelper.STATE_DRAGGING) {
			return super.onTouchEvent(ev);
		}
		try {
			dragHelper.processTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			return false;
		}
		return true;
	}

	@Override
	public void computeScroll() {
		if (dragHelper.continueSettling(true)) {
			ViewCompat.postInvalidateOnAnimation(this);
		}
	}

	private class DragCallback extends ViewDragHelper.Callback {

		@Override
		public boolean tryCaptureView(View child, int pointerId) {
			// A collapsed panel is taken by an upward drag, an expanded one by a downward drag; the
			// other direction stays with the panel's content.
			return touchEnabled && child == getPanel() && (state == PanelState.DRAGGING
					|| state == PanelState.COLLAPSED && lastY < downY || state == PanelState.EXPANDED && lastY > downY);
		}

		@Override
		public int getViewVerticalDragRange(View child) {
			return topFor(0f) - topFor(1f);
		}

		@Override
		public int clampViewPositionVertical(View child, int top, int dy) {
			// Keeps the panel between its expanded and collapsed tops.
			return Math.max(topFor(1f), Math.min(top, topFor(0f)));
		}

		@Override
		public int clampViewPositionHorizontal(View child, int left, int dx) {
			// The panel never moves sideways.
			return child.getLeft();
		}

		@Override
		public void onViewCaptured(View capturedChild, int activePointerId) {
			state = PanelState.DRAGGING;
		}

		@Override
		public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
			slideOffset = offsetFor(top);
			if (slideListener != null) {
				slideListener.onPanelSlide(changedView, slideOffset);
			}
		}

		@Override
		public void onViewReleased(View releasedChild, float xvel, float yvel) {
			// A fling faster than 1000 px/s up expands and faster down collapses; slower releases
			// go to the nearer state, past halfway meaning expanded.
			boolean expand = yvel < -FLING_VELOCITY || (yvel <= FLING_VELOCITY && slideOffset > 0.5f);
			slideTo(expand ? PanelState.EXPANDED : PanelState.COLLAPSED);
		}

		@Override
		public void onViewDragStateChanged(int dragState) {
			// A slide that ends here reports its settled state; a slide that never started was
			// reported by slideTo.
			if (dragState == ViewDragHelper.STATE_IDLE && state == PanelState.DRAGGING) {
				settled();
			}
		}
	}
}
