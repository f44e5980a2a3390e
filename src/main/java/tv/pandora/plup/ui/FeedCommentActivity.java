/*
 * Hosts the comment thread for one feed post and the input bar used to post to it. The post
 * arrives as JSON in the launching intent. After its identifying fields are checked, the room
 * owner's block list is read once from Firebase, and only then are the FeedCommentFragment built
 * and the input wired, so the fragment gets the finished list. Text goes through updateChat to the
 * fragment, optionally addressed to the person set with setTwodepthUid. An image post runs a chain
 * of activity results (source chooser, camera or gallery, crop, recompression), then an upload
 * with one retry, and leaving returns the fragment's comment and star counts to the caller.
 */
package tv.pandora.plup.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import tv.pandora.plup.PlupConfig;
import tv.pandora.plup.Prograss.LoadingDialog;
import tv.pandora.plup.R;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.common.ConfirmDialog2;
import tv.pandora.plup.common.ImageUploadTask;
import tv.pandora.plup.data.FeedMainInfo;
import tv.pandora.plup.ui.chat.FeedCommentFragment;

/**
 * Implements View.OnClickListener only for the back button; the other views get their own
 * anonymous listeners.
 */
public class FeedCommentActivity extends FragmentActivity implements View.OnClickListener {

    ImageUploadTask uploadTask;
    /**
     * sendingDialog carries the image-upload text; loadingDialog is the one shown and dismissed
     * around setProfileImgeServerChat.
     */
    LoadingDialog sendingDialog;
    LoadingDialog loadingDialog;

    EditText chatInput;
    TextView chatButton;

    /**
     * Reply target for the next message, set by setTwodepthUid and reset to "" after every send
     * attempt or when its bar is tapped.
     */
    String twodepthUid;
    String twodepthName;
    private DisplayImageOptions imageOptions;

    FeedMainInfo feedInfo;

    FeedCommentFragment commentFragment;
    String roomUid;

    /**
     * Taken from the "reTime" extra, -1 when absent, and passed to the fragment unchanged.
     */
    long reTime;

    /**
     * Returns this, so the fragment-style call getActivity() can be used inside the activity.
     */
    private Activity getActivity(){
    	return this;
    }
    
    /**
     * Filled with the keys of the room owner's block_user node before setupChatView runs; the same
     * list object is handed to the fragment under "block".
     */
    private ArrayList<String> blockedUsers = new ArrayList<String>();

    /**
     * Holds the camera output path between launching the capture (request 1116, type 0) and its
     * result (2211); "" means nothing is pending.
     */
    private String pendingImagePath = "";

    private Handler handler = new Handler();

