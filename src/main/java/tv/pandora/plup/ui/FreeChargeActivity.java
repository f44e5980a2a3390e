/*
 * Runs one rewarded video ad by trying ad networks in turn and credits the user a random number of
 * points in Firebase when a view completes. After a short delay, onCreate asks nextAd for a
 * network, either from the comma-separated sequence preference or at random among untried
 * networks. showAdAt then starts that network's show method, which sets currentAd. Each network's
 * unavailable, failure or timeout path calls nextAd again, and the activity finishes with the
 * no-ad toast once nextAd returns null. A completed view posts recordFreeCharge, which writes a
 * history entry, then the user's new point totals and the daily counters, and shows the success
 * dialog at once or on the next resume.
 */
package tv.pandora.plup.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyAd;
import com.jirbo.adcolony.AdColonyAdAvailabilityListener;
import com.jirbo.adcolony.AdColonyAdListener;
import com.jirbo.adcolony.AdColonyV4VCListener;
import com.jirbo.adcolony.AdColonyV4VCReward;
import com.jirbo.adcolony.p;
import com.tnkfactory.ad.TnkSession;
import com.tnkfactory.ad.TnkStyle;
import com.tnkfactory.ad.VideoAdListener;
import com.unity3d.ads.android.IUnityAdsListener;
import com.unity3d.ads.android.UnityAds;
import com.vungle.publisher.AdConfig;
import com.vungle.publisher.EventListener;
import com.vungle.publisher.Orientation;
import com.vungle.publisher.VunglePub;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import tv.pandora.plup.PlupApplication;
import tv.pandora.plup.PlupConfig;
import tv.pandora.plup.PlupConfig.PlupPreferences;
import tv.pandora.plup.R;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.common.ConfirmDialog2;
import tv.pandora.plup.common.ErrorLogger;

