// Stand-in for AdColony's rewarded video ad under the name the app calls (p): show() finds no ad and reports the attempt finished on the main looper.
package com.jirbo.adcolony;

import android.os.Handler;
import android.os.Looper;

public class p {

    private AdColonyAdListener listener;

    public p withListener(AdColonyAdListener listener) {
        this.listener = listener;
        return this;
    }

    public void show() {
        final AdColonyAd ad = new AdColonyAd();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onAdColonyAdAttemptFinished(ad);
            }
        });
    }
}
