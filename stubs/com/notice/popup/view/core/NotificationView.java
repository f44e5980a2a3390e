// Stand-in for the notification-popup library's NotificationView: a profile banner (image + text) shown at the top of an activity for a while.
package com.notice.popup.view.core;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

public class NotificationView {

    public interface OnNotificationClickListener {
        void setOnClickImage();

        void setOnClickText();
    }

    private final Activity activity;
    private final NotificationConfig config;
    private final LinearLayout banner;
    private final ImageView image;
    private final TextView text;
    private OnNotificationClickListener listener;

    private NotificationView(Activity activity, String message, NotificationConfig config) {
        this.activity = activity;
        this.config = config;
        int pad = (int) (8 * activity.getResources().getDisplayMetrics().density);
        banner = new LinearLayout(activity);
        banner.setOrientation(LinearLayout.HORIZONTAL);
        banner.setGravity(Gravity.CENTER_VERTICAL);
        banner.setBackgroundColor(0xCC000000);
        banner.setPadding(pad, pad, pad, pad);
        banner.setTag(config.profileUid);
        image = new ImageView(activity);
        banner.addView(image, new LinearLayout.LayoutParams(pad * 5, pad * 5));
        text = new TextView(activity);
        text.setText(message);
        text.setTextColor(Color.WHITE);
        text.setPadding(pad, 0, pad, 0);
        banner.addView(text);
        if (!TextUtils.isEmpty(config.profileImgPath) && ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().displayImage(config.profileImgPath, image);
        }
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.setOnClickImage();
                }
            }
        });
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.setOnClickText();
                }
            }
        });
    }

    /**
     * The effect argument is ignored here: every banner gets the same scale-and-fade drop-in,
     * whereas the library animates the banner by the chosen effect.
     */
    public static NotificationView build(Activity activity, String message, NotificationEffect effect, NotificationConfig config) {
        return new NotificationView(activity, message, config);
    }

    public void setOnClickListener(OnNotificationClickListener listener) {
        this.listener = listener;
    }

    /** Adds the banner to the top of the activity, drops it in, and removes it after the display time. */
    public void show() {
        final ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        if (content == null) {
            return;
        }
        content.addView(banner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        banner.setScaleY(0.3f);
        banner.setAlpha(0f);
        banner.animate().scaleY(1f).alpha(1f).setDuration(config.animDuration)
                .setInterpolator(new OvershootInterpolator(3f)).start();
        banner.postDelayed(new Runnable() {
            @Override
            public void run() {
                banner.animate().alpha(0f).setDuration(config.animDuration).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        content.removeView(banner);
                    }
                }).start();
            }
        }, config.animDuration + config.displayDuration);
    }
}
