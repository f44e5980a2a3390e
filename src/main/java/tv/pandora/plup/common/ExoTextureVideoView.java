/*
 * Plays a video Uri onto this TextureView's surface and resizes or rotates the view to fit the
 * video. The texture listener creates a Surface and hands it to the player; preparePlayer builds
 * the player from a renderer builder, restores the saved position and starts playback, while
 * releasePlayer saves the position and frees the player, Surface and builder. Player state changes
 * go to a VideoCallback, with a 10-second timer that reports an error if buffering does not
 * finish. Video size events feed layoutVideo or setVideoSizePopup, which set RelativeLayout
 * params, so the view's parent must supply RelativeLayout.LayoutParams or the casts fail.
 */
package tv.pandora.plup.common;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class ExoTextureVideoView extends TextureView implements SurfaceHolder.Callback, com.google.android.a.a.b_2.b_3, com.google.android.a.d.a.a_2.a_3, com.google.android.a.d.a.a_2.b_2, com.google.android.a.d.a.a_2.d,
        com.google.android.a.d.a.a_2.e {

    /**
     * Broadcast action sent by rotationBroadcaster, carrying a boolean "vertical" extra.
     */
    public static String ExoVideoRotation = "tv.pandora.plup.common.ExoTextureVideoView.ExoVideoRotation";
    public static String ExoVideoVideoViewReplace = "tv.pandora.plup.common.ExoTextureVideoView.ExoVideoVideoViewReplace";

    private Uri videoUri;

    /**
     * Null until preparePlayer and again after releasePlayer; every public accessor checks it
     * before use.
     */
    private com.google.android.a.d.a.a_2 player;

    /**
     * Set only by the two-argument constructor; when true, size events go to setVideoSizePopup
     * instead of layoutVideo.
     */
    private boolean popupMode = false;
    /**
     * When 1, landscape videos are laid out unrotated and a change between portrait and landscape
     * video triggers the rotation broadcast; any other value rotates landscape videos by 90
     * degrees.
     */
    private int rotationMode = 0;

    private Surface surface;
    TextureView.SurfaceTextureListener surfaceListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            // Keeps one Surface per texture. releasePlayer and onSurfaceTextureDestroyed release
            // and null it, so the next texture gets a fresh one.
            if (ExoTextureVideoView.this.surface == null) {
                ExoTextureVideoView.this.surface = new Surface(surface);
            }
            // If the player was built before the texture existed, preparePlayer had no Surface to
            // give it, so it is attached here.
            if (null != player) {
                player.setSurface(ExoTextureVideoView.this.surface);
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            if (null != player) {
                // Clears the player's surface before the Surface is released below, so the player
                // is not left drawing into a freed Surface.
                player.blockingClearSurface();
            }
            if (ExoTextureVideoView.this.surface != null) {
                ExoTextureVideoView.this.surface.release();
                ExoTextureVideoView.this.surface = null;
            }
            // The next preparePlayer call will run prepare again for the new texture.
            needsPrepare = true;
            // Returning true lets TextureView release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    };

    /**
     * Saved by releasePlayer and passed to seekTo when a new player is built, so a rebuilt player
     * resumes where the old one stopped.
     */
    private long position;
    private boolean needsPrepare;
    private com.google.android.a.d.a.b_2 eventLogger;
    private com.google.android.a.a.b_2 receiver;

    /**
     * Null until onAudioCapabilitiesChanged first fires; passed into each new renderer builder.
     */
    private com.google.android.a.a.a_2 audioCapabilities;

    public ExoTextureVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initView();

    }

    public ExoTextureVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();

    }

    public ExoTextureVideoView(Context context) {
        super(context);
        this.context = context;
        initView();

    }

    /**
     * isNoSize turns on popup sizing.
     */
    public ExoTextureVideoView(Context context, boolean isNoSize) {
        super(context);
        this.context = context;
        this.popupMode = isNoSize;
        initView();

    }

    private ExoTextureVideoView selfView;

    /**
     * Called from every constructor so the listener is in place before the texture first becomes
     * available.
     */
    private void initView() {
        selfView = this;
        this.setSurfaceTextureListener(this.surfaceListener);
    }

    private VideoCallback callback;

    public interface VideoCallback {
        void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio);

        void set404();

        void setIDLE();

        void setPreparing();

        void setBuffering();

        void setReady();

        void setEnd();

        void setErr();
    }

    public void setCallBack(VideoCallback cb) {
        callback = cb;
    }

    /**
     * Stores the Uri, creates the receiver on first use with this view as its listener, then
     * builds and starts the player; the receiver is only registered by onResume.
     */
    public void setVideoURI_TEST(Uri url) {
        this.videoUri = url;
        if (receiver == null) {
            receiver = new com.google.android.a.a.b_2(context, this);
        }
        preparePlayer();
    }

    public void onResume() {
        if (receiver != null) {
            receiver.register();
        }
    }

    /**
     * Releases the player, keeping its position, drops the receiver so the next setVideoURI_TEST
     * makes a new one, and cancels a pending buffering timeout so no error is reported after
     * pausing; exceptions from both steps are ignored.
     */
    public void onPause() {
        releasePlayer();

        try {
            if (receiver != null) {
                receiver.unregister();
            }
            receiver = null;
        } catch (Exception e) {
        }

        try {
            if (handler != null && timeoutTask != null) {
                handler.removeCallbacks(timeoutTask);
            }
        } catch (Exception e) {
        }

    }

    public void onDestroy() {
        releasePlayer();

        try {
            if (receiver != null) {
                receiver.unregister();
            }
            receiver = null;
        } catch (Exception e) {
        }

        try {
            handler.removeCallbacks(timeoutTask);
        } catch (Exception e) {
        }

    }

    /**
     * The position must be read before release so the next player can seek to it; eventLogger is
     * always set together with player in preparePlayer, so it is non-null here.
     */
    private void releasePlayer() {

        if (player != null) {
            position = player.getCurrentPosition();
            player.release();
            player = null;
            eventLogger.endSession();
            eventLogger = null;
        }

        if (surface != null) {
            surface.release();
            surface = null;
        }

        // Cancelling the builder stops any renderer setup it still has running for the released
        // player.
        if (rendererBuilder != null) {
            rendererBuilder.cancel();
            rendererBuilder = null;
        }

    }

    /**
     * Builds a player only when none exists, registering this view and a new event logger as
     * listeners and seeking to the saved position; e.g. after releasePlayer saved 42000, the new
     * player seeks to 42000 before prepare. prepare runs only when needsPrepare is set.
     */
    private void preparePlayer() {
        if (player == null) {
            rendererBuilder = getRendererBuilder();
            player = new com.google.android.a.d.a.a_2(rendererBuilder);
            player.addListener(ExoTextureVideoView.this);
            player.setCaptionListener(ExoTextureVideoView.this);
            player.setMetadataListener(ExoTextureVideoView.this);
            player.setInternalErrorListener(ExoTextureVideoView.this);
            player.seekTo(position);
            needsPrepare = true;
            eventLogger = new com.google.android.a.d.a.b_2();
            eventLogger.startSession();
            player.addListener(eventLogger);
            player.setInfoListener(eventLogger);
        }

        if (needsPrepare) {
            player.prepare();
            needsPrepare = false;
        }

        // Reuses the existing Surface, or wraps the current texture if it is already available;
        // with neither, the texture listener attaches one later.
        if (this.surface != null) {
            player.setSurface(this.surface);
        } else if (this.getSurfaceTexture() != null) {
            this.surface = new Surface(this.getSurfaceTexture());
            player.setSurface(this.surface);
        }

        player.setPlayWhenReady(true);
    }

    /**
     * Kept so releasePlayer can cancel it.
     */
    com.google.android.a.d.a.a_2.f rendererBuilder;

    private com.google.android.a.d.a.a_2.f getRendererBuilder() {
        // Needs videoUri to be set, as setVideoURI_TEST does before calling preparePlayer.
        String userAgent = com.google.android.a.k.s.getUserAgent(context, "ExoPlayerDemo");
        return new com.google.android.a.d.a.c(context, userAgent, videoUri.toString(), audioCapabilities);
    }

    private int retryCount = 0;
    /**
     * Created on the constructing thread's Looper; runs the buffering timeout and the delayed
     * rotation broadcast.
     */
    private Handler handler = new Handler();
    // Reports an error when buffering does not finish in time
    Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            // Calls the view's own removeCallbacks before reporting the error to the callback.
            removeCallbacks(timeoutTask);
            if (callback != null) {
                callback.setErr();
            }
        }
    };

    /**
     * Does nothing without a player; the new position is kept across a rebuild only because
     * releasePlayer reads the current position.
     */
    public void seekTo(long position) {
        if (this.player != null) {
            this.player.seekTo(position);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    /**
     * Grabs the currently displayed frame and returns the path string CommonUtils gives for it.
     */
    public String getCapture() {
        Bitmap bm = this.getBitmap();
        return CommonUtils.saveCaptureImagePath(context, bm, false);
    }

    public Bitmap getCaptureBitmap() {
        return this.getBitmap();
    }

    Context context;

    /**
     * Rebuilds the player when none exists or the capabilities differ from the stored ones; the
     * first call always differs because the stored value is null. Otherwise it only calls
     * setBackgrounded(false).
     */
    @Override
    public void onAudioCapabilitiesChanged(com.google.android.a.a.a_2 audioCapabilities) {
        boolean audioCapabilitiesChanged = !audioCapabilities.equals(this.audioCapabilities);

        if (player == null || audioCapabilitiesChanged) {
            this.audioCapabilities = audioCapabilities;
            releasePlayer();
            preparePlayer();
        } else if (player != null) {
            player.setBackgrounded(false);
        }
    }

    @Override
    public void onCues(List<com.google.android.a.i.a_2> cues) {

    }

    @Override
    public void onId3Metadata(Map<String, Object> metadata) {

    }

    /**
     * Maps states 1 to 5 to the callback and any other value to setErr. Entering buffering
     * restarts a 10-second timeout; reaching preparing or ready cancels it, so buffering that
     * lasts past 10 s reports setErr.
     */
    @Override
    public void onStateChanged(boolean playWhenReady, int playbackState) {
        String text = "playWhenReady=" + playWhenReady + ", playbackState=";
        switch (playbackState) {
            case 1:
                text += "idle";
                if (callback != null) {
                    callback.setIDLE();
                }
                break;
            case 2:
                text += "preparing";
                if (callback != null) {
                    callback.setPreparing();
                }
                handler.removeCallbacks(timeoutTask);
                break;
            case 3:
                text += "buffering";
                if (callback != null) {
                    callback.setBuffering();
                }
                handler.removeCallbacks(timeoutTask);
                handler.postDelayed(timeoutTask, 10000);
                break;
            case 4:
                text += "ready";
                if (callback != null) {
                    callback.setReady();
                }
                // A successful start resets the retry count.
                retryCount = 0;
                handler.removeCallbacks(timeoutTask);
                break;
            case 5:
                text += "ended";
                if (callback != null) {
                    callback.setEnd();
                }
                break;
            default:
                text += "unknown";
                if (callback != null) {
                    callback.setErr();
                }
                break;
        }

    }

    @Override
    public void onRendererInitializationError(Exception e) {

    }

    @Override
    public void onAudioTrackInitializationError(com.google.android.a.a.c.c_2 e) {

    }

    @Override
    public void onAudioTrackWriteError(com.google.android.a.a.c.e e) {

    }

    @Override
    public void onDecoderInitializationError(com.google.android.a.n.a_2 e) {

    }

    @Override
    public void onCryptoError(MediaCodec.CryptoException e) {

    }

    /**
     * Any load error, whatever the source id or exception, is reported as set404.
     */
    @Override
    public void onLoadError(int sourceId, IOException e) {
        if (callback != null) {
            callback.set404();
        }
    }

    @Override
    public void onDrmSessionManagerError(Exception e) {

    }

    @Override
    public void onError(Exception e) {
        // Only marks the player for a new prepare on the next preparePlayer call.
        needsPrepare = true;
    }

    /**
     * The pixel aspect ratio is not used; only width and height drive the layout.
     */
    @Override
    public void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio) {
        if (popupMode) {
            setVideoSizePopup(width, height);
        } else {
            layoutVideo(width, height);
        }
    }

    boolean isVertical = true;
    /**
     * Sends the latest isVertical value; setExoVideoRotationBroadcast delays it so that calls less
     * than 100 ms apart produce one broadcast with the last value.
     */
    Runnable rotationBroadcaster = new Runnable() {
        @Override
        public void run() {
            Intent intnet = new Intent(ExoTextureVideoView.ExoVideoRotation);
            intnet.putExtra("vertical", isVertical);
            context.sendBroadcast(intnet);
        }
    };

    private void setExoVideoRotationBroadcast(boolean is) {
        if (handler != null && rotationBroadcaster != null) {
            handler.removeCallbacks(rotationBroadcaster);
            isVertical = is;
            handler.postDelayed(rotationBroadcaster, 100);
        }
    }

    int videoMode = 0; // 0: portrait video, 1: landscape video
    /**
     * -1 until a video size is laid out; changeOrientation and setVideoSize3 do nothing while
     * these are not positive.
     */
    float videoWidth = -1;
    float videoHeight = -1;
    /**
     * 1 and 2 are the values compared; layoutVideo treats anything other than 1 like 2.
     */
    int orientation = 1;

    public void setExoVideoIsRotation(int is) {
        rotationMode = is;
    }

    /**
     * Sizes the view to cover the screen area below the status bar, cropping the overflow with
     * equal negative margins; landscape videos are rotated 90 degrees unless rotationMode is 1.
     * Sizes of zero or less leave the layout unchanged.
     */
    private void layoutVideo(float vW, float vH) {

        int height = 0;
        int width = 0;

        if (vW > 0 && vH > 0) {

            if (rotationMode == 1) {
                // A 1280x720 video gives 1 (landscape) and 720x1280 gives 0; a broadcast is sent
                // only when this differs from the previous videoMode.
                int video_mode_c = vW > vH ? 1 : 0;

                if (videoMode != video_mode_c) {
                    if (video_mode_c == 0) {
                        setExoVideoRotationBroadcast(true);
                    } else {
                        setExoVideoRotationBroadcast(false);
                    }
                }
                videoMode = video_mode_c;
            }

            if (vW > vH) {
                RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) selfView.getLayoutParams();
                int ww = (int) vW;
                int hh = (int) vH;

                if (rotationMode == 1) {

                    selfView.setRotation(0);
                    videoWidth = vW;
                    videoHeight = vH;

                    int screenRealSize = 0;
                    // The status bar height is looked up by resource name and is 0 if the resource
                    // is not found.
                    int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                    if (resourceId > 0) {
                        screenRealSize = getResources().getDimensionPixelSize(resourceId);
                    }
                    height = getResources().getDisplayMetrics().heightPixels - screenRealSize;
                    width = getResources().getDisplayMetrics().widthPixels;
                    // Scales to fill the height first; e.g. a 1080x1920 screen with a 60 px status
                    // bar gives height 1860, and a 1280x720 video gives ra 2.583 and w 3307.
                    float ra = height / vH;
                    int w = (int) Math.ceil(vW * ra);
                    int h = height;
                    // If filling the height leaves the width short, scales up again to cover the
                    // width.
                    if (w < width) {
                        ra = ((float) width) / w;
                        w = width;
                        h = (int) Math.ceil(h * ra);
                    }
                    p.width = w;
                    p.height = h;
                    float excessHeight = h - height;
                    float excessWidth = w - width;
                    // Halving the overflow on each side centres the oversized view; in the example
                    // above, excessWidth 2227 gives left and right margins of -1113.
                    p.bottomMargin = -(int) (excessHeight / 2);
                    p.topMargin = -(int) (excessHeight / 2);
                    p.leftMargin = -(int) (excessWidth / 2);
                    p.rightMargin = -(int) (excessWidth / 2);
                    p.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
                    selfView.setLayoutParams(p);
                } else {

                    // Rotated branch: the view spans the parent's width and is as tall as the
                    // screen width; e.g. 1860 by 1080 gives red_h 780 and side margins of -390.
                    selfView.setRotation(90);
                    videoWidth = vW;
                    videoHeight = vH;

                    int screenRealSize = 0;
                    int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                    if (resourceId > 0) {
                        screenRealSize = getResources().getDimensionPixelSize(resourceId);
                    }
                    int va_h = getResources().getDisplayMetrics().heightPixels - screenRealSize;
                    int va_w = getResources().getDisplayMetrics().widthPixels;
                    int red_h = va_h - va_w;
                    int red_w = va_h - ww;
                    int red_hh = va_w - hh;
                    p.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
                    p.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                    p.height = va_w;
                    p.leftMargin = -red_h / 2;
                    p.rightMargin = -red_h / 2;
                    p.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
                    selfView.setLayoutParams(p);

                }


            } else {
                selfView.setRotation(0);
                videoWidth = vW;
                videoHeight = vH;
                int screenRealSize = 0;
                int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                if (resourceId > 0) {
                    screenRealSize = getResources().getDimensionPixelSize(resourceId);
                }
                RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) selfView.getLayoutParams();
                if (orientation == 1) {
                    height = getResources().getDisplayMetrics().heightPixels - screenRealSize;
                    width = getResources().getDisplayMetrics().widthPixels;
                    // Portrait example on 1080x1860: a 720x1280 video gives ra 1.453 and w 1047,
                    // which is below 1080, so it rescales to 1080 by 1919 and top and bottom
                    // margins of -29.
                    float ra = height / vH;
                    int w = (int) Math.ceil(vW * ra);
                    int h = height;

                    if (w < width) {
                        ra = ((float) width) / w;
                        w = width;
                        h = (int) Math.ceil(h * ra);
                    }

                    p.width = w;
                    p.height = h;
                    float excessHeight = h - height;
                    float excessWidth = w - width;
                    p.bottomMargin = -(int) (excessHeight / 2);
                    p.topMargin = -(int) (excessHeight / 2);
                    p.leftMargin = -(int) (excessWidth / 2);
                    p.rightMargin = -(int) (excessWidth / 2);
                } else {
                    int va_h = getResources().getDisplayMetrics().heightPixels - screenRealSize;
                    int va_w = getResources().getDisplayMetrics().widthPixels;

                    // width and height are swapped in this orientation
                    height = va_w;
                    // Further scaling uses these swapped values in the same fill-then-cover steps
                    // as the portrait branch.
                    width = va_h;

                    float ra = height / vH;
                    int w = (int) Math.ceil(vW * ra);
                    int h = height;

                    if (w < width) {
                        ra = ((float) width) / w;
                        w = width;
                        h = (int) Math.ceil(h * ra);
                    }

                    p.width = w;
                    p.height = h;
                    float excessHeight = h - height;
                    float excessWidth = w - width;
                    p.bottomMargin = -(height - w);
                    p.topMargin = -(height - w);
                    p.leftMargin = -(int) (excessHeight / 2);
                    p.rightMargin = -(int) (excessHeight / 2);

                }
                p.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
                selfView.setLayoutParams(p);
            }

        }
    }

    /**
     * Refits a portrait video to the given height and the screen width with the same
     * cover-and-crop steps; skipped in orientation 2, for landscape videos and before any size is
     * known. No centring rule is added here.
     */
    public void setVideoSize3(int height) {
        if (orientation == 2) {
            return;
        }

        float vW = videoWidth;
        float vH = videoHeight;

        if (vW > 0 && vH > 0) {

            if (vW <= vH) {
                int va_h = height;
                int va_w = getResources().getDisplayMetrics().widthPixels;
                float ra = va_h / vH;
                int w = (int) Math.ceil(vW * ra);
                int h = va_h;

                if (w < va_w) {
                    ra = ((float) va_w) / w;
                    w = va_w;
                    h = (int) Math.ceil(h * ra);
                }

                RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) selfView.getLayoutParams();
                p.width = w;
                p.height = h;
                float excessHeight = h - va_h;
                float excessWidth = w - va_w;
                p.bottomMargin = -(int) (excessHeight / 2);
                p.topMargin = -(int) (excessHeight / 2);
                p.leftMargin = -(int) (excessWidth / 2);
                p.rightMargin = -(int) (excessWidth / 2);
                selfView.setLayoutParams(p);
            }

        }
    }

    /**
     * Applies an exact size, rounded up, with zero margins and centred in the parent.
     */
    public void setVideoScaleSizePopup(double w, double h) {
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) selfView.getLayoutParams();
        p.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        p.width = (int) Math.ceil(w);
        p.height = (int) Math.ceil(h);
        p.bottomMargin = 0;
        p.topMargin = 0;
        p.leftMargin = 0;
        p.rightMargin = 0;
        p.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        selfView.setLayoutParams(p);

    }

    /**
     * Caps the view's width at 90 dp for portrait or 160 dp for landscape video, keeping the
     * aspect ratio; e.g. if 160 dp is 480 px, a 1280x720 video gives a ratio of about 2.67 and a
     * 480 by about 270 view.
     */
    public void setVideoSizePopup(float vW, float vH) {

        selfView.setRotation(0);

        int width = CommonUtils.getDpToPix(context, 90.0);
        int pixWidth = CommonUtils.getDpToPix(context, 120.0);
        if (vW > vH) {
            width = CommonUtils.getDpToPix(context, 160.0);
            pixWidth = CommonUtils.getDpToPix(context, 120.0);
        }

        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) selfView.getLayoutParams();
        int ww = (int) vW;
        int hh = (int) vH;

        videoWidth = vW;
        videoHeight = vH;

        float radio = (float) vW / (float) width;

        p.width = (int) vW;
        p.height = (int) vH;

        // Only scales down; a video narrower than the cap keeps its own pixel size.
        if (width < vW) {
            radio = (float) vW / (float) width;
            p.width = (int) Math.ceil(vW / radio);
            p.height = (int) Math.ceil(vH / radio);
        }
        p.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        p.bottomMargin = 0;
        p.topMargin = 0;
        p.leftMargin = 0;
        p.rightMargin = 0;
        p.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        selfView.setLayoutParams(p);

    }

    /**
     * Stores the orientation even before a video size is known; once a size exists it reruns the
     * matching layout with the stored size.
     */
    public void changeOrientation(int orientation) {
        this.orientation = orientation;

        if (videoWidth <= 0 || videoHeight <= 0) {
            return;
        }

        if (popupMode) {
            setVideoSizePopup(videoWidth, videoHeight);
        } else {
            layoutVideo(videoWidth, videoHeight);
        }
    }

    /**
     * Returns the player's current playback position, or 0 without a player; the total length
     * comes from getMaxTime.
     */
    public long getDuration() {
        long r = 0;
        if (player != null) {
            r = player.getCurrentPosition();
        }
        return r;
    }

    public long getMaxTime() {
        long r = 0;
        if (player != null) {
            r = player.getDuration();
        }
        return r;
    }

}
