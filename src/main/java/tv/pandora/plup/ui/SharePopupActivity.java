/*
 * Shows a share sheet that slides up over a fading background and hosts SharePopupFragment in
 * main_frame. onCreate copies the launch extras into fields, and addInviteFragment hands several
 * of them to an InviteFriendsFragment that it layers on top, showing the back row. The back row's
 * visibility marks whether that invite layer is open: a back press then removes it, and otherwise
 * exitWithAnimation slides the sheet out and finishes. The shared capture bitmap in
 * CaptureBitmapHolder is cleared in finish, or in onDestroy if the activity ends without finish.
 */
package tv.pandora.plup.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import tv.pandora.plup.PlupApplication;
import tv.pandora.plup.R;
import tv.pandora.plup.common.CaptureBitmapHolder;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.swipeback.SwipeBackLayout;
import tv.pandora.plup.ui.chat.InviteFriendsFragment;
import tv.pandora.plup.ui.chat.SharePopupFragment;

public class SharePopupActivity extends ActionBarActivity implements View.OnClickListener{
	public static final int TYPE_INVITE = 2; 
	
	@SuppressLint("NewApi") 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getSupportActionBar().hide();
		setContentView(R.layout.share_popup_ui);
		
		((PlupApplication)getApplication()).sendTracker(this.getClass().getSimpleName());
		
		type = getIntent().getIntExtra("type", 0);
		isPrivate = getIntent().getBooleanExtra("isPrivate", false);
		capturePath = getIntent().getStringExtra("capturePath");
		key = getIntent().getStringExtra("key");
		broadcasterUid = getIntent().getStringExtra("broadcasterUid");
		broadcastUrl = getIntent().getStringExtra("broadCastUrl");
		broadcastTitle = getIntent().getStringExtra("broadcastTitle");
		displayName = getIntent().getStringExtra("displayName");
		
		swipeBackLayout = (SwipeBackLayout) findViewById(R.id.lay_swipeback);
		
		backgroundView = findViewById(R.id.view_background);
		backgroundView.setOnClickListener(this);
		backgroundView.setVisibility(View.INVISIBLE);
		rootLayout = findViewById(R.id.layout_root);
		rootLayout.setVisibility(View.INVISIBLE);
		
		rootLayout.setVisibility(View.VISIBLE);
		backgroundView.setVisibility(View.VISIBLE);
		
		backLayout = findViewById(R.id.layout_back);
		backLayout.setOnClickListener(this);
		
		if(isPrivate) {
			TextView tv_top_name = (TextView) findViewById(R.id.tv_top_name);
			tv_top_name.setText(R.string.chat_sns_invite);
		}
		
		
		// The sheet starts one screen height below its place and rises to 0 while the background
		// alpha goes from 0.1 to 1; both run for 500 ms and start together.
		ObjectAnimator fadeOut = ObjectAnimator.ofFloat(rootLayout, "translationY", new float[] { CommonUtils.getScreenHeight(this), 0f});
		fadeOut.setDuration(500);
		
		ObjectAnimator fadeIn = ObjectAnimator.ofFloat(backgroundView, "alpha", new float[] {0.1f, 1.0f});
		
		        
		fadeIn.setDuration(500);
		final AnimatorSet mAnimationSet = new AnimatorSet();

		mAnimationSet.play(fadeIn).with(fadeOut);
		mAnimationSet.start();
		
		findViewById(R.id.layout_finish).setOnClickListener(this);

		shareFragment = SharePopupFragment.newInstance();
		// commitAllowingStateLoss lets the transaction run even after state has been saved, at the
		// cost of losing it on restore.
		getSupportFragmentManager().beginTransaction().replace(R.id.main_frame, shareFragment, SharePopupFragment.class.getSimpleName()).commitAllowingStateLoss();
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.layout_finish:
			exitWithAnimation(false);
			((PlupApplication)getApplication()).generateEvent("event", "click:close", "sharePopupView");
			break;
		case R.id.layout_back:
			removeInviteFragment();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		// A visible back row means the invite layer is on top, so back removes it instead of
		// closing the popup.
		if(backLayout.getVisibility() == View.VISIBLE) {
			removeInviteFragment();
		} else {
			exitWithAnimation(false);
		}
	}
	
	@Override
	public void finish() {
		// Turns off the exit transition and clears the capture bitmap; finished stops onDestroy
		// from clearing it a second time.
		super.finish();
		overridePendingTransition(0, 0); 
		CaptureBitmapHolder.getInstance().clearBitmap();
		finished = true;
	}
	
	/**
	 * Slides the sheet down by the screen height and fades out the background over 300 ms. finish
	 * runs only when the slide ends, so the activity stays open during the animation. The keyboard
	 * is hidden from ev_name, and any failure there is ignored.
	 */
	private void exitWithAnimation(final boolean isStartLive) {
		final TranslateAnimation moveAnimation = new TranslateAnimation(0, 0, 0, CommonUtils.getScreenHeight(this));
		moveAnimation.setDuration(300);
		moveAnimation.setAnimationListener(new Animation.AnimationListener() {
			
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
				
			}
		});
		
		rootLayout.clearAnimation();
		rootLayout.setVisibility(View.VISIBLE);
		rootLayout.setAnimation(moveAnimation);
		
		final AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
		fadeOutAnimation.setDuration(300);
		backgroundView.clearAnimation();
		backgroundView.setVisibility(View.VISIBLE);
		backgroundView.setAnimation(fadeOutAnimation);
		
		moveAnimation.start();
		fadeOutAnimation.start();
		
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
		    imm.hideSoftInputFromWindow(((EditText)findViewById(R.id.ev_name)).getWindowToken(), 0);
		} catch (Throwable e) {
			
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (!finished) {
			CaptureBitmapHolder.getInstance().clearBitmap();
		}
	}
	
	/**
	 * true stops the swipe-back layout from intercepting touches so a child view can handle its
	 * own gestures; nothing happens before the layout has been found.
	 */
	public void setInterceptTouchEvent(boolean value) {
		if (swipeBackLayout != null) {
			swipeBackLayout.requestDisallowInterceptTouchEvent(value);
		}
	}
	
	public void addInviteFragment() {
		backLayout.setVisibility(View.VISIBLE);
		// The display name, title, key and capture path from the launch extras are passed on to
		// the invite fragment.
		inviteFragment = InviteFriendsFragment.newInstance(displayName, broadcastTitle, key, capturePath);
		getSupportFragmentManager().beginTransaction().add(R.id.main_frame, inviteFragment).addToBackStack(SharePopupFragment.class.getSimpleName()).commit();
	}
	
	public void removeInviteFragment() {
		// The back row is hidden first, so the next back press closes the popup; nothing else
		// happens if no invite fragment was ever added.
		backLayout.setVisibility(View.INVISIBLE);
		if(inviteFragment != null) {
			getSupportFragmentManager().beginTransaction().remove(inviteFragment).commit();
		}
	}
	
	private SwipeBackLayout swipeBackLayout;
	private View rootLayout;
	private View backgroundView;
	private View backLayout;
	private SharePopupFragment shareFragment; 
	private InviteFriendsFragment inviteFragment;
	private String capturePath;
	private String key;
	private boolean finished;
	private String broadcasterUid;
	private String broadcastUrl;
	private String broadcastTitle;
	private String displayName;
	private int type;
	private boolean isPrivate;
	
}
