// Stand-in for Facebook Audience Network's NativeAd: loading always ends in onError(NO_FILL) on the main looper, so no ad content exists.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

public class NativeAd implements Ad {

    /** An ad image; the stand-in never has one. */
    public static class Image {
    }

    private AdListener listener;

    public NativeAd(Context context, String placementId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onError(NativeAd.this, AdError.NO_FILL);
            }
        });
    }

    public String getAdTitle() {
        return null;
    }

    public String getAdBody() {
        return null;
    }

    public String getAdCallToAction() {
        return null;
    }

    public Image getAdIcon() {
        return null;
    }

    public Image getAdCoverImage() {
        return null;
    }

    /** Nothing to show without an ad, so the view is left as it is. */
    public static void downloadAndDisplayImage(Image image, ImageView view) {
    }

    /**
     * Clicks on the view are ignored here, so onAdClicked never fires; the SDK makes the
     * registered view open the ad.
     */
    public void registerViewForInteraction(View view) {
    }
}
