// Stand-in for the scrambled video player's subtitle cue (name as the app calls it): one piece of caption text.
package com.google.android.a.i;

public class a_2 {

    public final CharSequence text;

    public a_2(CharSequence text) {
        this.text = text;
    }
}
