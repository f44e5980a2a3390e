/*
 * Shows a confirmation popup that slides up over a fading background; btn_ok calls
 * ScreenService.ServiceEndResultPopup and then closes it, while a tap on the background, a tap on
 * the finish layout or the back key closes it without that call. Each close goes through dismiss,
 * which animates the popup out and finishes the activity when the slide ends.
 */
package tv.pandora.plup.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import tv.pandora.plup.PlupApplication;
import tv.pandora.plup.R;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.service.ScreenService;
import tv.pandora.plup.swipeback.SwipeBackLayout;

public class ScreenClosePopupActivity extends ActionBarActivity implements View.OnClickListener {
	SwipeBackLayout swipeBack;
	Context context;
	private View backgroundView;
	private LinearLayout rootLayout;
	private Handler handler = new Handler();

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().hide();
		setContentView(R.layout.screen_close_popup_ui);
		((PlupApplication) getApplication()).sendTracker(getClass().getSimpleName());

		context = this;
		backgroundView = (View) findViewById(R.id.view_background);
		backgroundView.setOnClickListener(this);
		backgroundView.setVisibility(View.INVISIBLE);

		rootLayout = (LinearLayout) findViewById(R.id.layout_root);
		rootLayout.setVisibility(View.INVISIBLE);

		rootLayout.setVisibility(View.VISIBLE);
		backgroundView.setVisibility(View.VISIBLE);

		// Starts rootLayout one screen height below its place and fades the background in from
		// alpha 0.1, both over 500 ms.
		ObjectAnimator fadeOut = ObjectAnimator.ofFloat(rootLayout, "translationY", CommonUtils.getScreenHeight(this), 0);
		fadeOut.setDuration(500);

		ObjectAnimator fadeIn = ObjectAnimator.ofFloat(backgroundView, "alpha", .1f, 1f);
		fadeIn.setDuration(500);

		AnimatorSet mAnimationSet = new AnimatorSet();
		mAnimationSet.play(fadeIn).with(fadeOut);
		mAnimationSet.start();
		findViewById(R.id.layout_finish).setOnClickListener(this);

		swipeBack = (SwipeBackLayout) findViewById(R.id.lay_swipeback);
		swipeBack.setOnSwipeBackListener(new SwipeBackLayout.OnSwipeBackListener() {

			@Override
			public void onViewPositionChanged(float fractionAnchor, float fractionScreen) {
			}

			@Override
			public void onFinish() {
			}
		});

		findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				endServiceAndClose();
			}
		});

	}

	/**
	 * Forwards value to requestDisallowInterceptTouchEvent, so true keeps swipeBack from
	 * intercepting touches meant for its children; does nothing until onCreate assigns swipeBack.
	 */
	public void setInterceptTouchEvent(boolean value) {
		if (swipeBack != null) {
			swipeBack.requestDisallowInterceptTouchEvent(value);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.view_background:
		case R.id.layout_finish:
			dismiss(false);
			break;
		}
	}

	@Override
	public void onBackPressed() {
		dismiss(false);
	}

	private void endServiceAndClose() {

		// The service call runs at once, while dismiss finishes the activity only after its 300 ms
		// slide ends.
		ScreenService.ServiceEndResultPopup(context);

		dismiss(false);
	}

	@SuppressWarnings("deprecation")
	private void dismiss(boolean isStartLive) {
		TranslateAnimation ani = new TranslateAnimation(0, 0, 0, CommonUtils.getScreenHeight(this));
		ani.setDuration(300);
		ani.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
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

		AlphaAnimation ani2 = new AlphaAnimation(1.f, 0);
		ani2.setDuration(300);
		backgroundView.clearAnimation();
		backgroundView.setVisibility(View.VISIBLE);
		backgroundView.setAnimation(ani2);
		ani.start();
		ani2.start();

		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(((EditText) findViewById(R.id.ev_name)).getWindowToken(), 0);
		} catch (Throwable e) {
		}
	}

}
