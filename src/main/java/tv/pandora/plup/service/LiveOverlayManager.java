/*
 * Runs the floating overlay of a screen broadcast from a service: a pulsing, draggable badge that
 * shows the viewer count, a menu window, chat and viewer-list windows, title and link editors, and
 * top-right bubble toasts, all added directly through the WindowManager. One shared manager
 * obtained through getInit listens to the broadcaster's chat node in Firebase and sends each new
 * entry, by its numeric type, to viewer joins, chat bubbles or like and point counters. Likes are
 * grouped and written to the server 5 seconds after the last one arrives. openWindowPrograss must
 * run first to bind the chat node, load the payment tables, add the badge and go foreground;
 * setEndPopup writes the broadcast history and opens the result screen; closeWindowPrograss tears
 * the overlay down and clears the shared instance.
 */
package tv.pandora.plup.service;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bubble.toast.BubbleToast;
import com.bubble.toast.style.BubbleStyle;
import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

import tv.pandora.plup.PlupConfig;
import tv.pandora.plup.R;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.common.DataSnapshotParser;
import tv.pandora.plup.common.ErrorLogger;
import tv.pandora.plup.common.UrlShortener;
import tv.pandora.plup.data.ChatInfo;
import tv.pandora.plup.data.DBManager;
import tv.pandora.plup.data.LiveInfo;
import tv.pandora.plup.data.PaymentItemType;
import tv.pandora.plup.data.PaymentStarStyle;
import tv.pandora.plup.data.ProfileInfo;
import tv.pandora.plup.data.ViewerInfo;
import tv.pandora.plup.ui.BroadCastResultPopupActivity;
import tv.pandora.plup.ui.MainActivity;
import tv.pandora.plup.ui.ScreenClosePopupActivity;
import tv.pandora.plup.ui.adapter.ChatScreenAdapter;
import tv.pandora.plup.ui.adapter.ViewerRecyclerAdapter;

/**
 * One manager per broadcast holds every overlay view, the chat and viewer lists and the like and
 * point counters; chat callbacks and like flushes are posted through its handler, so list and view
 * updates run on that handler's thread.
 */
public class LiveOverlayManager {
    /**
     * Set by getInit and cleared at the end of closeWindowPrograss, so getManager throws between a
     * close and the next getInit.
     */
    private static LiveOverlayManager instance;
    /**
     * Created with no looper argument, so it is bound to the thread that constructs the manager;
     * every chat callback, profile result and delayed like flush is funnelled through it.
     */
    Handler handler = new Handler();
    /**
     * Used as the Context for inflating, bubbles, broadcasts and starting activities; getInit
     * rebinds it only when it has become null.
     */
    Service service;
    /**
     * Fetched lazily by each show method and nulled on close; every bubble method returns early
     * while it is null, so no bubbles appear before the overlay opens or after it closes.
     */
    WindowManager windowManager;
    LinearLayout progressView;
    /**
     * Null while the chat window is not shown; showChatWindow only inflates and adds a window when
     * this is null, so a repeated tap does not stack a second copy.
     */
    LinearLayout chatView;
    /**
     * Null while the menu is not shown; every menu action removes the window and nulls this before
     * acting, so the next badge tap inflates a fresh menu.
     */
    LinearLayout menuView;
    /**
     * Null while the viewer list is hidden; like the chat window it is only added when this is
     * null.
     */
    LinearLayout userListView;
    /**
     * Text inside the badge that shows viewerList.size(), updated on every join and leave.
     */
    TextView viewerCountText;
    /**
     * Only looked up so closeWindowPrograss can clear its animation.
     */
    View endButton;
    /**
     * Points at chat/<auth uid>; stays null when there is no auth uid, in which case no listener
     * is attached and sendChatMessage fails inside its own try without sending.
     */
    Firebase chatRef;
    /**
     * Created on the first addViewerList call and reused for every later profile lookup.
     */
    private Firebase profileRef;
    /**
     * Must be set before the end, share or editor flows use it; setEndPopup skips the history and
     * result screen entirely while it is null.
     */
    public LiveInfo mLiveInfo;
    /**
     * Read by setupChatList without a null check, so it has to be set before the chat window
     * opens, otherwise the exception is caught in showChatWindow and the window is never added.
     */
    public ProfileInfo mProfileInfo;
    private RecyclerView userListRecycler;
    private ViewerRecyclerAdapter userListAdapter;
    private RecyclerView chatRecycler;
    private ChatScreenAdapter chatAdapter;
    /**
     * Filled asynchronously by openWindowPrograss; until the read completes, chat entries in the
     * star range find no match and add nothing.
     */
    public ArrayList<PaymentStarStyle> mPaymentStarStyle = new ArrayList<>();
    /**
     * Filled asynchronously by openWindowPrograss and also used by showItemBubble to find the
     * large icon for echoed item messages.
     */
    public ArrayList<PaymentItemType> mPaymentItemType = new ArrayList<>();
    /**
     * Weighted like total for this broadcast: plain likes add 1 or 2, gifts add weight times
     * point.
     */
    long likeCount = 0;
    /**
     * Part of likeCount already added to the user's server like total; likeCount minus this is
     * what is still pending, and it advances only when a write completes without error.
     */
    long syncedLikeCount = 0;
    /**
     * Sum of raw gift points (not weighted), reported to the result screen and the history record.
     */
    long pointCount = 0;
    /**
     * Receives the chat node's children; Firebase first delivers each child that already exists to
     * onChildAdded, so earlier entries of this node go through the same dispatch as new ones.
     */
    ChildEventListener chatListener = new ChildEventListener() {
        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String s) {
            // The parse and all branches run inside a handler post, so list changes and bubbles
            // happen on the handler thread in the order the entries arrived.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (dataSnapshot == null) {
                        return;
                    }

