/*
 * Runs the chat overlay that sits over a live viewer screen, a replay, or the broadcaster's camera
 * screen: it wires the sliding panel, message box, viewer-list header and share buttons, and
 * relays chat rows, stars, likes and reports to Firebase. ChatView renders the chat/<uid> node and
 * calls back into addViewerList, removeViewerList and startStarDownAnimation, which keep the
 * viewers list, the viewerImages map and the static mViewListDataMax in step. Host activities are
 * reached through instanceof casts, and the isBroadCaster flag read in onCreateView splits most
 * paths. Free-star likes and paid-star spending are batched on uiHandler with a one-second delay
 * and flushed in onDestroy; onActivityCreated needs the chatRef that onCreateView builds.
 */
package tv.pandora.plup.ui.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import tv.pandora.plup.PlupApplication;
import tv.pandora.plup.PlupConfig;
import tv.pandora.plup.R;
import tv.pandora.plup.common.CaptureBitmapHolder;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.common.ConfirmDialog2;
import tv.pandora.plup.common.ContextUtil;
import tv.pandora.plup.common.CountDownProgress;
import tv.pandora.plup.common.ErrorLogger;
import tv.pandora.plup.common.ProfileLoadTask;
import tv.pandora.plup.common.UrlShortener;
import tv.pandora.plup.common.ViewUtils;
import tv.pandora.plup.data.ChatInfo;
import tv.pandora.plup.data.DBManager;
import tv.pandora.plup.data.JobList;
import tv.pandora.plup.data.LiveInfo;
import tv.pandora.plup.data.PaymentItemType;
import tv.pandora.plup.data.PaymentStarStyle;
import tv.pandora.plup.data.ProfileInfo;
import tv.pandora.plup.data.SubscriberInfo;
import tv.pandora.plup.data.ViewerInfo;
import tv.pandora.plup.star.startpoint.Star;
import tv.pandora.plup.star.startpoint.StarPoint;
import tv.pandora.plup.star.tasks.ChatStarTaskQueue;
import tv.pandora.plup.ui.BroadCastHWActivity;
import tv.pandora.plup.ui.MainActivity;
import tv.pandora.plup.ui.ProfilePopupActivity;
import tv.pandora.plup.ui.SharePopupActivity;
import tv.pandora.plup.ui.VideoExoViewActivity;
import tv.pandora.plup.ui.VideoViewActivity;
import tv.pandora.plup.ui.adapter.ChatView;
import tv.pandora.plup.ui.adapter.ViewerListAdapter;
import tv.pandora.plup.ui.slidingup.SlidingUpPanelLayout;

/**
 * Single click handler for the title, the sign link, the link button and the header buttons that
 * pass this to setOnClickListener; onClick switches on the view id, so the broadcaster and viewer
 * header variants reach the same cases.
 */
public class ChatFragment extends Fragment implements View.OnClickListener {

    /**
     * Full length of the capture cooldown in milliseconds; startCountdown sets it to 10000, and
     * the countdown handler subtracts the remaining time from it to get the progress it draws.
     */
    private long countdownMax;
    /**
     * Static, so every instance shares one list, and onCreateView clears it. Entries are added
     * when a viewer's profile arrives from Firebase and are updated in place, but nothing here
     * removes them, so the list keeps everyone seen in this session; addLikePoint adds to their
     * like points and viewerCountSyncRunnable writes the whole list under the live key.
     */
    public static ArrayList<ViewerInfo> mViewListDataMax = new ArrayList<ViewerInfo>();
    /**
     * Inflated only on the first onCreateView; later calls reuse the same view tree and attach
     * fresh listeners to it.
     */
    private View rootView;

    private ListView viewerListView;

    private FrameLayout emptyViewerLayout;

    private TextView addressView;
    /**
     * Unique-viewer count from the server, as text; "0" makes updateViewerCount show only the
     * current viewer count, and any other value must parse as a long.
     */
    String maxViewerCount = "0";

    private int halfScreenHeight;

    private ImageView brLinkIcon;
    /**
     * chatRef is chat/<uid> for this room; userChatRef is this user's child under it and holds the
     * join row written in onActivityCreated and removed by finishUserIn; profileRef is built on
     * first use by the addViewerList methods.
     */
    private Firebase profileRef, chatRef, userChatRef;
    private TextView viewerCountView;

