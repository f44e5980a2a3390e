package tv.pandora.plup.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import tv.pandora.plup.R;

/**
 * ViewPager에 대한 탭 레이아웃입니다
 *
 */
public class SlidingTabLayout extends LinearLayout {

	/**
	 * Supplies per-tab colours to the strip; position is the tab index the strip is drawing.
	 */
	public interface TabColorizer {
		int getIndicatorColor(int position);
		int getDividerColor(int position);
	}

	private final TabStrip tabStrip;

	private int titleViewId, iconViewId, badgeViewId, tabLayoutId, scrollOffset;

	private int titlePadding = -1;

	private ViewPager viewPager;
	private ViewPager.OnPageChangeListener pageChangeListener;

	public SlidingTabLayout(Context context) {
		this(context, null);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@SuppressLint("NewApi")
	public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);

		setHorizontalScrollBarEnabled(false);

		// 24dp converted to pixels, e.g. 48px at density 2.0; subtracted when scrolling so the
		// selected tab is not flush against the left edge.
		scrollOffset = (int) (24 * getResources().getDisplayMetrics().density);

		tabStrip = new TabStrip(context);

		// Clears any children inflated by the base class so the strip is the only direct child.
		removeAllViews();

		addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	public void setTitlePadding(int titlePadding) {
		this.titlePadding = titlePadding;
	}

	/**
	 * 탭 스트립에 대한 탭 컬러라이저를 설정 인디케이터 및 구분선에 대한 색상을 결정.
	 * 
	 * @param tabColorizer {@link TabColorizer} 탭의 위치에 따라 색상을 제공하는 컬러 라이 저 콜백.
	 */
	public void setCustomTabColorizer(TabColorizer tabColorizer) {
		tabStrip.setCustomTabColorizer(tabColorizer);
	}

	/**
	 * 모두 같은 색으로 위치를 통해 다른 선택 인디케이터 색상을 설정
	 * 
	 * <p>
	 * setCustomTabColorizer (TabColorizer)를 대신하여 더욱 복잡한 위치가 모두 다른 색상에 사용됩니다. 단 하나의이 색 값을 전달하여 모든 탭에 대해 단순히 동일한 색을 지정합니다.
	 * </P>
	 * 
	 * @param colors Indicator colors in the order of the tab position
	 */
	public void setSelectedIndicatorColors(int... colors) {
		tabStrip.setSelectedIndicatorColors(colors);
	}

	public void setDividerColors(int... colors) {
		tabStrip.setDividerColors(colors);
	}

