/*
 * Plays one live stream or recorded video (VOD) chosen by intent extras, overlays a ChatFragment,
 * and lets the viewer pick a star or item to send, while showing their point balance. onCreate
 * reads the extras, builds the views, registers the player callbacks, adds the chat fragment and
 * registers the broadcast receivers. onStart then loads the stream URI after 100 ms. The player
 * callbacks drive the buffering overlay and start messageHandler, which polls playback position
 * for the VOD seek bar and end dialog. setFinish is the shared teardown: it nulls mVideoView,
 * which stops the polling, and then navigates away. The gift choice lives in mStarPointType and in
 * the static MainActivity.mMyCurPayStarStyle_video, which the star listener, onClick and
 * onActivityResult all overwrite.
 */
package tv.pandora.plup.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.Surface;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.firebase.client.Firebase;
import com.nineoldandroids.view.ViewHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.notice.popup.view.core.NotificationConfig;
import com.notice.popup.view.core.NotificationEffect;
import com.notice.popup.view.core.NotificationView;

import java.util.HashMap;

import tv.pandora.plup.PlupApplication;
import tv.pandora.plup.PlupConfig;
import tv.pandora.plup.R;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.common.ConfirmDialog2;
import tv.pandora.plup.common.ErrorLogger;
import tv.pandora.plup.common.ExoTextureVideoView;
import tv.pandora.plup.common.PaymentAnimationThread;
import tv.pandora.plup.common.StarItemView;
import tv.pandora.plup.common.ViewUtils;
import tv.pandora.plup.data.DBManager;
import tv.pandora.plup.data.LiveInfo;
import tv.pandora.plup.data.PaymentItemType;
import tv.pandora.plup.data.PaymentStarStyle;
import tv.pandora.plup.data.ProfileInfo;
import tv.pandora.plup.ui.chat.ChatFragment;

public class VideoExoViewActivity extends ActionBarActivity implements View.OnClickListener {
    /**
     * Request code for PayStarItemPopupActivity, which openStarItemPopup launches; its result is
     * handled in the second branch of onActivityResult.
     */
    private final int starRequestCode = 1634;

    /**
     * Nulled by setFinish and onDestroy; messageHandler, onStart's runnable, onStop and
     * setVideoSize3 test it for null, so they do nothing once teardown has run.
     */
    public ExoTextureVideoView mVideoView;
    private String streamUrl;
    private RelativeLayout progressLayout;

    /**
     * Request code for BillingPopupActivity, launched from setMyPaymentStarCountViewMinus when the
     * balance is too low; on RESULT_OK the balance and the "other" star option are reloaded.
     */
    public static final int ACTIVIRY_RESULT_BUILING = 1111;
    /**
     * True until the first setReady. onCreate overwrites it from the "isinit" extra, which
     * defaults to true, and it is also passed into the chat fragment's arguments.
     */
    private boolean isInit = true;
    private ChatFragment chatFragment;
    /**
     * Time of the previous back press that showed the exit toast; handleDoubleBackExit compares
     * against it with a 2000 ms window.
     */
    private long lastBackPressTime;
    private View captureView;
    /**
     * Acquired in onCreate and again in onResume only when null, and released and nulled in
     * onPause, so at most one acquisition is held while in the foreground.
     */
    private PowerManager.WakeLock mWakeLock;

    public boolean private_roomin = false;

    /**
     * Cleared once the profile notification is shown, so profileRunnable shows it at most once per
     * activity instance even though every setReady reschedules it.
     */
    private boolean profileShown = true;

    private DisplayImageOptions imageOptions;
    private boolean isFirstChatSend;

    /**
     * Point value of the current gift choice: 0 for the default star, 1 for the second built-in
     * star, otherwise the point of the chosen star style or item.
     */
    public int mStarPointType = 0;
    /**
     * Image of the star style whose chattype matches MainActivity.mMyCurPayStarStyle; while it
     * stays empty, taps on the "other" option are ignored.
     */
    String selectedStarImageUrl = "";

    /**
     * Local copy of the point balance. setMyPaymentStarCountViewReple reloads it from
     * MainActivity.mUserInfo, and setMyPaymentStarCountViewMinus lowers it and clamps it at 0.
     */
    public long mPpoint = 0;
    private boolean isProfile = false;
    private boolean isAdminEvent = false;

