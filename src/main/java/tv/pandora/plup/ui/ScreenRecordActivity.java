/*
 * Captures the device screen with MediaProjection into HLS segments in a local directory and
 * streams them live. A FileObserver queues each finished .ts file into a synchronized list, and a
 * background UploadRunnable drains that list to S3, rewrites a short playlist through M3u8Writer
 * and uploads it too. Firebase gets a live entry, a keep-alive update every five seconds and an
 * on-disconnect marker. Calls must follow this order: the DNS lookup fills the bucket names and
 * reveals the record button, then a thumbnail image must upload successfully before screen capture
 * can be requested.
 */
package tv.pandora.plup.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.PutObjectResult;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xbill.DNS.CNAMERecord;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;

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
import tv.pandora.plup.service.ScreenService;

/**
 * The activity is its own click listener, used only by the record button, which toggles between
 * starting capture and tearing it down.
 */
public class ScreenRecordActivity extends ActionBarActivity implements View.OnClickListener {
    Context context;
    private Button recordButton;
    private MediaProjectionManager projectionManager;
    private ScreenRecorder recorder;


    /**
     * Absolute paths of closed .ts files, added by the FileObserver thread and removed by the
     * upload thread. prepareRecording replaces the list each session, and every compound
     * check-then-remove step locks on the list itself.
     */
    private List<String> segmentFiles;

    /**
     * The encoder writes its own playlist under the first name; it is only read, to copy segment
     * durations. The second name is the trimmed playlist that is rewritten and uploaded.
     */
    private String ffmpegPlaylistName = "plup.m3u8";
    private String playlistName = "index.m3u8";
    private String segmentNameFormat = "plup%05d.ts";
    private String liveDir;

    private FileObserver segmentObserver;

    private int segmentBufferSize = 20;
    /**
     * Caps both the number of queued segments the upload thread keeps and the number of entries in
     * the uploaded playlist.
     */
    private int segmentKeepCount = 3;

    private String ftpHost = "203.0.113.10";
    private int ftpPort = 21;
    private String ftpUser = "ftp_account";
    private String ftpPassword = "YOUR_FTP_PASSWORD";
    private String charset = "UTF-8";
    private String serviceDir = "/Data/plup_service";

    private Thread uploadThread;

    private UploadRunnable uploadRunnable;
    /**
     * Volatile because the UI thread clears it in stopRecording while the upload thread reads it
     * as its loop condition.
     */
    volatile boolean uploading = false;
    private LiveInfo liveInfo;
    private DisplayImageOptions imageOptions;
    private String channelKey;
    private long recordStartTime;
    private boolean recording;
    /**
     * Created once, on the first prepareRecording, so its segment window carries over when
     * recording restarts in the same activity.
     */
    private M3u8Writer m3u8Generator = null;

    private Handler handler = new Handler();


