/*
 * Shows a viewer ranking list in a panel that slides up from the bottom while the background fades
 * in. onCreate sets the title, starts the 500 ms entrance and places a single
 * ViewerRankingListFragment for position 0 into layout_detail. Back, a tap on the background or a
 * tap on the close view runs finishWithAnimation, which slides the panel down and fades the
 * background over 300 ms, then finishes without a system transition.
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
import android.widget.FrameLayout;
import android.widget.TextView;

import tv.pandora.plup.PlupApplication;
import tv.pandora.plup.R;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.swipeback.SwipeBackLayout;
import tv.pandora.plup.ui.chat.ViewerRankingListFragment;

public class ViewerRankingListPopupActivity extends ActionBarActivity implements View.OnClickListener {

	SwipeBackLayout swipeBackLayout;

	//views
	private View backgroundView;
	private FrameLayout rootLayout;

	private boolean isBroadcaster;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().hide();

		setContentView(R.layout.viewer_ranking_popup_ui);

		((PlupApplication) getApplication()).sendTracker(getClass().getSimpleName());

		swipeBackLayout = (SwipeBackLayout) findViewById(R.id.lay_swipeback);
		backgroundView = findViewById(R.id.view_background);
		backgroundView.setOnClickListener(this);
		backgroundView.setVisibility(View.INVISIBLE);

		rootLayout = (FrameLayout) findViewById(R.id.layout_root);
		rootLayout.setVisibility(View.INVISIBLE);

		rootLayout.setVisibility(View.VISIBLE);
		backgroundView.setVisibility(View.VISIBLE);

		TextView tvTitle = (TextView) findViewById(R.id.tv_top_name);
		// The ranking title is set in code on the shared tv_top_name view.
		tvTitle.setText(R.string.viewer_ranking);

		// translationY goes from one screen height to 0 in 500 ms, for example from 1920 px to 0
		// on a 1920 px tall screen. The background fades from 0.1 to 1 at the same time.
		ObjectAnimator fadeOut = ObjectAnimator.ofFloat(rootLayout, "translationY", new float[]{
				CommonUtils.getScreenHeight(ViewerRankingListPopupActivity.this),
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

		// Read with the same case-sensitive "isBroadCaster" key as the viewer list popup, and
		// defaults to false when the extra is absent.
		isBroadcaster = getIntent().getBooleanExtra("isBroadCaster", false);

		FragmentManager fragmentManager = getSupportFragmentManager();
		// Replaces any fragment already in layout_detail and tags the new one with its class name.
		// commitAllowingStateLoss lets the commit go through even after the state has been saved.
		fragmentManager.beginTransaction().replace(R.id.layout_detail, ViewerRankingListFragment.newInstance(0), ViewerRankingListFragment.class.getSimpleName()).commitAllowingStateLoss();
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
	 * Passing true keeps the gesture with the child view by disallowing SwipeBackLayout's
	 * interception; passing false allows interception. This does nothing until onCreate sets
	 * swipeBackLayout.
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
	 * Only the slide's end callback finishes the activity; the 300 ms fade has no listener, and
	 * isStartLive is not read.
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
				// The views are hidden before finish() so they do not snap back to their
				// untranslated place, and the zero transition stops a system exit animation from
				// following this one.
				rootLayout.setVisibility(View.GONE);
				backgroundView.setVisibility(View.GONE);
				finish();
				overridePendingTransition(0, 0);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		// Clearing first lets a repeated tap or back press restart the exit instead of stacking
		// two animations.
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

		// Hides the keyboard only if the layout has an ev_name EditText. Otherwise the null lookup
		// throws, and the exception is caught and ignored.
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(((EditText) findViewById(R.id.ev_name)).getWindowToken(), 0);
		} catch (Throwable e) {
		}
	}
}
