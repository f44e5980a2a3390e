/*
 * Runs one live broadcast of the screen or of a camera. It picks a storage bucket from a DNS CNAME
 * lookup, builds the recorder, uploads finished HLS segments to S3 and republishes a rolling index
 * playlist, while a Firebase entry advertises the stream. Callers go through setBucket, set,
 * setStart and setEnd in that order. The status field makes each of the first three steps throw
 * when called out of order; setEnd checks nothing. A FileObserver queues each segment file the
 * recorder closes, an upload thread drains that queue, and M3u8Generator rewrites the live index
 * and appends to a VOD playlist as uploads succeed.
 */
package tv.pandora.plup.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferType;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.PutObjectResult;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xbill.DNS.CNAMERecord;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.Type;

import tv.pandora.plup.PlupConfig;
import tv.pandora.plup.PlupConfig.PlupPreferences;
import tv.pandora.plup.R;
import tv.pandora.plup.av.SessionConfigFactory;
import tv.pandora.plup.av.recorder.ScreenRecorder;
import tv.pandora.plup.av.recorder.SessionConfig;
import tv.pandora.plup.common.AwsHelper;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.common.UploadScreenshotTask;
import tv.pandora.plup.data.LiveInfo;
import tv.pandora.plup.ui.MainActivity;
import tv.pandora.plup.ui.ScreenRecord2Activity;

/**
 * Screen broadcasts share the static instance from getInit, and setEnd clears it so the next
 * broadcast gets a fresh manager. The fields below hold one broadcast's state across the four
 * steps; prepareLiveSession resets only part of it.
 */
public class ScreenRecorderManager {


    /**
     * Local broadcast actions. Starting is sent at the end of setStart and Stop at the end of
     * setEnd, both only for screen broadcasts.
     */
    public static String ScreenRecorderManagerStarting = "tv.pandora.plup.service.ScreenRecorderManager.ScreenRecorderManagerStarting";
    public static String ScreenRecorderManagerStop = "tv.pandora.plup.service.ScreenRecorderManager.ScreenRecorderManagerStop";


    /**
     * Used for preferences, file paths, toasts and system services; for the shared instance it is
     * the Service passed to getInit.
     */
    Context context;

    /**
     * Steps report in the order BucketReady, SettingReady, StartReady, EndReady. BucketReady is
     * called from resolveBucket's background thread; the others run on whatever thread called the
     * step.
     */
    public interface ScreenRecorderCallback {
        void SettingReady();
        void StartReady();
        void EndReady();
        void BucketReady(String bucket, long startTime);
    }
    private ScreenRecorderCallback callback;

    /**
     * Bound to the looper of the thread that builds the manager. Worker threads post toasts and
     * setEnd through it, and startSession uses it for the delayed publish.
     */
    Handler handler = new Handler();

    /**
     * Shared screen-broadcast manager; it stays null between setEnd and the next getInit.
     */
    private static ScreenRecorderManager instance;

    /**
     * Returns any existing instance unchanged, so the Service passed on later calls is ignored.
     */
    public static ScreenRecorderManager getInit(Service context){
        if(instance == null){
            instance = new ScreenRecorderManager(context);
        }
        return instance;
    }

    /**
     * Throws when no screen-broadcast manager exists, including after setEnd has cleared it.
     */
    public static ScreenRecorderManager getManager() throws Exception{
        if(instance == null){
            throw new Exception("ScreenRecorderManager not create");
        }
        return instance;
    }

    /**
     * A camera broadcast makes a manager of its own (the shared one stays the screen broadcast's)
     * and takes the same steps, the camera in the screen's place; see set(Camera, ...).
     */
    public ScreenRecorderManager(Context context){
        this.context = context;
    }


    /**
     * Replaces any earlier callback; null is allowed, since every step checks for it before
     * calling.
     */
    public void setOnCallBack(ScreenRecorderCallback mOnCallBack){
        callback = mOnCallBack;
    }



    /**
     * Status values in the order the steps reach them. A new manager starts at STATUS_END_OK, so
     * setBucket is the only step that can run first, and setEnd puts the status back there.
     */
    public static int STATUS_BUCKET_OK = 1;
    public static int STATUS_SETTING_OK = 2;
    public static int STATUS_START_OK = 3;
    public static int STATUS_END_OK = 4;
    private int status = STATUS_END_OK;

    /**
     * Viewer counts set from outside; within this class only the heartbeat reads them, pushing
     * them to Firebase on each tick.
     */
    private long uvCount=0;
    private long viewCount=0;

    /**
     * Details copied in by set and applied in prepareLiveSession and startSession. An empty title
     * keeps "Screen Live". An empty capturePath selects the default picture and leaves signLink
     * unused.
     */
    private String title ="";
    private String capturePath ="";
    private String signLink ="";
    private String category="";

    /**
     * Fixes the start time 3000 ms ahead of server time; that time later names the remote folder.
     * The bucket lookup then finishes asynchronously, so set is rejected until BucketReady has
     * fired. Each call replaces liveInfo with a new object.
     */
    public void setBucket() throws Exception{
        if(status != STATUS_END_OK){
            throw new Exception("status not " + STATUS_END_OK);
        }
        liveInfo = new LiveInfo();
        liveInfo.setStartTime(CommonUtils.getServerTimestamp() + 3000);

        resolveBucket(PlupConfig.CHECK_DNS_URL, "cname");
    }

    /**
     * Set by set and read when the recorder and the live entry are built.
     */
    private boolean isPrivate;
    private boolean isRotation;
    private MediaProjection mediaProjection;

    /**
     * Needs STATUS_BUCKET_OK. It stores the parameters, reads the segment limit, and builds the
     * recorder, which moves status to STATUS_SETTING_OK. The camera overload reaches here with a
     * null projection after setting cameraCast.
     */
    public void set(MediaProjection media, boolean isPrivate, boolean isRotation, String mTitle,
                String mCapturePath, String mLastSingLink, String mCategory) throws Exception{
        if(status != STATUS_BUCKET_OK){
            throw new Exception("status not " + STATUS_BUCKET_OK);
        }

        this.mediaProjection = media;
        this.isPrivate = isPrivate;
        this.isRotation = isRotation;
        this.title = mTitle;
        this.capturePath = mCapturePath;
        this.signLink = mLastSingLink;
        this.category = mCategory;

        // Runs after resolveBucket, so this value replaces the count that syncUploadTransfers
        // read.
        tsFileCount = PlupConfig.PlupPreferences.getTsFileCountScreen(context);
        setupRecorder();

    }

    /**
     * Set only through the camera overload. cameraCast then skips ScreenService, the local
     * broadcasts, the Firebase publish, the heartbeat's service check, and setEnd's service and
     * instance cleanup.
     */
    private Camera camera;
    private boolean cameraCast;

    /**
     * The set step of a camera broadcast: the camera is recorded at its preview size. Its own
     * screen publishes the live entry and runs no ScreenService; the keep-alive runs here.
     */
    public void set(Camera camera, boolean isPrivate, String mTitle, String mCapturePath,
                String mLastSingLink, String mCategory) throws Exception{
        this.camera = camera;
        cameraCast = true;
        set((MediaProjection) null, isPrivate, false, mTitle, mCapturePath, mLastSingLink, mCategory);
    }

    /**
     * Null until setBucket; the same object is filled in through the session and published to
     * Firebase.
     */
    public LiveInfo getLiveInfo(){
        return liveInfo;
    }