public class FreeChargeActivity extends ActionBarActivity implements View.OnClickListener {

	
	/**
	 * True between onResume and onPause; recordFreeCharge reads it to choose between showing the
	 * success dialog now and deferring it.
	 */
	private boolean resumed;
	/**
	 * Set with pendingPoint when a reward is recorded while paused; onResume shows the dialog with
	 * that point and clears the flag.
	 */
	private boolean pendingReward;
	private int pendingPoint;
	/**
	 * Network most recently started. Late callbacks compare against it so that a network already
	 * abandoned cannot show an ad or skip the chain. recordFreeCharge also uses it for the
	 * "complete" event name.
	 */
	private AdNetwork currentAd;
	private Dialog loadingDialog;
	/**
	 * Stays null when the sequence preference is empty, which makes nextAd pick networks at random
	 * instead.
	 */
	private String[] adsOrder;
	private String adsSeq;
	private Handler handler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().hide();
		setContentView(R.layout.free_charge_ui);
		((PlupApplication) getApplication()).sendTracker(getClass().getSimpleName());
		pendingReward = false;
		adsSeq = PlupPreferences.getAdsSeq(this);
		// The loading dialog stays up until a network dismisses it when its ad starts or loads, or
		// until the activity finishes.
		showLoading();
		TnkSession.initInstance(this);
		try{
			if(!TextUtils.isEmpty(adsSeq)){
				// For example " vungle, unity " trims to "vungle, unity" and splits to ["vungle",
				// " unity"]. nextAdFromSeq trims each entry, so the inner space does not matter.
				adsOrder = adsSeq.trim().split(",");
			}
			
			// If nextAd yields null here, as with an unrecognised first sequence entry, the
			// activity ends with the no-ad toast.
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					AdNetwork ad = nextAd();
					if(ad == null){
						finishWithResult(true);
					}else{
						showAdAt(ad.ordinal());		
					}
				}
			}, 500);
			
		}catch(Exception e){
			ErrorLogger.INSTANCE.error(getClass().getSimpleName(), e);
			finishWithResult(true);
		}
	}
	
	final VunglePub vunglePub = VunglePub.getInstance();
	/**
	 * Indexed by AdNetwork ordinal and set when a network is tried. Only the random branch of
	 * nextAd reads it; sequence mode ignores it.
	 */
	private boolean[] adShown = new boolean[AdNetwork.values().length];
	
	/**
	 * Marks Vungle as tried and registers vungleListener, which receives every outcome. It then
	 * configures an incentivized ad whose cancel-confirmation texts come from resources, and plays
	 * it.
	 */
	private void showVungleAd(){
		adShown[AdNetwork.VUNGLE.ordinal()] = true;
		currentAd = AdNetwork.VUNGLE;
		vunglePub.init(this, "YOUR_VUNGLE_APP_ID");
		vunglePub.setEventListeners(vungleListener);
        AdConfig overrideConfig = vunglePub.getGlobalAdConfig();
        overrideConfig.setOrientation(Orientation.autoRotate);
        overrideConfig.setIncentivized(true);
        overrideConfig.setIncentivizedCancelDialogTitle(getString(R.string.dialog_info));
        overrideConfig.setIncentivizedCancelDialogBodyText(getString(R.string.ad_close_desc));
        overrideConfig.setIncentivizedCancelDialogCloseButtonText(getString(R.string.ad_close_ok));
        overrideConfig.setIncentivizedCancelDialogKeepWatchingButtonText(getString(R.string.ad_close_cancel));
        vunglePub.playAd(overrideConfig);
	}
	
	/**
	 * The dialog is built only once and reused. Because it is not cancelable, back presses and
	 * outside touches cannot cancel it, so its cancel listener runs only if cancel() is called
	 * from code.
	 */
	private void showLoading(){
		if(loadingDialog == null){
			loadingDialog = new Dialog(this,R.style.TransDialog);
			loadingDialog.setContentView(new ProgressBar(this));
			loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			loadingDialog.setCancelable(false);
			loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					finishWithResult(false);					
				}
			});
		}
        loadingDialog.show();
	}
	
	/**
	 * Set by the availability listener or by the initial zone-status check; the polling handler
	 * reads it.
	 */
	private boolean adColonyAvailable = false;
	private AdColonyAdAvailabilityListener adColonyAvailabilityListener;
	private AdColonyV4VCListener adColonyV4VCListener;
	private boolean adColonyStarted = false;
	/**
	 * Milliseconds spent polling for AdColony; reset at each showAdColonyAd call.
	 */
	private long elapsedMillis;
	/**
	 * Marks AdColony as tried, configures it and registers the availability and reward listeners.
	 * It then starts polling adColonyHandler, which shows the ad or moves on.
	 */
	private void showAdColonyAd() {
		adShown[AdNetwork.ADCOLONY.ordinal()] = true;
		currentAd = AdNetwork.ADCOLONY;
		// Falls back to "1.0" when the package lookup throws; the exception is swallowed.
		String appVersion = "1.0";
        try {
            PackageInfo pi1 = getPackageManager().getPackageInfo( getPackageName(), 0 );
            appVersion = pi1.versionName;
        }
        catch( Exception e ) { }
		// With versionName "2.3" the client options become "version:2.3,store:google".
		AdColony.configure(this, "version:"+appVersion+",store:google", "YOUR_ADCOLONY_APP_ID", "YOUR_ADCOLONY_ZONE_ID");
		// The listener is kept in a field so onDestroy can unregister it.
		AdColony.addAdAvailabilityListener(adColonyAvailabilityListener = new AdColonyAdAvailabilityListener(){
			@Override
			public void onAdColonyAdAvailabilityChange( boolean available, String zone_id ) {
				adColonyAvailable = available;
			}
		});
		AdColony.addV4VCListener(adColonyV4VCListener = new AdColonyV4VCListener(){
			@Override
			public void onAdColonyV4VCReward(AdColonyV4VCReward reward) {
				// A successful reward is recorded after a 300 ms delay. A null or unsuccessful
				// reward finishes without the no-ad toast.
				if(reward != null && reward.success()){
					//free charge
					handler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							recordFreeCharge(AdNetwork.ADCOLONY.getName());
						}
					}, 300);
					
				}else{
					finishWithResult(false);
				}			
			}
		});
		
		// If the zone is already active, the first poll shows the ad without waiting for an
		// availability change.
		if(AdColony.statusForZone("YOUR_ADCOLONY_ZONE_ID").equals("active")){
			adColonyAvailable = true;
		}
		
		elapsedMillis = 0;
		adColonyHandler.sendEmptyMessageDelayed(0, 500);
	}
	
	// polls AdColony availability every 500 ms and moves on to the next network after 5 s
	private Handler adColonyHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			// Once an ad is shown no new message is queued, so polling stops.
			if(adColonyAvailable){
				if(loadingDialog != null){
					loadingDialog.dismiss();
				}
				adColonyStarted = true;
				// The ad listener here only logs the start event; the points come from the reward
				// listener registered in showAdColonyAd.
				p v4vc = new p().withListener( new AdColonyAdListener(){
					@Override
					public void onAdColonyAdAttemptFinished(AdColonyAd ad) {}
					@Override
					public void onAdColonyAdStarted(AdColonyAd ad) {
						((PlupApplication) getApplication()).generateEvent("ad", "start", AdNetwork.ADCOLONY.getName());
					}
				});
				v4vc.show();
			}else{
				// The first poll runs 500 ms after start. After k misses elapsedMillis is 500k, so
				// ten misses give 5000, which is not over 5000. The eleventh miss, at about 5.5 s,
				// gives up.
				elapsedMillis += 500;
				if(elapsedMillis > 5000){
					((PlupApplication) getApplication()).generateEvent("ad", "unavailable", AdNetwork.ADCOLONY.getName());
					AdNetwork ad = nextAd();
					if(ad == null){
						finishWithResult(true);
					}else{
						showAdAt(ad.ordinal());
					}
				}else{
					sendEmptyMessageDelayed(0, 500);
				}
			}	
		}
	};
	
	/**
	 * Attached in showUnityAd and again on every onResume.
	 */
	private IUnityAdsListener unityListener = new IUnityAdsListener(){
		
		@Override
		public void onFetchCompleted() {
			// showUnityAd also calls this directly when an ad is already ready. The ad is shown
			// only while Unity is still currentAd.
			if(loadingDialog != null){
				loadingDialog.dismiss();
			}
			handler.removeCallbacks(unityTimeout);
			if(currentAd == AdNetwork.UNITY){
				Map<String,Object> options = new HashMap<String,Object>();
				options.put("noOfferScreen", true);
				options.put("openAnimated", false);
				options.put("muteVideoSounds", false);
				options.put("useDeviceOrientationForVideo", false);
				UnityAds.show(options);
			}
		}

		@Override
		public void onFetchFailed() {
			((PlupApplication) getApplication()).generateEvent("ad", "unavailable", AdNetwork.UNITY.getName());
			handler.removeCallbacks(unityTimeout);
			if(currentAd == AdNetwork.UNITY){
				AdNetwork ad = nextAd();
				if(ad == null){
					finishWithResult(true);
				}else{
					showAdAt(ad.ordinal());
				}				
			}
		}

		@Override
		public void onShow() {			
		}

		@Override
		public void onHide() {
		}

		@Override
		public void onVideoStarted() {
			// Removing the timeout here keeps an 8 s timer from hiding a video that has started
			// playing.
			handler.removeCallbacks(unityTimeout);
			((PlupApplication) getApplication()).generateEvent("ad", "start", AdNetwork.UNITY.getName());
		}

		@Override
		public void onVideoCompleted(String itemKey, boolean skipped) {
			// A skipped video ends the activity with no reward and no toast.
			if(skipped){
				finishWithResult(false);
				return;
			}
			//free charge
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					recordFreeCharge(AdNetwork.UNITY.getName());
				}
			}, 200);
		}
		
	};
	
	/**
	 * Fires 8 s after showUnityAd if no video has started. It hides Unity and detaches the
	 * listener so later Unity callbacks do not reach this activity, then moves to the next
	 * network. onResume reattaches the listener.
	 */
	private Runnable unityTimeout = new Runnable(){
		@Override
		public void run() {
			((PlupApplication) getApplication()).generateEvent("ad", "unavailable", AdNetwork.UNITY.getName());
			UnityAds.hide();
			UnityAds.setListener(null);
			AdNetwork ad = nextAd();
			if(ad == null){
				finishWithResult(true);
			}else{
				showAdAt(ad.ordinal());
			}
		}
	};
	
	/**
	 * Same 8 s fallback for Tnk, posted by showTnkAd. There is no listener to detach here; the Tnk
	 * callbacks check currentAd instead.
	 */
	private Runnable tnkTimeout = new Runnable(){
		@Override
		public void run() {
			((PlupApplication) getApplication()).generateEvent("ad", "unavailable", AdNetwork.TNK.getName());
			AdNetwork ad = nextAd();
			if(ad == null){
				finishWithResult(true);
			}else{
				showAdAt(ad.ordinal());
			}
		}
	};
	
	/**
	 * Left empty, so the back key does nothing while ads are loading or showing.
	 */
	@Override
	public void onBackPressed() {
		
	}

	@Override
	protected void onResume() {
		// Forwards lifecycle events to the ad SDKs, shows a reward dialog deferred while paused,
		// and points Unity at this activity again.
		super.onResume();
		if(vunglePub != null)vunglePub.onResume();
		AdColony.resume(this);
		resumed = true;
		if(pendingReward){
			showSuccessDialog(pendingPoint);
			// Cleared after showing, so the deferred dialog appears only once.
			pendingReward = false;
		}
		UnityAds.changeActivity(this);
		UnityAds.setListener(unityListener);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(vunglePub != null)vunglePub.onPause();
		AdColony.pause();
		resumed = false;
	}

	@Override
	protected void onDestroy() {
		// Unregisters listeners held by the SDK singletons so they stop calling into this
		// destroyed activity. The AdColony fields are null unless AdColony was tried.
		if(vunglePub != null)vunglePub.clearEventListeners();
		if(adColonyAvailabilityListener != null)AdColony.removeAdAvailabilityListener(adColonyAvailabilityListener);
		if(adColonyV4VCListener != null)AdColony.removeV4VCListener(adColonyV4VCListener);
		super.onDestroy();
	}
	
	private final EventListener vungleListener = new EventListener() {

		@Override
		public void onAdEnd(boolean wasCallToActionClicked) {
			
		}

		@Override
		public void onAdPlayableChanged(boolean isAdPlayable) {
			
		}

		@Override
		public void onVideoView(boolean isCompleteView, int watchedMillis, int videoDurationMillis) {
			// A complete view is recorded after 200 ms. A partial view finishes without reward and
			// logs a cancel event.
			if(isCompleteView){
				handler.postDelayed(new Runnable() {					
					@Override
					public void run() {
						recordFreeCharge(AdNetwork.VUNGLE.getName());
					}
				},200);
				
			}else{
				finishWithResult(false);
				((PlupApplication) getApplication()).generateEvent("ad", "cancel", AdNetwork.VUNGLE.getName());
			}
		}

		@Override
		public void onAdStart() {
			((PlupApplication) getApplication()).generateEvent("ad", "start", AdNetwork.VUNGLE.getName());
			if(loadingDialog != null){
				loadingDialog.dismiss();
			}
		}

		@Override
		public void onAdUnavailable(String reason) {
			((PlupApplication) getApplication()).generateEvent("ad", "unavailable", AdNetwork.VUNGLE.getName());
			// The next network is chosen inside the callback, but showing it, or finishing, is
			// posted to the handler rather than run inline.
			final AdNetwork ad = nextAd();
			handler.post(new Runnable(){
				@Override
				public void run() {
					if(ad == null){
						finishWithResult(true);
					}else{
						showAdAt(ad.ordinal());
					}
				}
			});
		}		
    };
	
	
	/**
	 * Every exit path goes through here. With noAd true it shows the no-ad toast and logs a "noAd"
	 * event, whose label is always "vungle,adcolony" whichever networks were tried.
	 */
	private void finishWithResult(boolean noAd){
		if(loadingDialog != null){
			loadingDialog.dismiss();
		}
		if(noAd){
			Toast.makeText(this, R.string.free_charge_ad_noad, Toast.LENGTH_SHORT).show();
			((PlupApplication) getApplication()).generateEvent("ad", "noAd", AdNetwork.VUNGLE.getName()+","+AdNetwork.ADCOLONY.getName());
		}
		finish();		
	}
	@Override
	public void onClick(View v) {
		
	}
	
	/**
	 * Does a two-step write: first a history entry under freeHistory, then, only if that succeeds,
	 * the user's new point totals. After that it updates the local daily counters and shows or
	 * defers the success dialog. Either failure shows the fail toast and finishes.
	 */
	private void recordFreeCharge(final String adtype){
		final ProgressDialog mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setTitle(R.string.progress_intro_title);
		mProgressDialog.setMessage(getString(R.string.store_free_charging));
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
		// The server timestamp serves both as the history key and as the stored last-charge time.
		final long now_time = CommonUtils.getServerTimestamp();
		int maxpoint = PlupPreferences.getConfigFreeChargePoint(FreeChargeActivity.this);
		Random random = new Random();
        // Gives a value from 1 to maxpoint inclusive; with maxpoint 10, nextInt gives 0..9 and
        // adding 1 gives 1..10. maxpoint must be at least 1, because Random.nextInt throws for a
        // zero or negative bound.
        int point = random.nextInt(maxpoint) + 1;
        final int _point = point;
		Firebase firebase = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("freeHistory").child(CommonUtils.getAuthUid(this)).child(String.valueOf(now_time));
		HashMap<String,Object> data9 = new HashMap<>();
		data9.put("point",point);
		data9.put("type", adtype);
		data9.put("os", "android");
		// setValue replaces whatever is stored at this timestamp key.
		firebase.setValue(data9, new Firebase.CompletionListener() {
            @Override
            public void onComplete(FirebaseError firebaseError, Firebase firebaseRef) {
               if(mProgressDialog != null)mProgressDialog.hide();
               if (firebaseError != null){
            	   Toast.makeText(FreeChargeActivity.this, R.string.store_free_charge_fail, Toast.LENGTH_SHORT).show();
            	   finishWithResult(false);
               }else{
            	    Firebase fb = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("user").child(CommonUtils.getAuthUid(FreeChargeActivity.this));
					HashMap<String,Object> data = new HashMap<>();
					// The new totals are absolute values built from the cached
					// MainActivity.mUserInfo. For example, ppoint 40 with point 7 writes 47, so
					// the result depends on that cache matching the server.
					data.put("ppoint", MainActivity.mUserInfo.getPpoint()+_point);
					data.put("totalppoint", MainActivity.mUserInfo.getTotalppoint()+_point);
					
					fb.updateChildren(data, new Firebase.CompletionListener() {
			            @Override
			            public void onComplete(FirebaseError firebaseError2, Firebase firebaseRef2) {
			               if (firebaseError2 != null){
			            	   Toast.makeText(FreeChargeActivity.this, R.string.store_free_charge_fail, Toast.LENGTH_SHORT).show();
			            	   finishWithResult(false);
			               }else{
			            	   ((PlupApplication) getApplication()).generateEvent("ad", "complete", currentAd.getName());
			            	   long lasttime = PlupPreferences.getFreeChargeLastDateTime(FreeChargeActivity.this);
			            	   // -1 means no charge has been stored yet, so the day count starts
			            	   // at 1.
			            	   if(lasttime == -1){
			            		   PlupPreferences.setFreeChargeLastDateTime(FreeChargeActivity.this, now_time);
			            		   PlupPreferences.setFreeChargeTodayCount(FreeChargeActivity.this, 1);
			            	   }else{
			            		   Calendar cal = Calendar.getInstance();
			            		   cal.setTimeInMillis(now_time);
			            		   Calendar cal2 = Calendar.getInstance();
			            		   cal2.setTimeInMillis(lasttime);
			            		   // cal2 was already built from the old time, so overwriting the
			            		   // preference first does not affect the comparison.
			            		   PlupPreferences.setFreeChargeLastDateTime(FreeChargeActivity.this, now_time);
			            		   // Compares calendar days in the device's default time zone. A
			            		   // last charge at 23:50 and a new one at 00:10 the next day
			            		   // reset the count to 1. The finish broadcast is sent only on
			            		   // this same-day path.
			            		   if(cal.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal.get(Calendar.MONTH) == cal2.get(Calendar.MONTH)
			            				   && cal.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH)){
			            			   int todayCount = PlupPreferences.getFreeChargeTodayCount(FreeChargeActivity.this);
			            			   PlupPreferences.setFreeChargeTodayCount(FreeChargeActivity.this, todayCount+1);
			            			   LocalBroadcastManager.getInstance(FreeChargeActivity.this).sendBroadcast(new Intent("tv.pandora.plup.ACTION_FREECHARGE_FINISH"));
			            		   }else{          			
			            			   PlupPreferences.setFreeChargeTodayCount(FreeChargeActivity.this, 1);
			            		   }			            			   
			            	   }
			            	            				   				   
			            	   if(resumed){
			            		   showSuccessDialog(_point);
			            	   }else{
			            		   pendingReward = true;
			            		   pendingPoint = _point;
			            	   }
			               }
			            }
			        });
               }
            }
        });		
		
	}
	
	/**
	 * The point is passed as a string to the format. If formatting throws, the unformatted text is
	 * shown. Every button and a cancel finish the activity without the no-ad toast.
	 */
	private void showSuccessDialog(int point){
		String message = null;
		try{
			message = String.format(getString(R.string.store_free_charge_success),point+"");
		}catch(Exception e){
			message = getString(R.string.store_free_charge_success);
		}
		ConfirmDialog2.Builder builder = new ConfirmDialog2.Builder(FreeChargeActivity.this);
        builder.setMessage(message)
                .setTitle(R.string.dialog_info)
                .setPositiveButton(R.string.dialog_btn_ok,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            	finishWithResult(false);
                            }
                        })
                .setNegativeButton(R.string.dialog_btn_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            	finishWithResult(false);
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								finishWithResult(false);
							}
						});
        builder.create().show();
	}
	

	/**
	 * Shows Unity at once if it can show, or initialises it and waits for onFetchCompleted.
	 */
	private void showUnityAd() {
		adShown[AdNetwork.UNITY.ordinal()] = true;
		currentAd = AdNetwork.UNITY;
		if(UnityAds.canShow()){
			unityListener.onFetchCompleted();
		}else{
			UnityAds.init(this, "YOUR_UNITY_GAME_ID", unityListener);
			UnityAds.setListener(unityListener);
		}
		// Reposted even after an immediate show, so the 8 s timeout stays armed until
		// onVideoStarted or a fetch callback removes it.
		handler.removeCallbacks(unityTimeout);
		handler.postDelayed(unityTimeout, 8000);		
	}

	
	/**
	 * Marks Tnk as tried, sets the session user name from the AES_Encode result of the auth uid,
	 * and arms the 8 s timeout. If a video is ready it cancels the timeout and shows the video.
	 * Otherwise it prepares one with a listener.
	 */
	private void showTnkAd() {
		try{
			adShown[AdNetwork.TNK.ordinal()] = true;
			currentAd = AdNetwork.TNK;
			TnkSession.setUserName(this, CommonUtils.AES_Encode(CommonUtils.getAuthUid(this), "YOUR_TNK_AES_KEY"));
			TnkStyle.AdVideo.noClose = true;
			handler.removeCallbacks(tnkTimeout);
			handler.postDelayed(tnkTimeout, 8000);
			if(TnkSession.hasVideoAd(this)){
				handler.removeCallbacks(tnkTimeout);
				TnkSession.showVideoAd(this);
				ErrorLogger.INSTANCE.debug(getClass().getSimpleName(), "tnk start hasVideo");
			}else{
				TnkSession.prepareVideoAd(this, new VideoAdListener(){
					@Override
					public void onClose(int retCode) {
						ErrorLogger.INSTANCE.debug(FreeChargeActivity.this.getClass().getSimpleName(), "close tnk:"+retCode);
					}

					@Override
					public void onLoad() {
						// A load that arrives after the chain has moved on to another network is
						// ignored.
						if(currentAd == AdNetwork.TNK){
							handler.removeCallbacks(tnkTimeout);
							if(loadingDialog != null){
								loadingDialog.dismiss();
							}
							TnkSession.showVideoAd(FreeChargeActivity.this);
							ErrorLogger.INSTANCE.debug(FreeChargeActivity.this.getClass().getSimpleName(), "onLoad tnk:");
						}
					}

					@Override
					public void onShow() {
						ErrorLogger.INSTANCE.debug(FreeChargeActivity.this.getClass().getSimpleName(), "onShow tnk:");
					}

					@Override
					public void onFailure(int resultCode) {
						// Advances the chain only if Tnk is still current, so a failure after a
						// timeout does not start a second network.
						if(currentAd == AdNetwork.TNK){
							handler.removeCallbacks(tnkTimeout);
							if(loadingDialog != null){
								loadingDialog.dismiss();
							}
							AdNetwork ad = nextAd();
							if(ad == null){
								finishWithResult(true);
							}else{
								showAdAt(ad.ordinal());
							}
							((PlupApplication) getApplication()).generateEvent("ad", "unavailable", AdNetwork.TNK.getName());
							ErrorLogger.INSTANCE.debug(FreeChargeActivity.this.getClass().getSimpleName(), "fail tnk:"+resultCode);
						}						
					}

					@Override
					public void onVideoCompleted(boolean skipped) {
						ErrorLogger.INSTANCE.debug(FreeChargeActivity.this.getClass().getSimpleName(), "onVideoCompleted tnk:"+skipped);
						// Only an unskipped view is recorded. A skipped view is just logged and
						// nothing in this listener finishes the activity.
						if(!skipped){
							//charge
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									recordFreeCharge(AdNetwork.TNK.getName());
								}
							}, 200);
						}							
					}}, false);
			}
		}catch(Exception e){
			ErrorLogger.INSTANCE.error(getClass().getSimpleName(), e);
			finishWithResult(true);
		}
		
	}
	
	/**
	 * Declaration order fixes ordinals 0 to 3, which adShown, adFromIndex and showAdAt all rely
	 * on. The names appear in analytics events and are matched case-insensitively against sequence
	 * entries.
	 */
	private enum AdNetwork{
		VUNGLE("vungle"),
		ADCOLONY("adcolony"),
		UNITY("unity"),
		TNK("tnk");
		
		
		private String adName;
		
		AdNetwork(String name){
			adName = name;
		}
		
		public String getName(){
			return this.adName;
		}
	}
	
	
	/**
	 * Position in adsOrder. It advances once per nextAdFromSeq call and is never reset, so each
	 * entry is used at most once.
	 */
	private int adsOrderIndex = 0;
	
	// follows the configured sequence if present, otherwise picks a random network not yet tried
	private AdNetwork nextAd(){
		AdNetwork result = null;
		
		// In sequence mode adShown is not consulted, so a name listed twice is tried twice.
		if(adsOrder != null && adsOrder.length > 0){
			result = nextAdFromSeq();
		}else{
			int length = AdNetwork.values().length;
			int showingCount = 0;
			for(int i = 0; i < length; i++){
				if(adShown[i])showingCount++;
			}
			// Returns null once all four networks are marked. Otherwise it keeps drawing random
			// indices until it hits an untried one. For example, with Vungle and Unity tried,
			// draws of 0 or 2 repeat until 1 or 3 comes up.
			if(showingCount < length){			
				Random ran = new Random();
				boolean hasNext = true;
				do{
					if(!hasNext)break;
					int index = ran.nextInt(AdNetwork.values().length);
					if(!adShown[index]){
						result = adFromIndex(index);
						break;
					}
				}while(true);
				
			}
		}
		return result;
	}
	
	/**
	 * Maps 0 to 3 in enum order; any other index falls back to VUNGLE.
	 */
	private AdNetwork adFromIndex(int index){
		AdNetwork result = null;
		switch(index){
		case 0:result = AdNetwork.VUNGLE;break;
		case 1:result = AdNetwork.ADCOLONY;break;
		case 2:result = AdNetwork.UNITY;break;
		case 3:result = AdNetwork.TNK;break;
		default:result = AdNetwork.VUNGLE;break;
		}
		return result;
	}
	
	/**
	 * Starts the show method for an ordinal; indices outside 0 to 3 do nothing.
	 */
	private void showAdAt(int index){
		switch(index){
		case 0:showVungleAd();break;
		case 1:showAdColonyAd();break;
		case 2:showUnityAd();break;
		case 3:showTnkAd();break;
		}
	}
	
	/**
	 * For ["unity", "TNK"], calls return UNITY, then TNK, then null. An unrecognised entry still
	 * advances the index but returns null, and callers treat null as no more ads, so the chain
	 * ends there.
	 */
	private AdNetwork nextAdFromSeq(){
		AdNetwork result = null;
		if(adsOrderIndex < adsOrder.length){
			if(AdNetwork.VUNGLE.getName().equalsIgnoreCase(adsOrder[adsOrderIndex].trim())){
				result = AdNetwork.VUNGLE;
			}else if(AdNetwork.ADCOLONY.getName().equalsIgnoreCase(adsOrder[adsOrderIndex].trim())){
				result = AdNetwork.ADCOLONY;
			}else if(AdNetwork.UNITY.getName().equalsIgnoreCase(adsOrder[adsOrderIndex].trim())){
				result = AdNetwork.UNITY;
			}else if(AdNetwork.TNK.getName().equalsIgnoreCase(adsOrder[adsOrderIndex].trim())){
				result = AdNetwork.TNK;
			}
			adsOrderIndex++;
		}
		return result;
	}
	
}
