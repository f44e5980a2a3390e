// Stand-in for TNK's VideoAdListener.
package com.tnkfactory.ad;

public interface VideoAdListener {
    void onClose(int retCode);

    void onLoad();

    void onShow();

    void onFailure(int resultCode);

    void onVideoCompleted(boolean skipped);
}
