/*
 * Shows a slide-up popup with five purchase options, and each option launches BillingActivity for
 * a result with its index passed as "skuindex". Before any UI is built, onCreate turns away
 * blocked users and rooted devices by finishing and starting ClearTopActivity with CLEAR_TOP;
 * otherwise it schedules a repeating rooting check on the shared Handler. The popup closes with
 * RESULT_OK when BillingActivity returns RESULT_OK or when a local
 * tv.pandora.plup.ACTION_BILLING_COMPLETE broadcast arrives; the receiver is registered in
 * onCreate and unregistered in onDestroy. Tapping the background, the close area or Back plays a
 * slide-down and fade-out, then finishes.
 */
package tv.pandora.plup.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.Locale;

import tv.pandora.plup.PlupApplication;
import tv.pandora.plup.R;
import tv.pandora.plup.billing.BillingActivity;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.common.ViewUtils;
import tv.pandora.plup.PlupConfig.PlupPreferences;
import tv.pandora.plup.swipeback.SwipeBackLayout;

public class BillingPopupActivity extends ActionBarActivity implements View.OnClickListener{
	SwipeBackLayout swipeBackLayout;
	private DisplayImageOptions imageOptions;
	private FrameLayout rootLayout;
	private View backgroundView;
	/**
	 * Request code checked in onActivityResult, so only results from the BillingActivity launches
	 * made in onClick can close the popup.
	 */
	private final int billingRequestCode = 1234;

	/**
	 * Created while the activity is constructed on the main thread, so rootingCheckTask runs
	 * there; onDestroy removes its callbacks and sets it to null.
	 */
	private Handler handler = new Handler();

