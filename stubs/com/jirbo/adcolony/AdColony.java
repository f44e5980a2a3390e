// Stand-in for the AdColony SDK: every zone reports "off" and availability false (posted on the main looper), so no ad is ever shown.
package com.jirbo.adcolony;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class AdColony {

    private static final List<AdColonyAdAvailabilityListener> availabilityListeners = new ArrayList<AdColonyAdAvailabilityListener>();

    public static void configure(Activity activity, String clientOptions, String appId, final String... zoneIds) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (String zone : zoneIds) {
                    for (AdColonyAdAvailabilityListener l : new ArrayList<AdColonyAdAvailabilityListener>(availabilityListeners)) {
                        l.onAdColonyAdAvailabilityChange(false, zone);
                    }
                }
            }
        });
    }

    public static void addAdAvailabilityListener(AdColonyAdAvailabilityListener listener) {
        availabilityListeners.add(listener);
    }

    /** No ad is ever watched, so no reward is ever delivered. */
    public static void addV4VCListener(AdColonyV4VCListener listener) {
    }

    public static void removeAdAvailabilityListener(AdColonyAdAvailabilityListener listener) {
        availabilityListeners.remove(listener);
    }

    /** No reward is ever delivered, so no reward listener is kept. */
    public static void removeV4VCListener(AdColonyV4VCListener listener) {
    }

    /** No zone ever has an ad. */
    public static String statusForZone(String zoneId) {
        return "off";
    }

    public static void resume(Activity activity) {
    }

    public static void pause() {
    }
}
