// Stand-in for TNK's TnkStyle display settings.
package com.tnkfactory.ad;

public class TnkStyle {
    public static class AdVideo {
        public static boolean noClose = false;
    }
}
