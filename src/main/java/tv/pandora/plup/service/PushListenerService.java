package tv.pandora.plup.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;

import org.json.JSONException;
import org.json.JSONObject;

import tv.pandora.plup.PlupConfig.PlupPreferences;
import tv.pandora.plup.R;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.data.DBManager;
import tv.pandora.plup.ui.MainActivity;

/**
 * The app's push receiver, for the device token MainActivity registers: each message the push choice lets through is
 * kept in the push log that LogListActivity lists (its data as JSON: "subject", "senderUid", "profileUid", ...) and shown
 * as a notification.
 */
public class PushListenerService extends GcmListenerService {

    private static final String CHANNEL = "push";

    @Override
    public void onMessageReceived(String from, Bundle data) {
        // Filtered before anything is stored: a message the push choice blocks is neither logged
        // nor shown.
        if (!wanted(data.getString("senderUid"))) {
            return;
        }
        JSONObject payload = new JSONObject();
        try {
            for (String key : data.keySet()) {
                payload.put(key, data.get(key));
            }
        } catch (JSONException e) {
            // A value JSON cannot hold drops the whole message, unlogged and unshown.
            return;
        }
        long time = CommonUtils.getServerTimestamp();
        DBManager.createInstnace(this).addPushGetList(payload.toString(), time);
        String title = data.getString("title");
        // The id comes from the arrival time, so a new message normally adds a notification
        // instead of replacing one. The remainder keeps a non-negative time within int range, e.g.
        // 4294967300 % 2147483647 = 6.
        notify((int) (time % Integer.MAX_VALUE), title == null ? getString(R.string.app_name) : title, data.getString("subject"));
    }

    /**
     * The push choice SettingActivity stores: 0 all, 1 none, 2 friends only (a sender among those one follows; a message
     * with no sender, such as the admin's, passes); none stored yet: the on/off setting.
     */
    private boolean wanted(String senderUid) {
        int type = PlupPreferences.getPushType(this);
        // -1: no choice stored yet.
        if (type == -1) {
            return PlupPreferences.getPushEnable(this);
        }
        if (type == 2) {
            // Without a loaded user, only messages with no sender pass.
            return senderUid == null || (MainActivity.mUserInfo != null && MainActivity.mUserInfo.containMysubscribers(senderUid));
        }
        // 0, and any value other than 1, lets everything through.
        return type != 1;
    }

    private void notify(int id, String title, String text) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            // Android 8 and up need a channel; creating the same channel again changes nothing.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(this, CHANNEL);
        } else {
            builder = new Notification.Builder(this);
        }
        // FLAG_IMMUTABLE keeps the system from altering the launch intent; every notification
        // opens the launcher screen.
        PendingIntent open = PendingIntent.getActivity(this, 0, getPackageManager().getLaunchIntentForPackage(getPackageName()), PendingIntent.FLAG_IMMUTABLE);
        builder.setSmallIcon(R.drawable.app_icon_white).setContentTitle(title).setContentText(text).setAutoCancel(true).setContentIntent(open);
        manager.notify(id, builder.build());
    }
}
