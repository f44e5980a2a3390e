// Stand-in for Play services' GCM listener service (play-services-gcm is not served by Maven Central): the push delivery
// (stubs/gcm/GcmServer) starts the app's subclass with a message in the intent, and it is handed to onMessageReceived.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class GcmListenerService extends Service {
    /** The action a message is delivered with; the app's listener service declares it in its intent filter. */
    public static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** One message: its sender id in "from", its data in the other extras. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && RECEIVE.equals(intent.getAction())) {
            Bundle data = intent.getExtras() == null ? new Bundle() : new Bundle(intent.getExtras());
            String from = data.getString("from");
            data.remove("from");
            // Runs on the main thread here, while the real GcmListenerService delivers messages on
            // a background thread.
            onMessageReceived(from, data);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onMessageReceived(String from, Bundle data) {
    }
}
