/*
 * Builds the setup screen for a screen-capture broadcast and hands the user's choices to a
 * ScreenRecorderManager once a capture permission is granted. onCreate wires the form and starts
 * ScreenService, and managerReceiver waits for the service's init broadcast to fetch the manager,
 * attach recorderCallback and request a bucket. BucketReady stores the bucket name and start time,
 * which the thumbnail upload needs, and a successful upload sets thumbnailReady so the start
 * button can ask for screen capture. The capture result feeds recorderManager.set, SettingReady
 * then calls setStart, and StartReady closes this screen and shows the home screen.
 */
package tv.pandora.plup.ui;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;

import tv.pandora.plup.PlupApplication;
import tv.pandora.plup.PlupConfig;
import tv.pandora.plup.Prograss.LoadingDialog;
import tv.pandora.plup.R;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.common.UploadScreenshotTask;
import tv.pandora.plup.data.CategoryInfo;
import tv.pandora.plup.data.DBManager;
import tv.pandora.plup.service.ScreenRecorderManager;
import tv.pandora.plup.service.ScreenService;

public class ScreenRecord2Activity extends ActionBarActivity implements View.OnClickListener {
    Context context;
    private DisplayImageOptions displayOptions;
    ImageView thumbView;
    UploadScreenshotTask uploadTask;
    EditText roomDescription;
    ImageView secretView;

    ImageView rotationView;
    Spinner titleSpinner;
    private ArrayList<CategoryInfo> categoryList;
    /**
     * Bitrate picked in the spinner, read as a static by other code; -1 means no explicit choice,
     * and onCreate resets it to -1 on each launch.
     */
    public static int mScreenBitrate = -1;

    private final int prLinkRequestCode = 1312;
    LoadingDialog progressDialog;
    private ImageView prLinkView;
    private ImageView categoryIconView;
    private TextView categoryText;

    private TextView startButton;

    Handler handler = new Handler();

    /**
     * Path of a photo waiting to be cropped; cleared to "" once the crop result arrives or the
     * pick is cancelled.
     */
    private String pendingImagePath = "";

    /**
     * Gate for the start action: true only after a thumbnail URL exists, either from BucketReady
     * reusing imgUrl or from a successful upload.
     */
    boolean thumbnailReady = false;

    ScreenRecorderManager recorderManager = null;

