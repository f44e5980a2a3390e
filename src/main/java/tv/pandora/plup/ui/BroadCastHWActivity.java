/*
 * The screen's phase rests on liveInfo: it is null before startLive and again after endLive, and
 * every path that ends the broadcast checks it first, so a second end only finishes the screen.
 * Starting needs a chain of callbacks. resolveBucket's BucketReady stores bucketName and
 * startTime, then uploadPicture fills imgUrl, and only once imgUrl is set does the start button
 * call startLive. startLive starts the recorder, writes the LiveInfo under liveRef, arms a
 * disconnect update and adds the chat fragment. endLive undoes this and builds history and VOD
 * maps from the chat's counts and the recorder. keepLiveOnStop is cleared in onResume and set
 * before other screens open, and it decides whether onStop ends the broadcast.
 */
package tv.pandora.plup.ui;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.TextureView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import tv.pandora.plup.PlupApplication;
import tv.pandora.plup.PlupConfig;
import tv.pandora.plup.PlupConfig.PlupPreferences;
import tv.pandora.plup.R;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.common.PaymentAnimationThread;
import tv.pandora.plup.common.UploadScreenshotTask;
import tv.pandora.plup.data.CategoryInfo;
import tv.pandora.plup.data.DBManager;
import tv.pandora.plup.data.LiveInfo;
import tv.pandora.plup.data.PaymentItemType;
import tv.pandora.plup.data.PrivateUserInfo;
import tv.pandora.plup.data.ProfileInfo;
import tv.pandora.plup.service.ScreenRecorderManager;
import tv.pandora.plup.ui.chat.ChatFragment;
import tv.pandora.plup.ui.chat.ChatFragment2;

/**
 * Camera broadcast. The screen opens on the camera with a setup panel: the picture from the
 * "imgPath" extra (a new one can be taken), title, secret mode with invited friends, PR link and
 * category ("categoryList" extra). The camera is recorded and uploaded by a ScreenRecorderManager
 * of its own, as a screen broadcast is: it finds the broadcast bucket, where the picture is
 * uploaded; then the broadcast can start: its entry goes under live/<key> (B: public, P: secret)
 * with the address of the HLS playlist that the camera's segments are uploaded under, and the chat
 * runs over the camera as broadcaster. At the end the result popup can keep the recording as a VOD
 * (BroadCastHWActivity2.setVODRecordSave). Leaving the screen ends the broadcast, unless one of the
 * app's own screens or an SNS share (setActivityStopSNS) opens on top.
 */
public class BroadCastHWActivity extends BlockUserActivity implements View.OnClickListener {

    /**
     * getCaptureImage calls this, and the bitmap is null when there is neither a camera snapshot
     * nor a readable saved picture.
     */
    public interface CaptureCallback {
        void onCaptureImageBitmap(Bitmap bitmap);
    }

    /**
     * onActivityResult tells results apart only by these request codes, so they must stay distinct
     * from each other.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 1310;
    private static final int REQUEST_PR_LINK = 1312;
    private static final int REQUEST_INVITE = 1313;
    private static final int REQUEST_CATEGORY = 1202;

    /**
     * These fields are protected so subclasses can reach them, and a non-null liveInfo is what
     * marks a running broadcast.
     */
    protected CameraPreview preview;
    protected Fragment chatFragment;
    protected LiveInfo liveInfo;
    /**
     * Set only in startLive; liveRef builds its path from it, so liveRef is used only while
     * liveInfo is set.
     */
    protected String channelKey;
    protected TextureView previewView;

