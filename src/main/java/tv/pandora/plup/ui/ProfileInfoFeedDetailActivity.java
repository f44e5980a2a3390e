/*
 * Shows one profile feed post as a dimmed overlay. onCreate rebuilds a ProfileChatInfo from the
 * serialized map in the launching intent, and closes at once if none was passed. bindItem then
 * fills the text, avatar and image views and wires the click handlers. The option button opens a
 * dropdown: its report entry leads to ReportSingoActivity with the loaded image size. Its delete
 * entry is offered only to the post's author or an admin; it confirms through a dialog, removes
 * the post from the profileFeed and mainFeedList nodes in Firebase, and broadcasts the removed key
 * locally before closing.
 */
package tv.pandora.plup.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.shehabic.droppy.DroppyClickCallbackInterface;
import com.shehabic.droppy.DroppyMenuItem;
import com.shehabic.droppy.DroppyMenuPopup;

import java.util.Calendar;
import java.util.HashMap;

import tv.pandora.plup.PlupApplication;
import tv.pandora.plup.PlupConfig;
import tv.pandora.plup.R;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.common.ConfirmDialog2;
import tv.pandora.plup.common.DataSnapshotParser;
import tv.pandora.plup.common.ProfileViewBinder;
import tv.pandora.plup.data.DBManager;
import tv.pandora.plup.data.FeedMainInfo;
import tv.pandora.plup.data.ProfileChatInfo;
import tv.pandora.plup.data.ProfileInfo;

public class ProfileInfoFeedDetailActivity extends ActionBarActivity implements View.OnClickListener{
    private ImageView feedImage;
    /**
     * Uid read from the launching intent. The delete path uses it as the profileFeed child, while
     * the avatar, permission and mainFeedList lookups use the item's own uid.
     */
    private String uid;
    private Activity activity;
    private TextView descText;
    private TextView nickText;
    private TextView dateText;

    private ImageView profileImage;

    private DisplayImageOptions imageOptions;
    private View optionButton;
    /**
     * When false, the option button is hidden and a tap on the avatar opens ProfileInfoActivity.
     * It defaults to true when the intent omits the extra.
     */
    private boolean isProfileActivity = true;
    
    @Override
    @SuppressLint("NewApi")
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        getSupportActionBar().hide();
        setContentView( R.layout.profile_info_feed_detail );
        ((PlupApplication)getApplication()).sendTracker(getClass().getSimpleName());
        activity = this;
        
        // Tapping the dimmed area around the card closes the screen through onClick.
        findViewById(R.id.layout_dim_root).setOnClickListener(this);
        
        descText = (TextView)findViewById(R.id.tv_desc);
        nickText = (TextView)findViewById(R.id.tv_nick);
        dateText = (TextView)findViewById(R.id.tv_date);
        
        optionButton = findViewById(R.id.btn_option);
        
        profileImage = (ImageView)findViewById(R.id.iv_profile);
        feedImage = (ImageView)findViewById( R.id.iv_img );
        uid =  getIntent().getStringExtra( "uid" );
        isProfileActivity =  getIntent().getBooleanExtra( "isProfileActivity", true );
        
        @SuppressWarnings("unchecked")
        HashMap<String, Object> data = (HashMap<String, Object>) getIntent().getSerializableExtra( "profileChatInfo" );
        ProfileChatInfo item = null;
        if(data!=null) {
            item = new ProfileChatInfo();
            item.setHashMap(data);
        }
        