    ImageView thumbView;
    CheckBox privateCheck;
    EditText titleInput;
    UploadScreenshotTask imageUploader;
    private String pendingImagePath = "";
    tv.pandora.plup.Prograss.LoadingDialog progressDialog;
    /**
     * Set only by a successful thumbnail upload; onClick refuses to request screen capture until
     * it is true.
     */
    boolean imageRegistered = false;
    /**
     * Filled by resolveBucketNames; the record button becomes visible only once both this and
     * cdnName are non-empty.
     */
    private String bucketName;
    private String cdnName;
    /**
     * S3 key prefix shared by segments and the playlist, built in prepareRecording from the uid
     * and start time.
     */
    private String streamPath;
    private SessionConfig sessionConfig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.screen_record_ui);
        context = this;


        // finish() only schedules the activity to close, so the rest of onCreate still runs in
        // this call.
        startActivity(new Intent(this, ScreenRecord2Activity.class));
        finish();
        // MediaProjection needs API 21, so older devices get a toast and the activity closes.
        if (Build.VERSION.SDK_INT < 21) {
            Toast.makeText(this, getString(R.string.android_lollipop_ver), Toast.LENGTH_SHORT).show();
            finish();
        } else {

            liveInfo = new LiveInfo();
            progressDialog = new tv.pandora.plup.Prograss.LoadingDialog(this);
            progressDialog.setMessage(getString(R.string.prograss_img_upload));
            imageOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .displayer(new FadeInBitmapDisplayer(500, true, true, false))
                    .build();

            thumbView = (ImageView) findViewById(R.id.iv_thum);

            thumbView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chooseProfileImage();
                }
            });

            // The trailing slash on liveDir matters because file names are appended to it directly
            // everywhere else.
            File file = new File(context.getExternalFilesDir(null), "live");
            if (!file.exists()) file.mkdir();
            liveDir = file.getAbsolutePath() + "/";

            privateCheck = (CheckBox) findViewById(R.id.cb_private);
            titleInput = (EditText) findViewById(R.id.et_title);

            recordButton = (Button) findViewById(R.id.button);
            recordButton.setOnClickListener(this);
            // Hidden here and shown by resolveBucketNames only after the bucket and CDN names are
            // known, so recording cannot start without an upload target.
            recordButton.setVisibility(View.GONE);

            projectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);

            resolveBucketNames(PlupConfig.CHECK_DNS_URL, "cname");

        }
    }


    /**
     * Runs a DNS lookup off the UI thread. It takes the first label of the first CNAME target,
     * keeps the text after "check", and formats that into the bucket and CDN names. For example, a
     * target label "xxcheckkr" gives "kr". The dnsType argument is not read.
     */
    private void resolveBucketNames(final String host, String dnsType) {
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {

                try {
                    // Record type 5 is the DNS CNAME type.
                    Lookup lookup = new Lookup(host, 5);

                    Record[] records = lookup.run();
                    // This exception and every other failure in the block fall into the empty
                    // catch, so the button simply stays hidden.
                    if (records == null || records.length == 0) {
                        throw new IllegalArgumentException(String.format("해당 호스트에서 레코드를 찾을 수 없습니다 host: [%s]", host));
                    }

                    // The cast assumes the first answer is a CNAME; any other type throws and is
                    // swallowed like the failures above.
                    CNAMERecord record = (CNAMERecord) records[0];

                    String dns = record.getTarget().toString().split("\\.")[0];

                    if (dns != null) {
                        int index = dns.indexOf("check");
                        if (index != -1) {
                            // Adding 5 skips the length of "check" itself: in "xxcheckkr" the
                            // index is 2, so substring(7) yields "kr".
                            dns = dns.substring(index + 5);
                            bucketName = String.format(PlupConfig.PLUP_BUCKET_NAME, dns);
                            cdnName = String.format(PlupConfig.PLUP_CDN_NAME, dns);

                        }

                    }
                    // View changes must happen on the UI thread, and this code runs in the
                    // AsyncTask's worker thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!TextUtils.isEmpty(bucketName) && !TextUtils.isEmpty(cdnName)) {
                                if (recordButton != null)
                                    recordButton.setVisibility(View.VISIBLE);
                            }


                        }
                    });

                } catch (Exception ex) {
                }

                return null;
            }
        }.execute();

    }


    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onClick(View v) {
        // With a recorder present, the click means stop: upload and Firebase state are torn down
        // first, then the recorder is released and cleared so the next click takes the start
        // branch.
        if (recorder != null) {
            stopRecording(true);
            try {
                if (recorder != null) {
                    recorder.release();
                }
            } catch (Throwable ex) {

            }
            try {
                recorder = null;
            } catch (Throwable ex) {
            }
            try {
                recordButton.setText("Restart recorder");
            } catch (Throwable ex) {
            }
        } else {
            if (imageRegistered) {
                Intent captureIntent = projectionManager.createScreenCaptureIntent();
                // Request code 1111 is handled in onActivityResult, which builds the recorder from
                // the granted projection.
                startActivityForResult(captureIntent, 1111);
            }else {
                Toast.makeText(context, "간판이미지 등록해야함", Toast.LENGTH_SHORT).show();
            }
        }
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Dispatches on request code: 1111 is screen capture, 2211 the camera, 2212 the gallery
        // and 2213 the crop screen.
        if (1111 == requestCode) {
            MediaProjection mediaProjection = projectionManager.getMediaProjection(resultCode, data);
            if (mediaProjection == null) {
                Log.e("@@", "media projection is null");
                return;
            }



            // Height is capped at 640 and width follows the screen's aspect ratio. On a 1080x1920
            // screen the ratio is 0.5625, so this gives 640 high and 360 wide; a screen only 480
            // high uses 480.
            int height = 640;

            if (CommonUtils.getScreenHeight(this) < height) {
                height = CommonUtils.getScreenHeight(this);
            }

            float ratio = (float) CommonUtils.getScreenWidth(this) / (float) CommonUtils.getScreenHeight(this);
            int width = (int) ((int) height * ratio);


            // The segment duration from preferences also feeds the playlist's target duration in
            // M3u8Writer.writePlaylist.
            int duration = PlupConfig.PlupPreferences.getTsFileDuration(this);
            // The encoder writes its playlist and segments straight into liveDir, where
            // segmentObserver picks them up.
            sessionConfig = SessionConfigFactory.create240pSessionConfig(liveDir + ffmpegPlaylistName, height, width, (120000L), duration);
            sessionConfig.setConvertVerticalVideo(true); // 세로 동영상 플래그


            // The service is started before recording and ended in stopRecording and onDestroy.
            ScreenService.ServiceStart(this);

            try {
                recorder = new ScreenRecorder(sessionConfig, mediaProjection, 10, context);
                startRecording();
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            recordButton.setText("Stop Recorder");
            Toast.makeText(this, "Screen recorder is running...", Toast.LENGTH_SHORT).show();
            // One second after capture starts, the home screen is brought up so other apps are
            // recorded; this activity stays alive underneath.
            handler.postDelayed(new Runnable() {
                public void run() {
                    Intent startMain = new Intent(Intent.ACTION_MAIN);
                    startMain.addCategory(Intent.CATEGORY_HOME);
                    startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(startMain);
                }
            }, 1000);

        } else if (requestCode == 2211) {       // 카메라 선택
            // The camera wrote to pendingImagePath, set in chooseProfileImage; a blank path or a
            // missing file means nothing was captured, so the path is reset.
            if (resultCode == Activity.RESULT_OK) {

                File f2 = new File(pendingImagePath);
                if ("".equals(pendingImagePath.trim()) || f2 == null || !f2.exists()) {
                    pendingImagePath = "";
                } else {
                    try {
                        cropImage(pendingImagePath);
                    } catch (Exception ex) {
                    }
                }

            } else if (resultCode == Activity.RESULT_CANCELED) {
                pendingImagePath = "";
            }


        } else if (requestCode == 2212) {           // 갤러리 선택
            if (resultCode == Activity.RESULT_OK) {
                try {
                    String[] projection = {MediaStore.Images.Media.DATA};
                    // Resolves the picked content URI to a file path through the DATA column, then
                    // copies the file into the profile directory under a timestamp name so that
                    // cropping works on a private copy.
                    Cursor cursor = managedQuery(data.getData(), projection, null, null, null);
                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    cursor.moveToFirst();
                    String uploadFile = cursor.getString(column_index);


                    File f = PlupConfig.PlupPreferences.getProfileFile(this);
                    String filepath = f.getAbsolutePath() + "/" + Calendar.getInstance().getTimeInMillis() + ".jpg";

                    File src = new File(uploadFile);
                    File dst = new File(filepath);
                    copy(src, dst);

                    cropImage(filepath);
                } catch (Exception ex) {
                }
            }

        } else if (requestCode == 2213) {     // 이미지 크롭 인텐트
            // Handles the crop result: re-encodes the image as JPEG with quality chosen by size,
            // then uploads it. Both sides must exceed the limit: 300x250 gives 80, 150x150 gives
            // 90, and 100x300 stays at 100.
            if (data != null) {
                try {
                    String path = data.getStringExtra("image-path");

                    if (path != null && !"".equals(path)) {
                        Bitmap mOriginal = ImageCropActivity.decodeFile(path);
                        Bitmap mBit = mOriginal;
                        int qual = 100;
                        if (mOriginal.getWidth() > 200 && mOriginal.getHeight() > 200) {
                            qual = 80;
                        } else if (mOriginal.getWidth() > 100 && mOriginal.getHeight() > 100) {
                            qual = 90;
                        }
                        File f = PlupConfig.PlupPreferences.getProfileFile(this);
                        String filepath = f.getAbsolutePath() + "/" + Calendar.getInstance().getTimeInMillis() + ".jpg";
                        // When the cropped file already lives in the profile directory it is
                        // overwritten in place instead of getting a new timestamped name.
                        if (path.contains(f.getAbsolutePath())) {
                            filepath = path;
                        }

                        File file = new File(filepath);
                        try {
                            FileOutputStream filestream = new FileOutputStream(file);
                            mBit.compress(Bitmap.CompressFormat.JPEG, qual, filestream);
                            mBit.recycle();
                            mOriginal.recycle();
                        } catch (Throwable ex2) {
                            ex2.printStackTrace();
                        }
                        // A successful upload sets the capture path and imageRegistered in
                        // uploadProfileImage's listener.
                        uploadProfileImage(file.getAbsolutePath(), "");

                    }
                } catch (Throwable e) {

                }
            }
            // Cleared after every crop result, whether or not an image came back.
            pendingImagePath = "";
        }

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The same teardown as the stop branch of onClick, then the service is ended and a running
        // thumbnail upload is cancelled so its listener does not touch this destroyed activity.
        if (recorder != null) {
            stopRecording(true);
            try {
                if (recorder != null) {
                    recorder.release();
                }
            } catch (Throwable ex) {

            }
            try {
                recorder = null;
            } catch (Throwable ex) {
            }
        }
        ScreenService.ServiceEnd(this);


        if (imageUploader != null && imageUploader.getStatus() == AsyncTask.Status.RUNNING) {
            imageUploader.cancel(true);
        }


    }

    /**
     * Prepares a session: restarts the directory watcher, makes a fresh segment queue, fills
     * liveInfo, derives streamPath and the playback URL, and creates the upload thread without
     * starting it. startRecording must call this first because it starts that thread.
     */
    private void prepareRecording() {
        if (segmentObserver != null) {
            segmentObserver.stopWatching();
        }
        if (m3u8Generator == null) {
            m3u8Generator = new M3u8Writer(liveDir + playlistName);
        }

        if (segmentObserver == null) {
            segmentObserver = new FileObserver(liveDir) {
                public void onEvent(int event, String path) {

                    // a segment file that has been fully written is queued for upload
                    if (event == FileObserver.CLOSE_WRITE) {
                        // Only names containing ".ts" past the first character are queued, so the
                        // playlist files the encoder writes in the same directory are ignored.
                        int index = path.indexOf(".ts");
                        if (index > 0) {
                            segmentFiles.add(liveDir + path);
                        }

                    }

                }
            };
        }
        segmentObserver.startWatching();

        // The observer callback reads this field on each event, so segments written after the swap
        // go into the new list.
        segmentFiles = Collections.synchronizedList(new ArrayList<String>());



        // Default public key; startRecording rebuilds it with "P:" when the private box is
        // checked, before the delayed Firebase write uses it.
        channelKey = "B:" + PlupPreferences.getSettingCountry(this) + ":" + CommonUtils.getAuthUid(this);


        String displayname = CommonUtils.getAuthDiaplayName();
        liveInfo.setKey(channelKey);
        liveInfo.setDisplayName(displayname);
        liveInfo.setTitle("시험방송 Test");
        liveInfo.setCurrentFlag(CommonUtils.getServerTimestamp());
        // Start time is the server timestamp plus 3000 ms; it also forms part of streamPath below.
        liveInfo.setStartTime(CommonUtils.getServerTimestamp() + 3000);
        liveInfo.setImgPath(MainActivity.mProfileInfo.getImgPath());
        if (TextUtils.isEmpty(liveInfo.getCapturePath()))
            liveInfo.setCapturePath(PlupConfig.NO_CAPTURE_PICTURE_URL);
        liveInfo.setVideoWidth(640);
        liveInfo.setVideoHeight(480);
        liveInfo.setConnection("YES");
        liveInfo.setUid(CommonUtils.getAuthUid(this));
        try {
            liveInfo.setUserType(MainActivity.mUserInfo.getType());
            liveInfo.setSortType(MainActivity.mUserInfo.getSortType());
        } catch (Exception e) {
        }
        if (MainActivity.mMyLocation != null) {
            liveInfo.setLat(MainActivity.mMyLocation.getLatitude());
            liveInfo.setLng(MainActivity.mMyLocation.getLongitude());
        }


        // With uid "u1" and start time 1000, streamPath is "stream/u1/live/1000/" and the URL is
        // cdnName + "/stream/u1/live/1000/index.m3u8".
        streamPath = "stream/" + liveInfo.getUid() + "/live/" + liveInfo.getStartTime() + "/";
        String url = cdnName + "/" + streamPath + playlistName;
        liveInfo.setUrl(url);


        uploadRunnable = new UploadRunnable();
        uploadThread = new Thread(uploadRunnable);
        // Set before the thread starts so its outer loop runs; stopRecording clears it to end the
        // loop.
        uploading = true;
    }


    @SuppressLint("NewApi")
    public void startRecording() {
        // Must come first: it creates the segment list, the playlist writer and the new upload
        // thread used below.
        prepareRecording();

        try {
            if (recorder != null) {
                if (recorder.isRecording()) {
                    if (sessionConfig != null) {

                        // A recorder that is already running is reset with the current session
                        // config instead of being started a second time.
                        recorder.reset(sessionConfig);
                    } else {
                        recorder.stopRecording();
                    }
                } else {
                    recorder.startRecording();
                }
            }
            recordStartTime = System.currentTimeMillis();
            recording = true;
            // A Thread can be started only once, which is why prepareRecording builds a new one
            // for each session.
            uploadThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Privacy and title are applied here, after prepareRecording, and are still in time
        // because the Firebase write below is delayed by four seconds.
        if (privateCheck.isChecked()) {
            liveInfo.setIsPrivate(1);
            channelKey = "P:" + PlupPreferences.getSettingCountry(this) + ":" + CommonUtils.getAuthUid(this);
            liveInfo.setKey(channelKey);
        } else {
            channelKey = "B:" + PlupPreferences.getSettingCountry(this) + ":" + CommonUtils.getAuthUid(this);
            liveInfo.setKey(channelKey);
            liveInfo.setIsPrivate(0);
        }

        if (titleInput != null && !TextUtils.isEmpty(titleInput.getText().toString())) {
            liveInfo.setTitle(titleInput.getText().toString());
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Publishes the live entry four seconds after start, registers an on-disconnect
                // update that marks it "NO", then half a second later schedules the first
                // keep-alive for five seconds after that.
                MainActivity.mFirebaseRef.child(channelKey).setValue(liveInfo, new Firebase.CompletionListener() {
                    @Override
                    public void onComplete(FirebaseError err, Firebase arg1) {

                    }
                });

                Map<String, Object> map = new HashMap<String, Object>();
                map.put("connection", "NO");
                Firebase tref = MainActivity.mFirebaseRef.child(channelKey);
                tref.onDisconnect().updateChildren(map);

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        keepAliveHandler.sendEmptyMessageDelayed(0, 5000);
                    }
                }, 500);
            }
        }, 4000);

    }


    /**
     * Holds the latest segment number without leading zeros; for example "plup00012.ts" gives
     * "12".
     */
    private String lastSequence;
    /**
     * Runs on the looper of the thread that created the activity. Every five seconds it refreshes
     * currentFlag and sets connection to "YES", and it stops rescheduling itself once recording is
     * false.
     */
    private Handler keepAliveHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (recording) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("currentFlag", CommonUtils.getServerTimestamp());
                map.put("connection", "YES");
                MainActivity.mFirebaseRef.child(channelKey)
                        .updateChildren(map, new Firebase.CompletionListener() {
                            @Override
                            public void onComplete(FirebaseError err, Firebase arg1) {

                            }
                        });

                sendEmptyMessageDelayed(0, 5000);
            }

        }
    };

    /**
     * Upload loop: takes the oldest queued segment under the list lock, uploads it to S3 as
     * public-read, deletes the local file, and on success adds it to the playlist and uploads the
     * rewritten playlist. Then it trims the queue and polls again after a 1 ms sleep.
     */
    class UploadRunnable implements Runnable {
        @Override
        public void run() {
            String path = "";
            boolean tsuploadResult = true;


                Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);

                while (uploading) {
                    while (segmentFiles.size() > 0) {
                        synchronized (segmentFiles) {
                            // The size check above is made without the lock, so emptiness is
                            // checked again inside it before taking the head.
                            if (segmentFiles.isEmpty()) break;
                            path = segmentFiles.get(0);
                            segmentFiles.remove(0);
                        }
                        File file = null;

                        FileInputStream fis = null;
                        try {
                            file = new File(path);
                            fis = new FileInputStream(file);

                            ObjectMetadata metadata = new ObjectMetadata();
                            // Setting the length from the file size tells the SDK how long the
                            // stream is before reading it.
                            metadata.setContentLength(file.length());
                            metadata.setContentType("video/MP2T");

                            PutObjectRequest por = new PutObjectRequest(bucketName,
                                    streamPath + file.getName(), fis, metadata);
                            por.setCannedAcl(CannedAccessControlList.PublicRead);
                            long start = System.currentTimeMillis();
                            PutObjectResult por_result = null;

                            por_result = AwsHelper.getS3Client(ScreenRecordActivity.this, bucketName).putObject(por);

                            if (por_result != null) {
                                tsuploadResult = true;
                            } else tsuploadResult = false;
                            if (!tsuploadResult) {
                                Log.e("FtpUploadRunnalbe", "upload failed." + path);
                            }


                            // The local segment is deleted after the upload attempt whether the
                            // result was null or not.
                            if (path.indexOf(".ts") > 0) {
                                file.delete();
                            }

                        } catch (Exception ex) {
                            tsuploadResult = false;
                            Log.e("FtpUploadRunnalbe", "파일전송에 문제가 생겼습니다. " + ex.toString());

                        } finally {
                            if (fis != null) {
                                try {
                                    fis.close();
                                } catch (IOException ex) {
                                    Log.e("FtpUploadRunnalbe", "fis close중에 에러 ..");
                                    ex.printStackTrace();
                                }
                            }
                        }

                        // Only segments whose upload returned a result are added to the playlist,
                        // so the published list refers to objects already in the bucket.
                        if (tsuploadResult) {
                            if (!m3u8Generator.Addfile(file.getName())) {
                                Log.e("FtpUploadRunnalbe", "m3u8Gen.Addfile. fail!!!");
                            } else {
                                boolean m3u8uploadResult = true;
                                File fileM3u8 = new File(liveDir + playlistName);
                                FileInputStream fisM3u8 = null;
                                try {

                                    fisM3u8 = new FileInputStream(fileM3u8);
                                    long start = System.currentTimeMillis();
                                    ObjectMetadata metadata = new ObjectMetadata();
                                    // no-cache matters because the same playlist key is
                                    // overwritten after every segment, and players must refetch
                                    // it.
                                    metadata.setCacheControl("no-cache");
                                    metadata.setContentType("vnd.apple.mpegURL");
                                    PutObjectRequest por = new PutObjectRequest(bucketName,
                                            streamPath + fileM3u8.getName(), fisM3u8, metadata);
                                    por.setCannedAcl(CannedAccessControlList.PublicRead);
                                    AwsHelper.getS3Client(ScreenRecordActivity.this, bucketName).putObject(por);


                                } catch (IOException ex) {
                                    m3u8uploadResult = false;
                                } catch (Exception ex2) {
                                    m3u8uploadResult = false;
                                } finally {
                                    try {
                                        fisM3u8.close();
                                    } catch (IOException ex) {
                                        ex.printStackTrace();
                                    }
                                }
                                if (!m3u8uploadResult) {
                                    Log.e("FtpUploadRunnalbe", "m3u8 upload failed." + liveDir + playlistName);
                                }
                            }
                        }

                        synchronized (segmentFiles) {
                            // Keeps the player near live by dropping the oldest queued paths once
                            // the backlog reaches segmentKeepCount. With 5 queued and a keep count
                            // of 3, the two oldest are removed without being uploaded and their
                            // files stay on disk.
                            if (segmentFiles.size() >= segmentKeepCount) {
                                int remove_count = segmentFiles.size() - segmentKeepCount;
                                for (int i = 0; i < remove_count; i++) {
                                    segmentFiles.remove(0);
                                }
                            }
                        }

                    }
                    // The outer loop checks uploading only after the queue empties, so a stop
                    // takes effect once the current backlog is processed or cleared.
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
        }
    }

    /**
     * Keeps a sliding window of at most segmentKeepCount segment names and rewrites the whole
     * playlist on each addition. The media sequence comes from the oldest name, and each entry's
     * #EXTINF line is copied from the encoder's playlist.
     */
    class M3u8Writer {
        private String playlistPath;
        private BufferedWriter writer;
        private List<String> segmentNames;

        public M3u8Writer(String m3u8Path) {
            writer = null;
            segmentNames = null;
            playlistPath = "";

            playlistPath = m3u8Path;
            segmentNames = new ArrayList<String>();
        }

        /**
         * Drops the extension and returns the first run of digits: "plup00012.ts" becomes
         * "plup00012", then "00012". A name with no digits makes group() throw
         * IllegalStateException, because find() matched nothing.
         */
        private String parseSequence(String filename) {
            String sTarget = filename.substring(0, filename.lastIndexOf('.'));
            Pattern intsOnly = Pattern.compile("\\d+");
            Matcher makeMatch = intsOnly.matcher(sTarget);
            makeMatch.find();

            return makeMatch.group();
        }

        /**
         * The whole playlist is rewritten on every call. If any segment has no duration in the
         * encoder playlist, false is returned and the writer is closed.
         */
        private boolean writePlaylist(String sequence) {
            File file = new File(playlistPath);
            // Deleting first ensures the rewritten file starts empty.
            if (file.delete()) Log.v("M3U8Generater", playlistPath + " - delete.");

            try {
                writer = new BufferedWriter(new FileWriter(playlistPath));
            } catch (IOException ex) {
                ex.printStackTrace();
                return false;
            }

            try {


                writer.write("#EXTM3U");
                writer.newLine();
                writer.write("#EXT-X-VERSION:3");
                writer.newLine();
                // The target duration is the whole number the encoder's own playlist gives: the
                // segment length plus one second.
                writer.write(String.format("#EXT-X-TARGETDURATION:%d", sessionConfig.getHlsSegmentDuration() + 1));
                writer.newLine();
                // The sequence is written as parsed, leading zeros included, for example "00010".
                writer.write(String.format("#EXT-X-MEDIA-SEQUENCE:%s", sequence));
                writer.newLine();

                for (int i = 0; i < segmentNames.size(); ++i) {
                    String sDuration = readSegmentDuration(liveDir + ffmpegPlaylistName, segmentNames.get(i));
                    if (sDuration == "") {
                        return false;
                    }

                    writer.write(sDuration);
                    writer.newLine();
                    writer.write(segmentNames.get(i));
                    writer.newLine();

                }

                writer.close();
            } catch (IOException ex) {
                ex.printStackTrace();
                return false;
            } finally {
                try {
                    writer.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }

            return true;
        }

        /**
         * Scans the encoder playlist and returns the line just before the first line equal to the
         * segment name, ignoring case; that is the #EXTINF line. It returns an empty string when
         * the file cannot be opened or the name is absent.
         */
        private String readSegmentDuration(String ffmpegM3u8Path, String tsFilename) {
            String sDuration = "";

            BufferedReader in;
            try {
                in = new BufferedReader(new FileReader(ffmpegM3u8Path));
            } catch (FileNotFoundException ex) {
                ex.printStackTrace();
                return "";
            }

            String oldline = "";
            try {
                while (true) {
                    String line = in.readLine();
                    if (line == null) {
                        break;
                    }

                    if (tsFilename.equalsIgnoreCase(line)) {

                        return oldline;
                    }

                    oldline = line;
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            } finally {
                try {
                    in.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }

            return sDuration;
        }

        public boolean Addfile(String tsFilename) {
            // Trims to one below the limit before adding, so the window never exceeds
            // segmentKeepCount. With a keep count of 3 and [a, b, c], adding d removes a, giving
            // [b, c, d], and the sequence comes from b.
            if (segmentNames.size() >= segmentKeepCount) {
                while (segmentNames.size() >= segmentKeepCount) {
                    segmentNames.remove(0);
                }
            }

            segmentNames.add(tsFilename);

            String sSequence = parseSequence(segmentNames.get(0));
            // Integer.parseInt strips leading zeros, so "00012" is stored as "12".
            lastSequence = String.valueOf(Integer.parseInt(parseSequence(tsFilename)));
            return writePlaylist(sSequence);
        }
    }

    /**
     * Closes the activity on any broadcast delivered with a non-null intent.
     */
    BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent != null) {
                finish();

            }
        }

    };

    /**
     * Ends the service and clears the upload flag so the upload loop exits. It stops the recorder,
     * then once per session deletes queued segments that were never uploaded. When deletedb is
     * true it also removes the Firebase entry.
     */
    public void stopRecording(boolean deletedb) {
        ScreenService.ServiceEnd(this);
        try {
            // Nulling these fields does not stop a running thread; only clearing uploading ends
            // its loop.
            uploadRunnable = null;
            uploadThread = null;
            uploading = false;
        } catch (Throwable ex) {

        }
        try {
            if (recorder != null) {
                recorder.stopRecording();
            }
        } catch (Throwable ex) {

        }
        try {


            // The recording guard makes the file cleanup run only once per session, and clearing
            // it also stops the keep-alive from rescheduling.
            if (recording == true) {
                recording = false;


                synchronized (segmentFiles) {
                    for (String s : segmentFiles) {
                        File file = new File(s);
                        if (file.delete()) Log.v("fileobserver", s + " - delete.");
                    }

                    segmentFiles.clear();
                }


            }
        } catch (Throwable ex) {

        }

        if (deletedb) {

            MainActivity.mFirebaseRef.child(channelKey).removeValue();
            // Cancelling the on-disconnect update matters because it would otherwise write
            // connection "NO" back under the removed key when the client disconnects.
            MainActivity.mFirebaseRef.child(channelKey).onDisconnect().cancel();
        }


    }

    /**
     * Copies in 1 KB chunks until read returns -1 at end of file.
     */
    public void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);

        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }

    /**
     * The crop screen receives the source path and a wide-size flag, and it returns the cropped
     * file's path in the "image-path" extra under request code 2213.
     */
    private void cropImage(String filePath) {
        Intent intent = new Intent(this, tv.pandora.plup.ui.ImageCropFreeSizeActivity.class);
        intent.putExtra("image-path", filePath);
        intent.putExtra("IsWideSize", true);
        startActivityForResult(intent, 2213);
    }

    /**
     * Item 0 launches the camera with a timestamped output file in the profile directory,
     * remembered in pendingImagePath for request 2211. Any other item opens the gallery picker
     * under 2212.
     */
    private void chooseProfileImage() {
        String[] datas = {getString(R.string.profile_menu_camera), getString(R.string.profile_menu_gal)};

        AlertDialog alert = new AlertDialog.Builder(this)
                .setItems(datas, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        if (i == 0) {
                            File f = PlupPreferences.getProfileFile(ScreenRecordActivity.this);
                            pendingImagePath = f.getAbsolutePath() + "/" + Calendar.getInstance().getTimeInMillis() + ".jpg";
                            File f2 = new File(pendingImagePath);
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f2));
                            intent.putExtra("return-data", false);
                            startActivityForResult(intent, 2211);
                        } else {
                            Intent intent = new Intent(Intent.ACTION_PICK).setType("image/*");
                            startActivityForResult(intent, 2212);

                        }
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        dialogInterface.dismiss();

                    }
                })
                .create();
        alert.show();
    }


    private void uploadProfileImage(final String path, final String beforFileName) {

        // Posted to the handler so the AsyncTask is created and started on the handler's thread.
        // The arguments go in this order: path, uid, previous file name, bucket, start time.
        handler.post(new Runnable() {
            @Override
            public void run() {
                imageUploader = new UploadScreenshotTask(ScreenRecordActivity.this, new UploadScreenshotTask.UploadListener() {
                    @Override
                    public void onSuccess(UploadScreenshotTask.UploadResult result) {
                        // Only a non-empty image URL marks the thumbnail as registered; onFail
                        // leaves imageRegistered unchanged, so recording stays blocked.
                        if (result != null && !TextUtils.isEmpty(result.imgUrl)) {
                            liveInfo.setCapturePath(result.imgUrl);
                            imageRegistered = true;
                            ImageLoader.getInstance().displayImage(result.imgUrl, thumbView, imageOptions);
                        }
                    }

                    @Override
                    public void onFail() {

                    }
                });
                // THREAD_POOL_EXECUTOR lets this upload run in parallel with other AsyncTasks
                // instead of queuing behind them on the serial executor.
                imageUploader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{path, CommonUtils.getAuthUid(ScreenRecordActivity.this), beforFileName, bucketName,
                        String.valueOf(liveInfo.getStartTime())});
            }
        });

    }
}