    private ScreenRecorderManager recorderManager;
    private String bucketName;
    /**
     * Stays -1 until BucketReady. The value then names the picture's upload folder, becomes the
     * LiveInfo start time and keys the brHistory record.
     */
    private long startTime = -1;
    private String imgPath;
    /**
     * Empty until an upload succeeds, and the start button refuses to begin while it is empty.
     */
    private String imgUrl = "";
    private String signLink;
    private ArrayList<CategoryInfo> categoryList;
    /**
     * Uids chosen in the invite popup. They go back to the popup when it reopens, and for a secret
     * broadcast each becomes a private-user entry.
     */
    private ArrayList<String> invitees = new ArrayList<String>();
    private boolean secret = false;
    /**
     * When true, onStop leaves the broadcast running. It is set before app screens, the result
     * popup or an SNS share open, and cleared in onResume.
     */
    private boolean keepLiveOnStop = false;

    private PaymentAnimationThread payAnimator;
    /**
     * Created on the first flash and released in onDestroy.
     */
    private SoundPool shutterSound;
    private int shutterSoundId;

    private View setupLayout;
    private ImageView thumbView;
    private EditText titleInput;
    private ImageView secretView;
    private ImageView prLinkView;
    private TextView categoryText;
    private TextView startButton;
    private TextView titleText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.broadcast_hw_ui);
        ((PlupApplication) getApplication()).sendTracker(getClass().getSimpleName());

        imgPath = getIntent().getStringExtra("imgPath");
        // categoryList may be null; updateCategory then shows no name and the category popup
        // receives a null list.
        categoryList = getIntent().getParcelableArrayListExtra("categoryList");

        previewView = (TextureView) findViewById(R.id.texture_preview);
        preview = new CameraPreview(this, previewView, true);
        // Without the camera permission the request is made here, and onRequestPermissionsResult
        // starts the preview once the answer arrives.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        }
        payAnimator = new PaymentAnimationThread(this);

        setupLayout = findViewById(R.id.layout_setup);
        titleText = (TextView) findViewById(R.id.tv_live_title);
        thumbView = (ImageView) findViewById(R.id.iv_thum);
        thumbView.setOnClickListener(this);
        // A picture from the extra is shown at once, but it is uploaded only after the bucket is
        // known, from BucketReady.
        if (!TextUtils.isEmpty(imgPath)) {
            thumbView.setImageBitmap(BitmapFactory.decodeFile(imgPath));
        }
        titleInput = (EditText) findViewById(R.id.et_room_desc);
        // The hint also serves as the default title: the start button uses it when the title field
        // is left blank.
        titleInput.setHint(CommonUtils.getAuthDiaplayName() + "'s Live!!");
        secretView = (ImageView) findViewById(R.id.iv_room_set_secret);
        secretView.setOnClickListener(this);
        prLinkView = (ImageView) findViewById(R.id.iv_room_set_pr_link);
        prLinkView.setOnClickListener(this);
        // The PR link from the last broadcast is read from preferences, so a new broadcast starts
        // with it.
        signLink = PlupPreferences.getBroadcastSingLink(this);
        updatePrLinkIcon();
        findViewById(R.id.iv_close).setOnClickListener(this);
        findViewById(R.id.tv_change_camera).setOnClickListener(this);
        findViewById(R.id.layout_category).setOnClickListener(this);
        categoryText = (TextView) findViewById(R.id.tv_category);
        // Outside KR there is no category choice; a fixed one is stored, as for screen broadcasts.
        if (!"KR".equals(PlupPreferences.getSettingCountry(this))) {
            findViewById(R.id.layout_category).setVisibility(View.GONE);
            PlupPreferences.setCategoryBroadcast(this, "krca01");
        }
        // Sets the category icon on or off by whether a key is stored, and shows the matching name
        // from categoryList.
        updateCategory(PlupPreferences.getCategoryBroadcast(this));
        startButton = (TextView) findViewById(R.id.tv_start);
        startButton.setOnClickListener(this);

        // Registered here and unregistered in onDestroy, so an outside stop can reach the screen
        // for its whole life.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastUpdateReceiver,
                new IntentFilter("tv.pandora.plup.ACTION_BROADCAST_UPDATE"));

        // The bucket lookup starts at once, so the picture can upload while the user is still
        // filling in the setup panel.
        resolveBucket();
    }

    // ---- setup ----

    /**
     * The recording manager looks up the bucket and fixes the broadcast's start time, which names
     * its folder there; the picture is uploaded then.
     */
    private void resolveBucket() {
        // Only BucketReady does any work; the recorder's other callbacks are left empty.
        recorderManager = new ScreenRecorderManager(this);
        recorderManager.setOnCallBack(new ScreenRecorderManager.ScreenRecorderCallback() {
            @Override
            public void SettingReady() {
            }

            @Override
            public void StartReady() {
            }

            @Override
            public void EndReady() {
            }

            @Override
            public void BucketReady(final String bucket, final long time) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A null bucket, or a screen already closing, leaves bucketName empty. The
                        // start button then keeps showing the initializing message.
                        if (bucket == null || isFinishing()) {
                            return;
                        }
                        bucketName = bucket;
                        startTime = time;
                        if (!TextUtils.isEmpty(imgPath)) {
                            uploadPicture(imgPath);
                        }
                    }
                });
            }
        });
        // A failure to start the lookup is swallowed. bucketName stays null and start is refused
        // with the initializing message.
        try {
            recorderManager.setBucket();
        } catch (Exception e) {
        }
    }

    private void uploadPicture(final String path) {
        // Without a bucket nothing is uploaded. A picture taken before then still gets uploaded,
        // because BucketReady reads the current imgPath.
        if (TextUtils.isEmpty(bucketName)) {
            return;
        }
        // The task receives path, uid, an empty string, bucket name and start time in that order.
        // On success the returned URL becomes imgUrl.
        new UploadScreenshotTask(this, new UploadScreenshotTask.UploadListener() {
            @Override
            public void onSuccess(UploadScreenshotTask.UploadResult result) {
                if (result == null || TextUtils.isEmpty(result.imgUrl)) {
                    return;
                }
                imgUrl = result.imgUrl;
                startButton.setText(R.string.broadcast_start_btn);
                // During a live broadcast, the new picture also replaces capturePath in the live
                // entry and a toast confirms the change.
                if (liveInfo != null) {
                    liveInfo.setCapturePath(imgUrl);
                    liveRef().child("capturePath").setValue(imgUrl);
                    Toast.makeText(BroadCastHWActivity.this, R.string.broadcast_thumbnail_changed_desc, Toast.LENGTH_SHORT).show();
                }
            }

            // A failed upload changes nothing, so imgUrl keeps its previous value.
            @Override
            public void onFail() {
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path, CommonUtils.getAuthUid(this), "", bucketName, String.valueOf(startTime));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_close:
                finish();
                break;
            case R.id.iv_thum:
                captureCamera(true);
                break;
            case R.id.tv_change_camera:
                changeCamera();
                break;
            case R.id.iv_room_set_secret:
                // Turning secret on opens the invite popup with the current invitees. If it comes
                // back with nobody, onActivityResult switches secret off again.
                secret = !secret;
                secretView.setImageResource(secret ? R.drawable.btn_secret_on : R.drawable.btn_secret_off);
                if (secret) {
                    Intent i = new Intent(this, PrivateInviteSelectPopupActivity.class);
                    i.putStringArrayListExtra("list", invitees);
                    startActivityForResult(i, REQUEST_INVITE);
                }
                break;
            case R.id.iv_room_set_pr_link:
                showSignLinkPopup(signLink);
                break;
            case R.id.layout_category:
                // The popup gets the category list and the stored key, and the chosen key comes
                // back under REQUEST_CATEGORY.
                Intent i = new Intent(this, CategoryPopupActivity.class);
                i.putParcelableArrayListExtra("list", categoryList);
                i.putExtra("key", PlupPreferences.getCategoryBroadcast(this));
                startActivityForResult(i, REQUEST_CATEGORY);
                break;
            case R.id.tv_start:
                // Checks run in order: blocked words in the title, then a stored category, then an
                // uploaded picture. The first one that fails only shows a toast.
                String title = titleInput.getText().toString().trim();
                if (CommonUtils.getSpecialBlock(DBManager.createInstnace(this).getBlockWordList(), title)) {
                    Toast.makeText(this, R.string.blockword_err, Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(PlupPreferences.getCategoryBroadcast(this))) {
                    Toast.makeText(this, R.string.category_broadcast, Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(imgUrl)) {
                    // Without a bucket no upload can have happened, so the initializing message is
                    // shown; once a bucket exists, a different message is shown.
                    Toast.makeText(this, TextUtils.isEmpty(bucketName) ? R.string.broadcast_start_btn_initialize
                            : R.string.screen_recorder_thumbnail, Toast.LENGTH_SHORT).show();
                } else {
                    // A blank title falls back to the hint, so an empty field starts the broadcast
                    // titled with the display name followed by 's Live!!.
                    startLive(TextUtils.isEmpty(title) ? titleInput.getHint().toString() : title);
                }
                break;
        }
    }

    private void updateCategory(String key) {
        String name = "";
        // The search is linear and keeps going after a match, so with duplicate keys the last name
        // wins. A null list or key leaves the name empty.
        if (categoryList != null && key != null) {
            for (CategoryInfo info : categoryList) {
                if (key.equals(info.getKey())) {
                    name = info.getName();
                }
            }
        }
        ((ImageView) findViewById(R.id.iv_category)).setImageResource(TextUtils.isEmpty(key) ? R.drawable.btn_category_off : R.drawable.btn_category_on);
        categoryText.setText(name);
    }

    private void updatePrLinkIcon() {
        prLinkView.setImageResource(TextUtils.isEmpty(signLink) ? R.drawable.btn_url_off : R.drawable.btn_url_on);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Starts the preview for any request code and any result.
        preview.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null) {
            // A cancelled or empty result matters only for the invite popup. With nobody invited,
            // secret switches off; a cancel while earlier invitees remain leaves secret on.
            if (requestCode == REQUEST_INVITE && invitees.isEmpty()) {
                // No one invited: the broadcast stays public.
                secret = false;
                secretView.setImageResource(R.drawable.btn_secret_off);
            }
            return;
        }
        if (requestCode == REQUEST_PR_LINK) {
            signLink = data.getStringExtra("signLink");
            PlupPreferences.setBroadcastSingLink(this, signLink);
            updatePrLinkIcon();
            // While live, the new link also goes to the live entry and to whichever chat fragment
            // is shown.
            if (liveInfo != null) {
                liveInfo.setSignLink(signLink);
                liveRef().child("signLink").setValue(signLink);
                if (chatFragment instanceof ChatFragment) {
                    ((ChatFragment) chatFragment).setSignLink(signLink);
                } else if (chatFragment instanceof ChatFragment2) {
                    ((ChatFragment2) chatFragment).setSignLink(signLink);
                }
            }
        } else if (requestCode == REQUEST_INVITE) {
            ArrayList<String> list = data.getStringArrayListExtra("list");
            // A null list counts as empty, which switches secret off.
            invitees = list == null ? new ArrayList<String>() : list;
            if (invitees.isEmpty()) {
                secret = false;
                secretView.setImageResource(R.drawable.btn_secret_off);
            }
        } else if (requestCode == REQUEST_CATEGORY) {
            String key = data.getStringExtra("key");
            // The key is stored in preferences, which the start checks and startLive read later.
            PlupPreferences.setCategoryBroadcast(this, key);
            updateCategory(key);
        }
    }

    // ---- live ----

    protected Firebase liveRef() {
        // Builds a fresh reference on each call from the fixed root and the current channelKey.
        return new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("live").child(channelKey);
    }

    /** Publishes the broadcast and opens the chat over the camera. */
    private void startLive(String title) {
        String uid = CommonUtils.getAuthUid(this);
        // The key is P: or B:, then the country, then the uid; for example, a secret broadcast
        // from KR by uid abc gets P:KR:abc. Each user therefore has one key per country and mode.
        channelKey = (secret ? "P:" : "B:") + PlupPreferences.getSettingCountry(this) + ":" + uid;

        liveInfo = new LiveInfo();
        liveInfo.setKey(channelKey);
        liveInfo.setUid(uid);
        liveInfo.setDisplayName(CommonUtils.getAuthDiaplayName());
        liveInfo.setImgPath(CommonUtils.getAuthImgPath());
        liveInfo.setTitle(title);
        liveInfo.setCapturePath(imgUrl);
        liveInfo.setSignLink(signLink);
        liveInfo.setCategory(PlupPreferences.getCategoryBroadcast(this));
        liveInfo.setStartTime(startTime);
        liveInfo.setCurrentFlag(CommonUtils.getServerTimestamp());
        liveInfo.setConnection("YES");
        liveInfo.setOs("aos");
        // Recording starts before the entry is written, because the playlist URL comes from the
        // recorder. Any failure leaves liveInfo null, so the setup panel stays usable.
        try {
            // The camera goes to the bucket as HLS segments; viewers play the manager's playlist.
            recorderManager.set(preview.getCamera(), secret, title, imgUrl, signLink, PlupPreferences.getCategoryBroadcast(this));
            recorderManager.setStart();
            liveInfo.setUrl(recorderManager.getLiveInfo().getUrl());
        } catch (Exception e) {
            liveInfo.setUrl("");
            liveInfo = null;
            Toast.makeText(this, R.string.broadcast_start_btn_initialize, Toast.LENGTH_SHORT).show();
            return;
        }
        // The video size recorded is the preview view's size at the moment of starting.
        liveInfo.setVideoWidth(previewView.getWidth());
        liveInfo.setVideoHeight(previewView.getHeight());
        liveInfo.setIsPrivate(secret ? 1 : 0);
        // Invitees become private users only for a secret broadcast; for a public one the list is
        // ignored.
        if (secret) {
            for (String invitee : invitees) {
                PrivateUserInfo info = new PrivateUserInfo();
                info.setTimestamp(CommonUtils.getServerTimestamp());
                liveInfo.addPrivateUser(invitee, info);
            }
        }
        // User type and location come from MainActivity's static fields; each pair is set only
        // when its field is set.
        if (MainActivity.mUserInfo != null) {
            liveInfo.setUserType(MainActivity.mUserInfo.getType());
            liveInfo.setSortType(MainActivity.mUserInfo.getSortType());
        }
        if (MainActivity.mMyLocation != null) {
            liveInfo.setLat(MainActivity.mMyLocation.getLatitude());
            liveInfo.setLng(MainActivity.mMyLocation.getLongitude());
        }

        // The whole entry is written at once, replacing anything left under the same key.
        liveRef().setValue(liveInfo);
        // If the app drops off without ending, viewers see the broadcast as disconnected.
        Map<String, Object> gone = new HashMap<String, Object>();
        gone.put("connection", "NO");
        liveRef().onDisconnect().updateChildren(gone);
        DBManager.createInstnace(this).addLiveTitle(title, System.currentTimeMillis());
        ((PlupApplication) getApplication()).setBroadCastActivity(this);
        ((PlupApplication) getApplication()).generateEvent("broadcast", secret ? "startcamera:secret" : "startcamera", "Android:" + uid);

        // The setup panel hides and the chat is added over the camera. Its arguments carry the
        // live record and mark this side as the broadcaster.
        setupLayout.setVisibility(View.GONE);
        Bundle args = new Bundle();
        args.putString("uid", uid);
        args.putBoolean("isBroadCaster", true);
        args.putDouble("lat", liveInfo.getLat());
        args.putDouble("lng", liveInfo.getLng());
        args.putString("title", title);
        args.putParcelable("liveinfo", liveInfo);
        args.putBoolean("isinit", true);
        chatFragment = createChatFragment(args);
        getSupportFragmentManager().beginTransaction().add(R.id.container, chatFragment).commit();
    }

    /**
     * Subclasses can override this to use another chat fragment; this one marks a secret broadcast
     * private before its arguments are set.
     */
    protected Fragment createChatFragment(Bundle args) {
        ChatFragment fragment = new ChatFragment();
        if (secret) {
            fragment.setBroadCastPrivate();
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Removes the broadcast, records it in brHistory and, with showResult, shows its result; the
     * screen closes.
     */
    protected void endLive(boolean showResult) {
        // Nothing is live, so the screen only closes; this is why a second call only finishes.
        if (liveInfo == null) {
            finish();
            return;
        }
        // liveInfo is cleared first, so onStop, onDestroy and the receiver, which all check it, do
        // not end the broadcast again.
        LiveInfo ended = liveInfo;
        liveInfo = null;
        ((PlupApplication) getApplication()).setBroadCastActivity(null);

        // The counts stay 0 when neither chat fragment is shown. finishUserIn runs only after they
        // are read.
        long uvCount = 0, like = 0, point = 0;
        if (chatFragment instanceof ChatFragment) {
            ChatFragment f = (ChatFragment) chatFragment;
            uvCount = f.getViewerUvCount();
            like = f.getLikeCount();
            point = f.getGetPoint();
            f.finishUserIn();
        } else if (chatFragment instanceof ChatFragment2) {
            ChatFragment2 f = (ChatFragment2) chatFragment;
            uvCount = f.getViewerUvCount();
            like = f.getLikeCount();
            point = f.getGetPoint();
            f.finishUserIn();
        }
        long endTime = CommonUtils.getServerTimestamp();
        // An error from stopping the recorder is ignored, so the live entry is still removed.
        try {
            // Stops recording; the VOD playlist and the chat log go to the bucket.
            recorderManager.setEnd();
        } catch (Exception e) {
        }

        // The disconnect update is cancelled before the entry is removed, so a later disconnect
        // does not write connection under the removed key.
        liveRef().onDisconnect().cancel();
        liveRef().removeValue();
        // The viewer list for this channel is removed along with the entry.
        new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("liveViewerList").child(channelKey).removeValue();

        String uid = CommonUtils.getAuthUid(this);
        HashMap<String, Object> history = new HashMap<String, Object>();
        history.put("title", ended.getTitle());
        history.put("signLink", ended.getSignLink());
        history.put("imgPath", ended.getCapturePath());
        history.put("endTime", endTime);
        history.put("uvCount", uvCount);
        history.put("like", like);
        history.put("point", point);
        history.put("lat", ended.getLat());
        history.put("lng", ended.getLng());
        history.put("category", ended.getCategory());
        if (ended.getIsPrivate() == 1) {
            history.put("isPrivate", "1");
        }
        // Keyed by the start time from BucketReady, so each broadcast gets its own history record
        // under the user.
        new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("brHistory").child(uid).child(String.valueOf(ended.getStartTime())).setValue(history);
        // What keeping the VOD writes, as for a screen broadcast.
        HashMap<String, Object> vod = new HashMap<String, Object>(history);
        // The VOD map is a copy of history plus a report count, the video size and the recorder's
        // paths and duration. It is only handed to the result popup.
        vod.put("reportCount", 0);
        vod.put("videoWidth", ended.getVideoWidth());
        vod.put("videoHeight", ended.getVideoHeight());
        vod.put("vodPath", recorderManager.getVODPath());
        vod.put("chatPath", recorderManager.getVODChatPath());
        vod.put("duration", recorderManager.getLiveDuration());

        if (showResult) {
            Intent i = new Intent(this, BroadCastResultPopupActivity.class);
            i.putExtra("title", ended.getTitle());
            i.putExtra("startTime", ended.getStartTime());
            i.putExtra("endTime", endTime);
            i.putExtra("like", like);
            i.putExtra("point", point);
            // uvCount is narrowed to int for the popup.
            i.putExtra("uvCount", (int) uvCount);
            i.putExtra("isPrivate", ended.getIsPrivate());
            i.putExtra("VODHistoryData", vod);
            i.putExtra("LiveInfo", ended);
            keepLiveOnStop = true;
            startActivity(i);
        }
        // The screen closes whether or not the popup was opened.
        finish();
    }

    /**
     * The receiver ignores everything while liveInfo is null, so a stop that arrives during setup
     * does nothing.
     */
    private final BroadcastReceiver broadcastUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Type 1: an admin stopped this broadcast.
            if (liveInfo != null && intent.getIntExtra("type", -1) == 1) {
                Toast.makeText(BroadCastHWActivity.this, R.string.mediaplay_play_error_edge, Toast.LENGTH_LONG).show();
                // Ends without the result popup.
                endLive(false);
            }
        }
    };

    // ---- called by the chat and profile screens ----

    /** Blocks a viewer from this broadcast and drops them from the viewer list. */
    public void addBlockUser(final ProfileInfo profileInfo) {
        // Needs a running broadcast and a viewer uid; without them nothing is written.
        if (liveInfo == null || profileInfo == null || TextUtils.isEmpty(profileInfo.getUid())) {
            return;
        }
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("imgPath", profileInfo.getImgPath());
        data.put("displayName", profileInfo.getDisplayName());
        // Written under blockUser and the viewer's uid in the live entry. The viewer leaves the
        // chat's list only after the write succeeds.
        liveRef().child("blockUser").child(profileInfo.getUid()).setValue(data, new Firebase.CompletionListener() {
            @Override
            public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                if (firebaseError != null) {
                    return;
                }
                if (chatFragment instanceof ChatFragment) {
                    ((ChatFragment) chatFragment).removeViewerList(profileInfo.getUid());
                } else if (chatFragment instanceof ChatFragment2) {
                    ((ChatFragment2) chatFragment).removeViewerList(profileInfo.getUid());
                }
            }
        });
    }

    /** Shows the title over the camera with the given visibility. */
    public void changeTitle(String title, int visibility) {
        titleText.setText(title);
        titleText.setVisibility(visibility);
    }

    public void changeCamera() {
        preview.switchCamera();
    }

    /** Takes a new broadcast picture; with upload it replaces the broadcast's picture. */
    public void captureCamera(final boolean upload) {
        flash();
        preview.takePicture(new CameraPreview.PictureCallback() {
            @Override
            public void onPicture(Bitmap bitmap) {
                if (bitmap == null) {
                    Toast.makeText(BroadCastHWActivity.this, R.string.broadcast_share_popup_screenshot_fail, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Saved as a JPEG at quality 80, named by the current time, in the profile folder.
                // A write failure keeps the old picture and path.
                File file = new File(PlupPreferences.getProfileFile(BroadCastHWActivity.this), System.currentTimeMillis() + ".jpg");
                try {
                    FileOutputStream out = new FileOutputStream(file);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                    out.close();
                } catch (Exception e) {
                    Toast.makeText(BroadCastHWActivity.this, R.string.broadcast_share_popup_save_fail, Toast.LENGTH_SHORT).show();
                    return;
                }
                // imgPath points to the new file even without an upload, so a later BucketReady
                // uploads this picture.
                imgPath = file.getAbsolutePath();
                thumbView.setImageBitmap(bitmap);
                if (upload) {
                    uploadPicture(imgPath);
                }
            }
        });
    }

    /** The camera frame now shown (the broadcast picture when there is none). */
    public void getCaptureImage(CaptureCallback callback) {
        flash();
        // The live frame comes first and the saved picture is the fallback.
        Bitmap bitmap = preview.snapshot();
        if (bitmap == null && !TextUtils.isEmpty(imgPath)) {
            bitmap = BitmapFactory.decodeFile(imgPath);
        }
        callback.onCaptureImageBitmap(bitmap);
    }

    private void flash() {
        // Shows the capture overlay at full alpha, fades it out over 300 ms and then hides it.
        final View captureView = findViewById(R.id.view_capture);
        captureView.setAlpha(1f);
        captureView.setVisibility(View.VISIBLE);
        captureView.animate().alpha(0f).setDuration(300).withEndAction(new Runnable() {
            @Override
            public void run() {
                captureView.setVisibility(View.GONE);
            }
        });
        // The pool holds one stream, and the sound is loaded on the first flash only.
        if (shutterSound == null) {
            shutterSound = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
            shutterSoundId = shutterSound.load(this, R.raw.shutter, 1);
        }
        shutterSound.play(shutterSoundId, 1, 1, 0, 0, 1);
    }

    /**
     * Null until BucketReady succeeds.
     */
    public String getBucketName() {
        return bucketName;
    }

    public void setPayStarAnimationOn(PaymentItemType item) {
        // Queues the item on the payment animator created in onCreate.
        payAnimator.addAnimations(item);
    }

    public void showSignLinkPopup(String signLink) {
        Intent intent = new Intent(this, PrLinkInputPopupActivity.class);
        intent.putExtra("signLink", signLink);
        // NO_HISTORY drops the popup from the back stack once it is left. The link comes back
        // under REQUEST_PR_LINK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivityForResult(intent, REQUEST_PR_LINK);
    }

    /** The screen is left for an SNS share: the broadcast goes on meanwhile. */
    public void setActivityStopSNS() {
        keepLiveOnStop = true;
    }

    /** Ends the broadcast and shows its result. */
    public void finishBroadCast() {
        // Shows the result popup, unlike setFinish.
        endLive(true);
    }

    /** Ends the broadcast without the result; type tells why (0 closed, 1 stopped by an admin). */
    public void setFinish(int type) {
        ((PlupApplication) getApplication()).generateEvent("broadcast", "finish:" + type, "broadcastingView");
        endLive(false);
    }

    // ---- lifecycle ----

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        // The app's own screens open on top of a running broadcast without ending it.
        ComponentName target = intent.getComponent();
        // Only intents that name a component in this package set the flag; implicit intents leave
        // it unchanged.
        if (target != null && getPackageName().equals(target.getPackageName())) {
            keepLiveOnStop = true;
        }
        super.startActivityForResult(intent, requestCode, options);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared on every return, so the next onStop ends the broadcast unless something sets the
        // flag again.
        keepLiveOnStop = false;
        preview.start();
    }

    @Override
    protected void onPause() {
        // The camera is released while paused and started again in onResume.
        preview.stop();
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A configuration change never ends the broadcast; otherwise, moving off the screen
        // without the flag ends it with type 0.
        if (liveInfo != null && !keepLiveOnStop && !isChangingConfigurations()) {
            setFinish(0);
        }
    }

    @Override
    public void onBackPressed() {
        // The chat fragments get the first chance to handle back. After that, a live broadcast
        // ends with its result, and only during setup does back close the screen normally.
        if (chatFragment instanceof ChatFragment && ((ChatFragment) chatFragment).onBackButtonPressed()) {
            return;
        }
        if (chatFragment instanceof ChatFragment2 && ((ChatFragment2) chatFragment).onBackButtonPressedEffectView()) {
            return;
        }
        if (liveInfo != null) {
            finishBroadCast();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Ending here covers a screen destroyed while still live, for example after keepLiveOnStop
        // kept onStop from ending it.
        if (liveInfo != null) {
            endLive(false);
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastUpdateReceiver);
        payAnimator.Destory();
        if (shutterSound != null) {
            shutterSound.release();
        }
        preview.stop();
        super.onDestroy();
    }
}
