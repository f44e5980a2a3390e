// Stand-in for Google's push delivery service (GCM), which can't be had: a message for a device token is handed to the
// app's listener service on this device, the only one here, when the token is one that this device's InstanceID
// (stubs/com/google/android/gms/iid) gave out; other devices' tokens reach no one.
package gcm;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.android.gms.gcm.GcmListenerService;

import java.util.Map;

public final class GcmServer {
    /** Where the InstanceID stand-in keeps its tokens, as "token|<sender id>|<scope>" -> token. */
    private static final String TOKENS = "com.google.android.gms.iid.InstanceID";

    private GcmServer() {
    }

    /** Sends DATA (values as text, nulls left out) to the device holding TOKEN: the app's listener service is started with it. */
    public static boolean send(String token, Map<String, ?> data) {
        Application app = ActivityThread.currentApplication();
        if (app == null) return false;
        String sender = null;
        for (Map.Entry<String, ?> e : app.getSharedPreferences(TOKENS, 0).getAll().entrySet()) {
            if (e.getKey().startsWith("token|") && e.getValue().equals(token)) sender = e.getKey().split("\\|")[1];
        }
        Intent message = new Intent(GcmListenerService.RECEIVE).setPackage(app.getPackageName());
        ResolveInfo listener = app.getPackageManager().resolveService(message, 0);
        if (sender == null || listener == null) return false;
        message.setClassName(app, listener.serviceInfo.name).putExtra("from", sender);
        for (Map.Entry<String, ?> e : data.entrySet()) if (e.getValue() != null) message.putExtra(e.getKey(), String.valueOf(e.getValue()));
        app.startService(message);
        return true;
    }
}
