// Stand-in for TNK's offer-wall AdListView: there are no offers, so show() displays nothing.
package com.tnkfactory.ad;

import android.app.Activity;

public class AdListView {

    public void setAnimationType(int showType, int hideType) {
    }

    public void setTitle(String title) {
    }

    public void show(Activity activity) {
    }
}
