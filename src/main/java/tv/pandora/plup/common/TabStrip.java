package tv.pandora.plup.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The row of tabs inside SlidingTabLayout. Under the tabs it draws a thin bottom line and a
 * thicker indicator under the selected tab, sliding to the next tab as the pager is dragged; thin
 * dividers stand between the tabs. Colours come from the colorizer, or from the colour lists set.
 */
public class TabStrip extends LinearLayout {

	private final Paint paint = new Paint();
	private final float density;
	private SlidingTabLayout.TabColorizer customColorizer;
	private int[] indicatorColors = { Color.parseColor("#EB2352") };
	private int[] dividerColors = { Color.parseColor("#1A000000") };
	private int selectedPosition;
	private float selectionOffset;

	public TabStrip(Context context) {
		this(context, null);
	}

	public TabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		// LinearLayout skips onDraw unless this is cleared, so without it no indicator or lines
		// would appear.
		setWillNotDraw(false);
		setOrientation(HORIZONTAL);
		density = getResources().getDisplayMetrics().density;
	}

	public void setCustomTabColorizer(SlidingTabLayout.TabColorizer colorizer) {
		customColorizer = colorizer;
		invalidate();
	}

	public void setSelectedIndicatorColors(int... colors) {
		// Setting a list drops the colorizer, which would otherwise take precedence over the
		// lists.
		customColorizer = null;
		indicatorColors = colors;
		invalidate();
	}

	public void setDividerColors(int... colors) {
		customColorizer = null;
		dividerColors = colors;
		invalidate();
	}

	/** position is the page on the left of the drag, offset how far (0..1) it is dragged to the next one. */
	public void onViewPagerPageChanged(int position, float positionOffset) {
		selectedPosition = position;
		selectionOffset = positionOffset;
		invalidate();
	}

	/**
	 * The lists are indexed modulo their length, so one colour serves every tab. A list must not
	 * be empty.
	 */
	private int indicatorColor(int position) {
		return customColorizer != null ? customColorizer.getIndicatorColor(position)
				: indicatorColors[position % indicatorColors.length];
	}

	private int dividerColor(int position) {
		return customColorizer != null ? customColorizer.getDividerColor(position)
				: dividerColors[position % dividerColors.length];
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final int height = getHeight();
		final int childCount = getChildCount();

		// A selected position past the last tab draws no indicator.
		if (childCount > 0 && selectedPosition < childCount) {
			View selected = getChildAt(selectedPosition);
			int left = selected.getLeft();
			int right = selected.getRight();
			int color = indicatorColor(selectedPosition);
			// Slides and recolours the indicator with the drag. At offset 0.25 from tab 0 (0..100)
			// to tab 1 (100..220), it spans 25..130.
			if (selectionOffset > 0f && selectedPosition < childCount - 1) {
				View next = getChildAt(selectedPosition + 1);
				color = blend(indicatorColor(selectedPosition + 1), color, selectionOffset);
				left = (int) (selectionOffset * next.getLeft() + (1f - selectionOffset) * left);
				right = (int) (selectionOffset * next.getRight() + (1f - selectionOffset) * right);
			}
			paint.setColor(color);
			// Indicator is 3 dp tall, on the bottom edge.
			canvas.drawRect(left, height - 3 * density, right, height, paint);
		}

		// Drawn after the indicator, so this 1 dp full-width line covers the indicator's lowest
		// dp. It takes the first divider colour.
		paint.setColor(dividerColor(0));
		canvas.drawRect(0, height - density, getWidth(), height, paint);

		paint.setStrokeWidth(density);
		// Dividers stand at each tab's right edge except the last, spanning the middle half of the
		// height.
		int dividerTop = height / 4;
		for (int i = 0; i < childCount - 1; i++) {
			View child = getChildAt(i);
			paint.setColor(dividerColor(i));
			canvas.drawLine(child.getRight(), dividerTop, child.getRight(), height - dividerTop, paint);
		}
	}

	/** Mixes two colours: ratio 1 gives color1, 0 gives color2. */
	private static int blend(int color1, int color2, float ratio) {
		float inverse = 1f - ratio;
		return Color.rgb((int) (Color.red(color1) * ratio + Color.red(color2) * inverse),
				(int) (Color.green(color1) * ratio + Color.green(color2) * inverse),
				(int) (Color.blue(color1) * ratio + Color.blue(color2) * inverse));
	}
}