                    ChatInfo chat = DataSnapshotParser.parseChatInfo(dataSnapshot);
                    if (chat == null) {
                        return;
                    }
                    // The branch order matters: the 300000 test comes before the 100000 test, so a
                    // type of 350000 takes the item branch and never reaches the star branch;
                    // types between 3 and 99999, and negative types other than -1, -2, -3 and
                    // those at or below -300000, are ignored.
                    if (chat.getType() == -1) {
                        // An entry without an author is skipped, so no viewer is added for it.
                        if (!TextUtils.isEmpty(chat.getAuthor())) {
                            addViewerList(chat.getUid(), chat);
                        }
                    } else if (chat.getType() == 0) {
                        // Text entries with an empty message show nothing; a missing author still
                        // shows a bubble, but with no name passed in.
                        if (!TextUtils.isEmpty(chat.getMessage())) {
                            String msgText = chat.getMessage() + "";
                            if (!TextUtils.isEmpty(chat.getAuthor())) {
                                showViewerBubble(chat, chat.getUid(), chat.getAuthor(), msgText);
                            } else {
                                showViewerBubble(chat, chat.getUid(), null, msgText);
                            }
                        }
                    } else if (chat.getType() == -3) {
                        if (!TextUtils.isEmpty(chat.getMessage())) {
                            showMessageBubble(chat, chat.getUid(), chat.getMessage());
                        }
                    } else if (chat.getType() == -2) {
                        if (!TextUtils.isEmpty(chat.getMessage())) {
                            showSystemBubble(chat, chat.getUid(), chat.getMessage());
                        }
                    } else if (chat.getType() == 1) {
                        // Each plain like both raises the session total and credits the sender's
                        // likePoint, which schedules a flush.
                        likeCount += 1;
                        addLikePoints(chat.getUid(), 1);
                    } else if (chat.getType() == 2) {
                        likeCount += 2;
                        addLikePoints(chat.getUid(), 2);
                    } else if (chat.getType() > 0 && chat.getType() >= 300000) {
                        PaymentItemType items = null;
                        if (mPaymentItemType != null) {
                            for (PaymentItemType list : mPaymentItemType) {
                                if (list.getChattype() == chat.getType()) {
                                    items = list;
                                    break;
                                }
                            }
                        }
                        if (items != null) {
                            likeCount += items.getWeight() * items.getPoint();
                            pointCount += items.getPoint();
                            addLikePoints(chat.getUid(), items.getWeight() * items.getPoint());

                            // After counting the gift, a readable announcement is pushed back to
                            // the same chat node with the type negated, e.g. 300001 becomes
                            // -300001, which this listener then receives in the final branch and
                            // shows as an item bubble.
                            String star_message = String.format(service.getString(R.string.star_send_starcharge), chat.getAuthor(), service.getString(R.string.star_send_names1), items.getPoint() + "");
                            if (!TextUtils.isEmpty(star_message)) {
                                final ChatInfo chat2 = new ChatInfo(star_message, chat.getAuthor(), chat.getUid());
                                chat2.setImgPath(chat.getImgPath());
                                chat2.setType(-items.getChattype());
                                chat2.setItemImgPath(items.getIcon_l());
                                chatRef.push().setValue(chat2, new com.firebase.client.Firebase.CompletionListener() {
                                    @Override
                                    public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                                    }
                                });
                            }
                        }
                    } else if (chat.getType() > 0 && chat.getType() >= 100000) {
                        // Star entries are counted the same way as item gifts, but no announcement
                        // entry is pushed for them.
                        PaymentStarStyle items = null;
                        if (mPaymentStarStyle != null) {
                            for (PaymentStarStyle list : mPaymentStarStyle) {
                                if (list.getChattype() == chat.getType()) {
                                    items = list;
                                    break;
                                }
                            }
                        }
                        if (items != null) {
                            likeCount += items.getWeight() * items.getPoint();
                            pointCount += items.getPoint();
                            addLikePoints(chat.getUid(), items.getWeight() * items.getPoint());
                        }
                    } else if (chat.getType() < 0 && chat.getType() <= -300000) {
                        if (!TextUtils.isEmpty(chat.getMessage())) {
                            showItemBubble(chat, chat.getUid(), chat.getType(), chat.getMessage());
                        }
                    }
                }
            });
        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String s) {

        }

        // Runs directly, not through the handler; any removed entry whose uid parses drops every
        // viewerList entry with that uid, while uniqueViewers keeps it, so the session's unique
        // count does not shrink.
        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {
            if (dataSnapshot == null) {
                return;
            }

            ChatInfo chat = DataSnapshotParser.parseChatInfo(dataSnapshot);
            if (chat == null) {
                return;
            }

            removeViewer(chat.getUid());
        }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String s) {

        }

        @Override
        public void onCancelled(FirebaseError firebaseError) {

        }
    };
    /**
     * Backing list of ChatScreenAdapter, capped at 50 by addChatMessage; it keeps collecting even
     * while the chat window is closed.
     */
    private ArrayList<ChatInfo> chatMessages = new ArrayList<>();
    /**
     * Viewers currently present; its size drives the badge count and the current count sent to
     * ScreenRecorderManager, and it backs the viewer-list adapter.
     */
    private ArrayList<ViewerInfo> viewerList = new ArrayList<>();
    /**
     * Everyone seen in this broadcast, plus the broadcaster once the chat window has opened; it
     * supplies names and images for bubbles, per-viewer like points and the uvCount values.
     */
    private ArrayList<ViewerInfo> uniqueViewers = new ArrayList<>();
    /**
     * Serialises addViewerList, removeViewer and the profile callbacks, which all edit viewerList
     * and uniqueViewers.
     */
    private Object lock = new Object();

    /**
     * The first call creates the manager; later calls return the same one and ignore the argument
     * unless the stored service has become null.
     */
    public static LiveOverlayManager getInit(Service context) {
        if (instance == null) {
            instance = new LiveOverlayManager(context);
        } else if (instance.service == null) {
            instance.service = context;
        }
        return instance;
    }

    /**
     * Callers wrap this in try blocks; throwing is how they detect that no overlay is active.
     */
    public static LiveOverlayManager getManager() throws Exception {
        if (instance == null) {
            throw new Exception("ScreenRecorderManager not create");
        }
        return instance;
    }

    LiveOverlayManager(Service contex) {
        this.service = contex;
    }

    /**
     * Each teardown step has its own try so a failure in one, such as removing a view that is not
     * attached, does not stop the rest; because the instance is cleared at the end, the next
     * getInit builds a fresh manager with a new handler, listener and empty lists.
     */
    public void closeWindowPrograss() {
        try {
            if (progressView != null) {
                progressView.clearAnimation();
                progressView.setAnimation(null);
            }
        } catch (Exception e) {
        }

        try {
            if (endButton != null) {
                endButton.clearAnimation();
                endButton.setAnimation(null);
            }
        } catch (Exception e) {
        }

        try {
            if (windowManager != null && progressView != null) {
                // Removes only the badge window.
                windowManager.removeView(progressView);
            }
        } catch (Exception e) {
        }

        try {
            progressView = null;
            viewerCountText = null;
            windowManager = null;

        } catch (Exception e) {
        }

        try {
            // Cancels a pending like flush so flushLikes does not run after the chat reference and
            // window manager are gone.
            handler.removeCallbacks(flushLikesTask);
        } catch (Exception e) {

        }
        try {
            // Detaches the chat listener before nulling both references, so no chat entry reaches
            // a closed overlay.
            if (chatRef != null && chatListener != null) {
                chatRef.removeEventListener(chatListener);
            }
            chatRef = null;
            chatListener = null;
        } catch (Exception e) {

        }
        try {
            // Passing true also removes the foreground notification posted by openWindowPrograss.
            service.stopForeground(true);
        } catch (Exception e) {
        }
        instance = null;
    }

    /**
     * Binds the chat node, starts single reads of both payment tables, builds and adds the
     * draggable badge, attaches the chat listener and then posts the foreground notification in a
     * separate try, so the notification is still attempted when the overlay part fails.
     */
    public void openWindowPrograss(Context context) {
        try {
            String uid = CommonUtils.getAuthUid(context);
            if (!TextUtils.isEmpty(uid)) {
                // With no auth uid, chatRef stays null and the listener attach below is skipped.
                chatRef = new Firebase(PlupConfig.FIREBASE_URL).child("chat").child(CommonUtils.getAuthUid(context));
            }

            // Cleared before the single read so reopening does not double the entries; the
            // callback adds one PaymentItemType per child.
            mPaymentItemType.clear();
            new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("paymentItemType")
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            try {
                                // The snapshot map is converted to JSON and each key's object
                                // becomes one entry; a malformed child is skipped by the inner
                                // catch, and a missing or unreadable table leaves the list empty.
                                HashMap<String, Object> map = (HashMap<String, Object>) dataSnapshot.getValue();
                                JSONObject json = (JSONObject) CommonUtils.toJSON(map);
                                Iterator iter = json.keys();
                                while (iter.hasNext()) {
                                    String key = (String) iter.next();
                                    try {
                                        JSONObject itemJson = json.getJSONObject(key);
                                        PaymentItemType itemType = new PaymentItemType(service, itemJson);
                                        mPaymentItemType.add(itemType);
                                    } catch (Exception ex) {
                                    }
                                }
                            } catch (Exception e) {
                            }

                        }

                        @Override
                        public void onCancelled(FirebaseError firebaseError) {

                        }
                    });
            // Cleared before reloading, like the item table.
            mPaymentStarStyle.clear();
            new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("paymentStarType")
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            try {
                                HashMap<String, Object> map = (HashMap<String, Object>) dataSnapshot.getValue();
                                JSONObject json = (JSONObject) CommonUtils.toJSON(map);
                                Iterator iter = json.keys();
                                while (iter.hasNext()) {
                                    String key = (String) iter.next();
                                    try {
                                        JSONObject styleJson = json.getJSONObject(key);
                                        // The child's key is copied into the object under "style"
                                        // before PaymentStarStyle is built from it, so the style
                                        // name travels with the entry.
                                        styleJson.put("style", key);
                                        PaymentStarStyle starStyle = new PaymentStarStyle(service, styleJson);
                                        mPaymentStarStyle.add(starStyle);
                                    } catch (Exception ex) {
                                    }
                                }
                            } catch (Exception e) {
                            }

                        }

                        @Override
                        public void onCancelled(FirebaseError firebaseError) {

                        }
                    });


            // Reuses a window manager that is already set instead of fetching a new one.
            if (windowManager == null) {
                windowManager = (WindowManager) context.getSystemService(Service.WINDOW_SERVICE);
            }

            final int max_width = CommonUtils.getDpToPix(context, 80);
            final int min_height = CommonUtils.getDpToPix(context, 80);

            // A system alert window that wraps its content, keeps the screen on, shows over the
            // lock screen and is not focusable, so keys and the keyboard stay with the app
            // underneath.
            final WindowManager.LayoutParams params2 = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED |
                            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                            WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON,
                    PixelFormat.TRANSLUCENT);

            // Top-left gravity makes x and y plain pixel offsets from the screen's top-left
            // corner, which is what the drag code adds to and clamps.
            params2.gravity = Gravity.TOP | Gravity.LEFT;

            LayoutInflater inflater = LayoutInflater.from(context);
            // Views that are still set are reused rather than inflated again.
            if (progressView == null) {
                progressView = (LinearLayout) inflater.inflate(R.layout.screen_recorder_window_ui, null);
            }
            if (viewerCountText == null) {
                viewerCountText = (TextView) progressView.findViewById(R.id.tv_count);
            }

            // Sets the alpha to 0.8 and animates both scales from their current value to 0.8 and
            // back every 4 seconds, reversing without end; the whole block is tried separately so
            // a failure here still lets the badge be added.
            try {
                progressView.setAlpha(0.8F);
                PropertyValuesHolder scalex = PropertyValuesHolder.ofFloat(View.SCALE_X, 0.8F);
                PropertyValuesHolder scaley = PropertyValuesHolder.ofFloat(View.SCALE_Y, 0.8F);
                ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(progressView, scalex, scaley);
                anim.setRepeatCount(ObjectAnimator.INFINITE);
                anim.setRepeatMode(ObjectAnimator.REVERSE);
                anim.setDuration(4000);
                anim.start();

                endButton = progressView.findViewById(R.id.iv_end);
            } catch (Exception e) {
            }
            // Both a single tap and a long press open the menu window; the touch listener only
            // runs its drag code for events the detector does not report as consumed.
            final GestureDetector mGesture = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    showMenuWindow(service);
                    return super.onSingleTapUp(e);
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    showMenuWindow(service);
                    super.onLongPress(e);
                }
            });

            // Drag state lives in the listener and is reset on every ACTION_DOWN.
            progressView.setOnTouchListener(new View.OnTouchListener() {
                private int startX;
                private int startY;
                private float rawDownX;
                private float rawDownY;
                boolean pressed = false;
                // Minimum finger travel of 2 dp before the badge moves. Example: at density 3 this
                // is 6 px, so a 4 px wobble during a tap leaves the badge in place.
                int touchSlop = CommonUtils.getDpToPix(service, 2);
                private int maxX = -1;
                private int maxY = -1;


                // Keeps the window fully on screen. Example: a 1080 px wide screen and a 240 px
                // wide badge give maxX 840, so x 900 becomes 840 and x -20 becomes 0.
                private void clampToScreen()
                {
                    if (params2.x > maxX)
                    {
                        params2.x = maxX;
                    }
                    if (params2.y > maxY)
                    {
                        params2.y = maxY;
                    }

                    if (params2.x < 0)
                    {
                        params2.x = 0;
                    }
                    if (params2.y < 0)
                    {
                        params2.y = 0;
                    }
                }

                // Bounds are screen size minus the view's current size, recomputed on every
                // touch-down so rotation and resizing are respected.
                private void updateBounds() {
                    DisplayMetrics matrix = new DisplayMetrics();
                    windowManager.getDefaultDisplay().getMetrics(matrix);

                    maxX = matrix.widthPixels - progressView.getWidth();
                    maxY = matrix.heightPixels - progressView.getHeight();
                }

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    if(!mGesture.onTouchEvent(event)) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            pressed = true;
                        }
                        if (event.getAction() == MotionEvent.ACTION_UP ||
                                event.getAction() == MotionEvent.ACTION_CANCEL) {
                            pressed = false;
                        }

                        switch (event.getAction()) {
                            // On touch-down the bounds are refreshed and the finger position and
                            // the window position are both recorded as the drag origin.
                            case MotionEvent.ACTION_DOWN:
                                // 터치를 눌렀을 때
                                // 화면 너비랑 높이를 얻어옴
                                updateBounds();
                                // 드래그 시작이므로 터치 좌표는 초기화
                                rawDownX = event.getRawX();
                                rawDownY = event.getRawY();

                                // 움직이기 전에 뷰의 좌표 얻어옴
                                startX = params2.x;
                                startY = params2.y;
                                break;
                            case MotionEvent.ACTION_UP:
                                // 터치에서 손을 땔 때
                                // 특별히 하는 것은 없음
                                break;
                            // The window moves by the finger's offset since touch-down. Example:
                            // down at raw (500, 800) with the badge at (100, 200), then a move to
                            // (560, 760) places the badge at (160, 160) before clamping.
                            case MotionEvent.ACTION_MOVE:
                                // 손가락을 누른 상태로 이동할 때
                                // 이동한 거리
                                int x = (int) (event.getRawX() - rawDownX);
                                int y = (int) (event.getRawY() - rawDownY);
                                // movex and movey hold the absolute distance travelled on each
                                // axis, computed by choosing the order of subtraction.
                                float movex = rawDownX - event.getRawX();
                                if (rawDownX < event.getRawX()) {
                                    movex = event.getRawX() - rawDownX;
                                }
                                float movey = rawDownY - event.getRawY();
                                if (rawDownY < event.getRawY()) {
                                    movey = event.getRawY() - rawDownY;
                                }
                                // Below the slop the position is left as it was, but clamping and
                                // the layout update still run.
                                if (Math.abs(movex) > touchSlop || Math.abs(movey) > touchSlop) {
                                    // 초기 좌표 + 이동한 좌표
                                    params2.x = startX + x;
                                    params2.y = startY + y;
                                }
                                clampToScreen();
                                // 이동된 뷰의 위치 갱신
                                windowManager.updateViewLayout(progressView, params2);
                                break;
                        }
                    }
                    // Returning true keeps the rest of the gesture coming to this listener.
                    return true;
                }
            });

            // The window must be added before the listener is attached, because the listener's
            // callbacks post bubbles that need windowManager and the badge's count text.
            windowManager.addView(progressView, params2);
            if(chatRef != null && chatListener != null) {
                chatRef.addChildEventListener(chatListener);
            }
        } catch (Exception e) {
        }
        try {


            // Builds the ongoing notification required for startForeground, with a tap action that
            // opens ScreenClosePopupActivity.
            NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            // From API 21 the white icon variant is used for the small icon.
            boolean isUpperVersion = Build.VERSION.SDK_INT >= 21;
            int IC_ICON_NOTI = isUpperVersion ? R.drawable.app_icon_white : R.drawable.app_icon;

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                    .setSmallIcon(IC_ICON_NOTI)
                    .setColor(Color.parseColor("#E3588C"))
                    .setContentTitle(service.getString(R.string.app_name))
                    .setAutoCancel(false)
                    .setContentText("Plup Live !!");
            Intent mIntent = new Intent(service, ScreenClosePopupActivity.class);
            mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent intent = PendingIntent.getActivity(service, 0, mIntent, 0);
            mBuilder.setContentIntent(intent);
            Notification notification = mBuilder.build();
            // FLAG_NO_CLEAR stops the notification from being cleared by the user while the
            // broadcast runs.
            notification.flags |= Notification.FLAG_NO_CLEAR;
            // Fixed notification id; stopForeground(true) in closeWindowPrograss removes it.
            service.startForeground(6767, notification);
        } catch (Exception e) {
        }
    }

    /**
     * Shows a centred menu over the screen; it is only added when no menu is showing, and every
     * action except end removes the menu before acting.
     */
    private void showMenuWindow(Context context) {
        try {
            if (windowManager == null) {
                windowManager = (WindowManager) context.getSystemService(Service.WINDOW_SERVICE);
            }

            final int max_width = CommonUtils.getDpToPix(context, 220);
            final int min_height = CommonUtils.getDpToPix(context, 220);

            // Not focusable, like the badge, so the menu takes taps but not keyboard input.
            final WindowManager.LayoutParams params2 = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                            WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON,
                    PixelFormat.TRANSLUCENT);
            params2.gravity = Gravity.CENTER;

            LayoutInflater inflater = LayoutInflater.from(context);
            if (menuView == null) {
                menuView = (LinearLayout) inflater.inflate(R.layout.screen_ui_menu, null);
                if (chatView == null) {
                    chatRecycler = (RecyclerView) menuView.findViewById(R.id.recyclerview);
                }
                menuView.findViewById(R.id.layout_finish).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        windowManager.removeView(menuView);
                        menuView = null;
                    }
                });

                menuView.findViewById(R.id.layout_end).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // setEndPopup removes the menu window itself along with the chat and
                        // viewer-list windows.
                        setEndPopup();
                    }
                });
                menuView.findViewById(R.id.layout_chat).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opening chat closes the menu and shows both the chat window and the
                        // viewer-list window.
                        windowManager.removeView(menuView);
                        menuView = null;
                        showChatWindow(service);
                        showUserListWindow(service);
                    }
                });
                menuView.findViewById(R.id.layout_title).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        windowManager.removeView(menuView);
                        menuView = null;
                        showTitleEditor(service);
                    }
                });
                menuView.findViewById(R.id.layout_link).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        windowManager.removeView(menuView);
                        menuView = null;
                        showLinkEditor(service);
                    }
                });
                menuView.findViewById(R.id.layout_share).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        windowManager.removeView(menuView);
                        menuView = null;
                        // The share URL is built on this thread, then shortened and shared through
                        // ShareUrlTask.
                        new ShareUrlTask(ShareUrlTask.TYPE_SHARE).execute(new String[]{buildShareUrl()});
                    }
                });
                menuView.findViewById(R.id.layout_screen).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        windowManager.removeView(menuView);
                        menuView = null;
                        try {
                            // Screen capture is delegated to ScreenRecorderManager; failures are
                            // ignored.
                            ScreenRecorderManager.getManager().getCapture();
                        } catch (Exception e) {
                        }
                    }
                });
                // Added only on the path that inflated a new menu, inside the null check.
                windowManager.addView(menuView, params2);
            }
        } catch (Exception e) {
        }
    }

    /**
     * The chat window opens not focusable; touching the text field drops FLAG_NOT_FOCUSABLE so the
     * keyboard can attach, while losing focus or touching the window elsewhere puts it back so
     * keys return to the app underneath.
     */
    private void showChatWindow(Context context) {
        try {
            if (windowManager == null) {
                windowManager = (WindowManager) context.getSystemService(Service.WINDOW_SERVICE);
            }

            final int max_width = CommonUtils.getDpToPix(context, 220);
            final int min_height = CommonUtils.getDpToPix(context, 220);

            final WindowManager.LayoutParams params2 = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                            WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON,
                    PixelFormat.TRANSLUCENT);

            params2.gravity = Gravity.TOP | Gravity.LEFT;

            LayoutInflater inflater = LayoutInflater.from(context);
            if (chatView == null) {
                // chatRecycler is set before setupChatList, which attaches the adapter to it.
                chatView = (LinearLayout) inflater.inflate(R.layout.chat_screen_ui_list, null);
                chatRecycler = (RecyclerView) chatView.findViewById(R.id.recyclerview);
                chatView.findViewById(R.id.layout_finish).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Dropping the adapter and recycler references makes addChatMessage stop
                        // notifying; messages are still collected for the next time the window
                        // opens.
                        clearChatList();
                        windowManager.removeView(chatView);
                        chatView = null;
                    }
                });
                final EditText mEditText = (EditText) chatView.findViewById(R.id.et_msg);
                mEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            InputMethodManager imm = (InputMethodManager) service.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(v, 1);
                        } else {
                            // On focus loss the window becomes not focusable again and the change
                            // is applied at once.
                            params2.flags = WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                    WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON;
                            windowManager.updateViewLayout(chatView, params2);
                        }
                    }
                });
                mEditText.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // make the window focusable so the keyboard can be shown
                        params2.flags = WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                                WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON;
                        windowManager.updateViewLayout(chatView, params2);
                        // The keyboard request waits 200 ms so the layout change that made the
                        // window focusable has been applied before the field asks for the
                        // keyboard.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (mEditText != null) {
                                    InputMethodManager imm = (InputMethodManager) service.getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.showSoftInput(mEditText, 1);
                                }
                            }
                        }, 200);
                        // Returning false lets the field handle the touch itself and take focus.
                        return false;
                    }
                });
                mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // Only the send action posts the message; returning true consumes every
                        // editor action so the field does not act on the others.
                        if (actionId == EditorInfo.IME_ACTION_SEND) {
                            sendChatMessage(mEditText);

                        }

                        return true;
                    }
                });
                chatView.findViewById(R.id.iv_send).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendChatMessage(mEditText);
                    }
                });

                // The R.id.main area is the drag handle; unlike the badge there is no slop, so any
                // movement moves the window, and the same clamp keeps it on screen.
                chatView.findViewById(R.id.main).setOnTouchListener(new View.OnTouchListener() {
                    private int startX;
                    private int startY;
                    private float rawDownX;
                    private float rawDownY;
                    boolean pressed = false;
                    private int maxX = -1;
                    private int maxY = -1;


                    private void clampToScreen() {
                        if (params2.x > maxX) {
                            params2.x = maxX;
                        }
                        if (params2.y > maxY) {
                            params2.y = maxY;
                        }

                        if (params2.x < 0) {
                            params2.x = 0;
                        }
                        if (params2.y < 0) {
                            params2.y = 0;
                        }
                    }

                    private void updateBounds() {
                        DisplayMetrics matrix = new DisplayMetrics();
                        windowManager.getDefaultDisplay().getMetrics(matrix);

                        maxX = matrix.widthPixels - chatView.getWidth();
                        maxY = matrix.heightPixels - chatView.getHeight();
                    }

                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            pressed = true;
                        }
                        if (event.getAction() == MotionEvent.ACTION_UP ||
                                event.getAction() == MotionEvent.ACTION_CANCEL) {
                            pressed = false;
                        }

                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                // 터치를 눌렀을 때
                                // 화면 너비랑 높이를 얻어옴
                                updateBounds();
                                // 드래그 시작이므로 터치 좌표는 초기화
                                rawDownX = event.getRawX();
                                rawDownY = event.getRawY();

                                // 움직이기 전에 뷰의 좌표 얻어옴
                                startX = params2.x;
                                startY = params2.y;
                                break;
                            case MotionEvent.ACTION_UP:
                                // 터치에서 손을 땔 때
                                // 특별히 하는 것은 없음
                                break;
                            case MotionEvent.ACTION_MOVE:
                                // 손가락을 누른 상태로 이동할 때
                                // 이동한 거리
                                int x = (int) (event.getRawX() - rawDownX);
                                int y = (int) (event.getRawY() - rawDownY);

                                // 초기 좌표 + 이동한 좌표
                                params2.x = startX + x;
                                params2.y = startY + y;

                                clampToScreen();
                                // 이동된 뷰의 위치 갱신
                                windowManager.updateViewLayout(chatView, params2);
                                break;
                        }
                        return true;
                    }
                });
                // Any touch that reaches the window root puts FLAG_NOT_FOCUSABLE back; returning
                // false lets normal touch handling go on.
                chatView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        params2.flags = WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON;
                        windowManager.updateViewLayout(chatView, params2);
                        return false;
                    }
                });
                // Must run before addView; it reads mProfileInfo, and an exception here skips
                // adding the window.
                setupChatList();
                windowManager.addView(chatView, params2);
                DisplayMetrics matrix = new DisplayMetrics();
                windowManager.getDefaultDisplay().getMetrics(matrix);

                // Centres the window from fixed 220 dp sizes, not the measured size. Example: on a
                // 1080 by 1920 screen at density 3, 220 dp is 660 px, giving x 210 and y 630.
                params2.x = (matrix.widthPixels - max_width) / 2;
                params2.y = (matrix.heightPixels - min_height) / 2;
                windowManager.updateViewLayout(chatView, params2);

            }
        } catch (Exception e) {
        }
    }

    /**
     * Shows the viewer list at the top-right corner with the same drag handle and clamp as the
     * chat window; it is only added when not already shown.
     */
    private void showUserListWindow(Context context) {
        try {
            if (windowManager == null) {
                windowManager = (WindowManager) context.getSystemService(Service.WINDOW_SERVICE);
            }

            final int max_width = CommonUtils.getDpToPix(context, 140);
            final int min_height = CommonUtils.getDpToPix(context, 160);

            final WindowManager.LayoutParams params2 = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                            WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON,
                    PixelFormat.TRANSLUCENT);

            params2.gravity = Gravity.TOP | Gravity.LEFT;

            LayoutInflater inflater = LayoutInflater.from(context);
            if (userListView == null) {
                userListView = (LinearLayout) inflater.inflate(R.layout.userlist_screen_ui_list, null);
                userListRecycler = (RecyclerView) userListView.findViewById(R.id.recyclerview);
                userListView.findViewById(R.id.layout_finish).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Dropping the adapter reference makes refreshViewerCount stop notifying
                        // it; viewerList itself keeps being updated.
                        clearUserList();
                        windowManager.removeView(userListView);
                        userListView = null;
                    }
                });


                userListView.findViewById(R.id.main).setOnTouchListener(new View.OnTouchListener() {
                    private int startX;
                    private int startY;
                    private float rawDownX;
                    private float rawDownY;
                    boolean pressed = false;
                    private int maxX = -1;
                    private int maxY = -1;


                    private void clampToScreen() {
                        if (params2.x > maxX) {
                            params2.x = maxX;
                        }
                        if (params2.y > maxY) {
                            params2.y = maxY;
                        }

                        if (params2.x < 0) {
                            params2.x = 0;
                        }
                        if (params2.y < 0) {
                            params2.y = 0;
                        }
                    }

                    private void updateBounds() {
                        DisplayMetrics matrix = new DisplayMetrics();
                        windowManager.getDefaultDisplay().getMetrics(matrix);

                        maxX = matrix.widthPixels - userListView.getWidth();
                        maxY = matrix.heightPixels - userListView.getHeight();
                    }

                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            pressed = true;
                        }
                        if (event.getAction() == MotionEvent.ACTION_UP ||
                                event.getAction() == MotionEvent.ACTION_CANCEL) {
                            pressed = false;
                        }

                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                // 터치를 눌렀을 때
                                // 화면 너비랑 높이를 얻어옴
                                updateBounds();
                                // 드래그 시작이므로 터치 좌표는 초기화
                                rawDownX = event.getRawX();
                                rawDownY = event.getRawY();

                                // 움직이기 전에 뷰의 좌표 얻어옴
                                startX = params2.x;
                                startY = params2.y;
                                break;
                            case MotionEvent.ACTION_UP:
                                // 터치에서 손을 땔 때
                                // 특별히 하는 것은 없음
                                break;
                            case MotionEvent.ACTION_MOVE:
                                // 손가락을 누른 상태로 이동할 때
                                // 이동한 거리
                                int x = (int) (event.getRawX() - rawDownX);
                                int y = (int) (event.getRawY() - rawDownY);

                                // 초기 좌표 + 이동한 좌표
                                params2.x = startX + x;
                                params2.y = startY + y;

                                clampToScreen();
                                // 이동된 뷰의 위치 갱신
                                windowManager.updateViewLayout(userListView, params2);
                                break;
                        }
                        return true;
                    }
                });
                // Must run before addView so the recycler has its adapter when the window is
                // shown.
                setupUserList();
                windowManager.addView(userListView, params2);
                DisplayMetrics matrix = new DisplayMetrics();
                windowManager.getDefaultDisplay().getMetrics(matrix);

                // Right-aligns from a fixed 140 dp width with y left at 0. Example: 1080 px wide
                // at density 3 gives x 1080 - 420 = 660.
                params2.x = matrix.widthPixels - max_width;
                windowManager.updateViewLayout(userListView, params2);

            }
        } catch (Exception e) {
        }
    }

    /**
     * Builds a new centred editor on each call; its window is focusable from the start so the
     * field can take the keyboard, and it is prefilled with the current title.
     */
    private void showTitleEditor(Context context) {
        try {
            if (windowManager == null) {
                windowManager = (WindowManager) context.getSystemService(Service.WINDOW_SERVICE);
            }

            final WindowManager.LayoutParams params2 = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                            WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON,
                    PixelFormat.TRANSLUCENT);

            params2.gravity = Gravity.CENTER;

            LayoutInflater inflater = LayoutInflater.from(context);
            final LinearLayout lay_Chat = (LinearLayout) inflater.inflate(R.layout.screen_recorder_text_ui, null);
            lay_Chat.findViewById(R.id.layout_finish).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    windowManager.removeView(lay_Chat);
                }
            });
            ((TextView) lay_Chat.findViewById(R.id.tv_title)).setText(R.string.screen_recorder_menu03);
            final EditText mEditText = (EditText) lay_Chat.findViewById(R.id.et_msg);
            if (mLiveInfo != null && !TextUtils.isEmpty(mLiveInfo.getTitle())) {
                mEditText.setText(mLiveInfo.getTitle());
            }
            mEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        InputMethodManager imm = (InputMethodManager) service.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(v, 1);
                    }
                }
            });
            mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_SEND) {
                        try {
                            if (mEditText != null && !TextUtils.isEmpty(mEditText.getText().toString())) {
                                // Non-empty text is broadcast as "title" with the
                                // ScreenService.ScreenRecorderTitleChange action; empty text just
                                // closes the editor without a broadcast.
                                Intent intnet = new Intent(ScreenService.ScreenRecorderTitleChange);
                                intnet.putExtra("title", mEditText.getText().toString());
                                service.sendBroadcast(intnet);
                            }
                        } catch (Exception ex) {

                        }
                        // The editor closes after a send action whether or not anything was
                        // broadcast.
                        windowManager.removeView(lay_Chat);
                    }

                    return true;
                }
            });
            lay_Chat.findViewById(R.id.iv_send).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (mEditText != null && !TextUtils.isEmpty(mEditText.getText().toString())) {
                            Intent intnet = new Intent(ScreenService.ScreenRecorderTitleChange);
                            intnet.putExtra("title", mEditText.getText().toString());
                            service.sendBroadcast(intnet);
                        }
                    } catch (Exception ex) {

                    }

                    // The send button closes the editor the same way, even for empty text.
                    windowManager.removeView(lay_Chat);
                }
            });

            windowManager.addView(lay_Chat, params2);
        } catch (Exception e) {
        }
    }

    /**
     * Same editor as the title one, prefilled with the current sign link and broadcasting
     * "signLink" with the ScreenService.ScreenRecorderLinkChange action.
     */
    private void showLinkEditor(Context context) {
        try {
            if (windowManager == null) {
                windowManager = (WindowManager) context.getSystemService(Service.WINDOW_SERVICE);
            }

            final WindowManager.LayoutParams params2 = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                            WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON,
                    PixelFormat.TRANSLUCENT);

            params2.gravity = Gravity.CENTER;

            LayoutInflater inflater = LayoutInflater.from(context);
            final LinearLayout lay_Chat = (LinearLayout) inflater.inflate(R.layout.screen_recorder_text_ui, null);
            lay_Chat.findViewById(R.id.layout_finish).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    windowManager.removeView(lay_Chat);
                }
            });
            ((TextView) lay_Chat.findViewById(R.id.tv_title)).setText(R.string.screen_recorder_menu04);
            final EditText mEditText = (EditText) lay_Chat.findViewById(R.id.et_msg);
            if (mLiveInfo != null && !TextUtils.isEmpty(mLiveInfo.getSignLink())) {
                mEditText.setText(mLiveInfo.getSignLink());
            }
            mEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        InputMethodManager imm = (InputMethodManager) service.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(v, 1);
                    }
                }
            });
            mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_SEND) {
                        try {
                            if (mEditText != null && !TextUtils.isEmpty(mEditText.getText().toString())) {
                                Intent intnet = new Intent(ScreenService.ScreenRecorderLinkChange);
                                intnet.putExtra("signLink", mEditText.getText().toString());
                                service.sendBroadcast(intnet);
                            }
                        } catch (Exception ex) {

                        }
                        windowManager.removeView(lay_Chat);
                    }

                    return true;
                }
            });
            lay_Chat.findViewById(R.id.iv_send).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (mEditText != null && !TextUtils.isEmpty(mEditText.getText().toString())) {
                            Intent intnet = new Intent(ScreenService.ScreenRecorderLinkChange);
                            intnet.putExtra("signLink", mEditText.getText().toString());
                            service.sendBroadcast(intnet);
                        }
                    } catch (Exception ex) {

                    }
                    windowManager.removeView(lay_Chat);
                }
            });

            windowManager.addView(lay_Chat, params2);
        } catch (Exception e) {
        }
    }

    /**
     * Pushes a type 0 entry under chatRef with the auth name and uid; the overlay shows it when
     * chatListener receives it back, so no local bubble is added here.
     */
    private void sendChatMessage(EditText mEditText) {
        try {
            String msg = mEditText.getText().toString();
            if (!TextUtils.isEmpty(msg)) {
                ChatInfo chat2 = new ChatInfo(msg, CommonUtils.getAuthDiaplayName(), CommonUtils.getAuthUid(service));
                chat2.setType(0);
                chatRef.push().setValue(chat2, new com.firebase.client.Firebase.CompletionListener() {
                    @Override
                    public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                    }
                });
                // The field is cleared only after the push call returns; if chatRef is null the
                // exception is caught first and the typed text stays.
                mEditText.setText("");
            }
        } catch (Exception ex) {

        }

    }


    /**
     * Removes the three floating windows (each in its own try, since removing a window that is not
     * showing throws), then builds the history and opens the result screen; if that part throws,
     * the service is ended instead, and ScreenRecorderManager.setEnd runs in both cases.
     */
    public void setEndPopup() {
        try {
            windowManager.removeView(menuView);
            menuView = null;
        } catch (Exception e) {
        }

        try {
            windowManager.removeView(chatView);
            chatView = null;
        } catch (Exception e) {
        }

        try {
            windowManager.removeView(userListView);
            userListView = null;
        } catch (Exception e) {
        }

        try {
            if (mLiveInfo != null) {
                // Called only for its exception: without an active recorder manager control goes
                // straight to the catch that ends the service.
                ScreenRecorderManager.getManager();
                long cur = System.currentTimeMillis();

                try {
                    // The server timestamp is preferred; the device clock is the fallback when it
                    // cannot be read.
                    cur = CommonUtils.getServerTimestamp();
                } catch (Exception ex) {

                }

                mLiveInfo.setEndTime(cur);
                mLiveInfo.setLikeCount(this.likeCount);
                // buildHistoryData throws when the recording has no duration or VOD path, which
                // also sends control to the catch that ends the service.
                HashMap<String, Object> data = buildHistoryData();

                Intent intent = new Intent(service, BroadCastResultPopupActivity.class);
                // The activity is started from a service context, which requires
                // FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("title", mLiveInfo.getTitle());
                intent.putExtra("endTime", mLiveInfo.getEndTime());
                intent.putExtra("startTime", mLiveInfo.getStartTime());
                intent.putExtra("like", mLiveInfo.getLikeCount());
                if (uniqueViewers != null) {
                    // Both counts take uniqueViewers' size, which includes the broadcaster once
                    // the chat window has been opened.
                    intent.putExtra("uvCount", uniqueViewers.size());
                    intent.putExtra("vodUvCount", uniqueViewers.size());
                }
                // The private flag is passed only when it equals 1.
                if (mLiveInfo.getIsPrivate() == 1) {
                    intent.putExtra("isPrivate", mLiveInfo.getIsPrivate());
                }
                intent.putExtra("vodrecord", "1");
                intent.putExtra("screen", true);
                intent.putExtra("VODHistoryData", data);
                intent.putExtra("LiveInfo", mLiveInfo);
                intent.putExtra("point", pointCount);
                intent.putParcelableArrayListExtra("list", uniqueViewers);

                service.startActivity(intent);
            }

        } catch (Exception ex) {
            try {
                if (service != null) {
                    ScreenService.ServiceEnd(service);
                }
            } catch (Exception e) {
                if (service != null) {
                    ScreenService.ServiceEnd(service);
                }
            }
        }
        try {
            ScreenRecorderManager.getManager().setEnd();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes brHistory/<uid>/<startTime> with the base fields, adds the VOD fields to the same
     * map, refreshes the local list of recent titles, pushes the pending likes and a full copy to
     * brHistory2, and only then checks duration and VOD path; the writes have already been issued
     * when it throws.
     */
    private HashMap<String, Object> buildHistoryData() throws Exception {
        long starttime = mLiveInfo.getStartTime();
        String title = mLiveInfo.getTitle();
        String capture = mLiveInfo.getCapturePath();
        // The start time, written as a string, is the child key, so one broadcast maps to one
        // brHistory entry per user.
        Firebase firebase = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("brHistory").child(CommonUtils.getAuthUid(service)).child(starttime + "");
        HashMap<String, Object> data = new HashMap<>();
        data.put("title", mLiveInfo.getTitle());
        data.put("signLink", mLiveInfo.getSignLink());
        data.put("endTime", mLiveInfo.getEndTime());
        if (uniqueViewers != null) {
            data.put("uvCount", uniqueViewers.size());
        } else {
            // reportCount starts at 0 and uvCount falls back to 0 when there is no viewer list.
            data.put("uvCount", 0);
        }
        data.put("lat", mLiveInfo.getLat());
        data.put("lng", mLiveInfo.getLng());
        data.put("like", likeCount);
        data.put("point", pointCount);
        data.put("reportCount", 0);
        data.put("videoWidth", mLiveInfo.getVideoWidth());
        data.put("videoHeight", mLiveInfo.getVideoHeight());
        try {
            if (!TextUtils.isEmpty(mLiveInfo.getCategory())) {
                data.put("category", mLiveInfo.getCategory());
            }
        } catch (Exception ex) {
        }
        try {
            if (mLiveInfo.getBackground_animation() != null) {
                data.put("background_animation", mLiveInfo.getBackground_animation());
            }
        } catch (Exception ex) {

        }
        // This write is issued before imgPath, vodPath, chatPath, duration and isPrivate are put
        // into the map; only the brHistory2 copy is built after them.
        firebase.setValue(data, new com.firebase.client.Firebase.CompletionListener() {
            @Override
            public void onComplete(FirebaseError firebaseError, Firebase firebase) {

            }
        });

        data.put("imgPath", mLiveInfo.getCapturePath());
        String vod_url = "";
        try {
            // Each ScreenRecorderManager value is read in its own try, so a missing manager leaves
            // an empty string or 0 rather than aborting.
            vod_url = ScreenRecorderManager.getManager().getVODPath();
        } catch (Exception ex) {
        }
        String chat_url = "";
        try {
            chat_url = ScreenRecorderManager.getManager().getVODChatPath();
        } catch (Exception ex) {
        }
        double mM3u8Duration = 0;
        try {
            mM3u8Duration = ScreenRecorderManager.getManager().getLiveDuration();
        } catch (Exception ex) {

        }

        data.put("vodPath", vod_url);
        data.put("chatPath", chat_url);
        data.put("duration", mM3u8Duration);

        // Keeps the five most recent distinct titles, newest first, then rewrites the table with
        // the current time. Example: stored A, B, C, D, E and new title F become F, A, B, C, D; a
        // title already stored leaves the order unchanged.
        try {
            ArrayList<String> SerchList = DBManager.createInstnace(service).getLiveTitleList();
            boolean isadd = true;
            for (String title2 : SerchList) {
                if (title2.equals(mLiveInfo.getTitle())) {
                    isadd = false;
                }
            }

            if (isadd) {
                SerchList.add(0, mLiveInfo.getTitle());
            }
            if (SerchList.size() > 5) {
                ArrayList<String> SerchList2 = new ArrayList<String>();
                int counts = 0;
                for (String title2 : SerchList) {
                    if (counts >= 5) {
                        break;
                    }
                    SerchList2.add(title2);
                    counts++;
                }
                DBManager.createInstnace(service).delLiveTitleAll();
                for (String title2 : SerchList2) {
                    DBManager.createInstnace(service).addLiveTitle(title2, Calendar.getInstance().getTimeInMillis());
                }
            } else {
                DBManager.createInstnace(service).delLiveTitleAll();
                for (String title2 : SerchList) {
                    DBManager.createInstnace(service).addLiveTitle(title2, Calendar.getInstance().getTimeInMillis());
                }
            }
        } catch (Exception ex) {
        }

        if (mLiveInfo.getIsPrivate() == 1) {
            data.put("isPrivate", "1");
        }
        // Sends the pending likes to the user's total even when zero are pending. Example: a
        // cached total of 100, likeCount 30 and syncedLikeCount 20 write 110, and syncedLikeCount
        // becomes 30 once the write completes without error.
        long likecount = this.likeCount - this.syncedLikeCount;
        if (likecount >= 0) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("like", MainActivity.mUserInfo.getLike() + likecount);
            Firebase userFirebase = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("user")
                    .child(CommonUtils.getAuthUid(service));
            userFirebase.updateChildren(map, new Firebase.CompletionListener() {
                @Override
                public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                    if (firebaseError == null) {
                        syncedLikeCount += likecount;
                    }
                }
            });
        }

        // The brHistory2 copy adds uid, startTime and "android" to the full map and is pushed
        // under a generated key.
        Firebase firebase_history2 = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("brHistory2");
        HashMap<String, Object> historydata2 = new HashMap<>();
        historydata2.putAll(data);
        historydata2.put("uid", CommonUtils.getAuthUid(service));
        historydata2.put("startTime", mLiveInfo.getStartTime());
        historydata2.put("os", "android");
        firebase_history2.push().setValue(historydata2, new Firebase.CompletionListener() {
            @Override
            public void onComplete(FirebaseError firebaseError, Firebase firebase) {

            }
        });

        // These checks come last so the history writes above are issued even for a recording with
        // no duration or no VOD path.
        if (mM3u8Duration <= 0) {
            throw new Exception("not duration");
        }
        if (TextUtils.isEmpty(vod_url)) {
            throw new Exception("not vod path");
        }
        return data;
    }

    /**
     * Used for join announcements; it needs both a name and a message, and shows a 2 second fading
     * toast at the top-right before recording the entry in the chat list.
     */
    private void showChatBubble(ChatInfo chat, String profilePath, String name, String msg) {
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(msg)) {
            return;
        }
        if (windowManager == null) {
            return;
        }


        BubbleStyle customStyle = new BubbleStyle();
        customStyle.animations = BubbleToast.Animation.FADE;
        customStyle.textColor = Color.WHITE;
        customStyle.buttonTextColor = Color.LTGRAY;
        customStyle.dividerColor = Color.WHITE;

        BubbleToast bubble = BubbleToast.create(service, msg, 2000, customStyle);
        bubble.setBackground(R.drawable.chat_row_bg3);
        bubble.setGravity(Gravity.TOP | Gravity.RIGHT, 5, 5);
        bubble.setIcon(profilePath, name);
        bubble.setTextSize(12);
        bubble.show();


        addChatMessage(chat);
    }

    /**
     * The name and image stored in uniqueViewers for this uid replace the name passed in; when the
     * uid is unknown the bubble is given the uid itself and a flag saying whether a name is
     * present.
     */
    private void showViewerBubble(ChatInfo chat, String uid, String name, String msg) {
        if (TextUtils.isEmpty(uid)) {
            return;
        }
        if (windowManager == null) {
            return;
        }
        boolean isexist = false;
        String path = "";
        for (ViewerInfo info : uniqueViewers) {
            if (info.getUid() != null && info.getUid().equals(uid)) {
                path = info.getImgPath();
                name = info.getName();
                isexist = true;
                break;
            }
        }
        BubbleStyle customStyle = new BubbleStyle();
        customStyle.animations = BubbleToast.Animation.FADE;
        customStyle.textColor = Color.BLACK;
        customStyle.buttonTextColor = Color.LTGRAY;
        customStyle.dividerColor = Color.WHITE;

        BubbleToast bubble;
        if (!TextUtils.isEmpty(name)) {
            int color = Color.BLACK;
            // The broadcaster's own messages get a highlight colour for the name; everyone else's
            // are black.
            if (CommonUtils.getAuthUid(service).equals(uid)) {
                color = Color.parseColor("#DB2064");
            }
            bubble = BubbleToast.create(service, name, color, 14, msg, 2000, customStyle);
            if (isexist) {
                bubble.setIcon(path, name);
            } else {
                bubble.setIcon(uid, true);
            }
        } else {
            bubble = BubbleToast.create(service, msg, 2000, customStyle);
            if (isexist) {
                bubble.setIcon(path, name);
            } else {
                bubble.setIcon(uid, false);
            }
        }

        bubble.setBackground(R.drawable.chat_row_bg2);
        bubble.setGravity(Gravity.TOP | Gravity.RIGHT, 5, 5);
        bubble.setTextSize(12);
        bubble.show();


        // Every bubble variant appends its entry to the chat list once it has been shown.
        addChatMessage(chat);
    }

    /**
     * item is the negative type of an announcement entry; negating it gives back the gift's
     * chattype. Example: -300001 becomes 300001, and that PaymentItemType's large icon is shown in
     * the bubble when found.
     */
    private void showItemBubble(ChatInfo chat, String uid, long item, String msg) {
        if (TextUtils.isEmpty(uid)) {
            return;
        }
        if (windowManager == null) {
            return;
        }
        boolean isexist = false;
        String path = "";
        String name = "";
        for (ViewerInfo info : uniqueViewers) {
            if (info.getUid() != null && info.getUid().equals(uid)) {
                path = info.getImgPath();
                name = info.getName();
                isexist = true;
                break;
            }
        }
        String image = "";
        long type = -item;
        if (mPaymentItemType != null) {
            for (PaymentItemType list : mPaymentItemType) {
                if (list.getChattype() == type) {
                    image = list.getIcon_l();
                    break;
                }
            }
        }
        BubbleStyle customStyle = new BubbleStyle();
        customStyle.animations = BubbleToast.Animation.FADE;
        customStyle.textColor = Color.WHITE;
        customStyle.buttonTextColor = Color.LTGRAY;
        customStyle.dividerColor = Color.WHITE;

        BubbleToast bubble = BubbleToast.create(service, msg, 2000, customStyle);
        bubble.setBackground(R.drawable.chat_row_bg9);
        bubble.setGravity(Gravity.TOP | Gravity.RIGHT, 5, 5);
        if (isexist) {
            bubble.setIcon(path, name);
        } else {
            bubble.setIcon(uid, false);
        }
        bubble.setTextSize(12);
        if (!TextUtils.isEmpty(image)) {
            bubble.setImage(image);
        }
        bubble.show();


        addChatMessage(chat);
    }


    /**
     * Same sender lookup as the item bubble, with a different background and no gift image.
     */
    private void showMessageBubble(ChatInfo chat, String uid, String msg) {
        if (TextUtils.isEmpty(uid)) {
            return;
        }
        if (windowManager == null) {
            return;
        }
        boolean isexist = false;
        String path = "";
        String name = "";
        for (ViewerInfo info : uniqueViewers) {
            if (info.getUid() != null && info.getUid().equals(uid)) {
                path = info.getImgPath();
                name = info.getName();
                isexist = true;
                break;
            }
        }
        BubbleStyle customStyle = new BubbleStyle();
        customStyle.animations = BubbleToast.Animation.FADE;
        customStyle.textColor = Color.WHITE;
        customStyle.buttonTextColor = Color.LTGRAY;
        customStyle.dividerColor = Color.WHITE;

        BubbleToast bubble = BubbleToast.create(service, msg, 2000, customStyle);
        bubble.setBackground(R.drawable.chat_row_bg7);
        bubble.setGravity(Gravity.TOP | Gravity.RIGHT, 5, 5);
        if (isexist) {
            bubble.setIcon(path, name);
        } else {
            bubble.setIcon(uid, false);
        }
        bubble.setTextSize(12);
        bubble.show();


        addChatMessage(chat);
    }

    /**
     * Shows the app's own icon instead of a sender's, but still needs a non-empty uid.
     */
    private void showSystemBubble(ChatInfo chat, String uid, String msg) {
        if (TextUtils.isEmpty(uid)) {
            return;
        }
        if (windowManager == null) {
            return;
        }
        BubbleStyle customStyle = new BubbleStyle();
        customStyle.animations = BubbleToast.Animation.FADE;
        customStyle.textColor = Color.WHITE;
        customStyle.buttonTextColor = Color.LTGRAY;
        customStyle.dividerColor = Color.WHITE;

        BubbleToast bubble = BubbleToast.create(service, msg, 2000, customStyle);
        bubble.setBackground(R.drawable.chat_row_bg7);
        bubble.setGravity(Gravity.TOP | Gravity.RIGHT, 5, 5);
        bubble.setIcon(R.drawable.app_icon_toast, BubbleToast.IconPosition.LEFT);
        bubble.setTextSize(12);
        bubble.show();


        addChatMessage(chat);
    }

    /**
     * Works as a 50-entry window: at 50 the oldest entry is dropped before the new one is added,
     * and the view is refreshed and scrolled to the last row only while the chat window is open.
     */
    private void addChatMessage(ChatInfo chat) {
        if (chatMessages.size() >= 50) {
            chatMessages.remove(0);
        }
        this.chatMessages.add(chat);

        if (chatRecycler != null && chatAdapter != null && chatView != null) {
            chatAdapter.notifyDataSetChanged();
            chatRecycler.scrollToPosition(chatAdapter.getItemCount() - 1);
        }
    }

    /**
     * The adapter shares viewerList itself, so refreshViewerCount only needs notifyDataSetChanged
     * after list changes.
     */
    private void setupUserList() {
        userListAdapter = new ViewerRecyclerAdapter(service, viewerList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(service);
        userListRecycler.setLayoutManager(layoutManager);
        userListRecycler.setAdapter(userListAdapter);
    }

    private void clearUserList() {
        userListRecycler = null;
        userListAdapter = null;
    }

    /**
     * Adds the broadcaster to uniqueViewers once, so their own messages resolve to a name and
     * image; stackFromEnd keeps the newest messages at the bottom.
     */
    private void setupChatList() {
        if (uniqueViewers != null) {
            boolean is = true;
            ViewerInfo info = new ViewerInfo();
            info.setUid(CommonUtils.getAuthUid(service));
            info.setImgPath(mProfileInfo.getImgPath());
            info.setName(mProfileInfo.getDisplayName());
            for (ViewerInfo viewer : uniqueViewers) {
                if (!TextUtils.isEmpty(viewer.getUid()) && viewer.getUid().equals(info.getUid())) {
                    is = false;
                    break;
                }
            }
            if (is) {
                uniqueViewers.add(info);
            }
        }
        chatAdapter = new ChatScreenAdapter(service, chatMessages, uniqueViewers);
        LinearLayoutManager layoutManager = new LinearLayoutManager(service);
        layoutManager.setStackFromEnd(true);
        chatRecycler.setLayoutManager(layoutManager);
        chatRecycler.setAdapter(chatAdapter);
    }

    private void clearChatList() {
        chatRecycler = null;
        chatAdapter = null;
    }


    /**
     * Collects the matching entries first and removes them afterwards, since removing from
     * viewerList inside the for-each loop would throw ConcurrentModificationException.
     */
    private void removeViewer(String uid) {
        synchronized (lock) {
            ArrayList<ViewerInfo> isExist = new ArrayList<>();
            for (ViewerInfo viewer : viewerList) {
                if (viewer.getUid() != null && viewer.getUid().equals(uid)) {
                    isExist.add(viewer);
                }
            }

            if (isExist != null) {
                for (ViewerInfo viewer : isExist) {
                    viewerList.remove(viewer);
                }
                try {
                    if (viewerCountText != null) {
                        viewerCountText.setText(viewerList.size() + "");
                    }
                } catch (Exception e) {
                }
            }
            // Reports the current and unique counts to the recorder manager and refreshes the
            // viewer list if it is open.
            refreshViewerCount();
        }
    }

    /**
     * A viewer found in the local profile cache is added to viewerList at once, without
     * duplicates; profile/<uid> is then always read once, and its result updates or adds the entry
     * in both lists, shows the join bubble and refreshes the counts.
     */
    public void addViewerList(String uid, final ChatInfo chat) {
        synchronized (lock) {

            ProfileInfo info = DBManager.createInstnace(service).getProfileInfo(uid);
            String imgPath = null;
            if (info != null) {
                imgPath = info.getImgPath();
                if (TextUtils.isEmpty(imgPath)) {
                }
                boolean isExist = false;
                for (ViewerInfo viewer : viewerList) {
                    if (viewer.getUid() != null && viewer.getUid().equals(uid)) {
                        isExist = true;
                        break;
                    }
                }
                if (!isExist) {
                    ViewerInfo item = new ViewerInfo(uid, info.getDisplayName(), info.getImgPath());
                    viewerList.add(item);
                }
            }

            if (profileRef == null) {
                profileRef = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("profile");
            }
            profileRef.child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(final DataSnapshot dataSnapshot) {
                    // The result is posted to the handler and the lock is taken again, because
                    // this callback runs after addViewerList has returned.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (lock) {
                                if (dataSnapshot == null || dataSnapshot.getValue() == null) {
                                    return;
                                }

                                HashMap<String, Object> data = (HashMap<String, Object>) dataSnapshot.getValue();

                                String displayName = null;
                                String imgPath = null;

                                // Each field is read in its own try, so a missing or wrong-typed
                                // value leaves it null and is only logged.
                                try {
                                    displayName = (String) data.get("displayName");
                                } catch (Exception ex) {
                                    ErrorLogger.INSTANCE.error(this.getClass().getSimpleName(), ex);
                                }

                                try {
                                    imgPath = (String) data.get("imgPath");
                                } catch (Exception ex) {
                                    ErrorLogger.INSTANCE.error(this.getClass().getSimpleName(), ex);
                                }

                                boolean isExist = false;
                                for (ViewerInfo viewer : viewerList) {
                                    if (viewer.getUid() != null && viewer.getUid().equals(uid)) {
                                        viewer.setImgPath(imgPath);
                                        viewer.setName(displayName);
                                        isExist = true;
                                        break;
                                    }
                                }
                                if (!isExist) {
                                    ViewerInfo item = new ViewerInfo(uid, displayName, imgPath);
                                    viewerList.add(item);
                                }

                                // uniqueViewers gets the same update-or-add, so a returning viewer
                                // keeps one entry and their like points.
                                boolean isexist = false;
                                for (ViewerInfo info : uniqueViewers) {
                                    if (info.getUid() != null && info.getUid().equals(uid)) {
                                        info.setImgPath(imgPath);
                                        info.setName(displayName);
                                        isexist = true;
                                        break;
                                    }
                                }
                                if (!isexist) {
                                    ViewerInfo item = new ViewerInfo(uid, displayName, imgPath);
                                    uniqueViewers.add(item);
                                }

                                // The join announcement is formatted with the fetched display
                                // name.
                                showChatBubble(chat, imgPath, displayName, String.format(service.getString(R.string.chatlist_user_in), displayName));
                                try {
                                    if (viewerCountText != null) {
                                        viewerCountText.setText(viewerList.size() + "");
                                    }
                                } catch (Exception e) {
                                }
                                refreshViewerCount();
                            }
                        }
                    });
                }

                @Override
                public void onCancelled(FirebaseError firebaseError) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (lock) {
                                // When the read is cancelled the lists are not changed; the
                                // announcement uses the cached profile where there is one and the
                                // chat author's name in the text, and the counts are still
                                // refreshed.
                                String imgPath = info != null ? info.getImgPath() : null;
                                if (TextUtils.isEmpty(imgPath)) {
                                    imgPath = "";
                                }

                                String name = info != null ? info.getDisplayName() : null;
                                if (TextUtils.isEmpty(imgPath)) {
                                    name = chat.getAuthor();
                                }

                                showChatBubble(chat, imgPath, name, String.format(service.getString(R.string.chatlist_user_in), chat.getAuthor()));
                                try {
                                    if (viewerCountText != null) {
                                        viewerCountText.setText(viewerList.size() + "");
                                    }
                                } catch (Exception e) {
                                }
                                refreshViewerCount();
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Single runnable instance, so removeCallbacks can cancel a pending flush before a new one is
     * scheduled.
     */
    Runnable flushLikesTask = new Runnable() {
        @Override
        public void run() {
            flushLikes();
        }
    };

    /**
     * 좋아요가 발생하면 서버에 바로 올려주는 것이 아니라 그룹핑이 가능할 때 그룹핑을 한다.
     *
     * @param count 좋아요 카운트
     */
    private synchronized void addLikePoints(String uid, long count) {

        // Counts below 1 and empty uids are ignored; only a viewer already in uniqueViewers gets
        // the points, and each call pushes the flush back to 5 seconds after the latest like.
        // Example: likes at 0 s, 3 s and 7 s lead to a single flush at 12 s.
        if (count < 1 || TextUtils.isEmpty(uid)) {
            return;
        }
        if (uniqueViewers != null) {
            try {
                for (ViewerInfo viewer : uniqueViewers) {
                    if (uid.equals(viewer.getUid())) {
                        // 좋아요
                        viewer.setLikePoint(viewer.getLikePoint() + count);
                        break;
                    }
                }
            } catch (Exception ex) {

            }
        }

        try {
            handler.removeCallbacks(flushLikesTask);
        } catch (Exception ex) {

        }
        try {
            handler.postDelayed(flushLikesTask, 5000);
        } catch (Exception ex) {

        }
    }

    /**
     * 현재 상태를 파이어베이스에 업데이트한다.
     */
    private synchronized void flushLikes() {
        // 현재 상태를 firebase에 업데이트한다.
        MainActivity.mFbLiveViewerList
                .child(this.mLiveInfo.getKey())
                .child("currentFlag")
                .setValue(CommonUtils.getServerTimestamp());
        // Runs after the currentFlag stamp on the live entry; it writes the map of viewers with
        // likePoint above zero over the whole viewerList node, so viewers without likes are absent
        // there. It needs mLiveInfo with a key and MainActivity.mFbLiveViewerList to be set.
        HashMap<String, ViewerInfo> viewerInfoHashMap = new HashMap<>();
        for (ViewerInfo viewerInfo : uniqueViewers) {
            if (viewerInfo.getLikePoint() > 0) {
                // 좋아요가 0보다 큰 경우만 처리함.
                viewerInfoHashMap.put(viewerInfo.getUid(), viewerInfo);
            }
        }
        MainActivity.mFbLiveViewerList
                .child(this.mLiveInfo.getKey())
                .child("viewerList")
                .setValue(viewerInfoHashMap);

        // Only a positive pending amount is written here; the new total is the cached user like
        // count plus the pending part, and syncedLikeCount advances only after an error-free
        // write.
        long likecount = this.likeCount - this.syncedLikeCount;
        if (likecount > 0) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("like", MainActivity.mUserInfo.getLike() + likecount);
            Firebase firebase = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("user").child(CommonUtils.getAuthUid(service));
            firebase.updateChildren(map, new Firebase.CompletionListener() {
                @Override
                public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                    if (firebaseError == null) {
                        syncedLikeCount += likecount;
                    }
                }
            });
        }


    }

    /**
     * Each report is tried on its own, so a missing recorder manager does not stop the adapter
     * refresh.
     */
    private void refreshViewerCount() {
        try {
            ScreenRecorderManager.getManager().setViewListData(viewerList.size());
        } catch (Exception ex) {

        }
        try {
            ScreenRecorderManager.getManager().setViewListDataMax(uniqueViewers.size());
        } catch (Exception ex) {

        }
        try {
            if (this.userListAdapter != null) {
                this.userListAdapter.notifyDataSetChanged();
            }
        } catch (Exception ex) {

        }
    }

    /**
     * With mIsVod false, the URL is the landing address followed by the encoded live key, &stream=
     * with the encoded stream URL, an optional &thumbnail=, &width= and &height= when non-zero,
     * and &vod=false. Example: a 720 by 1280 video ends in "&width=720&height=1280&vod=false". On
     * an exception the URL built so far is returned.
     */
    private String buildShareUrl() {
        String share_url = PlupConfig.FACEBOOK_LANDING_URL;
        boolean mIsVod = false;
        try {
            String encrypt_uid;
            if (!mIsVod) {
                encrypt_uid = CommonUtils.AES_Encode(mLiveInfo.getKey(), "SHARE_AES_KEY_PLACEHOLDER");
            } else {
                encrypt_uid = CommonUtils.AES_Encode(mLiveInfo.getUid(), "SHARE_AES_KEY_PLACEHOLDER");
            }
            share_url += encrypt_uid;

            String encrypt_url;
            if (!mIsVod) {
                encrypt_url = CommonUtils.AES_Encode(mLiveInfo.getUrl(),
                        "SHARE_AES_KEY_PLACEHOLDER"); // 스트림 URl
            } else {
                encrypt_url = CommonUtils.AES_Encode(mLiveInfo.getVodPath(),
                        "SHARE_AES_KEY_PLACEHOLDER");
            }
            if (!TextUtils.isEmpty(encrypt_url)) {
                share_url += "&stream=" + encrypt_url;
            }

            if (!TextUtils.isEmpty(mLiveInfo.getCapturePath())) {
                String encrypt_capture = CommonUtils.AES_Encode(mLiveInfo.getCapturePath(),
                        "SHARE_AES_KEY_PLACEHOLDER"); // 썸네일

                if (!TextUtils.isEmpty(encrypt_capture)) {
                    share_url += "&thumbnail=" + encrypt_capture;
                }
            }

            if (mLiveInfo.getVideoWidth() != 0) {
                share_url += "&width=" + mLiveInfo.getVideoWidth();
            }

            if (mLiveInfo.getVideoHeight() != 0) {
                share_url += "&height=" + mLiveInfo.getVideoHeight();
            }

            share_url += "&vod=" + mIsVod;

            if (mIsVod) {
                share_url += "&starttime=" + mLiveInfo.getStartTime(); // 시작 시간.
            }
        } catch (Exception ex) {
            ErrorLogger.INSTANCE.error(this.getClass().getSimpleName(), ex);
        }

        return share_url;
    }

    /**
     * Shortens the URL in doInBackground and opens the share chooser in onPostExecute on the main
     * thread; only TYPE_SHARE has a case in the switch, so the other types do nothing after
     * shortening.
     */
    private class ShareUrlTask extends AsyncTask {
        public static final int TYPE_FACEBOOK = 0;
        public static final int TYPE_SHARE = 1;
        public static final int TYPE_INVITE = 2;

        private int type;

        @Override
        protected Object doInBackground(Object[] params) {
            return shortenUrl((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showShareChooser((String) result);
        }

        public ShareUrlTask(int type) {
            this.type = type;
        }


        protected String shortenUrl(String... params) {
            // Only the first parameter is used; whatever the shortener returns is passed on
            // unchanged.
            return UrlShortener.shorten(params[0]);
        }


        protected void showShareChooser(String result) {
            switch (type) {
                case TYPE_SHARE:
                    Intent msg = new Intent(Intent.ACTION_SEND);
                    msg.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared text is the formatted line with the broadcaster's name and title,
                    // then a newline and the short URL.
                    msg.putExtra(Intent.EXTRA_TEXT, String.format(service.getString(R.string.screen_recorder_share), mLiveInfo.getDisplayName(), mLiveInfo.getTitle()) + "\n" + result);
                    msg.setType("text/plain");
                    Intent chooserIntent = Intent.createChooser(msg, "Share Plup Live");
                    // The chooser is started from the service, so it needs FLAG_ACTIVITY_NEW_TASK.
                    chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    service.startActivity(chooserIntent);
                    break;
            }
        }
    }

}
