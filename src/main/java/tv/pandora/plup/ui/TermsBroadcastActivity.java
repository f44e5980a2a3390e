/*
 * Shows the broadcast terms text in a panel that slides up from the bottom over a background that
 * fades in. Back, a tap on the background or a tap on the close view runs a 300 ms slide-down and
 * fade-out, after which the activity finishes. A touch listener on the scroll view decides, from
 * the scroll position, whether the surrounding SwipeBackLayout may intercept each gesture, and it
 * does so through setInterceptTouchEvent.
 */
package tv.pandora.plup.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import tv.pandora.plup.R;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.swipeback.SwipeBackLayout;

public class TermsBroadcastActivity extends ActionBarActivity implements View.OnClickListener {

	SwipeBackLayout swipeBackLayout;

	//views
	private View backgroundView;
	private LinearLayout rootLayout;

	//data
	private Handler handler = new Handler();

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().hide();

		setContentView(R.layout.term_broadcast_ui);

		swipeBackLayout = (SwipeBackLayout) findViewById(R.id.lay_swipeback);
		backgroundView = findViewById(R.id.view_background);
		backgroundView.setOnClickListener(this);
		backgroundView.setVisibility(View.INVISIBLE);

		rootLayout = (LinearLayout) findViewById(R.id.layout_root);
		rootLayout.setVisibility(View.VISIBLE);
		backgroundView.setVisibility(View.VISIBLE);

		// Moves translationY from one screen height to 0 in 500 ms, so the panel rises from fully
		// below the screen while the background's alpha goes from 0.1 to 1 alongside it.
		ObjectAnimator fadeOut = ObjectAnimator.ofFloat(rootLayout, "translationY", new float[]{
				CommonUtils.getScreenHeight(TermsBroadcastActivity.this),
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
		TextView tv_top_name = ((TextView) findViewById(R.id.tv_top_name));
		// ORs the fake-bold flag into the existing paint flags, which keeps any flags already set
		// on the title.
		tv_top_name.setPaintFlags(tv_top_name.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);

		((TextView) findViewById(R.id.tv_term)).setText(R.string.term_broadcast_desc);

		final ScrollView scrollview = ((ScrollView) findViewById(R.id.scrollview));
		// While the text is scrolled down, the scroll view keeps the gesture. Once the text is
		// back at the top, a drag is offered to SwipeBackLayout again.
		scrollview.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Every gesture starts with interception blocked, and each move then decides again
				// from getScrollY. For example, at scrollY 0 interception is allowed, while at 120
				// it stays blocked.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					setInterceptTouchEvent(true);
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					if (scrollview.getScrollY() == 0) {
						setInterceptTouchEvent(false);
					} else {
						setInterceptTouchEvent(true);
					}
				}

				// Returning false passes the event on to the ScrollView's own handling, so
				// scrolling still works.
				return false;
			}
		});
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

	@Override
	protected void onResume() {
		super.onResume();


	}

	@Override
	public void onBackPressed() {
		finishWithAnimation(false);
	}

	/**
	 * Slides the panel down by one screen height and fades the background from 1 to 0, both over
	 * 300 ms. Only the slide's listener finishes the activity, and isStartLive is not read.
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
				// The views are hidden before finishing so they do not snap back into place when
				// the non-persistent animation ends. The zero transition stops a system exit
				// animation from playing after this one.
				rootLayout.setVisibility(View.GONE);
				backgroundView.setVisibility(View.GONE);
				finish();
				overridePendingTransition(0, 0);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		// Clearing first lets a repeated back press or tap restart the exit rather than stack a
		// second animation on it.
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
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();


	}

	/**
	 * Passing true keeps the current gesture with the child view by disallowing SwipeBackLayout's
	 * interception; passing false lets SwipeBackLayout take it. This does nothing until onCreate
	 * has set swipeBackLayout.
	 */
	public void setInterceptTouchEvent(boolean value) {
		if(swipeBackLayout != null) {
			swipeBackLayout.requestDisallowInterceptTouchEvent(value);
		}
	}
}
