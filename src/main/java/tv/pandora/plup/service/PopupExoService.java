/*
 * Runs a floating video window over other apps for a live broadcast. onCreate registers for the
 * player screen's answer and then asks for it. The answer either stops the service (no URL) or
 * builds the window: a video view, a close button and a touch handler that drags the window or, on
 * a tap, reopens the player. The service keeps the window, video view, LiveInfo and URL in fields;
 * closePopup tears the window down before each rebuild and on destroy.
 */
package tv.pandora.plup.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.common.ExoTextureVideoView;
import tv.pandora.plup.data.LiveInfo;
import tv.pandora.plup.ui.VideoExoViewActivity2;

/**
 * Keeps playing a live broadcast in a small floating window over other apps. On start it asks the
 * player screen for its broadcast (PopupExoServiceInit); the screen answers with the LiveInfo and
 * stream URL (PopupExoServiceSetData). The window can be dragged; a tap returns to the player
 * screen and the close button ends the popup.
 */
public class PopupExoService extends Service {

    /**
     * Sent by this service to ask for the broadcast; PopupExoServiceSetData is the answer it
     * listens for, with extras "LiveInfo" and "url".
     */
    public static final String PopupExoServiceInit = "tv.pandora.plup.service.PopupExoService.PopupExoServiceInit";
    public static final String PopupExoServiceSetData = "tv.pandora.plup.service.PopupExoService.PopupExoServiceSetData";

    public static void PopupExoServiceStart(Context context) {
        context.startService(new Intent(context, PopupExoService.class));
    }

    public static void PopupExoServiceEnd(Context context) {
        context.stopService(new Intent(context, PopupExoService.class));
    }

    private WindowManager windowManager;
    private FrameLayout popupView;
    private ExoTextureVideoView videoView;
    private LiveInfo liveInfo;
    private String url;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter(PopupExoServiceSetData);
        // From API 33 the receiver is registered as not exported, so broadcasts from other apps do
        // not reach it.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(dataReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(dataReceiver, filter);
        }
        // Sent only after the receiver is registered, so an immediate answer is not missed.
        sendBroadcast(new Intent(PopupExoServiceInit));
    }

    @Override
    public void onDestroy() {
        try {
            // Throws IllegalArgumentException if the receiver is not registered; that is ignored
            // so the window is still closed.
            unregisterReceiver(dataReceiver);
        } catch (IllegalArgumentException e) {
        }
        closePopup();
        super.onDestroy();
    }

    private final BroadcastReceiver dataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            liveInfo = intent.getParcelableExtra("LiveInfo");
            url = intent.getStringExtra("url");
            // An answer without a URL ends the service, with no window shown.
            if (TextUtils.isEmpty(url)) {
                stopSelf();
            } else {
                showPopup();
            }
        }
    };

    private void showPopup() {
        // A second answer replaces the window instead of adding another one.
        closePopup();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        // A 16:9 window, 60% of the screen width, in the top right corner.
        int width = CommonUtils.getScreenWidth(this) * 3 / 5;
        // Example: on a 1080 px wide screen the window is 648 x 364 px (648 * 9 / 16 = 364.5, cut
        // to 364). FLAG_NOT_FOCUSABLE leaves key input with the app underneath.
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(width, width * 9 / 16,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.RIGHT;

        popupView = new FrameLayout(this);
        popupView.setBackgroundColor(Color.BLACK);
        videoView = new ExoTextureVideoView(this, true);
        popupView.addView(videoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        int closeSize = CommonUtils.getDpToPix(this, 32);
        ImageView closeView = new ImageView(this);
        closeView.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopSelf();
            }
        });
        // The button handles its own touches, so tapping it stops the service instead of starting
        // the drag or tap logic on the window.
        popupView.addView(closeView, new FrameLayout.LayoutParams(closeSize, closeSize, Gravity.TOP | Gravity.RIGHT));

        // Anonymous listener fields hold the gesture's start point and the window position at
        // touch down, for one gesture at a time.
        popupView.setOnTouchListener(new View.OnTouchListener() {
            private float downX, downY;
            private int startX, startY;
            private boolean moved;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getRawX();
                        downY = event.getRawY();
                        startX = params.x;
                        startY = params.y;
                        moved = false;
                        // Returning true on down is needed to receive the move and up events of
                        // the same gesture.
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        int dx = (int) (event.getRawX() - downX);
                        int dy = (int) (event.getRawY() - downY);
                        // A 10 px slop separates a drag from a tap. Once moved is set, every later
                        // move drags, even back inside the slop. Example: down at x 500, move to x
                        // 480 gives dx -20, so params.x grows by 20 and the window moves left.
                        if (moved || Math.abs(dx) > 10 || Math.abs(dy) > 10) {
                            moved = true;
                            // Gravity RIGHT: x grows to the left.
                            params.x = startX - dx;
                            params.y = startY + dy;
                            windowManager.updateViewLayout(popupView, params);
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                        // A gesture that never passed the slop counts as a tap on the video.
                        if (!moved) {
                            returnToPlayer();
                        }
                        return true;
                }
                return false;
            }
        });

        // The window is added before the stream is set, so playback starts in a view that is
        // already on screen.
        windowManager.addView(popupView, params);
        videoView.setVideoURI_TEST(Uri.parse(url));
    }

    /** The player screen comes back to the front (or opens again) and the popup ends. */
    private void returnToPlayer() {
        Intent i = new Intent(this, VideoExoViewActivity2.class);
        // NEW_TASK is required to start an activity from a service; REORDER_TO_FRONT brings a
        // running player screen forward instead of stacking a new one.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        i.putExtra("url", url);
        // The URL is always passed; title, position and the LiveInfo itself only when the player
        // screen sent one.
        if (liveInfo != null) {
            i.putExtra("title", liveInfo.getTitle());
            i.putExtra("lat", liveInfo.getLat());
            i.putExtra("lng", liveInfo.getLng());
            i.putExtra("liveinfo", liveInfo);
        }
        startActivity(i);
        // Stopping runs onDestroy, which removes the window.
        stopSelf();
    }

    private void closePopup() {
        // The video view is released first, then the window is removed.
        if (videoView != null) {
            videoView.onDestroy();
            videoView = null;
        }
        if (popupView != null && windowManager != null) {
            try {
                // Removal errors (for example a view that is no longer attached) are ignored so
                // teardown finishes.
                windowManager.removeView(popupView);
            } catch (Exception e) {
            }
        }
        // Cleared in every case, so a later call skips the removal; windowManager is kept.
        popupView = null;
    }
}
