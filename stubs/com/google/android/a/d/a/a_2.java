// Stand-in for the scrambled video player (name as the app calls it): takes a renderer builder and a surface, goes idle -> preparing -> buffering -> ready (or reports a load error) and reports each change to its listeners on the main looper; it renders nothing.
package com.google.android.a.d.a;

import android.media.MediaCodec;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class a_2 {

    /** Player state and size listener. */
    public interface a_3 {
        void onStateChanged(boolean playWhenReady, int playbackState);

        void onError(Exception e);

        void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio);
    }

    /** Caption listener. */
    public interface b_2 {
        void onCues(List<com.google.android.a.i.a_2> cues);
    }

    /** Timed metadata listener. */
    public interface d {
        void onId3Metadata(Map<String, Object> metadata);
    }

    /** Listener for errors the player recovers from or reports on the side. */
    public interface e {
        void onRendererInitializationError(Exception e);

        void onAudioTrackInitializationError(com.google.android.a.a.c.c_2 e);

        void onAudioTrackWriteError(com.google.android.a.a.c.e e);

        void onDecoderInitializationError(com.google.android.a.n.a_2 e);

        void onCryptoError(MediaCodec.CryptoException e);

        void onLoadError(int sourceId, IOException e);

        void onDrmSessionManagerError(Exception e);
    }

    /** Builds the renderers for a player; it answers with rendererBuilt or rendererFailed on the main looper. */
    public interface f {
        void buildRenderers(a_2 player);

        void cancel();
    }

    private static final int IDLE = 1;
    private static final int PREPARING = 2;
    private static final int BUFFERING = 3;
    private static final int READY = 4;

    private final f rendererBuilder;
    private final List<a_3> listeners = new CopyOnWriteArrayList<a_3>();
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    private b_2 captionListener;
    private d metadataListener;
    private e internalErrorListener;
    private com.google.android.a.d.a.b_2 infoListener;
    private Surface surface;
    private boolean backgrounded;
    private boolean playWhenReady;
    private int state = IDLE;
    private int reportedState = IDLE;
    private boolean reportedPlayWhenReady;
    private long positionMs;
    private boolean released;

    public a_2(f rendererBuilder) {
        this.rendererBuilder = rendererBuilder;
    }

    public void addListener(a_3 listener) {
        listeners.add(listener);
    }

    public void setCaptionListener(b_2 listener) {
        captionListener = listener;
    }

    public void setMetadataListener(d listener) {
        metadataListener = listener;
    }

    public void setInternalErrorListener(e listener) {
        internalErrorListener = listener;
    }

    public void setInfoListener(com.google.android.a.d.a.b_2 listener) {
        infoListener = listener;
    }

    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    public void blockingClearSurface() {
        surface = null;
    }

    public void setBackgrounded(boolean backgrounded) {
        this.backgrounded = backgrounded;
    }

    /** (Re)starts loading: reports preparing and asks the builder for renderers. */
    public void prepare() {
        if (released) return;
        rendererBuilder.cancel();
        state = PREPARING;
        report();
        rendererBuilder.buildRenderers(this);
    }

    /** Called by the builder when the stream could be opened. Nothing is decoded, so buffering ends at once. */
    void rendererBuilt() {
        if (released || state != PREPARING) return;
        state = BUFFERING;
        report();
        state = READY;
        report();
    }

    /** Called by the builder when the stream could not be opened. */
    void rendererFailed(Exception e) {
        if (released) return;
        if (internalErrorListener != null) {
            if (e instanceof IOException) internalErrorListener.onLoadError(0, (IOException) e);
            else internalErrorListener.onRendererInitializationError(e);
        }
        for (a_3 l : listeners) l.onError(e);
        state = IDLE;
        report();
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        report();
    }

    /** Nothing is played, so the position stays where it was last set. */
    public void seekTo(long positionMs) {
        this.positionMs = positionMs;
    }

    public long getCurrentPosition() {
        return positionMs;
    }

    /** Length in ms, or -1 while unknown (always, since nothing is decoded). */
    public long getDuration() {
        return -1;
    }

    public void release() {
        rendererBuilder.cancel();
        released = true;
        state = IDLE;
        surface = null;
        listeners.clear();
    }

    private void report() {
        if (state != reportedState || playWhenReady != reportedPlayWhenReady) {
            reportedState = state;
            reportedPlayWhenReady = playWhenReady;
            for (a_3 l : listeners) l.onStateChanged(playWhenReady, state);
        }
    }
}
