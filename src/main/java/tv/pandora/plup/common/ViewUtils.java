package tv.pandora.plup.common;

import android.view.MotionEvent;
import android.view.View;

/**
 * Press feedback for clickable views that have no pressed-state drawable.
 */
public class ViewUtils {

    /** Alpha a view takes while a finger is down on it. */
    static final float PRESSED_ALPHA = 0.5f;

    /**
     * Dims the view while it is pressed and restores it on release or cancel. The touch is then
     * passed to listener (may be null); the click listener still fires unless listener consumes
     * the event.
     */
    public static void set(View view, final View.OnTouchListener listener) {
        if (view == null) {
            return;
        }
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // Dimmed on down, then set back to exactly 1 on up or cancel. A finger
                        // moved off the view keeps it dimmed until then.
                        v.setAlpha(PRESSED_ALPHA);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        v.setAlpha(1f);
                        break;
                }
                // false leaves the event to the view's own handling, which is what fires its click
                // listener.
                return listener != null && listener.onTouch(v, event);
            }
        });
    }
}
