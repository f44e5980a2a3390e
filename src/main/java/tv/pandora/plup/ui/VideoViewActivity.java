/*
 * Plays a live video stream full screen under a chat fragment, lets the viewer pick a paid star
 * type, and keeps a local count of the viewer's points. onCreate wires the views, player listeners
 * and receivers and adds the ChatFragment. onStart then reads a list of edge hosts from Firebase,
 * builds an rtsp URL from one of them and hands it to the TextureVideoView. Player info events, a
 * delayed fallback runnable and the shared handler all drive the progress overlay and the isInit
 * flag, which is cleared the first time the overlay is hidden. Local broadcasts and the billing
 * result refresh the point count, retitle the chat or close the screen, and every call to finish
 * notifies the chat fragment first.
 */
package tv.pandora.plup.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.notice.popup.view.core.NotificationEffect;
import com.notice.popup.view.core.NotificationView;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import tv.pandora.plup.PlupApplication;
import tv.pandora.plup.PlupConfig;
import tv.pandora.plup.R;
import tv.pandora.plup.common.BitmapLruCache;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.common.ConfirmDialog2;
import tv.pandora.plup.common.ImageLoadTask;
import tv.pandora.plup.common.TextureVideoView;
import tv.pandora.plup.common.ViewUtils;
import tv.pandora.plup.data.DBManager;
import tv.pandora.plup.data.LiveInfo;
import tv.pandora.plup.data.PaymentStarStyle;
import tv.pandora.plup.data.ProfileInfo;
import tv.pandora.plup.ui.chat.ChatFragment;
import tv.pandora.plup.ui.chat.LiveListFragment;

public class VideoViewActivity extends ActionBarActivity implements View.OnClickListener {
	/**
	 * Request code for BillingPopupActivity; onActivityResult refreshes the points only for this
	 * code together with RESULT_OK.
	 */
	private final int billingRequestCode = 1111;
	private ChatFragment chatFragment;
	private TextureVideoView videoView;
	private PowerManager.WakeLock wakeLock;
	/**
	 * Time of the last back press that did not exit; exitWithConfirm exits only when the next
	 * press comes within 2000 ms of it.
	 */
	private long lastBackPressTime;

	private String videoUrl;

	private LiveInfo liveInfo;
	ImageView starButton;
	View starSelectedLayout;
	View fakeStarSelectedView; // touch-catching overlay shown while the star selector is open
	TextView myPaymentStarText1;
	TextView myPaymentStarText2;
	ImageView myPaymentStarIcon2;
	TextView myPaymentStarOtherText;
	ImageView myPaymentStarOtherIcon;
	private RelativeLayout progressLayout;

	private DisplayImageOptions displayOptions;

	/**
	 * Server timestamp taken in onCreate, marking when the viewer entered this room.
	 */
	public long mLiveRoomInTime;
	/**
	 * True until the progress overlay is first hidden; read from the "isinit" extra and passed to
	 * the chat fragment both in its arguments and with each setVideoBuffering call.
	 */
	private boolean isInit = true;

	// the broadcaster's profile is shown only once
	private boolean canShowProfile = true;

	/**
	 * Which star the viewer picked, set in onClick: 0 or 1 for the two fixed options, or
	 * MainActivity.mMyCurPayStarStyleMinusPoint for the extra style option.
	 */
	public int mStarPointType = 0;
	String starImageUrl = "";

	/**
	 * Local copy of the viewer's points, reloaded from MainActivity.mUserInfo and lowered by
	 * setMyPaymentStarCountViewMinus; both paths leave it at zero or above.
	 */
	public long mPpoint = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().hide();
		setContentView(R.layout.video_ui);
		((PlupApplication)getApplication()).sendTracker(getClass().getSimpleName());

		// On a device the rooting check flags, the screen shows a toast and closes before anything
		// else is set up, so none of the views, player or receivers below are initialised.
		if(CommonUtils.getRootingCheck(this)){
			Toast.makeText(this, "rooting err", Toast.LENGTH_LONG).show();
			setFinish();
			return;
		}

		// Shared by every ImageLoader call here: cache in memory and on disk, honour EXIF
		// orientation, decode as RGB_565.
		displayOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();

		// Hardware volume keys control the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		mLiveRoomInTime = CommonUtils.getServerTimestamp();

