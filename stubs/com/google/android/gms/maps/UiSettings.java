// Stand-in for Play services maps' UiSettings: keeps the gesture and control switches (the stand-in map draws nothing to gesture on).
package com.google.android.gms.maps;

/**
 * Setters only; Play services' UiSettings also has is...Enabled getters.
 */
public final class UiSettings {

    private boolean scrollGestures = true;
    private boolean compass = true;
    private boolean rotateGestures = true;
    private boolean tiltGestures = true;
    private boolean zoomGestures = true;
    private boolean zoomControls = false;

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGestures = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compass = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGestures = enabled;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        tiltGestures = enabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGestures = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }
}
