/*
 * Shows a popup that lists the RewardInfo items passed in the launching intent under the "list"
 * extra, hosted in a RewardListFragment. onCreate slides the content up from below the screen
 * while the dimmed background fades in. Tapping the background, tapping the confirm button and
 * pressing back all go through exitPopup, which runs the reverse animations and finishes the
 * activity only once the slide-out has ended.
 */
package tv.pandora.plup.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.ArrayList;

import tv.pandora.plup.PlupApplication;
import tv.pandora.plup.R;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.common.ViewUtils;
import tv.pandora.plup.data.RewardInfo;
import tv.pandora.plup.swipeback.SwipeBackLayout;
import tv.pandora.plup.ui.chat.RewardListFragment;

public class ContactFirstFriendPopupActivity extends ActionBarActivity implements View.OnClickListener {

	private View rootView;
	private View backgroundView;
	/**
	 * Pull-to-back is switched off in onCreate; the field is kept so setInterceptTouchEvent can
	 * reach the layout.
	 */
	SwipeBackLayout swipeBack;
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().hide();
		setContentView(R.layout.no_title_popup_ui);
		((PlupApplication) getApplication()).sendTracker(getClass().getSimpleName());
		swipeBack = (SwipeBackLayout)findViewById(R.id.lay_swipeback);
		swipeBack.setEnablePullToBack(false);

		backgroundView = findViewById(R.id.view_background);
		backgroundView.setOnClickListener(this);
		backgroundView.setVisibility(View.INVISIBLE);

		rootView = findViewById(R.id.layout_root);
		rootView.setVisibility(View.INVISIBLE);
		rootView.setVisibility(View.VISIBLE);
		backgroundView.setVisibility(View.VISIBLE);

		// Despite its name, this animator slides rootView from one full screen height below its
		// resting place up to 0; it runs together with the background fade for 500 ms.
		ObjectAnimator fadeOut = ObjectAnimator.ofFloat(rootView, "translationY", CommonUtils.getScreenHeight(this),0);
		fadeOut.setDuration(500);
		// The background starts at alpha 0.1 rather than 0, so it is faintly visible from the
		// first frame.
		ObjectAnimator fadeIn = ObjectAnimator.ofFloat(backgroundView, "alpha", .1f, 1f);
		fadeIn.setDuration(500);
		AnimatorSet mAnimationSet = new AnimatorSet();
		mAnimationSet.play(fadeIn).with(fadeOut);
		mAnimationSet.start();

		findViewById(R.id.layout_finish).setVisibility(View.GONE);

		View confirmView = findViewById(R.id.tv_confirm);
		confirmView.setOnClickListener(this);
		ViewUtils.set(confirmView, null);

		// A missing "list" extra yields null, which is passed on to the fragment unchanged.
		ArrayList<RewardInfo> items = getIntent().getParcelableArrayListExtra("list");
		FragmentManager fragmentManager = getSupportFragmentManager();
		// commitAllowingStateLoss lets the transaction go through even if the activity state has
		// already been saved; the cost is that the fragment may be absent after a state restore.
		fragmentManager.beginTransaction().replace(R.id.layout_detail, RewardListFragment.newInstance(0,items), RewardListFragment.class.getSimpleName()).commitAllowingStateLoss();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.view_background:
			case R.id.layout_finish:
			case R.id.tv_confirm:
				exitPopup(false);
				break;
			default:
				break;

		}
	}

	/**
	 * Passing true tells the swipe layout not to intercept touch events; this does nothing if
	 * swipeBack has not been set yet.
	 */
	public void setInterceptTouchEvent(boolean value){
		if (swipeBack!=null){
			swipeBack.requestDisallowInterceptTouchEvent(value);
		}
	}

	@Override
	public void onBackPressed() {
		exitPopup(false);
	}
	
	/**
	 * isStartLive is not read here; both animations last 300 ms, and only the slide's end callback
	 * closes the activity.
	 */
	private void exitPopup(final boolean isStartLive) {
	    TranslateAnimation ani = new TranslateAnimation(0, 0, 0, CommonUtils.getScreenHeight(this));
        ani.setDuration(300);
        ani.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}				
			@Override
			public void onAnimationRepeat(Animation animation) {}	
			@Override
			public void onAnimationEnd(Animation animation) {
				rootView.setVisibility(View.GONE);
				backgroundView.setVisibility(View.GONE);
				// The activity finishes after the slide-out so the popup visibly leaves, and
				// overridePendingTransition(0, 0) suppresses the default window exit animation.
				finish();
				overridePendingTransition(0, 0);
			}
		});
        // clearAnimation drops any animation still running, such as from a repeated tap, before
        // the new one is attached.
        rootView.clearAnimation();
        rootView.setVisibility(View.VISIBLE);
        rootView.setAnimation(ani);
        
        AlphaAnimation ani2 = new AlphaAnimation(1, 0);
        ani2.setDuration(300);        
        backgroundView.clearAnimation();
        backgroundView.setVisibility(View.VISIBLE);
        backgroundView.setAnimation(ani2);
        
        ani.start();
        ani2.start();

		// Any Throwable from the view lookup, the cast or the service call is ignored, so hiding
		// the keyboard cannot interrupt closing.
		try{
			InputMethodManager imm = (InputMethodManager) getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(((EditText)findViewById(R.id.ev_name)).getWindowToken(), 0);
		}catch (Throwable ignored){}
	}
}
