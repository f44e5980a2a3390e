// Stand-in for Unity Ads: fetching never finds an ad (onFetchFailed on the main looper), canShow() is false and show() shows nothing.
package com.unity3d.ads.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;

public class UnityAds {

    private static IUnityAdsListener listener;

    public static void init(Activity activity, String gameId, IUnityAdsListener initListener) {
        listener = initListener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onFetchFailed();
            }
        });
    }

    public static void setListener(IUnityAdsListener newListener) {
        listener = newListener;
    }

    public static void changeActivity(Activity activity) {
    }

    public static boolean canShow() {
        return false;
    }

    public static boolean show(Map<String, Object> options) {
        return false;
    }

    public static boolean hide() {
        return false;
    }
}