        // Without a passed post there is nothing to show, so the screen closes immediately.
        if(item!=null) {
            bindItem(item);
        }else {
            finish();
            // Passing 0 for both animations disables the window transition; each exit path in this
            // screen does the same.
            overridePendingTransition( 0, 0 );
        }
    }
    
    @Override
    public void onClick( View v ) {
        switch(v.getId()) {
            case R.id.layout_dim_root:
                finish();
                overridePendingTransition( 0, 0 );
                break;
        }
    }
    
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition( 0, 0 );
    }
    
    /**
     * Resets every view to its empty state first, then fills only the fields the post has. A
     * missing message, timestamp, uid or image path therefore leaves its view hidden, blank or on
     * the default avatar.
     */
    private void bindItem(final ProfileChatInfo item) {
        // RGB_565 uses two bytes per pixel instead of four for ARGB_8888, at the cost of
        // transparency. EXIF orientation is honoured, and a fallback drawable is shown on failure.
        imageOptions = new DisplayImageOptions.Builder()
        .cacheInMemory(true)
        .cacheOnDisk(true)
        .considerExifParams(true)
        .showImageOnFail(R.drawable.img_list_channel_d)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .build();   
        
        feedImage.setVisibility(View.GONE);
        
        descText.setText("");
        descText.setVisibility(View.GONE);
        nickText.setText("");
        dateText.setText("");
        profileImage.setImageResource( R.drawable.img_profile_d_2 );
        
        // Caps the image at three fifths of the screen height, with the integer division done
        // first. A 1920 px screen gives 1920 / 5 = 384, times 3 = 1152 px, and a 1921 px screen
        // gives the same result.
        int maxImageHeight = CommonUtils.getScreenHeight(activity) / 5 * 3;
        feedImage.setMaxHeight( maxImageHeight );
        
        if(item!=null) {

            if(!TextUtils.isEmpty(item.getMessage())) {
                descText.setVisibility(View.VISIBLE);
                descText.setText(item.getMessage());
            }
            
            // A timestamp of 0 or less is treated as absent and leaves the date blank; otherwise
            // it is shown relative to the current time.
            if(item.getTimeStamp()>0) {
                dateText.setText(CommonUtils.getTimeBefore(this, Calendar.getInstance().getTimeInMillis(), item.getTimeStamp()));
            }
            
            if(!TextUtils.isEmpty(item.getUid())) {
                // The avatar and nickname views are handed to ProfileViewBinder with the author
                // uid; without a uid they keep the defaults set above.
                new ProfileViewBinder(activity, profileImage, nickText, false).executeOnExecutor(item.getUid());
            }
            
            // loaded image size, passed on to the report screen
            final HashMap<String, Object> mImageWH = new HashMap<String, Object>();
            if(!TextUtils.isEmpty(item.getImgPath())) {
                feedImage.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage( item.getImgPath(), feedImage, imageOptions, new ImageLoadingListener() {
                    
                    @Override
                    public void onLoadingStarted( String imageUri, View view ) {
                    }
                    
                    @Override
                    public void onLoadingFailed( String imageUri, View view, FailReason failReason ) {
                    }
                    
                    @Override
                    public void onLoadingComplete( String imageUri, View view, Bitmap loadedImage ) {
                        // The size map is filled only when loading completes. A report opened
                        // before then, or after a failed load, carries an empty map.
                        mImageWH.put("w", loadedImage.getWidth());
                        mImageWH.put("h", loadedImage.getHeight());
                    }
                    
                    @Override
                    public void onLoadingCancelled( String imageUri, View view ) {
                    }
                } );
            }
            
            profileImage.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick( View v ) {
                    // The avatar tap acts only when isProfileActivity is false and the post has an
                    // author uid. FLAG_ACTIVITY_SINGLE_TOP reuses ProfileInfoActivity if it is
                    // already at the top of the task.
                    if(!TextUtils.isEmpty(item.getUid()) && !isProfileActivity) {
                        Intent intent = new Intent( activity, ProfileInfoActivity.class );
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.putExtra( "uid", item.getUid() );
                        // The locally stored profile supplies the image path when present; without
                        // one, the intent carries only the uid.
                        ProfileInfo profileinfo = DBManager.createInstnace( activity ).getProfileInfo( item.getUid() );
                        if(profileinfo!=null) {
                            intent.putExtra( "profileImgPath", profileinfo.getImgPath() );
                        }
                        activity.startActivity( intent );
                        activity.overridePendingTransition( 0, 0 );
                        ((PlupApplication)activity.getApplication()).generateEvent("event", "click:profile", "mainFeed");
                    }
                }
            });
            
            feedImage.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick( View v ) {

                }
            });
            
            boolean isadmin = false;
            // mUserInfo is a static field on MainActivity. Any exception while reading it, such as
            // a null reference, counts as not admin.
            try {
                isadmin = MainActivity.mUserInfo.isAdmin();
            }catch(Exception ignored) {
            }
            final boolean isDeletable;
            // Delete is offered when the post's author is the signed-in user, or when the current
            // user is an admin. A post without an author uid is never deletable.
            if(!TextUtils.isEmpty(item.getUid()) && (item.getUid().equals(CommonUtils.getAuthUid(activity)) || isadmin)) {
                isDeletable = true;
            }else {
                isDeletable = false;
            }
            
            // INVISIBLE rather than GONE keeps the button's space in the layout.
            if(!isProfileActivity) {
                optionButton.setVisibility(View.INVISIBLE);
            }
            optionButton.setOnClickListener( new View.OnClickListener() {
                
                @Override
                public void onClick( View v ) {
                    Log.e("dev", "xxxxxxxxxxx");
                    // Share is true and singo is false here. The menu therefore always has the
                    // report entry and adds delete only when isDeletable holds.
                    showOptionMenu(optionButton, item, mImageWH, true, false, isDeletable);
                }
            } );
        }
    }
    
    /**
     * Builds a dropdown anchored to btn. Entry 0 is always the report item and optional entries
     * follow in order, so a menu id depends on which flags are set.
     */
    private void showOptionMenu(View btn, final ProfileChatInfo item, final HashMap<String, Object> imageWH, final boolean share, final boolean singo, final boolean delete) {
        DroppyMenuPopup.Builder droppyBuilder = new DroppyMenuPopup.Builder( btn.getContext(), btn );
        droppyBuilder.addMenuItem(new DroppyMenuItem(activity.getString(R.string.feed_mainlist_option01)));
        if(singo) {
            droppyBuilder.addMenuItem(new DroppyMenuItem(activity.getString(R.string.feed_mainlist_option02)));
        }
        if(delete) {
            droppyBuilder.addMenuItem(new DroppyMenuItem(activity.getString(R.string.feed_mainlist_option03)));
        }
        droppyBuilder.triggerOnAnchorClick(false);
        droppyBuilder.setOnClick(new DroppyClickCallbackInterface() {
            @Override
            public void call(View v, int id) {
                Log.d("Clicked on ", id + "");
                // Ids are positions. With singo false, delete sits at 1. With singo true, 1 is the
                // singo entry, which this callback leaves alone, and delete moves to 2.
                if(id==0) {
                    openReport(item, imageWH);
                }else if(id==1) {
                    if(!singo) {
                        showDeleteDialog(item);
                    }
                }else if(id==2) {
                    showDeleteDialog(item);
                }
            }
        });
        droppyBuilder.setPopupAnimation(new com.shehabic.droppy.animations.DroppyFadeInAnimation());
        DroppyMenuPopup droppyMenu = droppyBuilder.build();
        droppyMenu.show();
    }
    
    private void openReport(ProfileChatInfo item, HashMap<String, Object> imageWH) {
        // Only posts with an image can be reported. The intent carries the post map, the image
        // size map from bindItem and isSingo set to false.
        if(!TextUtils.isEmpty(item.getImgPath())) {
            ImageLoader.getInstance().getDiskCache().get( item.getImgPath() );
            Intent intent = new Intent(activity, ReportSingoActivity.class);
            intent.putExtra("data", item.getHashMap());
            intent.putExtra("imageSize", imageWH);
            intent.putExtra("isSingo", false);
            activity.startActivity( intent );
            activity.overridePendingTransition( 0, 0 );
        }
    }
    
    /**
     * The positive button repeats the author-or-admin check at confirm time before touching
     * Firebase. If the check fails, nothing is removed and the screen stays open.
     */
    private void showDeleteDialog(final ProfileChatInfo item) {
        ConfirmDialog2 dialog = new ConfirmDialog2.Builder(activity).setTitle( R.string.dialog_info ).setMessage( R.string.feed_delete_dialog_desc ).setPositiveButton( R.string.feed_finish_dialog_delete, new DialogInterface.OnClickListener() {
            public void onClick( DialogInterface dialog, int which ) {
                boolean isadmin = false;
                try {
                    isadmin = MainActivity.mUserInfo.isAdmin();
                }catch(Exception ignored) {
                }
                if(!TextUtils.isEmpty(item.getUid()) && (item.getUid().equals(CommonUtils.getAuthUid(activity)) || isadmin)) {

                    try {
                        // The profileFeed entry sits under the intent uid and the post key. Any
                        // exception here is ignored, so the main feed cleanup below still runs.
                        new Firebase( PlupConfig.FIREBASE_AUTH_URL ).child( "profileFeed" ).child(uid).child(item.getKey()).removeValue();
                    }catch(Exception ignored) {}
                    
                    // Main feed entries are keyed as author uid + "__" + timestamp; for example,
                    // uid abc with timestamp 1500 gives abc__1500. The entry is read once before
                    // it is removed.
                    new Firebase( PlupConfig.FIREBASE_AUTH_URL ).child( "mainFeedList" ).child(item.getUid()+"__"+item.getTimeStamp()).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot snapshot) {
                            FeedMainInfo data = DataSnapshotParser.parseFeedMainInfo(snapshot);
                            if(data!=null) {
                                // A parsed copy is stored under mainFeedListRemove with the same
                                // key before the live entry is removed. If parsing yields null,
                                // the entry is removed without a copy.
                                new Firebase( PlupConfig.FIREBASE_AUTH_URL ).child( "mainFeedListRemove" ).child(data.getUid()+"__"+data.getTimeStamp()).setValue(data);
                            }
                            
                            new Firebase( PlupConfig.FIREBASE_AUTH_URL ).child( "mainFeedList" ).child(item.getUid()+"__"+item.getTimeStamp()).removeValue();
                        }

                        @Override
                        public void onCancelled(FirebaseError firebaseError) {
                            // If the read is cancelled, the entry is still removed, just without
                            // the stored copy.
                            new Firebase( PlupConfig.FIREBASE_AUTH_URL ).child( "mainFeedList" ).child(item.getUid()+"__"+item.getTimeStamp()).removeValue();
                        }
                    });
                    // The broadcast and finish happen right away, without waiting for the
                    // asynchronous Firebase calls above, so receivers see the key as removed
                    // before the server does.
                    Intent broadcastIntent = new Intent("tv.pandora.plup.ACTION_FEED_REMOVE_FINISH");
                    broadcastIntent.putExtra("key", item.getKey());
                    LocalBroadcastManager.getInstance(ProfileInfoFeedDetailActivity.this).sendBroadcast(broadcastIntent);
                    finish();
                    overridePendingTransition( 0, 0 );
                }
            }
        } ).create();
        dialog.show();
    }
}
