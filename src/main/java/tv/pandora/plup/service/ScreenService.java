/*
 * Runs a screen broadcast from a service. Static helpers start or stop it and send it actions
 * through startService: a plain start makes sure ScreenRecorderManager exists and tells the setup
 * screen; RecordStart opens LiveOverlayManager's windows with the LiveInfo; CaptureChange saves a
 * new thumbnail. Title, link and admin-block changes come in as broadcasts to changeReceiver. The
 * LiveInfo being edited is the one held by LiveOverlayManager, and each change is written both to
 * it and to "live/<key>" on Firebase. onDestroy closes the windows and ends the recording.
 */
package tv.pandora.plup.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import com.firebase.client.Firebase;

import tv.pandora.plup.PlupConfig;
import tv.pandora.plup.data.LiveInfo;
import tv.pandora.plup.ui.MainActivity;

/**
 * Host of a screen broadcast. It owns the ScreenRecorderManager (announced to the setup screen
 * with ScreenRecorderManagerInit), shows LiveOverlayManager's floating windows while the broadcast
 * is live, and writes title, PR-link and capture changes to the live entry. Stopping the service
 * ends the broadcast.
 */
public class ScreenService extends Service {

    public static final String serviceName = ScreenService.class.getName();

    /**
     * The public names are broadcast actions: this one is sent out, and the other three are
     * received by changeReceiver.
     */
    public static final String ScreenRecorderManagerInit = "tv.pandora.plup.service.ScreenService.ScreenRecorderManagerInit";
    public static final String ScreenRecorderLiveAdminBLOCK = "tv.pandora.plup.service.ScreenService.ScreenRecorderLiveAdminBLOCK";
    public static final String ScreenRecorderTitleChange = "tv.pandora.plup.service.ScreenService.ScreenRecorderTitleChange";
    public static final String ScreenRecorderLinkChange = "tv.pandora.plup.service.ScreenService.ScreenRecorderLinkChange";

    /**
     * The private actions come in through startService to onStartCommand, never as broadcasts.
     */
    private static final String ACTION_RECORD_START = "tv.pandora.plup.service.ScreenService.RecordStart";
    private static final String ACTION_CAPTURE_CHANGE = "tv.pandora.plup.service.ScreenService.CaptureChange";

    public static void ServiceStart(Context context) {
        context.startService(new Intent(context, ScreenService.class));
    }

    public static void ServiceEnd(Context context) {
        context.stopService(new Intent(context, ScreenService.class));
    }

    /** The broadcast is live: the overlay windows open for it. */
    public static void ServiceRecordStart(Context context, LiveInfo liveInfo) {
        Intent i = new Intent(context, ScreenService.class).setAction(ACTION_RECORD_START);
        i.putExtra("LiveInfo", liveInfo);
        context.startService(i);
    }

    /** A new thumbnail was uploaded for the running broadcast. */
    public static void ServiceCaptureChange(Context context, String imgUrl) {
        Intent i = new Intent(context, ScreenService.class).setAction(ACTION_CAPTURE_CHANGE);
        i.putExtra("imgUrl", imgUrl);
        context.startService(i);
    }

    /** Keeps a live broadcast running; anything else left over is ended. */
    public static void ServiceEndCheck(Context context) {
        try {
            ScreenRecorderManager manager = ScreenRecorderManager.getManager();
            // A broadcast that started successfully is left running, and so is the service.
            if (manager.getStatus() == ScreenRecorderManager.STATUS_START_OK) {
                return;
            }
            // Any exception from looking up or ending the manager is swallowed, and the service is
            // stopped in either case.
            manager.setEnd();
        } catch (Exception e) {
        }
        ServiceEnd(context);
    }

