/*
 * Presents a sheet that slides up over a dimmed background and holds two swipeable tabs. Each tab
 * is a StarHistoryFragment built with its tab position and the uid passed in the intent. onCreate
 * starts the entry animation, builds the pager and tab strip, and after a short delay selects the
 * tab given by the intent's type extra. Tapping the background or the close area, or pressing
 * back, runs finishWithAnimation. That slides the sheet down, fades the background and finishes
 * once the slide ends.
 */
package tv.pandora.plup.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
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

import tv.pandora.plup.PlupApplication;
import tv.pandora.plup.R;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.common.CustomViewPager;
import tv.pandora.plup.common.SlidingTabLayout;
import tv.pandora.plup.swipeback.SwipeBackLayout;
import tv.pandora.plup.ui.chat.StarHistoryFragment;

public class StarListActivity extends ActionBarActivity implements View.OnClickListener  {

	SwipeBackLayout swipeBackLayout;
	private View backgroundView;
	private FrameLayout rootLayout;

	private StarListPagerAdapter pagerAdapter;
	private CustomViewPager viewPager;

	private Handler handler = new Handler();

	private String uid = "";

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().hide();
		setContentView(R.layout.terms_ui);

		((PlupApplication)getApplication()).sendTracker(this.getClass().getSimpleName());

		swipeBackLayout = (SwipeBackLayout) findViewById(R.id.lay_swipeback);

		backgroundView = findViewById(R.id.view_background);
		backgroundView.setOnClickListener(this);
		backgroundView.setVisibility(View.INVISIBLE);

		rootLayout = (FrameLayout) findViewById(R.id.layout_root);
		rootLayout.setVisibility(View.INVISIBLE);

		// The views are hidden and then shown again at once; what the user sees is driven by the
		// animator below, which starts the sheet one screen height below its place.
		rootLayout.setVisibility(View.VISIBLE);
		backgroundView.setVisibility(View.VISIBLE);

		// Slide and fade run together for 500 ms: the sheet moves from a translationY equal to the
		// screen height up to 0, while the background goes from alpha 0.1 to 1.
		ObjectAnimator fadeOut = ObjectAnimator.ofFloat(rootLayout, "translationY",
				CommonUtils.getScreenHeight(this), 0f);
		fadeOut.setDuration(500);
		ObjectAnimator fadeIn = ObjectAnimator.ofFloat(backgroundView, "alpha", 0.1f, 1f);
		fadeIn.setDuration(500);

		AnimatorSet mAnimationSet = new AnimatorSet();
		mAnimationSet.play(fadeIn).with(fadeOut);
		mAnimationSet.start();

		findViewById(R.id.layout_finish).setOnClickListener(this);

		pagerAdapter = new StarListPagerAdapter(getSupportFragmentManager());

		viewPager = (CustomViewPager)findViewById(R.id.viewpager);
		// A limit of 2 with only two pages keeps both fragments alive when switching tabs.
		viewPager.setOffscreenPageLimit(2);
		viewPager.setAdapter(pagerAdapter);

		final SlidingTabLayout mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.slidingtab);
		mSlidingTabLayout.setViewPager(viewPager);

		// type picks the starting tab and defaults to 0. getStringExtra returns null when uid is
		// absent, replacing the empty default, and getItem reads this field when it runs, so
		// fragments created after this line get the value set here.
		final int index = getIntent().getIntExtra("type", 0);
		uid = getIntent().getStringExtra("uid");

		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				viewPager.setCurrentItem(index);
			}
		}, 300);

	}

	@Override
	public void onClick(View view) {

		switch(view.getId()) {
		case R.id.view_background:
		case R.id.layout_finish:
			finishWithAnimation(false);

			break;
		default:
			break;
		}
	}

	/**
	 * Passing true forwards to requestDisallowInterceptTouchEvent so the swipe-back container
	 * stops intercepting touch events; when the container is missing the call is skipped.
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
	 * isStartLive is not read. The sheet slides down by one screen height while the background
	 * fades from 1 to 0, both over 300 ms. Only the slide's end listener hides the views, finishes
	 * and turns off the system transition, so the activity stays open until the slide completes.
	 */
	private void finishWithAnimation(boolean isStartLive) {

		TranslateAnimation ani = new TranslateAnimation(0, 0, 0, CommonUtils.getScreenHeight(this));
		ani.setDuration(300);
		ani.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				rootLayout.setVisibility(View.GONE);
				backgroundView.setVisibility(View.GONE);

				finish();
				overridePendingTransition(0, 0);

			}
		});
		rootLayout.clearAnimation();
		rootLayout.setVisibility(View.VISIBLE);
		rootLayout.setAnimation(ani);

		AlphaAnimation ani2 = new AlphaAnimation(1, 0);
		ani2.setDuration(300);
		backgroundView.clearAnimation();
		backgroundView.setVisibility(View.VISIBLE);
		backgroundView.setAnimation(ani2);

		ani.start();
		ani2.start();

		// Hides the keyboard using ev_name's window token; if that view is missing or is not an
		// EditText, the exception is swallowed and closing goes on.
		try {
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(((EditText)findViewById(R.id.ev_name)).getWindowToken(), 0);
		} catch(Throwable r) {
		}
	}

	/**
	 * Titles indexed by page position, so their order must match the positions passed to
	 * StarHistoryFragment.
	 */
	private final int[] tabTitles = {R.string.mypage_receive_my_send_star, R.string.mypage_receive_my_get_star};

	class StarListPagerAdapter extends FragmentPagerAdapter {

		/**
		 * Holds the fragments the pager currently has, filled in instantiateItem and emptied in
		 * destroyItem.
		 */
		private final SparseArray<Fragment> fragments = new SparseArray<>();

		public StarListPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return getString(tabTitles[position]);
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

		/**
		 * Both pages use the same factory and differ only in the position argument; any other
		 * position returns null, which a getCount of 2 never asks for.
		 */
		@Override
		public Fragment getItem(int position) {
			Fragment f = null;
			switch (position) {
			case 0:
				f = StarHistoryFragment.newInstance(position, uid);

				break;
			case 1:
				f = StarHistoryFragment.newInstance(position, uid);

				break;
			}

			return f;
		}
	}

}
