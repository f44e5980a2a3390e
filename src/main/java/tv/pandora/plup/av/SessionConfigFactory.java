package tv.pandora.plup.av;

import tv.pandora.plup.av.recorder.SessionConfig;

/**
 * Builds recording sessions at 240p: the shorter side of the requested size is brought down to 240
 * pixels (never up), keeping the aspect ratio, with even sides as the encoder needs.
 */
public class SessionConfigFactory {

    private static final int SHORT_SIDE = 240;

    public static SessionConfig create240pSessionConfig(String outputPath, int height, int width, long bitrate, int segmentDuration) {
        int shortSide = Math.min(width, height);
        float scale = shortSide > SHORT_SIDE ? (float) SHORT_SIDE / shortSide : 1f;
        // Example: 720 × 1280 gives scale 1/3, so 240 × 427; clearing the low bit makes 240 × 426.
        // A side below 2 becomes 2.
        int w = Math.max(2, Math.round(width * scale) & ~1);
        int h = Math.max(2, Math.round(height * scale) & ~1);
        // Width goes before height here, the reverse of this method's parameter order.
        return new SessionConfig(outputPath, w, h, (int) bitrate, segmentDuration);
    }

    /** Screen broadcasts use the same sizing; the size comes from the screen recorder settings. */
    public static SessionConfig create240pSessionConfigScreen(String outputPath, int height, int width, long bitrate, int segmentDuration) {
        return create240pSessionConfig(outputPath, height, width, bitrate, segmentDuration);
    }
}
