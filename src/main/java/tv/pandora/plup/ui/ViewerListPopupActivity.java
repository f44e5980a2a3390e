/*
 * Shows viewer lists in a panel that slides up over a background that fades in, and keeps the
 * screen bright with a wake lock while the activity is in the foreground. The intent extras choose
 * the layout. A broadcaster gets a two-tab pager of ViewerListFragment pages, opening on the tab
 * given by the type extra. Anyone else gets a single ViewerListFragment at position 0 under a
 * plain title chosen by isVod. Back, a tap on the background or a tap on the close view all run
 * the same slide-down exit before finishing.
 */
package tv.pandora.plup.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.app.ActionBarActivity;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import tv.pandora.plup.PlupApplication;
import tv.pandora.plup.R;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.common.CustomViewPager;
import tv.pandora.plup.common.SlidingTabLayout;
import tv.pandora.plup.swipeback.SwipeBackLayout;
import tv.pandora.plup.ui.chat.ViewerListFragment;

public class ViewerListPopupActivity extends ActionBarActivity implements View.OnClickListener {

	SwipeBackLayout swipeBackLayout;

	/**
	 * Non-null only while the lock is held. onCreate and onResume acquire it, and onPause releases
	 * it and sets the field to null, so at most one lock is held at a time.
	 */
	private PowerManager.WakeLock wakeLock;

	//views
	private View backgroundView;
	private FrameLayout rootLayout;
	private CustomViewPager viewPager;

	//data
	private ViewerListPagerAdapter pagerAdapter;
	private final int[] titleResIds = {R.string.current_viewer, R.string.accrue_viewer};

