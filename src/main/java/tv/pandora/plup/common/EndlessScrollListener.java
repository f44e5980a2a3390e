package tv.pandora.plup.common;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Paging scroll listener: when the last visible row comes within VISIBLE_THRESHOLD rows of the
 * end of the list, onLoadMore is called once with the next page number; it is called again only
 * after the list has grown. setInit starts over from page 1, for a reload. Rows scrolling in are
 * animated as set by setTransitionEffect.
 */
public abstract class EndlessScrollListener extends ParallaxScrollListener {

	private static final int VISIBLE_THRESHOLD = 5;

	private final LinearLayoutManager layoutManager;
	private int previousTotal = 0;
	private boolean loading = true;
	private int currentPage = 1;

	public EndlessScrollListener(LinearLayoutManager layoutManager) {
		this.layoutManager = layoutManager;
	}

	public abstract void onLoadMore(int current_page);

	public void setInit() {
		previousTotal = 0;
		loading = true;
		currentPage = 1;
		resetShown();
	}

	@Override
	public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
		super.onScrolled(recyclerView, dx, dy);
		int totalItemCount = layoutManager.getItemCount();
		int lastVisibleItem = layoutManager.findLastVisibleItemPosition();

		// The list shrank (cleared for a reload): count again from the new size.
		if (totalItemCount < previousTotal) {
			previousTotal = totalItemCount;
			if (totalItemCount == 0) {
				loading = true;
			}
		}
		// A load is over once the list has grown past the size it had when it was asked for.
		if (loading && totalItemCount > previousTotal) {
			loading = false;
			previousTotal = totalItemCount;
		}
		if (!loading && totalItemCount > 0 && lastVisibleItem + VISIBLE_THRESHOLD >= totalItemCount - 1) {
			currentPage++;
			loading = true;
			onLoadMore(currentPage);
		}
	}
}