    /**
     * Ends the broadcast the way the overlay's end button does: the history is saved and the
     * result popup shown. Without overlay the session is just ended.
     */
    public static void ServiceEndResultPopup(Context context) {
        try {
            // If the overlay can show its end popup, the service is left running here.
            LiveOverlayManager.getManager().setEndPopup();
            // Only reached when setEndPopup returned normally.
            return;
        } catch (Exception e) {
        }
        try {
            ScreenRecorderManager.getManager().setEnd();
        } catch (Exception e) {
        }
        ServiceEnd(context);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        IntentFilter filter = new IntentFilter(ScreenRecorderTitleChange);
        filter.addAction(ScreenRecorderLinkChange);
        filter.addAction(ScreenRecorderLiveAdminBLOCK);
        // Same registration rule as in the other services: not exported from API 33.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(changeReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(changeReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is handled like a plain start.
        String action = intent == null ? null : intent.getAction();
        if (action == null) {
            // A plain start (also of a service already running) makes sure the manager exists and
            // tells the setup screen it is there.
            ScreenRecorderManager.getInit(this);
            sendBroadcast(new Intent(ScreenRecorderManagerInit));
        } else if (ACTION_RECORD_START.equals(action)) {
            LiveInfo liveInfo = intent.getParcelableExtra("LiveInfo");
            // The overlay gets its LiveInfo and profile before openWindowPrograss, which shows
            // windows for them.
            LiveOverlayManager overlay = LiveOverlayManager.getInit(this);
            overlay.mLiveInfo = liveInfo;
            overlay.mProfileInfo = MainActivity.mProfileInfo;
            overlay.openWindowPrograss(this);
        } else if (ACTION_CAPTURE_CHANGE.equals(action)) {
            String imgUrl = intent.getStringExtra("imgUrl");
            // Null when no overlay manager is available; then the thumbnail is not saved anywhere.
            LiveInfo liveInfo = currentLive();
            if (liveInfo != null && !TextUtils.isEmpty(imgUrl)) {
                liveInfo.setCapturePath(imgUrl);
                // Updated both locally and on the server, so the running overlay and viewers see
                // the same capture.
                liveRef(liveInfo).child("capturePath").setValue(imgUrl);
            }
        }
        // The system does not recreate the service after killing it; a new start has to come from
        // the app.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        try {
            // Unregistered first, so no more changes are written while the broadcast shuts down.
            unregisterReceiver(changeReceiver);
        } catch (IllegalArgumentException e) {
        }
        try {
            // Each teardown step has its own try, so a failure closing the windows does not keep
            // the recording from ending.
            LiveOverlayManager.getManager().closeWindowPrograss();
        } catch (Exception e) {
        }
        try {
            ScreenRecorderManager.getManager().setEnd();
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    private LiveInfo currentLive() {
        try {
            // Any exception from the manager lookup reads as no running broadcast.
            return LiveOverlayManager.getManager().mLiveInfo;
        } catch (Exception e) {
            return null;
        }
    }

    private static Firebase liveRef(LiveInfo liveInfo) {
        // Points at "live/<key>" under the configured Firebase root; callers set single children
        // of it.
        return new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("live").child(liveInfo.getKey());
    }

    private final BroadcastReceiver changeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Checked before the LiveInfo lookup, so an admin block ends the broadcast even when
            // no LiveInfo is available.
            if (ScreenRecorderLiveAdminBLOCK.equals(action)) {
                ServiceEndResultPopup(ScreenService.this);
                return;
            }
            LiveInfo liveInfo = currentLive();
            // Title and link changes are dropped when there is no running broadcast to apply them
            // to.
            if (liveInfo == null) {
                return;
            }
            if (ScreenRecorderTitleChange.equals(action)) {
                String title = intent.getStringExtra("title");
                liveInfo.setTitle(title);
                liveRef(liveInfo).child("title").setValue(title);
            } else if (ScreenRecorderLinkChange.equals(action)) {
                String signLink = intent.getStringExtra("signLink");
                liveInfo.setSignLink(signLink);
                // Unlike the title, the link is also stored in preferences as well as being set
                // locally and on the server.
                PlupConfig.PlupPreferences.setBroadcastSingLink(ScreenService.this, signLink);
                liveRef(liveInfo).child("signLink").setValue(signLink);
            }
        }
    };
}
