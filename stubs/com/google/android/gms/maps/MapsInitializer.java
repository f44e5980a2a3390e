// Stand-in for Play services maps' MapsInitializer: the stand-in maps need no setup.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    /** Returns 0, Play services' SUCCESS code. */
    public static int initialize(Context context) {
        // Always 0; the real call can return an error code.
        return 0;
    }
}
