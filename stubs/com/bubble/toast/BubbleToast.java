// Stand-in for the bubble-toast library: a Toast with a custom bubble view (icon, optional name line, message, optional image).
package com.bubble.toast;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bubble.toast.style.BubbleStyle;
import com.nostra13.universalimageloader.core.ImageLoader;

public class BubbleToast {

    public enum Animation { FADE }

    public enum IconPosition { LEFT }

    private final Context context;
    private final Toast toast;
    private final LinearLayout root;
    private final ImageView icon;
    private final TextView message;
    private final LinearLayout texts;

    private BubbleToast(Context context, String msg, int duration, BubbleStyle style) {
        this.context = context;
        int pad = dp(6);
        root = new LinearLayout(context);
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setGravity(Gravity.CENTER_VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        icon = new ImageView(context);
        icon.setVisibility(View.GONE);
        root.addView(icon, new LinearLayout.LayoutParams(dp(32), dp(32)));
        texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(pad, 0, pad, 0);
        root.addView(texts);
        message = new TextView(context);
        message.setText(msg);
        message.setTextColor(style.textColor);
        texts.addView(message);
        toast = new Toast(context);
        toast.setView(root);
        // Toasts only know short and long; 2 s and less is short.
        toast.setDuration(duration > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
    }

    public static BubbleToast create(Context context, String msg, int duration, BubbleStyle style) {
        return new BubbleToast(context, msg, duration, style);
    }

    /** A bubble with a name line above the message, in the given colour and size (sp). */
    public static BubbleToast create(Context context, String name, int nameColor, int nameSize, String msg, int duration, BubbleStyle style) {
        BubbleToast bubble = new BubbleToast(context, msg, duration, style);
        TextView nameView = new TextView(context);
        nameView.setText(name);
        nameView.setTextColor(nameColor);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, nameSize);
        bubble.texts.addView(nameView, 0);
        return bubble;
    }

    public void setBackground(int resId) {
        root.setBackgroundResource(resId);
    }

    public void setGravity(int gravity, int xOffset, int yOffset) {
        toast.setGravity(gravity, xOffset, yOffset);
    }

    public void setTextSize(int sp) {
        message.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    }

    /** Icon loaded from an image path, described by the user's name. */
    public void setIcon(String path, String name) {
        icon.setVisibility(View.VISIBLE);
        icon.setContentDescription(name);
        load(path, icon);
    }

    /** Default icon for a user known only by uid; with a name line it sits at the top, else centred. */
    public void setIcon(String uid, boolean hasName) {
        icon.setVisibility(View.VISIBLE);
        icon.setTag(uid);
        icon.setImageResource(android.R.drawable.sym_def_app_icon);
        ((LinearLayout.LayoutParams) icon.getLayoutParams()).gravity = hasName ? Gravity.TOP : Gravity.CENTER_VERTICAL;
    }

    public void setIcon(int resId, IconPosition position) {
        icon.setVisibility(View.VISIBLE);
        icon.setImageResource(resId);
        if (position == IconPosition.LEFT && root.indexOfChild(icon) != 0) {
            root.removeView(icon);
            root.addView(icon, 0);
        }
    }

    /** An extra picture (e.g. an item) after the message. */
    public void setImage(String url) {
        ImageView image = new ImageView(context);
        root.addView(image, new LinearLayout.LayoutParams(dp(32), dp(32)));
        load(url, image);
    }

    public void show() {
        toast.show();
    }

    private void load(String path, ImageView view) {
        if (!TextUtils.isEmpty(path) && ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().displayImage(path, view);
        }
    }

    private int dp(int v) {
        return (int) (v * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
