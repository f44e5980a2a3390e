package tv.pandora.plup.ui.customgridview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

/**
 * Grid of the live list, fed by a ListAdapter; it tells how far its content has scrolled and can
 * jump back to the top.
 */
public class StaggeredGridView extends GridView {

	public StaggeredGridView(Context context) {
		super(context);
	}

	public StaggeredGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Where the top of the content is against the top of the grid, in pixels: 0 at the top, negative
	 * (minus the distance scrolled) once scrolled down. Rows are taken to be as tall as the first
	 * visible one.
	 */
	public int getDistanceToTop() {
		View first = getChildAt(0);
		if (first == null) {
			return 0;
		}
		// At least 1, so the division below cannot be by zero before the columns are known.
		int columns = Math.max(1, getNumColumns());
		int rowsAbove = getFirstVisiblePosition() / columns;
		// Example: 3 columns, first visible position 7 gives 2 rows above. With rows 300 px tall,
		// spacing 10, first top -40 and no padding, the result is -40 - 2 * 310 = -660.
		return first.getTop() - getPaddingTop() - rowsAbove * (first.getHeight() + getVerticalSpacing());
	}

	public void resetToTop() {
		// Jumps to the first item without animating.
		setSelection(0);
	}
}
