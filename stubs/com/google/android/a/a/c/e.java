// Stand-in for the scrambled video player's audio-track write error (name as the app calls it).
package com.google.android.a.a.c;

public class e extends Exception {
    public e(String message) {
        super(message);
    }
}
