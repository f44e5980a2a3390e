// Stand-in for TNK's AdvertisingIdInfo: there is no advertising id on this device.
package com.tnkfactory.ad;

import android.content.Context;

public class AdvertisingIdInfo {

    /** Returns null: no advertising id can be had. */
    public static AdvertisingIdInfo requestIdInfo(Context context) {
        return null;
    }
}
