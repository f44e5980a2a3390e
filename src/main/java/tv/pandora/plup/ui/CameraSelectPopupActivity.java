/*
 * A popup that slides up over a dimmed background and lets the user pick camera or gallery. The
 * choice goes back to the caller as the integer "type" result extra: 0 for camera, 1 for gallery.
 * A background tap, the close button or back closes the popup without setting a result, so the
 * caller gets the platform default, RESULT_CANCELED with no data. Every exit runs the same 300 ms
 * slide-down and fade before finish().
 */
package tv.pandora.plup.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import tv.pandora.plup.PlupApplication;
import tv.pandora.plup.R;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.common.ViewUtils;
import tv.pandora.plup.swipeback.SwipeBackLayout;

public class CameraSelectPopupActivity extends ActionBarActivity implements View.OnClickListener{
	
	private View backgroundView;
	
	private View rootLayout;

	SwipeBackLayout swipeBackLayout;

	@SuppressLint("NewApi") @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().hide();
		setContentView(R.layout.camera_select_popup_ui);
		((PlupApplication) getApplication()).sendTracker(getClass().getSimpleName());

		swipeBackLayout = (SwipeBackLayout) findViewById(R.id.lay_swipeback);

		backgroundView = this.findViewById(R.id.view_background);
		backgroundView.setOnClickListener(this);	
		backgroundView.setVisibility(View.INVISIBLE);
		
		rootLayout = findViewById(R.id.layout_root);
		rootLayout.setVisibility(View.INVISIBLE);
		rootLayout.setVisibility(View.VISIBLE);
		backgroundView.setVisibility(View.VISIBLE);
		// Slides the panel up from one screen height below over 500 ms, while the background fades
		// from 0.1 to full alpha at the same time.
		ObjectAnimator objectAnimator1 = ObjectAnimator.ofFloat(rootLayout, "translationY", new float[] { CommonUtils.getScreenHeight(this), 0F });
		objectAnimator1.setDuration(500);

		ObjectAnimator objectAnimator2 = ObjectAnimator.ofFloat(backgroundView, "alpha", new float[] { 0.1f, 1f });
		objectAnimator2.setDuration(500);

		AnimatorSet mAnimationSet = new AnimatorSet(); 
		mAnimationSet.play(objectAnimator2).with(objectAnimator1);
		mAnimationSet.start();
		
		findViewById(R.id.layout_finish).setOnClickListener(this);
		
		View btnLayout = findViewById(R.id.lay_btn_camera);
		btnLayout.setOnClickListener(this);
		ViewUtils.set(btnLayout, null);

		btnLayout = findViewById(R.id.lay_btn_gallery);
		btnLayout.setOnClickListener(this);
		ViewUtils.set(btnLayout, null);
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()){
		
		case R.id.view_background:
		case R.id.layout_finish:
			// No setResult here, so the caller sees a cancel rather than a choice.
			finishAnimation(false);
			break;
		case R.id.lay_btn_gallery:{
			Intent result = new Intent();
			// setResult comes before the exit animation, because finish() runs only when that
			// animation ends.
			result.putExtra("type", 1);
			setResult(RESULT_OK, result);
			finishAnimation(false);
		}
			break;
		case R.id.lay_btn_camera:{
			Intent result = new Intent();
			result.putExtra("type", 0);
			setResult(RESULT_OK, result);
			finishAnimation(false);
		}
			break;
		default:
			break;
		}
	}

	/**
	 * true asks the swipe-back layout not to intercept touches; false lets it handle them.
	 */
	public void setInterceptTouchEvent(boolean value){
		if (swipeBackLayout != null) {
			swipeBackLayout.requestDisallowInterceptTouchEvent(value);
		}
	}

	@Override 
	public void onBackPressed() {
		finishAnimation(false);
	}

	/**
	 * Moves the panel down by one screen height while fading the background out, both over 300 ms.
	 */
	private void finishAnimation(boolean isStartLive){
		TranslateAnimation ani = new TranslateAnimation(0,0,0,CommonUtils.getScreenHeight(this));
		ani.setDuration(300);
		ani.setAnimationListener(new Animation.AnimationListener(){
			@Override public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {			
				// The views are hidden before finish(), and the zero-duration transition avoids a
				// second animation on top of this one.
				rootLayout.setVisibility(View.GONE);
				backgroundView.setVisibility(View.GONE);
				finish();
				overridePendingTransition(0, 0);
			}

			@Override public void onAnimationRepeat(Animation animation) {}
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

		// Hides the keyboard for the ev_name field; any failure is ignored so the popup still
		// closes.
		try{
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);  
			imm.hideSoftInputFromWindow(((EditText)findViewById(R.id.ev_name)).getWindowToken(), 0);
		}catch(Throwable t){

		}
	}
}
