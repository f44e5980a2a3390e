package tv.pandora.plup.av.recorder;

/**
 * Settings of one recording session: the HLS playlist the recorder writes (its segments go beside
 * it), the video size and bitrate, and the segment length in seconds.
 */
public class SessionConfig {
    private final String outputPath;
    private final int videoWidth;
    private final int videoHeight;
    private final int videoBitrate;
    private final int hlsSegmentDuration;
    private boolean convertVerticalVideo = false;

    public SessionConfig(String outputPath, int videoWidth, int videoHeight, int videoBitrate, int hlsSegmentDuration) {
        this.outputPath = outputPath;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.videoBitrate = videoBitrate;
        // A segment length of zero or less is stored as 1 second.
        this.hlsSegmentDuration = Math.max(1, hlsSegmentDuration);
    }

    public String getOutputPath() {
        return outputPath;
    }

    /** With vertical conversion on, the longer side is always the height. */
    public int getVideoWidth() {
        // Example: 1280 by 720 with conversion on gives width 720 and height 1280. A size already
        // taller than wide is unchanged.
        return convertVerticalVideo ? Math.min(videoWidth, videoHeight) : videoWidth;
    }

    public int getVideoHeight() {
        return convertVerticalVideo ? Math.max(videoWidth, videoHeight) : videoHeight;
    }

    public int getVideoBitrate() {
        return videoBitrate;
    }

    public int getHlsSegmentDuration() {
        return hlsSegmentDuration;
    }

    public boolean isConvertVerticalVideo() {
        return convertVerticalVideo;
    }

    /**
     * The size getters read this on every call, so changing it later changes the size they report.
     */
    public void setConvertVerticalVideo(boolean convertVerticalVideo) {
        this.convertVerticalVideo = convertVerticalVideo;
    }
}