	private Handler handler = new Handler();
	private boolean isBroadcaster, isVod;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().hide();

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Acquired here so that the first onResume finds wakeLock non-null and does not take a
		// second lock.
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "ViewerListPopupActivity");
		wakeLock.acquire();

		setContentView(R.layout.viewer_popup_ui);

		((PlupApplication) getApplication()).sendTracker(getClass().getSimpleName());

		swipeBackLayout = (SwipeBackLayout) findViewById(R.id.lay_swipeback);
		backgroundView = findViewById(R.id.view_background);
		backgroundView.setOnClickListener(this);
		backgroundView.setVisibility(View.INVISIBLE);

		rootLayout = (FrameLayout) findViewById(R.id.layout_root);
		rootLayout.setVisibility(View.INVISIBLE);

		rootLayout.setVisibility(View.VISIBLE);
		backgroundView.setVisibility(View.VISIBLE);

		// Slides the panel from one screen height below its place up to 0 over 500 ms, while the
		// background's alpha rises from 0.1 to 1 in parallel.
		ObjectAnimator fadeOut = ObjectAnimator.ofFloat(rootLayout, "translationY", new float[]{
				CommonUtils.getScreenHeight(ViewerListPopupActivity.this),
				0f});
		fadeOut.setDuration(500);
		ObjectAnimator fadeIn = ObjectAnimator.ofFloat(backgroundView, "alpha", new float[]{
				0.1f,
				1f});
		fadeIn.setDuration(500);

		AnimatorSet mAnimationSet = new AnimatorSet();
		mAnimationSet.play(fadeIn).with(fadeOut);

		mAnimationSet.start();

		findViewById(R.id.layout_finish).setOnClickListener(this);

		// The extra key is case-sensitive: callers must use exactly "isBroadCaster", or the
		// default of false selects the single-list layout.
		isBroadcaster = getIntent().getBooleanExtra("isBroadCaster", false);
		isVod = getIntent().getBooleanExtra("isVod", false);

		if(isBroadcaster) {
			pagerAdapter = new ViewerListPagerAdapter(getSupportFragmentManager());
			viewPager = (CustomViewPager) findViewById(R.id.viewpager);
			// A limit of 2 keeps both viewer tabs attached, so switching between them does not
			// destroy either fragment.
			viewPager.setOffscreenPageLimit(2);
			viewPager.setAdapter(pagerAdapter);

	 		SlidingTabLayout mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.slidingtab);
			mSlidingTabLayout.setViewPager(viewPager);

			// The type extra picks the starting tab and defaults to 0. It is applied after 300 ms
			// rather than at once, and ViewPager clamps values outside 0..1 to the nearest page.
			final int index = getIntent().getIntExtra("type", 0);
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					viewPager.setCurrentItem(index);
				}
			}, 300);
		} else {
			// With no tabs in this layout, the pager and the tab strip are removed and a single
			// title takes their place.
			TextView tvTitle = (TextView) findViewById(R.id.tv_top_name);
			findViewById(R.id.viewpager).setVisibility(View.GONE);
			findViewById(R.id.slidingtab).setVisibility(View.GONE);
			tvTitle.setVisibility(View.VISIBLE);
			// A VOD shows the accumulated-viewer title and a live stream shows the current-viewer
			// title. These are the same two strings that titleResIds uses for tabs 1 and 0.
			if(isVod) {
				tvTitle.setText(R.string.accrue_viewer);
			} else {
				tvTitle.setText(R.string.current_viewer);
			}

			final View layoutDetail = findViewById(R.id.layout_detail);
			// Pushes the detail container down by 30 dp, converted to pixels by
			// CommonUtils.getDpToPix. The cast assumes the container's parent is a FrameLayout.
			if(layoutDetail.getLayoutParams() != null) {
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layoutDetail.getLayoutParams();
				params.topMargin = CommonUtils.getDpToPix(ViewerListPopupActivity.this, 30.0);
				layoutDetail.setLayoutParams(params);
			}

			FragmentManager fragmentManager = getSupportFragmentManager();
			// Puts one list into layout_detail, tagged with the fragment's class name.
			// commitAllowingStateLoss commits even if the state has already been saved, at the
			// cost of the transaction being lost when the state is restored.
			fragmentManager.beginTransaction().replace(R.id.layout_detail, ViewerListFragment.newInstance(0), ViewerListFragment.class.getSimpleName()).commitAllowingStateLoss();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Takes the lock again after onPause has released it. The null check prevents a second
		// acquire on the first resume after onCreate.
		if(wakeLock == null){
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "ViewerListPopupActivity");
			wakeLock.acquire();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Releasing in onPause lets the screen dim as soon as the popup leaves the foreground.
		// Setting the field to null is what tells onResume to acquire the lock again.
		if(wakeLock != null){
			wakeLock.release();
			wakeLock = null;
		}
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.view_background:
		case R.id.layout_finish:
			finishWithAnimation(false);
			break;
		}
	}

	/**
	 * Passing true stops SwipeBackLayout from intercepting the current gesture so a child keeps
	 * it; passing false allows interception. This does nothing before onCreate.
	 */
	public void setInterceptTouchEvent(boolean value) {
		if(swipeBackLayout != null) {
			swipeBackLayout.requestDisallowInterceptTouchEvent(value);
		}
	}

	@Override
	public void onBackPressed() {
		finishWithAnimation(false);
	}

	/**
	 * Runs a 300 ms exit made of a downward slide by one screen height and a fade from 1 to 0. The
	 * slide's end callback is the only place that finishes the activity, and isStartLive is not
	 * read.
	 */
	private void finishWithAnimation(final boolean isStartLive) {
		Animation ani = new TranslateAnimation(0, 0, 0, (float) CommonUtils.getScreenHeight(this));
		ani.setDuration(300);
		ani.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The views are hidden first so they do not snap back after the animation ends.
				// overridePendingTransition(0, 0) removes the system exit transition.
				rootLayout.setVisibility(View.GONE);
				backgroundView.setVisibility(View.GONE);
				finish();
				overridePendingTransition(0, 0);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		// Clearing any running animation first means a second tap or back press restarts the exit
		// instead of layering another animation on it.
		rootLayout.clearAnimation();
		rootLayout.setVisibility(View.VISIBLE);
		rootLayout.setAnimation(ani);

		Animation ani2 = new AlphaAnimation(1.0f, 0.0f);
		ani2.setDuration(300);
		backgroundView.clearAnimation();
		backgroundView.setVisibility(View.VISIBLE);
		backgroundView.setAnimation(ani2);

		ani.start();
		ani2.start();

		// If the layout has no ev_name EditText, findViewById returns null and the exception from
		// getWindowToken is caught and ignored.
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(((EditText) findViewById(R.id.ev_name)).getWindowToken(), 0);
		} catch (Throwable e) {
		}
	}

	/**
	 * Creates a ViewerListFragment for position 0 or 1 and records each attached fragment by
	 * position in fragments. Because getItem is called only when the FragmentManager holds no
	 * fragment for that position, the map also picks up restored fragments.
	 */
	class ViewerListPagerAdapter extends FragmentPagerAdapter {

		private final SparseArray<Fragment> fragments = new SparseArray<Fragment>();

		public ViewerListPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// The position indexes titleResIds directly, so getCount must never exceed that
			// array's length of 2.
			return getString(titleResIds[position]);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			fragments.put(position, fragment);
			return fragment;
		}

	    @Override
	    public void destroyItem(ViewGroup container, int position, Object object) {
	        fragments.remove(position);
	        super.destroyItem(container, position, object);
	    }


		@Override
		public Fragment getItem(int position) {
			Fragment f = null;
			switch(position){
			case 0:
				f = ViewerListFragment.newInstance(position);
				break;
			case 1:
				f = ViewerListFragment.newInstance(position);
				break;
			}

			// A position outside 0..1 returns null, but getCount of 2 keeps the pager within
			// range.
			return f;
		}
	}
}
