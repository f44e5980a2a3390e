// Stand-in for the scrambled video player's audio-capabilities value (name as the app calls it): the encodings and channel count the audio output supports.
package com.google.android.a.a;

import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;

import java.util.Arrays;

public final class a_2 {

    private final int[] supportedEncodings;
    private final int maxChannelCount;

    public a_2(int[] supportedEncodings, int maxChannelCount) {
        this.supportedEncodings = supportedEncodings.clone();
        Arrays.sort(this.supportedEncodings);
        this.maxChannelCount = maxChannelCount;
    }

    /** Reads an HDMI audio plug intent; without one (or unplugged) only 16-bit PCM stereo is assumed. */
    static a_2 fromIntent(Intent intent) {
        if (intent == null || intent.getIntExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 0) == 0) {
            return new a_2(new int[] {AudioFormat.ENCODING_PCM_16BIT}, 2);
        }
        int[] encodings = intent.getIntArrayExtra(AudioManager.EXTRA_ENCODINGS);
        return new a_2(encodings != null ? encodings : new int[] {AudioFormat.ENCODING_PCM_16BIT},
                intent.getIntExtra(AudioManager.EXTRA_MAX_CHANNEL_COUNT, 2));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof a_2 && maxChannelCount == ((a_2) o).maxChannelCount && Arrays.equals(supportedEncodings, ((a_2) o).supportedEncodings);
    }

    @Override
    public int hashCode() {
        return maxChannelCount + 31 * Arrays.hashCode(supportedEncodings);
    }
}