    /**
     * Set by BucketReady; both must be filled before the thumbnail picker opens and before an
     * upload, because the upload sends them as parameters.
     */
    String bucketName = "";
    long startTime = -1;
    /**
     * imgUrl is the uploaded thumbnail's remote URL, passed to recorderManager.set; imgPath is a
     * local image still to be uploaded.
     */
    String imgUrl = "";
    String imgPath = "";
    /**
     * Runs when ScreenService announces its manager is ready: it fetches the singleton, attaches
     * recorderCallback and asks for a bucket, whose answer arrives in BucketReady.
     */
    BroadcastReceiver managerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent != null) {
                    if(intent.getAction().equals(ScreenService.ScreenRecorderManagerInit)){
                        try {
                            recorderManager = ScreenRecorderManager.getManager();
                        } catch (Exception e) {
                            Log.e("munx", e.toString());
                        }

                        if (recorderManager != null) {
                            recorderManager.setOnCallBack(recorderCallback);
                        }

                        try {
                            recorderManager.setBucket();
                        } catch (Exception e) {
                            Log.e("munx", e.toString());
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    };
    /**
     * Receives the manager's progress in order: BucketReady after setBucket, SettingReady after
     * set, StartReady after setStart.
     */
    ScreenRecorderManager.ScreenRecorderCallback recorderCallback = new ScreenRecorderManager.ScreenRecorderCallback() {

        // Once a bucket exists, a thumbnail already uploaded is shown and the start button is
        // enabled at once; otherwise a pending local image is uploaded now that bucketName and
        // startTime can go with it.
        @Override
        public void BucketReady(String buckename, long startime) {

            bucketName = buckename;
            startTime = startime;

            if (!TextUtils.isEmpty(imgUrl)) {
                thumbnailReady = true;
                ImageLoader.getInstance().displayImage(imgUrl, thumbView, displayOptions);

                if (startButton != null) {
                    startButton.setTag(1);
                    startButton.setText(R.string.broadcast_start_btn);

                }
            } else
                if (!TextUtils.isEmpty(imgPath)) {
                    // Covers the case where an image was chosen before the bucket was ready; the
                    // 1201 result branch skips uploading while bucketName is empty.
                    uploadImage(imgPath, "");
                }
        }

        // Waits 500 ms, logs a start event whose label depends on the secret toggle, then finishes
        // this screen and opens the home screen so capture continues in the background.
        @Override
        public void StartReady() {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    if (MainActivity.mAuthData != null && !TextUtils.isEmpty(MainActivity.mAuthData.getUid())) {
                        if (secretView != null) {
                            // The tag holds 0 or 1 as set in onClick; comparing its string form
                            // against "1" treats the int tag as a flag.
                            if ("1".equals(secretView.getTag().toString())) {
                                ((PlupApplication) getApplication()).generateEvent("broadcast", "startscreen:secret", "Android:"
                                        + MainActivity.mAuthData.getUid());
                            } else {
                                ((PlupApplication) getApplication()).generateEvent("broadcast", "startscreen", "Android:"
                                        + MainActivity.mAuthData.getUid());
                            }
                        }
                    }


                    finish();
                    Intent startMain = new Intent(Intent.ACTION_MAIN);
                    startMain.addCategory(Intent.CATEGORY_HOME);
                    startActivity(startMain);

                    // Dropping the reference stops this activity's callback object from being
                    // reached through the field after the screen closes.
                    recorderCallback = null;
                }
            }, 500);
        }

        @Override
        public void EndReady() {
        }

        // Second step of the start sequence: after set() has stored the broadcast settings, the
        // manager is told to begin.
        @Override
        public void SettingReady() {

            try {
                recorderManager.setStart();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().hide();

        setContentView(R.layout.screen2_broadcast_ui);

        context = this;

        // MediaProjection needs API 21; older devices get a toast and the activity ends before the
        // receiver is registered or the service is started.
        if (Build.VERSION.SDK_INT < 21) {
            Toast.makeText(this, getString(R.string.android_lollipop_ver), Toast.LENGTH_SHORT).show();

            this.finish();
            return;
        }


        // Both extras are optional; a missing categoryList leaves the field null, and
        // getCategoryName then returns "".
        try {
            imgPath = getIntent().getStringExtra("imgPath");
        } catch (Exception e) {
        }
        try {
            categoryList = getIntent().getParcelableArrayListExtra("categoryList");
        } catch (Exception e) {
        }


        progressDialog = new LoadingDialog(this);
        progressDialog.setMessage(getString(R.string.prograss_img_upload));

        // Thumbnails are cached in memory and on disk, decoded as RGB_565 to halve memory per
        // pixel, and faded in over 500 ms.
        displayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new FadeInBitmapDisplayer(500, true, true, false)).build();

        thumbView = (ImageView) findViewById(R.id.iv_thum);

        thumbView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // The picker opens only once BucketReady has supplied a bucket name and a positive
                // start time; before that the user is told initialization is still running.
                if (!TextUtils.isEmpty(bucketName) && startTime > 0) {
                    Intent i = new Intent(context, CameraFilterActivity.class);
                    startActivityForResult(i, 1201);
                } else {
                    Toast.makeText(ScreenRecord2Activity.this, getString(R.string.broadcast_start_btn_initialize), Toast.LENGTH_SHORT).show();
                }

            }
        });

        // Outside the "KR" setting the category row is hidden and a fixed key is stored, so the
        // empty-category check on start always passes.
        if(!PlupConfig.PlupPreferences.getSettingCountry(this).equals("KR")){
            findViewById(R.id.layout_category).setVisibility(View.GONE);
            PlupConfig.PlupPreferences.setCategoryBroadcast(this, "krca01");
        }

        roomDescription = (EditText) findViewById(R.id.et_room_desc);

        roomDescription.setHint(CommonUtils.getAuthDiaplayName() + "'s Live!!");
        findViewById(R.id.iv_room_titlelist).setOnClickListener(this);

        // Saved titles fill the spinner; choosing one copies it into the description field, and
        // the row is shown only when at least one title exists.
        final ArrayList<String> list = DBManager.createInstnace(context).getLiveTitleList();
        titleSpinner = (Spinner) findViewById(R.id.sp_room_titlelist);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                R.layout.spinner_list_row, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        titleSpinner.setAdapter(adapter);
        titleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                if (list.size() > position) {
                    roomDescription.setText(list.get(position));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        if (list.size() > 0) {
            findViewById(R.id.lay_room_titlelist).setVisibility(View.VISIBLE);
        }

        mScreenBitrate = -1;

        // Entry 0 is "-1" and entry i is i × 100000, so the list runs 100000 to 4000000 in 41
        // entries.
        final ArrayList<String> list_bit = new ArrayList<>();
        list_bit.add("-1");
        for (int i = 1; i <= 40; i++) {
            list_bit.add("" + ((100000) * i));
        }
        Spinner sp_room_bit = (Spinner) findViewById(R.id.sp_room_bit);
        ArrayAdapter<String> adapter_bit = new ArrayAdapter<>(context,
                R.layout.spinner_list_row, list_bit);
        adapter_bit.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_room_bit.setAdapter(adapter_bit);
        sp_room_bit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                if (list_bit.size() > position) {
                    // Position maps straight to bitrate, e.g. position 5 gives 500000; position 0
                    // leaves mScreenBitrate at its current value.
                    if (position > 0) {
                        mScreenBitrate = (100000) * position;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        findViewById(R.id.layout_room_set_secret).setOnClickListener(this);

        secretView = (ImageView) findViewById(R.id.iv_room_set_secret);
        // Toggle tags start at 0 (off); onClick flips them between 0 and 1 and onActivityResult
        // reads them as booleans.
        secretView.setTag(0);

        findViewById(R.id.lay_screen_rotation).setOnClickListener(this);

        rotationView = (ImageView) findViewById(R.id.screen_rotation);
        rotationView.setTag(0);

        findViewById(R.id.layout_pr_link).setOnClickListener(this);
        prLinkView = (ImageView) findViewById(R.id.iv_room_set_pr_link);
        // The saved link seeds the field so the icon and the recorder's settings reflect it before
        // any edit.
        signLink = PlupConfig.PlupPreferences.getBroadcastSingLink(this);
        updatePrLinkIcon();


        startButton = (TextView) findViewById(R.id.tv_start);
        startButton.setOnClickListener(this);
        // Tag 0 marks the button as not ready; upload success and BucketReady set it to 1 and
        // change its text.
        startButton.setTag(0);

        findViewById(R.id.layout_category).setOnClickListener(this);
        categoryIconView = (ImageView) findViewById(R.id.iv_category);
        categoryText = (TextView) findViewById(R.id.tv_category);
        String key = PlupConfig.PlupPreferences.getCategoryBroadcast(this);
        if (TextUtils.isEmpty(key)) {
            categoryIconView.setImageResource(R.drawable.btn_category_off);
            categoryText.setVisibility(View.INVISIBLE);
        } else {
            categoryIconView.setImageResource(R.drawable.btn_category_on);
            categoryText.setText(getCategoryName(key));
        }

        projectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);

        // Registered before the service starts so the service's init broadcast cannot arrive
        // unheard.
        registerReceiver(managerReceiver, new IntentFilter(ScreenService.ScreenRecorderManagerInit));


        ScreenService.ServiceStart(context);
    }


    /**
     * Handles every registered view; any id not matched by the earlier branches, which in practice
     * is the start button, goes to the final branch.
     */
    @Override
    @TargetApi(21)
    public void onClick(View v) {
        if (v.getId() == R.id.layout_room_set_secret) {
            String tag = secretView.getTag().toString();
            if ("1".equals(tag)) {
                secretView.setImageResource(R.drawable.btn_secret_off);
                secretView.setTag(0);
            } else {
                secretView.setImageResource(R.drawable.btn_secret_on);
                secretView.setTag(1);
            }
            ((PlupApplication) getApplication()).generateEvent("event", "click:secret", "broadcastingView");
        } else if (v.getId() == R.id.lay_screen_rotation) {
            String tag = rotationView.getTag().toString();
            if ("1".equals(tag)) {
                rotationView.setImageResource(R.drawable.screen_rotation01);
                rotationView.setTag(0);

                TextView view2 = (TextView) findViewById(R.id.screen_rotation_text);
                view2.setText(R.string.screen_rotation_text01);
            } else {
                rotationView.setImageResource(R.drawable.screen_rotation02);
                rotationView.setTag(1);

                TextView view2 = (TextView) findViewById(R.id.screen_rotation_text);
                view2.setText(R.string.screen_rotation_text02);
            }


        } else if (v.getId() == R.id.iv_room_titlelist) {
            // Clearing the prompt and calling performClick opens the spinner's dropdown from the
            // separate list icon.
            titleSpinner.setPrompt("");
            titleSpinner.performClick();
        } else if (v.getId() == R.id.layout_pr_link) {
            showSignLinkPopup(signLink);
            ((PlupApplication) getApplication()).generateEvent("event", "click:prUrl", "broadcastingView");
        } else if (v.getId() == R.id.layout_category) {
            Intent intent = new Intent(this, CategoryPopupActivity.class);
            intent.putParcelableArrayListExtra("list", categoryList);
            intent.putExtra("key", PlupConfig.PlupPreferences.getCategoryBroadcast(this));
            startActivityForResult(intent, 1202);

            // Zero animations make the category popup appear without a transition.
            overridePendingTransition(0, 0);
            ((PlupApplication) getApplication()).generateEvent("event", "click:category", "broadcastingView");
        } else {

            // Start is refused if the description contains a blocked word from the local database.
            String desc = roomDescription.getText().toString();

            if (CommonUtils.getSpecialBlock(DBManager.createInstnace(this).getBlockWordList(), desc)) {
                Toast.makeText(this, R.string.blockword_err, Toast.LENGTH_SHORT).show();
                return;
            }


            // If the manager reports STATUS_START_OK, this click ends the broadcast instead of
            // starting another.
            if (recorderManager != null) {
                if (recorderManager.getStatus() == ScreenRecorderManager.STATUS_START_OK) {
                    try {
                        recorderManager.setEnd();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }
            }

            // Checks run in order: a category must be set, then a thumbnail must be ready; only
            // then is the system screen-capture consent screen launched with request code 1111.
            if (TextUtils.isEmpty(PlupConfig.PlupPreferences.getCategoryBroadcast(context))) {
                Toast.makeText(context, getString(R.string.category_broadcast), Toast.LENGTH_SHORT).show();
            } else if (thumbnailReady) {
                final Intent captureIntent = projectionManager.createScreenCaptureIntent();
                startActivityForResult(captureIntent, 1111);
            } else {
                Toast.makeText(context, getString(R.string.screen_recorder_thumbnail), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Dispatches by request code: 1111 capture consent, 2211 camera photo, 2212 gallery pick, 2213
     * crop result, 1312 link popup, 1201 thumbnail picker, 1202 category popup.
     */
    @Override
    @TargetApi(21)
    protected void onActivityResult(int rc, int ac, Intent data) {
        if (1111 == rc) {
            // A null projection means consent was not given, so nothing is sent to the manager.
            final MediaProjection projection = projectionManager.getMediaProjection(ac, data);

            if (projection == null) {
                Log.e("@@", "media projection is null");
            } else {
                // The tags become flags: secret 1 makes the broadcast private and rotation 1 turns
                // rotation on.
                boolean isprivate = false;

                String tag = secretView.getTag().toString();
                if ("1".equals(tag)) {
                    isprivate = true;
                }

                boolean isRotation = false;

                String rotation = rotationView.getTag().toString();
                if ("1".equals(rotation)) {
                    isRotation = true;
                }

                String mCategory = PlupConfig.PlupPreferences.getCategoryBroadcast(context);

                try {
                    // Hands the settings to the manager; the manager then answers through
                    // SettingReady, which continues with setStart.
                    recorderManager.set(projection, isprivate, isRotation, roomDescription.getText().toString(), imgUrl, signLink, mCategory);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (rc == 2211) {
            // Crop starts only when a non-blank pending path names an existing file; otherwise the
            // path is cleared.
            if (ac == RESULT_OK) {
                File f2 = new File(pendingImagePath);

                if (!"".equals(pendingImagePath.trim()) && f2 != null && f2.exists())
                    try {
                        startImageCrop(pendingImagePath);
                    } catch (Exception e) {
                    }
                else
                    pendingImagePath = "";
            } else if (ac == RESULT_CANCELED) {
                pendingImagePath = "";
            }
        } else if (rc == 2212) {
            if (ac == RESULT_OK) {
                try {
                    // 갤러리에서 선택시
                    Uri imgFileUri = data.getData();
                    // The gallery URI is resolved to a file path through the media DATA column,
                    // and the file is copied into the profile folder under a millisecond timestamp
                    // name before cropping, so the crop works on a private copy.
                    String[] projection = {MediaStore.Images.Media.DATA};
                    Cursor cursor = managedQuery(imgFileUri, projection, null, null, null);
                    int column_index_data = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    cursor.moveToFirst();
                    final String uploadFile = cursor.getString(column_index_data);

                    File f = PlupConfig.PlupPreferences.getProfileFile(this);

                    String filepath = f.getAbsolutePath() + "/" + Calendar.getInstance().getTimeInMillis() + ".jpg";
                    File copyFile = new File(uploadFile);
                    File targetFile = new File(filepath);
                    copy(copyFile, targetFile);
                    startImageCrop(filepath);


                } catch (Exception e) {
                }
            }
        } else if (rc == 2213) {
            // 이미지 크롭후
            if (data != null) {
                try {
                    String path = data.getStringExtra("image-path");
                    if (path != null && !"".equals(path)) {
                        Bitmap bitmap = null;
                        Bitmap mBit = null;

                        // Quality depends on size: both sides over 200 gives 80, both over 100
                        // gives 90, else 100; e.g. 150×300 fails the first test and gets 90.
                        bitmap = ImageCropActivity.decodeFile(path);
                        int qual = 100;
                        mBit = bitmap;
                        if (bitmap.getWidth() > 200 && bitmap.getHeight() > 200) {
                            qual = 80;
                        } else if (bitmap.getWidth() > 100 && bitmap.getHeight() > 100) {
                            qual = 90;
                        }


                        File f = PlupConfig.PlupPreferences.getProfileFile(this);

                        String filepath = f.getAbsolutePath() + "/" + Calendar.getInstance().getTimeInMillis() + ".jpg";

                        // A cropped file already inside the profile folder is overwritten in
                        // place; any other path is written to a new timestamped file there.
                        if (path != null && path.contains(f.getAbsolutePath())) {
                            filepath = path;
                        }

                        File file = new File(filepath);
                        try {
                            FileOutputStream filestream = new FileOutputStream(file);
                            mBit.compress(Bitmap.CompressFormat.JPEG, qual, filestream);

                            mBit.recycle();
                            bitmap.recycle();
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }


                        // Upload runs even if compression threw, using whatever file is at that
                        // path.
                        uploadImage(file.getAbsolutePath(), "");
                    }

                } catch (Throwable e) {
                }
            }
            // Cleared after every crop result, whether or not data came back.
            pendingImagePath = "";
        } else if (rc == 1312) {
            if (ac == RESULT_OK) {
                // The local shadows the field; setSignLink stores it and the icon is then
                // refreshed.
                String signLink = data.getStringExtra("signLink");
                setSignLink(signLink);
                updatePrLinkIcon();
            }
        } else if (rc == 1201) {
            if (ac == RESULT_OK) {
                String imgPath = data.getStringExtra("imgPath");
                Log.e("mun", imgPath);

                // A new picture invalidates the old thumbnail: the start button returns to its
                // initializing text, imgUrl is cleared and thumbnailReady drops until the new
                // upload succeeds.
                if (!TextUtils.isEmpty(imgPath)) {

                    if (startButton != null) {
                        startButton.setTag(0);
                        startButton.setText(R.string.broadcast_start_btn_initialize);
                    }

                    this.imgPath = imgPath;
                    imgUrl = "";
                    thumbnailReady = false;

                    // Without a bucket the upload waits; BucketReady uploads imgPath later because
                    // imgUrl is now empty.
                    if (!TextUtils.isEmpty(bucketName)) {
                        uploadImage(imgPath, "");
                    }
                }
            }
        } else if (rc == 1202) {
            if (ac == RESULT_OK) {
                // The chosen key is saved to preferences, which the start check and
                // recorderManager.set both read.
                String key = data.getStringExtra("key");


                PlupConfig.PlupPreferences.setCategoryBroadcast(this, key);

                categoryIconView.setImageResource(R.drawable.btn_category_on);
                String name = getCategoryName(key);

                categoryText.setText(name);
                categoryText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Linear search of categoryList by key; returns "" when no entry matches or the list is null,
     * since the loop's exception is swallowed.
     */
    private String getCategoryName(String key) {
        String result = "";

        try {
            for (CategoryInfo info : categoryList) {
                if (info.getKey().equals(key)) {
                    result = info.getName();
                    break;
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (managerReceiver != null) {
            // not registered when onCreate stopped early on older devices
            try {
                unregisterReceiver(managerReceiver);
            } catch (IllegalArgumentException e) {
            }
        }

        // Only a running upload is cancelled, with interruption, so its listener does not touch
        // this finished screen.
        if (uploadTask != null && uploadTask.getStatus() == AsyncTask.Status.RUNNING) {
            uploadTask.cancel(true);
        }
    }

    /**
     * Leaving with back stops the service and ends the recorder before the default finish.
     */
    @Override
    public void onBackPressed() {
        ScreenService.ServiceEnd(context);

        try {
            recorderManager.setEnd();
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onBackPressed();
    }


    /**
     * Copies in 1024-byte chunks until read returns -1; the destination is overwritten if it
     * exists.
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
     * Launches the free-size cropper in wide mode; its result comes back under request code 2213.
     */
    private void startImageCrop(String filePath) {
        Intent intent = new Intent(this, ImageCropFreeSizeActivity.class);
        intent.putExtra("image-path", filePath);
        intent.putExtra("IsWideSize", true);

        startActivityForResult(intent, 2213);
    }


    /**
     * Posted to the handler so the task is built and started on the main thread; the bucket name
     * and start time are read when the runnable runs, not when it is posted.
     */
    private void uploadImage(final String path, String beforFileName) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                uploadTask = new UploadScreenshotTask(ScreenRecord2Activity.this, new UploadScreenshotTask.UploadListener() {
                    @Override
                    public void onSuccess(UploadScreenshotTask.UploadResult result) {
                        // Success needs a non-empty URL; then the thumbnail is shown, the start
                        // button enabled and the local file deleted.
                        if (result != null && !TextUtils.isEmpty(result.imgUrl)) {
                            thumbnailReady = true;
                            imgUrl = result.imgUrl;

                            ImageLoader.getInstance().displayImage(result.imgUrl, thumbView, displayOptions);

                            if (startButton != null) {
                                startButton.setTag(1);
                                startButton.setText(R.string.broadcast_start_btn);
                            }

                            try {
                                new File(path).delete();
                            } catch (Exception e) {

                            }
                        }
                    }

                    @Override
                    public void onFail() {
                        try {
                            new File(path).delete();
                        } catch (Exception e) {

                        }
                    }
                });
                // Parameters go in this order: file path, user id, previous file name, bucket
                // name, start time as text.
                uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path, CommonUtils.getAuthUid(ScreenRecord2Activity.this), beforFileName, bucketName, String.valueOf(startTime));
            }
        });
    }


    /**
     * Current sponsor link; sent to the link popup, shown by the icon and passed to
     * recorderManager.set.
     */
    private String signLink;

    public void showSignLinkPopup(String signLink) {
        Intent intent = new Intent(this, PrLinkInputPopupActivity.class);
        intent.putExtra("signLink", signLink);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivityForResult(intent, prLinkRequestCode);
    }

    /**
     * After the call the field holds the given value, including null.
     */
    private void setSignLink(String signLink) {

        if (this.signLink == null || !this.signLink.equals(signLink)) {
            this.signLink = signLink;
        }
    }

    /**
     * Off icon for a null or empty link, on icon otherwise.
     */
    private void updatePrLinkIcon() {
        if (TextUtils.isEmpty(signLink)) {
            prLinkView.setImageResource(R.drawable.btn_url_off);
        } else {
            prLinkView.setImageResource(R.drawable.btn_url_on);
        }
    }


    /**
     * Obtained in onCreate and used both to build the consent intent and to turn its result into a
     * MediaProjection.
     */
    private MediaProjectionManager projectionManager;

}
