/*
 * Shows two terms pages in a panel that slides up from the bottom of the screen over a background
 * that fades in. A ViewPager with a sliding tab strip switches between the pages. Back, a tap on
 * the background or a tap on the close view all go through finishWithAnimation, which slides the
 * panel down and fades the background before finishing. Child views can call
 * setInterceptTouchEvent to decide whether the surrounding SwipeBackLayout may take their touch
 * gestures.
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
import tv.pandora.plup.ui.chat.TermsFragment;

public class TermsActivity extends ActionBarActivity implements View.OnClickListener {

	/**
	 * Package-visible container whose touch interception setInterceptTouchEvent toggles; it is
	 * null until onCreate sets it.
	 */
	SwipeBackLayout swipeBackLayout;

	//views
	private View backgroundView;
	private FrameLayout rootLayout;
	private CustomViewPager viewPager;

	//data
	private TermsPagerAdapter pagerAdapter;
	/**
	 * Tab titles are indexed by page position, so this array must keep as many entries as getCount
	 * returns (2), or getPageTitle throws ArrayIndexOutOfBoundsException.
	 */
	private final int[] titleResIds = {R.string.mypage_term1_title, R.string.mypage_term2_title};

	private Handler handler = new Handler();

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().hide();

		setContentView(R.layout.terms_ui);

		((PlupApplication) getApplication()).sendTracker(getClass().getSimpleName());

		swipeBackLayout = (SwipeBackLayout) findViewById(R.id.lay_swipeback);
		backgroundView = findViewById(R.id.view_background);
		backgroundView.setOnClickListener(this);
		backgroundView.setVisibility(View.INVISIBLE);

		rootLayout = (FrameLayout) findViewById(R.id.layout_root);
		rootLayout.setVisibility(View.INVISIBLE);

		// Both views become visible here, and the animators below then move them from their
		// starting values.
		rootLayout.setVisibility(View.VISIBLE);
		backgroundView.setVisibility(View.VISIBLE);

		// Slides the panel up: translationY runs from one screen height to 0 over 500 ms. On a
		// 1920 px tall screen, for example, the panel starts 1920 px down, fully below view.
		ObjectAnimator fadeOut = ObjectAnimator.ofFloat(rootLayout, "translationY", new float[]{
				CommonUtils.getScreenHeight(TermsActivity.this),
				0f});
		fadeOut.setDuration(500);
		// Raises the background's alpha from 0.1 to 1 over the same 500 ms.
		ObjectAnimator fadeIn = ObjectAnimator.ofFloat(backgroundView, "alpha", new float[]{
				0.1f,
				1f});
		fadeIn.setDuration(500);

		AnimatorSet mAnimationSet = new AnimatorSet();
		// with() starts both animators together, so with equal durations the slide and the fade
		// end at the same moment.
		mAnimationSet.play(fadeIn).with(fadeOut);

		mAnimationSet.start();

		findViewById(R.id.layout_finish).setOnClickListener(this);

		pagerAdapter = new TermsPagerAdapter(getSupportFragmentManager());
		viewPager = (CustomViewPager) findViewById(R.id.viewpager);
		// With only two pages, a limit of 2 keeps both attached, so switching tabs does not
		// destroy either TermsFragment.
		viewPager.setOffscreenPageLimit(2);
		viewPager.setAdapter(pagerAdapter);

 		SlidingTabLayout mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.slidingtab);
		mSlidingTabLayout.setViewPager(viewPager);
	}

	@Override
	public void onClick(View view) {
		// Tapping the background and tapping the close view share the same exit as the back key.
		switch(view.getId()) {
		case R.id.view_background:
		case R.id.layout_finish:
			finishWithAnimation(false);
			break;
		}
	}

	/**
	 * Passing true stops SwipeBackLayout from intercepting the current gesture, leaving it with
	 * the child view; passing false allows interception again.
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
	 * Plays a 300 ms exit: the panel slides down by one screen height while the background fades
	 * from opaque to clear. Only the slide's end callback finishes the activity, and isStartLive
	 * is not read.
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
				// Both views are hidden before finish() because a view animation without fillAfter
				// snaps back to its untranslated place when it ends. overridePendingTransition(0,
				// 0) then removes the system exit transition so it does not play after this one.
				rootLayout.setVisibility(View.GONE);
				backgroundView.setVisibility(View.GONE);
				finish();
				overridePendingTransition(0, 0);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		// Clearing any running animation first means a repeated tap or back press restarts the
		// exit instead of layering a second one on top.
		rootLayout.clearAnimation();
		rootLayout.setVisibility(View.VISIBLE);
		rootLayout.setAnimation(ani);

		// The fade has no listener, so the slide alone decides when the activity ends.
		Animation ani2 = new AlphaAnimation(1.0f, 0.0f);
		ani2.setDuration(300);
		backgroundView.clearAnimation();
		backgroundView.setVisibility(View.VISIBLE);
		backgroundView.setAnimation(ani2);

		ani.start();
		ani2.start();

		// Closes the soft keyboard if the layout has an ev_name EditText. When it does not,
		// findViewById returns null and the resulting exception is caught and ignored.
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(((EditText) findViewById(R.id.ev_name)).getWindowToken(), 0);
		} catch (Throwable e) {
		}
	}

	/**
	 * Builds the two TermsFragment pages, passing each page's position to newInstance. It also
	 * records each attached fragment by position in fragments and removes the entry when the pager
	 * destroys that page.
	 */
	class TermsPagerAdapter extends FragmentPagerAdapter {

		private final SparseArray<Fragment> fragments = new SparseArray<Fragment>();

		public TermsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return getString(titleResIds[position]);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// When a fragment for this position is already attached, super returns it from the
			// FragmentManager rather than calling getItem. In that case fragments holds the
			// restored instance too.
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
			// A position outside 0..1 leaves f null, and getCount of 2 keeps the pager from asking
			// for one.
			Fragment f = null;
			switch(position){
			case 0:
				f = TermsFragment.newInstance(position);
				break;
			case 1:
				f = TermsFragment.newInstance(position);
				break;
			}

			return f;
		}
	}
}