    private boolean subscriberPushEnable = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feed_comment_activity_ui);
        findViewById(R.id.iv_back).setOnClickListener(this);

        sendingDialog = new LoadingDialog(this);
        sendingDialog.setMessage(getString(R.string.prograss_img_upload));

        loadingDialog = new LoadingDialog(this);
        loadingDialog.setMessage(getString(R.string.progress_loading));

        // RGB_565 uses two bytes per pixel instead of four, at the cost of alpha.
        imageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .showImageOnLoading(R.drawable.img_roading)
                .build();

        subscriberPushEnable = true;

        // Both flags and reTime are read before the fragment exists, because setupChatView copies
        // them into its arguments.
        reTime = getIntent().getLongExtra("reTime", -1);
        isProfileInfo = getIntent().getBooleanExtra("isProfileInfo", false);isCommentGo = getIntent().getBooleanExtra("isCommentGo", false);
        
        feedInfo = new FeedMainInfo();
        String json = getIntent().getStringExtra("FeedMainInfo");
        if(!TextUtils.isEmpty(json))
            feedInfo.setJSONObject(json.toString());

        if(feedInfo != null){
            // The post must carry a uid, key, room key, room uid and a positive timestamp;
            // otherwise onCreate stops here and no block list or fragment is loaded.
            if(TextUtils.isEmpty(feedInfo.getUid()) || TextUtils.isEmpty(feedInfo.getKey()) || TextUtils.isEmpty(feedInfo.getRoom_key())
                    || TextUtils.isEmpty(feedInfo.getRoom_uid()) || feedInfo.getTimeStamp() <= 0) {
                return;
            }
            roomUid = feedInfo.getRoom_uid();
        }
        else {
            finishWithResult();
            return;
        }
        // Reads user/<room_uid>/block_user a single time; later changes to the block list are not
        // picked up while this screen is open.
        Firebase mFirebase = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("user").child(feedInfo.getRoom_uid()).child("block_user");
        mFirebase.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null) {
                    if (dataSnapshot.getValue() != null) {
                        try {
							// Only the map keys matter: each key is a blocked user id and its
							// value is ignored. If the cast throws, the list keeps whatever was
							// added so far and setup still continues.
							Map<String, Object> blockUser = (Map<String, Object>) dataSnapshot.getValue();
							Set<String> keys = blockUser.keySet();
							Iterator<String> iter = keys.iterator();
							while (iter.hasNext()) {
							    String key = iter.next();
							    blockedUsers.add(key);
							}
                        } catch (Exception e) {
                        }
                    }
                    // The view is built only after the read finishes, so the fragment's arguments
                    // include the block list; a null snapshot closes the screen instead.
                    setupChatView();
                } else {
                    finishWithResult();
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });
    }

    boolean isProfileInfo = false;
    boolean isCommentGo = false;
    
    /**
     * Builds the fragment only when roomUid is set, while the input wiring below runs in every
     * case; calling it before blockedUsers is filled would pass an incomplete list.
     */
    private void setupChatView() {
        if(blockedUsers != null && !TextUtils.isEmpty(roomUid)) {

            // looks for the current user among the blocked users; a match changes nothing
            for(String id : blockedUsers){
                if(!TextUtils.isEmpty(id) && CommonUtils.getAuthUid(getActivity()).equals(id)){
                    break;
                }
            }

            commentFragment = new FeedCommentFragment();
            Bundle args = new Bundle();
            args.putInt("page", 0);
            args.putBoolean("isProfileInfo", isProfileInfo);
            args.putBoolean("isCommentGo", isCommentGo);
            args.putString("uid", roomUid);
            // The feed key joins room uid and post timestamp with a double underscore, e.g. room
            // "abc" and timestamp 1700 give "abc__1700".
            args.putString("FeedKey", roomUid + "__" + feedInfo.getTimeStamp());
            args.putString("RoomKey", feedInfo.getRoom_key());
            args.putLong("comment_count", feedInfo.getFeed_comment_count());
            args.putLong("reTime", reTime);
            args.putString("FeedMainInfo", feedInfo.getJSONObject().toString());
            if (blockedUsers != null) {
                args.putStringArrayList("block", blockedUsers);
            }

            commentFragment.setArguments(args);
            try {
                // Runs from a Firebase callback that can arrive after the activity saved its
                // state; commitAllowingStateLoss avoids the IllegalStateException a plain commit
                // would throw then.
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment, commentFragment).commitAllowingStateLoss();
            }catch (Exception e){}
        }

        try {
            chatInput = (EditText) findViewById(R.id.et_chat);
            chatInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only the send action posts; returning true consumes every editor action, so
                    // other IME actions do nothing here.
                    if (actionId == EditorInfo.IME_ACTION_SEND) {
                        updateChat(chatInput);
                    }
                    return true;
                }
            });
            chatButton = (TextView) findViewById(R.id.iv_chat);

            chatInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // count is how many characters this edit inserted, so the send button shows
                    // after typing or pasting and hides after any pure deletion, even if text
                    // remains.
                    if(count > 0) chatButton.setVisibility(View.VISIBLE);
                    else chatButton.setVisibility(View.GONE);
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            chatButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateChat(chatInput);
                }
            });

            final FrameLayout fragment = (FrameLayout)findViewById(R.id.fragment);
            fragment.getViewTreeObserver()
                    .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                        // Starts at -1 so the first layout pass always counts as a change and
                        // scrolls the list once.
                        int lastHeight = -1;

                        @Override
                        public void onGlobalLayout() {
                            Rect r = new Rect();
                            fragment.getWindowVisibleDisplayFrame(r);
                            // The visible frame shrinks and grows as the soft keyboard opens and
                            // closes; each height change triggers one scrollToTop on the fragment.
                            int height = r.bottom - r.top;

                            if(lastHeight != height) {
                                lastHeight = height;

                                if (commentFragment != null ) {
                                    commentFragment.scrollToTop();
                                }
                            }
                        }
                    });
        }catch (Exception e){}
    }

    @Override
	protected void onResume() {
    	super.onResume();
    	
	}

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_back:
                finishWithResult();
            break;
        }
    }

    @Override
    public void onBackPressed() {
        finishWithResult();
    }

    /**
     * The result is set only when the fragment exists; without it the activity still finishes,
     * returning no data.
     */
    private void finishWithResult(){
        if(feedInfo != null && commentFragment != null) {
            // Called before the counts are read, so the star and comment values below are taken
            // after it runs.
            commentFragment.getStarPoint();
            Intent i1 = new Intent();
            // The caller matches the returned counts to its item through "key", the post key from
            // the intent JSON.
            i1.putExtra("comment_count", commentFragment.getCommentCount(false));
            i1.putExtra("star_count", commentFragment.getStarCount(false));
            i1.putExtra("key",  feedInfo.getKey());
            setResult(RESULT_OK, i1);
        }
        finish();
    }

    public boolean isSubscriberPushEnable() {
        return subscriberPushEnable;
    }

    public void setSubscriberPushEnable(boolean subscriberPushEnable) {
        this.subscriberPushEnable = subscriberPushEnable;
    }

    /**
     * Shows the reply bar with the target's name and stores the target for the next send; tapping
     * the bar hides it and clears both fields.
     */
    public void setTwodepthUid(String targetUid, String targetName){

        twodepthUid = targetUid;
        twodepthName = targetName;
        findViewById(R.id.lay_twodepth).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.tv_twodepth)).setText(targetName);
        findViewById(R.id.lay_twodepth).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.lay_twodepth).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.tv_twodepth)).setText("");
                twodepthUid = "";
                twodepthName = "";
            }
        });
    }

    public void updateImageChat(String imageurl, EditText editText){

    }

    /**
     * Sends through the fragment with the current reply target, then hides the bar and clears the
     * target whether or not sendMessage threw.
     */
    public void updateChat(EditText editText){
        if(!checkFam()){
            ConfirmDialog2 dialog = new ConfirmDialog2.Builder(this)
                    .setTitle(R.string.dialog_info)
                    .setMessage(R.string.profile_info_need_fam)
                    .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    })
                    .create();
            dialog.show();
        }else{
            try{commentFragment.sendMessage(editText, twodepthUid, twodepthName);}catch (Exception e){}
            findViewById(R.id.lay_twodepth).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.tv_twodepth)).setText("");
            twodepthUid = "";
            twodepthName = "";
        }
    }

    /**
     * Gate used by updateChat and setIsChatingImage; a false result shows the info dialog instead
     * of proceeding.
     */
    public boolean checkFam(){
            return true;
    }

    private void openCameraSelect(){

        // FLAG_ACTIVITY_NO_HISTORY keeps the chooser off the back stack, and
        // overridePendingTransition(0, 0) opens it without an animation.
        Intent i = new Intent(this, CameraSelectPopupActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivityForResult(i, 1116);

        overridePendingTransition(0, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes form one chain: 1116 chooser, 2211 camera, 2212 gallery, 2213 crop.
        if(requestCode == 2211){//camera
            if( resultCode == Activity.RESULT_OK ) {
                File f2 = new File(pendingImagePath);
                // The camera wrote to pendingImagePath; a blank path or a missing file ends the
                // chain and clears the path.
                if("".equals(pendingImagePath.trim()) || f2 == null || !f2.exists() ){
                    pendingImagePath = "";
                    return;
                }else{
                    try{
                        startImageCrop(pendingImagePath);
                    }catch (Exception e){}
                }
            }else if(resultCode == Activity.RESULT_CANCELED){
                pendingImagePath = "";
                // Cancelling resets isProfileImage to true, so a later flow starts in profile mode
                // unless setIsChatingImage runs again.
                isProfileImage = true;
            }
        }else if(requestCode == 2212){//gallary
            if( resultCode == Activity.RESULT_OK ) {
                try {
                    String[] projection = { MediaStore.Images.Media.DATA };

                    // Resolves the picked content URI to a file path through the MediaStore DATA
                    // column, taking the first row.
                    Cursor cursor = managedQuery( data.getData(), projection, null, null, null );
                    int column_index_data = cursor.getColumnIndexOrThrow( MediaStore.Images.Media.DATA );
                    cursor.moveToFirst();
                    String uploadFile = cursor.getString( column_index_data );

                    File f = PlupConfig.PlupPreferences.getProfileFile(FeedCommentActivity.this);
                    // The picked image is copied into the getProfileFile directory under a
                    // millisecond-timestamp name, so the crop step works on a copy.
                    String filepath = f.getAbsolutePath()+"/"+Calendar.getInstance().getTimeInMillis()+".jpg";
                    copy(new File(uploadFile), new File(filepath));

                    startImageCrop(filepath);
                }catch (Exception e){}
            }else{
                isProfileImage = true;
            }
        }else if(requestCode == 2213){//crop
            // The mode is captured and then reset to true, so each crop result is handled once in
            // the mode it was started with.
            boolean isProfile = isProfileImage;
            isProfileImage = true;
            if(data != null){
                try {
                    String path = data.getStringExtra("image-path");
                    if(path != null && !"".equals(path)) {
                        Bitmap bitmap = ImageCropActivity.decodeFile(path);
                        Bitmap mBit = bitmap;
                        int qual = 100;
                        // Profile images are scaled to a fixed square by size tier, e.g. 500x600
                        // gives 400x400 at quality 80, while 300x150 fails the 200 tier (150 is
                        // not over 200) and gives 100x100 at quality 100.
                        if(isProfile){
                            if(mBit.getWidth() > 400 && mBit.getHeight() > 400){
                                mBit = Bitmap.createScaledBitmap(mBit, 400, 400, true);
                                bitmap.recycle();
                                bitmap = null;
                                qual = 80;
                            }else if(mBit.getWidth() > 200 && mBit.getHeight() > 200){
                                mBit = Bitmap.createScaledBitmap(mBit, 200, 200, true);
                                bitmap.recycle();
                                bitmap = null;
                                qual = 90;
                            }else if(mBit.getWidth() > 100 && mBit.getHeight() > 100){
                                mBit = Bitmap.createScaledBitmap(mBit, 100, 100, true);
                                bitmap.recycle();
                                bitmap = null;
                                qual = 100;
                            }
                        }else{
                            // Non-profile images keep their cropped size; the same tiers only
                            // choose JPEG quality, with 100 for images of 100 pixels or less on a
                            // side.
                            if(mBit.getWidth() > 400 && mBit.getHeight() > 400){
                                qual = 80;
                            }else if(mBit.getWidth() > 200 && mBit.getHeight() > 200){
                                qual = 90;
                            }else if(mBit.getWidth() > 100 && mBit.getHeight() > 100){
                                qual = 100;
                            }
                        }
                        File f = PlupConfig.PlupPreferences.getProfileFile(FeedCommentActivity.this);

                        String filepath = f.getAbsolutePath()+"/"+Calendar.getInstance().getTimeInMillis()+".jpg";
                        // A crop result already inside the profile directory is overwritten in
                        // place; anything else is saved there under a new timestamped name.
                        if(path.contains(f.getAbsolutePath())){
                            filepath = path;
                        }

                        File file = new File(filepath);

                        try{
                            FileOutputStream filestream = new FileOutputStream(file);
                            // Compression happens before recycling; both bitmaps are recycled
                            // after writing, and the null checks skip the original when the scaled
                            // copy already replaced it.
                            mBit.compress(Bitmap.CompressFormat.JPEG, qual, filestream);
                            if(mBit != null){
                                mBit.recycle();
                                mBit = null;
                            }
                            if(bitmap != null){
                                bitmap.recycle();
                                bitmap = null;
                            }
                        }catch (Throwable e){
                            e.printStackTrace();
                        }

                        // Only chat images are uploaded; profile-mode crops stop after the file is
                        // saved.
                        if(!isProfile) setProfileImgeServerChat(file.getAbsolutePath());
                    }
                }catch (Throwable e){
                }
            }
            pendingImagePath = "";
        }else if(requestCode == 1116){
            if( resultCode == Activity.RESULT_OK ) {
                // type 0 means camera and type 1 means gallery; any other value, or a non-OK
                // result, launches nothing.
                int type = data.getIntExtra("type", -1);

                if(type == 0){
                    File f = PlupConfig.PlupPreferences.getProfileFile(FeedCommentActivity.this);
                    // The timestamped file name is fixed before launching so the camera writes
                    // there via EXTRA_OUTPUT and the 2211 result can check that file.
                    pendingImagePath =f.getAbsolutePath()+"/"+Calendar.getInstance().getTimeInMillis()+".jpg";
                    File f2 = new File(pendingImagePath);
                    Intent intent =
                            new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra( MediaStore.EXTRA_OUTPUT, Uri.fromFile( f2 ) );
                    intent.putExtra( "return-data", false);

                    startActivityForResult(intent, 2211);
                }else if(type == 1){
                    Intent intent = new Intent(Intent.ACTION_PICK).setType("image/*");
                    startActivityForResult(intent, 2212);
                }
                return;
            }
        }
    }

    /**
     * Counts consecutive upload failures: the first failure retries once, the second resets the
     * counter and stops, so each image gets at most two attempts.
     */
    private int uploadRetryCount = 0;
    public void setProfileImgeServerChat(final String path){
        try{
            if(loadingDialog != null){
                loadingDialog.show();
            }
        }catch (Exception e){}

        File mFile = new File(path);
        // A missing or empty file skips the upload and only dismisses the loading dialog.
        if(mFile != null && mFile.exists() && mFile.length() > 0){
            uploadTask = new ImageUploadTask(this, new ImageUploadTask.UploadListener() {

                @Override
                public void onSuccess(ImageUploadTask.UploadResult result) {

                    uploadRetryCount = 0;
                    try{
                        if(loadingDialog != null){
                            loadingDialog.dismiss();
                        }
                    }catch (Exception e){}

                    updateImageChat(result.imgUrl, chatInput);
                }

                @Override
                public void onFail() {
                    try{
                        if(loadingDialog != null){
                            loadingDialog.dismiss();
                        }
                    }catch (Exception e){}
                    uploadRetryCount++;

                    if(uploadRetryCount >1){
                        uploadRetryCount = 0;
                    }else{
                        setProfileImgeServerChat(path);
                    }
                }

            });
            // The thread-pool executor lets the upload run in parallel instead of queuing behind
            // other AsyncTasks on the serial executor; the task gets the file path and the
            // signed-in uid.
            uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{path, CommonUtils.getAuthUid(this)});

        }else{
            try{
                if(loadingDialog != null){
                    loadingDialog.dismiss();
                }
            }catch (Exception e){}
        }
    }

    /**
     * True means profile mode and is the default; only setIsChatingImage sets it false, which
     * switches crop to free size and enables the upload after cropping.
     */
    private boolean isProfileImage = true;
    public void setIsChatingImage(){
        if(!checkFam()){
            ConfirmDialog2 dialog = new ConfirmDialog2.Builder(this)
                    .setTitle(R.string.dialog_info)
                    .setMessage(R.string.profile_info_need_fam)
                    .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    })
                    .create();
            dialog.show();
        }else{
            // The flag must be cleared before the chooser opens, because startImageCrop and the
            // crop result read it later.
            isProfileImage = false;
            openCameraSelect();
        }
    }

    /**
     * Copies in 1 KB chunks until read returns -1 at end of stream, then closes both streams.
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

    private void startImageCrop(String filePath){
        boolean isProfile = isProfileImage;
        Intent intent = new Intent(this, ImageCropFreeSizeActivity.class);
        intent.putExtra("image-path", filePath);
        // Chat-image crops get the free-size flag; profile crops are opened without it.
        if(!isProfile){
            intent.putExtra("IsFreeSIZE", true);
        }

        startActivityForResult(intent, 2213);
    }
}
