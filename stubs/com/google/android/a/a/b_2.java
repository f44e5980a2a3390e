// Stand-in for the scrambled video player's audio-capabilities receiver (name as the app calls it): watches HDMI audio plugging and tells the listener when the capabilities change.
package com.google.android.a.a;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

public final class b_2 {

    public interface b_3 {
        void onAudioCapabilitiesChanged(a_2 audioCapabilities);
    }

    private final Context context;
    private final b_3 listener;
    private a_2 capabilities;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isInitialStickyBroadcast()) return;
            a_2 changed = a_2.fromIntent(intent);
            if (!changed.equals(capabilities)) {
                capabilities = changed;
                listener.onAudioCapabilitiesChanged(changed);
            }
        }
    };

    public b_2(Context context, b_3 listener) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.listener = listener;
    }

    /** Starts watching and returns the current capabilities. */
    public a_2 register() {
        capabilities = a_2.fromIntent(context.registerReceiver(receiver, new IntentFilter(AudioManager.ACTION_HDMI_AUDIO_PLUG)));
        return capabilities;
    }

    public void unregister() {
        context.unregisterReceiver(receiver);
    }
}