	/**
	 * 모든 페이지 변화에 대한 콜백을 등록합니다.
	 * 
	 * @param listener The callback that will run
	 */
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		pageChangeListener = listener;
	}

	public void setCustomTabView(int layoutResId, int iconId, int textId, int badgeId) {
		tabLayoutId = layoutResId;
		iconViewId = iconId;
		titleViewId = textId;
		badgeViewId = badgeId;
	}

	/**
	 * Shows the count in the badge view of tab pos; a count of zero or less hides the badge. Any
	 * exception, such as no tab at pos, no badge view, or a badge view that is not a TextView, is
	 * swallowed and nothing changes.
	 */
	public void setCustomBadgeView(int pos, int badge) {		
		try {
			View tabView = tabStrip.getChildAt(pos);
			TextView tabBadgeView = (TextView) tabView.findViewById(badgeViewId);
			tabBadgeView.setText(String.valueOf(badge));
			if (badge <= 0) {
				tabBadgeView.setVisibility(View.GONE);
			}else{
				tabBadgeView.setVisibility(View.VISIBLE);
			}
		}catch (Exception e){

		}
	}

	/**
	 * 뷰 페이저 함께 사용하도록 설정합니다.
	 * 
	 * @param viewPager - 탭과 연결할 뷰 페이저
	 */
	public void setViewPager(ViewPager viewPager) {
		// Old tabs are dropped even when viewPager is null, which leaves the layout empty.
		tabStrip.removeAllViews();

		this.viewPager = viewPager;
		if (viewPager != null) {
			// A new listener is added on every call and the earlier ones stay registered, so
			// calling this twice with the same pager delivers each event more than once.
			viewPager.addOnPageChangeListener(new PageChangeListener());
			populateTabs();
		}
	}

	/**
	 * 각각 전에 setTitlePadding (INT) 메소드 호출에 의해 지정된 어떤 패딩 적용하여 제목을 표시할 TextView를 작성합니다. 또한 TextView를 반환 값을 사용하여 변경할 수
	 * 있습니다. 필요한 경우 사용합니다.
	 * 
	 * @param context Context for widget
	 * @param position Current position in the view pager
	 * @return A new TextView for the tab at the relevant position
	 */
	@SuppressLint("NewApi")
	protected TextView createTabView(Context context, int position) {
		final TextView tv = new TextView(context);
		tv.setGravity(Gravity.CENTER);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		tv.setTypeface(Typeface.DEFAULT_BOLD);
		// This background is replaced by selectableItemBackground on API 11 and up, so it only
		// shows on older devices.
		tv.setBackgroundResource(R.drawable.profile_white_bg_selector);
		
		// Only the first tab starts highlighted; onPageSelected recolours all tabs after that.
		if(position > 0) {
			tv.setTextColor(Color.parseColor("#B1B1B1"));
			tv.setAlpha(0.5f);
		}else{
			tv.setTextColor(Color.parseColor("#EB2352"));
			tv.setAlpha(1.0f);
		}
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			TypedValue outValue = new TypedValue();
			getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
			tv.setBackgroundResource(outValue.resourceId);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			tv.setAllCaps(true);
		}
		int padding = (int) (16 * getResources().getDisplayMetrics().density);
		// A titlePadding of zero or less keeps the 16dp default; a positive value is read as dp,
		// so 8 becomes 16px at density 2.0.
		if (titlePadding > 0) {
			padding = (int) (titlePadding * getResources().getDisplayMetrics().density);
		}
		tv.setPadding(padding, padding, padding, padding);
		// Width 0 with weight 1 shares the strip width evenly between the generated tabs.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
		params.weight = 1;
		tv.setLayoutParams(params);
		return tv;
	}

	private void populateTabs() {
		final PagerAdapter adapter = viewPager.getAdapter();
		final View.OnClickListener tabClickListener = new TabClickListener();

		for (int i = 0; i < adapter.getCount(); i++) {
			View tabView = null;
			TextView tabTitleView = null;
			ImageView tabIconView = null;

			// A custom layout gives each tab a fixed width of one third of the screen, so more
			// than three tabs overflow the strip. Its title goes to the view with titleViewId.
			if (tabLayoutId != 0) {
				tabView = LayoutInflater.from(getContext()).inflate(tabLayoutId, null);
				tabIconView = (ImageView) tabView.findViewById(iconViewId);
				tabTitleView = (TextView) tabView.findViewById(titleViewId);
				int width = getResources().getDisplayMetrics().widthPixels / 3;
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT);
				tabView.setLayoutParams(params);
			}
			if (tabView == null) {
				tabView = createTabView(getContext(), i);
			}
			if (tabTitleView == null && TextView.class.isInstance(tabView)) {
				tabTitleView = (TextView) tabView;
			}

			if (tabTitleView != null) {
				tabTitleView.setText(adapter.getPageTitle(i));
			}

			tabView.setOnClickListener(tabClickListener);

			tabStrip.addView(tabView);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		if (viewPager != null) {
			// Catches up with the pager's current page, since no scroll event arrives while the
			// view is detached.
			scrollToTab(viewPager.getCurrentItem(), 0);
		}
	}

	private void scrollToTab(int tabIndex, int positionOffset) {
		final int tabStripChildCount = tabStrip.getChildCount();
		// An index outside the current tabs is ignored, so this is safe to call before tabs are
		// populated.
		if (tabStripChildCount == 0 || tabIndex < 0 || tabIndex >= tabStripChildCount) {
			return;
		}

		View selectedChild = tabStrip.getChildAt(tabIndex);
		if (selectedChild != null) {
			int targetScrollX = selectedChild.getLeft() + positionOffset;

			// The first tab at rest stays at 0 so that the negative offset never applies to it.
			if (tabIndex > 0 || positionOffset > 0) {
				targetScrollX -= scrollOffset;
			}
			scrollTo(targetScrollX, 0);
		}
	}

	private class PageChangeListener implements ViewPager.OnPageChangeListener {

		private int lastScrollState;

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			int tabStripChildCount = tabStrip.getChildCount();
			// Scroll events for positions that have no tab are ignored.
			if (tabStripChildCount == 0 || position < 0 || position >= tabStripChildCount) {
				return;
			}

			tabStrip.onViewPagerPageChanged(position, positionOffset);

			View selectedTitle = tabStrip.getChildAt(position);
			// extraOffset is computed but not used to scroll the strip here.
			int extraOffset = (selectedTitle != null) ? (int) (positionOffset * selectedTitle.getWidth()) : 0;

			if (pageChangeListener != null) {
				pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			lastScrollState = state;

			if (pageChangeListener != null) {
				pageChangeListener.onPageScrollStateChanged(state);
			}

		}

		@Override
		public void onPageSelected(int position) {
			// Moves the indicator only when the change did not come from a drag; while dragging,
			// onPageScrolled already tracks it.
			if (lastScrollState == ViewPager.SCROLL_STATE_IDLE) {
				tabStrip.onViewPagerPageChanged(position, 0f);
				scrollToTab(position, 0);
			}

			if (pageChangeListener != null) {
				pageChangeListener.onPageSelected(position);
			}
			
			for (int i = 0; i < tabStrip.getChildCount(); i++) {
				// Tabs that are not TextViews, such as those from setCustomTabView, keep their
				// colours.
				if (!(tabStrip.getChildAt(i) instanceof TextView)) {
					continue;
				}
				TextView tv = (TextView) tabStrip.getChildAt(i);
				if (i == position){
					tv.setTextColor(Color.parseColor("#EB2352"));
					tv.setAlpha(1.0f);
				} else {
					tv.setTextColor(Color.parseColor("#B1B1B1"));
					tv.setAlpha(0.5f);
				}				
			}
		}
	}

	private class TabClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			for (int i = 0; i < tabStrip.getChildCount(); i++) {
				// Maps the clicked view back to its index by identity; a view that is not a child
				// of the strip does nothing.
				if (v == tabStrip.getChildAt(i)) {
					viewPager.setCurrentItem(i);
					return;
				}
			}
		}
	}

}
