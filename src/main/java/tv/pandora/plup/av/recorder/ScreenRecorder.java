package tv.pandora.plup.av.recorder;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;

/**
 * Records the screen seen through a MediaProjection, or a camera, into MPEG-TS segments for HLS.
 * For the screen the encoder draws a virtual display; a camera (whose preview goes on) hands the
 * recorder its frames itself. Each segment is closed when it reaches the size the bitrate gives for
 * one segment length, and its "#EXTINF" line is appended to the session's playlist before the
 * segment file is closed, so a watcher of the folder always finds the duration of a closed
 * segment. Segments are named like the playlist's base name plus a five-digit sequence
 * (plup.m3u8 gives plup00000.ts, plup00001.ts, ...). Splitting needs Android 8.0; on older
 * systems the whole recording is one segment.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
@SuppressWarnings("deprecation")
public class ScreenRecorder {
    private static final String TAG = "ScreenRecorder";
    /** MediaRecorder.OutputFormat.MPEG_2_TS. */
    private static final int OUTPUT_FORMAT_MPEG_2_TS = 8;

    private final MediaProjection projection;
    private final Camera camera;
    private final int frameRate;
    private final Context context;
    private SessionConfig config;

    private MediaRecorder recorder;
    private VirtualDisplay display;
    private volatile boolean recording;

    private File dir;
    private String baseName;
    private int segment;
    private long segmentStart;
    private boolean segmentListed;

    public ScreenRecorder(SessionConfig config, MediaProjection projection, int frameRate, Context context) throws IOException {
        if (projection == null) {
            throw new IOException("no media projection");
        }
        this.projection = projection;
        this.camera = null;
        // Zero or a negative rate falls back to 15 frames per second.
        this.frameRate = frameRate > 0 ? frameRate : 15;
        this.context = context;
        setConfig(config);
        // Android 14 refuses a capture whose projection has no callback; the system ending the
        // capture (e.g. from its status bar chip) stops the recording.
        projection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                stopRecording();
            }
        }, null);
    }

    /** Records the camera in the screen's place. */
    public ScreenRecorder(SessionConfig config, Camera camera, int frameRate, Context context) throws IOException {
        if (camera == null) {
            throw new IOException("no camera");
        }
        this.projection = null;
        this.camera = camera;
        this.frameRate = frameRate > 0 ? frameRate : 15;
        this.context = context;
        setConfig(config);
    }

    private void setConfig(SessionConfig config) throws IOException {
        File playlist = new File(config.getOutputPath());
        dir = playlist.getParentFile();
        // A bare file name has no parent folder, so the playlist path must name a folder.
        if (dir == null || (!dir.exists() && !dir.mkdirs())) {
            throw new IOException("cannot create " + dir);
        }
        String name = playlist.getName();
        // Only the last extension is cut ("a.b.m3u8" gives "a.b"); a name without a dot is kept
        // whole.
        baseName = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
        this.config = config;
    }

    public boolean isRecording() {
        return recording;
    }

    /** Starts a new playlist; the segment numbering restarts at 0. */
    public synchronized void startRecording() throws IOException {
        if (recording) {
            return;
        }
        segment = 0;
        // Overwrites any earlier playlist. The target duration is one second over the segment
        // length (6 gives 7), because segments close by size and a listed length can exceed the
        // configured one.
        FileWriter w = new FileWriter(config.getOutputPath(), false);
        w.write("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + (config.getHlsSegmentDuration() + 1) + "\n#EXT-X-MEDIA-SEQUENCE:0\n");
        w.close();

        boolean audio = context.checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        // If the microphone can't be set up, recording goes on without sound; a failure without
        // sound is thrown.
        try {
            recorder = createRecorder(audio);
        } catch (Exception e) {
            if (!audio) {
                throw new IOException(e);
            }
            Log.w(TAG, "recording without sound", e);
            recorder = createRecorder(false);
        }
        if (projection != null) {
            // The virtual display outlives a stop and is reused. Each start makes a new
            // MediaRecorder, so the display is pointed at the new recorder's surface.
            if (display == null) {
                display = projection.createVirtualDisplay(TAG, config.getVideoWidth(), config.getVideoHeight(),
                        context.getResources().getDisplayMetrics().densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                        recorder.getSurface(), null, null);
            } else {
                display.resize(config.getVideoWidth(), config.getVideoHeight(),
                        context.getResources().getDisplayMetrics().densityDpi);
                display.setSurface(recorder.getSurface());
            }
        }
        recorder.start();
        segmentStart = System.currentTimeMillis();
        segmentListed = false;
        recording = true;
    }

    private MediaRecorder createRecorder(boolean audio) throws IOException {
        MediaRecorder r = new MediaRecorder();
        try {
            if (camera != null) {
                // The camera must be unlocked before MediaRecorder can use it; stopRecording locks
                // it again.
                camera.unlock();
                r.setCamera(camera);
            }
            if (audio) {
                r.setAudioSource(MediaRecorder.AudioSource.MIC);
            }
            // MediaRecorder needs its sources set before the output format, and the encoders and
            // sizes after it.
            r.setVideoSource(camera != null ? MediaRecorder.VideoSource.CAMERA : MediaRecorder.VideoSource.SURFACE);
            r.setOutputFormat(OUTPUT_FORMAT_MPEG_2_TS);
            r.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            if (audio) {
                r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                r.setAudioSamplingRate(44100);
                r.setAudioEncodingBitRate(64000);
                r.setAudioChannels(1);
            }
            r.setVideoSize(config.getVideoWidth(), config.getVideoHeight());
            r.setVideoFrameRate(frameRate);
            r.setVideoEncodingBitRate(config.getVideoBitrate());
            // Every recording begins at segment 0; later files come through setNextOutputFile.
            r.setOutputFile(segmentFile(0).getAbsolutePath());
            if (Build.VERSION.SDK_INT >= 26) {
                // One segment's worth of bytes at the configured bitrate (at least 64 KB).
                long bytes = Math.max(64 * 1024L, (long) config.getVideoBitrate() / 8 * config.getHlsSegmentDuration());
                r.setMaxFileSize(bytes);
                r.setOnInfoListener(infoListener);
            }
            r.prepare();
            return r;
        } catch (IOException | RuntimeException e) {
            r.release();
            throw e;
        }
    }

    private final MediaRecorder.OnInfoListener infoListener = new MediaRecorder.OnInfoListener() {
        @TargetApi(26)
        @Override
        public void onInfo(MediaRecorder mr, int what, int extra) {
            // The listener runs on another thread; the lock keeps it from overlapping a stop or a
            // restart.
            synchronized (ScreenRecorder.this) {
                // Ignores late events from a recorder that was stopped or replaced.
                if (!recording || mr != recorder) {
                    return;
                }
                try {
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_APPROACHING) {
                        // Announced at about 90% of the size, so the length is scaled up to match.
                        listSegment((System.currentTimeMillis() - segmentStart) / 0.9 / 1000.0);
                        // The index moves up only when the recorder reports that the next file has
                        // started.
                        mr.setNextOutputFile(segmentFile(segment + 1));
                    } else if (what == MediaRecorder.MEDIA_RECORDER_INFO_NEXT_OUTPUT_FILE_STARTED) {
                        segment++;
                        segmentStart = System.currentTimeMillis();
                        segmentListed = false;
                    }
                } catch (IOException e) {
                    Log.e(TAG, "segment switch failed", e);
                }
            }
        }
    };

    private File segmentFile(int index) {
        // Five digits, so index 100000 would give six; Locale.US keeps the digits ASCII.
        return new File(dir, baseName + String.format(Locale.US, "%05d", index) + ".ts");
    }

    private void listSegment(double seconds) throws IOException {
        // Each segment is listed at most once, so a stop after the size warning adds no second
        // line.
        if (segmentListed) {
            return;
        }
        segmentListed = true;
        FileWriter w = new FileWriter(config.getOutputPath(), true);
        // Locale.US keeps a decimal point ("6.000") in every locale.
        w.write(String.format(Locale.US, "#EXTINF:%.3f,\n%s\n", seconds, segmentFile(segment).getName()));
        w.close();
    }

    /** Lists the last segment and closes it; the playlist gets its end tag. */
    public synchronized void stopRecording() {
        if (!recording) {
            return;
        }
        // Cleared first, so the info listener ignores whatever the stop itself reports.
        recording = false;
        try {
            // The last segment is listed with its actual time, unscaled, before stop() closes it.
            listSegment((System.currentTimeMillis() - segmentStart) / 1000.0);
        } catch (IOException e) {
            Log.e(TAG, "playlist write failed", e);
        }
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // stop() throws when nothing was recorded yet
            Log.w(TAG, "stop", e);
        }
        // Released even when stop() threw.
        recorder.release();
        recorder = null;
        if (camera != null) {
            try {
                camera.lock();
            } catch (RuntimeException e) {
                // the camera was released meanwhile
            }
        }
        if (display != null) {
            // The display stays, detached from the released surface, for the next start.
            display.setSurface(null);
        }
        try {
            FileWriter w = new FileWriter(config.getOutputPath(), true);
            w.write("#EXT-X-ENDLIST\n");
            w.close();
        } catch (IOException e) {
            Log.e(TAG, "playlist write failed", e);
        }
    }

    /** Continues with new settings: the current recording ends and a new one starts. */
    public synchronized void reset(SessionConfig config) throws IOException {
        // Read before stopRecording clears it.
        boolean wasRecording = recording;
        stopRecording();
        // If the new config fails, the recorder stays stopped.
        setConfig(config);
        if (wasRecording) {
            startRecording();
        }
    }

    /** Ends recording and the screen capture itself (the camera stays its preview's). */
    public synchronized void release() {
        stopRecording();
        if (display != null) {
            display.release();
            display = null;
        }
        if (projection != null) {
            // stopRecording has already run, so a resulting onStop finds nothing recording.
            projection.stop();
        }
    }
}
