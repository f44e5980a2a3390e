// Stand-in for the ViewPagerWithIndicator library: a row of page dots for a ViewPager, with optional auto-slide.
package com.kassisdion.library;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

public class ViewPagerWithIndicator extends LinearLayout {

    private static final long SLIDE_DELAY_MS = 4000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private ViewPager viewPager;
    private boolean autoSlide;
    private boolean hasNativeAd;

    private final Runnable slide = new Runnable() {
        @Override
        public void run() {
            PagerAdapter adapter = viewPager == null ? null : viewPager.getAdapter();
            if (adapter != null && adapter.getCount() > 1) {
                viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % adapter.getCount(), true);
            }
            handler.postDelayed(this, SLIDE_DELAY_MS);
        }
    };

    public ViewPagerWithIndicator(Context context) {
        this(context, null);
    }

    public ViewPagerWithIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    public void setAutoSlide(boolean autoSlide) {
        this.autoSlide = autoSlide;
        restartSlide();
    }

    /** With a native ad, the pager's first page is the ad and gets no dot. */
    public void setHasNativeAd(boolean hasNativeAd) {
        this.hasNativeAd = hasNativeAd;
    }

    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (viewPager == pager) {
                    select(position);
                }
            }
        });
        populateView();
        restartSlide();
    }

    /** Rebuilds the dots from the pager's current page count. */
    public void populateView() {
        removeAllViews();
        PagerAdapter adapter = viewPager == null ? null : viewPager.getAdapter();
        if (adapter == null) {
            return;
        }
        int size = (int) (6 * getResources().getDisplayMetrics().density);
        int dots = adapter.getCount() - (hasNativeAd ? 1 : 0);
        for (int i = 0; i < dots; i++) {
            View dot = new View(getContext());
            LayoutParams lp = new LayoutParams(size, size);
            lp.setMargins(size / 2, 0, size / 2, 0);
            addView(dot, lp);
        }
        select(viewPager.getCurrentItem());
    }

    private void select(int page) {
        int selected = page - (hasNativeAd ? 1 : 0);
        for (int i = 0; i < getChildCount(); i++) {
            GradientDrawable d = new GradientDrawable();
            d.setShape(GradientDrawable.OVAL);
            d.setColor(i == selected ? Color.WHITE : 0x80FFFFFF);
            getChildAt(i).setBackgroundDrawable(d);
        }
    }

    private void restartSlide() {
        handler.removeCallbacks(slide);
        if (autoSlide && viewPager != null && getWindowToken() != null) {
            handler.postDelayed(slide, SLIDE_DELAY_MS);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        restartSlide();
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(slide);
        super.onDetachedFromWindow();
    }
}
