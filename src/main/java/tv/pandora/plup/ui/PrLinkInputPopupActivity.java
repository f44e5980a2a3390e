/*
 * A popup for typing or editing a link, prefilled from the caller's "signLink" extra. It slides in
 * over a fading backdrop, and only when that animation ends does it show the keyboard with the
 * cursor at the end. The OK button normalizes the text and returns it as "signLink" with
 * RESULT_OK. OK, close, backdrop and back all go through hidePopup, which animates out and then
 * calls the overridden finish. A screen wake lock is taken in onCreate and released by whichever
 * of onResume, onPause or onDestroy runs first.
 */
package tv.pandora.plup.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import tv.pandora.plup.PlupApplication;
import tv.pandora.plup.R;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.common.ContextUtil;

public class PrLinkInputPopupActivity extends ActionBarActivity implements View.OnClickListener {
	private View backgroundView;
	private FrameLayout rootLayout;
	private ProgressDialog progressDialog;
	private PowerManager.WakeLock wakeLock;
	private EditText linkEditText;

	@SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		getSupportActionBar().hide();
		setContentView(R.layout.pr_link_input_popup_ui);
		((PlupApplication)getApplication()).sendTracker(getClass().getSimpleName());

		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, getClass().getSimpleName());
		// The lock stays held only until the first later lifecycle callback that finds it non-null
		// releases it.
		wakeLock.acquire();

		backgroundView = findViewById(R.id.view_background);
		backgroundView.setOnClickListener(this);
		backgroundView.setVisibility(View.INVISIBLE);
		rootLayout = (FrameLayout)findViewById(R.id.layout_root);
		rootLayout.setVisibility(View.INVISIBLE);
		rootLayout.setVisibility(View.VISIBLE);
		backgroundView.setVisibility(View.VISIBLE);

		linkEditText = ((EditText)findViewById(R.id.et_room_link));

		ObjectAnimator fadeOut = ObjectAnimator.ofFloat(rootLayout, "translationY", CommonUtils.getScreenHeight(this), 0);
		fadeOut.setDuration(500);
		ObjectAnimator fadeIn = ObjectAnimator.ofFloat(backgroundView, "alpha", .1f, 1f);
		fadeIn.setDuration(500);
		final AnimatorSet mAnimationSet = new AnimatorSet();
		mAnimationSet.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animator) {

			}

			@Override
			public void onAnimationEnd(Animator animator) {
				// The keyboard is requested only after the slide-in ends, so it opens over the
				// popup once it is in its final place. The selection then puts the cursor after
				// any prefilled text.
				ContextUtil.setKeyboardVisible(PrLinkInputPopupActivity.this, linkEditText, true);
				linkEditText.setSelection(linkEditText.getText().toString().length());
			}

			@Override
			public void onAnimationCancel(Animator animator) {

			}

			@Override
			public void onAnimationRepeat(Animator animator) {

			}
		});
		mAnimationSet.play(fadeIn).with(fadeOut);
		mAnimationSet.start();
		findViewById(R.id.layout_finish).setOnClickListener(this);
		findViewById(R.id.btn_ok).setOnClickListener(this);
		findViewById(R.id.iv_erase).setOnClickListener(this);


		progressDialog=new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.progress_loading));
		progressDialog.setCancelable(false);

		String signLink = getIntent().getStringExtra("signLink");
		// An absent or empty extra leaves the field as the layout defines it.
		if(!TextUtils.isEmpty(signLink)){
            linkEditText.setText(signLink);
        }
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.view_background:
			case R.id.layout_finish:
				hidePopup(false);
				((PlupApplication)getApplication()).generateEvent("event", "click:close", "PrURLPopupView");
				break;
			case R.id.iv_erase:
				linkEditText.setText("");
				ContextUtil.setKeyboardVisible(PrLinkInputPopupActivity.this, linkEditText, true);
				((PlupApplication)getApplication()).generateEvent("event", "click:textRemove", "PrURLPopupView");
				break;
			case R.id.btn_ok:
				String signLink = linkEditText.getText().toString();
				if(!TextUtils.isEmpty(signLink.trim())) {
					if (!signLink.startsWith("http://") && !signLink.startsWith("https://"))
						signLink = "http://" + signLink.trim();
				}

				Intent data = new Intent();
                data.putExtra("signLink",signLink.trim());
                setResult(RESULT_OK, data);
				// This goes through hidePopup, so the result set just above is delivered when the
				// exit animation ends and calls finish.
				onBackPressed();
				((PlupApplication)getApplication()).generateEvent("event", "click:confirm", "PrURLPopupView");
				break;
		}
	}

	@Override
	public void onBackPressed() {
		hidePopup(false);
	}

	@Override
	public void finish() {
		super.finish();
		// Turning off the transition here covers every close path, because all of them end in
		// finish.
		overridePendingTransition(0, 0);
	}

	private void hidePopup(boolean isStartLive) {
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
				PrLinkInputPopupActivity.this.finish();
			}
		});
		rootLayout.clearAnimation();
		rootLayout.setVisibility(View.VISIBLE);
		rootLayout.setAnimation(ani);
		AlphaAnimation ani2 = new AlphaAnimation(1.0f, 0.0f);
		ani2.setDuration(300);
		backgroundView.clearAnimation();
		backgroundView.setVisibility(View.VISIBLE);
		backgroundView.setAnimation(ani2);
		ani.start();
		ani2.start();
		try {
			final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(linkEditText.getWindowToken(), 0);
		}
		catch (Throwable t){
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Each release is followed by setting the field to null, so the other lifecycle callbacks
		// skip it and the lock is released only once.
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
	}

}