    private LiveInfo liveInfo;
    private boolean isVod;
    private ImageView thumbnailImage;
    private SoundPool shutterSound;
    private int shutterSoundId;
    /**
     * Set from mVideoView.getMaxTime() on setReady in VOD mode; while it is 0, messageHandler
     * never shows the end dialog.
     */
    long videoMaxTime = 0;
    /**
     * Makes the VOD end dialog appear only once, even though the polling goes on every 100 ms.
     */
    private boolean vodFinishShown = false;
    /**
     * Last time text sent to the chat fragment; it is kept so setSeekPrograssText runs only when
     * the formatted text changes, not on every tick.
     */
    String timeText = "";
    /**
     * Polls the player every 100 ms while mVideoView is set; setFinish nulls mVideoView, so the
     * next tick stops rescheduling. A tick before showChatFragment runs skips the chat fragment.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mVideoView != null) {
                if (chatFragment != null)
                    chatFragment.setVodDuration(mVideoView.getDuration());

                try {
                    // For VOD the value from getDuration drives the seek bar and is compared with
                    // videoMaxTime. With videoMaxTime 60000 and getDuration 60000, 60000 - 60000
                    // <= 0 opens the dialog once. Later ticks take the else branch, because
                    // vodFinishShown is now true.
                    if (isVod) {
                        if (chatFragment != null) {
                            chatFragment.setSeekPrograss((int) mVideoView.getDuration());
                        }
                        if (!vodFinishShown && videoMaxTime > 0 && videoMaxTime - mVideoView.getDuration() <= 0) {
                            vodFinishShown = true;
                            ConfirmDialog2.Builder d = new ConfirmDialog2.Builder(VideoExoViewActivity.this);
                            d.setTitle(R.string.dialog_info);
                            d.setMessage(getString(R.string.mediaplay_live_finish));
                            d.setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    setFinish();
                                }
                            });
                            d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    setFinish();
                                }
                            });
                            d.show();
                        } else {
                            // On most ticks the formatted text is the same as before, so the
                            // comparison below skips the redundant chat update.
                            final String fulltext = CommonUtils.getTimeSecondText(VideoExoViewActivity.this, mVideoView.getDuration());
                            if (!timeText.equals(fulltext)) {
                                timeText = fulltext;
                                if (chatFragment != null) {
                                    chatFragment.setSeekPrograssText(timeText);

                                }

                            }
                        }

                    }
                } catch (Exception e) {

                }
                // The rescheduling sits outside the try, so an exception in the VOD branch is
                // swallowed and polling continues. Only a null mVideoView ends the chain.
                sendEmptyMessageDelayed(0, 100);
            }
        }

    };

    /**
     * Reverses what setBuffering shows: it hides the overlay, clears the buffering state in the
     * chat fragment and restores the star panel's alpha. It calls chatFragment without a null
     * check, so it relies on showChatFragment having run.
     */
    private Runnable hideBufferingRunnable = new Runnable() {

        @Override
        public void run() {
            progressLayout.setVisibility(View.GONE);

            // isInit is passed before it is cleared, so the chat fragment still sees the
            // first-time flag on this call.
            chatFragment.setVideoBuffering(false, isInit);

            isInit = false;
            ViewHelper.setAlpha(findViewById(R.id.lay_my_payment_star), 1.0f);
            if (closeMemoText != null) {
                closeMemoText.setTextColor(Color.parseColor("#83ffffff"));
            }
        }
    };
    /**
     * Created at field initialisation, so it is bound to the main looper the activity is built on.
     * All posted UI work (balance text, profile popup, delayed stream start) runs there.
     */
    private Handler uiHandler = new Handler();
    private boolean isActive = true;

