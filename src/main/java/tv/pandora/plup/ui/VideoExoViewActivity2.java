/*
 * Plays one live broadcast or one recorded video (VOD) full screen, with a two-page pager on top:
 * a hidden-menu page and a chat/control page that the activity drives. onCreate reads the
 * launching intent (url, liveinfo, is_vod and flags), builds an ExoTextureVideoView, sets up the
 * pager and registers its receivers; onStart then loads the URL after 100 ms. Player state comes
 * back through the VideoCallback set in initVideoView, which toggles the buffering overlay, starts
 * a 100 ms progress poll and raises finish dialogs. Receivers for live updates, connectivity,
 * popup handoff and rotation all act on the shared mVideoView and controlFragment fields, and most
 * exits go through setFinish.
 */
package tv.pandora.plup.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.notice.popup.view.core.NotificationEffect;
import com.facebook.appevents.AppEventsLogger;
import com.firebase.client.Firebase;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;

import tv.pandora.plup.PlupApplication;
import tv.pandora.plup.PlupConfig;
import tv.pandora.plup.R;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.common.ConfirmDialog2;
import tv.pandora.plup.common.CustomViewPager;
import tv.pandora.plup.common.ErrorLogger;
import tv.pandora.plup.common.ExoTextureVideoView;
import tv.pandora.plup.common.PaymentAnimationThread;
import tv.pandora.plup.data.DBManager;
import tv.pandora.plup.data.LiveInfo;
import tv.pandora.plup.data.PaymentItemType;
import tv.pandora.plup.data.PaymentStarStyle;
import tv.pandora.plup.data.ProfileInfo;
import tv.pandora.plup.service.PopupExoService;
import tv.pandora.plup.ui.chat.ChatFragment2;
import tv.pandora.plup.ui.chat.HiddenMenuFragment;

/**
 * Viewer screen built on BlockUserActivity; its own onClick only reacts to the layout_finish view,
 * and every exit path funnels into setFinish, which stops the player before navigating away.
 */
public class VideoExoViewActivity2 extends BlockUserActivity implements OnClickListener {
    /**
     * Request codes checked in onActivityResult: a RESULT_OK for 1111 refreshes the star count and
     * the selected star style, and a RESULT_OK for 1112 passes the report flag to the control
     * page.
     */
    public final static int ACTIVIRY_RESULT_BUILING = 1111;
    public final static int ACTIVIRY_RESULT_REPORT  = 1112;

    /**
     * The view is destroyed and rebuilt by set404, setVideoViewReplace and, for live streams, by
     * onStop and onRestart, so it is null between those steps; getCaptureImage, getCaptureBitmap,
     * videoInvalidate and onConfigurationChanged call it without a null check and expect a live
     * view.
     */
    public ExoTextureVideoView mVideoView;

    /**
     * Queues payment animations through setPayStarAnimationOn and is destroyed in setFinish.
     */
    PaymentAnimationThread payAnimator;
    private CustomViewPager  viewPager;

    private DisplayImageOptions displayOptions;
    private SoundPool           shutterSound;
    private int                 shutterSoundId;

    private View captureView;

    private ImageView thumbnailView;

    private TextView bufferingText;

    /**
     * Assigned only in VideoPagerAdapter.getItem when the pager creates page 1, so it is null
     * until then; that is why most callers check it first.
     */
    private ChatFragment2 controlFragment;
    /**
     * Request code whose result picks mStarPointType and the current star style in
     * onActivityResult.
     */
    private final int      starRequestCode = 1634;

    private String videoUrl;
    /**
     * True until the first ready state; it is passed to the control page with each buffering
     * change and to the page arguments, and it decides whether the thumbnail is hidden. The
     * "isinit" intent extra can set it to false from the start.
     */
    private boolean isInit          = true;
    public boolean  private_roomin  = false;

    /**
     * Held only while the activity is resumed: acquired in onCreate, released in onPause and
     * acquired again in onResume when null.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Time of the last back press that showed the exit toast, used by handleBackPress for the
     * two-second double press.
     */
    private long lastBackTime;

    /**
     * One-shot guard: profileRunnable clears it once it builds a popup, so later posts of that
     * runnable do nothing.
     */
    private boolean canShowProfile          = true;
    /**
     * Point value picked in onActivityResult; 0 is the default and is restored by
     * setDefaultStarItem.
     */
    public int      mStarPointType          = 0;
    /**
     * Server time at which the viewer entered, taken once in onCreate.
     */
    public long     mLiveRoomInTime;
    /**
     * Only set through setIsFirstChatSend; the page arguments take their own value from the intent
     * extra of the same name.
     */
    private boolean mIsFirstChatSend        = false;
    String          selectedStarImage       = "";
    private boolean isProfile               = false;
    /**
     * Selects the mode: in VOD the view survives onStop, the seek bar and finish check run, and
     * the end of playback finishes; in live mode update broadcasts are handled and a 404 rebuilds
     * the player.
     */
    private boolean isVod;
    private LiveInfo liveInfo;