    /**
     * Points at this user's likelist entry for this broadcast, found by loadLikeHistory or pushed
     * new by likeSendRunnable, so that later like writes overwrite a single entry.
     */
    private Firebase likeRef;
    /**
     * Stays false until loadLikeHistory has finished on any of its paths; likeSendRunnable keeps
     * rescheduling itself while it is false, so that sentLikeCount holds the stored total before
     * anything is written.
     */
    private boolean isLikeLoaded = false;
    /**
     * sentLikeCount is the like total last confirmed as stored; pendingLikeCount counts free-star
     * taps not yet written. The value written is their sum, e.g. 20 stored plus 4 taps writes 24.
     */
    private long sentLikeCount, pendingLikeCount;
    /**
     * totalStarCount as of the last successful viewer-list write; viewerCountSyncRunnable compares
     * against it to skip writes when nothing has changed.
     */
    private long lastViewerCountSent;
    Handler uiHandler = new Handler();
    /**
     * Once-a-second sync of the shared viewer list. It reposts itself before anything else, so the
     * early return still keeps the loop alive until onDestroy removes it. A write happens only
     * when totalStarCount has moved since the last confirmed write, and lastViewerCountSent is
     * updated only on success, so a failed write is tried again on the next tick: with the count
     * going from 4 to 6, that tick writes, success stores 6, and the following ticks do nothing.
     */
    private Runnable viewerCountSyncRunnable = new Runnable() {
        @Override
        public void run() {
            uiHandler.postDelayed(viewerCountSyncRunnable, 1000);

            // Nothing is written before the first star has been counted.
            if (totalStarCount < 1) return;

            if (lastViewerCountSent != totalStarCount) {
                MainActivity.mFbLiveViewerList.child(liveInfo.getKey()).setValue(mViewListDataMax, new Firebase.CompletionListener() {
                    @Override
                    public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                        if (firebaseError == null) {
                            lastViewerCountSent = totalStarCount;
                        }
                    }
                });
            }
        }
    };

    /**
     * Zoom level last applied to the location map; the camera listener compares against it so that
     * its own moveCamera call does not loop.
     */
    private float mapZoom;

    private ViewerListAdapter viewerAdapter;
    LinearLayout inputLayout;

    private TextView friendText;
    private boolean isBroadCaster, isVod;

    private EditText messageInput;
    /**
     * isChatExpanded mirrors the last settled panel state; restoreActivityTitle is set when a
     * broadcaster taps the title and tells the next collapse or expand callback to show the host
     * activity's title again.
     */
    boolean isChatExpanded = true, restoreActivityTitle;

    private ImageView moreIcon;
    LinearLayout bottomLayout, titleLayout;
    private LinearLayout profileSnsLayout;
    /**
     * True from the start of a panel state change until it settles in the collapsed or expanded
     * callback.
     */
    private boolean isPanelSliding;

    private String title, signLink;

    private SlidingUpPanelLayout slidingLayout;

    /**
     * Backs viewerAdapter and holds the people currently in the room, ordered by star count
     * wherever a re-sort happens; removeViewerList takes people out.
     */
    private ArrayList<ViewerInfo> viewers = new ArrayList<ViewerInfo>();
    /**
     * Maps uid to image path for every uid ever added; leaving does not clear it, so its size is
     * the unique-viewer count. A present key, even with an empty value, also tells addViewerList's
     * network callback that the join row was already added.
     */
    private HashMap<String, String> viewerImages = new HashMap<String, String>();

    private ValueEventListener broadcastListener = null;
    private TextView titleView;
    private View signLinkLayout;
    private ImageView privateIcon;

    SimpleDraweeView backgroundImage;
    private View shareLayout, shareButton, brLinkLayout;
    View seekLayout;
    private LinearLayout friendLayout;
    TextView seekText;
    TextView seekMaxText;

    SeekBar seekBar;

    private ImageView friendIcon, profileImage, captureIcon, friendSmallIcon;
    private TextView profileNameView;

    /**
     * Orders viewers by star count, highest first, with equal counts comparing as 0;
     * Collections.sort is stable, so equal counts keep their join order. Counts 3, 10, 3 sort to
     * 10, 3, 3, with the two 3s in their original order.
     */
    private Comparator<ViewerInfo> viewerComparator = new Comparator<ViewerInfo>() {
        @Override
        public int compare(ViewerInfo item1, ViewerInfo item2) {

            int compare;
            if (item1.getStarCount() > item2.getStarCount()) {
                compare = -1;
            } else if (item1.getStarCount() == item2.getStarCount()) {
                compare = 0;
            } else {
                compare = 1;
            }

            return compare;
        }
    };

    private LiveInfo liveInfo;
    private ChatView chatAdapter;

    tv.pandora.plup.swipeback.SwipeBackLayout swipeBack;

    /**
     * -1 marks an unknown location; setupProfileHeader hides the map when either coordinate is -1,
     * and AddressTask returns an empty address for it.
     */
    private double longitude = -1, latitude = -1;

    /**
     * isRestart skips the join row in onActivityCreated; isPrivate hides the share and SNS buttons
     * and is set by setBroadCastPrivate.
     */
    private boolean isRestart, isPrivate;

    public ChatFragment() {
    }

    /**
     * Builds the long landing URL that ShareUrlTask shortens: the landing base followed by the
     * AES-encoded id, then &stream, &thumbnail, &width, &height, &vod and, for replays,
     * &starttime. Any exception ends the build and returns the URL assembled so far, so a failure
     * while encoding the stream leaves just the base plus the id.
     */
    private String buildShareUrl() {

        String share_url = PlupConfig.FACEBOOK_LANDING_URL;
        try {
            String encrypt_uid;
            // A live is identified by its broadcast key; a replay by the broadcaster uid together
            // with the starttime parameter added below.
            if (!isVod) {
                encrypt_uid = CommonUtils.AES_Encode(liveInfo.getKey(), "YOUR_AES_KEY_HERE");
            } else {
                encrypt_uid = CommonUtils.AES_Encode(liveInfo.getUid(), "YOUR_AES_KEY_HERE");
            }

            share_url += encrypt_uid;

            String encrypt_url;
            if (!isVod) {
                encrypt_url = CommonUtils.AES_Encode(liveInfo.getUrl(), "YOUR_AES_KEY_HERE");
            } else {
                encrypt_url = CommonUtils.AES_Encode(liveInfo.getVodPath(), "YOUR_AES_KEY_HERE");
            }
            // An empty encoding leaves the stream parameter out rather than sending an empty
            // value.
            if (!TextUtils.isEmpty(encrypt_url)) {
                share_url += "&stream=" + encrypt_url;
            }
            if (!TextUtils.isEmpty(liveInfo.getCapturePath())) {
                String encrypt_capture = CommonUtils.AES_Encode(liveInfo.getCapturePath(), "YOUR_AES_KEY_HERE");
                if (!TextUtils.isEmpty(encrypt_capture)) {
                    share_url += "&thumbnail=" + encrypt_capture;
                }
            }
            // Zero means the size is not known, so the width and height parameters are left out.
            if (liveInfo.getVideoWidth() != 0) {
                share_url += "&width=" + liveInfo.getVideoWidth();
            }
            if (liveInfo.getVideoHeight() != 0) {
                share_url += "&height=" + liveInfo.getVideoHeight();
            }
            // The flag is always present, as the text true or false.
            share_url += "&vod=" + isVod;
            if (isVod) {
                share_url += "&starttime=" + liveInfo.getStartTime();
            }

        } catch (Exception e) {

        }
        return share_url;
    }

    private boolean isReported = false;


    /**
     * Star totals start at zero for each creation; onDestroy reports them as analytics events, and
     * only when they are above zero.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        payStarTotal = 0;
        freeStarTotal = 0;
    }

    /**
     * Builds the whole UI from the arguments bundle, which must be present: uid names the chat
     * node, liveinfo carries the broadcast, the chat_vod_path keys pick the ChatView mode, and
     * isBroadCaster picks the broadcaster or viewer layout. chatRef must exist before ChatView is
     * created, and isBroadCaster must be read before setupProfileHeader; the order below does
     * both.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (rootView == null) {
            rootView = inflater.inflate(R.layout.chat_ui, container, false);
        }

        // The shared list is emptied so that a new room does not inherit the previous room's
        // viewers.
        mViewListDataMax.clear();
        halfScreenHeight = CommonUtils.getScreenHeight(getActivity()) / 2;
        final String uid = getArguments().getString("uid");
        longitude = getArguments().getDouble("lng");
        latitude = getArguments().getDouble("lat");
        liveInfo = getArguments().getParcelable("liveinfo");
        isRestart = getArguments().getBoolean("is_restart", false);

        chatRef = new Firebase(PlupConfig.FIREBASE_URL).child("chat").child(uid);

        backgroundImage = (SimpleDraweeView) rootView.findViewById(R.id.webp_background);

        // The background is sized to the full display minus the status bar, whose height is looked
        // up by resource name and stays 0 if the platform has none; any exception here skips the
        // background image entirely.
        try {
            int status_height = 0;
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                status_height = getResources().getDimensionPixelSize(resourceId);
            }

            int height = getResources().getDisplayMetrics().heightPixels - status_height;
            int width = getResources().getDisplayMetrics().widthPixels;
            ViewGroup.LayoutParams p = backgroundImage.getLayoutParams();
            p.width = width;
            p.height = height;
            backgroundImage.setLayoutParams(p);

            setBackGroundAnimation(liveInfo);
        } catch (Exception e) {

        }

        seekLayout = rootView.findViewById(R.id.lay_seek);
        seekBar = (SeekBar) rootView.findViewById(R.id.seek_video);
        seekBar.setPadding(0, 0, 0, 0);
        seekText = (TextView) rootView.findViewById(R.id.seek_text);
        seekMaxText = (TextView) rootView.findViewById(R.id.seek_max);

        // The three callbacks share seekByUser. Starting a drag clears it, each user move seeks
        // the VideoExoViewActivity video directly, and letting go sets the flag and hands the
        // final position to ChatView. The next onProgressChanged, whatever its source, then moves
        // ChatView's play time once, clears the flag and logs the seek event.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seekByUser = true;
                if (chatAdapter != null) {
                    chatAdapter.setLastPlayTimeBySeekBar(seekBar.getProgress());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seekByUser = false;
            }

            // fromUser is true only for drag moves; setSeekPrograss calls from the player arrive
            // here with fromUser false and can only take the seekByUser branch.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (seekByUser) {
                    if (chatAdapter != null) {
                        chatAdapter.setNowPlayTimeChangedBySeekBar(progress);
                    }
                    seekByUser = false;

                    ((PlupApplication) getActivity().getApplication()).generateEvent("event", "click:vodSeekBar", viewType);
                }

                // Only a VideoExoViewActivity host is seeked live during the drag; other hosts get
                // just the chat time update after release.
                if (fromUser && getActivity() instanceof VideoExoViewActivity) {
                    VideoExoViewActivity ac = (VideoExoViewActivity) getActivity();
                    ac.mVideoView.seekTo(progress);
                }
            }
        });

        starView = (Star) rootView.findViewById(R.id.starview);

        // Taps on empty chat space go through chatClickListener, which collapses the panel or,
        // when it is collapsed, sends a star.
        rootView.findViewById(R.id.layout_chat_root).setOnClickListener(chatClickListener);
        messageInput = (EditText) rootView.findViewById(R.id.et_msg);
        //set default ui
        boolean mIsFirstChatSend = getArguments().getBoolean("mIsFirstChatSend", false);
        // When the caller reports that a first chat was already sent, the box is cleared and a
        // VideoExoViewActivity host is told again, so its own state matches.
        if (mIsFirstChatSend) {
            messageInput.setText("");
            if (getActivity() instanceof VideoExoViewActivity) {
                ((VideoExoViewActivity) getActivity()).setIsFirstChatSend(true);
            }
        }
        // Every editor action is consumed, but only IME_ACTION_SEND sends; other actions leave the
        // text in place.
        messageInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    sendChatMessage();
                }
                return true;
            }
        });
        // While the chat list is switched off (not VISIBLE), a touch-down is consumed and a toast
        // shown, so the keyboard does not open; otherwise returning false lets the EditText handle
        // the touch.
        messageInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                boolean z = false;
                if (listLayout != null && motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    if (listLayout.getVisibility() != View.VISIBLE) {
                        Toast.makeText(getActivity(), getActivity().getString(R.string.chat_onoff_off_toast), Toast.LENGTH_SHORT).show();
                        z = true;
                    }
                }
                return z;
            }
        });
        // Clears the box and keeps focus and the keyboard, so the user can type again at once.
        rootView.findViewById(R.id.iv_erase).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                messageInput.setText("");
                messageInput.requestFocus();
                ContextUtil.setKeyboardVisible(getActivity(), messageInput, true);

                ((PlupApplication) getActivity().getApplication()).generateEvent("event", "click:textRemove", viewType);
            }
        });


        titleView = (TextView) rootView.findViewById(R.id.tv_title);
        signLinkLayout = rootView.findViewById(R.id.layout_sign_link);

        titleView.setOnClickListener(this);
        signLinkLayout.setOnClickListener(this);

        viewerCountView = (TextView) rootView.findViewById(R.id.tv_viewer_count);
        listLayout = (RelativeLayout) rootView.findViewById(R.id.layout_listview);

        rootView.findViewById(R.id.layout_change_height).setVisibility(View.GONE);

        bottomLayout = (LinearLayout) rootView.findViewById(R.id.layout_bottom);
        inputLayout = (LinearLayout) rootView.findViewById(R.id.layout_input_msg);
        titleLayout = (LinearLayout) rootView.findViewById(R.id.lay_title);

        chatScrollView = (ScrollView) rootView.findViewById(R.id.scrollview_chat);
        // chatScrollView has just been bound; the chat column is held to two thirds of the screen
        // width.
        updateChatWidth();
        chatListLayout = (LinearLayout) rootView.findViewById(R.id.layout_chat_list);

        chatListLayout.setOnClickListener(chatClickListener);

        String chat_vod_path = getArguments().getString("chat_vod_path");
        String chat_vod_path_read = getArguments().getString("chat_vod_path_read");

        // The first non-empty path picks the mode: chat_vod_path builds a ChatView with that path
        // but leaves isVod false; chat_vod_path_read builds a replay ChatView with the broadcast's
        // start, end and duration and marks isVod; with neither, a plain live ChatView listens to
        // chatRef.
        isVod = false;
        if (!TextUtils.isEmpty(chat_vod_path)) {
            chatAdapter = new ChatView<ChatInfo>(chatRef, ChatInfo.class, R.layout.chat_row, this, chatListLayout, chatScrollView, chat_vod_path);
        } else if (!TextUtils.isEmpty(chat_vod_path_read)) {
            chatAdapter = new ChatView<ChatInfo>(chatRef, ChatInfo.class, R.layout.chat_row, this, chatListLayout, chatScrollView, chat_vod_path_read, true, liveInfo.getStartTime(), liveInfo.getEndTime(), liveInfo.getDuration());

            isVod = true;
        } else {
            chatAdapter = new ChatView<ChatInfo>(chatRef, ChatInfo.class, R.layout.chat_row, this, chatListLayout, chatScrollView);
        }

        moreIcon = (ImageView) rootView.findViewById(R.id.iv_more);

        bottomButtonsLayout = rootView.findViewById(R.id.layout_bottom_btn);
        // Dual-purpose button: while the keyboard is up its icon is the enter arrow, and a
        // viewer's tap sends the message; otherwise the tap opens the panel with the title and
        // bottom bars showing.
        rootView.findViewById(R.id.layout_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isKeyboardShown) {
                    if (!isBroadCaster) {
                        sendChatMessage();
                    }
                } else {
                    titleLayout.setVisibility(View.VISIBLE);
                    bottomLayout.setVisibility(View.VISIBLE);
                    slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                }
            }
        });

        shareButton = rootView.findViewById(R.id.layout_iv_share);
        // The button is disabled until share runs and re-enables it. The first tap builds the long
        // URL and shortens it in ShareUrlTask, which stores shareUrl and then calls share; later
        // taps reuse the stored short URL. The share analytics event is logged only on the tap
        // that starts shortening.
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    shareButton.setEnabled(false);

                    if (TextUtils.isEmpty(shareUrl)) {
                        final String share_url = buildShareUrl();
                        new ShareUrlTask(ShareUrlTask.TYPE_SHARE).execute(share_url);

                        ((PlupApplication) getActivity().getApplication()).generateEvent("event", "click:share", viewType);
                    } else {
                        share(ShareUrlTask.TYPE_SHARE);
                    }
                } catch (Exception e) {
                    ErrorLogger.INSTANCE.error(getClass().getSimpleName(), e);
                }
            }
        });

        rootView.findViewById(R.id.layout_bottom_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        });

        // Detects the soft keyboard from the visible window height, acting only when that height
        // changes. A frame taller than two thirds of the screen counts as keyboard hidden: on a
        // 1920 px screen the cut is 1280, so 1800 means hidden and 1000 means shown. Any exception
        // during a pass is ignored, and the next height change tries again.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                try {
                    Rect r = new Rect();
                    rootView.getWindowVisibleDisplayFrame(r);
                    int height = r.bottom - r.top;

                    if (visibleHeight != height) {
                        visibleHeight = height;

                        // Keyboard hidden: restore the more icon, let the host video redraw,
                        // re-enable panel touch, and allow pull-to-back only while the panel is
                        // collapsed.
                        if (visibleHeight > CommonUtils.getScreenHeight(getActivity()) * 2 / 3) {
                            // Keyboard is hidden
                            isKeyboardShown = false;
                            moreIcon.setImageResource(R.drawable.btn_more);

                            if (getActivity() instanceof VideoViewActivity) {
                                ((VideoViewActivity) getActivity()).videoInvalidate();
                            } else if (getActivity() instanceof VideoExoViewActivity) {
                                ((VideoExoViewActivity) getActivity()).videoInvalidate();
                            }

                            if (swipeBack != null && slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                                setEnablePullToBack(true);
                            }
                            if (slidingLayout != null) {
                                slidingLayout.setTouchEnabled(true);
                            }
                            // Offset of the chat bottom above the panel's bottom bar plus a 16 dp
                            // margin, measured only while the keyboard is hidden; it stays -1
                            // until the first such pass.
                            chatBottomOffset = height - (int) getResources().getDimension(R.dimen.chat_slidingpanel_bottom_height) - CommonUtils.getDpToPix(getActivity(), 16);
                        } else {
                            // Keyboard shown: the more button turns into a send arrow, and both
                            // pull-to-back and panel dragging are turned off so typing gestures do
                            // not move the screen.
                            isKeyboardShown = true;
                            moreIcon.setImageResource(R.drawable.btn_enter);

                            if (swipeBack != null) {
                                setEnablePullToBack(false);
                            }
                            if (slidingLayout != null) {
                                slidingLayout.setTouchEnabled(false);
                            }
                        }


                        // Both states hand the new visible height to the host so the video is
                        // resized around the keyboard.
                        if (getActivity() instanceof VideoViewActivity) {
                            ((VideoViewActivity) getActivity()).setVideoSize3(visibleHeight);
                        } else if (getActivity() instanceof VideoExoViewActivity) {
                            ((VideoExoViewActivity) getActivity()).setVideoSize3(visibleHeight);

                        }

                        // Rotation values 1 and 3 are the platform's 90 and 270 degree rotations,
                        // the landscape cases, which get the no-suggestions input type; portrait
                        // gets plain text input.
                        int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
                        if (rotation == 3 || rotation == 1) {
                            messageInput.setInputType(android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                        } else {
                            messageInput.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
                        }

                    }
                } catch (Exception e) {

                }
            }
        });

        slidingLayout = (SlidingUpPanelLayout) rootView.findViewById(R.id.sliding_layout);
        slidingLayout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {

            ViewGroup.LayoutParams bottomLayoutParams = bottomLayout.getLayoutParams();
            ViewGroup.LayoutParams titleLayoutParams = titleLayout.getLayoutParams();

            // Title alpha is twice the slide offset, clamped to 0..1, and the bottom bar gets the
            // rest, so the title is fully shown once the panel is halfway open: offset 0.3 gives
            // title 0.6 and bottom 0.4, offset 0.7 gives 1 and 0. Pull-to-back is off while the
            // panel moves.
            @Override
            public void onPanelSlide(View panel, float slideOffset) {

                if (!isPanelSliding) {

                }

                if (swipeBack != null) {
                    setEnablePullToBack(false);
                }


                if (visibleHeight > -1) {
                    float alpah = slideOffset * 2;

                    if (alpah > 1) {
                        alpah = 1;
                    } else if (alpah < 0) {
                        alpah = 0;
                    }

                    titleLayout.setAlpha(alpah);
                    bottomLayout.setAlpha(1 - alpah);
                    bottomButtonsLayout.setVisibility(View.GONE);
                    titleLayout.setVisibility(View.VISIBLE);
                    bottomLayout.setVisibility(View.VISIBLE);
                }


            }

            // Settled collapsed: the bottom bar is shown, the extra bottom buttons only for
            // viewers, the title hidden, and pull-to-back allowed again.
            @Override
            public void onPanelCollapsed(View panel) {
                isPanelSliding = false;
                isChatExpanded = false;

                // A pending title restore from a broadcaster's title tap is consumed once, here or
                // in the expanded callback.
                if (restoreActivityTitle) {
                    restoreActivityTitle = false;
                    if (getActivity() instanceof BroadCastHWActivity) {
                        ((BroadCastHWActivity) getActivity()).changeTitle(title, View.VISIBLE);
                    }
                }


                if (bottomLayout != null && titleLayout != null && bottomButtonsLayout != null) {
                    bottomLayout.setVisibility(View.VISIBLE);
                    if (!isBroadCaster) {
                        bottomButtonsLayout.setVisibility(View.VISIBLE);
                    }
                    titleLayout.setVisibility(View.GONE);
                    titleLayout.setAlpha(0);
                    bottomLayout.setAlpha(1);
                }

                if (swipeBack != null) {
                    setEnablePullToBack(true);
                }
            }

            // Settled expanded: the title is shown and the bottom bars hidden. Pull-to-back is
            // turned off when the panel is collapsible; broadcasters set isPanelCollapsible false,
            // so for them it stays on.
            @Override
            public void onPanelExpanded(View panel) {
                isPanelSliding = false;
                isChatExpanded = true;

                if (restoreActivityTitle) {
                    restoreActivityTitle = false;
                    if (getActivity() instanceof BroadCastHWActivity) {
                        ((BroadCastHWActivity) getActivity()).changeTitle(title, View.VISIBLE);
                    }
                }

                if (bottomLayout != null && titleLayout != null && bottomButtonsLayout != null) {
                    bottomLayout.setVisibility(View.GONE);
                    bottomButtonsLayout.setVisibility(View.GONE);
                    titleLayout.setVisibility(View.VISIBLE);
                    titleLayout.setAlpha(1);
                    bottomLayout.setAlpha(0);
                }
                if (swipeBack != null && isPanelCollapsible) {
                    setEnablePullToBack(false);
                } else if (swipeBack != null) {
                    setEnablePullToBack(true);
                }


            }

            @Override
            public void onPanelAnchored(View panel) {

            }

            // Marks the panel as moving; the collapsed and expanded callbacks clear the mark.
            @Override
            public void onPanelStateChangeStart(SlidingUpPanelLayout.PanelState state) {
                isPanelSliding = true;

                if (state == SlidingUpPanelLayout.PanelState.EXPANDED) {
                }
            }

            @Override
            public void onPanelHidden(View panel) {

            }
        });

        // Read after the ChatView and panel setup but before setupProfileHeader, which picks the
        // header variant from it; viewType labels the click events sent from this screen.
        isBroadCaster = getArguments().getBoolean("isBroadCaster", false);
        viewType = isBroadCaster ? "broadcastingView" : "playerView";

        viewerListView = (ListView) rootView.findViewById(R.id.listview_viewer);
        // Hands vertical drags between the list and the panel: a touch-down stops the panel from
        // intercepting, and a move lets it intercept only when the list shows its first row at the
        // top, so dragging down at the top moves the panel while any other drag scrolls the list.
        // Returning false keeps the list's own handling.
        viewerListView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    slidingLayout.requestDisallowInterceptTouchEvent(true);

                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // let the panel intercept only when the list is scrolled to the top
                    if (viewerListView.getFirstVisiblePosition() == 0 && (viewerListView.getChildAt(0) == null || viewerListView.getChildAt(0).getTop() == 0)) {
                        slidingLayout.requestDisallowInterceptTouchEvent(false);
                    } else {
                        slidingLayout.requestDisallowInterceptTouchEvent(true);
                    }
                }

                return false;
            }
        });
        // The header is added before setAdapter below, which older platform ListView versions
        // require for header views.
        setupProfileHeader();

        viewerAdapter = new ViewerListAdapter(getActivity(), R.layout.chat_viewer_row, viewers);
        viewerAdapter.setIsBroadCaster(isBroadCaster);
        viewerListView.setAdapter(viewerAdapter);

        final String title = getArguments().getString("title");
        final String signLink = liveInfo.getSignLink();
        this.title = title;
        this.signLink = signLink;

        titleView.setText(title);


        // Broadcaster mode: the chat node is wiped so the broadcast starts with an empty chat,
        // chat input is hidden, and the broadcaster-only link, share, camera-switch and capture
        // buttons are shown.
        if (isBroadCaster) {
            chatRef.removeValue();
            chatAdapter.setIsBroadCaster(true);
            messageInput.setEnabled(false);
            rootView.findViewById(R.id.layout_input).setVisibility(View.GONE);

            viewerListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        // position - 1 skips the header view at list position 0 to reach the
                        // adapter's item; whatever a press on the header itself throws is
                        // swallowed.
                        ViewerInfo info = (ViewerInfo) viewerAdapter.getItem(position - 1);
                        blockConfirmDialog(info.getUid(), info.getName(), info.getImgPath());
                    } catch (Throwable e) {

                    }
                    return true;
                }
            });

            brLinkLayout = rootView.findViewById(R.id.layout_br_link);
            brLinkIcon = (ImageView) rootView.findViewById(R.id.iv_br_link);
            brLinkLayout.setVisibility(View.VISIBLE);
            brLinkLayout.setOnClickListener(this);

            shareLayout = rootView.findViewById(R.id.layout_share);
            shareLayout.setVisibility(View.VISIBLE);
            // Same shorten-once flow as shareButton, for the broadcaster's share button.
            shareLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {
                        shareLayout.setEnabled(false);

                        if (TextUtils.isEmpty(shareUrl)) {
                            final String share_url = buildShareUrl();
                            new ShareUrlTask(ShareUrlTask.TYPE_SHARE).execute(share_url);

                            ((PlupApplication) getActivity().getApplication()).generateEvent("event", "click:share", viewType);
                        } else {
                            share(ShareUrlTask.TYPE_SHARE);
                        }
                    } catch (Exception e) {
                        Log.e(getClass().getSimpleName(), e.getMessage());
                    }
                }
            });

            rootView.findViewById(R.id.layout_change_camera).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.layout_change_camera).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (getActivity() instanceof BroadCastHWActivity) {
                        ((BroadCastHWActivity) getActivity()).changeCamera();
                    }
                    ((PlupApplication) getActivity().getApplication()).generateEvent("event", "click:cameraRotate", viewType);
                }
            });

            rootView.findViewById(R.id.layout_capture_camera).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.layout_capture_camera).setOnClickListener(new View.OnClickListener() {
                // Capture is allowed only when the cooldown has run out; countdownRemaining starts
                // at 0, so the first tap works, and startCountdown then holds off further taps for
                // about ten seconds.
                @Override
                public void onClick(View v) {
                    if (getActivity() instanceof BroadCastHWActivity) {
                        if (countdownRemaining <= 0) {
                            startCountdown();
                            ((BroadCastHWActivity) getActivity()).captureCamera(true);

                            ((PlupApplication) getActivity().getApplication()).generateEvent("event", "click:imageChange", viewType);
                        }
                    }
                }
            });

            // Broadcasters start collapsed with the bottom bar showing, and for them an expanded
            // panel does not turn off pull-to-back.
            isPanelCollapsible = false;

            bottomLayout.setBackgroundColor(0);
            if (bottomLayout != null && titleLayout != null) {
                titleLayout.setAlpha(0);
                bottomLayout.setAlpha(1);
                isChatExpanded = false;
                bottomLayout.setVisibility(View.VISIBLE);
                titleLayout.setVisibility(View.GONE);

            }
        } else {
            // Replays have no chat input; viewers start expanded with the title showing, and the
            // isinit argument, true when absent, forces the panel open.
            if (isVod) {
                messageInput.setEnabled(false);
                rootView.findViewById(R.id.layout_input).setVisibility(View.GONE);
                bottomLayout.setBackgroundColor(0);
            }

            if (bottomLayout != null && titleLayout != null) {
                titleLayout.setAlpha(1);
                bottomLayout.setAlpha(0);
                isChatExpanded = true;
                bottomLayout.setVisibility(View.GONE);
                titleLayout.setVisibility(View.VISIBLE);
            }

            if (getArguments().getBoolean("isinit", true)) {
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
            }

            // Viewers of a live broadcast follow its node to colour the network light from
            // uploadTime.
            startBroadcastListener();

        }
        // Must run after the broadcaster branch, which binds the brLinkIcon that setSignLink uses
        // for broadcasters.
        setSignLink(signLink);


        viewerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                try {
                    // Same header offset as the long-press handler; the tapped viewer's profile
                    // opens without a transition animation.
                    ViewerInfo info = (ViewerInfo) viewerAdapter.getItem(i - 1);
                    Intent intent = new Intent(getActivity(), ProfilePopupActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("uid", info.getUid());
                    intent.putExtra("displayName", info.getName());
                    startActivity(intent);
                    getActivity().overridePendingTransition(0, 0);
                } catch (Exception e) {

                }
            }
        });

        // A VideoExoViewActivity host tells whether this is a private room entry;
        // onActivityCreated uses it to keep an admin's join row out of the chat.
        try {
            if (getActivity() instanceof VideoExoViewActivity) {
                boolean private_roomin = ((VideoExoViewActivity) getActivity()).private_roomin;
                privateRoomIn = private_roomin;
            }
        } catch (Exception e) {
        }


        privateIcon = (ImageView) rootView.findViewById(R.id.iv_broadcast_private);

        // isPrivate can already be true if setBroadCastPrivate ran before the views existed; these
        // checks apply that earlier call now.
        if (isPrivate && privateIcon != null) {
            privateIcon.setImageResource(R.drawable.img_secret);
        }
        if (isPrivate && shareLayout != null) {
            shareLayout.setVisibility(View.GONE);
        }
        if (isPrivate && shareButton != null) {
            shareButton.setVisibility(View.GONE);
        }

        // Both receivers are unregistered in onDestroy and in removeBroadcastListener, each inside
        // try, because the second unregister of the pair may find nothing registered.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(friendUpdateReceiver, new IntentFilter("tv.pandora.plup.ACTION_FRIEND_UPDATE"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(friendMessageReceiver, new IntentFilter("tv.pandora.plup.ACTION_FRIEND_MESSAGE_ALERT"));

        // Shows the stored unique-viewer count right away; hosts can update it later through
        // setViewerUVCount.
        setViewerUVCount("" + liveInfo.getUvCount());

        if (!isBroadCaster) {
            // 좋아요 히스토리를 가져온다.
            loadLikeHistory();
        }

        return rootView;
    }

    /**
     * Sets the seek range and its time label; any exception, such as a call before the views are
     * bound, is ignored.
     */
    public void setSeekMax(int max) {
        try {
            seekBar.setMax(max);
            seekMaxText.setText("" + CommonUtils.getTimeSecondText(getActivity(), max));
        } catch (Exception e) {
        }
    }

    /**
     * The seek row stays hidden until a host calls this.
     */
    public void setSeekVisible() {
        if (seekLayout != null) {
            seekLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A programmatic progress change still fires onProgressChanged with fromUser false, which is
     * how the first update after a drag forwards the position to ChatView.
     */
    public void setSeekPrograss(int pro) {
        try {
            seekBar.setProgress(pro);
        } catch (Exception e) {
        }
    }

    public void setSeekPrograssText(String seek_string) {
        try {
            seekText.setText(seek_string);
        } catch (Exception e) {
        }
    }


    /**
     * Shows an animated background when the broadcast carries background_animation with both a
     * non-blank url and an align value. align top anchors the image with FIT_START, bottom with
     * FIT_END, and anything else centres it; animations auto-play. Missing keys or any exception
     * leave the background as it was.
     */
    public void setBackGroundAnimation(LiveInfo mLiveInfo) {
        try {
            HashMap<String, String> url = mLiveInfo.getBackground_animation();
            if (url != null && url.get("url") != null && !TextUtils.isEmpty(url.get("url").trim())) {

                String back_url = "";
                String back_align = "";
                try {
                    back_url = url.get("url");
                    back_align = url.get("align");
                } catch (Exception e) {
                }

                if (!TextUtils.isEmpty(back_url) && !TextUtils.isEmpty(back_align)) {

                    Uri uri = Uri.parse(back_url);

                    ImageRequest request = ImageRequestBuilder
                            .newBuilderWithSource(uri)
                            .build();

                    GenericDraweeHierarchy hierarchy = backgroundImage.getHierarchy();

                    if ("top".equals(back_align)) {
                        hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.FIT_START);
                    } else if ("bottom".equals(back_align)) {
                        hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.FIT_END);
                    } else {
                        hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
                    }

                    DraweeController controller = Fresco.newDraweeControllerBuilder()
                            .setImageRequest(request)
                            .setAutoPlayAnimations(true)
                            .build();

                    if (backgroundImage != null) {
                        backgroundImage.setVisibility(View.VISIBLE);
                        backgroundImage.setController(controller);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * With no swipe layout set, every setEnablePullToBack call below is a no-op.
     */
    public void setBackSwipe(tv.pandora.plup.swipeback.SwipeBackLayout v) {
        this.swipeBack = v;
    }

    /**
     * userChatRef needs the chatRef built in onCreateView. A viewer entering a fresh live room,
     * neither a restart nor a replay, writes a type -1 join row with an empty message under their
     * own uid; an admin entering a private room writes nothing. finishUserIn removes the row under
     * the mirrored condition.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        userChatRef = chatRef.child(CommonUtils.getAuthUid(getActivity()));

        if (!isBroadCaster && !isRestart && !isVod) {

            final String displayname = CommonUtils.getAuthDiaplayName();
            final ChatInfo chat = new ChatInfo("", displayname, CommonUtils.getAuthUid(getActivity()));
            chat.setImgPath(CommonUtils.getAuthImgPath());
            chat.setType(-1);

            boolean isAdmin = false;
            try {
                if (MainActivity.mUserInfo != null && MainActivity.mUserInfo.isAdmin()) {
                    isAdmin = true;
                }
            } catch (Exception e) {
            }

            if (isAdmin && privateRoomIn) {

            } else {
                userChatRef.setValue(chat);
            }
        }
    }

    /**
     * Pushes a non-empty message as a new chat row and clears the box; empty input does nothing.
     * In free-star mode (mStarPointType 0 on the host) a background thread then queues the
     * configured number of coloured star taps on ChatStarTaskQueue, 100 ms apart: a count of 3
     * queues three taps at roughly 0, 100 and 200 ms.
     */
    private void sendChatMessage() {
        String input = messageInput.getText().toString();
        if (!TextUtils.isEmpty(input)) {

            final String displayname = CommonUtils.getAuthDiaplayName();
            final ChatInfo chat = new ChatInfo(input, displayname, CommonUtils.getAuthUid(getActivity()));
            chatRef.push().setValue(chat, new Firebase.CompletionListener() {
                @Override
                public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                }
            });

            messageInput.setText("");

            if (getActivity() instanceof VideoExoViewActivity) {
                ((VideoExoViewActivity) getActivity()).setIsFirstChatSend(true);
            }

            ((PlupApplication) getActivity().getApplication()).generateEvent("event", "click:sendChat", viewType);

            try {
                int StarCount = 0;
                if (getActivity() instanceof VideoViewActivity) {
                    StarCount = ((VideoViewActivity) getActivity()).mStarPointType;
                } else if (getActivity() instanceof VideoExoViewActivity) {
                    StarCount = ((VideoExoViewActivity) getActivity()).mStarPointType;
                }

                if (StarCount == 0) {
                    new Thread() {
                        @Override
                        public void run() {
                            // The loop re-reads the count from preferences through getActivity on
                            // every pass.
                            for (int i = 0; i < PlupConfig.PlupPreferences.getChatStarCount(getActivity()); i++) {
                                try {
                                    ChatStarTaskQueue.add(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                sendStarClick(PlupConfig.PlupPreferences.getChatStarColor(getActivity()));
                                            } catch (Exception e) {
                                            }
                                        }
                                    });
                                } catch (Exception e) {
                                }
                                try {
                                    sleep(100);
                                } catch (InterruptedException e) {
                                }
                            }
                        }
                    }.start();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Stops pending countdown ticks and calls ChatView.cleanup; the view tree itself stays in
     * rootView for reuse.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        countdownHandler.removeMessages(0);
        chatAdapter.cleanup();
    }

    /**
     * Removes the join row written in onActivityCreated; skipped for broadcasters, for replays,
     * and when setIsRestartFinish(true) was called.
     */
    public void finishUserIn() {
        if (!isBroadCaster) {
            if (!isRestartFinished && !isVod) {
                userChatRef.removeValue();
            }
        }
    }

    /**
     * Final flush: reports the star totals, detaches the live-node listener, clears the shared
     * capture bitmap and stops the handler loops. Pending paid points and likes are written at
     * once by running their runnables directly instead of waiting out the one-second delay.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(friendUpdateReceiver);
        } catch (Exception e) {
        }
        try {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(friendMessageReceiver);
        } catch (Exception e) {
        }

        try {
            if (freeStarTotal > 0) {
                ((PlupApplication) getActivity().getApplication()).generateEvent("star", "freestar", "Android:" + MainActivity.mAuthData.getUid(), freeStarTotal);
            }

            if (payStarTotal > 0) {
                ((PlupApplication) getActivity().getApplication()).generateEvent("star", "payStar", "Android:" + MainActivity.mAuthData.getUid(), payStarTotal);
            }

            if (broadcastListener != null) {
                MainActivity.mFirebaseRef.child(liveInfo.getKey()).removeEventListener(broadcastListener);
            }
            CaptureBitmapHolder.getInstance().clearBitmap();

            if (uiHandler != null) {
                uiHandler.removeCallbacks(viewerCountSyncRunnable);
                uiHandler.removeCallbacks(sendSpendingRunnable);
                if (pendingPayPoint > 0) {
                    sendSpendingRunnable.run();
                }
                uiHandler.removeCallbacks(likeSendRunnable);
                // Likes are flushed only once history has loaded, because before that
                // likeSendRunnable just reposts itself instead of writing.
                if (pendingLikeCount > 0 && isLikeLoaded) {
                    likeSendRunnable.run();
                }
            }
        } catch (Exception e) {
            ErrorLogger.INSTANCE.error(getClass().getSimpleName(), e);
        }
    }

    /**
     * A back press closes an expanded panel and returns true to consume it; in any other state it
     * returns false so the host handles back.
     */
    public boolean onBackButtonPressed() {

        boolean z = false;
        if (slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            z = true;
        }
        return z;
    }

    /**
     * Can run before or after onCreateView: views not yet bound are skipped here, and onCreateView
     * and setupProfileHeader apply isPrivate when they build them.
     */
    public void setBroadCastPrivate() {
        isPrivate = true;
        if (privateIcon != null) {
            privateIcon.setImageResource(R.drawable.img_secret);
        }
        if (shareLayout != null) {
            shareLayout.setVisibility(View.GONE);
        }
        if (shareButton != null) {
            shareButton.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the share popup with a frame of the video. When CaptureBitmapHolder already holds a
     * bitmap, it returns without opening the popup. A VideoExoViewActivity host captures
     * synchronously; a broadcaster host captures through a callback that opens the popup later;
     * other hosts open it with no capture. The finally block re-enables the share buttons on every
     * path, even before an asynchronous capture has returned.
     */
    private void share(final int type) {
        try {
            ErrorLogger.INSTANCE.debug(getClass().getSimpleName(), "startSharePopup: " + CaptureBitmapHolder.getInstance().getBitmap());

            if (CaptureBitmapHolder.getInstance().getBitmap() != null) {
                shareBtnEnabled();
                return;
            }

            if (getActivity() instanceof VideoExoViewActivity) {
                final Bitmap bitmap = ((VideoExoViewActivity) getActivity()).getCaptureBitmap();
                CaptureBitmapHolder.getInstance().setCaptureBitmap(bitmap);
                startSharePopupActivity(shareUrl, type);

            } else if (getActivity() instanceof BroadCastHWActivity) {

                ((BroadCastHWActivity) getActivity()).getCaptureImage(new BroadCastHWActivity.CaptureCallback() {
                    @Override
                    public void onCaptureImageBitmap(final Bitmap bitmap) {
                        CaptureBitmapHolder.getInstance().setCaptureBitmap(bitmap);

                        startSharePopupActivity(shareUrl, type);
                    }
                });

            } else {
                startSharePopupActivity(shareUrl, type);
            }
        } catch (Exception e) {
            ErrorLogger.INSTANCE.error(getClass().getSimpleName(), e);
        } finally {
            shareBtnEnabled();
        }
    }

    public void shareBtnEnabled() {
        if (shareLayout != null) {
            shareLayout.setEnabled(true);
        }
        if (shareButton != null) {
            shareButton.setEnabled(true);
        }
    }

    /**
     * Does nothing when the short URL is empty. The popup gets the broadcast key, broadcaster uid,
     * URL, a live or replay title built from the shown profile name, the start time, the bucket
     * name from either host type and the privacy flag; every type but invite opens with NO_HISTORY
     * so it is not kept in the back stack.
     */
    public void startSharePopupActivity(String broadCastUrl, int type) {

        try {
            if (!TextUtils.isEmpty(broadCastUrl)) {
                final Intent intent = new Intent(getActivity(), SharePopupActivity.class);
                intent.putExtra("type", type);
                intent.putExtra("key", liveInfo.getKey());
                intent.putExtra("broadcasterUid", liveInfo.getUid());
                intent.putExtra("broadCastUrl", broadCastUrl);

                final String displayname = profileNameView.getText().toString();
                String broadcastTitle;
                if (!isVod) {
                    broadcastTitle = CommonUtils.getBroadCastTitle(getActivity(), displayname, liveInfo.getTitle());
                } else {

                    broadcastTitle = CommonUtils.getBroadCastVodTitle(getActivity(), displayname, liveInfo.getTitle());
                }
                intent.putExtra("broadcastTitle", broadcastTitle);
                intent.putExtra("displayName", displayname);
                intent.putExtra("is_vod", isVod);
                intent.putExtra("starttime", liveInfo.getStartTime());
                if (getActivity() instanceof BroadCastHWActivity)
                    intent.putExtra("bucketname", ((BroadCastHWActivity) getActivity()).getBucketName());
                else if (getActivity() instanceof VideoExoViewActivity)
                    intent.putExtra("bucketname", ((VideoExoViewActivity) getActivity()).getBucketName());

                if (type != ShareUrlTask.TYPE_INVITE)
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.putExtra("isPrivate", isPrivate);
                intent.putExtra("capturePath", liveInfo.getCapturePath());
                getActivity().startActivity(intent);
                getActivity().overridePendingTransition(0, 0);
            }
        } catch (Exception e) {
            ErrorLogger.INSTANCE.error(getClass().getSimpleName(), e);
        }
    }

    /**
     * Shortens once and opens the invite popup from ShareUrlTask, or opens it straight away when a
     * short URL is already stored.
     */
    public void startInvitePopup() {
        if (TextUtils.isEmpty(shareUrl)) {
            final String share_url = buildShareUrl();
            new ShareUrlTask(ShareUrlTask.TYPE_INVITE).execute(share_url);
        } else {
            startSharePopupActivity(shareUrl, ShareUrlTask.TYPE_INVITE);
        }
    }

    /**
     * shareLayout is bound only in broadcaster mode, so this must be called from a broadcaster
     * screen.
     */
    public void setShareBtnVisible(int visible) {
        shareLayout.setVisibility(visible);
    }

    /**
     * Inflates the viewer-list header. Broadcasters get the SNS and chat on/off row, the
     * empty-room notice and the count badge; viewers get the broadcaster profile, friend button,
     * SNS row, a report icon for lives, a reverse-geocoded address and a fixed location map.
     * chatOnOffLayout and chatOnOffText are bound to whichever variant is shown, so onClick treats
     * both ids alike.
     */
    private void setupProfileHeader() {

        final LayoutInflater li = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View v = li.inflate(R.layout.chat_viewer_header, null, false);

        v.findViewById(R.id.layout_profile_friend).setOnClickListener(this);

        View layout_profile_share = v.findViewById(R.id.layout_profile_share);
        layout_profile_share.setOnClickListener(this);
        ViewUtils.set(layout_profile_share, null);

        v.findViewById(R.id.layout_profile_img).setOnClickListener(this);

        friendSmallIcon = (ImageView) v.findViewById(R.id.iv_profile_friend_small);
        // No friend toggle when the user is watching their own broadcast.
        if (CommonUtils.getAuthUid(getActivity()).equals(liveInfo.getUid())) {
            friendSmallIcon.setVisibility(View.GONE);
        }
        profileImage = (ImageView) v.findViewById(R.id.iv_img);
        profileNameView = (TextView) v.findViewById(R.id.tv_profile_name);
        profileImage.setImageResource(R.drawable.img_profile_d);
        // The broadcaster's image and name load on the thread pool; profileNameView, filled by
        // that task, is read later for share titles.
        new ProfileLoadTask(getActivity(), profileImage,
                profileNameView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, liveInfo.getUid());


        addressView = (TextView) v.findViewById(R.id.tv_profile_address);

        friendLayout = (LinearLayout) v.findViewById(R.id.layout_profile_friend);
        ViewUtils.set(friendLayout, null);

        friendIcon = (ImageView) v.findViewById(R.id.iv_profile_friend);
        friendText = (TextView) v.findViewById(R.id.tv_profile_friend);


        if (isBroadCaster) {
            v.findViewById(R.id.layout_profile).setVisibility(View.GONE);
            v.findViewById(R.id.layout_sns).setVisibility(View.VISIBLE);

            View layout_sns_facebook = v.findViewById(R.id.layout_sns_facebook);
            layout_sns_facebook.setOnClickListener(this);

            View layout_sns_kakao = v.findViewById(R.id.layout_sns_kakao);
            layout_sns_kakao.setOnClickListener(this);

            if (isPrivate) {
                layout_sns_facebook.setVisibility(View.GONE);
                layout_sns_kakao.setVisibility(View.GONE);
            }

            chatOnOffLayout = v.findViewById(R.id.layout_chat_onoff);
            chatOnOffLayout.setOnClickListener(this);
            chatOnOffText = (TextView) v.findViewById(R.id.tv_chat_onoff);

            ViewUtils.set(layout_sns_facebook, null);
            ViewUtils.set(layout_sns_kakao, null);
            ViewUtils.set(chatOnOffLayout, null);

            emptyViewerLayout = (FrameLayout) v.findViewById(R.id.layout_empty);
            emptyViewerLayout.setVisibility(View.VISIBLE);

            rootView.findViewById(R.id.layout_viewer_count).setVisibility(View.VISIBLE);
        } else {
            v.findViewById(R.id.layout_profile).setVisibility(View.VISIBLE);
            v.findViewById(R.id.layout_sns).setVisibility(View.GONE);

            profileSnsLayout = (LinearLayout) v.findViewById(R.id.layout_profile_sns);

            View layout_profile_sns_facebook = v.findViewById(R.id.layout_profile_sns_facebook);
            layout_profile_sns_facebook.setOnClickListener(this);

            View layout_profile_sns_kakao = v.findViewById(R.id.layout_profile_sns_kakao);
            layout_profile_sns_kakao.setOnClickListener(this);

            if (isPrivate) {
                layout_profile_sns_facebook.setVisibility(View.GONE);
                layout_profile_sns_kakao.setVisibility(View.GONE);
            }

            chatOnOffLayout = v.findViewById(R.id.layout_profile_chat_onoff);
            chatOnOffLayout.setOnClickListener(this);
            chatOnOffText = (TextView) v.findViewById(R.id.tv_profile_chat_onoff);

            ViewUtils.set(layout_profile_sns_facebook, null);
            ViewUtils.set(layout_profile_sns_kakao, null);
            ViewUtils.set(chatOnOffLayout, null);


            if (!isVod) {
                v.findViewById(R.id.iv_singo).setOnClickListener(this);
            } else {
                v.findViewById(R.id.iv_singo).setVisibility(View.GONE);
            }

            refreshFriendButton();

            // Uses the location stored on liveInfo, not the lat and lng arguments that decide
            // whether the map shows.
            final AddressTask task = new AddressTask();
            task.execute(liveInfo.getLat(), liveInfo.getLng());
        }

        final MapView mapView = (MapView) v.findViewById(R.id.mapViewStores);

        if (isBroadCaster) {
            mapView.setVisibility(View.GONE);
        } else {
            // A MapView outside a MapFragment needs its lifecycle driven by hand, hence onCreate
            // and onResume here. All gestures are off, and a marker sits at the broadcast location
            // at zoom 13.
            if (longitude == -1 || latitude == -1) {
                mapView.setVisibility(View.GONE);
            } else {
                mapView.onCreate(null);
                mapView.onResume();
                mapView.getMapAsync(new OnMapReadyCallback() {

                    @Override
                    public void onMapReady(GoogleMap googlemap) {

                        final GoogleMap map = googlemap;
                        map.getUiSettings().setScrollGesturesEnabled(false);
                        map.getUiSettings().setCompassEnabled(false);
                        map.getUiSettings().setRotateGesturesEnabled(false);
                        map.getUiSettings().setTiltGesturesEnabled(false);
                        map.getUiSettings().setZoomGesturesEnabled(false);
                        map.getUiSettings().setZoomControlsEnabled(false);

                        MapsInitializer.initialize(getActivity());
                        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

                        final LatLng position = new LatLng(latitude, longitude);
                        map.addMarker(new MarkerOptions().position(position));

                        mapZoom = 13;
                        map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, mapZoom));
                        // Any zoom change re-centres on the marker at the new zoom. moveCamera
                        // fires this callback again with the same zoom, and the inequality check
                        // is what ends that loop.
                        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

                            @Override
                            public void onCameraChange(CameraPosition cameraPosition) {
                                if (mapZoom != cameraPosition.zoom) {
                                    mapZoom = cameraPosition.zoom;
                                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, cameraPosition.zoom));
                                }
                            }
                        });
                    }
                });
            }
        }


        viewerListView.addHeaderView(v);
    }

    /**
     * Shows friend or not-friend styling from whether the broadcaster uid is in mUserInfo's
     * subscribers; nothing changes while mUserInfo is null. onClick decides between add and remove
     * from the text set here.
     */
    private void refreshFriendButton() {

        if (MainActivity.mUserInfo != null) {
            if (MainActivity.mUserInfo.containMysubscribers(liveInfo.getUid())) {
                friendLayout.setBackgroundResource(R.drawable.chat_profile_btn_selected);
                friendIcon.setImageResource(R.drawable.icon_friend_on);
                friendText.setText(getString(R.string.chat_profile_is_friend));
                friendText.setTextColor(Color.parseColor("#ffffff"));

                friendSmallIcon.setImageResource(R.drawable.icon_friend_minus_ss);
            } else {
                friendLayout.setBackgroundResource(R.drawable.chat_profile_btn);
                friendIcon.setImageResource(R.drawable.icon_friend_off);
                friendText.setText(getString(R.string.chat_profile_friend_regist));
                friendText.setTextColor(Color.parseColor("#ed145b"));

                friendSmallIcon.setImageResource(R.drawable.icon_friend_plus_ss);
            }
        }
    }

    /**
     * Adds a viewer in two stages. A profile cached in the local DB adds the viewer at once, plus
     * their join chat row when addChatView is set. A single Firebase read of profile/<uid> always
     * follows: it refreshes name and image, adds the viewer if still absent and re-sorts, updates
     * the static list and the DB cache, and refreshes the count. The chat row is added at most
     * once, because the network stage adds it only when viewerImages has no key for the uid yet.
     */
    public void addViewerList(final String uid, final ChatInfo chat, final boolean addChatView) {

        final ProfileInfo info = DBManager.createInstnace(getActivity()).getProfileInfo(uid);
        if (info != null) {
            String imgPath = TextUtils.isEmpty(info.getImgData()) ? info.getImgPath() : info.getImgData();
            // An empty string instead of null keeps the key visible to the network callback's null
            // check, so the join row is not added a second time.
            if (TextUtils.isEmpty(imgPath)) {
                imgPath = "";
            }
            viewerImages.put(uid, imgPath);

            boolean isExist = false;
            for (final ViewerInfo viewer : viewers) {
                if (viewer.getUid() != null && viewer.getUid().equals(uid)) {
                    isExist = true;
                    break;
                }
            }

            // A viewer already listed gets neither a chat row nor a second entry.
            if (!isExist) {

                if (addChatView) {
                    if (TextUtils.isEmpty(chat.getAuthor())) {
                        chat.setAuthor(info.getDisplayName());
                    }
                    chatAdapter.addChatView(chat);
                }

                viewers.add(new ViewerInfo(uid, info.getDisplayName(), TextUtils.isEmpty(info.getImgData()) ? info.getImgPath() : info.getImgData()));
                viewerAdapter.notifyDataSetChanged();
                updateViewerCount();
            }
        }

        if (profileRef == null) {
            profileRef = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("profile");
        }
        profileRef.child(uid).addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // A uid with no profile node stops here; if it was not cached either, it never
                // appears in the lists.
                if (dataSnapshot == null || dataSnapshot.getValue() == null) return;

                // Each field is cast in its own try, so a non-string value leaves just that field
                // null.
                final HashMap<String, Object> data = (HashMap<String, Object>) dataSnapshot.getValue();
                String displayName = null;
                try {
                    displayName = (String) data.get("displayName");
                } catch (Exception e) {
                }

                String imgPath = null;
                try {
                    imgPath = (String) data.get("imgPath");
                } catch (Exception e) {
                }
                String imgData = null;
                try {
                    imgData = (String) data.get("imgData");
                } catch (Exception e) {
                }

                // No key yet means the cached stage did not run for this uid, so the uid is new
                // and the join row is added here.
                if (viewerImages.get(uid) == null) {
                    viewerImages.put(uid, TextUtils.isEmpty(imgData) ? imgPath : imgData);
                    if (addChatView) {
                        if (TextUtils.isEmpty(chat.getAuthor())) {
                            chat.setAuthor(displayName);
                        }
                        chatAdapter.addChatView(chat);
                    }
                } else {
                    viewerImages.put(uid, TextUtils.isEmpty(imgData) ? imgPath : imgData);
                }

                boolean isExist = false;
                for (final ViewerInfo info : viewers) {
                    if (info.getUid() != null && info.getUid().equals(uid)) {
                        info.setImgPath(TextUtils.isEmpty(imgData) ? imgPath : imgData);
                        info.setName(displayName);
                        isExist = true;

                        break;
                    }
                }

                if (isExist) {
                    viewerAdapter.notifyDataSetChanged();
                } else {
                    viewers.add(new ViewerInfo(uid, displayName, TextUtils.isEmpty(imgData) ? imgPath : imgData));
                    // Only the network stage sorts; cached adds append at the end until the next
                    // sort.
                    Collections.sort(viewers, viewerComparator);
                    viewerAdapter.notifyDataSetChanged();
                }

                // The static list is updated in place or appended to; removeViewerList never takes
                // entries out of it.
                boolean isexist = false;
                for (ViewerInfo info : ChatFragment.mViewListDataMax) {
                    if (info.getUid() != null && info.getUid().equals(uid)) {
                        info.setImgPath(TextUtils.isEmpty(imgData) ? imgPath : imgData);
                        info.setName(displayName);
                        isexist = true;
                        break;
                    }
                }

                if (!isexist) {
                    mViewListDataMax.add(new ViewerInfo(uid, displayName, TextUtils.isEmpty(imgData) ? imgPath : imgData));
                }

                // Refreshing the cache lets the next join of this uid use the immediate cached
                // stage.
                DBManager.createInstnace(getActivity()).addProfileInfo(uid, displayName, imgPath, imgData);

                // emptyViewerLayout exists only in the broadcaster header, hence the isBroadCaster
                // check.
                if (isBroadCaster && viewers.size() > 0) {
                    emptyViewerLayout.setVisibility(View.GONE);
                }
                updateViewerCount();
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });
    }

    /**
     * Replay variant of addViewerList: Firebase is read only when the DB has no cached profile,
     * the list is not re-sorted, and neither the viewer count nor the empty-room notice is
     * touched. The same viewerImages key check keeps the chat row from being added twice.
     */
    public void addViewerListForVOD(final String uid, final ChatInfo chat, final boolean addChatView) {

        final ProfileInfo info = DBManager.createInstnace(getActivity()).getProfileInfo(uid);
        if (info != null) {
            viewerImages.put(uid, TextUtils.isEmpty(info.getImgData()) ? info.getImgPath() : info.getImgData());

            boolean isExist = false;
            for (final ViewerInfo viewer : viewers) {
                if (viewer.getUid() != null && viewer.getUid().equals(uid)) {
                    isExist = true;
                    break;
                }
            }
            if (!isExist) {
                if (addChatView) {
                    if (TextUtils.isEmpty(chat.getAuthor())) {
                        chat.setAuthor(info.getDisplayName());
                    }
                    chatAdapter.addChatView(chat);
                }

                viewers.add(new ViewerInfo(uid, info.getDisplayName(), TextUtils.isEmpty(info.getImgData()) ? info.getImgPath() : info.getImgData()));
                viewerAdapter.notifyDataSetChanged();
            }
        } else {

            if (profileRef == null) {
                profileRef = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("profile");
            }
            profileRef.child(uid).addListenerForSingleValueEvent(new ValueEventListener() {

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    if (dataSnapshot == null || dataSnapshot.getValue() == null) return;

                    final HashMap<String, Object> data = (HashMap<String, Object>) dataSnapshot.getValue();
                    String displayName = null;
                    try {
                        displayName = (String) data.get("displayName");
                    } catch (Exception e) {
                    }

                    String imgPath = null;
                    try {
                        imgPath = (String) data.get("imgPath");
                    } catch (Exception e) {
                    }
                    String imgData = null;
                    try {
                        imgData = (String) data.get("imgData");
                    } catch (Exception e) {
                    }

                    if (viewerImages.get(uid) == null) {
                        viewerImages.put(uid, TextUtils.isEmpty(imgData) ? imgPath : imgData);
                        if (addChatView) {
                            if (TextUtils.isEmpty(chat.getAuthor())) {
                                chat.setAuthor(displayName);
                            }
                            chatAdapter.addChatView(chat);
                        }
                    } else {
                        viewerImages.put(uid, TextUtils.isEmpty(imgData) ? imgPath : imgData);
                    }

                    boolean isExist = false;
                    for (final ViewerInfo info : viewers) {
                        if (info.getUid() != null && info.getUid().equals(uid)) {
                            info.setImgPath(TextUtils.isEmpty(imgData) ? imgPath : imgData);
                            info.setName(displayName);
                            isExist = true;
                            break;
                        }
                    }

                    if (isExist) {
                        viewerAdapter.notifyDataSetChanged();
                    } else {
                        viewers.add(new ViewerInfo(uid, displayName, TextUtils.isEmpty(imgData) ? imgPath : imgData));
                        viewerAdapter.notifyDataSetChanged();
                    }

                    boolean isexist = false;
                    for (ViewerInfo info : ChatFragment.mViewListDataMax) {
                        if (info.getUid() != null && info.getUid().equals(uid)) {
                            info.setImgPath(TextUtils.isEmpty(imgData) ? imgPath : imgData);
                            info.setName(displayName);
                            isexist = true;
                            break;
                        }
                    }

                    if (!isexist) {
                        mViewListDataMax.add(new ViewerInfo(uid, displayName, TextUtils.isEmpty(imgData) ? imgPath : imgData));
                    }

                    DBManager.createInstnace(getActivity()).addProfileInfo(uid, displayName, imgPath, imgData);
                }

                @Override
                public void onCancelled(FirebaseError firebaseError) {

                }
            });
        }
    }

    /**
     * Linear scan of the current viewers by uid; a null argument matches nothing.
     */
    public boolean isExistViewerList(String uid) {
        boolean isExist = false;
        for (final ViewerInfo viewer : viewers) {

            if (viewer.getUid() != null && viewer.getUid().equals(uid)) {
                isExist = true;
                break;
            }
        }

        return isExist;
    }

    /**
     * Removes the first viewer with this uid. Breaking right after remove stops the for-each
     * before its iterator can throw ConcurrentModificationException. viewerImages keeps the uid,
     * so the unique count does not drop, and the static list is untouched. An empty room brings
     * back the broadcaster's empty notice.
     */
    public void removeViewerList(String key) {

        if (TextUtils.isEmpty(key)) {
            return;
        }

        try {
            for (ViewerInfo info : viewers) {
                if (key.equals(info.getUid())) {
                    viewers.remove(info);
                    break;
                }
            }

            viewerAdapter.notifyDataSetChanged();

            if (isBroadCaster) {
                if (viewers.size() <= 0) {
                    emptyViewerLayout.setVisibility(View.VISIBLE);
                }
            }
            updateViewerCount();
        } catch (Exception e) {
        }
    }

    /**
     * Returns the name of the current viewer with this uid, or an empty string when none matches;
     * uid must be non-null.
     */
    public String getViewerDisplayName(String uid) {

        String result = "";

        for (ViewerInfo info : viewers) {

            if (uid.equals(info.getUid())) {
                result = info.getName();
                break;
            }
        }
        return result;
    }

    /**
     * Covers every uid seen, including those who left; null for a uid never added, and possibly
     * empty for a cached profile with no image.
     */
    public String getViewerImagePath(String uid) {
        return viewerImages.get(uid);
    }

    public int getViewerCount() {
        return viewers.size();
    }

    /**
     * Unique viewers since the fragment started, because viewerImages is never cleared.
     */
    public int getViewerUvCount() {
        return viewerImages.size();
    }

    /**
     * Handles a star row arriving from chat. On the broadcaster it first tallies: type 2 adds 2
     * stars and 1 point; item types from 300000 up and style types above 2 add twice the matched
     * point value to stars and the value itself to points, e.g. a style worth 5 adds 10 stars and
     * 5 points; other types add 1 star. Item and style rows return after their own animation; the
     * rest fall through to the shared animation below.
     */
    public void startStarDownAnimation(final ChatInfo info) {


        if (isBroadCaster) {

            if (info.getType() == 2) {
                totalStarCount += 2;
                totalPoint += 1;

                addLikePoint(info.getUid(), 2);
            } else if (info.getType() >= 300000) {
                PaymentItemType items = null;
                long plus = 1;

                // No break, so when several item types share a chat type the last match wins.
                for (PaymentItemType item : MainActivity.mPaymentItemType) {
                    if (item.getChattype() == info.getType()) {
                        plus = item.getPoint();
                        items = item;
                    }
                }

                // An unknown item type counts nothing and plays nothing; a match worth zero points
                // still plays for other senders.
                if (items != null) {
                    if (plus > 0) {
                        totalStarCount += 2 * plus;
                        totalPoint += plus;

                        addLikePoint(info.getUid(), 2 * plus);
                    }
                    if (!CommonUtils.getAuthUid(getActivity()).equals(info.getUid())) {
                        startStarDownAnimationItem(false, info.getType(), info.getUid(), items);
                    }
                }
                return;

            } else if (info.getType() > 2) {
                PaymentStarStyle items = null;
                long plus = 1;

                for (PaymentStarStyle item : MainActivity.mPaymentStarStyle) {
                    if (item.getChattype() == info.getType()) {
                        plus = item.getPoint();
                        items = item;
                    }
                }

                if (items != null) {
                    if (plus > 0) {
                        totalStarCount += 2 * plus;
                        totalPoint += plus;

                        addLikePoint(info.getUid(), 2 * plus);
                    }
                    if (!CommonUtils.getAuthUid(getActivity()).equals(info.getUid())) {
                        startStarDownAnimation(false, info.getType(), info.getUid());
                    }
                }
                return;

            } else {
                totalStarCount += 1;
                // 좋아요.
                addLikePoint(info.getUid(), 1);
            }
        }

        // On a live, the sender already animated their own star when sending, so their own row is
        // skipped here; replays show one's own stars too.
        if (!isVod && CommonUtils.getAuthUid(getActivity()).equals(info.getUid())) {
            return;
        }

        if (info.getType() >= 300000) {
            PaymentItemType items = null;

            for (final PaymentItemType item : MainActivity.mPaymentItemType) {
                if (item.getChattype() == info.getType()) {
                    items = item;
                }
            }
            if (items != null) {
                startStarDownAnimationItem(false, info.getType(), info.getUid(), items);
            }
        } else {
            // A message starting with # is a colour from the sender's preferences; an unparsable
            // value keeps -1, which means the default colour.
            int color = -1;
            String imgpath = null;

            try {
                if (!TextUtils.isEmpty(info.getMessage())) {
                    if (info.getMessage().startsWith("#")) {
                        color = Color.parseColor(info.getMessage());
                    }
                }
            } catch (Exception e) {

            }
            startStarDownAnimation(false, info.getType(), info.getUid(), color, imgpath);
        }
    }

    /**
     * Skipped once the fragment is detached, since the animation needs the host activity.
     */
    public void startStarDownAnimationItem(final boolean isMine, final int type, final String uid, final PaymentItemType items) {

        if (getActivity() == null) {
            return;
        }

        animateStarItem(isMine, uid, items);
    }

    public void startStarDownAnimation(final boolean isMine, final int type, final String uid) {
        startStarDownAnimation(isMine, type, uid, -1, null);
    }

    /**
     * Lays out a 25 dp star at the right edge, 12 dp in, lowered 35 dp on viewer screens; one's
     * own stars are pink. Type 1 uses the plain add2 animation and type 2 the default random star.
     * Other types look up a star style, and a style without phone images counts as missing:
     * missing types of 100000 or more use the default star, lower missing types use add2, and
     * found styles play the payment animation.
     */
    public void startStarDownAnimation(final boolean isMine, final int type, final String uid, final int color, String imgpath) {

        if (getActivity() == null) {
            return;
        }

        StarPoint item = new StarPoint();
        if (isMine) {
            item.setColor(Color.parseColor("#ed145b"));
            item.setUserid(CommonUtils.getAuthUid(getActivity()));
        } else {
            if (color != -1) {
                item.setColor(color);
            }
        }

        item.setWidth(CommonUtils.getDpToPix(getActivity(), 25));
        item.setHeight(CommonUtils.getDpToPix(getActivity(), 25));
        item.setX(CommonUtils.getScreenWidth(getActivity()) - CommonUtils.getDpToPix(getActivity(), 12));

        if (!isBroadCaster) {
            item.setY(CommonUtils.getDpToPix(getActivity(), 35));
        }

        boolean percent = false;

        if (type == 1) {
            starView.add2(getActivity(), item, 2600L, percent);
        } else if (type == 2) {
            animateStarDefault(isMine, item, uid);
        } else {
            PaymentStarStyle data = null;
            if (MainActivity.mPaymentStarStyle != null && MainActivity.mPaymentStarStyle.size() > 0) {
                for (PaymentStarStyle p : MainActivity.mPaymentStarStyle) {
                    if (type == p.getChattype()) {
                        data = p;
                        if (data.getPhone_path().size() <= 0) {
                            data = null;
                        }
                        break;
                    }
                }
            }

            if (data == null && type >= 100000) {
                animateStarDefault(isMine, item, uid);
            } else if (data == null) {
                starView.add2(getActivity(), item, 2600L, percent);
            } else {
                animateStarPayment(isMine, item, uid, data);
            }
        }
    }

    /**
     * Picks one of three default star looks, types 101 to 103. On the broadcaster, for others'
     * stars, the sender's count rises by one, and reaching exactly 1, 10, 20, 30, 40, 50, 100,
     * 200, 500, 1000, 2000, 5000 or 10000 pushes a type -2 chat row announcing it; going from 9 to
     * 10 announces, 10 to 11 does not. The list is then re-sorted so the top sender leads.
     */
    private void animateStarDefault(final boolean isMine, final StarPoint item, final String uid) {
        item.setWidth(CommonUtils.getDpToPix(getActivity(), 25));
        item.setHeight(CommonUtils.getDpToPix(getActivity(), 25));

        Random random = new Random();
        int starsss = random.nextInt(3) + 101;
        item.setType(starsss);

        item.setColor(-1);

        starView.add(getActivity(), item, 2800L);

        if (!isMine && isBroadCaster) {

            boolean isChange = false;
            ViewerInfo selectInfo = null;

            for (final ViewerInfo info : viewers) {

                if (info.getUid() != null && info.getUid().equals(uid)) {
                    isChange = true;
                    info.increaseStarCount();
                    selectInfo = info;
                    break;
                }
            }

            if (isChange && selectInfo != null) {
                String str = null;

                int starCount = selectInfo.getStarCount();
                String name = selectInfo.getName();

                switch (starCount) {
                    case 1:
                        str = String.format(getString(R.string.star_send_1), name, getString(R.string.star_send_names1));
                        break;
                    case 10:
                        str = String.format(getString(R.string.star_send_10), name, getString(R.string.star_send_names1));
                        break;
                    case 20:
                        str = String.format(getString(R.string.star_send_20), name, getString(R.string.star_send_names1));
                        break;
                    case 30:
                        str = String.format(getString(R.string.star_send_30), name, getString(R.string.star_send_names1));
                        break;
                    case 40:
                        str = String.format(getString(R.string.star_send_40), name, getString(R.string.star_send_names1));
                        break;
                    case 50:
                        str = String.format(getString(R.string.star_send_50), name, getString(R.string.star_send_names1));
                        break;
                    case 100:
                        str = String.format(getString(R.string.star_send_100), name, getString(R.string.star_send_names1));
                        break;
                    case 200:
                        str = String.format(getString(R.string.star_send_200), name, getString(R.string.star_send_names1));
                        break;
                    case 500:
                        str = String.format(getString(R.string.star_send_500), name, getString(R.string.star_send_names1));
                        break;
                    case 1000:
                        str = String.format(getString(R.string.star_send_1000), name, getString(R.string.star_send_names1));
                        break;
                    case 2000:
                        str = String.format(getString(R.string.star_send_2000), name, getString(R.string.star_send_names1));
                        break;
                    case 5000:
                        str = String.format(getString(R.string.star_send_5000), name, getString(R.string.star_send_names1));
                        break;
                    case 10000:
                        str = String.format(getString(R.string.star_send_10000), name, getString(R.string.star_send_names1));
                        break;
                }

                if (!TextUtils.isEmpty(str)) {
                    final ChatInfo chat = new ChatInfo(str, name, selectInfo.getUid());
                    chat.setType(-2);
                    chatRef.push().setValue(chat, new Firebase.CompletionListener() {
                        @Override
                        public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                        }
                    });
                }
                Collections.sort(viewers, viewerComparator);
                viewerAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Sizes the star from the style's dp values and shows one of its phone images at random. On
     * the broadcaster the sender's count rises by the style's point value, at least 1. The
     * milestone table matches exact counts only, so a jump from 8 to 13 announces nothing.
     */
    private void animateStarPayment(final boolean isMine, final StarPoint item, final String uid, final PaymentStarStyle style) {
        item.setWidth(CommonUtils.getDpToPix(getActivity(), style.getSize_width()));
        item.setHeight(CommonUtils.getDpToPix(getActivity(), style.getSize_height()));
        item.setType(101);
        item.setColor(-1);


        ArrayList<String> phone_paths = style.getPhone_path();
        if (phone_paths != null && phone_paths.size() > 0) {

            final Random r = new Random();
            int rr = r.nextInt(phone_paths.size());
            final String path = phone_paths.get(rr);
            starView.addPayStar(getActivity(), item, 2800L, path);
        } else {
            starView.add(getActivity(), item, 2800L);
        }

        if (!isMine && isBroadCaster) {

            boolean isChange = false;
            long plus_point = style.getPoint();
            if (plus_point <= 1) plus_point = 1;

            ViewerInfo selectInfo = null;

            for (final ViewerInfo info : viewers) {

                if (info.getUid() != null && info.getUid().equals(uid)) {
                    isChange = true;
                    info.increaseStarCount(plus_point);
                    selectInfo = info;

                    break;
                }
            }

            if (isChange && selectInfo != null) {
                String str = null;

                int starCount = selectInfo.getStarCount();
                String name = selectInfo.getName();
                String starname = getString(R.string.star_send_names1);

                switch (starCount) {
                    case 1:
                        str = String.format(getString(R.string.star_send_1), name, starname);
                        break;
                    case 10:
                        str = String.format(getString(R.string.star_send_10), name, starname);
                        break;
                    case 20:
                        str = String.format(getString(R.string.star_send_20), name, starname);
                        break;
                    case 30:
                        str = String.format(getString(R.string.star_send_30), name, starname);
                        break;
                    case 40:
                        str = String.format(getString(R.string.star_send_40), name, starname);
                        break;
                    case 50:
                        str = String.format(getString(R.string.star_send_50), name, starname);
                        break;
                    case 100:
                        str = String.format(getString(R.string.star_send_100), name, starname);
                        break;
                    case 200:
                        str = String.format(getString(R.string.star_send_200), name, starname);
                        break;
                    case 500:
                        str = String.format(getString(R.string.star_send_500), name, starname);
                        break;
                    case 1000:
                        str = String.format(getString(R.string.star_send_1000), name, starname);
                        break;
                    case 2000:
                        str = String.format(getString(R.string.star_send_2000), name, starname);
                        break;
                    case 5000:
                        str = String.format(getString(R.string.star_send_5000), name, starname);
                        break;
                    case 10000:
                        str = String.format(getString(R.string.star_send_10000), name, starname);
                        break;
                }

                if (!TextUtils.isEmpty(str)) {

                    final ChatInfo chat = new ChatInfo(str, name, selectInfo.getUid());
                    chat.setType(-2);
                    chatRef.push().setValue(chat, new Firebase.CompletionListener() {
                        @Override
                        public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                        }
                    });
                }

                Collections.sort(viewers, viewerComparator);
                viewerAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The host plays the item animation. On the broadcaster, for others, the sender's count rises
     * by the item's points, a type -2 row with the item icon and the sender's image is pushed, and
     * sendStarMessage may add a milestone row for the new count.
     */
    private void animateStarItem(final boolean isMine, final String uid, final PaymentItemType items) {

        if (getActivity() instanceof BroadCastHWActivity) {
            ((BroadCastHWActivity) getActivity()).setPayStarAnimationOn(items);
        } else if (getActivity() instanceof VideoExoViewActivity) {
            ((VideoExoViewActivity) getActivity()).setPayStarAnimationOn(items);
        }

        if (!isMine && isBroadCaster) {
            boolean isChange = false;

            ViewerInfo selectInfo = null;

            for (ViewerInfo info : viewers) {

                if (info.getUid() != null && info.getUid().equals(uid)) {
                    isChange = true;
                    info.increaseStarCount(items.getPoint());
                    selectInfo = info;
                    break;
                }
            }

            if (isChange && selectInfo != null) {
                String str = String.format(getString(R.string.star_send_item), selectInfo.getName(), getString(R.string.star_send_names1),
                        ("" + items.getPoint()));

                if (!TextUtils.isEmpty(str)) {

                    final ChatInfo chat = new ChatInfo(str, selectInfo.getName(), selectInfo.getUid());
                    chat.setImgPath(selectInfo.getImgPath());
                    chat.setType(-2);
                    chat.setItemImgPath(items.getIcon_l());
                    chatRef.push().setValue(chat, new Firebase.CompletionListener() {
                        @Override
                        public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                        }
                    });
                }

                sendStarMessage(selectInfo);

                Collections.sort(viewers, viewerComparator);
                viewerAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Pushes the type -2 milestone row when the viewer's count is exactly one of the listed
     * values; any other count sends nothing.
     */
    private void sendStarMessage(final ViewerInfo selectInfo) {
        String str = null;

        int starCount = selectInfo.getStarCount();
        String name = selectInfo.getName();

        switch (starCount) {
            case 1:
                str = String.format(getString(R.string.star_send_1), name, getString(R.string.star_send_names1));
                break;
            case 10:
                str = String.format(getString(R.string.star_send_10), name, getString(R.string.star_send_names1));
                break;
            case 20:
                str = String.format(getString(R.string.star_send_20), name, getString(R.string.star_send_names1));
                break;
            case 30:
                str = String.format(getString(R.string.star_send_30), name, getString(R.string.star_send_names1));
                break;
            case 40:
                str = String.format(getString(R.string.star_send_40), name, getString(R.string.star_send_names1));
                break;
            case 50:
                str = String.format(getString(R.string.star_send_50), name, getString(R.string.star_send_names1));
                break;
            case 100:
                str = String.format(getString(R.string.star_send_100), name, getString(R.string.star_send_names1));
                break;
            case 200:
                str = String.format(getString(R.string.star_send_200), name, getString(R.string.star_send_names1));
                break;
            case 500:
                str = String.format(getString(R.string.star_send_500), name, getString(R.string.star_send_names1));
                break;
            case 1000:
                str = String.format(getString(R.string.star_send_1000), name, getString(R.string.star_send_names1));
                break;
            case 2000:
                str = String.format(getString(R.string.star_send_2000), name, getString(R.string.star_send_names1));
                break;
            case 5000:
                str = String.format(getString(R.string.star_send_5000), name, getString(R.string.star_send_names1));
                break;
            case 10000:
                str = String.format(getString(R.string.star_send_10000), name, getString(R.string.star_send_names1));
                break;
        }

        if (!TextUtils.isEmpty(str)) {

            final ChatInfo chat = new ChatInfo(str, name, selectInfo.getUid());
            chat.setType(-2);
            chatRef.push().setValue(chat, new Firebase.CompletionListener() {
                @Override
                public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                }
            });
        }
    }

    /**
     * Star total tallied on the broadcaster side by startStarDownAnimation.
     */
    public long getLikeCount() {
        return totalStarCount;
    }

    /**
     * Point total tallied alongside it without the doubling: a style worth 5 adds 5 here and 10 to
     * the like count.
     */
    public long getGetPoint() {
        return totalPoint;
    }

    /**
     * Adds like points to the sender's entry in the static list that viewerCountSyncRunnable
     * uploads; one's own stars and uids not yet in that list are ignored.
     */
    private void addLikePoint(String uid, long likepoint) {
        if (!CommonUtils.getAuthUid(getActivity()).equals(uid)) {
            ViewerInfo selectInfo = null;
            for (ViewerInfo info : mViewListDataMax) {
                if (info.getUid() != null && info.getUid().equals(uid)) {
                    selectInfo = info;
                    break;
                }
            }
            if (selectInfo != null) {
                selectInfo.setLikePoint(selectInfo.getLikePoint() + likepoint);
            }
        }
    }

    /**
     * Holds the chat column at two thirds of screen width using integer division: 1080 px gives
     * 360 * 2 = 720, and 1081 px also gives 720. The scroll view's parent must be a RelativeLayout
     * for this cast.
     */
    private void updateChatWidth() {
        if (chatScrollView != null) {
            int chat_list_width_max = CommonUtils.getScreenWidth(getActivity()) / 3 * 2;
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) chatScrollView.getLayoutParams();
            params.width = chat_list_width_max;
            chatScrollView.setLayoutParams(params);
        }
    }

    /**
     * Broadcasters see current / unique viewers, or just the current count when nobody has been
     * seen. Viewers see current / the server's unique count, except that a current count above it
     * shows current / current: with 12 stored, 5 in the room shows 5 / 12 and 15 shows 15 / 15. A
     * count that does not parse leaves the text as it was.
     */
    private void updateViewerCount() {
        try {
            if (isBroadCaster) {
                if (viewerImages.size() > 0) {
                    viewerCountView.setText(viewers.size() + " / " + viewerImages.size());
                } else {
                    viewerCountView.setText("" + viewers.size());
                }
            } else if (!"0".equals(maxViewerCount)) {
                long max = Long.parseLong(maxViewerCount);
                if (max >= viewers.size()) {
                    viewerCountView.setText(viewers.size() + " / " + maxViewerCount);
                } else {
                    viewerCountView.setText(viewers.size() + " / " + viewers.size());
                }
            } else {
                viewerCountView.setText("" + viewers.size());
            }
        } catch (Exception e) {
        }
    }

    public void setViewerUVCount(String count) {
        maxViewerCount = count;
        updateViewerCount();
    }

    /**
     * Portrait sizes saved on entering landscape so they can be restored later.
     */
    private int savedListHeight, savedPanelHeight, savedPaddingTop;

    /**
     * In landscape the viewer list takes half the screen height and the panel a third, with the
     * message row padded down by a third minus the bottom bar: 1080 px high with a 120 px bar
     * gives 240 px. The portrait sizes are saved first and restored only when both saved values
     * are above 1, so a portrait change with no earlier landscape pass changes nothing. The
     * broadcaster's ChatView runs in viewer mode while in landscape.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) viewerListView.getLayoutParams();
            savedListHeight = params2.height;
            params2.height = CommonUtils.getScreenHeight(getActivity()) / 2;
            viewerListView.setLayoutParams(params2);

            savedPanelHeight = slidingLayout.getPanelHeight();
            savedPaddingTop = inputLayout.getPaddingTop();


            // Which panel height setter is used depends on whether the panel is currently
            // expanded.
            if (slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
                slidingLayout.setPanelHeight(CommonUtils.getScreenHeight(getActivity()) / 3);
            } else {
                slidingLayout.setPanelHeight2(CommonUtils.getScreenHeight(getActivity()) / 3);
            }

            inputLayout.setPadding(0, CommonUtils.getScreenHeight(getActivity()) / 3 - bottomLayout.getHeight(), 0, 0);
            if (isBroadCaster) {
                chatAdapter.setIsBroadCaster(false);
            }
        } else {

            if (savedPanelHeight > 1 && savedPaddingTop > 1) {
                LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) viewerListView.getLayoutParams();
                params2.height = savedListHeight;
                viewerListView.setLayoutParams(params2);

                if (slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    slidingLayout.setPanelHeight(savedPanelHeight);
                } else {
                    slidingLayout.setPanelHeight2(savedPanelHeight);
                }

                inputLayout.setPadding(0, savedPaddingTop, 0, 0);
            }
            if (isBroadCaster) {
                chatAdapter.setIsBroadCaster(true);
            }
        }
        updateChatWidth();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.tv_title:
                // Only broadcasters react: the panel collapses, and the host's title comes back
                // once it settles.
                if (isBroadCaster) {
                    restoreActivityTitle = true;
                    slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                }
                break;
            // Opens the sign link in any app that handles the URL; a missing or bad link is
            // logged, and handling continues into the next case.
            case R.id.layout_sign_link:
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    Uri uri = Uri.parse(signLink);
                    i.setData(uri);
                    startActivity(i);
                    ((PlupApplication) getActivity().getApplication()).generateEvent("event", "click:prUrl", viewType);
                } catch (Exception e) {
                    ErrorLogger.INSTANCE.error(getClass().getSimpleName(), e);
                }
                // falls through to the sign link popup handling
            case R.id.layout_br_link:
                // Only a broadcaster host shows its sign-link popup; the analytics event is logged
                // for every host.
                if (getActivity() instanceof BroadCastHWActivity) {
                    ((BroadCastHWActivity) getActivity()).showSignLinkPopup(signLink);
                }
                ((PlupApplication) getActivity().getApplication()).generateEvent("event", "click:prUrl", viewType);
                break;

            // The profile image drawable is passed through the static
            // MainActivity.mSelectImgDrawable so the popup can show it at once.
            case R.id.layout_profile_img:
                final Intent i = new Intent(getActivity(), ProfilePopupActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                i.putExtra("uid", liveInfo.getUid());
                i.putExtra("displayName", profileNameView.getText().toString());

                MainActivity.mSelectImgDrawable = profileImage.getDrawable();
                getActivity().startActivity(i);
                getActivity().overridePendingTransition(0, 0);

                ((PlupApplication) getActivity().getApplication()).generateEvent("event", "click:profile", viewType);
                break;

            // Toggles a report on this broadcast under live/<key>/reportUser/<own uid>, holding a
            // server timestamp. isReported flips only in the write's completion, whatever its
            // result, so tapping again before it completes shows the same dialog again.
            case R.id.iv_singo:

                if (!isReported) {
                    ConfirmDialog2.Builder d = new ConfirmDialog2.Builder(getActivity());
                    d.setTitle(R.string.dialog_info);

                    d.setMessage(R.string.live_report_desc);
                    d.setPositiveButton(R.string.dialog_btn_report, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            final Firebase firebase = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("live").child(liveInfo.getKey())
                                    .child("reportUser").child(CommonUtils.getAuthUid(getActivity()));
                            final HashMap<String, Object> data = new HashMap<String, Object>();
                            data.put("timestamp", CommonUtils.getServerTimestamp());

                            firebase.setValue(data, new Firebase.CompletionListener() {
                                @Override
                                public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                                    isReported = true;
                                }
                            });
                        }
                    });
                    d.show();

                    ((PlupApplication) getActivity().getApplication()).generateEvent("event", "click:report", viewType);
                } else {
                    ConfirmDialog2.Builder d = new ConfirmDialog2.Builder(getActivity());
                    d.setTitle(R.string.dialog_info);

                    d.setMessage(R.string.live_report_cancel_desc);
                    d.setPositiveButton(R.string.dialog_btn_report_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            final Firebase firebase = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("live").child(liveInfo.getKey())
                                    .child("reportUser").child(CommonUtils.getAuthUid(getActivity()));
                            firebase.removeValue(new Firebase.CompletionListener() {
                                @Override
                                public void onComplete(FirebaseError firebaseError, Firebase ref) {
                                    isReported = false;
                                }
                            });
                        }
                    });
                    d.show();

                }
                ((PlupApplication) getActivity().getApplication()).generateEvent("event", "click:report", viewType);
                break;

            // Adds or removes the broadcaster as a friend, chosen by whether the button shows the
            // register text. Adding writes the broadcaster under one's own mysubscribers and
            // oneself under the broadcaster's subscribers, then returns so the removal writes
            // below are skipped; the local list and the button update in the completion, whatever
            // its result.
            case R.id.layout_profile_friend:
                final Firebase firebase = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("user");

                if (friendText.getText().toString().equals(getString(R.string.chat_profile_friend_regist))) {
                    final HashMap<String, Object> data = new HashMap<String, Object>();
                    data.put("displayName", liveInfo.getDisplayName());
                    data.put("imgPath", liveInfo.getImgPath());

                    firebase.child(CommonUtils.getAuthUid(getActivity())).child("mysubscribers").child(liveInfo.getUid())
                            .setValue(data, new Firebase.CompletionListener() {
                                @Override
                                public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                                    SubscriberInfo info = new SubscriberInfo();
                                    info.setUid(liveInfo.getUid());
                                    info.setDisplayName(liveInfo.getDisplayName());
                                    info.setImgPath(liveInfo.getImgPath());
                                    MainActivity.mUserInfo.addMysubscribers(info);
                                    refreshFriendButton();
                                }
                            });

                    final HashMap<String, Object> data2 = new HashMap<String, Object>();
                    data2.put("viewingDate", CommonUtils.getServerTimestamp());
                    data2.put("displayName", CommonUtils.getAuthDiaplayName());
                    data2.put("imgPath", CommonUtils.getAuthImgPath());

                    firebase.child(liveInfo.getUid()).child("subscribers").child(CommonUtils.getAuthUid(getActivity()))
                            .setValue(data2, new Firebase.CompletionListener() {
                                @Override
                                public void onComplete(FirebaseError firebaseError, Firebase firebase) {

                                }
                            });


                    return;
                }
                // Removal mirrors the two add writes; mUserInfo is read in the completion and must
                // be non-null there.
                firebase.child(CommonUtils.getAuthUid(getActivity())).child("mysubscribers").child(liveInfo.getUid())
                        .removeValue(new Firebase.CompletionListener() {
                            @Override
                            public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                                MainActivity.mUserInfo.removeMysubscribers(liveInfo.getUid());
                                refreshFriendButton();
                            }
                        });

                firebase.child(liveInfo.getUid()).child("subscribers").child(CommonUtils.getAuthUid(getActivity()))
                        .removeValue(new Firebase.CompletionListener() {
                            @Override
                            public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                            }
                        });
                break;

            // Shows or hides the viewer header's SNS row.
            case R.id.layout_profile_share:
                if (profileSnsLayout.getVisibility() != View.VISIBLE) {
                    profileSnsLayout.setVisibility(View.VISIBLE);
                } else {
                    profileSnsLayout.setVisibility(View.GONE);
                }
                break;
            // Builds the long URL and shortens it for a Facebook post; this short URL is not
            // stored, so each tap shortens again. setActivityStopSNS is then called on a
            // broadcaster host.
            case R.id.layout_sns_facebook:
            case R.id.layout_profile_sns_facebook:
                try {
                    final String share_url = buildShareUrl();
                    shareToFacebook(share_url);
                } catch (Exception e) {

                }
                try {
                    if (getActivity() instanceof BroadCastHWActivity) {
                        ((BroadCastHWActivity) getActivity()).setActivityStopSNS();
                    }
                } catch (Exception e) {
                }


                ((PlupApplication) getActivity().getApplication()).generateEvent("event", "click:inviteFacebook", viewType);
                break;
            // INVISIBLE keeps the list's space in the layout, and the message box checks for
            // VISIBLE before opening the keyboard. The event value is 0 for off and 1 for on.
            case R.id.layout_chat_onoff:
            case R.id.layout_profile_chat_onoff:

                if (chatOnOffLayout != null && chatOnOffText != null && listLayout != null) {
                    if (listLayout.getVisibility() == View.VISIBLE) {
                        listLayout.setVisibility(View.INVISIBLE);

                        chatOnOffText.setText(getActivity().getString(R.string.chat_onoff_off));
                        chatOnOffText.setTextColor(Color.parseColor("#ffffff"));

                        chatOnOffLayout.setBackgroundResource(R.drawable.chat_profile_btn_selected);

                        ((PlupApplication) getActivity().getApplication()).generateEvent("event", "click:chatting", viewType, 0L);

                    } else {
                        listLayout.setVisibility(View.VISIBLE);

                        chatOnOffText.setText(getActivity().getString(R.string.chat_onoff_on));
                        chatOnOffText.setTextColor(Color.parseColor("#ed145b"));

                        chatOnOffLayout.setBackgroundResource(R.drawable.chat_profile_btn);

                        ((PlupApplication) getActivity().getApplication()).generateEvent("event", "click:chatting", viewType, 1L);
                    }

                }
                break;
            // Sends a share message with the live's key, or for a replay the broadcaster uid with
            // the start time, matching the ids buildShareUrl uses.
            case R.id.layout_profile_sns_kakao:
            case R.id.layout_sns_kakao:
                String displayname = profileNameView.getText().toString();
                String broadcastTitle;
                if (!isVod) {
                    broadcastTitle = CommonUtils.getBroadCastTitle(getActivity(), displayname, liveInfo.getTitle());
                    CommonUtils.sendKakaoTalkLink(getActivity(), broadcastTitle, liveInfo.getKey(), null, -1, -1, isVod, 0);
                } else {
                    broadcastTitle = CommonUtils.getBroadCastVodTitle(getActivity(), displayname, liveInfo.getTitle());
                    CommonUtils.sendKakaoTalkLink(getActivity(), broadcastTitle, liveInfo.getUid(), null, -1, -1, isVod, liveInfo.getStartTime());

                }

                try {
                    if (getActivity() instanceof BroadCastHWActivity) {
                        ((BroadCastHWActivity) getActivity()).setActivityStopSNS();
                    }
                } catch (Exception e) {
                }


                break;
        }
    }

    /**
     * Latest network level for this broadcast, HIGH until a reading arrives; LOW also selects the
     * alternate buffering text.
     */
    private BufferLevel bufferLevel = BufferLevel.HIGH;
    private TextView bufferingText;
    /**
     * Shared by setVideoBuffering and sendBufferingLogAnalytics, so buffering reports and low
     * readings add to one counter.
     */
    private int bufferingCount;

    /**
     * isinit marks start-up buffering: the panel opens while it lasts and collapses when it ends.
     * The viewer count is hidden during any buffering. Buffering after start-up is logged only on
     * every third report: with the counter at 0, the first two do nothing, and the third logs and
     * resets it.
     */
    public void setVideoBuffering(boolean buffering, boolean isinit) {

        if (buffering) {
            if (isinit && slidingLayout != null) {
                if (slidingLayout.getPanelState() != SlidingUpPanelLayout.PanelState.EXPANDED) {
                    slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                }
            }
            if (bufferingText != null) {
                if (bufferLevel == BufferLevel.LOW) {
                    bufferingText.setText(R.string.mediaplay_buffering_mj);
                } else {
                    bufferingText.setText(R.string.mediaplay_buffering);
                }
            }
        } else {
            if (isinit && slidingLayout != null) {
                if (slidingLayout.getPanelState() != SlidingUpPanelLayout.PanelState.COLLAPSED) {
                    slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                }
            }
        }

        setViewerCountLayoutVisible(!buffering);

        if (!isinit) {
            if (buffering) {
                bufferingCount++;
                if (bufferingCount >= 3) { // 3번이상이면 한번만로그를 보낸다.
                    bufferingCount = 0;
                    if (isVod) {
                        ((PlupApplication) getActivity().getApplication()).generateEvent("broadcast", "buffering:vod", String.format("BrId:%s ,Uid:%s ,NState:%s", liveInfo.getKey(), CommonUtils.getAuthUid(getActivity()), CommonUtils.getActiveNetworkInfo(getActivity())));
                    } else {
                        ((PlupApplication) getActivity().getApplication()).generateEvent("broadcast", "buffering:live", String.format("BrId:%s ,Uid:%s ,NState:%s", liveInfo.getKey(), CommonUtils.getAuthUid(getActivity()), CommonUtils.getActiveNetworkInfo(getActivity())));
                    }
                }
            }
        }
    }

    /**
     * Keeps the title for the broadcaster's title restore and shows it in the panel.
     */
    public void setTitle(String title) {
        this.title = title;
        titleView.setText(title);
    }

    /**
     * Showing picks the viewer count on lives and the replay icon on replays; hiding affects only
     * the viewer count layout.
     */
    public void setViewerCountLayoutVisible(boolean visible) {
        if (visible) {
            if (!isVod) {
                rootView.findViewById(R.id.layout_viewer_count).setVisibility(View.VISIBLE);
            } else {
                rootView.findViewById(R.id.iv_viewer_vod).setVisibility(View.VISIBLE);
            }
            if (!isBroadCaster && !TextUtils.isEmpty(signLink)) {
            }
        } else {
            rootView.findViewById(R.id.layout_viewer_count).setVisibility(View.GONE);
        }
    }

    private void shareToFacebook(String url) {
        new ShareUrlTask(ShareUrlTask.TYPE_FACEBOOK).execute(url);
    }

    /**
     * Posts the short URL with a live or replay title built from the shown broadcaster name.
     */
    private void postFacebookShare(String shortUrl) {

        final String displayname = profileNameView.getText().toString();
        String str;
        if (!isVod) {
            str = CommonUtils.getBroadCastTitle(getActivity(), displayname, liveInfo.getTitle());
        } else {
            str = CommonUtils.getBroadCastVodTitle(getActivity(), displayname, liveInfo.getTitle());
        }

        CommonUtils.sendFacebookPost(this, str, shortUrl);
    }

    /**
     * Never offered for one's own uid. On confirm, the viewer is written under this live's
     * blockUser with name and image, and leaves the list only after the write succeeds.
     */
    public void blockConfirmDialog(final String uid, final String displayName, final String imgPath) {

        if (!CommonUtils.getAuthUid(getActivity()).equals(uid)) {
            ConfirmDialog2.Builder d = new ConfirmDialog2.Builder(getActivity());
            d.setTitle(R.string.dialog_info);

            d.setMessage(String.format(getString(R.string.chat_block_confirm_desc), displayName));
            d.setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {

                    final HashMap<String, Object> data = new HashMap<String, Object>();
                    data.put("imgPath", imgPath);
                    data.put("displayName", displayName);

                    MainActivity.mFirebaseRef.child(liveInfo.getKey()).child("blockUser").child(uid)
                            .setValue(data, new Firebase.CompletionListener() {
                                @Override
                                public void onComplete(FirebaseError firebaseError, Firebase ref) {
                                    if (firebaseError == null) {
                                        removeViewerList(uid);
                                    }
                                }
                            });
                }
            });
            d.setNegativeButton(R.string.dialog_btn_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            d.show();
        }
    }

    /**
     * Public tap entry point; the star carries no colour.
     */
    public void setStartClick() {
        sendStarClick(null);
    }

    /**
     * Viewer-only. In free-star mode a type 1 row goes out, optionally carrying a colour, and a
     * like is queued: each tap removes and reposts likeSendRunnable one second out, so a burst of
     * taps less than a second apart ends in one write of the whole burst, e.g. five quick taps
     * write sent + 5. Paid modes take the item path when more than one star is chosen and the
     * current style is an item type, and the payment path otherwise.
     */
    private void sendStarClick(final String color) {


        if (!isBroadCaster) {

            int StarCount = 0;

            if (getActivity() instanceof VideoViewActivity) {
                StarCount = ((VideoViewActivity) getActivity()).mStarPointType;
            } else if (getActivity() instanceof VideoExoViewActivity) {
                StarCount = ((VideoExoViewActivity) getActivity()).mStarPointType;
            }

            //free star 일경우.
            if (StarCount == 0) {
                freeStarTotal++;

                final String displayname = CommonUtils.getAuthDiaplayName();
                final ChatInfo chat = new ChatInfo("", displayname, CommonUtils.getAuthUid(getActivity()));
                chat.setType(1);

                if (!TextUtils.isEmpty(color)) {
                    chat.setMessage(color);
                }
                chatRef.push().setValue(chat, new Firebase.CompletionListener() {
                    @Override
                    public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                    }
                });

                //free star 좋아요 서버로 전송
                pendingLikeCount++;
                uiHandler.removeCallbacks(likeSendRunnable);
                uiHandler.postDelayed(likeSendRunnable, 1000);


                startStarDownAnimation(true, chat.getType(), chat.getUid());

            } else if (StarCount > 1 && MainActivity.mMyCurPayStarStyle_video >= 300000) {
                setStartClickPaymentItem(liveInfo, StarCount);
            } else if (StarCount > 0) {
                setStartClickPayment(liveInfo, StarCount);
            }
        }
    }


    /**
     * Spends payment_star stars on the current item. A video host's setMyPaymentStarCountViewMinus
     * must accept the spend, or nothing happens; hosts of other types skip that check. The amount
     * joins the analytics total and the pending spend, whose write is pushed one second out; then
     * the row is pushed, the host plays the item animation, and a VideoExoViewActivity host resets
     * its star item.
     */
    public void setStartClickPaymentItem(LiveInfo mLiveInfo, int payment_star) {


        if (!isBroadCaster && payment_star >= 0) {
            if (MainActivity.mUserInfo != null) {

                if (getActivity() instanceof VideoViewActivity) {
                    if (!((VideoViewActivity) getActivity()).setMyPaymentStarCountViewMinus(payment_star)) {
                        return;
                    }

                }
                if (getActivity() instanceof VideoExoViewActivity) {
                    if (!((VideoExoViewActivity) getActivity()).setMyPaymentStarCountViewMinus(payment_star)) {
                        return;
                    }
                }

                payStarTotal += payment_star;
                pendingPayPoint += payment_star;

                uiHandler.removeCallbacks(sendSpendingRunnable);
                uiHandler.postDelayed(sendSpendingRunnable, 1000);

                final String displayname = CommonUtils.getAuthDiaplayName();
                final ChatInfo chat = new ChatInfo("", displayname, CommonUtils.getAuthUid(getActivity()));
                chat.setType(MainActivity.mMyCurPayStarStyle_video);

                PaymentItemType items = null;

                // Last match wins; with no match the row still goes out, without a local
                // animation.
                for (PaymentItemType item : MainActivity.mPaymentItemType) {
                    if (item.getChattype() == MainActivity.mMyCurPayStarStyle_video) {
                        items = item;
                    }
                }

                if (items != null) {
                    if (getActivity() instanceof BroadCastHWActivity) {
                        ((BroadCastHWActivity) getActivity()).setPayStarAnimationOn(items);
                    } else if (getActivity() instanceof VideoExoViewActivity) {
                        ((VideoExoViewActivity) getActivity()).setPayStarAnimationOn(items);
                    }
                }

                chatRef.push().setValue(chat, new Firebase.CompletionListener() {
                    @Override
                    public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                    }
                });

                if (getActivity() instanceof VideoExoViewActivity) {
                    ((VideoExoViewActivity) getActivity()).setDefaultStarItem();
                }
            }
        }
    }

    /**
     * Points spent since the last spending write; sendSpendingRunnable zeroes it when it builds a
     * write, so three spends of 10 within a second give one write of 30.
     */
    long pendingPayPoint = 0L;

    /**
     * Same spend check and batching as the item path, but the star animates locally before the row
     * is pushed, which is why a live's incoming rows from oneself are skipped in
     * startStarDownAnimation.
     */
    public void setStartClickPayment(LiveInfo mLiveInfo, int payment_star) {

        if (!isBroadCaster && payment_star >= 0) {
            if (MainActivity.mUserInfo != null) {
                if (getActivity() instanceof VideoViewActivity) {
                    if (!((VideoViewActivity) getActivity()).setMyPaymentStarCountViewMinus(payment_star)) {
                        return;
                    }
                }
                if (getActivity() instanceof VideoExoViewActivity) {
                    if (!((VideoExoViewActivity) getActivity()).setMyPaymentStarCountViewMinus(payment_star)) {
                        return;
                    }
                }

                payStarTotal += payment_star;
                pendingPayPoint += payment_star;
                uiHandler.removeCallbacks(sendSpendingRunnable);
                uiHandler.postDelayed(sendSpendingRunnable, 1000);


                final String displayname = CommonUtils.getAuthDiaplayName();
                final ChatInfo chat = new ChatInfo("", displayname, CommonUtils.getAuthUid(getActivity()));
                chat.setType(MainActivity.mMyCurPayStarStyle_video);


                startStarDownAnimation(true, chat.getType(), chat.getUid());

                chatRef.push().setValue(chat, new Firebase.CompletionListener() {
                    @Override
                    public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                    }
                });
            }
        }
    }

    /**
     * Forwards to the swipe layout when one is set.
     */
    public void setEnablePullToBack(boolean enable) {
        if (swipeBack != null) {
            swipeBack.setEnablePullToBack(enable);
        }
    }

    /**
     * Broadcasters always see the link button, dimmed to alpha 102 of 255 when no link is set;
     * viewers see it only when there is a link. brLinkIcon must already be bound for broadcasters.
     */
    public void setSignLink(String signLink) {
        this.signLink = signLink;

        if (isBroadCaster) {
            signLinkLayout.setVisibility(View.VISIBLE);

            if (TextUtils.isEmpty(signLink)) {
                brLinkIcon.getDrawable().setAlpha(102);
            } else {
                brLinkIcon.getDrawable().setAlpha(255);
            }
        } else {
            if (TextUtils.isEmpty(signLink)) {
                signLinkLayout.setVisibility(View.GONE);
            } else {
                signLinkLayout.setVisibility(View.VISIBLE);
            }
        }

    }

    public String getSignLink() {
        return this.signLink;
    }

    /**
     * True makes finishUserIn skip the join-row removal.
     */
    public void setIsRestartFinish(boolean isrestart) {
        this.isRestartFinished = isrestart;
    }

    /**
     * Swaps the capture icon for a ten-second progress ring ticking every 100 ms; the label shows
     * whole seconds left by integer division, so 9950 ms reads 9.
     */
    private void startCountdown() {
        captureIcon = (ImageView) rootView.findViewById(R.id.iv_capture_camera);
        countdownProgress = (CountDownProgress) rootView.findViewById(R.id.countdown_progress);


        captureIcon.setVisibility(View.GONE);
        countdownProgress.setVisibility(View.VISIBLE);

        countdownMax = 10000L;
        countdownRemaining = 10000L;

        countdownProgress.setMax((int) countdownMax);
        countdownProgress.setProgress(0);
        countdownProgress.setText(String.valueOf(countdownRemaining / 1000));

        countdownHandler.sendEmptyMessageDelayed(0, tickMillis);
    }

    private final long tickMillis = 100L;
    private CountDownProgress countdownProgress;
    private long countdownRemaining;
    /**
     * Each tick takes 100 ms off. While the remainder is 0 or more it draws progress and schedules
     * the next tick; the first negative remainder brings the capture icon back and ends the chain.
     * From 10000 that is 100 ticks to reach 0 and one more, about 10.1 s. If either view is
     * unbound, the chain stops without restoring anything.
     */
    private Handler countdownHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            countdownRemaining = countdownRemaining - tickMillis;

            if (captureIcon != null && countdownProgress != null) {

                if (countdownRemaining < 0) {
                    captureIcon.setVisibility(View.VISIBLE);
                    countdownProgress.setVisibility(View.GONE);
                } else {
                    countdownProgress.setProgress((int) (countdownMax - countdownRemaining));
                    countdownProgress.setText(String.valueOf(countdownRemaining / 1000));

                    sendEmptyMessageDelayed(0, tickMillis);
                }
            }
        }
    };

    /**
     * Levels ordered by upload time: up to 900 ms is HIGH, 901 to 1100 NORMAL, over 1100 LOW.
     */
    enum BufferLevel {
        HIGH,
        NORMAL,
        LOW;
    }


    /**
     * Window of the five latest upload times reported by the broadcaster host.
     */
    private ArrayList<Long> uploadTimes = new ArrayList<Long>();

    /**
     * The first five reports only fill the window. From the sixth on, the oldest is dropped, and
     * the window's maximum sets the level and light colour through uiHandler: [800, 950, 700,
     * 1200, 600] has max 1200, which is LOW, so the light turns red and the low-reading counter
     * advances.
     */
    public void setBroadCasterNetworkLight(final long uploadTime) {
        if (uploadTimes.size() < 5) {
            uploadTimes.add(uploadTime);
        } else {
            uploadTimes.remove(0);
            uploadTimes.add(uploadTime);

            final long sendMaxTime = getUploadMaxTime();
            uiHandler.post(new Runnable() {
                @Override
                public void run() {

                    final ImageView iv_broadcast_light = (ImageView) rootView.findViewById(R.id.iv_broadcast_light);
                    iv_broadcast_light.setVisibility(View.VISIBLE);

                    bufferLevel = toBufferLevel(sendMaxTime);

                    if (bufferLevel == BufferLevel.LOW) {
                        iv_broadcast_light.setImageResource(R.drawable.circle_red);
                        sendBufferingLogAnalytics();
                    } else if (bufferLevel == BufferLevel.NORMAL) {
                        iv_broadcast_light.setImageResource(R.drawable.circle_orange);
                    } else {
                        iv_broadcast_light.setImageResource(R.drawable.circle_blue);
                    }
                }
            });
        }
    }

    /**
     * Logs one analytics event per five low readings, with the window's minimum, maximum and
     * average upload times.
     */
    public void sendBufferingLogAnalytics() {
        bufferingCount++;
        if (bufferingCount >= 5) { // 5번이상이면 한번만로그를 보낸다.
            bufferingCount = 0;
            ((PlupApplication) getActivity().getApplication()).generateEvent("broadcast", "buffering:br",
                    String.format("BrId:%s ,Uid:%s ,NState:%s ,min:%s ,max:%s ,avg:%s",
                            liveInfo.getKey(),
                            CommonUtils.getAuthUid(getActivity()),
                            CommonUtils.getActiveNetworkInfo(getActivity()),
                            getUploadMinTime(), getUploadMaxTime(), getUploadAvgTime()));
        }
    }

    /**
     * 0 for an empty window.
     */
    public long getUploadMaxTime() {
        long maxTime = 0L;
        for (int i = 0; i < uploadTimes.size(); i++) {
            long time = uploadTimes.get(i);
            if (time > maxTime) maxTime = time;
        }

        return maxTime;
    }

    /**
     * Long.MAX_VALUE for an empty window; its only caller here runs after the window is full.
     */
    public long getUploadMinTime() {
        long minTime = Long.MAX_VALUE;
        for (int i = 0; i < uploadTimes.size(); i++) {
            long time = uploadTimes.get(i);
            if (time < minTime) minTime = time;
        }

        return minTime;
    }

    /**
     * Integer average, 0 for an empty window: [800, 950, 700, 1200, 600] sums to 4250 and averages
     * 850.
     */
    public long getUploadAvgTime() {

        long sum, avg;
        if (uploadTimes == null || uploadTimes.isEmpty()) {
            avg = 0;
        } else {
            sum = 0;
            for (int i = 0; i < uploadTimes.size(); i++) {
                long time = uploadTimes.get(i);
                sum += time;
            }
            int size = uploadTimes.size();
            avg = sum / size;
        }

        return avg;
    }

    /**
     * Exactly 1100 is NORMAL and exactly 900 is HIGH, since both tests are strict.
     */
    private BufferLevel toBufferLevel(long uploadTime) {
        BufferLevel level;
        if (uploadTime > 1100) {
            level = BufferLevel.LOW;
        } else if (uploadTime > 900) {
            level = BufferLevel.NORMAL;
        } else {
            level = BufferLevel.HIGH;
        }

        return level;
    }


    /**
     * Live only. Each change of the broadcast node recolours the light from its uploadTime, which
     * must arrive as a whole number; Firebase delivers whole numbers as Long, while a fractional
     * value would fail the cast and be logged.
     */
    private void startBroadcastListener() {
        if (!isVod) {
            broadcastListener = MainActivity.mFirebaseRef.child(liveInfo.getKey()).addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot == null || dataSnapshot.getValue() == null) return;
                    try {
                        final HashMap<String, Object> data = (HashMap<String, Object>) dataSnapshot.getValue();
                        Object uploadTimeObj = data.get("uploadTime");
                        if (uploadTimeObj != null) {
                            long uploadTime = (Long) uploadTimeObj;
                            bufferLevel = toBufferLevel(uploadTime);

                            final ImageView iv_broadcast_light = (ImageView) rootView.findViewById(R.id.iv_broadcast_light);
                            iv_broadcast_light.setVisibility(View.VISIBLE);
                            if (bufferLevel == BufferLevel.LOW) {
                                iv_broadcast_light.setImageResource(R.drawable.circle_red);
                            } else if (bufferLevel == BufferLevel.NORMAL) {
                                iv_broadcast_light.setImageResource(R.drawable.circle_orange);
                            } else {
                                iv_broadcast_light.setImageResource(R.drawable.circle_blue);
                            }

                        }

                    } catch (Exception e) {
                        ErrorLogger.INSTANCE.error(getClass().getSimpleName(), e);
                    }

                }

                @Override
                public void onCancelled(FirebaseError firebaseError) {

                }
            });
        }
    }

    /**
     * Unregisters the two local receivers; the Firebase listener from startBroadcastListener stays
     * until onDestroy removes it.
     */
    public void removeBroadcastListener() {

        try {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(friendUpdateReceiver);
        } catch (Exception e) {
        }
        try {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(friendMessageReceiver);
        } catch (Exception e) {
        }
    }

    /**
     * Moves ChatView's replay position to the player's time.
     */
    public void setVodDuration(long time) {
        chatAdapter.setNowPlayTime(time);
    }

    /**
     * Text view the host uses for its buffering message; setVideoBuffering fills it.
     */
    public void setBufferingTv(TextView bufferingTv) {
        this.bufferingText = bufferingTv;
    }

    /**
     * Reverse-geocodes the broadcast location off the main thread and shows it as the header
     * address.
     */
    public class AddressTask extends AsyncTask<Double, Void, String> {

        @Override
        protected String doInBackground(Double... params) {
            return lookupAddress(params);
        }

        @Override
        protected void onPostExecute(String address) {
            showAddress(address);
        }

        /**
         * Returns an empty string when either coordinate is -1, and null when the lookup finds
         * nothing or throws. The first of up to five results becomes the city (falling back to the
         * province-level area), then the district, then the street, joined by spaces: admin area A
         * with no locality, district B and street C give "A B C".
         */
        protected String lookupAddress(Double... params) {
            final double lat = params[0];
            final double lng = params[1];

            if (lat == -1 || lng == -1) {
                return "";
            }

            final Geocoder geocoder = new Geocoder(getActivity());
            String result = null;
            try {
                final List<Address> addr = geocoder.getFromLocation(lat, lng, 5);

                String st = "";
                if (addr.size() > 0) {
                    final Address address = addr.get(0);

                    String si = address.getLocality();
                    if (TextUtils.isEmpty(si)) {
                        si = address.getAdminArea();
                    }
                    if (!TextUtils.isEmpty(si)) {
                        st += si + " ";
                    }

                    String gu = address.getSubLocality();
                    if (!TextUtils.isEmpty(gu)) {
                        st += gu + " ";
                    }

                    result = st + address.getThoroughfare();
                }
            } catch (Exception e) {

            }
            return result;
        }

        /**
         * Empty or null results leave the address view unchanged.
         */
        protected void showAddress(String result) {
            if (!TextUtils.isEmpty(result)) {
                addressView.setText(result);
            }
        }
    }

    /**
     * Shortens a URL with UrlShortener in the background and finishes on the main thread according
     * to type. Facebook posts the result without storing it; share and invite store it in
     * shareUrl, so later share or invite taps skip shortening, and then open the share or invite
     * popup. The type constants are also passed on as the popup's type extra.
     */
    private class ShareUrlTask extends AsyncTask<String, Void, String> {

        public static final int TYPE_FACEBOOK = 0;
        public static final int TYPE_SHARE = 1;
        public static final int TYPE_INVITE = 2;

        private int shareType;

        public ShareUrlTask(int type) {
            this.shareType = type;
        }

        @Override
        protected String doInBackground(String... params) {
            return shorten(params);
        }

        @Override
        protected void onPostExecute(String result) {
            onShareResult(result);
        }

        protected String shorten(String... params) {
            final String url = params[0];

            return UrlShortener.shorten(url);
        }

        protected void onShareResult(String result) {

            switch (shareType) {
                case TYPE_FACEBOOK:
                    postFacebookShare(result);
                    break;
                case TYPE_SHARE:
                    shareUrl = result;
                    share(TYPE_SHARE);
                    break;
                case TYPE_INVITE:
                    shareUrl = result;
                    startSharePopupActivity(shareUrl, TYPE_INVITE);
                    break;
            }
        }
    }

    /**
     * Finds this viewer's existing like entry for this broadcast with three likelist queries run
     * one after another: entries by this uid, entries for this broadcaster, and entries with this
     * start time. A key found in all three supplies sentLikeCount and likeRef. Every empty result,
     * cancel or parse error still sets isLikeLoaded, so liking then proceeds and pushes a new
     * entry.
     */
    private void loadLikeHistory() {
        isLikeLoaded = false;

        final Firebase likeCheck = new Firebase(PlupConfig.FIREBASE_URL).child("likelist");
        likeCheck.orderByChild("uid").equalTo(CommonUtils.getAuthUid(getActivity())).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (dataSnapshot == null || dataSnapshot.getValue() == null) {

                    isLikeLoaded = true;
                    return;
                }

                try {
                    final JSONObject json_uid = (JSONObject) CommonUtils.toJSON((HashMap<String, Object>) dataSnapshot.getValue());

                    likeCheck.orderByChild("brUid").equalTo(liveInfo.getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (dataSnapshot == null || dataSnapshot.getValue() == null) {

                                isLikeLoaded = true;
                                return;
                            }

                            try {


                                final JSONObject json_bruid = (JSONObject) CommonUtils.toJSON((HashMap<String, Object>) dataSnapshot.getValue());

                                // the like entry of this broadcast is the key found in all three queries
                                likeCheck.orderByChild("startTime").equalTo(liveInfo.getStartTime()).addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {

                                        if (dataSnapshot == null || dataSnapshot.getValue() == null) {
                                            isLikeLoaded = true;
                                            return;
                                        }

                                        try {
                                            JSONObject json = (JSONObject) CommonUtils.toJSON((HashMap<String, Object>) dataSnapshot.getValue());

                                            Iterator<String> keys = json.keys();

                                            if (keys != null) {
                                                while (keys.hasNext()) {
                                                    String key = keys.next();

                                                    JSONObject obj = json.getJSONObject(key);
                                                    obj.optString("brUid");
                                                    obj.optString("uid");
                                                    obj.optLong("startTime");

                                                    // getJSONObject throws for a key missing from either
                                                    // earlier result, so the catch drops keys that do
                                                    // not appear in all three; if several match, the
                                                    // last one iterated wins.
                                                    try {
                                                        JSONObject obj_uid = json_uid.getJSONObject(key);
                                                        JSONObject obj_bruid = json_bruid.getJSONObject(key);

                                                        if (obj_uid != null && obj_bruid != null) {
                                                            sentLikeCount = obj.optLong("like");
                                                            likeRef = new Firebase(PlupConfig.FIREBASE_URL).child("likelist").child(key);
                                                        }
                                                    } catch (Exception e) {

                                                    }
                                                }
                                            }

                                        } catch (Exception e) {

                                        }

                                        isLikeLoaded = true;
                                    }

                                    @Override
                                    public void onCancelled(FirebaseError firebaseError) {
                                        isLikeLoaded = true;
                                    }
                                });
                            } catch (JSONException e) {
                                isLikeLoaded = true;
                            }
                        }

                        @Override
                        public void onCancelled(FirebaseError firebaseError) {
                            isLikeLoaded = true;
                        }
                    });
                } catch (JSONException e) {
                    isLikeLoaded = true;
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
                isLikeLoaded = true;
            }
        });
    }

    /**
     * Writes one batched spend. The path is Spending2/<uid>/<room entry time>/, or --- in place of
     * the time for hosts that are not video activities. pendingPayPoint is copied into the record
     * and zeroed before any write, so spends made meanwhile go into the next batch. The user's
     * ppoint is set to the balance the host holds, and the JobList record is pushed only after
     * that write succeeds.
     */
    Runnable sendSpendingRunnable = new Runnable() {

        @Override
        public void run() {

            String child = "/Spending2/" + CommonUtils.getAuthUid(getActivity()) + "/---/";
            if (getActivity() instanceof VideoViewActivity) {
                long livetime = ((VideoViewActivity) getActivity()).mLiveRoomInTime;
                child = "/Spending2/" + CommonUtils.getAuthUid(getActivity()) + "/" + livetime + "/";
            } else if (getActivity() instanceof VideoExoViewActivity) {
                long livetime = ((VideoExoViewActivity) getActivity()).mLiveRoomInTime;
                child = "/Spending2/" + CommonUtils.getAuthUid(getActivity()) + "/" + livetime + "/";
            }

            final HashMap<String, Object> data9 = new HashMap<String, Object>();

            data9.put("startTime", liveInfo.getStartTime());
            data9.put("brUid", liveInfo.getUid());
            data9.put("brTitle", liveInfo.getTitle());
            data9.put("spPoint", pendingPayPoint);
            data9.put("spHistory", "payment star");
            pendingPayPoint = 0;

            final JobList mJobList = new JobList(CommonUtils.getAuthUid(getActivity()), child, data9);
            mJobList.setType("spending2");
            //joblist 생성 전송
            long sutPpoint_tmp = 0;
            if (getActivity() instanceof VideoViewActivity) {
                sutPpoint_tmp = ((VideoViewActivity) getActivity()).mPpoint;
            } else if (getActivity() instanceof VideoExoViewActivity) {
                sutPpoint_tmp = ((VideoExoViewActivity) getActivity()).mPpoint;

            }
            final long surPPoint = sutPpoint_tmp;

            Firebase ppoint = new Firebase(PlupConfig.FIREBASE_URL).child("/user/" + CommonUtils.getAuthUid(getActivity()) + "/ppoint");
            ppoint.setValue(surPPoint, new Firebase.CompletionListener() {
                @Override
                public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                    if (firebaseError == null) {
                        Firebase firebase2 = new Firebase(PlupConfig.FIREBASE_URL).child("JobList").push();
                        firebase2.setValue(mJobList, new Firebase.CompletionListener() {
                            @Override
                            public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                            }
                        });
                    }
                }
            });
        }
    };


    /**
     * Writes this viewer's cumulative like total for the broadcast once history has loaded,
     * retrying every second until then. With 20 stored and 5 pending it writes 25, zeroes the
     * pending count and, on success, stores 25 as sent. The first write pushes a new likelist
     * entry and keeps its reference, so later writes overwrite that one entry.
     */
    private Runnable likeSendRunnable = new Runnable() {
        @Override
        public void run() {

            if (!isLikeLoaded) {
                uiHandler.postDelayed(likeSendRunnable, 1000);
                return;
            }

            final long likestar = sentLikeCount + pendingLikeCount;

            final HashMap<String, Object> data9 = new HashMap<String, Object>();
            data9.put("startTime", liveInfo.getStartTime());
            data9.put("brUid", liveInfo.getUid());
            data9.put("like", likestar);
            data9.put("uid", CommonUtils.getAuthUid(getActivity()));

            pendingLikeCount = 0;
            if (likeRef == null) {
                likeRef = new Firebase(PlupConfig.FIREBASE_URL).child("likelist").push();
            }
            likeRef.setValue(data9, new Firebase.CompletionListener() {
                @Override
                public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                    if (firebaseError == null) {
                        sentLikeCount = likestar;
                    }
                }
            });
        }
    };

    /**
     * On a friend change the header button is refreshed, but only while the fragment is attached,
     * and the viewer rows are redrawn.
     */
    private BroadcastReceiver friendUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isDetached()) {
                refreshFriendButton();
            }

            if (viewerAdapter != null) {
                viewerAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Shows an incoming message in a dialog with a reply box of at most 32 characters, only when
     * both the message and uid extras are present. OK pushes a SendUserPush record naming the
     * recipient and the sender's uid, with a JSON memo of name and reply text, and a toast
     * confirms a successful write.
     */
    private BroadcastReceiver friendMessageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                final String message = intent.getStringExtra("message");
                final String mUid = intent.getStringExtra("uid");
                final String name = intent.getStringExtra("name");

                if (message != null && mUid != null) {

                    RelativeLayout lay = new RelativeLayout(getActivity());
                    int dp = CommonUtils.getDpToPix(getActivity(), 10);
                    lay.setPadding(dp, dp, dp, dp);

                    final EditText mEditText = new EditText(getActivity());
                    mEditText.setHint(R.string.send_ok_message_re);
                    mEditText.setSingleLine();
                    int maxLength = 32;
                    InputFilter[] filterArray = new InputFilter[1];
                    filterArray[0] = new InputFilter.LengthFilter(maxLength);
                    mEditText.setFilters(filterArray);
                    lay.addView(mEditText, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));


                    ConfirmDialog2.Builder d = new ConfirmDialog2.Builder(getActivity());
                    d.setTitle(String.format(getString(R.string.send_ok_message_title2), name));

                    d.setMessage(message);
                    d.addViewContentss(lay);
                    d.setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            final JSONObject mJSONObject = new JSONObject();
                            try {
                                mJSONObject.put("name", MainActivity.mProfileInfo.getDisplayName());
                                mJSONObject.put("msg", mEditText.getText().toString());
                            } catch (Exception e) {

                            }

                            final String message = mJSONObject.toString();

                            Firebase mFriendRef = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("SendUserPush");
                            mFriendRef = mFriendRef.push();
                            HashMap<String, Object> data = new HashMap<String, Object>();
                            data.put("get_uid", mUid);
                            data.put("memo", message);
                            data.put("send_uid", CommonUtils.getAuthUid(getActivity()));
                            mFriendRef.setValue(data, new Firebase.CompletionListener() {
                                @Override
                                public void onComplete(FirebaseError firebaseError, Firebase ref) {
                                    if (firebaseError == null) {
                                        Toast.makeText(getActivity(), R.string.send_ok_message, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });

                        }
                    });
                    d.show();
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * Taps on empty chat space: an expanded panel collapses and drops the keyboard; a collapsed
     * one drops the keyboard if it is up and otherwise sends a star, so tapping the video gives
     * likes. Other panel states do nothing.
     */
    private View.OnClickListener chatClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                if (slidingLayout != null) {
                    if (slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
                        slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
                    } else if (slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                        if (isKeyboardShown) {
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
                        } else {
                            setStartClick();
                        }
                    }
                }
            } catch (Throwable e) {
            }
        }
    };

    /**
     * Bound by setupProfileHeader to whichever header variant is shown.
     */
    View chatOnOffLayout = null;
    TextView chatOnOffText = null;
    private LinearLayout chatListLayout;
    private ScrollView chatScrollView;
    private RelativeLayout listLayout;
    private View bottomButtonsLayout;
    /**
     * Last visible window height seen by the layout listener, 0 before the first pass.
     */
    private int visibleHeight;
    private int chatBottomOffset = -1;
    private boolean isKeyboardShown = false;
    private Star starView;
    private boolean isRestartFinished = false;
    /**
     * Totals for this fragment's lifetime, reported in onDestroy.
     */
    private long payStarTotal = 0L;
    private long freeStarTotal = 0L;
    /**
     * Analytics label, broadcastingView or playerView.
     */
    private String viewType;
    /**
     * Short share URL stored by ShareUrlTask; while it is empty, the next share or invite shortens
     * first.
     */
    private String shareUrl;
    private boolean seekByUser = false;
    private boolean privateRoomIn = false;
    /**
     * False for broadcasters, so for them an expanded panel does not turn off pull-to-back.
     */
    boolean isPanelCollapsible = true;
    /**
     * Broadcaster-side tallies read through getLikeCount and getGetPoint; viewerCountSyncRunnable
     * waits for totalStarCount to reach 1.
     */
    private long totalStarCount = 0L;
    private long totalPoint = 0L;

}