	// Re-checks for rooting every second and shuts the app down when detected
	Runnable rootingCheckTask = new Runnable() {
		@Override
		public void run() {
			boolean isRooting = CommonUtils.getRootingCheck(BillingPopupActivity.this);
			// On detection the steps below run in order, each in its own try so a failure in one
			// does not stop the next: finish and start ClearTopActivity, ask ActivityManager to
			// restart the package, kill this process, then exit the VM.
			if(isRooting){
				Toast.makeText(BillingPopupActivity.this, getString(R.string.rooting_err_msg), Toast.LENGTH_LONG).show();

				try{
					BillingPopupActivity.this.finish();
					Intent i = new Intent(BillingPopupActivity.this, ClearTopActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					BillingPopupActivity.this.startActivity(i);
				}catch(Throwable t){				
				}

				try{
					ActivityManager activityManager = (ActivityManager)BillingPopupActivity.this.getSystemService(ACTIVITY_SERVICE);
					activityManager.restartPackage(getPackageName());
				}catch(Throwable t){				
				}

				try{
					android.os.Process.killProcess(android.os.Process.myPid());
				}catch(Throwable t){				
				}

				try{
					System.exit(0);
				}catch(Throwable t){
				}
			}
			else{
				// Not rooted, so the task reposts itself; the check repeats every 1000 ms until it
				// detects rooting or onDestroy removes the callback.
				handler.postDelayed(this, 1000);
			}
		}
	};

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().hide();
		setContentView(R.layout.billing_popup_ui);
		
		PlupApplication application = (PlupApplication)getApplication();
		application.sendTracker(this.getClass().getSimpleName());

		// Blocked users are sent away before anything else is set up, so no rooting task is posted
		// and no receiver is registered; the toast appends the fixed code 1004 to the message.
		if(PlupPreferences.getIsMeBlockUser(this)) {
			Toast.makeText(this, this.getString(R.string.mediaplay_play_error_edge) + "\n errcode:1004", Toast.LENGTH_LONG).show();
			this.finish();
			
			Intent i = new Intent(this, ClearTopActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			this.startActivity(i);
			return;
		}

		// The same check as rootingCheckTask, run once synchronously so a rooted device is sent
		// away before the popup appears.
		boolean isRooting = CommonUtils.getRootingCheck(this);
		if(isRooting){
			Toast.makeText(this, getString(R.string.rooting_err_msg), Toast.LENGTH_LONG).show();
			this.finish();
			
			Intent i = new Intent(this, ClearTopActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			this.startActivity(i);
			return;
		}		
		
		// The first repeating check runs 200 ms from now, and later checks follow every 1000 ms.
		getRooting();

		// A local broadcast with this action from anywhere in the app closes the popup with
		// RESULT_OK, including when no purchase was started from this screen.
		LocalBroadcastManager.getInstance(this).registerReceiver(billingCompleteReceiver, new IntentFilter("tv.pandora.plup.ACTION_BILLING_COMPLETE"));

		// Caches images in memory and on disk, applies EXIF orientation and decodes to RGB_565,
		// which uses 2 bytes per pixel instead of the 4 of ARGB_8888.
		imageOptions = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();

		swipeBackLayout = (SwipeBackLayout) findViewById(R.id.lay_swipeback);
		backgroundView = findViewById(R.id.view_background);
		backgroundView.setOnClickListener(this);
		backgroundView.setVisibility(View.INVISIBLE);

		rootLayout = (FrameLayout) findViewById(R.id.layout_root);
		rootLayout.setVisibility(View.INVISIBLE);
		rootLayout.setVisibility(View.VISIBLE);
		backgroundView.setVisibility(View.VISIBLE);

		// Entry animation: the content moves from one screen height below to translationY 0 while
		// the dim background fades from alpha 0.1 to 1.0, both over 500 ms, and
		// play(...).with(...) starts them together.
		ObjectAnimator animX = ObjectAnimator.ofFloat(rootLayout, "translationY", CommonUtils.getScreenHeight(this), 0);
		animX.setDuration(500);
		ObjectAnimator animA = ObjectAnimator.ofFloat(backgroundView, "alpha", 0.1f, 1.0f);
		animA.setDuration(500);
		AnimatorSet mAnimationSet = new AnimatorSet();
		mAnimationSet.play(animA).with(animX);
		mAnimationSet.start();

		findViewById(R.id.layout_finish).setOnClickListener(this);
		findViewById(R.id.layout_billing1).setOnClickListener(this);
		findViewById(R.id.layout_billing2).setOnClickListener(this);
		findViewById(R.id.layout_billing3).setOnClickListener(this);
		findViewById(R.id.layout_billing4).setOnClickListener(this);
		findViewById(R.id.layout_billing5).setOnClickListener(this);

		ViewUtils.set(findViewById(R.id.layout_billing1),null);
		ViewUtils.set(findViewById(R.id.layout_billing2),null);		
		ViewUtils.set(findViewById(R.id.layout_billing3),null);
		ViewUtils.set(findViewById(R.id.layout_billing4),null);
		ViewUtils.set(findViewById(R.id.layout_billing5),null);

		TextView tv_billing1 = (TextView)findViewById(R.id.tv_billing1);
		// Labels tv_billing1 to tv_billing5 show PURCHASE_PRICE[0] to [4], formatted by
		// makePriceComma and followed by the currency string; these are the same indices onClick
		// sends as "skuindex".
		tv_billing1.setText(CommonUtils.makePriceComma(String.valueOf(BillingActivity.PURCHASE_PRICE[0])) + this.getString(R.string.store_won));

		TextView tv_billing2 = (TextView)findViewById(R.id.tv_billing2);
		tv_billing2.setText(CommonUtils.makePriceComma(String.valueOf(BillingActivity.PURCHASE_PRICE[1])) + this.getString(R.string.store_won));

		TextView tv_billing3 = (TextView)findViewById(R.id.tv_billing3);		
		tv_billing3.setText(CommonUtils.makePriceComma(String.valueOf(BillingActivity.PURCHASE_PRICE[2])) + this.getString(R.string.store_won));

		TextView tv_billing4 = (TextView)findViewById(R.id.tv_billing4);
		tv_billing4.setText(CommonUtils.makePriceComma(String.valueOf(BillingActivity.PURCHASE_PRICE[3])) + this.getString(R.string.store_won));

		TextView tv_billing5 = (TextView)findViewById(R.id.tv_billing5);
		tv_billing5.setText(CommonUtils.makePriceComma(String.valueOf(BillingActivity.PURCHASE_PRICE[4])) + this.getString(R.string.store_won));

		// Prices are only shown for Korean locales
		try{
			// The language is lower-cased before it is compared with "ko"; a null language hides
			// all five labels, and the catch below hides them on any exception as well.
			if(Locale.getDefault().getLanguage() == null || !"ko".equals(Locale.getDefault().getLanguage().toLowerCase())) {
				tv_billing1.setVisibility(View.GONE);
				tv_billing2.setVisibility(View.GONE);
				tv_billing3.setVisibility(View.GONE);
				tv_billing4.setVisibility(View.GONE);
				tv_billing5.setVisibility(View.GONE);
			}
		}
		catch(Exception e){
			tv_billing1.setVisibility(View.GONE);
			tv_billing2.setVisibility(View.GONE);
			tv_billing3.setVisibility(View.GONE);
			tv_billing4.setVisibility(View.GONE);
			tv_billing5.setVisibility(View.GONE);
		}		

		TextView tv_top_name = (TextView)findViewById(R.id.tv_top_name);
		// The flag is OR-ed into the current flags, so any paint flags already set are kept.
		tv_top_name.setPaintFlags(tv_top_name.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);

		setUserData();
		setShopImageView();
	}

	/**
	 * Only schedules the first run; rootingCheckTask does the check and keeps rescheduling itself.
	 */
	public void getRooting(){
		handler.postDelayed(rootingCheckTask, 200L);
	}	

	public void setShopImageView() {
		try {
			ImageView iv_star_bg = (ImageView)findViewById(R.id.iv_star_bg);

			ImageView iv_star_x200 = (ImageView)findViewById(R.id.iv_star_x200);

			ImageView iv_star_x500 = (ImageView)findViewById(R.id.iv_star_x500);

			ImageView iv_star_x1000 = (ImageView)findViewById(R.id.iv_star_x1000);

			ImageView iv_star_x5000 = (ImageView)findViewById(R.id.iv_star_x5000);

			ImageView iv_star_x10000 = (ImageView)findViewById(R.id.iv_star_x10000);
		}
		catch(Exception e) {
		}
	}	

	/**
	 * Does nothing when MainActivity.mUserInfo is null, and both views keep their layout defaults.
	 * A point value of 12500 shows the makePriceComma form of "12500" and hides the empty
	 * placeholder; a value of zero or less hides the number and shows the placeholder.
	 */
	public void setUserData() {
		if(MainActivity.mUserInfo != null) {
			TextView tv_star = (TextView)findViewById(R.id.tv_star);
			TextView iv_empty_star = (TextView)findViewById(R.id.iv_empty_star);

			long point = MainActivity.mUserInfo.getPpoint();
			if(point > 0) {
				tv_star.setText(CommonUtils.makePriceComma(String.valueOf(point)));
				tv_star.setVisibility(View.VISIBLE);
				iv_empty_star.setVisibility(View.GONE);
			}
			else {
				tv_star.setVisibility(View.GONE);	
				iv_empty_star.setVisibility(View.VISIBLE);
			}
		}
	}	

	/**
	 * Blocks a second BillingActivity launch from a double tap. Any option sets it, and only
	 * onResume clears it, which happens when this activity returns to the foreground after
	 * BillingActivity closes.
	 */
	private boolean purchaseInProgress = false;
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.view_background:
		case R.id.layout_finish:
			hideWithAnimation(false);
			break;			
		// The five billing cases differ only in the "skuindex" extra, 0 to 4, which matches the
		// price label index.
		case R.id.layout_billing1:
			if(!purchaseInProgress){
				purchaseInProgress = true;

				Intent intent = new Intent(this, BillingActivity.class);
				intent.putExtra("skuindex", 0);
				startActivityForResult(intent, billingRequestCode);
				// Passing 0, 0 removes the window transition, so the popup stays visually in place
				// behind BillingActivity.
				overridePendingTransition(0, 0);
			}
			break;
		case R.id.layout_billing2:
			if(!purchaseInProgress){
				purchaseInProgress = true;

				Intent intent = new Intent(this, BillingActivity.class);
				intent.putExtra("skuindex", 1);
				startActivityForResult(intent, billingRequestCode);
				overridePendingTransition(0, 0);
			}
			break;
		case R.id.layout_billing3:
			if(!purchaseInProgress){
				purchaseInProgress = true;

				Intent intent = new Intent(this, BillingActivity.class);
				intent.putExtra("skuindex", 2);
				startActivityForResult(intent, billingRequestCode);
				overridePendingTransition(0, 0);
			}
			break;
		case R.id.layout_billing4:
			if(!purchaseInProgress){
				purchaseInProgress = true;

				Intent intent = new Intent(this, BillingActivity.class);
				intent.putExtra("skuindex", 3);
				startActivityForResult(intent, billingRequestCode);
				overridePendingTransition(0, 0);
			}
			break;
		case R.id.layout_billing5:
			if(!purchaseInProgress){
				purchaseInProgress = true;

				Intent intent = new Intent(this, BillingActivity.class);
				intent.putExtra("skuindex", 4);
				startActivityForResult(intent, billingRequestCode);
				overridePendingTransition(0, 0);
			}
			break;			
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Clearing the flag here allows a new purchase after BillingActivity is cancelled or fails
		// and the popup comes back.
		purchaseInProgress = false;
	}

	@Override
	public void onBackPressed() {
		hideWithAnimation(false);
	}

	/**
	 * Slides the content down by one screen height and fades the background from 1 to 0, both over
	 * 300 ms. Only the translate animation has a listener, and its end callback closes the
	 * activity.
	 */
	private void hideWithAnimation(final boolean isStartLive) {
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
				// View animations do not keep their end position unless fillAfter is set, so both
				// views are made GONE first to stop them showing again in place before the window
				// closes.
				rootLayout.setVisibility(View.GONE);		
				backgroundView.setVisibility(View.GONE);
				BillingPopupActivity.this.finish();
				BillingPopupActivity.this.overridePendingTransition(0, 0);
			}

		});


		// clearAnimation cancels any running animation, and VISIBLE makes sure the view is drawn
		// so the new one can be seen; start() below begins both at once.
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
	}

	@Override
	protected void onDestroy() {
		// Unregistered before super.onDestroy, so a completion broadcast sent later no longer
		// reaches this activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(billingCompleteReceiver);

		if(handler != null){
			// Removing the callback stops the self-reposting rooting task, which would otherwise
			// keep running after the activity is gone.
			handler.removeCallbacks(rootingCheckTask);
			handler = null;
		}

		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful billing result closes the popup and passes RESULT_OK back to the
		// caller; a cancel or failure leaves the popup open so the user can choose again.
		if(requestCode == billingRequestCode  &&  resultCode == RESULT_OK){
			BillingPopupActivity.this.setResult(RESULT_OK);
			BillingPopupActivity.this.finish();
			BillingPopupActivity.this.overridePendingTransition(0, 0);
		}
	}

	private BroadcastReceiver billingCompleteReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Same exit as a successful onActivityResult: pass RESULT_OK back and finish with no
			// transition.
			BillingPopupActivity.this.setResult(RESULT_OK);
			BillingPopupActivity.this.finish();
			BillingPopupActivity.this.overridePendingTransition(0, 0);
		}
	};	

}
