package tv.pandora.plup.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

/**
 * Index bar beside a list: it shows the section names of the list's SectionIndexer adapter one
 * under the other, and touching or sliding over a name jumps the list to that section.
 */
public class SideSelector extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ListView listView;
	private SectionIndexer indexer;
	private Object[] sections = new Object[0];

	public SideSelector(Context context) {
		this(context, null);
	}

	public SideSelector(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.GRAY);
		paint.setTextAlign(Paint.Align.CENTER);
		// 12 scaled pixels, so the labels follow the user's font size setting.
		paint.setTextSize(12 * context.getResources().getDisplayMetrics().scaledDensity);
	}

	/** Takes the sections from the list's adapter, which must already be set. */
	public void setListView(ListView listView) {
		this.listView = listView;
		ListAdapter adapter = listView.getAdapter();
		indexer = adapter instanceof SectionIndexer ? (SectionIndexer) adapter : null;
		// An adapter that is not a SectionIndexer leaves the bar empty, and it then ignores
		// touches.
		sections = indexer != null ? indexer.getSections() : new Object[0];
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		// No sections or no height yet means nothing to pick, and the height check keeps the
		// division below from dividing by zero.
		if (indexer == null || sections.length == 0 || getHeight() == 0) {
			return false;
		}
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
			// The touch's share of the height picks the section. For example, y 150 of height 300
			// with 26 sections gives 13.
			int section = (int) (event.getY() / getHeight() * sections.length);
			// Sliding above or below the view gives values out of range, so they are clamped to
			// the first or last section.
			section = Math.max(0, Math.min(section, sections.length - 1));
			listView.setSelection(indexer.getPositionForSection(section));
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (sections.length == 0) {
			return;
		}
		float rowHeight = (float) getHeight() / sections.length;
		// Centers each label in its row, since ascent is negative. For example, row 40, ascent -11
		// and descent 3 give a baseline of (40 + 11 - 3) / 2 = 24.
		float baseline = (rowHeight - paint.ascent() - paint.descent()) / 2;
		for (int i = 0; i < sections.length; i++) {
			canvas.drawText(String.valueOf(sections[i]), getWidth() / 2f, i * rowHeight + baseline, paint);
		}
	}
}
