// Stand-in for the scrambled video player's decoder initialisation error (name as the app calls it).
package com.google.android.a.n;

public class a_2 extends Exception {
    public a_2(String message, Throwable cause) {
        super(message, cause);
    }
}
