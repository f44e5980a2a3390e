package tv.pandora.plup.service;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import tv.pandora.plup.data.DBManager;
import tv.pandora.plup.data.LogInfo;

/**
 * App-wide receiver. On badge_replace (sent when the main screen closes) it counts the unread
 * pushes kept in the local database and hands the number to the launcher as the icon badge.
 */
public class GlobalReceiver extends BroadcastReceiver {

    public static final String badge_replace = "tv.pandora.plup.service.GlobalReceiver.badge_replace";

    /** Launcher badge request understood by common home screens. */
    private static final String ACTION_BADGE_COUNT_UPDATE = "android.intent.action.BADGE_COUNT_UPDATE";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!badge_replace.equals(intent.getAction())) {
            return;
        }
        int unread = 0;
        for (LogInfo log : DBManager.createInstnace(context).getPushGetList()) {
            // Only entries with newData 1 count as unread.
            if (log.getNewData() == 1) {
                unread++;
            }
        }
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ComponentName launcher = launch == null ? null : launch.getComponent();
        // No launcher activity for this package: the badge has nothing to point at, so none is
        // sent.
        if (launcher == null) {
            return;
        }
        Intent badge = new Intent(ACTION_BADGE_COUNT_UPDATE);
        // The count is sent even when it is 0. Package and class name identify the launcher icon
        // the badge belongs to.
        badge.putExtra("badge_count", unread);
        badge.putExtra("badge_count_package_name", launcher.getPackageName());
        badge.putExtra("badge_count_class_name", launcher.getClassName());
        context.sendBroadcast(badge);
    }
}
