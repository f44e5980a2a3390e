/*
 * Draws an endlessly scrolling strip of one repeated background drawable as a loading animation.
 * set fills the list with enough copies to cover the display width plus two, and onDraw paints
 * them side by side shifted left by scrollOffset, moving 4 px per frame and requesting the next
 * frame at once.
 */
package tv.pandora.plup.common;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import java.util.ArrayList;

import tv.pandora.plup.R;

public class LoadingView extends View {

    Context context;
    ArrayList<Drawable> drawables = new ArrayList<>();
    /**
     * Goes from 0 down by 4 each frame and returns to 0 once it passes one tile width.
     */
    int scrollOffset = 0;


    public LoadingView(Context context) {
        super(context);
        set(context);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        set(context);
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        set(context);
    }


    private void set(Context con) {
        context = con;
        Drawable snow_bg = context.getResources().getDrawable(R.drawable.bg_loading2);
        snow_bg.setBounds(0, 0, snow_bg.getIntrinsicWidth(), snow_bg.getIntrinsicHeight());

        int displayWidth = 0;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            displayWidth = Math.max(metrics.widthPixels, metrics.heightPixels);
        } else {
            displayWidth = Math.min(metrics.widthPixels, metrics.heightPixels);
        }
        // The orientation decides whether the longer or shorter display side counts as width; the
        // two extra tiles cover the gap left while the strip is shifted.
        int count = (int) Math.ceil(displayWidth / snow_bg.getIntrinsicWidth());
        for (int i = 0; i < count + 2; i++) {
            // Every entry is the same Drawable instance, so one set of bounds serves all tiles.
            drawables.add(snow_bg);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = 0;
        Drawable first = drawables.get(0);
        for (Drawable drawable: drawables) {
            canvas.save();
            canvas.translate(scrollOffset + w, 0);
            drawable.draw(canvas);
            canvas.restore();
            w += first.getIntrinsicWidth();
        }
        scrollOffset-=4;
        // For a 200 px tile the offset reaches -204 after 51 frames and resets, which looks
        // seamless because the tiles are identical.
        if(first.getIntrinsicWidth() < -scrollOffset) {
            scrollOffset = 0;
        }
        invalidate();
    }
}
