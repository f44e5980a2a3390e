// Stand-in for the scrambled video player's utility class (name as the app calls it): builds the HTTP user agent.
package com.google.android.a.k;

import android.content.Context;
import android.os.Build;

public final class s {

    /** "appName/versionName (Linux;Android release)", with "?" when the version can't be read. */
    public static String getUserAgent(Context context, String applicationName) {
        String versionName;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            versionName = "?";
        }
        return applicationName + "/" + versionName + " (Linux;Android " + Build.VERSION.RELEASE + ")";
    }
}