    /**
     * Requires STATUS_SETTING_OK. startSession starts recording and the upload thread before
     * status moves to STATUS_START_OK, so StartReady fires after both have begun.
     */
    public void setStart() throws Exception{
        if(status != STATUS_SETTING_OK){
            throw new Exception("status not " + STATUS_SETTING_OK);
        }


        startSession();

        // Screen broadcasts hand the LiveInfo to ScreenService; camera broadcasts run no service.
        if(!cameraCast) ScreenService.ServiceRecordStart(context, liveInfo);

        status = STATUS_START_OK;
        if(callback != null){
            callback.StartReady();
        }
        if(!cameraCast) LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ScreenRecorderManagerStarting));


    }
    /**
     * Has no status check, so it can run from any step. The heartbeat and the upload thread call
     * it through handler when the service is gone or segments keep being dropped.
     */
    public void setEnd() throws Exception{

        // Stops uploads, recording and the Firebase entry first, so EndReady listeners see a
        // finished session.
        stopSession();

        try{
            if(recorder!=null) recorder.release();
        }catch (Throwable w){}
        try{
            recorder = null;
        }catch (Throwable w){}



        // Returning to STATUS_END_OK lets setBucket run again on this manager. A camera manager
        // stays usable this way, since the return below skips clearing the shared instance.
        status = STATUS_END_OK;
        if(callback != null){
            callback.EndReady();
        }

        if(cameraCast) return;

        try {
            ScreenService.ServiceEnd(context);
        }catch (Exception e){}

        // Later getManager calls throw until getInit builds a new manager.
        instance = null;

        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ScreenRecorderManagerStop));

    }

    public int getStatus(){
        return status;
    }


    /**
     * Public URL of the VOD playlist; remotePrefix is set in prepareLiveSession, so the path is
     * complete only after setStart. With cdnPath "C" and remotePrefix "stream/u1/live/1000/" it
     * gives "C/stream/u1/live/1000/vod.m3u8".
     */
    public String getVODPath(){
        return cdnPath + "/" +remotePrefix + vodPlaylistName;
    }

    /**
     * Same folder as the VOD playlist, for the chat.zip that stopSession uploads.
     */
    public String getVODChatPath(){
        return cdnPath + "/" +remotePrefix + chatZipName;
    }
    /**
     * Sum of the #EXTINF durations appended to the VOD playlist so far; prepareLiveSession resets
     * it to 0.
     */
    public double getLiveDuration(){
        return liveDuration;
    }

    /**
     * The heartbeat picks these up on its next tick.
     */
    public void setViewListDataMax(long uvDataMax){
        uvCount = uvDataMax;
    }
    public void setViewListData(long viewDataMax){viewCount = viewDataMax;}

    /**
     * capturing blocks overlapping getCapture requests while one is pending; lastCaptureTime keeps
     * actual captures at least 5000 ms apart.
     */
    private boolean capturing = false;
    private long lastCaptureTime = -1;


    /**
     * Heartbeat that rewrites the connection flag and viewer counts every 5000 ms while running.
     * If the recording service of a screen broadcast has died, it ends the broadcast on the main
     * handler and does not reschedule itself.
     */
    private Handler statusHandler = new Handler()
    {
         // running is cleared by stopSession. A tick that finds it false ends the chain, because
         // only a completed tick schedules the next one.
         public void handleMessage(Message msg)
         {
            if(!running) return;
            if(!cameraCast && !isServiceRunning(context)){
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Toast.makeText(context, context.getString(R.string.screen_service_err), Toast.LENGTH_SHORT).show();
                        }catch (Exception e){}

                        try {
                            setEnd();
                        }catch (Exception e){}
                    }
                });
                return;
            }
            // Only these four children change; the rest of the published LiveInfo stays as
            // startSession wrote it.
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("currentFlag", CommonUtils.getServerTimestamp());
            map.put("connection", "YES");
            map.put("uvCount", uvCount);
            map.put("viewCount", viewCount);
            MainActivity.mFirebaseRef.child(channelKey).updateChildren(map, new Firebase.CompletionListener() {
                @Override
                public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                }
            });
            this.sendEmptyMessageDelayed(0, 5000);
         }
    };


    /**
     * Grabs one frame of the projected screen as a thumbnail, saves it and uploads it. The work
     * runs 300 ms later on handler. capturing stays set until that runnable ends, and a request
     * within 5000 ms of the last capture only shows a toast.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void getCapture(){
        if(capturing) return;
        capturing = true;

        if(handler == null){
            capturing = false;
            return ;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if(lastCaptureTime < System.currentTimeMillis() - 5000) {
                        lastCaptureTime = System.currentTimeMillis();

                        // Portrait 360x640 by default; on a landscape screen the sides swap to
                        // 640x360.
                        int height = 640;
                        int width = 360;

                        if(CommonUtils.getScreenWidth(context)>CommonUtils.getScreenHeight(context)){
                            int temp;
                            temp = height;
                            height = width;
                            width = temp;
                        }

                        // Kept in a field and cleared after the frame is handled; the virtual
                        // display renders the screen into this reader's surface.
                        imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 5);

                        final VirtualDisplay virtualDisplay = mediaProjection.createVirtualDisplay(
                                "test",  // Just a name
                                width,
                                height,
                                1,    // Not sure what density is
                                DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC,
                                imageReader.getSurface(), null, handler);


                        imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                            // The reader may deliver several frames before the display is
                            // released; only the first is saved and uploaded.
                            boolean handled = false;

                            @Override
                            public synchronized void onImageAvailable(ImageReader imageReader) {
                                if (handled) {
                                    return;
                                }
                                handled = true;

                                FileOutputStream fos = null;
                                Bitmap bitmap = null;
                                Image image = null;
                                String imagepath = "";

                                try {

                                    String path  = Environment.getExternalStorageDirectory().toString()+"/plup/screen/";
                                    File dir = new File(path);
                                    if(!dir.exists())
                                    {
                                        dir.mkdirs();
                                    }
                                    // The name is the current time in milliseconds, so each
                                    // capture writes a new file.
                                    imagepath = path+System.currentTimeMillis()+".png";

                                    image = imageReader.acquireLatestImage();
                                    if (image != null) {

                                        Image.Plane[] planes = image.getPlanes();
                                        if (planes[0].getBuffer() == null) {
                                            return;
                                        }
                                        // Create bitmap
                                        int width = image.getWidth();
                                        int height = image.getHeight();
                                        int pixelStride = planes[0].getPixelStride();
                                        int rowStride = planes[0].getRowStride();
                                        // Bytes left at the end of each row after the visible
                                        // pixels. For a 360-pixel row with pixelStride 4 and
                                        // rowStride 1472, this is 1472 - 1440 = 32.
                                        int rowPadding = rowStride - pixelStride * width;


                                        // Create bitmap
                                        byte[] buffer = new byte[width * height * 4];
                                        int pixel = 0;
                                        int offset = 0;
                                        bitmap = Bitmap.createBitmap(context.getResources().getDisplayMetrics(), width, height, Bitmap.Config.ARGB_8888);
                                        ByteBuffer b1 = planes[0].getBuffer();
                                        // Walks the buffer row by row. offset moves pixelStride
                                        // bytes per pixel and rowPadding more at each row end, and
                                        // the R, G, B, A bytes are packed into one ARGB int for
                                        // setPixel.
                                        for (int i = 0; i < height; ++i) {
                                            for (int j = 0; j < width; ++j) {
                                                pixel = 0;
                                                pixel |= (b1.get(offset) & 0xff) << 16;     // R
                                                pixel |= (b1.get(offset + 1) & 0xff) << 8;  // G
                                                pixel |= (b1.get(offset + 2) & 0xff);       // B
                                                pixel |= (b1.get(offset + 3) & 0xff) << 24; // A
                                                bitmap.setPixel(j, i, pixel);
                                                offset += pixelStride;
                                            }
                                            offset += rowPadding;
                                        }

                                        File videoFile = new File(imagepath);
                                        fos = new FileOutputStream(videoFile);
                                        bitmap.compress(Bitmap.CompressFormat.JPEG,100, fos);
                                        image.close();
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    // The finally block releases the stream, bitmap and image on
                                    // every path, including the early return when the plane has no
                                    // buffer.
                                    if (fos != null) {
                                        try {
                                            fos.close();
                                        } catch (IOException ioe) {
                                            ioe.printStackTrace();
                                        }
                                    }
                                    if (bitmap != null) {
                                        bitmap.recycle();
                                    }
                                    if (image != null) {
                                        image.close();
                                    }
                                }

                                // Upload and display teardown run once per capture, after the
                                // frame was processed or failed.
                                try {
                                    if (!TextUtils.isEmpty(imagepath)) {
                                        uploadThumbnail(imagepath);
                                    }
                                    virtualDisplay.release();
                                    ScreenRecorderManager.this.imageReader = null;
                                }catch (Exception e){}
                            }
                        }, handler);
                    }else{
                        // Shown when the previous capture was less than 5000 ms ago; the message
                        // is formatted with "5".
                        Toast.makeText(context, String.format(context.getString(R.string.live_request_notime), "5"), Toast.LENGTH_SHORT).show();
                    }
                }catch (Exception e){}

                // Cleared when the posted runnable ends, whether or not a capture ran; the frame
                // itself is handled later by the listener.
                capturing = false;
            }
        }, 300);
    }

    private UploadScreenshotTask thumbnailUploader;
    private ImageReader imageReader;




    /**
     * Uploads the saved frame with the path, user id, an empty string, the bucket and the start
     * time as task parameters. On success, the Firebase entry, the LiveInfo and ScreenService are
     * pointed at the returned image URL and the local file is deleted. On failure nothing changes
     * and the file stays on disk.
     */
    private synchronized void uploadThumbnail(String path) {
        thumbnailUploader =  new UploadScreenshotTask(context, new UploadScreenshotTask.UploadListener() {
            @Override
            public void onSuccess(UploadScreenshotTask.UploadResult result) {
                if(result == null || TextUtils.isEmpty(result.imgUrl)) return;

                Map<String, Object> map = new HashMap<String, Object>();
                map.put("capturePath", result.imgUrl);
                if(liveInfo!=null) {
                    liveInfo.setCapturePath(result.imgUrl);
                }
                MainActivity.mFirebaseRef.child(channelKey).updateChildren(map, new Firebase.CompletionListener() {
                    @Override
                    public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                        Toast.makeText(context, context.getString(R.string.broadcast_thumbnail_changed_desc), Toast.LENGTH_SHORT).show();
                    }
                });
                ScreenService.ServiceCaptureChange(context, result.imgUrl);
                try {
                    File file = new File(path);
                    if (file.exists()) file.delete();
                }catch (Exception e){}
            }

            @Override
            public void onFail() {}
        });

        thumbnailUploader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                new String[]{
                                        path,
                                        CommonUtils.getAuthUid(context),
                                        "",
                                        bucketName,
                                        String.valueOf(liveInfo.getStartTime()) });
    }

    /**
     * Folder of the recorder's output, ending in a slash; every local playlist and segment path is
     * this folder plus a file name.
     */
    private String localDir;
    /**
     * Bounds both the live playlist window in Addfile and the upload queue in the trimming code;
     * set replaces it from preferences.
     */
    private int tsFileCount = 3; // 설정에서 가져옴.

    /**
     * Built by setupRecorder; startSession starts it, and stopSession and setEnd release it.
     */
    private ScreenRecorder recorder;
    private SessionConfig sessionConfig;


    /**
     * Chooses the output folder and the video size, bitrate, frame rate and segment length, then
     * builds the session config and the recorder for the projection or the camera. Status advances
     * to STATUS_SETTING_OK even when construction throws an IOException.
     */
    private void setupRecorder() {

        File fileLiveDir = new File(context.getExternalFilesDir(null), "live");
        if (!fileLiveDir.exists()) {
            fileLiveDir.mkdir();
        }
        localDir = fileLiveDir.getAbsolutePath() + "/";

        // A rotated broadcast swaps the sides; for example, 720 by 1280 preferences become 1280 by
        // 720.
        int srcWidth = (int) PlupPreferences.getScreenRecorderVideoWidth(context);
        int srcHeight = (int) PlupPreferences.getScreenRecorderVideoHeight(context);
        if(isRotation){
            srcWidth = (int) PlupPreferences.getScreenRecorderVideoHeight(context);
            srcHeight = (int) PlupPreferences.getScreenRecorderVideoWidth(context);
        }
        int screenBitrate = (int) PlupPreferences.getScreenRecorderBitrate(context);
        int screenFrame = (int) PlupPreferences.getScreenRecorderFrame(context);

        // A positive bitrate held by ScreenRecord2Activity overrides the preference.
        if(ScreenRecord2Activity.mScreenBitrate > 0) screenBitrate = ScreenRecord2Activity.mScreenBitrate;
        int tsDuration = PlupPreferences.getTsFileDuration(context);
        // For a camera, its preview size overrides both the preferences and the rotation swap.
        if(cameraCast && camera != null){
            Camera.Size size = camera.getParameters().getPreviewSize();
            srcWidth = size.width;
            srcHeight = size.height;
        }
        // The recorder writes its own HLS playlist at localDir + plup.m3u8; M3u8Generator later
        // copies segment durations from it.
        sessionConfig = SessionConfigFactory.create240pSessionConfigScreen(
                localDir + hlsPlaylistName, srcHeight, srcWidth, screenBitrate, tsDuration);

        try {
            recorder = cameraCast ? new ScreenRecorder(sessionConfig, camera, screenFrame, context)
                    : new ScreenRecorder(sessionConfig, mediaProjection, screenFrame , context);
        } catch (IOException e) {
            e.printStackTrace();
        }

        status = STATUS_SETTING_OK;
        if(callback != null){
            callback.SettingReady();
        }
    }


    /**
     * S3 folder of this broadcast, built in prepareLiveSession from the uid and the start time.
     */
    private String remotePrefix;
    private double liveDuration;
    /**
     * The VOD playlist and chat files share remotePrefix with the segments.
     */
    private String vodPlaylistName = "vod.m3u8";
    private String chatLogName = "chat.log";
    private String chatZipName = "chat.zip";

    /**
     * Full paths of closed segment files, oldest first. The FileObserver thread fills it and the
     * upload thread drains it, hence the synchronized list.
     */
    private List<String> pendingTsFiles;
    private long startTimeMillis;

    /**
     * Built once per manager; holds the live window and writes the VOD playlist.
     */
    private M3u8Generator m3u8Gen;
    /**
     * True from startSession until stopSession; gates the heartbeat and the deletion of leftover
     * segments.
     */
    private boolean running;

    private LiveInfo liveInfo;
    /**
     * Firebase child key, "B:<country>:<uid>" or "P:<country>:<uid>" for a private broadcast; the
     * heartbeat, the thumbnail update and stopSession all write under it.
     */
    private String channelKey;

    /**
     * Prepares state, starts the recorder and the upload thread, then completes the LiveInfo. The
     * Firebase entry is written 4000 ms later, and the heartbeat's first tick comes 500 + 5000 ms
     * after that, about 9500 ms after this call.
     */
    @SuppressLint("NewApi")
    private void startSession() {
        prepareLiveSession();


        try {
            // A recorder still recording from an earlier session is reset to the current config
            // rather than started again; without a config it is stopped.
            if (recorder != null) {
                if (recorder.isRecording()) {
                    if (sessionConfig != null) {
                        recorder.reset(sessionConfig);
                    } else {
                        recorder.stopRecording();
                    }
                } else {
                    recorder.startRecording();
                }
            }
            startTimeMillis = System.currentTimeMillis();
            running = true;
            // prepareLiveSession created this thread just before, since a Thread can be started
            // only once.
            uploadThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(!TextUtils.isEmpty(category)) liveInfo.setCategory(category);

        // Replaces the key built in prepareLiveSession; a private broadcast uses the "P:" prefix
        // with the same country and uid.
        if (isPrivate) {
            liveInfo.setIsPrivate(1);
            channelKey = "P:" + PlupPreferences.getSettingCountry(context) + ":"
                    + CommonUtils.getAuthUid(context);
            liveInfo.setKey(channelKey);
        } else {
            channelKey = "B:" + PlupPreferences.getSettingCountry(context) + ":"
                    + CommonUtils.getAuthUid(context);
            liveInfo.setKey(channelKey);
            liveInfo.setIsPrivate(0);
        }

        if(!TextUtils.isEmpty(title)) liveInfo.setTitle(title);

        liveInfo.setOs("aos");

        // The category preference, when set, wins over the category passed to set.
        try{
            String cate = PlupConfig.PlupPreferences.getCategoryBroadcast(context);
            if(!TextUtils.isEmpty(cate)) liveInfo.setCategory(cate);
        }catch (Exception e){}

        liveInfo.setRotation(0);
        if(isRotation) liveInfo.setRotation(1);

        // The background animation takes every entry of the second map except url, then the url
        // entry of the first map. Each half is skipped when its map is null or empty, and
        // exceptions are swallowed.
        try{
            HashMap<String, String> back02 = MainActivity.mLiveBackground02;
            if(back02 != null && back02.size() > 0){
                try {
                    back02.remove("url");
                }catch (Exception e){}
                liveInfo.setBackground_animation(back02);
            }
        }catch (Exception e){}

        try{
            HashMap<String, String> back01 = MainActivity.mLiveBackground01;
            if(back01 != null && back01.size() > 0){
                HashMap<String, String> background_animation = liveInfo.getBackground_animation();
                Set<String> keys = back01.keySet();
                for (String s : keys) {
                    if("url".equals(s)){
                        String url = back01.get(s);
                        background_animation.put(s, url);
                    }
                }
                liveInfo.setBackground_animation(background_animation);
            }
        }catch (Exception e){}


        // Waits 4000 ms before publishing. For screen broadcasts, the onDisconnect write has the
        // server set connection to NO if the client drops.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(!cameraCast) {
                    MainActivity.mFirebaseRef.child(channelKey).setValue(liveInfo, new Firebase.CompletionListener() {
                        @Override
                        public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                        }
                    });
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("connection", "NO");
                    MainActivity.mFirebaseRef.child(channelKey).onDisconnect().updateChildren(map);
                }
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        statusHandler.sendEmptyMessageDelayed(0, 5000);

                    }
                }, 500);
            }
        }, 4000);
    }

    /**
     * Resets per-session state and fills LiveInfo defaults before recording starts. It must follow
     * setupRecorder, because the generator's constructor reads sessionConfig and localDir. The
     * upload thread is created here but started by startSession.
     */
    private void prepareLiveSession() {
        liveDuration = 0;

        // A watcher from an earlier session is stopped before being restarted on the same folder.
        if (fileObserver != null) {
            fileObserver.stopWatching();
        }

        if (m3u8Gen == null) {
            m3u8Gen = new M3u8Generator(localDir + indexPlaylistName, localDir + vodPlaylistName);
        }

        if (fileObserver == null) {
            // Each file the recorder finishes writing whose name contains ".ts" after its first
            // character is queued by full path; the playlists in the folder do not match.
            fileObserver = new FileObserver(localDir) {
                @Override
                public void onEvent(int eventType, String path) {
                    if (eventType == FileObserver.CLOSE_WRITE) {
                        if (path.indexOf(".ts") > 0) {
                            pendingTsFiles.add(localDir + path);
                            return;
                        }
                    }
                }
            };
        }
        fileObserver.startWatching();

        // A fresh queue for each session; the observer reads the field at each event, so it fills
        // this new list.
        pendingTsFiles = Collections.synchronizedList(new ArrayList<String>());

        // startSession rebuilds this key and uses the private prefix when needed.
        channelKey = "B:" + PlupConfig.PlupPreferences.getSettingCountry(context) + ":"
                + CommonUtils.getAuthUid(context);

        String displayname = CommonUtils.getAuthDiaplayName();

        liveInfo.setKey(channelKey);
        liveInfo.setDisplayName(displayname);
        liveInfo.setTitle("Screen Live");
        liveInfo.setCurrentFlag(CommonUtils.getServerTimestamp());
        liveInfo.setImgPath(MainActivity.mProfileInfo.getImgPath());

        if(TextUtils.isEmpty(capturePath)){
            liveInfo.setCapturePath(PlupConfig.NO_CAPTURE_PICTURE_URL);
        }else{
            liveInfo.setCapturePath(capturePath);
        }
        if(TextUtils.isEmpty(capturePath)){

        }else{
            liveInfo.setSignLink(signLink);
        }

        // The sides are crossed here: LiveInfo width gets the preference height and LiveInfo
        // height the preference width, regardless of isRotation.
        int width = (int)PlupPreferences.getScreenRecorderVideoWidth(context);
        int height = (int)PlupPreferences.getScreenRecorderVideoHeight(context);
        liveInfo.setVideoWidth(height);
        liveInfo.setVideoHeight(width);
        liveInfo.setConnection("YES");
        liveInfo.setUid(CommonUtils.getAuthUid(context));

        try {
            liveInfo.setUserType(MainActivity.mUserInfo.getType());
            liveInfo.setSortType(MainActivity.mUserInfo.getSortType());
        }catch (Exception e){}

        if(MainActivity.mMyLocation != null){
            liveInfo.setLat(MainActivity.mMyLocation.getLatitude());
            liveInfo.setLng(MainActivity.mMyLocation.getLongitude());
        }

        // Example: uid "u1" and start time 1000 give "stream/u1/live/1000/", and the live URL
        // cdnPath + "/stream/u1/live/1000/index.m3u8".
        remotePrefix = "stream/" + liveInfo.getUid() + "/live/" + liveInfo.getStartTime() + "/";
        String url = cdnPath + "/" +remotePrefix + indexPlaylistName ;

        liveInfo.setUrl(url);

        // Deleting an old chat.log keeps a previous session's log out of the zip built in
        // stopSession.
        File chatVod = new File(localDir + chatLogName);
        boolean r = chatVod.delete();

        // threadActive must be true before the thread starts, or its loop would exit at once.
        uploadRunnable = new UploadRunnable();
        uploadThread = new Thread(uploadRunnable);
        threadActive = true;
    }

    /**
     * Tears the session down: it ends the upload loop, stops the recorder, deletes queued
     * segments, closes the VOD playlist, uploads it and the zipped chat log in the background, and
     * removes the Firebase entries. Each part catches its own errors, so the later parts still
     * run.
     */
    private void stopSession() {

        try{
            if(uploadLock!=null) uploadLock.notifyAll();
        }catch (Exception e){}

        try {
            // Clearing threadActive ends the upload loop after its current pass; the references
            // are dropped but the thread is not joined.
            uploadRunnable = null;
            uploadThread = null;
            threadActive = false;

            try{
                if(recorder != null) {
                    recorder.stopRecording();
                    recorder.release();
                }
            }catch (Throwable t){}

            // Segments still queued were never uploaded and are deleted from disk; running ensures
            // this happens once per session.
            if (running) {
                running = false;

                // Iterates over a copy because the observer thread may still add entries.
                for(String str : new ArrayList<>(pendingTsFiles)){
                    File file = new File(str);
                    if(file.delete()){
                        Log.v("fileobserver", str + " - delete.");
                    }
                }

                pendingTsFiles.clear();
            }

            if (m3u8Gen != null) {
                // Ends the VOD playlist before it is uploaded and stops further appends to it.
                m3u8Gen.writeEndList();

                new AsyncTask() {

                    @Override
                    protected Object doInBackground(Object[] objects) {
                        String liveVod = localDir + chatLogName;
                        String liveVodZip = localDir + chatZipName;

                        try {
                            // The chat log is gzipped into chat.zip and uploaded as public-read,
                            // with Cache-Control 86400 (60 * 60 * 24) and type text/plain.
                            CommonUtils.gzipFile(liveVod, liveVodZip);
                            File chatVod = new File(liveVodZip);

                            FileInputStream fis = null;

                            try {
                                fis = new FileInputStream(chatVod);
                                long start = System.currentTimeMillis();
                                ObjectMetadata metadata = new ObjectMetadata();
                                metadata.setContentLength(chatVod.length());
                                metadata.setCacheControl(String.valueOf(60 * 60 * 24));
                                metadata.setContentType("text/plain");

                                PutObjectRequest request = new PutObjectRequest(bucketName, remotePrefix + chatVod.getName(), fis, metadata);
                                request.setCannedAcl(CannedAccessControlList.PublicRead);
                                AmazonS3Client s3Client = AwsHelper.getS3Client(context, bucketName);
                                s3Client.putObject(request);

                            } catch (IOException ie) {
                            } catch (Exception e) {
                            } finally {
                                try {
                                    fis.close();
                                } catch (IOException ie) {
                                    ie.printStackTrace();
                                }
                            }

                        } catch (Exception e) {
                        }

                        // The VOD playlist is uploaded even when the chat upload failed, with the
                        // same cache setting.
                        File vod = new File(localDir + vodPlaylistName);

                        FileInputStream fis = null;

                        try {
                            fis = new FileInputStream(vod);
                            long start = System.currentTimeMillis();
                            ObjectMetadata metadata = new ObjectMetadata();
                            metadata.setContentLength(vod.length());
                            metadata.setCacheControl(String.valueOf(60 * 60 * 24));
                            metadata.setContentType("vnd.apple.mpegURL");

                            PutObjectRequest request = new PutObjectRequest(bucketName, remotePrefix + vod.getName(), fis, metadata);
                            request.setCannedAcl(CannedAccessControlList.PublicRead);
                            AmazonS3Client s3Client = AwsHelper.getS3Client(context, bucketName);
                            s3Client.putObject(request);

                        } catch (IOException ie) {
                        } catch (Exception e) {
                        } finally {
                            try {
                                fis.close();
                            } catch (IOException ie) {
                                ie.printStackTrace();
                            }
                        }

                        return null;
                    }
                }.execute();
            }
        }catch (Throwable t){}

        // Cancelling the onDisconnect writes matters: otherwise a later disconnect would recreate
        // the removed entry holding only connection NO.
        try {
            MainActivity.mFirebaseRef.child(channelKey).removeValue();
            MainActivity.mFirebaseRef.child(channelKey).onDisconnect().cancel();
        }catch (Exception e){}
        try {
            MainActivity.mFbLiveViewerList.child(channelKey).removeValue();
            MainActivity.mFbLiveViewerList.child(channelKey).onDisconnect().cancel();
        }catch (Exception e){}
    }


    /**
     * Both are replaced each session by prepareLiveSession and dropped by stopSession.
     */
    private UploadRunnable uploadRunnable;
    private Thread uploadThread;
    /**
     * Monitor for the sequential mode: the upload thread waits on it for each transfer, and
     * transfer callbacks notify it through trimQueue.
     */
    private Object uploadLock = new Object();


    private FileObserver fileObserver;
    /**
     * Built in resolveBucket for the chosen bucket; used by the sequential mode and uploadFile.
     */
    private TransferUtility transferUtility;
    private List<TransferObserver> transferObservers;
    /**
     * Both come from resolveBucket; cdnPath prefixes every URL this class builds from
     * remotePrefix.
     */
    private String bucketName;
    private String cdnPath;
    private String lastSequence;
    private String liveFileName = "plup_live.mp4";
    /**
     * The recorder's own playlist, read for segment durations; index.m3u8 is the rolling playlist
     * this class publishes.
     */
    private String hlsPlaylistName = "plup.m3u8";
    private String indexPlaylistName = "index.m3u8";
    private String segmentNamePattern = "plup%05d.ts";

    private int maxTsCount = 20;




    /**
     * Read by the upload thread on every pass and cleared by stopSession on another thread, hence
     * volatile.
     */
    volatile boolean threadActive = false;





    /**
     * Drains pendingTsFiles to S3. Preference TsUploadType 1 selects sequential mode, where each
     * segment goes through TransferUtility and the thread waits for its callback; any other value
     * uploads directly with blocking putObject calls.
     */
    class UploadRunnable implements Runnable
    {
        private int failCount = 0;
        private boolean sequentialUpload = false;

        public UploadRunnable() {
            try{
                if(PlupConfig.PlupPreferences.getTsUploadType(ScreenRecorderManager.this.context) == 1) sequentialUpload = true;
            }catch (Exception e){}
        }


        /**
         * In sequential mode the lock is held for the whole run. uploadSegment's wait releases it
         * so transfer callbacks can enter, and trimQueue's notifyAll wakes this thread for the
         * next segment.
         */
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
            if(sequentialUpload){
                synchronized (uploadLock) {
                    while (threadActive) {
                        while (pendingTsFiles.size() > 0) {
                            uploadSegment();
                        }
                    }
                }
            }else {
                // Direct mode takes the oldest segment off the queue before uploading, so a failed
                // upload drops it rather than retrying it.
                while (threadActive) {
                    while (pendingTsFiles.size() > 0) {
                        String tsFilePath = pendingTsFiles.get(0);
                        File tsFile = null;
                        pendingTsFiles.remove(0);
                        boolean tsuploadResult = false;
                        FileInputStream fis = null;
                        try {
                            tsFile = new File(tsFilePath);
                            fis = new FileInputStream(tsFile);
                            ObjectMetadata metadata = new ObjectMetadata();
                            metadata.setContentLength(tsFile.length());
                            metadata.setContentType("video/MP2T");
                            PutObjectRequest request = new PutObjectRequest(bucketName, remotePrefix + tsFile.getName(), fis, metadata);
                            request.setCannedAcl(CannedAccessControlList.PublicRead);

                            long start = System.currentTimeMillis();
                            AmazonS3Client client = AwsHelper.getS3Client(context, bucketName);
                            PutObjectResult result = client.putObject(request);
                            tsuploadResult = (result != null);

                            if(!tsuploadResult) Log.e("FtpUploadRunnalbe", "upload failed." + tsFilePath);

                            // The local segment is deleted once putObject returns, whether or not
                            // it gave a result.
                            if (tsFilePath.indexOf(".ts") > 0) tsFile.delete();

                        } catch (Exception e) {
                            Log.e("FtpUploadRunnalbe", "파일전송에 문제가 생겼습니다. " + e.toString());
                            tsuploadResult = false;
                        } finally {
                            if (fis != null) {
                                try {
                                    fis.close();
                                } catch (IOException e) {
                                    Log.e("FtpUploadRunnalbe", "fis close중에 에러 ..");
                                    e.printStackTrace();
                                }
                            }
                        }

                        // Only a stored segment enters the live window; the index is then
                        // rewritten and uploaded with no-cache, so players fetch the newest list.
                        if(tsuploadResult) {
                            if (!m3u8Gen.Addfile(tsFile.getName())) {
                                Log.e("FtpUploadRunnalbe", "m3u8Gen.Addfile. fail!!!");
                            } else {
                                File m3u8File = new File(localDir + indexPlaylistName);
                                FileInputStream m3u8fis = null;
                                boolean m3u8uploadResult = false;
                                try {
                                    m3u8fis = new FileInputStream(m3u8File);

                                    long start = System.currentTimeMillis();
                                    ObjectMetadata metadata = new ObjectMetadata();
                                    metadata.setCacheControl("no-cache");
                                    metadata.setContentType("vnd.apple.mpegURL");

                                    PutObjectRequest request = new PutObjectRequest(bucketName, remotePrefix + m3u8File.getName(), m3u8fis, metadata);
                                    request.setCannedAcl(CannedAccessControlList.PublicRead);
                                    AmazonS3Client client = AwsHelper.getS3Client(context, bucketName);
                                    PutObjectResult result = client.putObject(request);
                                    m3u8uploadResult = (result != null);
                                } catch (IOException ie) {
                                    m3u8uploadResult = false;
                                } catch (Exception e) {
                                    m3u8uploadResult = false;
                                } finally {
                                    try {
                                        m3u8fis.close();
                                    } catch (IOException ie) {
                                        ie.printStackTrace();
                                    }
                                }

                                if (!m3u8uploadResult)
                                    Log.e("FtpUploadRunnalbe", "m3u8 upload failed." + localDir + indexPlaylistName);
                            }
                        }

                        //업로드 시간이 오래 걸릴 경우 남은 큐파일을 날려 버린다.
                        if (pendingTsFiles.size() >= tsFileCount) {
                            // Keeps at most tsFileCount queued segments by dropping the oldest,
                            // whose files stay on disk. With tsFileCount 3 and 5 queued, 2 are
                            // dropped and failCount rises by 2. Exactly tsFileCount queued drops
                            // nothing and leaves failCount as it is; fewer resets it. Each drop
                            // past a count of 5 posts another end request.
                            int remove_count = pendingTsFiles.size() - tsFileCount;
                            for (int i = 0; i < remove_count; i++) {
                                pendingTsFiles.remove(0);
                                failCount = failCount + 1;
                                if (failCount > 5) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                Toast.makeText(context, context.getString(R.string.screen_service_err), Toast.LENGTH_SHORT).show();
                                            }catch (Exception e){}
                                            try {
                                                setEnd();
                                            }catch (Exception e){}
                                        }
                                    });
                                }
                            }
                        } else {
                            failCount = 0;
                        }
                    }
                    try {
                        // A short pause keeps the outer loop from spinning at full speed while the
                        // queue is empty.
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Starts a TransferUtility upload of the oldest queued segment without removing it, then
         * waits on uploadLock. The listener removes the segment through trimQueue once the
         * transfer completes, fails or errors. It runs only with uploadLock held, which both
         * notifyAll and wait require.
         */
        private void uploadSegment() {
            String firstPath = pendingTsFiles.get(0);

            try {
                firstPath = pendingTsFiles.get(0);
            }catch (Exception e){}

            final String path = firstPath;

            if(TextUtils.isEmpty(path)) return;

            try{
                File file = new File(path);
                ObjectMetadata metadata = new ObjectMetadata();
                metadata.setContentLength(file.length());
                metadata.setContentType("video/MP2T");

                long start = System.currentTimeMillis();
                final TransferObserver transferObserver = transferUtility.upload(
                        bucketName,
                        remotePrefix + file.getName(),
                        file, metadata, CannedAccessControlList.PublicRead);

                // On completion, the segment joins the live window and the index is uploaded as a
                // second transfer whose result is ignored. The local file is then deleted and the
                // queue advanced. The listener can take uploadLock only while the upload thread
                // waits.
                transferObserver.setTransferListener(new TransferListener() {
                    @Override
                    public void onStateChanged(int i, TransferState transferState) {
                        try {
                            if (transferState == TransferState.COMPLETED) {
                                synchronized (uploadLock) {
                                    if (m3u8Gen.Addfile(file.getName())) {
                                        File m3u8File = new File(localDir + indexPlaylistName);
                                        try {

                                            long start = System.currentTimeMillis();
                                            ObjectMetadata metadata = new ObjectMetadata();
                                            metadata.setCacheControl("no-cache");
                                            metadata.setContentType("vnd.apple.mpegURL");

                                            final TransferObserver transferObserver = transferUtility.upload(
                                                    bucketName,
                                                    remotePrefix + m3u8File.getName(),
                                                    m3u8File, metadata, CannedAccessControlList.PublicRead);

                                            transferObserver.setTransferListener(new TransferListener() {
                                                @Override
                                                public void onStateChanged(int i, TransferState transferState) {
                                                    if (transferState == TransferState.COMPLETED) {

                                                    }
                                                }

                                                @Override
                                                public void onProgressChanged(int i, long l, long l1) {

                                                }

                                                @Override
                                                public void onError(int i, Exception e) {
                                                }
                                            });

                                        } catch (Exception e) {
                                        }
                                    }

                                    if (path.indexOf(".ts") > 0) file.delete();
                                    trimQueue();
                                }
                            } else if (transferState != TransferState.IN_PROGRESS) {
                                // A state other than COMPLETED or IN_PROGRESS also advances the
                                // queue, so one bad transfer does not stall it.
                                synchronized (uploadLock) {
                                    trimQueue();
                                }
                            }
                        } catch (Exception e) {
                            synchronized (uploadLock) {
                                trimQueue();
                            }
                        }
                    }

                    @Override
                    public void onProgressChanged(int i, long l, long l1) {
                    }

                    @Override
                    public void onError(int i, Exception e) {
                        if (path.indexOf(".ts") > 0) file.delete();

                        synchronized (uploadLock) {
                            trimQueue();
                        }
                    }
                });
                // Wakes any waiter, then releases the lock until a callback's trimQueue notifies.
                uploadLock.notifyAll();
                uploadLock.wait();
            }catch (Exception e){
                // If starting the transfer throws, the segment is dropped at once.
                trimQueue();
            }
        }
        /**
         * Removes the finished head segment, applies the same queue limit and failCount rule as
         * the direct mode, then wakes the waiting upload thread. On an empty queue the first
         * remove throws, and that is ignored.
         */
        private void trimQueue(){

            try {
                pendingTsFiles.remove(0);
            }catch (Exception e){}

            //업로드 시간이 오래 걸릴 경우 남은 큐파일을 날려 버린다.
            if (pendingTsFiles.size() >= tsFileCount) {
                int remove_count = pendingTsFiles.size() - tsFileCount;
                for (int i = 0; i < remove_count; i++) {
                    pendingTsFiles.remove(0);
                    failCount++;
                    if (failCount > 5) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Toast.makeText(context, context.getString(R.string.screen_service_err), Toast.LENGTH_SHORT).show();
                                }catch (Exception e){}
                                try {
                                    setEnd();
                                }catch (Exception e){}
                            }
                        });
                    }
                }
            } else {
                failCount = 0;
            }

            if(uploadLock!=null) uploadLock.notifyAll();

        }

    }

    /**
     * Keeps two playlists in localDir. index.m3u8 is rewritten in full with the last tsFileCount
     * segments each time one is added. vod.m3u8 gets every added segment appended until
     * writeEndList closes it. Segment durations are copied from the recorder's own playlist.
     */
    class M3u8Generator
    {

        private BufferedWriter m3u8Writer = null;
        /**
         * Live window, oldest first; its first entry gives the media sequence number.
         */
        private List<String> segmentList = null;
        private String m3u8Path = "";
        /**
         * Reopened in append mode for each VOD write and closed again.
         */
        private BufferedWriter writer;
        private String vodM3u8Path = "";
        /**
         * True from the header until writeEndList; Addfile appends to the VOD playlist only while
         * it is set.
         */
        private boolean vodMode = false;

        /**
         * Writes the VOD header at once, so sessionConfig must already exist.
         */
        public M3u8Generator(String m3u8Path, String vodM3u8Path)
        {
            this.m3u8Path = m3u8Path;
            this.vodM3u8Path = vodM3u8Path;
            writeM3u8Header();

            segmentList = new ArrayList<String>();
            segmentList.clear();
        }

        /**
         * Strips the extension and returns the first run of digits, leading zeros kept:
         * "plup00012.ts" gives "00012". A name with no dot or no digit throws.
         */
        private String extractSequenceNumber(String filename)
        {
            String sTarget = "";
            sTarget = filename.substring(0, filename.lastIndexOf('.'));
            Pattern p = Pattern.compile("\\d+");

            Matcher m = p.matcher(sTarget);
            m.find();
            return m.group();
        }

        /**
         * Deletes and rewrites the live playlist from segmentList, each segment preceded by its
         * #EXTINF line from the recorder's playlist. If one is missing, the file is closed holding
         * only part of the list and false is returned, so the index is not uploaded.
         */
        private boolean writeM3u8(String sequence)
        {
            File file = new File(m3u8Path);
            if (file.delete()) {
                Log.v("M3U8Generater", m3u8Path + " - delete.");
            }

            try
            {
                m3u8Writer = new BufferedWriter(new FileWriter(m3u8Path));
            }catch (IOException e) {
                e.printStackTrace();
                return false;
            }

            try
            {
                m3u8Writer.write("#EXTM3U");
                m3u8Writer.newLine();
                m3u8Writer.write("#EXT-X-VERSION:3");
                m3u8Writer.newLine();
                // The target duration is the whole number the recorder's own playlist gives: the
                // segment length plus one second.
                m3u8Writer.write( String.format("#EXT-X-TARGETDURATION:%d", sessionConfig.getHlsSegmentDuration() + 1));
                m3u8Writer.newLine();
                // The sequence is the digit string of the window's first segment, so it rises by
                // one each time the window slides.
                m3u8Writer.write( String.format("#EXT-X-MEDIA-SEQUENCE:%s", sequence ) );
                m3u8Writer.newLine();
                for ( int i = 0;i < segmentList.size() ; i++)
                {
                    // find duration
                    String sDuration = findDuration( localDir + hlsPlaylistName, segmentList.get(i));
                    if(sDuration == ""){
                        m3u8Writer.close();
                        return false;
                    }
                    m3u8Writer.write(sDuration);
                    m3u8Writer.newLine();
                    m3u8Writer.write(segmentList.get(i));
                    m3u8Writer.newLine();

                }
                m3u8Writer.close();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

            return true;
        }

        /**
         * Returns the line just before the first line that equals the segment name, ignoring case.
         * With "#EXTINF:2.000," above "plup00012.ts" it returns "#EXTINF:2.000,". A missing file
         * or name gives the empty string.
         */
        private String findDuration( String affmpegM3u8path, String aTSFilename)
        {
            String sDuration = "";
            BufferedReader in = null;
            try {
                in = new BufferedReader(new FileReader(affmpegM3u8path));
                String s, oldline = "";
                try {
                    while((s = in.readLine())!=null)
                    {
                        if(aTSFilename.equalsIgnoreCase(s))
                        {
                            sDuration = oldline;
                            break;
                        }
                        oldline = s;
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }


            return sDuration;
        }

        /**
         * Slides the window to at most tsFileCount names; with tsFileCount 3 and [a, b, c], adding
         * d leaves [b, c, d]. It records lastSequence without leading zeros ("00012" becomes
         * "12"), appends to the VOD playlist while it is open, and returns the result of rewriting
         * the live playlist.
         */
        public boolean Addfile(String tsFilename)
        {
            if ( segmentList.size() >= tsFileCount )
            {
                while ( segmentList.size() >= tsFileCount)
                    segmentList.remove(0);
            }
            segmentList.add(tsFilename);
            String sSequence  = extractSequenceNumber(segmentList.get(0));
            lastSequence = String.valueOf(Integer.parseInt(extractSequenceNumber(tsFilename)));
            if(vodMode)
            {
                appendSegment(tsFilename);
            }

            return writeM3u8(sSequence);
        }

        /**
         * Starts a new VOD playlist and opens it for appends. Its target duration is the segment
         * length plus one second, as in the live playlist.
         */
        private void writeM3u8Header() {
            try {
                // Set before the file is touched, so appends are enabled even if writing the
                // header fails.
                vodMode = true;
                File file = new File(vodM3u8Path);
                if (file.delete()) {
                    Log.v("M3U8Generater", vodM3u8Path + " - delete.");
                }
                writer = new BufferedWriter(new FileWriter(vodM3u8Path));
                writer.write("#EXTM3U");
                writer.newLine();
                writer.write("#EXT-X-VERSION:3");
                writer.newLine();
                writer.write(String.format("#EXT-X-TARGETDURATION:%d", sessionConfig.getHlsSegmentDuration() + 1));
                writer.newLine();
                writer.write(String.format("#EXT-X-MEDIA-SEQUENCE:%s", String.valueOf(0)));
                writer.newLine();
                writer.close();
            }catch (Exception e){}
        }
        /**
         * Appends #EXT-X-ENDLIST and turns off vodMode, so later Addfile calls touch only the live
         * playlist.
         */
        private void writeEndList() {
            try {
                vodMode = false;
                writer = new BufferedWriter(new FileWriter(vodM3u8Path, true));
                writer.write("#EXT-X-ENDLIST");
                writer.newLine();
                writer.close();
            }catch (Exception e){}
        }

        /**
         * Appends one #EXTINF line and the segment name, and adds the duration to liveDuration by
         * parsing from character 8 up to the last character: "#EXTINF:2.5," gives 2.5. A segment
         * without a duration line is not appended and false is returned.
         */
        private boolean appendSegment(String filename) {
            try {
                writer = new BufferedWriter(new FileWriter(vodM3u8Path, true));
                String sDuration = findDuration( localDir + hlsPlaylistName, filename);
                if(!TextUtils.isEmpty(sDuration)){
                    try {
                        liveDuration = liveDuration + Double.parseDouble(sDuration.substring(8, sDuration.length() - 1));
                    }catch (Exception e){}
                    writer.write(sDuration);
                    writer.newLine();
                    writer.write(filename);
                    writer.newLine();
                    writer.close();
                    return true;
                }
                writer.close();
            } catch (IOException e) {
                return false;
            }
            return false;
        }
    }



    private String ftpHost = "203.0.113.10"; // Hostname or IP address of server
    private int ftpPort = 21; // FTP port number. Default ist 21
    private String ftpUser = "ftpclient"; // Username for connecting to server
    private String ftpPassword = "YOUR_FTP_PASSWORD"; // Password for authenticating at server
    private String charsetName = "UTF-8";
    private String remoteRoot = "/Data/plup_service";




    /**
     * Makes one S3 key public-read in the background, the key being the first parameter;
     * uploadFile starts its transfers without an ACL.
     */
    private class PublicAclTask extends AsyncTask {
        @Override
        protected Void doInBackground(Object[] params) {
            String[] param = (String[]) params;
            String key = param[0];
            AmazonS3Client s3Client = AwsHelper.getS3Client(context, bucketName);
            s3Client.setObjectAcl(bucketName, key, CannedAccessControlList.PublicRead);
            return null;
        }
    }




    /**
     * Handles completion for transfers started by uploadFile or resumed by syncUploadTransfers. A
     * finished segment is added to the live window, the rewritten index goes through uploadFile
     * and the segment is made public. A finished transfer with no recorded segment path is treated
     * as the index and made public.
     */
    private class UploadStateListener implements TransferListener {
        private UploadStateListener() {
        }

        public void onError(int id, Exception e) {
        }

        public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
        }

        public void onStateChanged(int id, TransferState newState) {
            if (newState == TransferState.COMPLETED) {
                String filepath = filePathsByTransferId.get(id);
                if (filepath != null) {
                    File file = new File(filepath);
                    if (m3u8Gen.Addfile(file.getName())) {
                        File m3u8File = new File(localDir + indexPlaylistName);
                        uploadFile(m3u8File.getAbsolutePath());
                    }

                    new PublicAclTask().executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, new String[]{remotePrefix + file.getName()});
                } else {

                    File m3u8File = new File(localDir + indexPlaylistName);
                    new PublicAclTask().executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, new String[]{remotePrefix + m3u8File.getName()});
                }
            }
        }
    }

    /**
     * Maps a transfer id to its local segment path; uploadFile fills it only for .ts uploads.
     */
    private HashMap<Integer, String> filePathsByTransferId = new HashMap<Integer, String>();


    /**
     * Reattaches UploadStateListener to upload transfers that TransferUtility still reports as
     * unfinished. It also reads the general segment count, which set later replaces.
     */
    private void syncUploadTransfers() {
        tsFileCount = PlupPreferences.getTsFileCount(context);
        transferObservers = transferUtility.getTransfersWithType(TransferType.UPLOAD);
        for (TransferObserver observer : transferObservers) {
            AwsHelper.fillMap(new HashMap<String, Object>(), observer, false);
            if (!TransferState.COMPLETED.equals(observer.getState())
                    && !TransferState.FAILED.equals(observer.getState())
                    && !TransferState.CANCELED.equals(observer.getState())) {
                observer.setTransferListener(new UploadStateListener());
            }
        }
    }

    /**
     * Starts a plain upload under remotePrefix and remembers a .ts path by transfer id, so
     * UploadStateListener can tell segments from the index. A null path does nothing.
     */
    private void uploadFile(String filePath) {
        if (filePath != null) {
            File file = new File(filePath);
            final TransferObserver observer = transferUtility.upload(bucketName,
                    remotePrefix + file.getName(), file);

            if (filePath.endsWith(".ts")) {
                filePathsByTransferId.put(observer.getId(), filePath);
            }

            transferObservers.add(observer);
            AwsHelper.fillMap(new HashMap<String, Object>(), observer, false);

            observer.setTransferListener(new UploadStateListener());
        }
    }




    /**
     * Picks the storage bucket and CDN from the CNAME target of host. The part of the first label
     * after "check" is passed to the bucket format; for example, "xcheckkr.example" gives "kr".
     * The CDN path is the bucket's address under the S3 setting, as for the other uploads. If the
     * label has no "check", bucketName and cdnPath keep their earlier values. Any failure is
     * swallowed, so status stays STATUS_END_OK and BucketReady never fires.
     */
    private void resolveBucket(final String host, final String type) {
        AsyncTask task = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                try{
                    Lookup lookup = new Lookup(host, Type.CNAME);
                    Record[] record = lookup.run();

                    if (record == null || record.length == 0) {
                        throw new IllegalArgumentException(String.format("해당 호스트에서 레코드를 찾을 수 없습니다 host: [%s]", host));
                    }
                    // Only the first record is used; the first label of its target is searched for
                    // "check".
                    CNAMERecord c = (CNAMERecord) record[0];
                    String server = c.getTarget().toString().split("\\.")[0];
                    if(server != null){
                        int idx = server.indexOf("check");
                        if(idx != -1){
                            server = server.substring(idx + 5);
                            bucketName = String.format(PlupConfig.PLUP_BUCKET_NAME, server);
                            cdnPath = AwsHelper.S3_ENDPOINT + "/" + bucketName;
                        }
                    }

                    // The transfer utility is built for whatever bucketName holds after the
                    // lookup.
                    transferUtility = AwsHelper.getTransferUtility(context, bucketName);
                    syncUploadTransfers();

                    // Set on the AsyncTask's background thread; callers on other threads learn of
                    // it through BucketReady.
                    status = STATUS_BUCKET_OK;
                    if(callback != null){
                        callback.BucketReady(bucketName, liveInfo.getStartTime());
                    }

                }catch (Exception e){
                }
                return null;
            }
        };
        task.execute();
    }



    /**
     * Looks through up to 200 running services for ScreenService by class name. Any exception
     * yields false, which the heartbeat treats as a stopped service and ends the broadcast.
     */
    private boolean isServiceRunning(Context context){
        boolean isRunning = false;
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningServiceInfo> runningServices = manager.getRunningServices(200);
            for (ActivityManager.RunningServiceInfo runningTaskInfo : runningServices) {
                if (runningTaskInfo.service.getClassName().equals(ScreenService.serviceName)) {
                    isRunning = true;
                    break;
                }
            }
        }catch (Exception e){}
        return isRunning;
    }

}