		// keep the screen on while the video is playing
		PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		// Acquired here and released in onPause; onResume builds a new lock only when onPause has
		// cleared this one, so the first resume after create keeps this lock.
		wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "VideoViewActivity");
		wakeLock.acquire();

		MainActivity.setFakeView(true);

		progressLayout = (RelativeLayout)findViewById(R.id.layout_progress);

		closeMemoView = (TextView)findViewById(R.id.tv_closememo);

		ImageView iv_progress_thumbnail = (ImageView)findViewById(R.id.iv_progress_thumbnail) ;
		// The loading thumbnail comes from the capture path when one is set. Otherwise it comes
		// from the capture data: first from the bitmap cache keyed by its hash, else from an
		// ImageLoadTask given the data and the hash.
		if(LiveListFragment.mNowPlayLiveInfo!=null && !TextUtils.isEmpty(LiveListFragment.mNowPlayLiveInfo.getCapturePath())){
			ImageLoader.getInstance().displayImage(LiveListFragment.mNowPlayLiveInfo.getCapturePath(), iv_progress_thumbnail, displayOptions);
		}else if(LiveListFragment.mNowPlayLiveInfo!=null && !TextUtils.isEmpty(LiveListFragment.mNowPlayLiveInfo.getCaptureData())){
			Bitmap bitmap = BitmapLruCache.getInstance().get(LiveListFragment.mNowPlayLiveInfo.getCaptureDataHash());
			if(bitmap!=null){
				iv_progress_thumbnail.setImageBitmap(bitmap);
			}else{
				ImageLoadTask task = new ImageLoadTask(iv_progress_thumbnail);
				task.execute(LiveListFragment.mNowPlayLiveInfo.getCaptureData(), LiveListFragment.mNowPlayLiveInfo.getCaptureDataHash());
			}
		}

		// Without a url extra there is nothing to play, so the screen closes here before the
		// player and chat are set up.
		videoUrl = getIntent().getStringExtra("url");
		if (TextUtils.isEmpty(videoUrl)) {
			Toast.makeText(this, R.string.video_view_err, Toast.LENGTH_SHORT).show();
			setFinish();
			return;
		}

		isInit  = getIntent().getBooleanExtra("isinit", true);

		View layout_star = (View)findViewById(R.id.layout_star);
		layout_star.setOnClickListener(this);
		ViewUtils.set(layout_star, null);
		starButton = (ImageView)findViewById(R.id.btn_star);
		fakeStarSelectedView = (View)findViewById(R.id.v_fake_star_seleted);
		fakeStarSelectedView.setOnClickListener(this);
		starSelectedLayout = (View)findViewById(R.id.layout_star_seleted);
		View layout_star_seleted_type_0 = (View)findViewById(R.id.layout_star_seleted_type_0);
		View layout_star_seleted_type_1 = (View)findViewById(R.id.layout_star_seleted_type_1);
		View layout_star_seleted_type_other = (View)findViewById(R.id.layout_star_seleted_type_other);
		layout_star_seleted_type_0.setOnClickListener(this);
		layout_star_seleted_type_1.setOnClickListener(this);
		layout_star_seleted_type_other.setOnClickListener(this);
		ViewUtils.set(layout_star_seleted_type_0, null);
		ViewUtils.set(layout_star_seleted_type_1, null);
		ViewUtils.set(layout_star_seleted_type_other, null);

		myPaymentStarText1 = (TextView)findViewById(R.id.tv_my_payment_star1);
		myPaymentStarText2 = (TextView)findViewById(R.id.tv_my_payment_star2);
		myPaymentStarIcon2 = (ImageView)findViewById(R.id.iv_my_payment_star2);
		myPaymentStarOtherText = (TextView)findViewById(R.id.tv_my_payment_star_other);
		myPaymentStarOtherIcon = (ImageView)findViewById(R.id.iv_my_payment_star_other);

		// Shows the extra star option for the style whose chat type equals
		// MainActivity.mMyCurPayStarStyle; if several match, the last one supplies the image and
		// name. onActivityResult repeats this loop after a purchase.
		for(PaymentStarStyle info : MainActivity.mPaymentStarStyle){
			if(info.getChattype() == MainActivity.mMyCurPayStarStyle ){
				starImageUrl = info.getVideo_seleted_img();
				ImageLoader.getInstance().displayImage(info.getVideo_seleted_img(), myPaymentStarOtherIcon, displayOptions);
				myPaymentStarOtherText.setText(info.getName());
				findViewById(R.id.layout_star_seleted_type_other).setVisibility(View.VISIBLE);
				findViewById(R.id.line_star_seleted_type_other).setVisibility(View.VISIBLE);
			}
		}

		// Loads the point count before its text is first shown.
		setMyPaymentStarCountViewReple();

		findViewById(R.id.layout_finish).setOnClickListener(this);

		videoView = (TextureVideoView)findViewById(R.id.videoview);
		// Once prepared, the player starts at once, and hideProgressRunnable is queued 8 s later
		// as a fallback in case no info event hides the overlay first.
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// 무한로딩 개선
				handler.postDelayed(hideProgressRunnable, 8*1000);
				videoView.start();
			}
		});

		// Info events are listened to only on API 17 and up; below that, only hideProgressRunnable
		// hides the overlay, and the profile popup is never queued.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
				@Override
				public boolean onInfo(MediaPlayer mp, int what, int extra) {
					// Every info event that carries a known frame size refits the view, so a size
					// change mid-stream is picked up.
					if (mp != null && mp.getVideoWidth() > 0 && mp.getVideoHeight() > 0) {
						applyVideoAspect(mp.getVideoWidth(), mp.getVideoHeight());
					}
					switch (what) {
						// Buffering start cancels the pending fallback so the overlay is not
						// hidden while the player stalls, shows the overlay and dims the point box
						// to half alpha.
						case MediaPlayer.MEDIA_INFO_BUFFERING_START: // 701
							try{
								handler.removeCallbacks(hideProgressRunnable);
							}catch (Exception e){
							}
							progressLayout.setVisibility(View.VISIBLE);
							com.nineoldandroids.view.ViewHelper.setAlpha(findViewById(R.id.lay_my_payment_star), 0.5f);
							break;
						// Buffering end and rendering start share one path. The fallback is
						// cancelled and, except for a buffering end during the first start, the
						// overlay is hidden, the chat is told buffering stopped and the profile
						// popup is queued 7 s later.
						case MediaPlayer.MEDIA_INFO_BUFFERING_END: // 702
						case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START: // 3
							try{
								handler.removeCallbacks(hideProgressRunnable);
							}catch (Exception e){
							}
							if (Build.VERSION.SDK_INT < 17) {
								progressLayout.setVisibility(View.GONE);
								com.nineoldandroids.view.ViewHelper.setAlpha(findViewById(R.id.lay_my_payment_star), 1.0f);
								chatFragment.setVideoBuffering(false, isInit);
								isInit = false;

								handler.postDelayed(profileHideRunnable, 7*1000);

								if(closeMemoView!=null){
									closeMemoView.setTextColor(Color.parseColor("#83ffffff"));
								}

							} else if (isInit && what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
								// on the first start, wait for the rendering start before hiding the progress
							} else {
								// Reached for rendering start at any time and for buffering end
								// after the first start; isInit is cleared here, so later
								// buffering ends also hide the overlay.
								progressLayout.setVisibility(View.GONE);
								com.nineoldandroids.view.ViewHelper.setAlpha(findViewById(R.id.lay_my_payment_star), 1.0f);
								chatFragment.setVideoBuffering(false, isInit);
								isInit = false;

								handler.postDelayed(profileHideRunnable, 7*1000);

								if(closeMemoView!=null){
									closeMemoView.setTextColor(Color.parseColor("#83ffffff"));
								}
							}
							break;
						default:
							break;
					}
					// Returning false reports the event as not handled.
					return false;
				}
			});
		}

		// Any playback error shows a dialog whose OK button and cancel both close the screen.
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				ConfirmDialog2.Builder builder = new ConfirmDialog2.Builder(VideoViewActivity.this);
				builder.setTitle(R.string.dialog_info);
				builder.setMessage(R.string.mediaplay_play_error_finish);
				builder.setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				});
				builder.show();

				// Returning true marks the error as handled, so the player does not go on to call
				// the completion listener for it.
				return true;
			}
		});

		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
			}
		});

		// The LiveInfo from the intent is kept for the edge lookup in onStart and the profile
		// popup, and handed to the chat fragment.
		liveInfo = (LiveInfo) getIntent().getParcelableExtra("liveinfo");
		startChatFragment(videoUrl, liveInfo);

		// One receiver is registered for two local actions and tells them apart by action in
		// liveBillingReceiver; it is unregistered in onDestroy.
		LocalBroadcastManager.getInstance(VideoViewActivity.this).registerReceiver(
				liveBillingReceiver,
				new IntentFilter("tv.pandora.plup.ACTION_LIVE_UPDATE"));
		LocalBroadcastManager.getInstance(VideoViewActivity.this).registerReceiver(
				liveBillingReceiver,
				new IntentFilter("tv.pandora.plup.ACTION_BILLING_COMPLETE"));

		// System connectivity changes go through a normal receiver, registered here and
		// unregistered in onDestroy.
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(connectivityReceiver, filter);
	}
	TextView closeMemoView;
	/**
	 * Created along with the activity, so its runnables run on the main thread; onStart, the
	 * player listeners and setMyPaymentStarCountView all post to it.
	 */
	private Handler handler = new Handler();

	// hides the progress when the player reports no rendering start in time
	private Runnable hideProgressRunnable = new Runnable() {
		@Override
		public void run() {
			// Same hide steps as the info listener, except that no profile popup is queued.
			progressLayout.setVisibility(View.GONE);
			chatFragment.setVideoBuffering(false, isInit);
			isInit = false;
			com.nineoldandroids.view.ViewHelper.setAlpha(findViewById(R.id.lay_my_payment_star), 1.0f);
			if(closeMemoView!=null){
				closeMemoView.setTextColor(Color.parseColor("#83ffffff"));
			}
		}
	};

	/**
	 * Reloads the point count from MainActivity.mUserInfo, taking 0 when there is no user or the
	 * value is not positive, then repaints it.
	 */
	public void setMyPaymentStarCountViewReple() {
		if (MainActivity.mUserInfo != null && MainActivity.mUserInfo.getPpoint() > 0) {
			mPpoint = MainActivity.mUserInfo.getPpoint();
		} else {
			mPpoint = 0;
		}
		setMyPaymentStarCountView();
	}

	/**
	 * Spends minus points if the local count covers them and returns true. Otherwise it shows a
	 * dialog offering BillingPopupActivity and returns false, leaving the count unchanged. For
	 * example, with 10 points a spend of 3 leaves 7 and returns true, while a spend of 12 opens
	 * the dialog.
	 */
	public boolean setMyPaymentStarCountViewMinus(int minus) {
		boolean bRet = false;
		if (mPpoint < minus) {
			ConfirmDialog2.Builder builder = new ConfirmDialog2.Builder(VideoViewActivity.this);
			builder.setTitle(R.string.mediaplay_payment_star_payok_info);
			builder.setMessage(R.string.mediaplay_payment_star);
			builder.setPositiveButton(R.string.mediaplay_payment_star_payok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							Intent intent = new Intent(VideoViewActivity.this, BillingPopupActivity.class);
							startActivityForResult(intent, billingRequestCode);
							overridePendingTransition(0, 0);
						}
					}
			);
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
				}
			});
			builder.show();
			bRet = false;
		} else {
			mPpoint = mPpoint - minus;
			if (mPpoint < 0) {
				mPpoint = 0;
			}
			setMyPaymentStarCountView();
			bRet = true;
		}
		return bRet;
	}

	/**
	 * Posting the text update to the handler runs it on the main thread, whichever thread calls
	 * this.
	 */
	public void setMyPaymentStarCountView() {
		if(handler !=null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if(myPaymentStarText1!=null){
						myPaymentStarText1.setText("" + mPpoint);
					}
				}
			});
		}
	}

	private int videoWidthHint = -1;
	private int videoHeightHint = -1;
	/**
	 * Last frame size passed to applyVideoAspect; stays -1 until then, which makes setVideoSize3
	 * do nothing.
	 */
	float videoAspectWidth = -1;
	float videoAspectHeight = -1;


	/**
	 * Scales the view to cover the screen area below the status bar while keeping the frame ratio.
	 * It then centres the view with negative margins so the overflow is cut evenly on both sides.
	 */
	private void applyVideoAspect(float videoWidthHint, float videoHeightHint) {
		if (videoWidthHint <= 0 || videoHeightHint <= 0) {
			return;
		}
		videoAspectWidth = videoWidthHint;
		videoAspectHeight = videoHeightHint;

		int width;
		int height;
		int resId = 0;
		// The status bar height comes from the platform dimen resource; if that is not found, the
		// whole screen height is used.
		resId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resId > 0) {
			height = getResources().getDimensionPixelSize(resId);
		} else {
			height = 0;
		}
		height = CommonUtils.getScreenHeight(this) - height;
		int frameHeight = height;
		width = CommonUtils.getScreenWidth(this);

		// First fit to the available height. Example on a 1080 by 1920 screen with a 75 px status
		// bar: height is 1845, and a 640 by 360 frame gives ratio 5.125 and width 3280. That is
		// wider than the screen, so the left and right margins become -1100 and the top and bottom
		// margins 0.
		float ratio = (float) height / videoHeightHint;

		width = (int) Math.ceil(videoWidthHint * ratio);
		// When fitting the height leaves the view narrower than the screen, scale up again to the
		// screen width. A 360 by 640 frame on the same screen gives width 1038, then ratio
		// 1080/1038, width 1080 and height 1920, and the 75 px of extra height makes the top and
		// bottom margins -37.
		if (width < CommonUtils.getScreenWidth(this)) {
			ratio = (float) CommonUtils.getScreenWidth(this) / width;
			width = CommonUtils.getScreenWidth(this);
			height = (int) Math.ceil(height * ratio);
		}

		RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
		rp.width = width;
		rp.height = height;

		float f_gap_height = (height - frameHeight);
		float f_gap_width = (width - CommonUtils.getScreenWidth(VideoViewActivity.this));

		rp.bottomMargin = (int)-(f_gap_height/2);
		rp.topMargin = (int)-(f_gap_height/2);
		rp.leftMargin = (int)-(f_gap_width/2);
		rp.rightMargin = (int)-(f_gap_width/2);

		videoView.setLayoutParams(rp);
	}

	/**
	 * Same cover-and-centre fit as applyVideoAspect, but against the given height instead of the
	 * screen below the status bar, using the last frame size; does nothing until a size is known.
	 */
	public void setVideoSize3(int listHeight) {
		if (videoAspectWidth <= 0 || videoAspectHeight <= 0) {
			return;
		}

		int width;
		int height;

		height = listHeight;
		width = CommonUtils.getScreenWidth(this);

		float ratio = (float) height / videoAspectHeight;

		width = (int) Math.ceil(videoAspectWidth * ratio);
		if (width < CommonUtils.getScreenWidth(this)) {
			ratio = (float) CommonUtils.getScreenWidth(this) / width;
			width = CommonUtils.getScreenWidth(this);
			height = (int) Math.ceil(height * ratio);
		}

		RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
		rp.width = width;
		rp.height = height;

		float f_gap_height = (height - listHeight);
		float f_gap_width = (width - CommonUtils.getScreenWidth(VideoViewActivity.this));

		rp.bottomMargin = (int)-(f_gap_height/2);
		rp.topMargin = (int)-(f_gap_height/2);
		rp.leftMargin = (int)-(f_gap_width/2);
		rp.rightMargin = (int)-(f_gap_width/2);

		videoView.setLayoutParams(rp);
	}

	/**
	 * The chat fragment gets the back press first; the exit confirmation runs only when the
	 * fragment does not consume it.
	 */
	@Override
	public void onBackPressed() {
		if (chatFragment != null) {
			boolean consumed = chatFragment.onBackButtonPressed();
			if (consumed) {
				return;
			}
		}
		exitWithConfirm();
	}

	private void exitWithConfirm() {
		long current = System.currentTimeMillis();
		// Two back presses within 2000 ms exit. A press at 0 ms shows the toast and one at 1500 ms
		// stops playback and finishes, while one at 2500 ms only shows the toast again and
		// restarts the window.
		if (current - lastBackPressTime < 2000) {
			if (videoView != null) {
				videoView.pause();
				videoView.stopPlayback();
			}
			finish();
		} else {
			lastBackPressTime = current;
			Toast.makeText(this, R.string.mediaplay_finish_confirm, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Closes at once, stopping playback first when the player exists; onCreate calls this before
	 * the player is set, which is where the null check applies.
	 */
	public void setFinish() {
		if (videoView != null) {
			videoView.pause();
			videoView.stopPlayback();
		}
		finish();
	}

	/**
	 * The wake lock is released on every pause and nulled, so onResume knows to take a new one.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (wakeLock == null) {
			PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "VideoViewActivity");
			wakeLock.acquire();
		}
	}

	/**
	 * Each start queues, 100 ms later, the overlay and an edge host lookup that builds the stream
	 * URL and sets it on the player.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(progressLayout!=null){
					progressLayout.setVisibility(View.VISIBLE);
					com.nineoldandroids.view.ViewHelper.setAlpha(findViewById(R.id.lay_my_payment_star), 0.5f);
				}

				// Reads the WowzaEdge list once from the Firebase database; a missing snapshot or
				// null value leaves the player without a URL.
				Firebase firebase = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("WowzaEdge");
				firebase.addListenerForSingleValueEvent(new ValueEventListener() {
					@Override
					public void onDataChange(DataSnapshot dataSnapshot) {
						if (dataSnapshot == null || dataSnapshot.getValue() == null) {
							return;
						}
						ArrayList<String> value = (ArrayList<String>) dataSnapshot.getValue();
						if (value == null) {
							return;
						}

						// pick the edge server from the last digit of the uid and the view count
						int number = 0;
						// Last uid character read as a digit; stays 0 when the uid is empty or
						// that character is not a digit.
						try {
							String t = liveInfo.getUid();
							if (!TextUtils.isEmpty(t)) {
								number = Integer.parseInt(t.substring(t.length() - 1));
							}
						} catch (Exception e) {
						}
						// Every 100 viewers shift the pick by one host. Example: a uid ending in
						// 7, 250 viewers and 4 hosts give (2 + 7) % 4 = 1, the second host.
						int countSize = liveInfo.getViewCount() == 0 ? 0 : liveInfo.getViewCount() / 100;
						int index = (countSize + number) % value.size();
						String host = null;
						try {
							host = value.get(index);
						} catch (Exception e) {
						}
						videoUrl = String.format("rtsp://%s/%s", host, videoUrl);

						if (videoView != null) {
							videoView.setVideoURI(Uri.parse(videoUrl));
							videoView.requestFocus();
						}
					}

					// A cancelled read only shows a toast.
					@Override
					public void onCancelled(FirebaseError firebaseError) {
						if (firebaseError != null) {
							Toast.makeText(VideoViewActivity.this, R.string.mediaplay_play_error_edge, Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}, 100);
	}

	/**
	 * Coming back to this screen does not resume it: it finishes and starts a fresh copy with the
	 * same extras plus is_restart, which the new instance passes to its chat fragment.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		// Nulling the player makes the onStart that follows this call skip setting a URI, and
		// makes onStop skip suspending it.
		videoView = null;

		if (chatFragment != null) {
			chatFragment.setIsRestartFinish(true);
		}
		finish();

		Intent intent = new Intent(VideoViewActivity.this, VideoViewActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("url", getIntent().getStringExtra("url"));
		intent.putExtra("liveinfo", (LiveInfo) getIntent().getParcelableExtra("liveinfo"));
		intent.putExtra("lat", getIntent().getDoubleExtra("lat", -1));
		intent.putExtra("lng", getIntent().getDoubleExtra("lng", -1));
		intent.putExtra("title", getIntent().getStringExtra("title"));
		intent.putExtra("is_restart", true);
		startActivity(intent);
	}

	/**
	 * Suspends the player on each stop; nothing resumes it here because onRestart replaces the
	 * activity.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (videoView != null) {
			videoView.suspend();
			videoView.destroyDrawingCache();
		}
	}

	/**
	 * Unregisters both receivers and drops any queued profile popup; each step is wrapped
	 * separately so one failure does not stop the next.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			if(connectivityReceiver!=null){
				unregisterReceiver(connectivityReceiver);
			}
		} catch (Exception e) {
		}
		try {
			if(liveBillingReceiver!=null){
				LocalBroadcastManager.getInstance(VideoViewActivity.this).unregisterReceiver(liveBillingReceiver);
			}
		} catch (Exception e) {
		}
		try {
			if(handler!=null && profileHideRunnable!=null){
				handler.removeCallbacks(profileHideRunnable);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Clicks on the close button, the star button, the overlay and the three star options all
	 * arrive here.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.layout_finish:
				finish();
				break;
			// A tap on the overlay hides it and then falls through to the layout_star case, which
			// collapses the selector.
			case R.id.v_fake_star_seleted:
				fakeStarSelectedView.setVisibility(View.GONE);
			case R.id.layout_star:
				toggleStarSelection();
				break;
			case R.id.layout_star_seleted_type_0:
				toggleStarSelection();
				starButton.setImageResource(R.drawable.icon_view_star_star1);
				mStarPointType = 0;
				break;
			// The second option also records style 2 in MainActivity.mMyCurPayStarStyle_video; the
			// first option leaves that value alone.
			case R.id.layout_star_seleted_type_1:
				toggleStarSelection();
				starButton.setImageResource(R.drawable.icon_view_star_star3);
				mStarPointType = 1;
				MainActivity.mMyCurPayStarStyle_video = 2;
				break;
			// The extra option responds only once a style image URL has been found in onCreate or
			// onActivityResult.
			case R.id.layout_star_seleted_type_other:
				if(starImageUrl!=null && !"".equals(starImageUrl)){
					toggleStarSelection();
					ImageLoader.getInstance().displayImage(starImageUrl, starButton, displayOptions);
					mStarPointType = MainActivity.mMyCurPayStarStyleMinusPoint;
					MainActivity.mMyCurPayStarStyle_video = MainActivity.mMyCurPayStarStyle;
				}
				break;
		}
	}

	/**
	 * Opens or closes the selector with a 100 ms vertical scale. The overlay is shown after
	 * opening and hidden after closing, and a selector that is INVISIBLE is left as it is.
	 */
	private void toggleStarSelection() {

		if (starSelectedLayout != null && starSelectedLayout.getVisibility() == View.VISIBLE) {
			Animation anim = new ScaleAnimation(1, 1, 1, 0);
			anim.setDuration(100);
			anim.setRepeatCount(0);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					starSelectedLayout.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					starSelectedLayout.setVisibility(View.GONE);
					starSelectedLayout.clearAnimation();
					fakeStarSelectedView.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
			starSelectedLayout.startAnimation(anim);
		} else if (starSelectedLayout != null && starSelectedLayout.getVisibility() == View.GONE) {
			Animation anim = new ScaleAnimation(1, 1, 0, 1);
			anim.setDuration(100);
			anim.setRepeatCount(0);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					starSelectedLayout.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					starSelectedLayout.setVisibility(View.VISIBLE);
					starSelectedLayout.clearAnimation();
					fakeStarSelectedView.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
			starSelectedLayout.startAnimation(anim);
		}
	}

	/**
	 * Builds the chat fragment's arguments from the intent and LiveInfo and adds the fragment to
	 * R.id.container on the back stack. When LiveInfo has no uid, the uid falls back to the last
	 * path segment of the url, so a url ending in live/abc gives abc.
	 */
	private void startChatFragment(String url, LiveInfo liveInfo) {
		String uid = liveInfo.getUid();
		if (TextUtils.isEmpty(uid) && url != null) {
			String[] splited = url.split("/");
			if (splited != null) {
				uid = splited[splited.length - 1];
			}
		}

		Bundle bundle = new Bundle();
		bundle.putString("uid", uid);
		bundle.putBoolean("isBroadCaster", false);
		bundle.putDouble("lat", getIntent().getDoubleExtra("lat", -1));
		bundle.putDouble("lng", getIntent().getDoubleExtra("lng", -1));
		bundle.putString("title", getIntent().getStringExtra("title"));
		bundle.putParcelable("liveinfo", liveInfo);
		bundle.putBoolean("isinit", isInit);
		bundle.putBoolean("is_restart", getIntent().getBooleanExtra("is_restart", false));

		this.chatFragment = new ChatFragment();
		this.chatFragment.setArguments(bundle);

		getSupportFragmentManager().beginTransaction().add(
				R.id.container, chatFragment
		).addToBackStack("chat").commit();
	}

	public void videoInvalidate() {
		videoView.invalidate();
	}

	/**
	 * Popup timing in milliseconds: 700 for the animation and 3000 on screen.
	 */
	private static final long ANIM_DISPLAY_L      = 700;
	private static final long DISPLAY_DURATION  = 3000;
	/**
	 * Queued 7 s after each overlay hide by the info listener. It shows the broadcaster's profile
	 * popup at most once per screen, and only when they are not a friend and a stored ProfileInfo
	 * exists; the close memo is hidden on every run.
	 */
	private Runnable profileHideRunnable = new Runnable() {
		@Override
		public void run() {
			try{
				if(!CommonUtils.isMyFriend(liveInfo.getUid()) && canShowProfile){
					DBManager db = DBManager.createInstnace(VideoViewActivity.this);
					ProfileInfo profileInfo = db.getProfileInfo(liveInfo.getUid());
					// canShowProfile flips only when a profile is found, so a later run tries
					// again if an earlier lookup found nothing.
					if (profileInfo != null) {
						canShowProfile = false;
						com.notice.popup.view.core.NotificationConfig.Builder configBuilder = new com.notice.popup.view.core.NotificationConfig.Builder()
								.setAnimDuration(ANIM_DISPLAY_L)
								.setDispalyDuration(DISPLAY_DURATION)
								.setProfileUid(liveInfo.getUid())
								.setProfileFriend(false)
								.setProfileImgPath(liveInfo.getImgPath());

						com.notice.popup.view.core.NotificationConfig config = configBuilder.build();
						NotificationView test = NotificationView.build(VideoViewActivity.this, profileInfo.getDisplayName(), NotificationEffect.jelly, config);

						test.setOnClickListener(new NotificationView.OnNotificationClickListener() {
							@Override
							public void setOnClickImage() {
							}

							@Override
							public void setOnClickText() {

							}
						});
						test.show();
					}
				}
			}catch(Exception e){
			}
			// Runs even when the popup step threw, since that exception is caught above.
			if(closeMemoView!=null){
				closeMemoView.setVisibility(View.INVISIBLE);
			}
		}
	};

	private boolean dummyBoolean = false;

	/**
	 * A billing completion reloads the points; any other action is read by its type extra. Type 1
	 * updates the chat title and sign link when given, 2 shows a live-ended dialog that closes the
	 * screen, and 3 stops playback, shows a block notice and closes; other types are ignored.
	 */
	private BroadcastReceiver liveBillingReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("tv.pandora.plup.ACTION_BILLING_COMPLETE".equals(intent.getAction())) {
				setMyPaymentStarCountViewReple();
			} else {
				int type = intent.getIntExtra("type", -1);
				if (type == 1) {
					String message = intent.getStringExtra("message");
					String signLink = intent.getStringExtra("signLink");
					if (!TextUtils.isEmpty(message) && chatFragment != null) {
						chatFragment.setTitle(message);
					}
					if (!TextUtils.isEmpty(signLink) && chatFragment != null) {
						chatFragment.setSignLink(signLink);
					}
				} else if (type == 2) {
					ConfirmDialog2.Builder builder = new ConfirmDialog2.Builder(VideoViewActivity.this);
					builder.setTitle(R.string.dialog_info);
					builder.setMessage(R.string.mediaplay_live_finish);
					builder.setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
					builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							finish();
						}
					});
					builder.show();
				} else if (type == 3) {
					try {
						videoView.stopPlayback();
					} catch (Exception e) {
					}
					Toast.makeText(VideoViewActivity.this, R.string.mediaplay_block_user_now_desc, Toast.LENGTH_LONG).show();
					finish();
				}
			}
		}
	};
	/**
	 * Reacts only when no network is active, with a dialog that back and outside touches cannot
	 * dismiss and whose OK closes the screen.
	 */
	private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			if (netInfo == null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(VideoViewActivity.this);
				builder .setCancelable(false)
						.setTitle(R.string.dialog_info)
						.setMessage(R.string.mediaplay_play_error_finish)
						.setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								finish();
							}
						})
						.show();
			}
		}
	};

	/**
	 * After a successful BillingPopupActivity result, the points and the extra star option are
	 * refreshed the same way as in onCreate.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == billingRequestCode && resultCode == RESULT_OK) {
			setMyPaymentStarCountViewReple();
			for(PaymentStarStyle info : MainActivity.mPaymentStarStyle){
				if(info.getChattype() == MainActivity.mMyCurPayStarStyle ){
					starImageUrl = info.getVideo_seleted_img();
					ImageLoader.getInstance().displayImage(info.getVideo_seleted_img(), myPaymentStarOtherIcon, displayOptions);
					myPaymentStarOtherText.setText(info.getName());
					findViewById(R.id.layout_star_seleted_type_other).setVisibility(View.VISIBLE);
					findViewById(R.id.line_star_seleted_type_other).setVisibility(View.VISIBLE);
				}
			}

		}
	}

	/**
	 * Every finish, from any button, dialog or receiver, first calls the chat fragment's
	 * finishUserIn when the fragment exists.
	 */
	@Override
	public void finish() {
		notifyChatFinish();
		super.finish();
	}

	private void notifyChatFinish() {
		if (chatFragment != null) {
			chatFragment.finishUserIn();
		}
	}
}
