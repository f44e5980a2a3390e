// Stand-in for the bubble-toast library's style holder: colours and animation a BubbleToast is drawn with.
package com.bubble.toast.style;

import android.graphics.Color;

import com.bubble.toast.BubbleToast;

public class BubbleStyle {
    public BubbleToast.Animation animations = BubbleToast.Animation.FADE;
    public int textColor = Color.WHITE;
    public int buttonTextColor = Color.LTGRAY;
    public int dividerColor = Color.WHITE;
}
