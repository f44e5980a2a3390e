// Stand-in for the TNK ad SDK session: no video ad is ever ready (prepareVideoAd ends in onFailure on the main looper) and the offer list is empty.
package com.tnkfactory.ad;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class TnkSession {

    /** Result code given to onFailure when there is no ad to show. */
    private static final int NO_AD = -1;

    public static void initInstance(Context context) {
    }

    public static void applicationStarted(Context context) {
    }

    public static void setUserName(Context context, String userName) {
    }

    public static void setUserGender(Context context, int gender) {
    }

    public static void setUserAge(Context context, int age) {
    }

    public static boolean hasVideoAd(Context context) {
        return false;
    }

    public static void prepareVideoAd(Context context, final VideoAdListener listener, boolean showAtOnce) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onFailure(NO_AD);
            }
        });
    }

    public static void showVideoAd(Activity activity) {
    }

    public static AdListView createAdListView(Activity activity, boolean showAtOnce) {
        return new AdListView();
    }
}
