/*
 * Hosts the main screen: a three-page pager (live list, feed, my page) under a custom action bar,
 * plus the start-up sequence that gates entry and loads the signed-in user's data from Firebase.
 * onCreate stops on a rooted device or for a blocked user; otherwise it shows a loading dialog and
 * launches IntroActivity for a result. A successful intro result registers the push token, calls
 * loadFirebaseData and replays any deep link from the launch intent. loadFirebaseData reads the
 * version, profile and user nodes and, on the full load, the payment, config, block, notice,
 * block-word and admin nodes, writing results into preferences and public static fields that other
 * screens read. listenUserData keeps a live listener on the user node; its first event fills
 * mUserInfo, dismisses the loading dialog and opens a profile that a deep link deferred.
 */
package tv.pandora.plup.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.appevents.AppEventsLogger;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.login.LoginManager;
import com.firebase.client.AuthData;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.Query;
import com.firebase.client.ValueEventListener;
import com.google.android.gms.iid.InstanceID;
import com.kakao.Session;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import tv.pandora.plup.PlupApplication;
import tv.pandora.plup.PlupConfig;
import tv.pandora.plup.PlupConfig.PlupPreferences;
import tv.pandora.plup.Prograss.LoadingDialog;
import tv.pandora.plup.R;
import tv.pandora.plup.common.CustomViewPager;
import tv.pandora.plup.common.ViewPagerIndicator;
import tv.pandora.plup.common.HttpUtils;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.common.PhoneNumberUtils;
import tv.pandora.plup.common.ConfirmDialog2;
import tv.pandora.plup.common.ErrorLogger;
import tv.pandora.plup.common.BitmapLruCache;
import tv.pandora.plup.common.NoticeDialog;
import tv.pandora.plup.common.ImageUploadTask;
import tv.pandora.plup.common.DataSnapshotParser;
import tv.pandora.plup.common.SocialUserHelper;
import tv.pandora.plup.data.ContactInfo;
import tv.pandora.plup.data.DBManager;
import tv.pandora.plup.data.LiveInfo;
import tv.pandora.plup.data.PaymentItemType;
import tv.pandora.plup.data.PaymentStarStyle;
import tv.pandora.plup.data.ProfileInfo;
import tv.pandora.plup.data.RewardInfo;
import tv.pandora.plup.data.UserInfo;
import tv.pandora.plup.data.VersionInfo;
import tv.pandora.plup.service.GlobalReceiver;
import tv.pandora.plup.service.PopupExoService;
import tv.pandora.plup.service.ScreenService;
import tv.pandora.plup.service.ScreenRecorderManager;
import tv.pandora.plup.ui.chat.StarStoreFragment;
import tv.pandora.plup.ui.chat.FeedFragment;
import tv.pandora.plup.ui.chat.LiveListFragment2;
import tv.pandora.plup.ui.chat.MapFragment;
import tv.pandora.plup.ui.chat.RankingFragment;
import tv.pandora.plup.ui.chat.RankingFragment2;
import tv.pandora.plup.ui.chat.SettingsFragment;

/**
 * Implements View.OnClickListener so one onClick switch serves the action bar icons, the top bar
 * buttons and the list/map switch label. Many fields are public static so fragments and other
 * activities can read the loaded user, payment and config state without a reference to this
 * instance. Those fields outlive a single activity instance within the process.
 */
public class MainActivity extends ActionBarActivity implements View.OnClickListener {

    /**
     * Request codes passed to startActivityForResult. onActivityResult handles REQUEST_INTRO and
     * REQUEST_MAIN_GIFTSHOP itself. Any other code goes to the live list fragment, and
     * FeedFragment.REQUEST_FEED_COMMENT also goes to the feed fragment.
     */
    public static final int REQUEST_INTRO = 1111;
    public static final int REQUEST_BROADCAST = 1112;
    public static final int GALL_RETURN = 1113;
    public static final int CAMERA_RETURN = 1114;
    public static final int CAMERA_FILTER = 1115;
    public static final int CAMERA_SELECT = 1116;
    public static final int SCREEN_CAMERA_FILTER = 1201;
    public static final int CATEGORY_RETURN = 1202;
    public static final int CROP_RETURN = 2213;
    public final int PERMISSION_CHECK = 2305;
    public final int PERMISSION_WINDOW = 2306;
    public final int REQUEST_MAIN_GIFTSHOP = 2401;

    public static final int NOTI_LIVE_HOMING = 9090;

    /**
     * Admin uids, filled from the keys of the admin node during a full load in loadFirebaseData.
     * Keys are appended to the existing list without clearing it first.
     */
    public static ArrayList<String> mAdminList = new ArrayList<String>();

    /**
     * Chat star styles rebuilt from the paymentStarType node on each full load. Each entry's JSON
     * carries its node key under style. getPayStarPoint reads weights from this list and falls
     * back to 1 while it is empty.
     */
    public static ArrayList<PaymentStarStyle> mPaymentStarStyle = new ArrayList<PaymentStarStyle>();
    /**
     * Chat type of the user's current paid star style. The MypaymentStarType listener sets it from
     * chattype while dateend is later than the device clock, and resets it to 2 otherwise, so 2
     * acts as the default style.
     */
    public static long mMyCurPayStarStyle = 2;
    public static int mMyCurPayStarStyleMinusPoint = 1;
    public static long mMyCurPayStarStyle_video = 2;
    /**
     * Item types rebuilt from the paymentItemType node. getPayStarItemPoint looks up weights here,
     * and each entry's webp_v image is prefetched into the image disk cache when the list loads.
     */
    public static ArrayList<PaymentItemType> mPaymentItemType = new ArrayList<PaymentItemType>();

    public static final boolean isLiveBackMode = false;
    /**
     * Becomes true once the paymentItemType read has ended, whether it produced entries, failed to
     * parse or was cancelled. Readers can therefore tell that the load is over, not that it
     * succeeded.
     */
    public static boolean isLoadingPayItemList = false;
    public static String mGPUinfo = "";
    public static String mGPUinfoRender = "";

    /**
     * Becomes true in listenUserData on the first user-node event or on its cancellation, at the
     * same moment the loading dialog is dismissed.
     */
    public static boolean isLoadingEnd = false;
    /**
     * HLS segment length in seconds. loadVersionInfo replaces it with the stored ts file duration
     * only when that duration is greater than 1, so a server value of 0 or 1 leaves the current
     * value.
     */
    public static int hlsSegmentDurationSec = 1;
    /**
     * Background animation maps. mLiveBackground01 comes from the user node in listenUserData, and
     * mLiveBackground02 comes from the Version/android node in loadVersionInfo.
     */
    public static HashMap<String, String> mLiveBackground01 = new HashMap<String, String>();
    public static HashMap<String, String> mLiveBackground02 = new HashMap<String, String>();
    /**
     * Copied from the version node's isRotateView; it stays 0 until loadVersionInfo reads a value.
     */
    public static int mIsRotateView = 0;
    public static int mDebugBitrate = -1;

    private TextView topTitle;
    private ImageView logoButton;
    private ImageView starButton;
    private ImageView settingButton;
    private ImageView leftListButton;
    private ImageView leftStarButton;

    /**
     * Page fragments published by MainPagerAdapter.getItem so static methods such as isLiveUser,
     * startLiveByUid and changeCountry can reach them. They stay null until the pager creates the
     * page, so each use checks for null first.
     */
    private static LiveListFragment2 liveListFragment;
    private static RankingFragment rankingFragment;
    private static RankingFragment2 myPageFragment;
    private static FeedFragment feedFragment;

    public static SettingsFragment mSettingFragment;
    /**
     * Overlay view found in onCreate. onResume hides it, and setFakeView lets other code show or
     * hide it.
     */
    public static View v_onpause;

    /**
     * Sign-in result read by logout, which signs out of Firebase and, for the facebook provider,
     * out of the Facebook SDK before clearing it.
     */
    public static AuthData mAuthData;
    /**
     * Time of the last back press that showed the exit toast; handleBackPress measures the next
     * press against it.
     */
    private long lastBackPressTime;

    /**
     * Latest device location, first taken from the network provider's last known fix and then from
     * location updates while the activity is resumed.
     */
    public static Location mMyLocation;
    /**
     * References to the liveViewerList and live nodes under the auth database URL; deep links look
     * up live/<uid> through mFirebaseRef.
     */
    public static Firebase mFbLiveViewerList;
    public static Firebase mFirebaseRef;
    /**
     * Deep-link target held between handleDeepLink and kakaoHandler. kakaoLiveInfo holds an entry
     * resolved from the live node, and kakaoUid holds a raw uid passed on without a lookup.
     */
    private LiveInfo kakaoLiveInfo;
    private String kakaoUid;
    /**
     * Transparent spinner shown while a live deep link resolves. kakaoHandler dismisses it, and so
     * do the lookup callbacks when they stop early.
     */
    private Dialog loadingDialog;

    private LocationManager locationManager;

    /**
     * Dialog last shown by checkAppVersion. An optional-update dialog is not stacked on one that
     * is still showing, and showRecFriendPopup waits while it is showing.
     */
    private ConfirmDialog2 updateDialog;

    private ImageView actionBarFeedButton;
    private ImageView tiaraButton;
    /**
     * Profile deep link deferred until the user node has loaded. listenUserData opens
     * ProfileInfoActivity with these values and then clears both.
     */
    private String pendingProfileUid;
    private String pendingFeedKey;


    private final boolean defaultEnabled = true;
    /**
     * Delay between CurVisitor writes made by visitorPingTask: 30,000 ms, so an active visitor's
     * timestamp is refreshed twice a minute.
     */
    private final long pingIntervalMs = 30000L;

    /**
     * Created on the main thread along with the activity, so posted runnables run on the UI
     * thread. The network-check thread uses it to show its dialog, and visitorPingTask reschedules
     * itself through it.
     */
    private Handler handler = new Handler();

