/*
 * Gives a RecyclerView a LinearLayoutManager as soon as it is constructed, so it lays out its
 * items as a list with no layout manager set from outside.
 */
package tv.pandora.plup.ui.twowayview.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView laid out as a vertical list.
 */
public class RecyclerListView extends RecyclerView {

	public RecyclerListView(Context context) {
		this(context, null);
	}

	public RecyclerListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayoutManager(new LinearLayoutManager(context));
	}
}
