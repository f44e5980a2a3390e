// Stand-in for the scrambled video player's audio-track initialisation error (name as the app calls it).
package com.google.android.a.a.c;

public class c_2 extends Exception {
    public c_2(String message) {
        super(message);
    }
}