    /**
     * Delivers a deep-link target to the live list once the list can take it. While the live list
     * fragment or mUserInfo is still missing, the message is sent again after 300 ms, so delivery
     * waits until both exist. A what of 0 means kakaoLiveInfo was resolved from the live node; any
     * other value passes kakaoUid unresolved.
     */
    private Handler kakaoHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (liveListFragment != null && MainActivity.mUserInfo != null) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                // 카카오톡 광고 아니면
                if (msg.what == 0) {
                    liveListFragment.startKakaoResponse(kakaoLiveInfo);
                } else {
                    // 카카오톡 광고
                    liveListFragment.startKakaoResponse(kakaoUid);
                }
            } else {
                // Re-queues the same message; this loop ends only when both conditions above hold.
                sendEmptyMessageDelayed(msg.what, 300);
            }
        }
    };

    public static UserInfo mUserInfo;
    public static ProfileInfo mProfileInfo;
    public static Drawable mSelectImgDrawable;

    /**
     * Receives the network-provider fixes requested in startLocationUpdates. Each fix replaces
     * mMyLocation and, when the map page exists, calls its setmMyLocationInit.
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location arg0) {
            mMyLocation = arg0;
            if (mapFragment != null) {
                mapFragment.setmMyLocationInit();
            }
        }

        @Override
        public void onProviderDisabled(String arg0) {

        }

        @Override
        public void onProviderEnabled(String arg0) {

        }

        @Override
        public void onStatusChanged(String arg0, int arg1, Bundle arg2) {

        }
    };

    private LocationListener backupLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location arg0) {
            mMyLocation = arg0;
            mapFragment.setmMyLocationInit();
        }

        @Override
        public void onProviderDisabled(String arg0) {

        }

        @Override
        public void onProviderEnabled(String arg0) {

        }

        @Override
        public void onStatusChanged(String arg0, int arg1, Bundle arg2) {

        }
    };

    /**
     * Server clock offset in milliseconds, read as a double from .info/serverTimeOffset and
     * truncated to long by the cast; for example, 1523.7 becomes 1523.
     */
    public static long mServerTimeOffset = 0L;
    /**
     * Persistent listener handles kept so onDestroy can detach them from serverTimeOffsetRef and
     * userRef.
     */
    private Firebase serverTimeOffsetRef;
    private ValueEventListener serverTimeOffsetListener;
    private Firebase userRef;
    private ValueEventListener userListener;
    /**
     * Set by the profile read in loadFirebaseData when the profile node is missing or its display
     * name is empty or "UnKnown". checkPhoneNumberRewards runs its inviter-reward lookup only
     * while this is true.
     */
    private boolean needsProfileSetup;
    private TextView switchText;

    /**
     * Modes for the tv_switch label. List mode shows page 0, map mode shows page 1, and viewMode
     * records which one is active.
     */
    private final int listMode = 0;
    private final int mapMode = 1;
    private int viewMode = 0;
    private MapFragment mapFragment;
    private StarStoreFragment topBarFragment;
    int tabCount = 3;

    private boolean stateFlag = false;

    /**
     * Heartbeat that writes {uid, timeStamp} to CurVisitor/<uid> and reposts itself every
     * pingIntervalMs. removeVisitorRecord cancels it and deletes the node. Errors are swallowed,
     * so one failed write does not stop the next repost.
     */
    Runnable visitorPingTask = new Runnable() {
        @Override
        public void run() {
            try {
                // Drops any queued copy first, so repeated starts leave one pending run instead of
                // several overlapping chains.
                handler.removeCallbacks(visitorPingTask);
            } catch (Exception e) {
            }

            try {
                String uid = CommonUtils.getAuthUid(MainActivity.this);
                // Without a signed-in uid nothing is written, but the task still reposts itself
                // below.
                if (!TextUtils.isEmpty(uid)) {
                    HashMap<String, Object> h = new HashMap<>();
                    h.put("uid", uid);
                    h.put("timeStamp", CommonUtils.getServerTimestamp());
                    Firebase firebase = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("CurVisitor").child(uid);
                    firebase.setValue(h);
                }
            } catch (Exception e) {
            }

            if(handler != null && visitorPingTask != null) {
                handler.postDelayed(this, pingIntervalMs);
            }
        }
    };

    /**
     * Runs the start-up gates in order: rooted device, permanent block, then a background network
     * check and the server time offset listener, then the time-limited block. A gate that fails
     * returns before the loading dialog, the intro launch and the pager set-up, so the rest of the
     * screen is never built in those cases. The dialogs those gates show offer only ways to
     * finish.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();
        setContentView(R.layout.main_ui);
        ((PlupApplication) getApplication()).sendTracker(getClass().getSimpleName());

        PlupApplication applicationClass = (PlupApplication) getApplication();
        applicationClass.initializeApplication(MainActivity.this);

        // hostActivity is read by the screen-recording exit button, by the broadcast in
        // listenUserData and by showFriendPhoneNumberPopup.
        hostActivity = this;

        // Rooting check
        if (CommonUtils.getRootingCheck(MainActivity.this)) {
            ConfirmDialog2.Builder d = new ConfirmDialog2.Builder(MainActivity.this);
            d.setTitle(R.string.dialog_info);
            d.setMessage(R.string.rooting_err_msg);
            d.setPositiveButton(R.string.dialog_btn_finish, new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            d.setNegativeButton(R.string.dialog_btn_cancel, new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            d.setOnCancelListener(new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    finish();
                }
            });
            d.show();
            return;
        }

        // 사용자 차단
        if (PlupPreferences.getIsMeBlockUser(MainActivity.this)) {
            ConfirmDialog2.Builder d = new ConfirmDialog2.Builder(MainActivity.this);
            d.setTitle(R.string.dialog_info);
            d.setMessage(PlupPreferences.getIsMeBlockUserDesc(MainActivity.this));
            d.setPositiveButton(R.string.dialog_btn_finish, new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            d.setNegativeButton(R.string.dialog_btn_cancel, new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            d.setOnCancelListener(new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    finish();
                }
            });
            d.show();
            return;
        }

        // Network probe on a worker thread, so the blocking GET stays off the UI thread. An empty
        // response body is treated as no network, and a dialog is posted back through handler; its
        // finish button calls exitApp.
        new Thread() {
            public void run() {
                String result = HttpUtils.SimpleGet(PlupConfig.NETWORK_CHECK_URL, null, null, "utf-8");
                if ("".equals(result.trim())) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ConfirmDialog2.Builder d = new ConfirmDialog2.Builder(MainActivity.this);
                            d.setTitle(R.string.dialog_info);
                            d.setMessage(R.string.network_error);
                            d.setPositiveButton(R.string.dialog_btn_ok, new OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                            d.setPositiveButton(R.string.dialog_btn_finish, new OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    exitApp();
                                }
                            });
                            d.show();
                        }
                    });
                }
            }
        }.start();

        // Persistent listener. Each offset update stores mServerTimeOffset and re-runs
        // showBlockDialog, and a cancelled listen also runs showBlockDialog. A time-limited block
        // that stops set-up below therefore still gets its dialog once this callback fires.
        serverTimeOffsetRef = new Firebase(PlupConfig.FIREBASE_URL + "/.info/serverTimeOffset");
        serverTimeOffsetListener = serverTimeOffsetRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                double offset = snapshot.getValue(Double.class);
                mServerTimeOffset = (long) offset;
                // 사용자 차단 기간
                showBlockDialog();
            }

            @Override
            public void onCancelled(FirebaseError error) {
                // 사용자 차단 기간
                showBlockDialog();
            }
        });

        // 사용자 차단 기간
        if (PlupPreferences.getIsMeBlockUserTime(MainActivity.this) > 0 &&
                CommonUtils.getServerTimestamp() < PlupPreferences.getIsMeBlockUserTime(MainActivity.this)) {
            return;
        }

        // Non-cancelable loading dialog; listenUserData dismisses it when the user node first
        // answers or the listen is cancelled.
        progressDialog = new LoadingDialog(this);
        progressDialog.setMessage(getString(R.string.prograss_profile_geting));
        progressDialog.setCancelable(false);
        progressDialog.show();

        v_onpause = findViewById(R.id.v_onpause);

        // IntroActivity runs on top, and its result drives the rest of start-up in
        // onActivityResult. The pager and receivers below are set up in the meantime.
        Intent i = new Intent(this, IntroActivity.class);
        startActivityForResult(i, REQUEST_INTRO);

        switchText = (TextView) findViewById(R.id.tv_switch);
        switchText.setOnClickListener(this);

        mFirebaseRef = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("live");
        mFbLiveViewerList = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("liveViewerList");

        // An offscreen limit of 4 exceeds the three pages, so once created every page stays alive
        // and the static fragment references stay usable.
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
        viewPager = (CustomViewPager) findViewById(R.id.viewpager);
        viewPager.setOffscreenPageLimit(4);
        viewPager.setAdapter(pagerAdapter);
        // Each selected page changes which top bar buttons are visible and which action bar icons
        // look active, and reports the page name to the tracker.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Page 0 (live list) shows the logo and star button; page 1 shows the back-to-list
                // and settings buttons; page 2 shows only the left star button.
                if (position == 0) {
                    topTitle.setText("");
                    logoButton.setVisibility(View.VISIBLE);
                    leftListButton.setVisibility(View.GONE);
                    leftStarButton.setVisibility(View.GONE);
                    starButton.setVisibility(View.VISIBLE);
                    settingButton.setVisibility(View.GONE);
                    ((PlupApplication) getApplication()).sendTracker("LiveListFragment");
                    actionBarFeedButton.setImageResource(R.drawable.btn_actionbar_feed_off);
                    tiaraButton.setImageResource(R.drawable.btn_actionbar_tiara_on);
                } else if (position == 1) {
                    topTitle.setText(R.string.main_top_title_starstore);
                    logoButton.setVisibility(View.GONE);
                    leftListButton.setVisibility(View.VISIBLE);
                    leftStarButton.setVisibility(View.GONE);
                    starButton.setVisibility(View.GONE);
                    settingButton.setVisibility(View.VISIBLE);
                    ((PlupApplication) getApplication()).sendTracker("StarStoreFragment");
                    actionBarFeedButton.setImageResource(R.drawable.btn_actionbar_feed_on);
                    tiaraButton.setImageResource(R.drawable.btn_actionbar_tiara_on);
                } else if (position == 2) {
                    topTitle.setText(R.string.main_top_title_mypage);
                    logoButton.setVisibility(View.GONE);
                    leftListButton.setVisibility(View.GONE);
                    leftStarButton.setVisibility(View.VISIBLE);
                    starButton.setVisibility(View.GONE);
                    settingButton.setVisibility(View.GONE);
                    ((PlupApplication) getApplication()).sendTracker("SettingFragment");
                    actionBarFeedButton.setImageResource(R.drawable.btn_actionbar_feed_off);
                    tiaraButton.setImageResource(R.drawable.btn_actionbar_tiara_off);
                } else if (position == 3) {
                    ((PlupApplication) getApplication()).sendTracker("RankingFragment");
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        topTitle = (TextView) findViewById(R.id.tv_top_title);
        logoButton = (ImageView) findViewById(R.id.iv_logo);
        logoButton.setOnClickListener(this);

        starButton = (ImageView) findViewById(R.id.iv_top_star);
        starButton.setOnClickListener(this);

        settingButton = (ImageView) findViewById(R.id.iv_top_setting);
        settingButton.setOnClickListener(this);

        leftListButton = (ImageView) findViewById(R.id.iv_top_left_list);
        leftListButton.setOnClickListener(this);

        leftStarButton = (ImageView) findViewById(R.id.iv_top_left_star);
        leftStarButton.setOnClickListener(this);

        FrameLayout layout = (FrameLayout) findViewById(R.id.layout_tab);
        final ViewPagerIndicator viewpager_indicator = (ViewPagerIndicator) findViewById(R.id.viewpager_indicator);
        viewpager_indicator.setViewPager(viewPager);

        viewPager.setCurrentItem(0);

        // Reports campaign parameters from the launch intent's data URI, if it carries any.
        trackCampaign(getIntent());

        // A uid saved from an earlier sign-in starts the user-data load now with isUserData true,
        // which skips the config block; the intro result later runs the full load with false.
        if (CommonUtils.getAuthUid(MainActivity.this) != null && !"".equals(CommonUtils.getAuthUid(MainActivity.this))) {
            loadFirebaseData(true);
        }

        // One receiver handles profile log-in and screen-recorder start and stop; onDestroy
        // unregisters it once for all three actions.
        LocalBroadcastManager.getInstance(MainActivity.this).registerReceiver(actionReceiver, new IntentFilter("tv.pandora.plup.ACTION_PROFILE_LOG_IN"));
        LocalBroadcastManager.getInstance(MainActivity.this).registerReceiver(actionReceiver, new IntentFilter(ScreenRecorderManager.ScreenRecorderManagerStarting));
        LocalBroadcastManager.getInstance(MainActivity.this).registerReceiver(actionReceiver, new IntentFilter(ScreenRecorderManager.ScreenRecorderManagerStop));

        // ScreenRecorderManager.getManager() serves as a check here. If it returns, the recording
        // banner is shown with an exit handler and ServiceEndCheck runs; if it throws, the banner
        // is hidden.
        try {
            ScreenRecorderManager.getManager();
            findViewById(R.id.screenrecording).setVisibility(View.VISIBLE);
            findViewById(R.id.screenrecording_exit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ScreenService.ServiceEndResultPopup(hostActivity);
                    } catch (Exception e) {
                        ErrorLogger.INSTANCE.error("errtag", e);
                    }
                }
            });
            ScreenService.ServiceEndCheck(hostActivity);
        } catch (Exception e) {
            ErrorLogger.INSTANCE.error("errtag", e);
            findViewById(R.id.screenrecording).setVisibility(View.GONE);
        }
    }

    /**
     * Shows the finish-only dialog for a time-limited block whose end, in milliseconds, is still
     * ahead of the server timestamp. The message is the end date formatted as yyyy-MM-dd inside
     * block_time_desc, followed by the stored description on a new line. When the block is over or
     * unset, nothing is shown.
     */
    private void showBlockDialog() {
        if (PlupConfig.PlupPreferences.getIsMeBlockUserTime(MainActivity.this) > 0 &&
                CommonUtils.getServerTimestamp() < PlupConfig.PlupPreferences.getIsMeBlockUserTime(MainActivity.this)) {

            String timeMessage = String.format(getString(R.string.block_time_desc),
                    DateFormat.format("yyyy-MM-dd", PlupConfig.PlupPreferences.getIsMeBlockUserTime(MainActivity.this)).toString());

            ConfirmDialog2.Builder d = new ConfirmDialog2.Builder(MainActivity.this);
            d.setTitle(R.string.dialog_info);
            d.setMessage(timeMessage + "\n" + PlupConfig.PlupPreferences.getIsMeBlockUserDesc(MainActivity.this));
            d.setPositiveButton(R.string.dialog_btn_finish, new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            d.setNegativeButton(R.string.dialog_btn_cancel, new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            d.setOnCancelListener(new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    finish();
                }
            });
            d.show();
            return;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Counts returns that carry a true videoview extra. The stored count keeps rising until it
     * reaches 9999, and the review page opens when the count becomes 5 or 15; for example, a
     * stored 4 becomes 5 and opens it. The new intent's deep link is then handled with isNewIntent
     * true.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        try {
            boolean is = intent.getBooleanExtra("videoview", false);
            if (is) {
                long count = PlupConfig.PlupPreferences.getReViewGo(MainActivity.this);
                if (count < 9999) {
                    count++;
                    PlupConfig.PlupPreferences.setReViewGo(MainActivity.this, count);
                    if (count == 5 || count == 15) {
                        Intent i = new Intent(MainActivity.this, ReViewPageActivity.class);
                        startActivity(i);
                    }
                }
            }
        } catch (Exception e) {
            ErrorLogger.INSTANCE.error("errtag", e);
        }
        handleDeepLink(intent, true);
    }

    private MainPagerAdapter pagerAdapter;

    private CustomViewPager viewPager;

    @Override
    protected void onStart() {
        super.onStart();
        // Activity start and stop are reported to Google Analytics so each visit to this screen is
        // tracked as a session.
        com.google.android.gms.analytics.GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        com.google.android.gms.analytics.GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            // Action bar icons select pages 0, 1 and 2. When that page is already showing, they
            // broadcast a scroll-to-top action instead, and each icon also logs a navigation
            // event.
            case R.id.iv_actionbar_logo: {

                int index = viewPager.getCurrentItem();
                if (index != 0) {
                    viewPager.setCurrentItem(0);
                } else {
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("tv.pandora.plup.ACTION_LIVELIST_SCROLL_TOP"));
                }

                ((PlupApplication) getApplication()).generateEvent("event", "click:store", "navigationView");
                viewPager.setCurrentItem(0);
                break;
            }
            case R.id.iv_actionbar_feed: {

                int index = viewPager.getCurrentItem();
                if (index != 1) {
                    viewPager.setCurrentItem(1);
                } else {
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("tv.pandora.plup.ACTION_FEED_MAIN_SCROLL_TOP"));
                }

                ((PlupApplication) getApplication()).generateEvent("event", "click:plup", "navigationView");
                break;
            }
            case R.id.iv_actionbar_tiara: {

                int index = viewPager.getCurrentItem();
                if (index != 2) {
                    viewPager.setCurrentItem(2);
                } else {
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("tv.pandora.plup.ACTION_RANKING_SCROLL_TOP"));
                }

                ((PlupApplication) getApplication()).generateEvent("event", "click:myInfo", "navigationView");
                break;
            }
            // The shop opens only when the stored country is KR; any other country gets a toast
            // and no activity.
            case R.id.iv_actionbar_shop: {
                if (!PlupPreferences.getSettingCountry(this).equals("KR")) {
                    Toast.makeText(MainActivity.this, R.string.shop_buy_country_err, Toast.LENGTH_SHORT).show();
                    break;
                }
                Intent z = new Intent(MainActivity.this, ShopProductActivity.class);
                startActivityForResult(z, REQUEST_MAIN_GIFTSHOP);
                overridePendingTransition(0, 0);
                break;
            }
            case R.id.iv_logo:
                viewPager.setCurrentItem(0);
                break;
            case R.id.iv_top_setting:
                viewPager.setCurrentItem(1);
                break;
            case R.id.iv_top_left_list:
                viewPager.setCurrentItem(0);
                break;
            case R.id.iv_top_left_star:
                viewPager.setCurrentItem(1);
                break;
            // Toggles between the list page and page 1 and relabels the switch; the new label
            // names the mode just switched to.
            case R.id.tv_switch:
                if (viewMode == listMode) {
                    viewPager.setCurrentItem(1);
                    switchText.setText("MAP");
                    viewMode = mapMode;
                } else if (viewMode == mapMode) {
                    viewPager.setCurrentItem(0);
                    switchText.setText("LIST");
                    viewMode = listMode;
                }
                break;
            case R.id.iv_top_star:
                viewPager.setCurrentItem(1);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_INTRO) {
            if (resultCode == RESULT_OK) {
                // Intro succeeded: register the push token, run the full data load, then replay
                // the launch intent's deep link with isNewIntent false. A profile link then opens
                // at once if the user is already loaded, or is deferred otherwise.
                getGcmTokenInBackground("YOUR_GCM_SENDER_ID");
                reloadUserData();

                // 저장된 딥링크 처리
                handleDeepLink(getIntent(), false);
            } else {
                // Leaving the intro without RESULT_OK exits the app.
                exitApp();
            }
        } else if (requestCode == REQUEST_MAIN_GIFTSHOP) {
            // The gift shop returning RESULT_OK starts a broadcast from the live list page, when
            // that page exists.
            if (resultCode == RESULT_OK) {
                if (liveListFragment != null) {
                    ((PlupApplication) getApplication()).generateEvent("event", "click:broadcast", "LiveListFragment");
                    liveListFragment.startBroadCast();
                }
            }
        } else {
            if (liveListFragment != null) {
                liveListFragment.onActivityResult(requestCode, resultCode, data);
            }
            if (feedFragment != null && FeedFragment.REQUEST_FEED_COMMENT == requestCode) {
                feedFragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Detaches both persistent listeners, stops the visitor heartbeat and deletes its node,
     * unregisters the local receiver and sends the badge broadcast before super. The bitmap cache
     * is cleared last.
     */
    @Override
    protected void onDestroy() {
        if (serverTimeOffsetRef != null && serverTimeOffsetListener != null) {
            serverTimeOffsetRef.removeEventListener(serverTimeOffsetListener);
        }
        if (userRef != null && userListener != null) {
            userRef.removeEventListener(userListener);
        }
        removeVisitorRecord();
        try {
            LocalBroadcastManager.getInstance(MainActivity.this).unregisterReceiver(actionReceiver);
        } catch (Exception e) {
            ErrorLogger.INSTANCE.error("errtag", e);
        }

        try {
            Intent intnet = new Intent(GlobalReceiver.badge_replace);
            sendBroadcast(intnet);
        } catch (Exception e) {
            ErrorLogger.INSTANCE.error("errtag", e);
        }

        super.onDestroy();
        BitmapLruCache.getInstance().clear();
    }

    /**
     * Back first closes the live list's floating menu if it is open. On page 2 the my-page
     * fragment decides: the double-press exit runs only when its onBackPressed returns true. Other
     * pages go straight to handleBackPress.
     */
    @Override
    public void onBackPressed() {
        // 리스트 플로팅 버튼  ClosE
        if (liveListFragment == null || !liveListFragment.closeFabMenuButton()) {
            if ((viewPager.getCurrentItem() != 2 || myPageFragment == null || myPageFragment.onBackPressed())) {
                handleBackPress();
            }
        }
    }

    /**
     * Exit needs two presses within 2000 ms. For example, presses at 10,000 and 11,500 ms exit. A
     * second press at 12,500 ms instead shows the toast again and starts a new window from that
     * press.
     */
    private void handleBackPress() {

        long now = System.currentTimeMillis();

        if ((now - lastBackPressTime) < 2000) {
            exitApp();
        } else {
            lastBackPressTime = now;
            Toast.makeText(MainActivity.this, R.string.main_app_finish_confirm, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Finishes the activity. When a screen recorder manager exists, its service end check runs.
     * When getManager throws, the visitor record is removed and the process is killed, so nothing
     * keeps running after exit.
     */
    private void exitApp() {

        finish();
        try {
            ScreenRecorderManager.getManager();
            // 화면카메라방송종료
            ScreenService.ServiceEndCheck(MainActivity.this);
        } catch (Exception e) {
            removeVisitorRecord();
            // 강제 종료
            try {
                ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                am.restartPackage(getPackageName());
                Process.killProcess(Process.myPid());
            } catch (Throwable x) {
            }
        }
    }

    /**
     * Deep links are ignored while a screen recorder manager exists. Otherwise a profile_uid link
     * opens or defers a profile, and a uid link opens a live broadcast or, with vod=true, a
     * recording. Query values are URL-decoded; when decoding throws, for example because the
     * parameter is absent, the raw value is kept and the error is logged.
     */
    private void handleDeepLink(Intent intent, boolean isNewIntent) {
        if (intent != null) {
            Uri uri = intent.getData();
            if (uri != null) {
                boolean is = false;
                try {
                    ScreenRecorderManager.getManager();
                    is = true;
                } catch (Exception e) {
                    ErrorLogger.INSTANCE.error("errtag", e);
                }
                if(!is) {
                    String profile_uid = uri.getQueryParameter("profile_uid");
                    try {
                        profile_uid = URLDecoder.decode(profile_uid, "utf-8");
                    } catch (Exception e) {
                        ErrorLogger.INSTANCE.error("errtag", e);
                        e.printStackTrace();
                    }
                    String feedkey = uri.getQueryParameter("feedkey");
                    try {
                        feedkey = URLDecoder.decode(feedkey, "utf-8");
                    } catch (Exception e) {
                        ErrorLogger.INSTANCE.error("errtag", e);
                        e.printStackTrace();
                    }
                    // A new intent, or a launch intent before mUserInfo exists, stores the target
                    // for listenUserData to open. A profile link with the user already loaded
                    // opens at once and returns before the live and VOD handling.
                    if (profile_uid != null && !TextUtils.isEmpty(profile_uid)) {
                        if (isNewIntent || mUserInfo == null) {
                            pendingProfileUid = profile_uid;
                            if (!TextUtils.isEmpty(feedkey)) {
                                pendingFeedKey = feedkey;
                            }
                        } else {
                            Intent i = new Intent(MainActivity.this, ProfileInfoActivity.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                            i.putExtra("uid", profile_uid);
                            if (!TextUtils.isEmpty(feedkey)) {
                                i.putExtra("feedkey", feedkey);
                            }
                            // profileInfo 올인원에서 받아오기 no network
                            ProfileInfo profileinfo = DBManager.createInstnace(MainActivity.this).getProfileInfo(profile_uid);
                            if (profileinfo != null) {
                                i.putExtra("profileImgPath", profileinfo.getImgPath());
                            }
                            startActivity(i);
                            overridePendingTransition(0, 0);
                            pendingProfileUid = null;
                            pendingFeedKey = null;
                            return;
                        }
                    }

                    String param = uri.getQueryParameter("uid");
                    try {
                        param = URLDecoder.decode(param, "utf-8");
                    } catch (Exception e) {
                        ErrorLogger.INSTANCE.error("errtag", e);
                        e.printStackTrace();
                    }
                    String vod = uri.getQueryParameter("vod");
                    // Boolean.parseBoolean yields true only for "true" in any letter case, so a
                    // missing or different vod value selects the live path.
                    boolean isvod = false;
                    try {
                        isvod = Boolean.parseBoolean(vod);
                    } catch (Exception e) {
                        ErrorLogger.INSTANCE.error("errtag", e);
                    }

                    String uid = param;
                    if (!isvod) {
                        if (!TextUtils.isEmpty(uid)) {
                            loadingDialog = new Dialog(MainActivity.this, R.style.TransDialog);
                            loadingDialog.setContentView(new ProgressBar(MainActivity.this));
                            loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            loadingDialog.show();

                            // A new intent whose uid does not start with "P" skips the lookup and
                            // hands the raw uid to the live list through kakaoHandler with what 1.
                            // Otherwise live/<uid> is read once.
                            if (isNewIntent && !uid.startsWith("P")) {
                                this.kakaoUid = uid;
                                kakaoHandler.sendEmptyMessageDelayed(1, 300);
                            } else {
                                mFirebaseRef.child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                        // With no live entry, or with the signed-in uid in the
                                        // entry's block list, the spinner closes and the
                                        // ended-broadcast dialog offers a subscription instead.
                                        if (dataSnapshot == null || dataSnapshot.getValue() == null) {
                                            if (loadingDialog != null) {
                                                loadingDialog.dismiss();
                                            }
                                            showSubscriberDialog(uid, false);
                                            return;
                                        }
                                        LiveInfo info = DataSnapshotParser.parseLiveInfo(dataSnapshot);
                                        info.setKey(uid);
                                        if (info.getBlockUser() != null && info.getBlockUser().keySet() != null) {
                                            String my_uid = CommonUtils.getAuthUid(MainActivity.this);
                                            if (info.getBlockUser().containsKey(my_uid)) {
                                                if (loadingDialog != null) {
                                                    loadingDialog.dismiss();
                                                }
                                                showSubscriberDialog(uid, false);
                                                return;
                                            }
                                        }

                                        // The resolved entry waits in kakaoLiveInfo; kakaoHandler
                                        // delivers it with what 0 once the live list and user are
                                        // ready.
                                        kakaoLiveInfo = info;
                                        kakaoHandler.sendEmptyMessageDelayed(0, 300);
                                    }

                                    @Override
                                    public void onCancelled(FirebaseError firebaseError) {
                                        if (loadingDialog != null) {
                                            loadingDialog.dismiss();
                                        }
                                    }
                                });
                            }
                        }
                    } else {
                        if (!TextUtils.isEmpty(uid)) {
                            String starttime_str = uri.getQueryParameter("starttime");
                            long starttime = 0;
                            try {
                                starttime = Long.parseLong(starttime_str);
                            } catch (Exception e) {
                                ErrorLogger.INSTANCE.error("errtag", e);
                            }

                            // A VOD link needs a starttime that parses to a positive long. It
                            // names the child under vodHistory2/<uid> that holds the recording;
                            // otherwise nothing happens.
                            if (starttime > 0) {
                                Firebase fb = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("vodHistory2").child(uid).child(starttime_str);
                                fb.addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                        // A missing recording shows the VOD-ended dialog with the
                                        // uid used as given.
                                        if (dataSnapshot == null || dataSnapshot.getValue() == null) {
                                            showSubscriberDialog(uid, true);
                                            return;
                                        }
                                        try {
                                            // Builds a LiveInfo from the recording's fields. The
                                            // opt calls give "", 0 or NaN for missing fields
                                            // instead of throwing, while starttime comes from the
                                            // link itself.
                                            JSONObject obj = (JSONObject) CommonUtils.toJSON((HashMap<String, Object>) dataSnapshot.getValue());
                                            LiveInfo info = new LiveInfo();
                                            info.setChatPath(obj.optString("chatPath"));
                                            info.setDuration(obj.optDouble("duration"));
                                            info.setStartTime(Long.parseLong(starttime_str));
                                            info.setEndTime(obj.optLong("endTime"));
                                            info.setCapturePath(obj.optString("imgPath"));
                                            info.setLat(obj.optDouble("lat"));
                                            info.setLng(obj.optDouble("lng"));
                                            info.setTitle(obj.optString("title"));
                                            info.setVodPath(obj.optString("vodPath"));
                                            info.setVideoWidth(obj.optLong("videoWidth"));
                                            info.setVideoHeight(obj.optLong("videoHeight"));
                                            info.setSignLink(obj.optString("signLink"));
                                            info.setVodUvCount(obj.optLong("vodUvCount"));
                                            info.setUid(uid);

                                            String url = info.getVodPath();
                                            String title = info.getTitle();

                                            Intent i = null;
                                            // Playlist URLs open VideoExoViewActivity2: a path
                                            // ending in .m3u8, or one with .m3u8 before a query
                                            // such as .../a.m3u8?t=1. Any other URL opens
                                            // VideoViewActivity.
                                            if (url.endsWith(".m3u8") || url.contains(".m3u8?")) {
                                                i = new Intent(MainActivity.this, VideoExoViewActivity2.class);
                                            } else {
                                                i = new Intent(MainActivity.this, VideoViewActivity.class);
                                            }
                                            i.putExtra("url", url);
                                            i.putExtra("title", title);
                                            i.putExtra("lat", info.getLat());
                                            i.putExtra("lng", info.getLng());
                                            i.putExtra("liveinfo", info);
                                            i.putExtra("is_vod", true);
                                            startActivity(i);

                                        } catch (Exception e) {
                                            ErrorLogger.INSTANCE.error("errtag", e);
                                        }
                                    }

                                    @Override
                                    public void onCancelled(FirebaseError firebaseError) {

                                    }
                                });
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Seeds mMyLocation from the network provider's last fix only when no location is known yet.
     * It then requests updates at most every 5000 ms or 1 m of movement. A refused request, for
     * example without location permission, is logged and the activity carries on without updates.
     */
    private void startLocationUpdates() {
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location lo = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (lo != null) {
            if (mMyLocation == null) {
                mMyLocation = lo;
            }
        }

        try {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 1, locationListener);
        } catch (Exception e) {
            ErrorLogger.INSTANCE.error("errtag", e);
        }
    }

    /**
     * Location updates are removed here and requested again in onResume, so they run only while
     * the activity is in the foreground; the Facebook app-event session is closed to match
     * activateApp in onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
            locationManager.removeUpdates(backupLocationListener);
        }

        AppEventsLogger.deactivateApp(this);
    }

    /**
     * Each return to the foreground hides the overlay, restarts location updates, ends any popup
     * player service and reopens the Facebook app-event session.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (v_onpause != null) {
            v_onpause.setVisibility(View.GONE);
        }

        startLocationUpdates();
        PopupExoService.PopupExoServiceEnd(MainActivity.this);

        try {
            com.google.ads.conversiontracking.AdWordsAutomatedUsageReporter.enableAutomatedUsageReporting(this.getApplicationContext(), "YOUR_CONVERSION_ID");
        } catch (Exception e) {
            ErrorLogger.INSTANCE.error("errtag", e);
        }

        AppEventsLogger.activateApp(this);
    }

    private synchronized void notifyLoadStepDone() {
    }

    /**
     * Full reload used after the intro: isUserData false adds the config, block, notice,
     * block-word and admin reads.
     */
    private void reloadUserData() {
        loadFirebaseData(false);
    }

    /**
     * Always reads the version node and the profile and user nodes for the current auth uid. When
     * isUserData is false, it also reads the payment, config, block, notice, block-word and admin
     * nodes and schedules the visitor heartbeat. Every read is asynchronous and the callbacks
     * arrive in any order, so no callback here can rely on another having run.
     */
    private void loadFirebaseData(boolean isUserData) {
        // fetch Version data
        loadVersionInfo();
        // fetch my profile
        final Firebase firebase = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("profile").child(CommonUtils.getAuthUid(MainActivity.this));
        firebase.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The profile needs set-up when the node is missing or its display name is empty
                // or "UnKnown". A usable profile whose image path contains fbcdn has that image
                // re-hosted by loadProfileImage; any other usable profile refreshes the profile
                // pages directly.
                needsProfileSetup = false;
                if (dataSnapshot == null || dataSnapshot.getValue() == null) {
                    needsProfileSetup = true;
                } else {
                    mProfileInfo = DataSnapshotParser.parseProfileInfo(dataSnapshot);
                    if (TextUtils.isEmpty(mProfileInfo.getDisplayName()) ||
                            "UnKnown".equals(mProfileInfo.getDisplayName())) {
                        needsProfileSetup = true;
                    } else if (!TextUtils.isEmpty(mProfileInfo.getImgPath()) &&
                            mProfileInfo.getImgPath().contains("fbcdn")) {
                        loadProfileImage(mProfileInfo.getImgPath());
                    } else {
                        if (mSettingFragment != null) {
                            mSettingFragment.setUserProfile();
                        }
                        if (myPageFragment != null) {
                            myPageFragment.setUserProfile();
                        }
                    }
                }

                // Set-up writes a new profile with the auth display name and auth image path.
                // Before that, an fbcdn image is re-hosted from the old profile or, failing that,
                // from the auth data. mProfileInfo is replaced and the pages refreshed only when
                // the write succeeds.
                if (needsProfileSetup) {
                    String imgPath = CommonUtils.getAuthImgPath();
                    if (mProfileInfo != null && !TextUtils.isEmpty(mProfileInfo.getImgPath()) &&
                            mProfileInfo.getImgPath().contains("fbcdn")) {
                        loadProfileImage(mProfileInfo.getImgPath());
                    } else if (!TextUtils.isEmpty(imgPath) && imgPath.contains("fbcdn")) {
                        loadProfileImage(imgPath);
                    }
                    final ProfileInfo profileInfo = new ProfileInfo();
                    profileInfo.setDisplayName(CommonUtils.getOnlyAuthDiaplayName());
                    profileInfo.setImgPath(imgPath);

                    firebase.setValue(profileInfo, new Firebase.CompletionListener() {
                        @Override
                        public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                            if (firebaseError == null) {
                                mProfileInfo = profileInfo;
                                if (mSettingFragment != null) {
                                    mSettingFragment.setUserProfile();
                                }
                                if (myPageFragment != null) {
                                    myPageFragment.setUserProfile();
                                }
                            }
                        }
                    });
                }
                notifyLoadStepDone();
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
                notifyLoadStepDone();
            }
        });

        // An existing user node is refreshed with display name, image, lastDate and country. A
        // missing node also gets regDate equal to lastDate and type 10000. Only after that update
        // completes does listenUserData attach the persistent listener, so its first event already
        // carries the written fields.
        userRef = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("user").child(CommonUtils.getAuthUid(MainActivity.this));
        userRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                final UserInfo info = DataSnapshotParser.parseUserInfo(dataSnapshot);
                Map<String, Object> map = new HashMap<String, Object>();
                if (info != null) {
                    map.put("displayName", CommonUtils.getAuthDiaplayName());
                    map.put("imgPath", CommonUtils.getAuthImgPath());
                    map.put("lastDate", CommonUtils.getServerTimestamp());
                    map.put("country", PlupConfig.PlupPreferences.getSettingCountry(MainActivity.this));
                } else {
                    long time = CommonUtils.getServerTimestamp();
                    map.put("displayName", CommonUtils.getAuthDiaplayName());
                    map.put("imgPath", CommonUtils.getAuthImgPath());
                    map.put("regDate", time);
                    map.put("lastDate", time);
                    map.put("type", 10000);
                    map.put("country", PlupConfig.PlupPreferences.getSettingCountry(MainActivity.this));
                }
                userRef.updateChildren(map, new Firebase.CompletionListener() {
                    @Override
                    public void onComplete(FirebaseError err, Firebase arg1) {
                        listenUserData();
                    }
                });

                // Device info is written on the first run after sign-in and again whenever the
                // stored app version name differs from the running one. Both flags are saved only
                // after a successful write, so a failed write is retried on the next load.
                if (!PlupConfig.PlupPreferences.getFirstUserDeviceInfo(MainActivity.this) ||
                        !PlupConfig.PlupPreferences.getMyCurAppName(MainActivity.this).equals(CommonUtils.getVersion(MainActivity.this))) {
                    // A blank stored unique id is filled once from CommonUtils.getUniqueId before
                    // it is sent.
                    if ("".equals(PlupConfig.PlupPreferences.getMyUniqueId(MainActivity.this).trim())) {
                        PlupConfig.PlupPreferences.setMyUniqueId(MainActivity.this, CommonUtils.getUniqueId(MainActivity.this));
                    }
                    String mDeviceInfo = CommonUtils.getPhoneInfo(MainActivity.this);
                    Firebase fb = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("userDevice").child(CommonUtils.getAuthUid(MainActivity.this));
                    Map<String, Object> map2 = new HashMap<>();
                    map2.put("info", mDeviceInfo);
                    map2.put("model", Build.MODEL);
                    map2.put("sdk_int", Build.VERSION.SDK_INT);
                    map2.put("gpu", mGPUinfo);
                    map2.put("number", CommonUtils.getPhoneNumber(MainActivity.this));
                    map2.put("uniqueid", PlupConfig.PlupPreferences.getMyUniqueId(MainActivity.this));
                    map2.put("myappver", CommonUtils.getVersion(MainActivity.this) + "_" + System.currentTimeMillis());
                    map2.put("os", "android");
                    fb.setValue(map2, new Firebase.CompletionListener() {
                        @Override
                        public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                            if (firebaseError == null) {
                                PlupConfig.PlupPreferences.setFirstUserDeviceInfo(MainActivity.this, true);
                                PlupConfig.PlupPreferences.setMyCurAppName(MainActivity.this, CommonUtils.getVersion(MainActivity.this));
                            }
                        }
                    });
                }

                notifyLoadStepDone();
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
                notifyLoadStepDone();
            }
        });

        if (!isUserData) {
            new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("paymentStarType").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // Cleared before parsing, so a reload replaces the list; an entry that fails
                    // to parse is skipped and the others are kept.
                    mPaymentStarStyle.clear();
                    try {
                        JSONObject j = (JSONObject) CommonUtils.toJSON((HashMap<String, Object>) (dataSnapshot.getValue()));
                        Iterator<String> iter = j.keys();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            try {
                                JSONObject d = j.getJSONObject(key);
                                // The node key is copied into the entry's JSON under style before
                                // PaymentStarStyle reads it.
                                d.put("style", key);
                                PaymentStarStyle p = new PaymentStarStyle(MainActivity.this, d);
                                mPaymentStarStyle.add(p);
                            } catch (Exception e) {
                                ErrorLogger.INSTANCE.error("errtag", e);
                            }
                        }

                        if (topBarFragment != null) {
                            topBarFragment.setShopImageView();
                        }
                    } catch (Exception e) {
                        ErrorLogger.INSTANCE.error("errtag", e);
                    }
                }

                @Override
                public void onCancelled(FirebaseError firebaseError) {

                }
            });

            new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("paymentItemType").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    mPaymentItemType.clear();
                    try {
                        JSONObject j = (JSONObject) CommonUtils.toJSON((HashMap<String, Object>) (dataSnapshot.getValue()));
                        Iterator<String> iter = j.keys();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            try {
                                JSONObject d = j.getJSONObject(key);
                                PaymentItemType p = new PaymentItemType(MainActivity.this, d);
                                mPaymentItemType.add(p);
                            } catch (Exception e) {
                                ErrorLogger.INSTANCE.error("errtag", e);
                            }
                        }

                        // Prefetches each item's webp_v image into the disk cache; any failure,
                        // including a missing URL, is ignored for that item only.
                        for(PaymentItemType p:mPaymentItemType) {
                            try {
                                ImagePipeline imagePipeline = com.facebook.drawee.backends.pipeline.Fresco.getImagePipeline();
                                com.facebook.imagepipeline.request.ImageRequest imageRequest = com.facebook.imagepipeline.request.ImageRequestBuilder.newBuilderWithSource(Uri.parse(p.getWebp_v())).build();
                                imagePipeline.prefetchToDiskCache(imageRequest, null);
                            } catch (Throwable t) {
                            }
                        }
                    } catch (Exception e) {
                        ErrorLogger.INSTANCE.error("errtag", e);
                    }
                    // Marks the item list as loaded even after a parse failure.
                    isLoadingPayItemList = true;
                }

                @Override
                public void onCancelled(FirebaseError firebaseError) {
                    isLoadingPayItemList = true;
                }
            });

            // Reads the android client config and stores the keys it recognises in preferences.
            // Unknown keys are ignored, and a key whose value has the wrong type is logged without
            // affecting the others.
            new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("PlupConfig").child("android").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    try {
                        JSONObject j = (JSONObject) CommonUtils.toJSON((HashMap<String, Object>) (dataSnapshot.getValue()));
                        Iterator<String> iter = j.keys();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            try {
                                if ("freecharge".equals(key)) {
                                    JSONObject d = j.getJSONObject(key);
                                    try {
                                        String adsSeq = d.getString("ads_seq");
                                        // ADS SEQ 설정
                                        PlupConfig.PlupPreferences.setAdsSeq(MainActivity.this, adsSeq);
                                    } catch (Exception e) {
                                        ErrorLogger.INSTANCE.error("errtag", e);
                                        PlupConfig.PlupPreferences.setAdsSeq(MainActivity.this, "");
                                    }

                                    // For freecharge, dailymax is stored only when positive. point
                                    // is stored, and the top bar refreshed, only when it differs
                                    // from the stored value. A missing ads_seq stores "", and a
                                    // missing showVideoAd stores 0.
                                    int point = d.optInt("point");
                                    int dailymax = d.optInt("dailymax");
                                    if(dailymax > 0) {
                                        PlupConfig.PlupPreferences.setConfigFreeChargeDailyMax(MainActivity.this, dailymax);
                                    }

                                    int last_point = PlupConfig.PlupPreferences.getConfigFreeChargePoint(MainActivity.this);
                                    if(point != last_point) {
                                        PlupConfig.PlupPreferences.setConfigFreeChargePoint(MainActivity.this, point);
                                        if(topBarFragment != null) {
                                            topBarFragment.setFreeChargePoint();
                                        }
                                    }

                                    try {
                                        int showVideoAd = d.getInt("showVideoAd");
                                        PlupConfig.PlupPreferences.setConfigFreeChargeShowVideoAd(MainActivity.this, showVideoAd);
                                    } catch (Exception e) {
                                        PlupConfig.PlupPreferences.setConfigFreeChargeShowVideoAd(MainActivity.this, 0);
                                        ErrorLogger.INSTANCE.error("errtag", e);
                                    }
                                } else if("rewardPhoneNumber".equals(key)) {
                                    // The remaining keys hold plain integers directly under the
                                    // config node and are stored as they are.
                                    int point = j.getInt(key);
                                    PlupPreferences.setRewardFriendPhoneNumberPoint(MainActivity.this, point);
                                } else if("rewardInvitePhoneNumber".equals(key)) {
                                    int point = j.getInt(key);
                                    PlupPreferences.setRewardInvitePhoneNumberPoint(MainActivity.this, point);
                                } else if("phoneNumberPopup".equals(key)) {
                                    int popupInterval = j.getInt(key);
                                    PlupPreferences.setFriendPhoneNumberPopupInterval(MainActivity.this, popupInterval);
                                } else if("famStoryReward".equals(key)) {
                                    int popupInterval = j.getInt(key);
                                    PlupPreferences.setFamStoryRewardPoint(MainActivity.this, popupInterval);
                                } else if("famStoryRewardFullDays".equals(key)) {
                                    int popupInterval = j.getInt(key);
                                    PlupPreferences.setFamStoryRewardFullDays(MainActivity.this, popupInterval);
                                } else if("famStoryRewardFullDaysPoint".equals(key)) {
                                    int popupInterval = j.getInt(key);
                                    PlupPreferences.setFamStoryRewardFullDaysPoint(MainActivity.this, popupInterval);
                                } else if("useNativeAd".equals(key)) {
                                    int useNativeAd = j.getInt(key);
                                    PlupPreferences.setUseNativeAd(MainActivity.this, useNativeAd);
                                }
                            } catch (Exception e) {
                                ErrorLogger.INSTANCE.error("errtag", e);
                            }
                        }
                    } catch (Exception e) {
                        ErrorLogger.INSTANCE.error("errtag", e);
                    }

                    // Runs after the reward points above are stored, when the user node has
                    // already loaded; otherwise the first user-node event in listenUserData can
                    // start the check.
                    if(mUserInfo != null){
                        checkPhoneNumberRewards();
                    }

                    // Lets the live list refresh its video-ad button now that the showVideoAd
                    // setting is stored.
                    if(liveListFragment != null){
                        liveListFragment.showFabVideoAdBtn();
                    }
                }

                @Override
                public void onCancelled(FirebaseError firebaseError) {
                    notifyLoadStepDone();
                }
            });


            // Persistent listener on the user's paid style. It reads dateend and chattype from the
            // node; when dateend is later than the device clock the style becomes chattype,
            // otherwise mMyCurPayStarStyle falls back to 2. For example, dateend 2,000 ms from now
            // with chattype 5 gives 5, while a missing node or a past dateend gives 2.
            new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("/MypaymentStarType/" + CommonUtils.getAuthUid(this) + "/").addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    boolean isPaySetting = false;
                    try {
                        JSONObject j = (JSONObject) CommonUtils.toJSON((HashMap<String, Object>) (dataSnapshot.getValue()));
                        Iterator<String> iter = j.keys();
                        while (iter.hasNext()) {
                            String s = iter.next();
                            try {
                                long dateend = j.getLong("dateend");
                                if (dateend > Calendar.getInstance().getTimeInMillis()) {
                                    mMyCurPayStarStyle = j.getLong("chattype");
                                    isPaySetting = true;
                                }
                            } catch (Exception e) {
                                ErrorLogger.INSTANCE.error("errtag", e);
                            }
                        }
                    } catch (Exception e) {
                        ErrorLogger.INSTANCE.error("errtag", e);
                    }
                    if(!isPaySetting) mMyCurPayStarStyle = 2;
                }

                @Override
                public void onCancelled(FirebaseError firebaseError) {

                }
            });


            // Persistent block listener keyed by the device's unique id. A positive blocktime
            // stores the block end and description and, if the end is ahead of the server
            // timestamp, finishes this activity and broadcasts the block-finish action. A missing
            // or non-positive blocktime sets the permanent block flag and does the same. A
            // cancelled listen also finishes; an absent node changes nothing.
            if (!"".equals(CommonUtils.getUniqueId(MainActivity.this).trim())) {
                new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("blockUser").child(CommonUtils.getUniqueId(MainActivity.this)).addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot == null || dataSnapshot.getValue() == null) {
                        } else {
                            // blocktime starts at -1, so an entry without blocktime counts as a
                            // permanent block.
                            long blocktime = -1;
                            String desc = "";
                            try {
                                JSONObject j = (JSONObject) CommonUtils.toJSON((HashMap<String, Object>) (dataSnapshot.getValue()));
                                Iterator<String> iter = j.keys();
                                while (iter.hasNext()) {
                                    String s = iter.next();
                                    try {
                                        desc = j.optString("desc");
                                    } catch (Exception e) {
                                        ErrorLogger.INSTANCE.error("errtag", e);
                                    }
                                    try {
                                        blocktime = j.getLong("blocktime");
                                    } catch (Exception e) {
                                        ErrorLogger.INSTANCE.error("errtag", e);
                                    }
                                }
                            } catch (Exception e) {
                                ErrorLogger.INSTANCE.error("errtag", e);
                            }

                            if (blocktime > 0) {
                                PlupPreferences.setIsMeBlockUserTime(MainActivity.this, blocktime);
                                PlupPreferences.setIsMeBlockUserDesc(MainActivity.this, desc);
                                // 사용자 차단 기간
                                if (CommonUtils.getServerTimestamp() < PlupPreferences.getIsMeBlockUserTime(MainActivity.this)) {
                                    Toast.makeText(MainActivity.this, desc, Toast.LENGTH_LONG).show();
                                    finish();
                                    Intent intnet = new Intent("tv.pandora.plup.ACTION_BLOCKUSER_ACTIVITY_FINISH");
                                    sendBroadcast(intnet);
                                }
                            } else {

                                PlupPreferences.setIsMeBlockUser(MainActivity.this, true);
                                PlupPreferences.setIsMeBlockUserDesc(MainActivity.this, desc);
                                Toast.makeText(MainActivity.this, desc, Toast.LENGTH_LONG).show();
                                finish();
                                Intent intnet = new Intent("tv.pandora.plup.ACTION_BLOCKUSER_ACTIVITY_FINISH");
                                sendBroadcast(intnet);
                            }
                        }
                    }
                    @Override
                    public void onCancelled(FirebaseError firebaseError) {
                        Toast.makeText(MainActivity.this, getString(R.string.mediaplay_play_error_edge), Toast.LENGTH_LONG).show();
                        finish();
                        Intent intnet = new Intent("tv.pandora.plup.ACTION_BLOCKUSER_ACTIVITY_FINISH");
                        sendBroadcast(intnet);
                    }

                });
            }

            // Same block handling keyed by the signed-in uid, so a block takes effect whether it
            // targets the device or the account.
            if (!"".equals(CommonUtils.getAuthUid(MainActivity.this).trim())) {
                new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("blockUser").child(CommonUtils.getAuthUid(MainActivity.this)).addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot == null || dataSnapshot.getValue() == null) {
                        } else {
                            long blocktime = -1;
                            String desc = "";
                            try {
                                JSONObject j = (JSONObject) CommonUtils.toJSON((HashMap<String, Object>) (dataSnapshot.getValue()));
                                Iterator<String> iter = j.keys();
                                while (iter.hasNext()) {
                                    String s = iter.next();
                                    try {
                                        desc = j.optString("desc");
                                    } catch (Exception e) {
                                        ErrorLogger.INSTANCE.error("errtag", e);
                                    }
                                    try {
                                        blocktime = j.getLong("blocktime");
                                    } catch (Exception e) {
                                        ErrorLogger.INSTANCE.error("errtag", e);
                                    }
                                }
                            } catch (Exception e) {
                                ErrorLogger.INSTANCE.error("errtag", e);
                            }

                            if (blocktime > 0) {
                                PlupPreferences.setIsMeBlockUserTime(MainActivity.this, blocktime);
                                PlupPreferences.setIsMeBlockUserDesc(MainActivity.this, desc);
                                // 사용자 차단 기간
                                if (CommonUtils.getServerTimestamp() < PlupPreferences.getIsMeBlockUserTime(MainActivity.this)) {
                                    Toast.makeText(MainActivity.this, desc, Toast.LENGTH_LONG).show();
                                    finish();
                                    Intent intnet = new Intent("tv.pandora.plup.ACTION_BLOCKUSER_ACTIVITY_FINISH");
                                    sendBroadcast(intnet);
                                }
                            } else {

                                PlupPreferences.setIsMeBlockUser(MainActivity.this, true);
                                PlupPreferences.setIsMeBlockUserDesc(MainActivity.this, desc);
                                Toast.makeText(MainActivity.this, desc, Toast.LENGTH_LONG).show();
                                finish();
                                Intent intnet = new Intent("tv.pandora.plup.ACTION_BLOCKUSER_ACTIVITY_FINISH");
                                sendBroadcast(intnet);
                            }
                        }
                    }
                    @Override
                    public void onCancelled(FirebaseError firebaseError) {
                        Toast.makeText(MainActivity.this, getString(R.string.mediaplay_play_error_edge), Toast.LENGTH_LONG).show();
                        finish();
                        Intent intnet = new Intent("tv.pandora.plup.ACTION_BLOCKUSER_ACTIVITY_FINISH");
                        sendBroadcast(intnet);
                    }

                });
            }

            // Korean-language devices read only the newest notice by time. It is shown when its
            // time is later than the last shown one, and that time is then saved, so each notice
            // appears once.
            String language = Locale.getDefault().getLanguage();
            if (language != null && language.toLowerCase().contains("ko")) {
                final Query noti_firebase = new Firebase(PlupConfig.FIREBASE_URL).child("notice").orderByChild("time").limitToLast(1);
                noti_firebase.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot == null || dataSnapshot.getValue() == null) {

                        } else {
                            try {
                                JSONObject j = (JSONObject) CommonUtils.toJSON((HashMap<String, Object>) (dataSnapshot.getValue()));
                                Iterator<String> iter = j.keys();
                                while (iter.hasNext()) {
                                    String key = iter.next();
                                    try {
                                        JSONObject obj = j.getJSONObject(key);
                                        String subject = obj.optString("subject");
                                        String contents = obj.optString("contents");
                                        long time = obj.optLong("time");
                                        long last_show_time = PlupConfig.PlupPreferences.getLastShowNoticeTime(MainActivity.this);
                                        if (time > last_show_time) {
                                            NoticeDialog dialog = new NoticeDialog(MainActivity.this, subject, contents,
                                                    getString(R.string.dialog_btn_ok), null, null, null);
                                            dialog.show();
                                            PlupConfig.PlupPreferences.setLastShowNoticeTime(MainActivity.this, time);
                                        }
                                    } catch (Exception e) {
                                        ErrorLogger.INSTANCE.error("errtag", e);
                                    }
                                }
                            } catch (Exception e) {
                                ErrorLogger.INSTANCE.error("errtag", e);
                            }
                        }
                    }

                    @Override
                    public void onCancelled(FirebaseError firebaseError) {

                    }
                });
            }

            if (language != null) {
                try {
                    final Firebase notice_firebase = new Firebase(PlupConfig.FIREBASE_URL).child("notice_marquee").child(language.toLowerCase());
                    notice_firebase.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            try {
                                if (dataSnapshot == null || dataSnapshot.getValue() == null) {

                                } else {
                                    try {
                                        JSONObject j = (JSONObject) CommonUtils.toJSON((HashMap<String, Object>) (dataSnapshot.getValue()));
                                        Iterator<String> iter = j.keys();
                                        while (iter.hasNext()) {
                                            String key = iter.next();
                                            try {
                                                JSONObject obj = j.getJSONObject(key);
                                                String contents = obj.optString("contents");
                                                long time = obj.optLong("time");
                                            } catch (Exception e) {
                                                ErrorLogger.INSTANCE.error("errtag", e);
                                            }
                                        }
                                    } catch (Exception e) {
                                        ErrorLogger.INSTANCE.error("errtag", e);
                                    }
                                }
                            } catch (Exception e) {
                                ErrorLogger.INSTANCE.error("errtag", e);
                            }
                        }
                        @Override
                        public void onCancelled(FirebaseError firebaseError) {
                        }
                    });
                } catch (Exception e) {
                    ErrorLogger.INSTANCE.error("errtag", e);
                }
            }

            // Block words are fetched only when the server's datetime is newer than the one stored
            // with the local list. The word node is one comma-separated string, so "a,b,c" becomes
            // three entries saved together with that datetime. A failure leaves the stored list
            // and time unchanged.
            final Firebase blockword_firebase = new Firebase(PlupConfig.FIREBASE_URL).child("blockword").child("datetime");
            blockword_firebase.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot == null || dataSnapshot.getValue() == null) {

                    } else {
                        long d = (long)dataSnapshot.getValue();
                        if(d > DBManager.createInstnace(MainActivity.this).getBlockWordTime()) {
                            final Firebase blockword_firebase2 = new Firebase(PlupConfig.FIREBASE_URL).child("blockword").child("word");
                            blockword_firebase2.addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    if (dataSnapshot == null || dataSnapshot.getValue() == null) {

                                    } else {
                                        try {

                                            String[] az = ((String)dataSnapshot.getValue()).split(",");
                                            ArrayList<String> aa222=new ArrayList<>();

                                            Collections.addAll(aa222, az);

                                            DBManager.createInstnace(MainActivity.this).setBlockWordList(aa222, d);
                                        } catch (Exception e) {

                                        }
                                    }
                                }
                                @Override
                                public void onCancelled(FirebaseError firebaseError) {
                                }
                            });
                        }
                    }
                }

                @Override
                public void onCancelled(FirebaseError firebaseError) {

                }
            });

            // Each key under admin is appended to mAdminList; the values are not read.
            Firebase admins = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("admin");
            admins.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot == null || dataSnapshot.getValue() == null) {
                    } else {
                        try {
                            JSONObject j = (JSONObject) CommonUtils.toJSON((HashMap<String, Object>) (dataSnapshot.getValue()));
                            Iterator<String> iter = j.keys();
                            while (iter.hasNext()) {
                                String key = iter.next();
                                mAdminList.add(key);
                            }
                        } catch (Exception e) {
                            ErrorLogger.INSTANCE.error("errtag", e);
                        }
                    }
                }
                @Override
                public void onCancelled(FirebaseError firebaseError) {
                }
            });

            try {
                if(handler != null && visitorPingTask != null) {
                    handler.removeCallbacks(visitorPingTask);
                    handler.postAtTime(visitorPingTask, pingIntervalMs);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Stops the heartbeat and deletes CurVisitor/<uid>; both steps swallow errors so teardown
     * continues.
     */
    private void removeVisitorRecord() {
        try {
            if(handler != null && visitorPingTask != null) {
                handler.removeCallbacks(visitorPingTask);
            }
        } catch (Exception e) {
        }

        try {
            String uid = CommonUtils.getAuthUid(MainActivity.this);
            if (!TextUtils.isEmpty(uid)) {
                Firebase firebase = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("CurVisitor").child(uid);
                firebase.removeValue(new Firebase.CompletionListener() {
                    @Override
                    public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                    }
                });
            }
        } catch (Exception e) {
        }
    }

    /**
     * Phone-number rewards in three parts. While the allow state is -1, the device's own number is
     * looked up: allow becomes 0, or 1 when the signed-in uid's entry has allow 1, and with no
     * entries the number is registered with allow 0. While needsProfileSetup is true, users who
     * registered this number are rewarded and befriended unless the completion flag is already 1.
     * Finally, pending rewards for this user are collected.
     */
    private void checkPhoneNumberRewards() {

        // 권한 체크
        if(PlupPreferences.getFriendPhoneNumberAllow(MainActivity.this) == -1) {
            try {
                String countryCode = CommonUtils.getDefaultCountryIso(MainActivity.this);
                // The number is normalised with the device country code; an empty result skips
                // both lookups.
                final String phoneNumber = PhoneNumberUtils.insertCountryNumber(CommonUtils.getLine1Number(MainActivity.this), countryCode);
                final String authUid = CommonUtils.getAuthUid(MainActivity.this);
                if (!TextUtils.isEmpty(phoneNumber)) {
                    SocialUserHelper.getUserPhoneNumber(MainActivity.this, phoneNumber,
                            new SocialUserHelper.ContactUserListener() {
                        @Override
                        public void onCompleteContactUser(ArrayList<ContactInfo> contactInfos) {
                            // 허용된 유저인지 검색
                            try {
                                PlupPreferences.setFriendPhoneNumberAllow(MainActivity.this, 0);
                                if(contactInfos != null) {
                                    for(ContactInfo contactInfo : contactInfos) {
                                        if(!TextUtils.isEmpty(authUid) && authUid.equals(contactInfo.getUid())){
                                            if(contactInfo.getAllow() == 1) {
                                                PlupPreferences.setFriendPhoneNumberAllow(MainActivity.this, 1);
                                            }
                                            break;
                                        }
                                    }
                                } else {
                                    ContactInfo contactInfo = new ContactInfo();
                                    contactInfo.setUid(authUid);
                                    contactInfo.setImgPath(CommonUtils.getImgPath());
                                    contactInfo.setDisplayName(CommonUtils.getDisplayName());
                                    contactInfo.setAllow(0L);

                                    SocialUserHelper.registUserPhoneNumber(MainActivity.this, phoneNumber, contactInfo, null);
                                }
                                showFriendPhoneNumberPopup();
                                notifyLoadStepDone();
                            } catch (Exception e) {
                                ErrorLogger.INSTANCE.error(MainActivity.class.getSimpleName(), e);
                            }
                        }
                    });

                    if(needsProfileSetup) {
                        SocialUserHelper.getRewardUidPhoneNumberCompletion(MainActivity.this, phoneNumber, new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                                    try {
                                        long completion = (long) dataSnapshot.getValue();
                                        if(completion == 1) {
                                            return;
                                        }
                                    } catch (Exception e) {
                                        ErrorLogger.INSTANCE.error(MainActivity.class.getSimpleName(), e);
                                    }
                                }

                                SocialUserHelper.getRewardUserPhoneNumber(MainActivity.this, phoneNumber, new SocialUserHelper.ContactUserListener() {
                                    @Override
                                    public void onCompleteContactUser(ArrayList<ContactInfo> list) {
                                        if (list != null) {
                                            int point = PlupConfig.PlupPreferences.getRewardFriendPhoneNumberPoint(MainActivity.this);
                                            int invitePoint = PlupConfig.PlupPreferences.getRewardInvitePhoneNumberPoint(MainActivity.this);
                                            // With no invite reward configured (0), the invitee's
                                            // grant uses the friend reward instead.
                                            if(invitePoint == 0) {
                                                invitePoint = point;
                                            }

                                            // Each registered inviter gets a reward record for
                                            // this number and becomes a friend if not one already.
                                            // The completion flag then blocks a repeat, and the
                                            // invitee receives invitePoint once.
                                            for (ProfileInfo profileInfo : list) {
                                                SocialUserHelper.registRewardUser(MainActivity.this, phoneNumber, profileInfo.getUid(), authUid,
                                                        CommonUtils.getDisplayName(), CommonUtils.getImgPath(), point, null);
                                                if (!CommonUtils.isMyFriend(profileInfo.getUid())) {
                                                    SocialUserHelper.addFriend(MainActivity.this, profileInfo.getUid(), profileInfo.getDisplayName(), profileInfo.getImgPath(), null);
                                                }
                                            }
                                            SocialUserHelper.setRewardUidPhoneNumberCompletion(MainActivity.this, phoneNumber, null);
                                            SocialUserHelper.giveRewardSpecialPoint(MainActivity.this, invitePoint, authUid, null);
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onCancelled(FirebaseError firebaseError) {
                                if (firebaseError != null) {
                                    ErrorLogger.INSTANCE.error(MainActivity.class.getSimpleName(), firebaseError.toException());
                                }
                            }
                        });
                    }
                }
            } catch (Exception e) {
                notifyLoadStepDone();
            }
        } else {
            showFriendPhoneNumberPopup();
            notifyLoadStepDone();
        }

        // For pending rewards, each entry with rewarded 0 goes to giveRewardSpecialPoint with the
        // own uid and its phone number. Entries from inviters who are not yet friends add their
        // points to one total and get a friend request. For example, unrewarded entries of 100 and
        // 50 from non-friends grant 150 in one call and both appear in the popup. The total call
        // runs even when the total is 0.
        SocialUserHelper.getRewardUserPoint(MainActivity.this, CommonUtils.getAuthUid(MainActivity.this), new SocialUserHelper.RewardUserListListener() {
            @Override
            public void onCompleteContactRewardUserList(ArrayList<RewardInfo> list) {
                if(list != null) {
                    int point = 0;
                    ArrayList<RewardInfo> friendList = new ArrayList<RewardInfo>();
                    for(RewardInfo rewardInfo : list) {
                        if(rewardInfo.getRewarded() == 0 ) { // 아직 포인트를 받지 않은 경우만
                            SocialUserHelper.giveRewardSpecialPoint(MainActivity.this, CommonUtils.getAuthUid(MainActivity.this), rewardInfo.getPhoneNumber(), null);

                            if(!CommonUtils.isMyFriend(rewardInfo.getInviteUid())) { // 추가 안 된 친구
                                point += rewardInfo.getPoint();
                                friendList.add(rewardInfo);
                                SocialUserHelper.addFriend(MainActivity.this, rewardInfo.getInviteUid(), rewardInfo.getDisplayName(), rewardInfo.getImgPath(),null);
                            }
                        }
                    }
                    SocialUserHelper.giveRewardSpecialPoint(MainActivity.this, point, CommonUtils.getAuthUid(MainActivity.this), null);

                    if(!friendList.isEmpty()) {
                        showRewardFriendPopup(friendList);
                    }
                }

            }
        });
    }

    /**
     * The popup starts without a history entry, so leaving it does not return to it.
     */
    private void showRewardFriendPopup(ArrayList<RewardInfo> rewardInfos) {
        Intent intent = new Intent(MainActivity.this, ContactFirstFriendPopupActivity.class);
        intent.putExtra("list", rewardInfos);
        intent.setFlags( Intent.FLAG_ACTIVITY_NO_HISTORY );
        overridePendingTransition(0, 0);
        startActivity(intent);
    }

    /**
     * Persistent listener on the user node. The first event shows the recommended-friend popup and
     * may start the phone reward check; a later event with a different block list re-sorts the
     * live list. Each event then refreshes the pages, broadcasts the star-point update, stores the
     * recorder bitrate and width, ends loading and opens any deferred profile.
     */
    private void listenUserData(){
        userListener = userRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                UserInfo userinfo = DataSnapshotParser.parseUserInfo(dataSnapshot);
                // When block_user changed, mUserInfo is replaced first so that sortListData works
                // from the new block list.
                if(mUserInfo != null && !mUserInfo.getBlock_user().equals(userinfo.getBlock_user())){
                    mUserInfo = userinfo;
                    if(liveListFragment != null){
                        liveListFragment.sortListData();
                    }
                } else {
                    // Only the first event, while mUserInfo is still null, shows the
                    // recommended-friend popup and, when ads_seq is non-null, starts the phone
                    // reward check.
                    if (mUserInfo == null) {
                        showRecFriendPopup(userinfo);
                        if(PlupPreferences.getAdsSeq(MainActivity.this) != null) {
                            checkPhoneNumberRewards();
                        }
                    }
                    mUserInfo = userinfo;
                }

                try {
                    mLiveBackground01 = mUserInfo.getBackground_animation();
                } catch (Exception e) {
                    ErrorLogger.INSTANCE.error("errtag", e);
                }

                if (mSettingFragment != null) {
                    mSettingFragment.setUserProfile();
                }
                if (myPageFragment != null) {
                    myPageFragment.setUserProfile();
                    myPageFragment.setUserLikeData();
                }
                if (topBarFragment != null) {
                    topBarFragment.setUserData();
                }
                if (rankingFragment != null) {
                    rankingFragment.refreshRankingList();
                }

                Intent intent = new Intent("tv.pandora.plup.ACTION_LIVE_UPDATE_MYPAYMENT_STARPPOINT");
                LocalBroadcastManager.getInstance(hostActivity).sendBroadcast(intent);

                try {
                    HashMap<String, Object> data = (HashMap<String, Object>) dataSnapshot.getValue();
                    // A missing android_bitrate stores 0. A missing or non-positive
                    // android_videowidth also stores 0. An error while reading either value leaves
                    // its stored value unchanged.
                    if (data.get("android_bitrate") == null) {
                        PlupPreferences.setMyRecorderBitrate(MainActivity.this, 0);
                    } else {
                        long cur_bitrate = (long) data.get("android_bitrate");
                        PlupPreferences.setMyRecorderBitrate(MainActivity.this, cur_bitrate);
                    }
                } catch (Throwable t) {

                }

                try {
                    HashMap<String, Object> data = (HashMap<String, Object>) dataSnapshot.getValue();
                    if (data.get("android_videowidth") == null) {
                        PlupPreferences.setMyRecorderVideoWidth(MainActivity.this, 0);
                    } else {
                        long cur_bitrate = (long) data.get("android_videowidth");
                        if (cur_bitrate > 0) {
                            PlupPreferences.setMyRecorderVideoWidth(MainActivity.this, cur_bitrate);
                        } else {
                            PlupPreferences.setMyRecorderVideoWidth(MainActivity.this, 0);
                        }
                    }
                } catch (Throwable t) {

                }

                // Loading ends on every event here, not only the first; the dismiss runs each
                // time.
                isLoadingEnd = true;
                try {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    ErrorLogger.INSTANCE.error("errtag", e);
                }


                // A profile deep link stored before the user loaded opens now. It carries the
                // cached image path when the local database has the profile, and it is cleared so
                // it opens once.
                if (!TextUtils.isEmpty(pendingProfileUid)) {
                    Intent i = new Intent(MainActivity.this, ProfileInfoActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    i.putExtra("uid", pendingProfileUid);

                    if (!TextUtils.isEmpty(pendingFeedKey)) {
                        i.putExtra("feedkey", pendingFeedKey);
                    }
                    // profileInfo 올인원에서 받아오기 no network
                    ProfileInfo profileinfo = DBManager.createInstnace(MainActivity.this).getProfileInfo(pendingProfileUid);
                    if (profileinfo != null) {
                        i.putExtra("profileImgPath", profileinfo.getImgPath());
                    }
                    startActivity(i);
                    overridePendingTransition(0, 0);
                    pendingProfileUid = null;
                    pendingFeedKey = null;
                }

            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

                isLoadingEnd = true;
                try {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    ErrorLogger.INSTANCE.error("errtag", e);
                }
            }

        });
    }


    /**
     * Fetches the push token on a pool thread because getToken blocks. The flat os, pushKey and
     * settingPush fields under Notification/<uid> are removed by writing null, then
     * Notification/<uid>/<token> receives os and country, giving one child per token. The token is
     * saved to preferences when that write completes, whether or not it failed.
     */
    public void getGcmTokenInBackground(final String senderId) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    InstanceID instanceID = InstanceID.getInstance(MainActivity.this);
                    String token = instanceID.getToken(senderId, "GCM", null);

                    if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(CommonUtils.getAuthUid(MainActivity.this))) {
                        Firebase firebase = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("Notification").child(CommonUtils.getAuthUid(MainActivity.this));
                        Map<String,Object> data2 = new HashMap<>();
                        // Null values in updateChildren delete those children rather than storing
                        // nulls.
                        data2.put("os", null);
                        data2.put("pushKey", null);
                        data2.put("settingPush", null);
                        firebase.updateChildren(data2);
                        Map<String,Object> data = new HashMap<>();
                        data.put("os", "android");
                        data.put("country", PlupConfig.PlupPreferences.getSettingCountry(MainActivity.this));
                        firebase = firebase.child(token);
                        firebase.setValue(data, new Firebase.CompletionListener() {
                            @Override
                            public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                                PlupConfig.PlupPreferences.setPushKey(MainActivity.this, token);
                            }
                        });
                    }
                } catch (IOException e) {
                    ErrorLogger.INSTANCE.error("errtag", e);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Reads Version/android into preferences. Each field sits in its own try, so one bad value
     * does not stop the rest. For countries other than KR, the _world variants overwrite the
     * bitrate, width and height settings, and loadBitrateConfig may overwrite them again per
     * country. checkAppVersion runs at the end even after a parse error.
     */
    private void loadVersionInfo() {
        final Firebase firebase = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("Version").child("android");
        firebase.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {

                    VersionInfo versionInfo = DataSnapshotParser.parseVersionInfo(dataSnapshot);
                    PlupPreferences.setBlockVersion(MainActivity.this, versionInfo.getBlock_ver());
                    PlupPreferences.setCurVersion(MainActivity.this, versionInfo.getCur_ver());
                    PlupPreferences.setLastVersionCheckTime(MainActivity.this, System.currentTimeMillis());
                    try {
                        PlupPreferences.setTsFileCount(MainActivity.this, versionInfo.getFilecount());
                    } catch (Exception e) {
                        ErrorLogger.INSTANCE.error("errtag", e);
                    }

                    try {
                        PlupPreferences.setTsFileCountScreen(MainActivity.this, versionInfo.getFilecountScreen());
                    } catch (Exception e) {
                        ErrorLogger.INSTANCE.error("errtag", e);
                    }

                    try {
                        PlupPreferences.setTsFileDuration(MainActivity.this, versionInfo.getDuration());
                    } catch (Exception e) {
                        ErrorLogger.INSTANCE.error("errtag", e);
                    }

                    try {
                        PlupPreferences.setLiveRequestRedemandTime(MainActivity.this, versionInfo.getLive_request_redemand_time());
                    } catch (Exception e) {
                        ErrorLogger.INSTANCE.error("errtag", e);
                    }

                    try {
                        // For example, a stored duration of 3 sets hlsSegmentDurationSec to 3,
                        // while 0 or 1 keeps the previous value.
                        if (PlupPreferences.getTsFileDuration(MainActivity.this) > 1) {
                            hlsSegmentDurationSec = PlupPreferences.getTsFileDuration(MainActivity.this);
                        }
                    } catch (Exception e) {
                        ErrorLogger.INSTANCE.error("errtag", e);
                    }

                    try {
                        PlupPreferences.setRecorderBitrate(MainActivity.this, versionInfo.getBitrate());
                        if (!PlupConfig.PlupPreferences.getSettingCountry(MainActivity.this).equals("KR")) {
                            PlupPreferences.setRecorderBitrate(MainActivity.this, versionInfo.getBitrate_world());
                        }
                    } catch (Exception e) {
                        ErrorLogger.INSTANCE.error("errtag", e);
                    }

                    try {
                        PlupPreferences.setScreenRecorderBitrate(MainActivity.this, versionInfo.getScreen_bitrate());
                        if (!PlupConfig.PlupPreferences.getSettingCountry(MainActivity.this).equals("KR")) {
                            PlupPreferences.setScreenRecorderBitrate(MainActivity.this, versionInfo.getScreen_bitrate_world());
                        }
                    } catch (Exception e) {
                        ErrorLogger.INSTANCE.error("errtag", e);
                    }

                    try {
                        PlupPreferences.setScreenRecorderVideoWidth(MainActivity.this, versionInfo.getScreen_live_video_width());
                        if (!PlupConfig.PlupPreferences.getSettingCountry(MainActivity.this).equals("KR")) {
                            PlupPreferences.setScreenRecorderVideoWidth(MainActivity.this, versionInfo.getScreen_live_video_width_world());
                        }
                    } catch (Exception e) {
                        ErrorLogger.INSTANCE.error("errtag", e);
                    }

                    try {
                        PlupPreferences.setScreenRecorderVideoHeight(MainActivity.this, versionInfo.getScreen_live_video_height());
                        if (!PlupConfig.PlupPreferences.getSettingCountry(MainActivity.this).equals("KR")) {
                            PlupPreferences.setScreenRecorderVideoHeight(MainActivity.this, versionInfo.getScreen_live_video_height_world());
                        }
                    } catch ( Exception e ) {
                        ErrorLogger.INSTANCE.error("errtag", e);
                    }

                    try {
                        PlupPreferences.setScreenRecorderFrame(MainActivity.this, versionInfo.getScreen_frame());
                    } catch ( Exception e ) {
                        ErrorLogger.INSTANCE.error("errtag", e);
                    }

                    try {
                        PlupPreferences.setMjPopupChecked(MainActivity.this, versionInfo.getMj_popup_checked());
                    } catch ( Exception e ) {
                        ErrorLogger.INSTANCE.error("errtag", e);
                    }

                    try {
                        PlupPreferences.setLiveVideoWidth(MainActivity.this, versionInfo.getLive_video_width());
                        if (!PlupConfig.PlupPreferences.getSettingCountry(MainActivity.this).equals("KR")) {
                            PlupPreferences.setLiveVideoWidth(MainActivity.this, versionInfo.getLive_video_width_world());
                        }
                    } catch (Exception e) {
                        ErrorLogger.INSTANCE.error("errtag", e);
                    }

                    try {
                        PlupConfig.PlupPreferences.setChatStarColor(MainActivity.this, versionInfo.getChatstarcolor());
                    } catch (Exception e) {
                        ErrorLogger.INSTANCE.error("errtag", e);
                    }

                    try {
                        if (versionInfo.getChatstarcount() >= 0) {
                            PlupConfig.PlupPreferences.setChatStarCount(MainActivity.this, versionInfo.getChatstarcount());
                        }
                    } catch (Exception e) {
                        ErrorLogger.INSTANCE.error("errtag", e);
                    }

                    try {
                        mLiveBackground02 = versionInfo.getBackground_animation();
                    } catch (Exception e) {
                        ErrorLogger.INSTANCE.error("errtag", e);
                    }

                    try {
                        mIsRotateView = versionInfo.getIsRotateView();
                    } catch (Exception e) {
                        ErrorLogger.INSTANCE.error("errtag", e);
                    }


                    if (!PlupConfig.PlupPreferences.getSettingCountry(MainActivity.this).equals("KR")) {
                        loadBitrateConfig();
                    }

                    try {
                        if (versionInfo.getLastNickTime() >= 0) {
                            PlupConfig.PlupPreferences.setProfileLastNickTime(MainActivity.this, versionInfo.getLastNickTime());
                        }
                    } catch (Exception e) {
                        ErrorLogger.INSTANCE.error("errtag", e);
                    }

                    // Upload type is chosen per country: uploadtype for KR, uploadtype_world
                    // elsewhere.
                    if (PlupConfig.PlupPreferences.getSettingCountry(MainActivity.this).equals("KR")) {
                        PlupPreferences.setTsUploadType(MainActivity.this, (int)versionInfo.getUploadtype());
                    } else {
                        PlupPreferences.setTsUploadType(MainActivity.this, (int)versionInfo.getUploadtype_world());
                    }
                } catch (Exception e) {
                    ErrorLogger.INSTANCE.error("errtag", e);
                    ErrorLogger.INSTANCE.error(getClass().getSimpleName(), e);
                }
                try {
                    checkAppVersion(false);
                    notifyLoadStepDone();
                } catch (Exception e) {

                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
                notifyLoadStepDone();
            }
        });
    }

    /**
     * Per-country override read from bitrate/android/<country>. All six values are applied
     * together, and only when the bitrate, widths and height exceed 1 and the frame exceeds 0. If
     * any value is missing or too small, every current setting stays; for example, bitrate 800000
     * with screen_frame 0 changes nothing.
     */
    private void loadBitrateConfig() {
        String country = PlupConfig.PlupPreferences.getSettingCountry(MainActivity.this);
        if (!TextUtils.isEmpty(country)) {
            final Firebase firebase = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("bitrate").child("android").child(country);
            firebase.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot == null || dataSnapshot.getValue() == null) {
                    } else {
                        try {
                            JSONObject j = (JSONObject) CommonUtils.toJSON((HashMap<String, Object>) (dataSnapshot.getValue()));
                            long bitrate = j.optLong("bitrate");
                            long live_video_width = j.optLong("live_video_width");
                            long screen_bitrate = j.optLong("screen_bitrate");
                            long screen_live_video_width = j.optLong("screen_live_video_width");
                            long screen_live_video_height = j.optLong("screen_live_video_height");
                            long screen_frame = j.optLong("screen_frame");

                            if(bitrate > 1 && live_video_width > 1 && screen_bitrate > 1 && screen_live_video_width > 1 && screen_live_video_height > 1 && screen_frame > 0) {
                                PlupConfig.PlupPreferences.setRecorderBitrate(MainActivity.this, bitrate);
                                PlupConfig.PlupPreferences.setLiveVideoWidth(MainActivity.this, live_video_width);
                                PlupConfig.PlupPreferences.setScreenRecorderBitrate(MainActivity.this, screen_bitrate);
                                PlupConfig.PlupPreferences.setScreenRecorderVideoWidth(MainActivity.this, screen_live_video_width);
                                PlupConfig.PlupPreferences.setScreenRecorderVideoHeight(MainActivity.this, screen_live_video_height);
                                PlupConfig.PlupPreferences.setScreenRecorderFrame(MainActivity.this, screen_frame);
                            }

                        } catch (Exception e) {
                            ErrorLogger.INSTANCE.error("errtag", e);
                        }
                    }
                }
                @Override
                public void onCancelled(FirebaseError firebaseError) {
                }
            });
        }
    }

    /**
     * Compares the installed versionCode against the stored block and current versions, where -1
     * means not set. Below block_ver, a forced dialog offers the store and each exit finishes the
     * activity. Below cur_ver only, an optional dialog offers the store unless onlyBlock is true
     * or a dialog is already showing. For example, installed 40 with block 38 and current 42 gives
     * the optional dialog.
     */
    private void checkAppVersion(boolean onlyBlock) {
        int block_ver = PlupPreferences.getBlockVersion(MainActivity.this);
        int cur_ver = PlupPreferences.getCurVersion(MainActivity.this);

        if (block_ver != -1 || cur_ver != -1) {
            PackageInfo info = null;
            try {
                info = getPackageManager().getPackageInfo(getPackageName(), 0);
            } catch (Exception e) {
                ErrorLogger.INSTANCE.error("errtag", e);
            }

            if (info != null) {
                if (info.versionCode < block_ver) {    // 강제 업데이트
                    ConfirmDialog2.Builder d = new ConfirmDialog2.Builder(MainActivity.this);
                    d.setTitle(R.string.dialog_info);
                    d.setMessage(R.string.main_need_update_must);
                    d.setPositiveButton(R.string.dialog_btn_ok, new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A device with no app for the market link skips the store and still
                            // finishes.
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=tv.pandora.plup"));
                            try {
                                startActivity(i);
                            } catch (ActivityNotFoundException e) {
                                // No app on this device can open the store link.
                            }
                            finish();
                        }
                    });
                    d.setNegativeButton(R.string.dialog_btn_cancel, new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                    d.setOnCancelListener(new OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            finish();
                        }
                    });
                    // Kept so later calls, and showRecFriendPopup, can see whether this dialog is
                    // still on screen.
                    updateDialog = d.show();
                } else if (info.versionCode < cur_ver) {
                    // 업데이트 가능
                    if (!onlyBlock && (updateDialog == null || !updateDialog.isShowing())) {
                        ConfirmDialog2.Builder d = new ConfirmDialog2.Builder(MainActivity.this);
                        d.setTitle(R.string.dialog_info);
                        d.setMessage(R.string.main_need_update);
                        d.setPositiveButton(R.string.dialog_btn_ok, new OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 마켓으로
                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=tv.pandora.plup"));
                                try {
                                    startActivity(i);
                                } catch (ActivityNotFoundException e) {
                                    // No app on this device can open the store link.
                                }
                            }
                        });
                        d.setNegativeButton(R.string.dialog_btn_cancel, new OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        updateDialog = d.show();
                    }
                }
            }
        }
    }


    /**
     * Shown at most once until logout clears the flag. The flag is set after the first check even
     * when the user already has subscribers and no popup opens. While an update dialog is showing,
     * nothing is checked or stored, so a later call can try again.
     */
    private void showRecFriendPopup(UserInfo userInfo) {
        if (userInfo != null) {
            if (updateDialog == null || !updateDialog.isShowing()) {
                if (!PlupConfig.PlupPreferences.isShowenRecFriendPopup(MainActivity.this)) {
                    if (userInfo.getMysubscribers() == null || userInfo.getMysubscribers().size() <= 0) {
                        Intent i = new Intent(MainActivity.this, RecFriendPopupActivity.class);
                        startActivity(i);
                    }
                    PlupConfig.PlupPreferences.setShowenRecFriendPopup(MainActivity.this, true);
                }
            }
        }
    }

    LoadingDialog progressDialog;

    /**
     * Profile log-in hides the new-log notice. Recording start shows the banner and binds its exit
     * button, which shows the end result popup and then runs the service end check. Recording stop
     * hides the banner.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if ("tv.pandora.plup.ACTION_PROFILE_LOG_IN".equals(intent.getAction())) {
                    findViewById(R.id.layout_new_log_notice).setVisibility(View.GONE);
                } else if (ScreenRecorderManager.ScreenRecorderManagerStarting.equals(intent.getAction())) {
                    findViewById(R.id.screenrecording).setVisibility(View.VISIBLE);
                    findViewById(R.id.screenrecording_exit).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                ScreenService.ServiceEndResultPopup(MainActivity.this);
                            } catch (Exception e) {
                                ErrorLogger.INSTANCE.error("errtag", e);
                            }
                            ScreenService.ServiceEndCheck(MainActivity.this);
                        }
                    });
                } else if (ScreenRecorderManager.ScreenRecorderManagerStop.equals(intent.getAction())) {
                    findViewById(R.id.screenrecording).setVisibility(View.GONE);
                }
            }
        }
    };

    Activity hostActivity;

    /**
     * Rate-limits the contact popup. With no stored time it shows at once; otherwise it needs an
     * interval above 0 days and that many days elapsed. For example, time T with interval 3 allows
     * the next popup at T + 259,200,000 ms. The time is stored before the phone-number check, so a
     * device without a number also waits a full interval after its toast.
     */
    private void showFriendPhoneNumberPopup() {
        try {
            long time = PlupPreferences.getFriendPhoneNumberPopupTime(hostActivity);
            int interval = PlupPreferences.getFriendPhoneNumberPopupInterval(hostActivity);
            if (time > 0) {
                if (interval <= 0) {
                    return;
                }
                if (System.currentTimeMillis() < time + (interval * 1000L * 60 * 60 * 24)) {
                    return;
                }
            }
            PlupPreferences.setFriendPhoneNumberPopupTime(hostActivity, System.currentTimeMillis());
            if (TextUtils.isEmpty(CommonUtils.getLine1Number(hostActivity))) {
                Toast.makeText(hostActivity, R.string.phone_number_not_fount, Toast.LENGTH_SHORT).show();
                return;
            }
            Intent intent = new Intent(hostActivity, ContactPopupActivity.class);
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Returns false while the live list page has not been created.
     */
    public static boolean isLiveUser(String uid) {
        if (liveListFragment != null) {
            return liveListFragment.isLiveUser(uid);
        }
        return false;
    }

    public void onLiveListChanged() {
        if (mSettingFragment != null) {
            mSettingFragment.onLiveListChanged();
        }
    }

    public static void startLiveByUid(String uid) {
        if (liveListFragment != null) {
            liveListFragment.startLiveByUid(uid);
        }
    }

    /**
     * For a live uid, the segments from the first one starting with facebook or kakao onwards are
     * kept, joined by ":". For example, "x:facebook:123" gives "facebook:123", because "x" comes
     * before anything is collected. VOD uids are used as given. When the target user node exists,
     * the positive button writes the target's name and image under my mysubscribers, and my
     * viewing time, name and image under the target's subscribers.
     */
    public void showSubscriberDialog(String uid, boolean isvod) {
        if (!TextUtils.isEmpty(uid)) {
            String user_id = "";
            if (!isvod) {
                String[] splits = uid.split(":");
                if (splits != null) {
                    for (String s : splits) {
                        if (user_id.length() > 0) {
                            user_id = user_id + ":" + s;
                        }
                        if (s.startsWith("facebook") || s.startsWith("kakao")) {
                            user_id = user_id + s;
                        }
                    }
                }
            } else {
                user_id = uid;
            }
            final String user_id_final = user_id;

            ConfirmDialog2.Builder d = new ConfirmDialog2.Builder(MainActivity.this);
            d.setTitle(R.string.dialog_info);
            if (!isvod) {
                d.setMessage(R.string.main_url_broadcast_end);
            } else {
                d.setMessage(R.string.main_url_broadcast_vod_end);
            }
            d.setPositiveButton(R.string.chat_profile_friend_regist, new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    final Firebase firebase = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("user");
                    firebase.child(user_id_final).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (dataSnapshot == null || dataSnapshot.getValue() == null) {

                            } else {
                                final UserInfo info = DataSnapshotParser.parseUserInfo(dataSnapshot);
                                final HashMap<String, Object> data = new HashMap<>();
                                data.put("displayName", info.getDisplayName());
                                data.put("imgPath", info.getImgPath());
                                firebase.child(CommonUtils.getAuthUid(MainActivity.this)).child("mysubscribers").child(user_id_final).setValue(data, new Firebase.CompletionListener() {
                                    @Override
                                    public void onComplete(FirebaseError firebaseError, Firebase firebase) {

                                    }
                                });

                                final HashMap<String, Object> data2 = new HashMap<>();
                                data2.put("viewingDate", CommonUtils.getServerTimestamp());
                                data2.put("displayName", CommonUtils.getAuthDiaplayName());
                                data2.put("imgPath", CommonUtils.getAuthImgPath());
                                firebase.child(user_id_final).child("subscribers").child(CommonUtils.getAuthUid(MainActivity.this)).setValue(data2, new Firebase.CompletionListener() {
                                    @Override
                                    public void onComplete(FirebaseError firebaseError, Firebase firebase) {

                                    }
                                });
                            }
                        }

                        @Override
                        public void onCancelled(FirebaseError firebaseError) {

                        }
                    });
                }
            });

            d.setNegativeButton(R.string.dialog_btn_cancel, new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            d.show();
        }
    }

    /**
     * Refreshes whichever profile pages exist; used after the profile image changes.
     */
    public static void setMyPageUserProfile() {
        if (mSettingFragment != null) {
            mSettingFragment.setUserProfile();
        }
        if (myPageFragment != null) {
            myPageFragment.setUserProfile();
        }
    }

    /**
     * Shows or hides the overlay while it exists; calls are ignored before onCreate has found it.
     */
    public static void setFakeView(boolean visible) {
        if (v_onpause != null) {
            if (visible) {
                v_onpause.setVisibility(View.VISIBLE);
            } else {
                v_onpause.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Signs out of Firebase and, for the facebook provider, of Facebook, then clears the Kakao
     * session cache. It resets the sign-in preferences, sets the country back to KR and clears the
     * device-info and recommended-friend flags. Finally it reopens the intro, whose result is
     * handled as at start-up.
     */
    public void logout(String authUrl) {
        if (mAuthData != null) {
            Firebase mFirebaseRef = new Firebase(authUrl);
            mFirebaseRef.unauth();

            if (mAuthData.getProvider().equals("facebook")) {
                LoginManager.getInstance().logOut();
            }
            //kakao 로그인
            Session.getAppCache().clearAll();
            mAuthData = null;
        }

        PlupConfig.PlupPreferences.setLoginComplete(MainActivity.this, false);
        PlupConfig.PlupPreferences.setLoginProvider(MainActivity.this, "");
        PlupConfig.PlupPreferences.setLoginUid(MainActivity.this, "");
        PlupConfig.PlupPreferences.setFinishFindCountryCode(this, false);
        PlupConfig.PlupPreferences.setSettingCountry(this, "KR");
        PlupConfig.PlupPreferences.setBroadcastSingLink(this, "");
        PlupConfig.PlupPreferences.setFirstUserDeviceInfo(MainActivity.this, false);
        PlupPreferences.setShowenRecFriendPopup(MainActivity.this, false);

        Intent i = new Intent(MainActivity.this, IntroActivity.class);
        startActivityForResult(i, REQUEST_INTRO);
    }

    /**
     * Re-sorts the live list and reloads the rankings for the new country; ranking errors are
     * logged without undoing the list update.
     */
    public static void changeCountry() {
        // 리스트 다시 조회
        if (liveListFragment != null) {
            liveListFragment.sortListData();
        }
        if (rankingFragment != null) {
            try {
                rankingFragment.refreshRankingList();
                rankingFragment.loadMyGlobalRanking();
            } catch (Exception e) {
                ErrorLogger.INSTANCE.error("errtag", e);
            }
        }
    }

    /**
     * Passes the global-or-local choice to the live list's sort when the page exists.
     */
    public static void changeGlobalList(boolean isGlobal) {
        if (liveListFragment != null) {
            liveListFragment.sortListData(isGlobal);
        }
    }

    /**
     * Only data URIs with a utm_source parameter are logged and reported as referrers.
     */
    private void trackCampaign(Intent intent) {

        Uri dataUri = intent.getData();

        if (dataUri != null && dataUri.getQueryParameter("utm_source") != null) {
            Log.d(getClass().getSimpleName(), "campaign: " + dataUri.toString());
            ((PlupApplication) getApplication()).sendReferrer(getClass().getSimpleName(), dataUri.toString());
        }
    }

    /**
     * Re-hosts a remote profile image. It downloads the image into the app's external files
     * directory under a millisecond-timestamp name, uploads it with ImageUploadTask and stores the
     * returned URL as the profile imgPath. mProfileInfo and the pages update only when that write
     * succeeds.
     */
    private void loadProfileImage(final String filepath) {
        (new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                String filename = System.currentTimeMillis() + ".jpg";
                String localPath = MainActivity.this.getExternalFilesDir(null).getAbsolutePath() + "/" + filename;
                boolean result = false;
                int retryCount = 0;
                // Up to 5 attempts, 500 ms apart, each rewriting the same local file. After 5
                // failures the path becomes null and nothing is uploaded.
                while (!result && retryCount < 5) {
                    try {
                        URL imgurl;
                        int Read;
                        imgurl = new URL(filepath);
                        HttpURLConnection conn = (HttpURLConnection) imgurl.openConnection();
                        int len = conn.getContentLength();
                        // content length is -1 when the server does not send it
                        byte[] tmpByte = new byte[len > 0 ? len : 4096];
                        InputStream is = conn.getInputStream();
                        File file = new File(localPath);
                        FileOutputStream fos = new FileOutputStream(file);
                        for (; ; ) {
                            Read = is.read(tmpByte);
                            if (Read <= 0) {
                                break;
                            }
                            fos.write(tmpByte, 0, Read);
                        }

                        is.close();
                        fos.close();
                        conn.disconnect();
                        result = true;
                    } catch (MalformedURLException e) {
                        ErrorLogger.INSTANCE.error("errtag", e);
                        Log.e("ERROR1", e.getMessage());
                    } catch (IOException e) {
                        ErrorLogger.INSTANCE.error("errtag", e);
                        Log.e("ERROR2", e.getMessage());
                        e.printStackTrace();
                    }
                    retryCount++;
                    if (!result) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            ErrorLogger.INSTANCE.error("errtag", e);
                            e.printStackTrace();
                        }
                    }
                }

                if (!result) {
                    localPath = null;
                }
                return localPath;
            }


            @Override
            protected void onPostExecute(String result) {
                // Runs on the UI thread; an empty or null path means the download failed and no
                // upload starts.
                if (!TextUtils.isEmpty(result)) {
                    ImageUploadTask imageUploaderTask = new ImageUploadTask(MainActivity.this, new ImageUploadTask.UploadListener() {
                        @Override
                        public void onSuccess(final ImageUploadTask.UploadResult result) {
                            Firebase firebase = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("profile").child(CommonUtils.getAuthUid(MainActivity.this));
                            Map<String, Object> data = new HashMap<>();
                            data.put("imgPath", result.imgUrl);
                            firebase.updateChildren(data, new Firebase.CompletionListener() {
                                @Override
                                public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                                    if (firebaseError == null) {
                                        mProfileInfo.setImgPath(result.imgUrl);
                                        setMyPageUserProfile();
                                    }
                                }
                            });
                        }

                        @Override
                        public void onFail() {

                        }
                    });
                    imageUploaderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, result, CommonUtils.getAuthUid(MainActivity.this), null);
                }
            }
        }).execute();
    }

    /**
     * Three pages: live list, feed and my page. getItem creates each page's fragment and publishes
     * it in the matching static reference, and fragmentCache tracks the instances currently
     * attached, by position.
     */
    class MainPagerAdapter extends FragmentPagerAdapter {
        private final SparseArray<Fragment> fragmentCache = new SparseArray<Fragment>();

        public MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // The pager has three pages, at positions 0 to 2.
            return 3;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Records each instantiated page, whether newly created or restored, under its
            // position; destroyItem removes it.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragmentCache.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            fragmentCache.remove(position);
            super.destroyItem(container, position, object);
        }

        @Override
        public Fragment getItem(int position) {

            Fragment f = null;
            switch (position) {
                case 0:
                    f = LiveListFragment2.newInstance(position);
                    liveListFragment = (LiveListFragment2) f;
                    break;
                case 1:
                    f = FeedFragment.newInstance(position);
                    feedFragment = (FeedFragment) f;
                    break;
                case 2:
                    f = RankingFragment2.newInstance(position);
                    myPageFragment = (RankingFragment2) f;
                    break;

                case 3:
                    f = SettingsFragment.newInstance(position);
                    mSettingFragment = (SettingsFragment) f;
                    break;
                default:
                    break;
            }
            return f;
        }
    }

    /**
     * Weight of the first style whose chat type matches, or 1 when none matches, including before
     * the style list has loaded. For example, type 5 with no style 5 gives 1.
     */
    public static long getPayStarPoint(long type) {
        for (PaymentStarStyle p : mPaymentStarStyle) {
            if (p.getChattype() == type) {
                return p.getWeight();
            }
        }
        return 1;
    }

    /**
     * Same lookup over the item types, again returning 1 when no item has the requested chat type.
     */
    public static long getPayStarItemPoint(long type) {
        for (PaymentItemType p : mPaymentItemType) {
            if (p.getChattype() == type) {
                return p.getWeight();
            }
        }
        return 1;
    }

    /**
     * Inflates the custom action bar across the full width with the toolbar's content insets
     * zeroed, so the layout reaches both edges. A long press on the feed icon opens the visitor
     * list for admins; while mUserInfo is still null, the exception is swallowed and nothing
     * opens. Returning false leaves the long press unconsumed.
     */
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);

        View customActionBar = LayoutInflater.from(this).inflate(R.layout.actionbar_main, null);
        customActionBar.findViewById(R.id.iv_actionbar_logo).setOnClickListener(this);
        actionBarFeedButton = (ImageView) customActionBar.findViewById(R.id.iv_actionbar_feed);
        actionBarFeedButton.setOnClickListener(this);
        actionBarFeedButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                try {
                    if (MainActivity.mUserInfo.isAdmin()) {
                        Intent i = new Intent(MainActivity.this, CurVisitorListActivity.class);
                        startActivity(i);
                    }
                } catch (Exception e) {

                }
                return false;
            }
        });

        tiaraButton = (ImageView) customActionBar.findViewById(R.id.iv_actionbar_tiara);
        tiaraButton.setOnClickListener(this);
        customActionBar.findViewById(R.id.iv_actionbar_shop).setOnClickListener(this);
        actionBar.setCustomView(customActionBar);

        Toolbar parent = (Toolbar) customActionBar.getParent();
        parent.setContentInsetsAbsolute(0, 0);

        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
        actionBar.setCustomView(customActionBar, params);
    }
}