    /**
     * Setup runs in this order: root check, image and audio settings, wake lock, star picker,
     * views, player callbacks, chat fragment, receivers, and the VOD view count. Playback itself
     * starts later, from onStart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.video_exo_ui);

        ((PlupApplication) getApplication()).sendTracker(getClass().getSimpleName());
        // On a rooted device it returns before any views, the player or the receivers are set up.
        // onStart's delayed runnable then finds progressLayout and mVideoView null and does
        // nothing.
        if (CommonUtils.getRootingCheck(this)) {
            Toast.makeText(this, "rooting err", Toast.LENGTH_LONG).show();
            setFinish();
            return;
        }
        // Images are cached in memory and on disk and rotated by EXIF. RGB_565 uses 2 bytes per
        // pixel instead of 4 for ARGB_8888.
        imageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();


        // Hardware volume keys adjust STREAM_MUSIC while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Server-side time of entering the room, stored in a public field for other code to read.
        mLiveRoomInTime = CommonUtils.getServerTimestamp();

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // SCREEN_BRIGHT_WAKE_LOCK keeps the screen on at full brightness while playing; onPause
        // releases it.
        mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "VideoViewActivity");
        mWakeLock.acquire();

        MainActivity.setFakeView(true);


        starAnimator = new PaymentAnimationThread(this);
        starItemView = (StarItemView) findViewById(R.id.staritemview);

        // The star chosen in StarItemView sets the image, the point type and the shared style.
        // Chattype 0 resets to the default star; 1 uses the built-in second star with style 2; any
        // higher value uses the style's image and point. A null star or a negative chattype is
        // ignored.
        starItemView.setSOnListner(new StarItemView.StarItemListener() {

            @Override
            public void OnStarClick(PaymentStarStyle star) {
                if (star != null && star.getChattype() > -1) {
                    if (star.getChattype() == 0) {
                        setDefaultStarItem();
                    } else if (star.getChattype() == 1) {
                        starImage.setImageResource(R.drawable.icon_view_star_star3);
                        mStarPointType = 1;
                        MainActivity.mMyCurPayStarStyle_video = 2;
                    } else {
                        ImageLoader.getInstance().displayImage(star.getVideo_seleted_img(), starImage, imageOptions);
                        mStarPointType = star.getPoint();
                        MainActivity.mMyCurPayStarStyle_video = star.getChattype();
                    }
                }

            }

            @Override
            public void OnStarBiling() {


            }

            @Override
            public void OnItemClick(final PaymentItemType item) {
                // The item is selected before the confirmation dialog opens, and the dialog's
                // message includes item.getPoint(). Both OK and cancel end with
                // setDefaultStarItem, so the selection never outlives the dialog.
                if (item.getChattype() > -1) {
                    ImageLoader.getInstance().displayImage(item.getIcon_l(), starImage, imageOptions);
                    mStarPointType = (int) item.getPoint();
                    MainActivity.mMyCurPayStarStyle_video = item.getChattype();
                    ConfirmDialog2.Builder d = new ConfirmDialog2.Builder(VideoExoViewActivity.this);
                    d.setTitle(R.string.dialog_info);
                    d.setMessage("아이템을 선물하시겠습니까?\n" + item.getPoint() + "가 소모 됩니다");
                    d.setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // setStartClick runs before setDefaultStarItem, so at that moment
                            // mStarPointType and mMyCurPayStarStyle_video still hold the item's
                            // values.
                            if (chatFragment != null)
                                chatFragment.setStartClick();
                            setDefaultStarItem();
                        }
                    });
                    d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            setDefaultStarItem();
                        }
                    });
                    d.show();
                }
            }

            @Override
            public void OnOpen() {

            }

            @Override
            public void OnClose() {

            }
        });

        captureView = findViewById(R.id.view_capture);
        progressLayout = (RelativeLayout) findViewById(R.id.layout_progress);
        closeMemoText = (TextView) findViewById(R.id.tv_closememo);
        // isProfile and isAdminEvent decide where setFinish navigates when playback ends.
        isProfile = getIntent().getBooleanExtra("isProfile", false);
        isAdminEvent = getIntent().getBooleanExtra("isadminevent", false);


        thumbnailImage = (ImageView) findViewById(R.id.iv_progress_thumbnail);

        private_roomin = getIntent().getBooleanExtra("private_roomin", false);
        isVod = getIntent().getBooleanExtra("is_vod", false);


        liveInfo = getIntent().getParcelableExtra("liveinfo");

        // In both live and VOD mode the broadcast's capture image is shown as a placeholder;
        // setReady hides it on the first ready.
        if (!isVod) {
            if (liveInfo != null) {
                if (!TextUtils.isEmpty(liveInfo.getCapturePath())) {
                    ImageLoader.getInstance().displayImage(liveInfo.getCapturePath(), thumbnailImage, imageOptions);
                }


            }
        } else {
            if (liveInfo != null) {
                if (!TextUtils.isEmpty(liveInfo.getCapturePath())) {
                    ImageLoader.getInstance().displayImage(liveInfo.getCapturePath(), thumbnailImage, imageOptions);
                }
            }
        }
        // The stream URL is used by onStart to load the player, by showChatFragment as a uid
        // fallback, and by getBucketName.
        streamUrl = getIntent().getStringExtra("url");
        isInit = getIntent().getBooleanExtra("isinit", true);

        View layout_star = findViewById(R.id.layout_star);
        layout_star.setOnClickListener(VideoExoViewActivity.this);
        ViewUtils.set(layout_star, null);
        starImage = (ImageView) findViewById(R.id.btn_star);

        fakeStarSelectedView = findViewById(R.id.v_fake_star_seleted);
        fakeStarSelectedView.setOnClickListener(VideoExoViewActivity.this);

        starSelectedLayout = findViewById(R.id.layout_star_seleted);
        View layout_star_seleted_type_0 = findViewById(R.id.layout_star_seleted_type_0);
        View layout_star_seleted_type_1 = findViewById(R.id.layout_star_seleted_type_1);
        View layout_star_seleted_type_other = findViewById(R.id.layout_star_seleted_type_other);
        layout_star_seleted_type_0.setOnClickListener(VideoExoViewActivity.this);
        layout_star_seleted_type_1.setOnClickListener(VideoExoViewActivity.this);
        layout_star_seleted_type_other.setOnClickListener(VideoExoViewActivity.this);
        ViewUtils.set(layout_star_seleted_type_0, null);
        ViewUtils.set(layout_star_seleted_type_1, null);
        ViewUtils.set(layout_star_seleted_type_other, null);
        paymentStarCountText = (TextView) findViewById(R.id.tv_my_payment_star1);
        // INVISIBLE hides the balance in VOD mode but keeps its layout space.
        if (isVod) {
            paymentStarCountText.setVisibility(View.INVISIBLE);
        }
        paymentStar2Text = (TextView) findViewById(R.id.tv_my_payment_star2);
        paymentStar2Image = (ImageView) findViewById(R.id.iv_my_payment_star2);
        otherStarText = (TextView) findViewById(R.id.tv_my_payment_star_other);
        otherStarImage = (ImageView) findViewById(R.id.iv_my_payment_star_other);
        // Every style whose chattype matches mMyCurPayStarStyle fills the "other" option and shows
        // it with its divider; if several match, the last one wins. If none match,
        // selectedStarImageUrl stays empty and that option stays inactive.
        for (PaymentStarStyle content : MainActivity.mPaymentStarStyle) {
            if (content.getChattype() == MainActivity.mMyCurPayStarStyle) {
                selectedStarImageUrl = content.getVideo_seleted_img();
                ImageLoader.getInstance().displayImage(content.getVideo_seleted_img(), otherStarImage, imageOptions);
                otherStarText.setText(content.getName());
                findViewById(R.id.layout_star_seleted_type_other).setVisibility(View.VISIBLE);
                findViewById(R.id.line_star_seleted_type_other).setVisibility(View.VISIBLE);
            }
        }

        setMyPaymentStarCountViewReple();
        findViewById(R.id.layout_finish).setOnClickListener(VideoExoViewActivity.this);
        mVideoView = (ExoTextureVideoView) findViewById(R.id.videoview);
        bufferingText = (TextView) findViewById(R.id.tv_buffering);

        // These callbacks run in response to player state changes; the buffering ones call
        // chatFragment directly, so it must already be assigned.
        mVideoView.setCallBack(new ExoTextureVideoView.VideoCallback() {

            // Shows the play-error dialog; both OK and cancel lead to setFinish.
            @Override
            public void setIDLE() {
                ConfirmDialog2.Builder d = new ConfirmDialog2.Builder(VideoExoViewActivity.this);
                d.setTitle(R.string.dialog_info);
                d.setMessage(getString(R.string.mediaplay_play_error_finish));
                d.setMessage("+" + getString(R.string.mediaplay_play_error_finish));
                d.setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setFinish();
                    }
                });
                d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        setFinish();
                    }
                });
                d.show();
            }

            @Override
            public void setEnd() {
                if (isVod) {
                    setFinish();
                }
            }

            @Override
            public void setErr() {
                // Any exception while building or showing the dialog is swallowed, so this
                // callback never throws back into the player.
                try {
                    ConfirmDialog2.Builder d = new ConfirmDialog2.Builder(VideoExoViewActivity.this);
                    d.setTitle(R.string.dialog_info);
                    d.setMessage(getString(R.string.mediaplay_play_error_finish));
                    d.setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setFinish();
                        }
                    });
                    d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            setFinish();
                        }
                    });
                    d.show();
                } catch (Exception e) {

                }

            }

            @Override
            public void setBuffering() {
                try {
                    // Drops any queued hide, so an earlier pending hide cannot clear the overlay
                    // this callback is about to show.
                    uiHandler.removeCallbacks(hideBufferingRunnable);
                } catch (Exception e) {

                }

                progressLayout.setVisibility(View.VISIBLE);
                // The star panel is dimmed to half alpha while buffering; setReady sets it back to
                // 1.0.
                ViewHelper.setAlpha(findViewById(R.id.lay_my_payment_star), 0.5f);
                chatFragment.setVideoBuffering(true, isInit);
            }

            @Override
            public void setReady() {
                try {
                    uiHandler.removeCallbacks(hideBufferingRunnable);
                } catch (Exception e) {

                }


                progressLayout.setVisibility(View.GONE);
                ViewHelper.setAlpha(findViewById(R.id.lay_my_payment_star), 1.0f);
                chatFragment.setVideoBuffering(false, isInit);
                // Only the first ready hides the thumbnail, because isInit is cleared right after.
                if (isInit) {
                    thumbnailImage.setVisibility(View.GONE);
                }

                isInit = false;
                // Unless the viewer is the broadcaster, every ready schedules the profile popup
                // 7000 ms later. profileShown limits it to a single display. liveInfo must be
                // non-null here.
                if (!CommonUtils.getAuthUid(VideoExoViewActivity.this).equals(liveInfo.getUid())) {
                    uiHandler.postDelayed(profileRunnable, 7000);
                }
                if (closeMemoText != null) {
                    closeMemoText.setTextColor(Color.parseColor("#83ffffff"));
                }

                // The int cast keeps the low 32 bits, so only max times up to Integer.MAX_VALUE
                // reach the seek bar unchanged. Setting videoMaxTime enables the end check in
                // messageHandler.
                if (chatFragment != null && isVod) {
                    try {
                        chatFragment.setSeekMax((int) mVideoView.getMaxTime());
                        videoMaxTime = mVideoView.getMaxTime();
                    } catch (Exception e) {

                    }


                    if (isVod && chatFragment != null) {
                        try {
                            chatFragment.setSeekVisible();
                        } catch (Exception e) {

                        }
                    }
                }


            }

            @Override
            public void setPreparing() {
                // Each message reschedules itself, so removing pending ones first keeps a repeated
                // preparing callback from starting a second, parallel polling chain.
                messageHandler.removeMessages(0);
                messageHandler.sendEmptyMessageDelayed(0, 100);

            }

            @Override
            public void set404() {

            }

            @Override
            public void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio) {

            }
        });
        // This runs inside onCreate, before onStart posts the delayed setVideoURI_TEST call.
        showChatFragment(streamUrl, liveInfo);

        // One receiver is registered for two actions. onReceive checks for BILLING_COMPLETE and
        // treats every other action as a live update. A single unregisterReceiver in onDestroy
        // removes both.
        LocalBroadcastManager.getInstance(this).registerReceiver(mPaymentReceiver, new IntentFilter("tv.pandora.plup.ACTION_LIVE_UPDATE"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mPaymentReceiver, new IntentFilter("tv.pandora.plup.ACTION_BILLING_COMPLETE"));
        IntentFilter lFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // CONNECTIVITY_ACTION is a sticky broadcast, so networkReceiver gets the current state as
        // soon as it is registered; with no network at launch, its dialog appears at once.
        registerReceiver(networkReceiver, lFilter);

        // Each VOD launch pushes a new child with a generated key under addVodViewCount, holding
        // the broadcast start time and uid; liveInfo must be non-null in VOD mode.
        if (isVod) {
            Firebase fb = new Firebase(PlupConfig.FIREBASE_URL).child("addVodViewCount").push();
            HashMap<String, Object> data = new HashMap<String, Object>();
            data.put("startTime", liveInfo.getStartTime());
            data.put("uid", liveInfo.getUid());
            fb.setValue(data);
        }
    }

    /**
     * A missing user or a balance of 0 or less gives 0; then the text is refreshed.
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
     * Returns false and offers the billing screen when the balance is below point, leaving mPpoint
     * unchanged. Otherwise it subtracts and returns true. With mPpoint 50: point 30 leaves 20;
     * point 50 leaves 0; point 80 opens the dialog.
     */
    public boolean setMyPaymentStarCountViewMinus(int point) {
        boolean is = true;

        if (mPpoint < point) {
            ConfirmDialog2.Builder d = new ConfirmDialog2.Builder(VideoExoViewActivity.this);
            d.setTitle(R.string.mediaplay_payment_star_payok_info);
            d.setMessage(R.string.mediaplay_payment_star);
            d.setPositiveButton(R.string.mediaplay_payment_star_payok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Intent i = new Intent(VideoExoViewActivity.this, BillingPopupActivity.class);
                    // The result comes back to onActivityResult under ACTIVIRY_RESULT_BUILING.
                    startActivityForResult(i, ACTIVIRY_RESULT_BUILING);
                    overridePendingTransition(0, 0);
                }
            });
            d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                }
            });
            d.show();
            return false;
        } else {
            mPpoint -= point;
            if (mPpoint < 0) {
                mPpoint = 0;
            }
            setMyPaymentStarCountView();
        }
        return is;
    }

    /**
     * The text is set in a posted runnable on uiHandler, so it shows mPpoint as of when the
     * runnable runs, not when it was posted.
     */
    public void setMyPaymentStarCountView() {
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (paymentStarCountText != null) {
                        paymentStarCountText.setText(mPpoint + "");
                    }
                }
            });
        }
    }

    /**
     * Back presses are handled in order: first the open star panel closes, then the chat fragment
     * may consume the press, and only otherwise does the double-press exit apply.
     */
    @Override
    public void onBackPressed() {
        if (starItemView.isOpen()) {
            starItemView.setOpen(false);
        } else if (chatFragment == null || !chatFragment.onBackButtonPressed()) {
            handleDoubleBackExit();
        }
    }

    /**
     * A press at 0 ms shows the toast; a second at 1500 ms calls setFinish; a second at 2500 ms
     * instead restarts the window and shows the toast again.
     */
    private void handleDoubleBackExit() {
        long now = System.currentTimeMillis();
        if (now - lastBackPressTime < 2000) {
            setFinish();
        } else {
            lastBackPressTime = now;
            Toast.makeText(this, R.string.mediaplay_finish_confirm, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Pauses, destroys and nulls the player, which also ends messageHandler polling. It then stops
     * the star animator, detaches chat listeners and notifies the chat. Only the
     * profile-plus-admin-event path calls finish() directly, and the finish() override notifies
     * the chat again.
     */
    public void setFinish() {
        if (mVideoView != null) {
            mVideoView.onPause();
            mVideoView.onDestroy();
            mVideoView = null;
        }

        isActive = false;

        if (starAnimator != null)
            starAnimator.Destory();

        if (chatFragment != null)
            chatFragment.removeBroadcastListener();

        if (isProfile) {
            notifyChatFinish();
            if (isAdminEvent) {
                finish();
            } else {
                Intent i = new Intent(VideoExoViewActivity.this, ProfileInfoActivity.class);
                // CLEAR_TOP with SINGLE_TOP: if the target is already in the task, the activities
                // above it, this one included, are finished, and the existing instance receives
                // the intent instead of being recreated.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(i);
            }
        } else {
            notifyChatFinish();
            Intent i = new Intent(VideoExoViewActivity.this, MainActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            i.putExtra("videoview", true);
            startActivity(i);
        }
    }

    @Override
    protected void onPause() {
        // Releasing and nulling the lock makes onResume reacquire it. Right after onCreate the
        // lock is already held, so onResume skips.
        super.onPause();
        if (mWakeLock != null) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mWakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "VideoViewActivity");
            mWakeLock.acquire();
        }
    }

    @Override
    protected void onStart() {
        // Every onStart shows the progress overlay and reloads the stream after 100 ms. After a
        // live onRestart has called setFinish, mVideoView is null and only the overlay is shown.
        super.onStart();
        uiHandler.postDelayed(new Runnable() {

            @Override
            public void run() {

                if (progressLayout != null) {
                    progressLayout.setVisibility(View.VISIBLE);
                    ViewHelper.setAlpha(findViewById(R.id.lay_my_payment_star), 0.5f);
                }
                if (mVideoView != null) {
                    mVideoView.setVideoURI_TEST(Uri.parse(streamUrl));
                    mVideoView.requestFocus();
                }
            }
        }, 100);
    }

    PaymentAnimationThread starAnimator;
    StarItemView starItemView;
    /**
     * BILLING_COMPLETE reloads the balance. Live updates are ignored in VOD mode and dispatch on
     * the "type" extra: 1 sets the title and sign link, 2 shows the broadcast-ended dialog, 3
     * shows a toast and closes at once, 4 sets the viewer count text. A missing type reads as -1
     * and does nothing.
     */
    private BroadcastReceiver mPaymentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {


            if ("tv.pandora.plup.ACTION_BILLING_COMPLETE".equals(intent.getAction())) {
                setMyPaymentStarCountViewReple();
            } else {

                if (!isVod) {
                    int type = intent.getIntExtra("type", -1);

                    if (type == 1) {
                        String title = intent.getStringExtra("message");
                        String signLink = intent.getStringExtra("signLink");

                        if (!TextUtils.isEmpty(title)) {
                            if (chatFragment != null)
                                chatFragment.setTitle(title);
                        }
                        if (chatFragment != null)
                            chatFragment.setSignLink(signLink);

                    } else if (type == 2) {
                        ConfirmDialog2.Builder d = new ConfirmDialog2.Builder(VideoExoViewActivity.this);
                        d.setTitle(R.string.dialog_info);
                        d.setMessage(R.string.mediaplay_live_finish);
                        d.setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                setFinish();
                            }
                        });
                        d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                setFinish();
                            }
                        });
                        d.show();
                    } else if (type == 3) {
                        Toast.makeText(VideoExoViewActivity.this, R.string.mediaplay_block_user_now_desc, Toast.LENGTH_LONG).show();
                        setFinish();
                    } else if (type == 4) {

                        try {
                            String title = intent.getStringExtra("message");
                            // Has no null check of its own; the surrounding try swallows any
                            // exception.
                            chatFragment.setViewerUVCount(title);
                        } catch (Exception e) {

                        }
                    }
                }
            }

        }
    };

    @Override
    protected void onRestart() {
        super.onRestart();
        // VOD simply continues after a restart. Live playback is torn down and the activity
        // relaunches itself.
        if (isVod) {

        } else {
            if (chatFragment != null) {
                chatFragment.setIsRestartFinish(true);
                // The current sign link is written into the LiveInfo read from the intent, before
                // the relaunch below re-reads the same extra.
                LiveInfo liveInfo = getIntent().getParcelableExtra("liveinfo");
                if (liveInfo != null) {
                    liveInfo.setSignLink(chatFragment.getSignLink());
                }
            }
            setFinish();
            // Only these extras are copied. The new instance gets isProfile, isadminevent and
            // private_roomin as false and isinit as true. It does receive is_restart and the
            // current isFirstChatSend.
            Intent i = new Intent(VideoExoViewActivity.this, VideoExoViewActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("url", getIntent().getStringExtra("url"));
            i.putExtra("liveinfo", (LiveInfo) getIntent().getParcelableExtra("liveinfo"));
            i.putExtra("lat", getIntent().getDoubleExtra("lat", -1));
            i.putExtra("lng", getIntent().getDoubleExtra("lng", -1));
            i.putExtra("title", getIntent().getStringExtra("title"));
            i.putExtra("is_restart", true);
            i.putExtra("mIsFirstChatSend", isFirstChatSend);
            i.putExtra("is_vod", getIntent().getBooleanExtra("is_vod", false));

            startActivity(i);
        }
    }

    /**
     * The player is only paused here; onDestroy or setFinish releases it.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (mVideoView != null) {
            mVideoView.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        // All cleanup shares one try, so if one step throws, the steps after it are skipped and
        // the exception goes to ErrorLogger.
        super.onDestroy();
        try {
            unregisterReceiver(networkReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mPaymentReceiver);
            uiHandler.removeCallbacks(profileRunnable);
            messageHandler.removeMessages(0);
            if (mVideoView != null) {
                mVideoView.onDestroy();
                mVideoView = null;
            }
            if (shutterSound != null) {
                shutterSound.release();
            }
            // Logs an analytics event with the broadcast key, the viewer uid and the active
            // network info; the label depends on VOD or live.
            if (liveInfo != null) {
                if (isVod) {
                    ((PlupApplication) getApplication()).generateEvent("broadcast", "end:vod", String.format("BrId:%s ,Uid:%s ,NState:%s", liveInfo.getKey(), CommonUtils.getAuthUid(this), CommonUtils.getActiveNetworkInfo(this)));
                } else {
                    ((PlupApplication) getApplication()).generateEvent("broadcast", "end:live", String.format("BrId:%s ,Uid:%s ,NState:%s", liveInfo.getKey(), CommonUtils.getAuthUid(this), CommonUtils.getActiveNetworkInfo(this)));
                }
            }
        } catch (Exception e) {
            ErrorLogger.INSTANCE.error(this.getClass().getSimpleName(), e);
        }
    }

    /**
     * Shows a profile notification for the broadcaster only when they are not a friend,
     * profileShown is still true and a profile exists in the local DB. The close memo is hidden
     * afterwards in every case, including after a swallowed exception.
     */
    private Runnable profileRunnable = new Runnable() {
        public void run() {
            try {
                if (!CommonUtils.isMyFriend(liveInfo.getUid()) && profileShown) {
                    DBManager db = DBManager.createInstnace(VideoExoViewActivity.this);
                    ProfileInfo info = db.getProfileInfo(liveInfo.getUid());
                    if (info != null) {
                        profileShown = false;
                        // The popup animates for 700 ms and stays visible for 3000 ms.
                        NotificationConfig cfg = new NotificationConfig.Builder()
                                .setAnimDuration(700L)
                                .setDispalyDuration(3000L)
                                .setProfileUid(liveInfo.getUid())
                                .setProfileFriend(false)
                                .setProfileImgPath(liveInfo.getImgPath())
                                .build();
                        NotificationView dd = NotificationView.build(VideoExoViewActivity.this, info.getDisplayName(), NotificationEffect.jelly, cfg);
                        dd.setOnClickListener(new NotificationView.OnNotificationClickListener() {
                            @Override
                            public void setOnClickImage() {
                            }

                            @Override
                            public void setOnClickText() {
                            }
                        });
                        dd.show();
                    }
                }
            } catch (Exception e) {
            }
            if (closeMemoText != null) {
                closeMemoText.setVisibility(View.INVISIBLE);
            }

        }
    };

    // Closes the player when the network connection is lost.
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = conn.getActiveNetworkInfo();
            // Only a missing active network triggers the dialog; changes between connected
            // networks are ignored.
            if (networkInfo == null) {
                ConfirmDialog2.Builder d = new ConfirmDialog2.Builder(VideoExoViewActivity.this);
                d.setTitle(R.string.dialog_info);
                d.setMessage(R.string.mediaplay_play_error_finish);
                d.setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setFinish();
                    }
                });
                d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        setFinish();
                    }
                });
                d.show();
            }
        }
    };


    @Override
    public void onClick(View v) {
        // Star-picker taps dispatch here. The star button works only for live streams. The fake
        // overlay closes the picker. Type 0 and type 1 select built-in stars. The "other" option
        // needs a known image URL and takes its point from mMyCurPayStarStyleMinusPoint.
        switch (v.getId()) {
            case R.id.layout_finish:
                setFinish();
                break;
            case R.id.layout_star:
                if (!isVod)
                    openStarItemPopup();
                break;
            case R.id.v_fake_star_seleted:
                fakeStarSelectedView.setVisibility(View.GONE);
                toggleStarSelectedView();
                break;
            case R.id.layout_star_seleted_type_0:
                toggleStarSelectedView();
                starImage.setImageResource(R.drawable.icon_view_star_star1);
                mStarPointType = 0;
                break;
            case R.id.layout_star_seleted_type_1:
                toggleStarSelectedView();
                starImage.setImageResource(R.drawable.icon_view_star_star3);
                mStarPointType = 1;
                MainActivity.mMyCurPayStarStyle_video = 2;
                break;
            case R.id.layout_star_seleted_type_other:
                if (selectedStarImageUrl != null && !"".equals(selectedStarImageUrl)) {
                    toggleStarSelectedView();
                    ImageLoader.getInstance().displayImage(selectedStarImageUrl, starImage, imageOptions);
                    mStarPointType = MainActivity.mMyCurPayStarStyleMinusPoint;
                    MainActivity.mMyCurPayStarStyle_video = MainActivity.mMyCurPayStarStyle;
                }
                break;
        }
    }

    /**
     * The four-argument ScaleAnimation pivots at the top-left, so the picker collapses or expands
     * vertically from its top over 100 ms. A VISIBLE picker ends GONE; a GONE picker ends VISIBLE;
     * an INVISIBLE picker is left alone. The fake overlay is visible exactly while the picker is
     * open, so a tap outside closes it.
     */
    private void toggleStarSelectedView() {

        if (starSelectedLayout != null && starSelectedLayout.getVisibility() == View.VISIBLE) {

            Animation animation2 = new ScaleAnimation(1.0f, 1.0f, 1.0f, 0.0f);
            animation2.setDuration(100);
            animation2.setRepeatCount(0);
            animation2.setAnimationListener(new AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    starSelectedLayout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    starSelectedLayout.setVisibility(View.GONE);
                    starSelectedLayout.clearAnimation();
                    fakeStarSelectedView.setVisibility(View.GONE);

                }
            });
            starSelectedLayout.startAnimation(animation2);
        } else if (starSelectedLayout != null && starSelectedLayout.getVisibility() == View.GONE) {

            Animation animation2 = new ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f);
            animation2.setDuration(100);
            animation2.setRepeatCount(0);
            animation2.setAnimationListener(new AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    starSelectedLayout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    starSelectedLayout.setVisibility(View.VISIBLE);
                    starSelectedLayout.clearAnimation();
                    fakeStarSelectedView.setVisibility(View.VISIBLE);

                }
            });
            starSelectedLayout.startAnimation(animation2);
        }
    }

    View starSelectedLayout;
    public long mLiveRoomInTime;
    TextView paymentStarCountText;
    TextView paymentStar2Text;
    ImageView paymentStar2Image;
    TextView otherStarText;
    ImageView otherStarImage;
    ImageView starImage;
    View fakeStarSelectedView;

    TextView closeMemoText;
    private TextView bufferingText;

    /**
     * info must be non-null, since getUid is called on it right away.
     */
    private void showChatFragment(String url, LiveInfo info) {
        String uid = info.getUid();

        // Without a uid in the live info, the last path segment of the stream URL is used.
        if (TextUtils.isEmpty(uid) && url != null) {
            // split drops trailing empty strings, so for a path ending alpha/live/abc/ the uid
            // becomes abc. An empty url gives an empty uid.
            String[] splits = url.split("/");
            if (splits != null) {
                uid = splits[splits.length - 1];
            }
        }

        Bundle args = new Bundle();
        args.putString("uid", uid);
        args.putBoolean("isBroadCaster", false);
        args.putDouble("lat", getIntent().getDoubleExtra("lat", -1));
        args.putDouble("lng", getIntent().getDoubleExtra("lng", -1));
        args.putString("title", getIntent().getStringExtra("title"));
        args.putParcelable("liveinfo", info);
        args.putBoolean("isinit", isInit);
        args.putBoolean("is_restart", getIntent().getBooleanExtra("is_restart", false));
        args.putBoolean("mIsFirstChatSend", getIntent().getBooleanExtra("mIsFirstChatSend", false));
        // Reads the field liveInfo rather than the info parameter; onCreate passes the same object
        // for both.
        args.putString("chat_vod_path_read", liveInfo.getChatPath());

        chatFragment = new ChatFragment();

        try {
            // A broadcast key starting with "P" calls setBroadCastPrivate; a null key throws into
            // the ignored catch.
            if (liveInfo.getKey().startsWith("P")) {
                if (chatFragment != null) {
                    chatFragment.setBroadCastPrivate();
                }
            }
        } catch (Exception e) {

        }
        chatFragment.setArguments(args);
        chatFragment.setBufferingTv(bufferingText);
        // The fragment goes into R.id.container and is pushed onto the back stack under "chat".
        getSupportFragmentManager().beginTransaction().add(R.id.container, chatFragment).addToBackStack("chat").commit();
    }

    public void videoInvalidate() {

        mVideoView.invalidate();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After a successful purchase the balance is reloaded, and the "other" option is refilled
        // the same way onCreate does it, since mMyCurPayStarStyle may have changed.
        if (requestCode == ACTIVIRY_RESULT_BUILING) {
            if (resultCode == RESULT_OK) {

                setMyPaymentStarCountViewReple();

                for (PaymentStarStyle content : MainActivity.mPaymentStarStyle) {
                    if (content.getChattype() == MainActivity.mMyCurPayStarStyle) {
                        selectedStarImageUrl = content.getVideo_seleted_img();
                        ImageLoader.getInstance().displayImage(content.getVideo_seleted_img(), otherStarImage, imageOptions);
                        otherStarText.setText(content.getName());
                        findViewById(R.id.layout_star_seleted_type_other).setVisibility(View.VISIBLE);
                        findViewById(R.id.line_star_seleted_type_other).setVisibility(View.VISIBLE);
                    }
                }
            }
        }
        if (requestCode == starRequestCode) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    // A missing or empty id is ignored. "0" and "1" are the built-in stars. Any
                    // other id matches a star style's chattype, compared as a string, when type is
                    // "star", or otherwise an item id. With id "5" and type "star", the style with
                    // chattype 5 is selected.
                    if (data.getStringExtra("id") != null && !"".equals(data.getStringExtra("id"))) {
                        if ("0".equals(data.getStringExtra("id"))) {
                            starImage.setImageResource(R.drawable.icon_view_star_star1);
                            mStarPointType = 0;
                        } else if ("1".equals(data.getStringExtra("id"))) {
                            starImage.setImageResource(R.drawable.icon_view_star_star3);
                            mStarPointType = 1;
                            MainActivity.mMyCurPayStarStyle_video = 2;
                        } else {
                            if ("star".equals(data.getStringExtra("type"))) {
                                for (PaymentStarStyle content : MainActivity.mPaymentStarStyle) {
                                    if (data.getStringExtra("id").equals("" + content.getChattype())) {
                                        ImageLoader.getInstance().displayImage(content.getVideo_seleted_img(), starImage, imageOptions);
                                        mStarPointType = content.getPoint();
                                        MainActivity.mMyCurPayStarStyle_video = content.getChattype();
                                    }
                                }
                            } else {
                                for (PaymentItemType content : MainActivity.mPaymentItemType) {
                                    if (data.getStringExtra("id").equals(content.getId())) {
                                        ImageLoader.getInstance().displayImage(content.getIcon_l(), starImage, imageOptions);
                                        mStarPointType = (int) content.getPoint();
                                        MainActivity.mMyCurPayStarStyle_video = content.getChattype();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    private long lastStarClickTime;

    /**
     * Each tap toggles the star panel, but PayStarItemPopupActivity starts at most once per 2000
     * ms. Taps at 0, 800 and 2100 ms toggle the panel three times and launch the popup at 0 and
     * 2100 ms.
     */
    private void openStarItemPopup() {

        if (starItemView.isOpen()) {
            starItemView.setOpen(false);
        } else {
            starItemView.setOpen(true);
        }
        long now = System.currentTimeMillis();
        if (now - lastStarClickTime >= 2000) {
            lastStarClickTime = now;

            Intent i = new Intent(VideoExoViewActivity.this, PayStarItemPopupActivity.class);
            startActivityForResult(i, starRequestCode);

        }
    }

    public void setDefaultStarItem() {
        // Resets the image and point type only; mMyCurPayStarStyle_video keeps its last value.
        starImage.setImageResource(R.drawable.icon_view_star_star1);
        mStarPointType = 0;
    }

    public void setPayStarAnimationOn(PaymentItemType item) {
        // Hands the item to the star animator, which setFinish stops with Destory.
        starAnimator.addAnimations(item);
    }

    @Override
    public void finish() {
        // Notifies the chat before any call to finish(), including the one from setFinish's
        // admin-event path.
        notifyChatFinish();
        super.finish();
    }

    private void notifyChatFinish() {
        if (chatFragment != null) {
            chatFragment.finishUserIn();
        }
    }

    public void setVideoSize3(int mPreLayoutHeight) {
        if (mVideoView != null) {
            mVideoView.setVideoSize3(mPreLayoutHeight);
        }
    }

    public String getCaptureImage() {
        // A white-flash overlay fades from opaque to clear over 300 ms and then hides. The shutter
        // SoundPool is created on first use, holds one stream and is released in onDestroy.
        captureView.setVisibility(View.VISIBLE);
        AlphaAnimation ani = new AlphaAnimation(1.0f, 0.0f);
        ani.setDuration(300);
        ani.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                captureView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                captureView.setVisibility(View.GONE);
            }
        });
        captureView.setAnimation(ani);
        ani.start();
        if (shutterSound == null) {
            shutterSound = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
            shutterSoundId = shutterSound.load(this, R.raw.shutter, 1);
        }
        shutterSound.play(shutterSoundId, 1, 1, 0, 0, 1);
        // Returns whatever the player's getCapture gives; the flash and sound do not wait for it.
        return mVideoView.getCapture();
    }

    /**
     * Same flash and shutter sound as getCaptureImage, sharing one SoundPool, but returns a
     * Bitmap.
     */
    public Bitmap getCaptureBitmap() {
        captureView.setVisibility(View.VISIBLE);
        AlphaAnimation ani = new AlphaAnimation(1.0f, 0.0f);
        ani.setDuration(300);
        ani.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                captureView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                captureView.setVisibility(View.GONE);
            }
        });
        captureView.setAnimation(ani);
        ani.start();
        if (shutterSound == null) {
            shutterSound = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
            shutterSoundId = shutterSound.load(this, R.raw.shutter, 1);
        }
        shutterSound.play(shutterSoundId, 1, 1, 0, 0, 1);
        return mVideoView.getCaptureBitmap();
    }

    public void setIsFirstChatSend(boolean value) {
        // Stored so onRestart can pass it to the relaunched instance as "mIsFirstChatSend".
        isFirstChatSend = value;
    }

    public String getBucketName() {
        // Returns the text between "://" and the next "/": for a URL whose part after :// is
        // alpha/live/x it returns alpha. With no "://" or a null streamUrl it returns null.
        String bucketname = null;
        try {
            if (streamUrl != null) {
                int index = streamUrl.indexOf("://");
                if (index > -1) {
                    String[] splits = streamUrl.substring(index + 3).split("/");
                    if (splits != null && splits.length > 0) {
                        bucketname = splits[0];
                    }
                }
            }
        } catch (Exception e) {

        }
        return bucketname;
    }

    public boolean isBuffering() {
        // Buffering is read from the overlay's visibility, which setBuffering, setReady and
        // onStart's runnable set.
        return progressLayout.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // In landscape the view is turned 90 degrees when the display rotation is ROTATION_270 and
        // -90 for any other landscape rotation. In portrait it goes back to 0.
        mVideoView.changeOrientation(newConfig.orientation);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (this.getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_270) {
                mVideoView.setRotation(90.0f);
            } else {
                mVideoView.setRotation(-90.0f);
            }
        } else {
            mVideoView.setRotation(0.0f);
        }
    }
}
