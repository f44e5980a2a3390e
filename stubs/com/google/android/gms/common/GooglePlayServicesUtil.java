// Stand-in for Play services' GooglePlayServicesUtil: the stand-in services in stubs/ are always there.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

    /** Returns 0, Play services' SUCCESS code. */
    public static int isGooglePlayServicesAvailable(Context context) {
        return 0;
    }
}
