// Stand-in for the parallax RecyclerView adapter library: an optional header row at position 0 that scrolls at half speed; subclasses bind the data rows.
package com.h.a;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.List;

public abstract class ParallaxRecyclerAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int VIEW_TYPE_HEADER = -1;

    private FrameLayout headerWrapper;
    private View header;

    /** The rows are the subclass's own list: it counts and binds them through the *Impl methods. */
    public ParallaxRecyclerAdapter(List<T> data) {
    }

    public abstract RecyclerView.ViewHolder onCreateViewHolderImpl(ViewGroup viewGroup, ParallaxRecyclerAdapter<T> adapter, int viewType);

    public abstract void onBindViewHolderImpl(RecyclerView.ViewHolder viewHolder, ParallaxRecyclerAdapter<T> adapter, int position);

    public abstract int getItemCountImpl(ParallaxRecyclerAdapter<T> adapter);

    /** Puts the header above the rows; while it is on screen it moves at half the list's scroll. */
    public void setParallaxHeader(View header, RecyclerView view) {
        this.header = header;
        if (header.getParent() instanceof ViewGroup) {
            ((ViewGroup) header.getParent()).removeView(header);
        }
        headerWrapper = new FrameLayout(header.getContext());
        headerWrapper.setClipChildren(true);
        headerWrapper.addView(header);
        view.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                translateHeader();
            }
        });
        notifyDataSetChanged();
    }

    private void translateHeader() {
        if (headerWrapper != null && headerWrapper.getParent() != null) {
            header.setTranslationY(Math.max(0, -headerWrapper.getTop()) / 2f);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return headerWrapper != null && position == 0 ? VIEW_TYPE_HEADER : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_HEADER) {
            if (headerWrapper.getParent() instanceof ViewGroup) {
                ((ViewGroup) headerWrapper.getParent()).removeView(headerWrapper);
            }
            RecyclerView.LayoutParams lp;
            if (((RecyclerView) parent).getLayoutManager() instanceof StaggeredGridLayoutManager) {
                StaggeredGridLayoutManager.LayoutParams slp = new StaggeredGridLayoutManager.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                slp.setFullSpan(true);
                lp = slp;
            } else {
                lp = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            headerWrapper.setLayoutParams(lp);
            return new RecyclerView.ViewHolder(headerWrapper) {
            };
        }
        return onCreateViewHolderImpl(parent, this, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == VIEW_TYPE_HEADER) {
            translateHeader();
            return;
        }
        onBindViewHolderImpl(holder, this, headerWrapper != null ? position - 1 : position);
    }

    @Override
    public int getItemCount() {
        return getItemCountImpl(this) + (headerWrapper != null ? 1 : 0);
    }
}
