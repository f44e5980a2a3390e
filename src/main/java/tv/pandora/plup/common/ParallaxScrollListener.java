package tv.pandora.plup.common;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * RecyclerView scroll listener that animates each row as it scrolls into view, with the transition
 * effect picked by setTransitionEffect, and forwards every scroll event to an optional listener.
 */
public class ParallaxScrollListener extends RecyclerView.OnScrollListener {

	public static final int STANDARD = 0;
	public static final int WAVE = 4;
	public static final int TILT = 10;
	public static final int SLIDE_IN = 14;

	private static final long DURATION = 300L;

	private int transitionEffect = STANDARD;
	private RecyclerView.OnScrollListener onScrollListener;
	/**
	 * -1 means nothing seen yet. The first scroll only records the range, so rows on screen at the
	 * start are never animated.
	 */
	private int firstShown = -1;
	private int lastShown = -1;

	/**
	 * WAVE slides rows in from the side, TILT grows them from a tilted, smaller row, SLIDE_IN moves
	 * them in from the scroll direction; any other value only fades them in, STANDARD does nothing.
	 */
	public void setTransitionEffect(int effect) {
		transitionEffect = effect;
	}

	public void setOnScrollListener(RecyclerView.OnScrollListener listener) {
		onScrollListener = listener;
	}

	@Override
	public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
		if (onScrollListener != null) {
			onScrollListener.onScrollStateChanged(recyclerView, newState);
		}
	}

	@Override
	public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
		int count = recyclerView.getChildCount();
		if (count > 0) {
			// A child without an adapter position (-1) skips animation for this pass; the -1 is
			// still recorded.
			int first = recyclerView.getChildAdapterPosition(recyclerView.getChildAt(0));
			int last = recyclerView.getChildAdapterPosition(recyclerView.getChildAt(count - 1));
			// Rows already on screen at the last scroll are left alone; only newly shown ones move.
			if (firstShown != -1 && first >= 0 && last >= 0) {
				for (int i = 0; i < count; i++) {
					View child = recyclerView.getChildAt(i);
					int position = recyclerView.getChildAdapterPosition(child);
					if (position < firstShown || position > lastShown) {
						// Scrolling down or dy 0 gives 1, scrolling up gives -1. TILT and SLIDE_IN
						// use its sign.
						animateIn(child, dy >= 0 ? 1 : -1);
					}
				}
			}
			firstShown = first;
			lastShown = last;
		}
		if (onScrollListener != null) {
			onScrollListener.onScrolled(recyclerView, dx, dy);
		}
	}

	/** Forgets the rows shown so far, e.g. after the list was reloaded. */
	protected void resetShown() {
		firstShown = -1;
		lastShown = -1;
	}

	private void animateIn(View view, int direction) {
		if (transitionEffect == STANDARD) {
			return;
		}
		// Stops any running animation so it does not keep moving properties over the start pose
		// set below.
		view.animate().cancel();
		switch (transitionEffect) {
			case WAVE:
				view.setTranslationX(-view.getWidth());
				break;
			case TILT:
				view.setScaleX(0.7f);
				view.setScaleY(0.7f);
				view.setRotationX(45f * direction);
				break;
			case SLIDE_IN:
				// For example, a 200 px row starts 100 px below when scrolling down, 100 px above
				// when scrolling up.
				view.setTranslationY(view.getHeight() / 2f * direction);
				break;
			default:
				view.setAlpha(0f);
				break;
		}
		// Every property returns to rest, not only the one set, so leftovers from an earlier
		// effect are cleared as well.
		view.animate().translationX(0f).translationY(0f).scaleX(1f).scaleY(1f).rotationX(0f).alpha(1f)
				.setDuration(DURATION).start();
	}
}