    /**
     * Registered in onStart for two actions from the player view: a rotation action switches
     * orientation and status bar from the "vertical" extra, and a replace action rebuilds the
     * player through setVideoViewReplace.
     */
    BroadcastReceiver rotationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent != null) {
                    // A broadcast with a null action throws here and is absorbed by the empty
                    // catch below, as is any failure in the rotation calls.
                    if (intent.getAction().equals(ExoTextureVideoView.ExoVideoRotation)) {
                        if (mVideoView != null) {
                            // A missing "vertical" extra counts as true, giving portrait with
                            // removeStatusBar called with false; false gives landscape with
                            // removeStatusBar called with true.
                            if (intent.getBooleanExtra("vertical", true)) {
                                CommonUtils.removeStatusBar(VideoExoViewActivity2.this, false);
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            } else {
                                CommonUtils.removeStatusBar(VideoExoViewActivity2.this, true);
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                            }
                        }
                    } else if (intent.getAction().equals(ExoTextureVideoView.ExoVideoVideoViewReplace)) {
                        setVideoViewReplace();
                    }
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * Progress poll on the main thread: each message reposts itself after 100 ms while mVideoView
     * is non-null, so nulling the view in setFinish or onStop ends the chain. setPreparing starts
     * it after removing pending messages, which keeps a single chain running.
     */
    private Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mVideoView != null) {
                // This call runs outside the try, so it is skipped until the control page exists.
                if (controlFragment != null)
                    controlFragment.setVodDuration(mVideoView.getDuration());
                try {
                    // Seek position, finish check and time text apply only in VOD; in live mode
                    // each tick only sends the duration and reschedules.
                    if (isVod) {
                        if (controlFragment != null)
                            controlFragment.setSeekPrograss((int) mVideoView.getDuration());

                        // Runs at most once: vodFinishShown must be false and maxTime, set in
                        // setReady, must be positive. Example: maxTime 60000 and getDuration 60000
                        // give 0, so the dialog shows; getDuration 59900 gives 100 and the text
                        // branch runs instead.
                        if (!vodFinishShown && maxTime > 0 && (maxTime - mVideoView.getDuration()) <= 0) {
                            vodFinishShown = true;
                            // Both the OK button and cancelling the dialog end in setFinish, so
                            // the viewer cannot stay on a finished video.
                            ConfirmDialog2.Builder d1 = new ConfirmDialog2.Builder(VideoExoViewActivity2.this);
                            d1.setTitle(R.string.dialog_info);
                            d1.setMessage(getString(R.string.mediaplay_live_finish));
                            d1.setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    setFinish();
                                }
                            });

                            d1.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    setFinish();
                                }
                            });

                            d1.show();

                        } else {

                            // The control page gets the text only when it changes; with polls
                            // every 100 ms and a text that changes per second, about one poll in
                            // ten sends an update.
                            String fulltext = CommonUtils.getTimeSecondText(VideoExoViewActivity2.this, mVideoView.getDuration());
                            if (!lastSeekText.equals(fulltext)) {
                                lastSeekText = fulltext;

                                if (controlFragment != null) {
                                    controlFragment.setSeekPrograssText(lastSeekText);
                                }
                            }
                        }
                    }

                } catch (Exception e) {

                }
                // Rescheduling sits outside the try so an exception in one tick does not stop the
                // poll.
                sendEmptyMessageDelayed(0, 100);
            }
        }
    };
    /**
     * Overlay shown while the player buffers; isBuffering reports its visibility as the buffering
     * state.
     */
    private       RelativeLayout           progressLayout;
    /**
     * Hides the overlay, reports buffering off to the control page and ends the init phase;
     * setBuffering and setReady remove any pending copy of it from mainHandler before changing the
     * overlay themselves.
     */
    private       Runnable                 hideBufferingRunnable = new Runnable() {
        @Override
        public void run() {
            progressLayout.setVisibility(View.GONE);
            controlFragment.setVideoBuffering(false, isInit);
            isInit = false;
        }
    };
    /**
     * Main-thread handler for delayed work: loading the URL in onStart, the profile popup, the
     * popup-service handoff and orientation updates. onDestroy removes only profileRunnable from
     * it.
     */
    private final Handler                  mainHandler           = new Handler();
    private       boolean                  isActive              = true;
    /**
     * Local broadcast receiver for billing completion and live updates. Billing completion
     * refreshes the star count in either mode; updates are ignored in VOD and otherwise dispatched
     * on the integer "type" extra.
     */
    private       BroadcastReceiver        liveReceiver          = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The literal is on the left so a null action falls through to the update branch
            // instead of throwing.
            if ("tv.pandora.plup.ACTION_BILLING_COMPLETE".equals(intent.getAction())) {
                if (controlFragment != null)
                    controlFragment.setMyPaymentStarCountViewReple();
            } else {

                if (!isVod) {
                    // A missing "type" gives -1, which matches no branch and is ignored. Type 1
                    // updates title and sign link, 2 shows the broadcast-ended dialog, 3 blocks
                    // and exits, 4 sets the viewer count, 5 and 6 set chat-off values.
                    int type = intent.getIntExtra("type", -1);
                    if (type == 1) {
                        String title    = intent.getStringExtra("message");
                        String signLink = intent.getStringExtra("signLink");
                        // The title is only replaced when non-empty, while the sign link below is
                        // forwarded even when null or empty.
                        if (!TextUtils.isEmpty(title) && controlFragment != null) {
                            controlFragment.setTitle(title);
                        }
                        if (controlFragment != null) {
                            controlFragment.setSignLink(signLink);
                        }
                    } else if (type == 2) {

                        ConfirmDialog2.Builder d1 = new ConfirmDialog2.Builder(VideoExoViewActivity2.this);
                        d1.setTitle(R.string.dialog_info);
                        d1.setMessage(R.string.mediaplay_live_finish);
                        d1.setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                setFinish();
                            }
                        });

                        d1.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                setFinish();
                            }
                        });

                        d1.show();
                    } else if (type == 3) {
                        Toast.makeText(VideoExoViewActivity2.this, R.string.mediaplay_block_user_now_desc, Toast.LENGTH_LONG).show();
                        // setFinish runs right after the toast, with no dialog, so the viewer
                        // leaves immediately.
                        setFinish();
                    } else if (type == 4) {
                        try {
                            String title = intent.getStringExtra("message");
                            // No null check on controlFragment here; the surrounding try absorbs a
                            // failure while the control page does not exist yet.
                            controlFragment.setViewerUVCount(title);
                        } catch (Exception e) {

                        }
                    } else if (type == 5) {
                        try {
                            String chattingOff = intent.getStringExtra("message");
                            if (controlFragment != null)
                                controlFragment.setChattigOff(Integer.parseInt(chattingOff));
                        } catch (Exception e) {
                            ErrorLogger.INSTANCE.error(getClass().getSimpleName(), e);
                        }
                    } else if (type == 6) {
                        try {
                            String chattingOff = intent.getStringExtra("message");
                            if (controlFragment != null)
                                controlFragment.setChattigOffUser(Integer.parseInt(chattingOff));
                        } catch (Exception e) {
                            ErrorLogger.INSTANCE.error(getClass().getSimpleName(), e);
                        }
                    }
                }
            }
        }
    };

    /**
     * Posted 7000 ms after each ready state when the viewer is not the broadcaster. It shows one
     * popup with the broadcaster's display name, only if the broadcaster is not a friend and a
     * profile row for that uid is found through DBManager; any exception is absorbed.
     */
    private Runnable profileRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (!CommonUtils.isMyFriend(liveInfo.getUid()) && canShowProfile) {
                    DBManager   db          = DBManager.createInstnace(VideoExoViewActivity2.this);
                    ProfileInfo profileInfo = db.getProfileInfo(liveInfo.getUid());
                    if (profileInfo != null) {
                        canShowProfile = false;

                        // Popup config: animation 700, display 3000, the broadcaster's uid and
                        // image path, and not marked as a friend.
                        com.notice.popup.view.core.NotificationConfig cfg = new com.notice.popup.view.core.NotificationConfig.Builder().setAnimDuration(700).setDispalyDuration(3000).setProfileUid(liveInfo.getUid()).setProfileFriend(false).setProfileImgPath(liveInfo.getImgPath()).build();
                        com.notice.popup.view.core.NotificationView   dd  = com.notice.popup.view.core.NotificationView.build(VideoExoViewActivity2.this, profileInfo.getDisplayName(), NotificationEffect.jelly, cfg);

                        // Both click callbacks are empty, so tapping the popup's image or text
                        // does nothing.
                        dd.setOnClickListener(new com.notice.popup.view.core.NotificationView.OnNotificationClickListener() {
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
        }
    };
    /**
     * Registered for two actions. The popup-service init action moves the user to the home screen
     * and hands the stream to PopupExoService; any connectivity change checks for an active
     * network and, if none, offers only a dialog that finishes playback.
     */
    private       BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(PopupExoService.PopupExoServiceInit)) {
                if (liveInfo != null) {
                    try {

                        // Starting the home activity puts this screen in the background, which
                        // triggers onStop and the player teardown for live streams.
                        Intent startMain = new Intent(Intent.ACTION_MAIN);
                        startMain.addCategory(Intent.CATEGORY_HOME);
                        startActivity(startMain);

                        // After 100 ms the current LiveInfo and URL go out in a broadcast
                        // restricted by setPackage to this app's package, so only its own
                        // receivers get them.
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent setDataIntent = new Intent(PopupExoService.PopupExoServiceSetData);
                                setDataIntent.setPackage(getPackageName());
                                setDataIntent.putExtra("LiveInfo", liveInfo);
                                setDataIntent.putExtra("url", videoUrl);
                                sendBroadcast(setDataIntent);
                            }
                        }, 100);


                    } catch (Exception e) {
                    }
                }

            } else {
                // CONNECTIVITY_ACTION is a sticky broadcast, so this branch also runs right after
                // registration in onCreate with the current state.
                ConnectivityManager conn        = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo         networkInfo = conn.getActiveNetworkInfo();
                // A null active network means no connection; both OK and cancel finish playback.
                if (networkInfo == null) {
                    ConfirmDialog2.Builder d = new ConfirmDialog2.Builder(VideoExoViewActivity2.this);
                    d.setTitle(R.string.dialog_info);
                    d.setMessage(R.string.mediaplay_play_error_finish);
                    d.setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            setFinish();
                        }
                    });

                    d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            setFinish();
                        }
                    });

                    d.show();
                }
            }

        }
    };

    /**
     * Last time text sent to the control page; the poll compares against it to avoid resending the
     * same text.
     */
    String lastSeekText = "";
    /**
     * Playback maximum read in setReady for VOD; while 0 the end-of-video check in the poll never
     * fires.
     */
    long   maxTime      = 0;
    /**
     * Set once the finish dialog has been shown, so the 100 ms poll does not stack more dialogs.
     */
    private boolean vodFinishShown = false;
    /**
     * Orientation last applied in onConfigurationChanged, starting as portrait.
     */
    public int mCurOrientation = Configuration.ORIENTATION_PORTRAIT;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();

        setContentView(R.layout.video_exo_ui2);
        ((PlupApplication) getApplication()).sendTracker(getClass().getSimpleName());
        boolean isScreenBlock = false;
        try {
            // Admins skip FLAG_SECURE; if the user info is missing, the exception leaves
            // isScreenBlock false so the secure flag is applied.
            if (MainActivity.mUserInfo.isAdmin()) isScreenBlock = true;
        } catch (Exception e) {
        }

        if (!isScreenBlock) {
            // FLAG_SECURE stops screenshots and display on non-secure outputs for this window.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }

        // On a positive root check the screen shows a toast and leaves through setFinish before
        // any player or receiver is set up.
        if (CommonUtils.getRootingCheck(this)) {
            Toast.makeText(this, "rooting err", Toast.LENGTH_LONG).show();
            setFinish();
            return;
        }

        // Options shared by the thumbnail loads: memory and disk cache, EXIF orientation, and
        // RGB_565 bitmaps at two bytes per pixel.
        displayOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

        // Hardware volume keys adjust the music stream, the one the video and the shutter sound
        // use.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        mLiveRoomInTime = CommonUtils.getServerTimestamp();

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "VideoExoViewActivity2");
        // Acquired without a timeout; onPause releases it and nulls the field so onResume knows to
        // acquire a new one.
        wakeLock.acquire();

        MainActivity.setFakeView(true);

        payAnimator = new PaymentAnimationThread(this);

        captureView = (View) findViewById(R.id.view_capture);

        progressLayout = (RelativeLayout) findViewById(R.id.layout_progress);

        isProfile = getIntent().getBooleanExtra("isProfile", false);
        thumbnailView = (ImageView) findViewById(R.id.iv_progress_thumbnail);

        private_roomin = getIntent().getBooleanExtra("private_roomin", false);
        isVod = getIntent().getBooleanExtra("is_vod", false);
        // In either mode the capture image, when its path is non-empty, is shown as a placeholder
        // until setReady hides it on the first ready state.
        liveInfo = getIntent().getParcelableExtra("liveinfo");
        if (!isVod) {
            if (liveInfo != null && !TextUtils.isEmpty(liveInfo.getCapturePath())) {
                ImageLoader.getInstance().displayImage(liveInfo.getCapturePath(), thumbnailView, displayOptions);
            }
        } else {
            if (liveInfo != null && !TextUtils.isEmpty(liveInfo.getCapturePath())) {
                ImageLoader.getInstance().displayImage(liveInfo.getCapturePath(), thumbnailView, displayOptions);
            }
        }

        videoUrl = getIntent().getStringExtra("url");

        if (TextUtils.isEmpty(videoUrl)) {
            Toast.makeText(this, R.string.video_view_err, Toast.LENGTH_SHORT).show();
            setFinish();
            return;
        }
        // Read after the thumbnail and before setupViewPager, which copies this value into the
        // page arguments.
        isInit = getIntent().getBooleanExtra("isinit", true);
        // Only builds the view; the URL is loaded later by the delayed runnable in onStart.
        initVideoView();

        // Looked up before setupViewPager because getItem hands this view to the control page.
        bufferingText = (TextView) findViewById(R.id.tv_buffering);
        setupViewPager(videoUrl, liveInfo);

        // The same receiver is registered under two filters so it receives both actions; one
        // unregisterReceiver call in onDestroy removes both registrations.
        LocalBroadcastManager.getInstance(this).
                registerReceiver(liveReceiver,
                        new IntentFilter("tv.pandora.plup.ACTION_LIVE_UPDATE"));
        LocalBroadcastManager.getInstance(this).
                registerReceiver(liveReceiver,
                        new IntentFilter("tv.pandora.plup.ACTION_BILLING_COMPLETE"));

        // networkReceiver gets a second registration below for the popup-service action; the try
        // keeps a failure there from aborting onCreate.
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkReceiver, filter);

        try {
            filter = new IntentFilter(PopupExoService.PopupExoServiceInit);
            registerReceiver(networkReceiver, filter);
        } catch (Exception e) {

        }

        if (isVod) {
            // Each VOD view pushes a new child under addVodViewCount holding the broadcast start
            // time and broadcaster uid.
            Firebase       fb   = new Firebase(PlupConfig.FIREBASE_URL).child("addVodViewCount").push();
            HashMap<String, Object>        data = new HashMap<String, Object>();
            data.put("startTime", liveInfo.getStartTime());
            data.put("uid", liveInfo.getUid());
            fb.setValue(data);
        }

    }

    /**
     * Creates a fresh player view filling layout_videoview and attaches the callback that drives
     * the overlay, the poll and the dialogs. It does not load a URL; callers follow with
     * setVideoURI_TEST or rely on onStart.
     */
    private void initVideoView() {
        mVideoView = new ExoTextureVideoView(this);
        mVideoView.setExoVideoIsRotation(MainActivity.mIsRotateView);
        RelativeLayout root = (RelativeLayout) findViewById(R.id.layout_videoview);
        root.addView(mVideoView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mVideoView.setCallBack(new ExoTextureVideoView.VideoCallback() {

            @Override
            public void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio) {

            }

            @Override
            public void setBuffering() {
                try {
                    mainHandler.removeCallbacks(hideBufferingRunnable);
                } catch (Exception e) {
                    ErrorLogger.INSTANCE.error(getClass().getSimpleName(), e);
                }
                progressLayout.setVisibility(View.VISIBLE);
                controlFragment.setVideoBuffering(true, isInit);
            }

            @Override
            public void setReady() {
                try {
                    mainHandler.removeCallbacks(hideBufferingRunnable);
                } catch (Exception e) {
                }

                progressLayout.setVisibility(View.GONE);
                controlFragment.setVideoBuffering(false, isInit);
                if (isInit) {
                    thumbnailView.setVisibility(View.GONE);
                }

                isInit = false;

                // Compares the signed-in uid with the broadcaster's so the broadcaster never gets
                // their own profile popup; liveInfo must be non-null here.
                if (!CommonUtils.getAuthUid(VideoExoViewActivity2.this).equals(liveInfo.getUid())) {
                    mainHandler.postDelayed(profileRunnable, 7000);
                }

                // VOD only: the seek range and maxTime come from the player once it is ready,
                // which arms the end check in the poll.
                if (controlFragment != null && isVod)
                    try {
                        controlFragment.setSeekMax((int) mVideoView.getMaxTime());
                        maxTime = mVideoView.getMaxTime();

                    } catch (Exception e) {
                    }

                if (isVod && controlFragment != null)
                    try {
                        controlFragment.setSeekVisible();
                    } catch (Exception e) {
                    }
            }

            @Override
            public void setEnd() {

                if (isVod) {
                    setFinish();
                }
            }

            @Override
            public void setErr() {
                try {
                    ConfirmDialog2.Builder d = new ConfirmDialog2.Builder(VideoExoViewActivity2.this);
                    d.setTitle(R.string.dialog_info);
                    d.setMessage(getString(R.string.mediaplay_play_error_finish));
                    d.setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            setFinish();
                        }
                    });

                    d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            setFinish();
                        }
                    });

                    d.show();
                } catch (Exception e) {

                }
            }

            @Override
            public void setPreparing() {
                progressHandler.removeMessages(0);
                progressHandler.sendEmptyMessageDelayed(0, 100);
            }

            @Override
            public void setIDLE() {
                ConfirmDialog2.Builder d = new ConfirmDialog2.Builder(VideoExoViewActivity2.this);
                d.setTitle(R.string.dialog_info);
                d.setMessage(getString(R.string.mediaplay_play_error_finish));

                d.setMessage("+" + getString(R.string.mediaplay_play_error_finish));
                d.setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        setFinish();
                    }
                });

                d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        setFinish();
                    }
                });

                d.show();
            }

            @Override
            public void set404() {
                if (!isVod) {

                    if (mVideoView != null) {
                        try {
                            mVideoView.onDestroy();
                        } catch (Exception e) {

                        }
                        try {
                            ((ViewManager) mVideoView.getParent()).removeView(mVideoView);
                        } catch (Exception e) {
                        }
                        mVideoView = null;
                    }
                    initVideoView();

                    if (progressLayout != null)
                        progressLayout.setVisibility(View.VISIBLE);
                    if (mVideoView != null) {
                        mVideoView.setVideoURI_TEST(Uri.parse(videoUrl));
                        mVideoView.requestFocus();
                    }

                }
            }

        });
    }

    /**
     * Same rebuild as the 404 path but in both modes; the rotation receiver calls it for the
     * replace action.
     */
    public void setVideoViewReplace() {
        if (mVideoView != null) {
            try {
                mVideoView.onDestroy();
            } catch (Exception e) {

            }
            try {
                ((ViewManager) mVideoView.getParent()).removeView(mVideoView);
            } catch (Exception e) {
            }
            mVideoView = null;
        }
        initVideoView();

        if (progressLayout != null)
            progressLayout.setVisibility(View.VISIBLE);
        if (mVideoView != null) {
            mVideoView.setVideoURI_TEST(Uri.parse(videoUrl));
            mVideoView.requestFocus();
        }
    }

    @Override
    public void onBackPressed() {
        if (controlFragment != null && controlFragment.isActivityPayItemFinish()) {
            return;
        }

        if (controlFragment != null && controlFragment.onBackButtonPressed())
            return;

        handleBackPress();
    }

    /**
     * Exit needs two presses within 2000 ms. Example: a press at 10000 shows the toast and stores
     * 10000; one at 11500 gives 1500 and finishes; one at 12500 instead gives 2500, shows the
     * toast again and restarts the window.
     */
    private void handleBackPress() {
        long now = System.currentTimeMillis();
        if (now - lastBackTime < 2000) {
            setFinish();
        } else {
            lastBackTime = now;
            Toast.makeText(this, R.string.mediaplay_finish_confirm, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Stops and destroys the player first, which also ends the progress poll, then releases the
     * animator and the control page's listeners and navigates to ProfileInfoActivity or
     * MainActivity. It never calls finish(); with CLEAR_TOP this screen closes only when the
     * target is already below it in the task.
     */
    public void setFinish() {
        if (mVideoView != null) {
            mVideoView.onPause();
            mVideoView.onDestroy();
            mVideoView = null;
        }

        isActive = false;

        if (payAnimator != null)
            payAnimator.Destory();
        if (controlFragment != null)
            controlFragment.removeBroadcastListener();

        // endUserIn runs on both paths before navigation; finish() calls it again if the activity
        // is finished later.
        if (isProfile) {
            endUserIn();
            Intent intent = new Intent(this, ProfileInfoActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        } else {
            endUserIn();
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("videoview", true);
            startActivity(intent);
        }

        // Unregistering and nulling here means the identical step in onDestroy is skipped.
        try {
            if (rotationReceiver != null) unregisterReceiver(rotationReceiver);
        } catch (Exception e) {

        }

        if (rotationReceiver != null) {
            rotationReceiver = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
        AppEventsLogger.deactivateApp(this);

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "VideoExoViewActivity2");
            wakeLock.acquire();
        }

        // Coming back to the front tells PopupExoService to end, so the popup player and this
        // screen are not both active.
        PopupExoService.PopupExoServiceEnd(this);
        AppEventsLogger.activateApp(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (progressLayout != null)
                    progressLayout.setVisibility(View.VISIBLE);
                if (mVideoView != null) {
                    mVideoView.setVideoURI_TEST(Uri.parse(videoUrl));
                    mVideoView.requestFocus();
                }
                try {
                    registerReceiver(rotationReceiver, new IntentFilter(ExoTextureVideoView.ExoVideoRotation));
                } catch (Exception e) {

                }
                try {
                    registerReceiver(rotationReceiver, new IntentFilter(ExoTextureVideoView.ExoVideoVideoViewReplace));
                } catch (Exception e) {

                }

            }
        }, 100);

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (!isVod) {
            initVideoView();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();

        if (mVideoView != null) {
            mVideoView.onPause();

            if (!isVod) {
                mVideoView.onDestroy();
                ((ViewManager) mVideoView.getParent()).removeView(mVideoView);
                mVideoView = null;
            }

        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        try {
            if (rotationReceiver != null) unregisterReceiver(rotationReceiver);
        } catch (Exception e) {
        }

        try {
            if (rotationReceiver != null) rotationReceiver = null;

            unregisterReceiver(networkReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(liveReceiver);

            mainHandler.removeCallbacks(profileRunnable);
            progressHandler.removeMessages(0);

            if (mVideoView != null) {
                mVideoView.onDestroy();
                mVideoView = null;
            }

            if (shutterSound != null)
                shutterSound.release();

            if (liveInfo != null) {
                // The end event records the broadcast key, the viewer's uid and the current
                // network state, tagged end:vod or end:live.
                if (isVod) {
                    ((PlupApplication) getApplication()).generateEvent("broadcast", "end:vod", String.format("BrId:%s ,Uid:%s ,NState:%s", liveInfo.getKey(), CommonUtils.getAuthUid(this), CommonUtils.getActiveNetworkInfo(this)));
                } else {
                    ((PlupApplication) getApplication()).generateEvent("broadcast", "end:live", String.format("BrId:%s ,Uid:%s ,NState:%s", liveInfo.getKey(), CommonUtils.getAuthUid(this), CommonUtils.getActiveNetworkInfo(this)));
                }

            }

        } catch (Exception e) {
            ErrorLogger.INSTANCE.error(getClass().getSimpleName(), e);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_finish:
                setFinish();
                break;
            default:
                break;
        }

    }

    private void setupViewPager(String url, LiveInfo liveInfo) {
        String uid = liveInfo.getUid();
        if (TextUtils.isEmpty(uid) && url != null) {
            String splits[] = url.split("/");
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
        args.putParcelable("liveinfo", liveInfo);
        args.putBoolean("isinit", isInit);

        args.putBoolean("is_restart", getIntent().getBooleanExtra("is_restart", false));
        args.putBoolean("mIsFirstChatSend", getIntent().getBooleanExtra("mIsFirstChatSend", false));
        // this.liveInfo is the same object passed in from onCreate.
        args.putString("chat_vod_path_read", this.liveInfo.getChatPath());

        viewPager = (CustomViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(new VideoPagerAdapter(getSupportFragmentManager(), args));

        // A limit of 2 keeps both pages in memory, so the control page is not destroyed when the
        // hidden menu is shown.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setCurrentItem(1);


        final ImageView iv_return = (ImageView) findViewById(R.id.iv_return);
        // The return button brings the control page back.
        iv_return.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(1);
            }
        });

            // The return button shows only on page 0, hides as soon as a drag starts and reappears
            // if the settling page is 0.
            viewPager.addOnPageChangeListener(new OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    if (position == 0) {
                        iv_return.setVisibility(View.VISIBLE);
                    } else {
                        iv_return.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                        iv_return.setVisibility(View.GONE);
                    } else if (state == ViewPager.SCROLL_STATE_SETTLING) {
                        int position = viewPager.getCurrentItem();
                        if (position == 0) {
                            iv_return.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });


    }

    /**
     * Shows the control page when visible, otherwise switches to the first page.
     *
     * @param visibility View visibility constant
     */
    public void setAllMenuVisibility(int visibility) {
        if (viewPager != null) {
            if (visibility == View.VISIBLE) {
                viewPager.setCurrentItem(1);
            } else {
                viewPager.setCurrentItem(0);
            }
        }
    }

    /**
     * Requires a non-null mVideoView.
     */
    public void videoInvalidate() {
        mVideoView.invalidate();
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        if (request == ACTIVIRY_RESULT_BUILING && result == Activity.RESULT_OK) {
            if (controlFragment != null)
                controlFragment.setMyPaymentStarCountViewReple();
            for (PaymentStarStyle item : MainActivity.mPaymentStarStyle) {
                if (item.getChattype() == MainActivity.mMyCurPayStarStyle) {
                    selectedStarImage = item.getVideo_seleted_img();
                    findViewById(R.id.layout_star_seleted_type_other).setVisibility(View.VISIBLE);
                    findViewById(R.id.line_star_seleted_type_other).setVisibility(View.VISIBLE);

                }
            }
        }

        if (request == starRequestCode && result == Activity.RESULT_OK && data != null) {
            // A null or empty id changes nothing; "0" resets the point type; "1" sets type 1 and
            // style 2.
            if (data.getStringExtra("id") == null || "".equals(data.getStringExtra("id"))) {
            } else if ("0".equals(data.getStringExtra("id"))) {
                mStarPointType = 0;
            } else if ("1".equals(data.getStringExtra("id"))) {
                mStarPointType = 1;
                MainActivity.mMyCurPayStarStyle_video = 2;
            } else if ("star".equals(data.getStringExtra("type"))) {//STAR
                for (PaymentStarStyle item : MainActivity.mPaymentStarStyle) {
                    if (data.getStringExtra("id").equals(item.getChattype() + "")) {
                        mStarPointType = item.getPoint();
                        MainActivity.mMyCurPayStarStyle_video = item.getChattype();
                    }
                }
            } else {

                for (PaymentItemType item : MainActivity.mPaymentItemType) {
                    if (data.getStringExtra("id").equals(item.getId())) {
                        mStarPointType = (int) item.getPoint();
                        MainActivity.mMyCurPayStarStyle_video = item.getChattype();
                    }
                }
            }
        }
        if (request == ACTIVIRY_RESULT_REPORT && result == Activity.RESULT_OK) {
            // For a report result data must be non-null, since it is read without a check.
            if (controlFragment != null)
                controlFragment.setReportEnable(data.getBooleanExtra("isReport", false));
        }

    }

    /**
     * Resets the point type to the default star item.
     */
    public void setDefaultStarItem() {
        mStarPointType = 0;
    }

    public void setPayStarAnimationOn(PaymentItemType item) {
        // payAnimator is created in onCreate, so this must not run before it.
        payAnimator.addAnimations(item);
    }

    @Override
    public void finish() {
        endUserIn();
        super.finish();
    }

    private void endUserIn() {
        if (controlFragment != null)
            controlFragment.finishUserIn();
    }

    /**
     * Two fixed pages: 0 is HiddenMenuFragment and 1 is ChatFragment2 with the shared arguments.
     * FragmentPagerAdapter calls getItem only when the FragmentManager holds no fragment for a
     * position, so controlFragment is set only when page 1 is created here.
     */
    class VideoPagerAdapter extends FragmentPagerAdapter {
        private final SparseArray<Fragment> fragments = new SparseArray<Fragment>();
        private Bundle args = null;

        public VideoPagerAdapter(FragmentManager fm, Bundle args) {
            super(fm);
            this.args = args;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The fragment returned here may be a reused one rather than one from getItem; the
            // sparse array keeps a reference per live position.
            Fragment createdFragment = (Fragment) super.instantiateItem(container, position);
            // save the appropriate reference depending on position
            fragments.put(position, createdFragment);
            return createdFragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            fragments.remove(position);
            super.destroyItem(container, position, object);
        }

        @Override
        public Fragment getItem(int position) {

            Fragment f = null;

            switch (position) {
                case 0:
                    f = new HiddenMenuFragment();
                    break;
                case 1:// 컨트롤러
                    f = new ChatFragment2();

                    try {
                        // A broadcast key starting with "P" switches the page to its private mode;
                        // a null liveInfo or key throws and is absorbed.
                        if (liveInfo.getKey().startsWith("P") && f != null)
                            ((ChatFragment2) f).setBroadCastPrivate();
                    } catch (Exception e) {

                    }
                    f.setArguments(args);
                    ((ChatFragment2) f).setBufferingTv(bufferingText);

                    controlFragment = ((ChatFragment2) f);
                    break;
            }

            return f;
        }

    }

    /**
     * Forwards the layout height to the player only when a view exists.
     */
    public void setVideoSize3(int mPreLayoutHeight) {
        if (mVideoView != null)
            ((ExoTextureVideoView) mVideoView).setVideoSize3(mPreLayoutHeight);
    }

    public String getCaptureImage() {

        captureView.setVisibility(View.VISIBLE);
        AlphaAnimation ani = new AlphaAnimation(1, 0);
        ani.setDuration(300);
        ani.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                captureView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                captureView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        captureView.setAnimation(ani);
        ani.start();

        if (shutterSound == null) {
            shutterSound = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
            shutterSoundId = shutterSound.load(this, R.raw.shutter, 1);
        }
        shutterSound.play(shutterSoundId, 1, 1, 0, 0, 1);

        return mVideoView.getCapture();
    }

    /**
     * Same shutter and flash as getCaptureImage but returns a bitmap. The raw frame is combined
     * with a snapshot of the root layout by addBroadcastWaterMark; if that throws or yields null,
     * the raw frame is returned.
     */
    public Bitmap getCaptureBitmap() {
        if (shutterSound == null) {
            shutterSound = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
            shutterSoundId = shutterSound.load(this, R.raw.shutter, 1);
        }
        shutterSound.play(shutterSoundId, 1, 1, 0, 0, 1);

        Bitmap       main = null;
        Bitmap       ori  = mVideoView.getCaptureBitmap();
        try {
            Bitmap marker = CommonUtils.viewToBitmap(findViewById(R.id.layout_root_parent));
            main = CommonUtils.addBroadcastWaterMark(ori, marker, this, true);
        } catch (Exception e) {
        }

        if (main == null) {
            main = ori;
        }

        captureView.setVisibility(View.VISIBLE);
        AlphaAnimation ani = new AlphaAnimation(1, 0);
        ani.setDuration(300);
        ani.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                captureView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                captureView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        captureView.setAnimation(ani);
        ani.start();

        return main;
    }

    public void setIsFirstChatSend(boolean isSended) {
        mIsFirstChatSend = isSended;
    }

    public String getBucketName() {
        String bucketname = null;

        try {
            if (videoUrl != null) {
                int index = videoUrl.indexOf("://");
                if (index > -1) {
                    String splits[] = videoUrl.substring(index + 3).split("/");
                    if (splits != null && splits.length > 0) {
                        bucketname = splits[0];
                    }
                }
            }

        } catch (Exception e) {

        }

        return bucketname;
    }

    /**
     * progressLayout must already be set; it is shown while buffering and hidden once ready.
     */
    public boolean isBuffering() {
        return progressLayout.getVisibility() == View.VISIBLE ? true : false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (getWindowManager().getDefaultDisplay().getRotation() == 3) {
                mVideoView.setRotation(90);
            } else {
                mVideoView.setRotation(-90);
            }
        } else {
            mVideoView.setRotation(0);
        }

        mCurOrientation = newConfig.orientation;
        mVideoView.changeOrientation(newConfig.orientation);

        mainHandler.removeCallbacks(orientationRunnable);
        mainHandler.postDelayed(orientationRunnable, 500);
    }

    /**
     * Runs after the last orientation change settles and needs controlFragment to be set.
     */
    Runnable orientationRunnable = new Runnable() {
        @Override
        public void run() {
            controlFragment.setOrien();
        }
    };
}
