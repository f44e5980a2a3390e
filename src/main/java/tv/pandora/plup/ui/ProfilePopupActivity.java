/*
 * Shows another user's profile, or the viewer's own, as a popup that slides up over a dimmed
 * background, and lets the viewer follow, block, report, request a live broadcast, or edit their
 * own name and photo. onCreate reads the intent extras, wires the views and runs the entry
 * animation. It then either takes MainActivity.mUserInfo directly for the viewer's own profile or
 * fetches "user/<uid>" from Firebase once, and both paths end in populateProfile. Taps route
 * through the onClick switch, and the animated close paths go through dismissPopup. A photo change
 * chains showImageSourceDialog, onActivityResult with codes 2211/2212, startCrop and code 2213,
 * then setProfileImgeServer, which uploads the file and writes the new imgPath. Static state in
 * MainActivity (mUserInfo, mProfileInfo) is read and mutated here, so changes made in the popup
 * show up elsewhere in the app.
 */
package tv.pandora.plup.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import tv.pandora.plup.PlupApplication;
import tv.pandora.plup.PlupConfig;
import tv.pandora.plup.R;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.common.ViewUtils;
import tv.pandora.plup.common.ConfirmDialog2;
import tv.pandora.plup.common.SocialUserHelper;
import tv.pandora.plup.common.DataSnapshotParser;
import tv.pandora.plup.common.ImageUploadTask;
import tv.pandora.plup.common.ProfileViewBinder;
import tv.pandora.plup.data.DBManager;
import tv.pandora.plup.data.ProfileChatInfo;
import tv.pandora.plup.data.ProfileInfo;
import tv.pandora.plup.data.SubscriberInfo;
import tv.pandora.plup.data.UserInfo;
import tv.pandora.plup.swipeback.SwipeBackLayout;

public class ProfilePopupActivity extends ActionBarActivity implements View.OnClickListener {

	/**
	 * Only read by setInterceptTouchEvent, which lets child views stop the swipe-back gesture from
	 * taking their touches.
	 */
	private SwipeBackLayout swipeBackLayout;
	private View rootView;
	/**
	 * Height of the visible window frame last seen by the global layout listener. It starts at 0,
	 * so the first layout pass always records a value.
	 */
	private int lastWindowHeight;

	/**
	 * mainLayout and detailLayout are only looked up in populateProfile, so they stay null until
	 * profile data has arrived. The back and top-name taps swap between them.
	 */
	private LinearLayout mainLayout;	
	private LinearLayout detailLayout;	
	/**
	 * The broadcaster menu. It is hidden for the viewer's own profile, and opening it toggles
	 * subMenuLayout through toggleSubMenu.
	 */
	private LinearLayout menuLayout;
	private View menuBlockView;
	
	private View backgroundView;
	private LinearLayout rootLayout;
	private ImageView profileImage;
	/**
	 * Uid from the "uid" extra. It is the key for every Firebase path read or written here and for
	 * the local live-request and log records.
	 */
	private String userId;
	/**
	 * Stays null until populateProfile runs. For the viewer's own profile it is the same object as
	 * MainActivity.mUserInfo, so subscriber changes made through it also change the shared copy.
	 */
	private UserInfo userInfo;
	/**
	 * Screen name passed with every analytics event. Its value depends on whether the popup shows
	 * the viewer's own profile.
	 */
	private String trackingScreen;
	private boolean isMyProfile;
	private boolean isBroadcaster;
	/**
	 * Key of the current broadcast. It is only passed to SocialUserHelper.broadCastReport when the
	 * report entry is tapped.
	 */
	private String broadcastKey;
	/**
	 * Starts from the "isReport" extra and is flipped after each report call. The new value is
	 * handed back to the caller through setResult.
	 */
	private boolean isReported;
	/**
	 * Shared by every ImageLoader call here: the badge, and the local file shown after cropping.
	 */
	private DisplayImageOptions displayOptions;

	/**
	 * Sub-menu opened from menuLayout. toggleSubMenu only animates it when it is VISIBLE or GONE.
	 */
	private View subMenuLayout;
	private ImageView reportImage;
	private TextView nameText;
	private TextView descText;
	private Handler handler = new Handler();
    /**
     * The layout is fully built only when "uid" is non-empty. Otherwise the activity finishes at
     * once and none of the listeners below are set up.
     */
    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().hide();
        setContentView(R.layout.profile_popup_new_ui);
        ((PlupApplication) getApplication()).sendTracker(this.getClass().getSimpleName());
        
        // The remaining extras all default to false or null, so a caller that sends only "uid"
        // gets a plain, non-broadcast popup.
        userId = getIntent().getStringExtra("uid");
        isBroadcaster = getIntent().getBooleanExtra("isBroadCaster", false);
        broadcastKey = getIntent().getStringExtra("brKey");
        isReported = getIntent().getBooleanExtra("isReport", false);
        if(TextUtils.isEmpty(userId)){
            finish();
        }else{
        	fromMyPage = getIntent().getBooleanExtra("myactivity", false);
        	// A profile counts as the viewer's own when its uid equals the signed-in uid. That
        	// choice decides the tracking screen and, later, which controls are shown.
        	if(userId.equals(CommonUtils.getAuthUid(this))){
        		isMyProfile  =true;
        		trackingScreen = "myProfilePopupView";
        	}else{
        		isMyProfile = false;
        		trackingScreen = "mjProfilePopupView";
        	}
            // Caches images in memory and on disk and applies the EXIF rotation. RGB_565 uses two
            // bytes per pixel instead of four. Images fade in over 500 ms.
            displayOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
                    .cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).displayer(new FadeInBitmapDisplayer(500, true, true, false)).build();

            nameText = ((TextView) findViewById(R.id.tv_name));
            descText = (TextView)findViewById(R.id.tv_desc);
            swipeBackLayout = (SwipeBackLayout) findViewById(R.id.lay_swipeback);

            backgroundView = findViewById(R.id.view_background);
            backgroundView.setOnClickListener(this);
            backgroundView.setVisibility(View.INVISIBLE);

            rootLayout = ((LinearLayout) findViewById(R.id.layout_root));
            rootLayout.setVisibility(View.INVISIBLE);

            // Shows whatever drawable MainActivity.mSelectImgDrawable holds straight away, so the
            // photo area is not empty while the profile loads. ProfileViewBinder binds the image
            // again later.
            if(MainActivity.mSelectImgDrawable != null) {
                profileImage = (ImageView)findViewById(R.id.iv_img);
                profileImage.setImageDrawable(MainActivity.mSelectImgDrawable);
                
            }
            // The name passed by the caller fills the label until populateProfile binds the
            // fetched one.
            String displayName = getIntent().getStringExtra("displayName"); 
            if(!TextUtils.isEmpty(displayName)){
	            TextView tv_name = (TextView)findViewById(R.id.tv_name);
	            tv_name.setText(displayName);
            }

            // Both views are made visible here, just before the animators start. Because
            // translationY starts at the screen height, the first drawn frame of the card is still
            // below the screen.
            rootLayout.setVisibility(View.VISIBLE);
            backgroundView.setVisibility(View.VISIBLE);

            // Despite its name, this animator slides the card up. For a screen 1920 px tall,
            // translationY goes from 1920 to 0 over 500 ms.
            ObjectAnimator fadeOut = ObjectAnimator.ofFloat(rootLayout, "translationY", CommonUtils.getScreenHeight(this), 0);
            fadeOut.setDuration(500);
            // The background alpha rises from 0.1 to 1 over the same 500 ms.
            ObjectAnimator fadeIn = ObjectAnimator.ofFloat(backgroundView, "alpha", .1f, 1);
            fadeIn.setDuration(500);

            final AnimatorSet mAnimationSet = new AnimatorSet();

            // play().with() starts both animators together, so the slide and the dimming finish at
            // the same moment.
            mAnimationSet.play(fadeIn).with(fadeOut);

            mAnimationSet.start();

            findViewById(R.id.layout_finish).setOnClickListener(this);
            rootView = findViewById(R.id.root);
            // The soft keyboard is detected from the visible window height. The check only acts
            // when the height changes and the new height is above two thirds of the screen. On a
            // 1920 px screen the threshold is 1280: a frame of 1800 swaps the label back in, while
            // a frame of 1100 (keyboard open) does nothing. Any exception in the check is
            // swallowed.
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    try {
                        Rect r = new Rect();
                        rootView.getWindowVisibleDisplayFrame(r);
                        int height = r.bottom - r.top;
                        if (lastWindowHeight != height) {
                            lastWindowHeight = height;
                            // keyboard hidden again: show the name label instead of the editor
                            if(lastWindowHeight>CommonUtils.getScreenHeight(ProfilePopupActivity.this)*2/3){
                                ((TextView)findViewById(R.id.tv_name)).setVisibility(View.VISIBLE);
                                ((EditText)findViewById(R.id.ev_name)).setVisibility(View.INVISIBLE);
                            }
                        }
                    } catch (Exception e) {

                    }
                }           
            });
            
            subMenuLayout = findViewById(R.id.layout_sub_menu);
            menuLayout = (LinearLayout)findViewById(R.id.layout_menu);
            menuBlockView = findViewById(R.id.layout_menu_block);
            // The menu entry and the block entry share the onClick switch. layout_menu_block and
            // layout_block both lead to the same block or unblock case.
            menuBlockView.setOnClickListener(this);
            menuLayout.setOnClickListener(this);
            findViewById(R.id.layout_block).setOnClickListener(this);
            
            findViewById(R.id.layout_report).setOnClickListener(this);
            reportImage = ((ImageView)findViewById(R.id.img_report));
            // A broadcaster popup shows the menu instead of the separate block entry. The report
            // icon shows the "on" image when the caller says the broadcast is already reported.
            if(isBroadcaster){

            	menuLayout.setVisibility(View.VISIBLE);
            	menuBlockView.setVisibility(View.GONE);
            	if(isReported){
            		reportImage.setImageResource(R.drawable.btn_chatting_declare_on);    		
            	}else{
            		reportImage.setImageResource(R.drawable.btn_chatting_declare_off);    		
            	}
            }
            // On the viewer's own profile opened from their page, the menu and friend button are
            // hidden and the edit icon is shown. The ID label shows the last colon-separated part
            // of the signed-in uid: "abc:123" gives "ID : 123", and a uid without a colon leaves
            // the label hidden.
            if(fromMyPage && isMyProfile){
            	menuLayout.setVisibility(View.GONE);
            	menuBlockView.setVisibility(View.GONE);
            	findViewById(R.id.iv_friend_select).setVisibility(View.INVISIBLE);
            	((ImageView)findViewById(R.id.iv_profile_modify)).setVisibility(View.VISIBLE);
            	
            	TextView tv_app_id = (TextView)findViewById(R.id.tv_app_id);
            	String uid = CommonUtils.getAuthUid(this);
            	if(!TextUtils.isEmpty(uid)){
            		String[] splits = uid.split(":");
            		if(splits!=null && splits.length>1){
            			tv_app_id.setText("ID : "+splits[splits.length-1]);
            			tv_app_id.setVisibility(View.VISIBLE);
            		}
            	}
            }
            
            // An admin viewer sees the full viewed uid instead, which replaces any text set above.
            // A tap opens AdminActivity with "userid". A long press also passes the current name
            // label and "is_user". Any exception here is swallowed.
            try{
	            if(MainActivity.mUserInfo != null && MainActivity.mUserInfo.isAdmin()){
	            	TextView tv_app_id = (TextView)findViewById(R.id.tv_app_id);
	            	final String uid = userId;
	            	if(!TextUtils.isEmpty(uid)){
	            		tv_app_id.setText(uid);
	            		tv_app_id.setVisibility(View.VISIBLE);
	            		tv_app_id.setOnClickListener(new View.OnClickListener(){
	
									@Override
									public void onClick(View v) {
	            					Intent i = new Intent(ProfilePopupActivity.this,AdminActivity.class);
	            					i.putExtra("userid", uid);
	            					startActivity(i);
									}
	            		});
	            		
	            		tv_app_id.setOnLongClickListener(new View.OnLongClickListener(){
	
										@Override
										public boolean onLongClick(View v) {
		            					Intent i = new Intent(ProfilePopupActivity.this,AdminActivity.class);
		            					i.putExtra("userid", uid);
		            		 			i.putExtra("name", nameText.getText().toString());
		            					i.putExtra("is_user", true);
		            					startActivity(i);
										return false;
									}
	            		});
	            	}
	            }
            }catch(Exception e){}
            // The viewer's own profile needs no fetch. Any other profile is read once from
            // "user/<uid>". onCancelled is empty, so if the read fails, populateProfile never runs
            // and only the name and drawable from onCreate remain.
            if(isMyProfile){
            	userInfo = MainActivity.mUserInfo;
            	populateProfile();
            }else{
                Firebase firebase = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("user").child(userId);
                firebase.addListenerForSingleValueEvent(new ValueEventListener() {

                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // populateProfile does nothing when parsing yields null, so a missing user
                        // node leaves the popup in its initial state.
                        userInfo = DataSnapshotParser.parseUserInfo(dataSnapshot);
                    	populateProfile();
                    }

                    @Override
                    public void onCancelled(FirebaseError firebaseError) {

                    }
                });
                
                // Admins also see the app version and time read from "userDevice".
                if(MainActivity.mUserInfo != null && MainActivity.mUserInfo.isAdmin()){
                    // This read is separate from the user fetch, so its text can be appended
                    // before or after populateProfile runs.
                    Firebase cfirebase = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("userDevice").child(userId);
                    cfirebase.addListenerForSingleValueEvent(new ValueEventListener() {

                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            try {
                                if (dataSnapshot.getValue() == null) {
                                    return;
                                }
                                // The node's children as a map. "myappver" is expected to hold
                                // "<version>_<millis>", though a value without an underscore is
                                // also shown.
                                Map<String, Object> map = (Map<String, Object>) dataSnapshot.getValue(true);
                                String appver = "" + map.get("myappver");
                                String appdate = "";
                                if(appver==null){
                                	return;
                                }
                                try{
                                	// A version string longer than 10 characters sets
                                	// hasLongAppVersion. That flag is what lets an admin's tap on
                                	// the photo open the message dialog.
                                	if(appver.length()>10){
                                		hasLongAppVersion = true;
                                	}
                                }catch(Exception e){}
                                try{
                                	// "1.2.3_<millis>" splits into "1.2.3" and a timestamp
                                	// formatted with kk, an hour from 1 to 24. If the second part
                                	// is not a number, appver keeps the first part and appdate
                                	// stays empty, and the exception is swallowed.
                                	String[] zz = appver.split("_");
                                	if(zz!=null && zz.length>1){
                                		appver=zz[0];
                                		long date = Long.parseLong(zz[1]);
                                		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
                                		appdate = df.format(date);
                                	}
                                }catch(Exception e){}
                                try{
                                	TextView tv_app_id = (TextView) findViewById(R.id.tv_app_id);
                                	// Appended on a new line under the uid, so the label reads
                                	// uid, then "version/date".
                                	tv_app_id.setText(tv_app_id.getText()+"\n"+appver+"/"+appdate);
                                }catch(Exception e){}
                                
                            }catch(Exception e){}
                        }

						@Override
						public void onCancelled(FirebaseError firebaseError) {
							
						}
                    });
                	
                }
            }
        }
    }
    /**
     * Written only by the admin device callback in onCreate and read only by the admin photo tap.
     * Until the device data arrives, or if it is short, the tap does nothing.
     */
    boolean hasLongAppVersion = false;
    
    /**
     * Binds the loaded userInfo into the layout and sets up the per-profile controls. It runs on
     * the main thread from onCreate or the Firebase callback. With a null userInfo it changes
     * nothing.
     */
    private void populateProfile() {
    	if(userInfo!=null){

        	// Back and the top name stay hidden on the main view. onClick hides them again
        	// whenever it returns from the detail view.
        	findViewById(R.id.layout_back).setVisibility(View.INVISIBLE);
        	findViewById(R.id.layout_back).setOnClickListener(this);
        	ViewUtils.set(findViewById(R.id.layout_finish), null);
        	TextView tv_top_name = (TextView) findViewById(R.id.tv_top_name);
            tv_top_name.setOnClickListener(this);
            tv_top_name.setVisibility(View.INVISIBLE);
            detailLayout = (LinearLayout) findViewById(R.id.layout_detail);
            mainLayout = (LinearLayout) findViewById(R.id.layout_main);
            profileImage = (ImageView)findViewById(R.id.iv_img);
            TextView tv_name = (TextView)findViewById(R.id.tv_name);
            // The "admin" tag and a fixed dark-blue name colour mark profiles whose own data says
            // isAdmin.
            if(userInfo.isAdmin()){
            	findViewById(R.id.tv_admin).setVisibility(View.VISIBLE);
            	tv_name.setTextColor(Color.parseColor("#07147c"));
            }
            
            // A "badge" URL inside background_animation is loaded into the badge backdrop. Without
            // a URL, admins get the bundled channel label instead. If there is no
            // background_animation map at all, nothing is shown.
            if(userInfo != null && userInfo.getBackground_animation() != null){
            	String address = (String) userInfo.getBackground_animation().get("badge");
            	if(!TextUtils.isEmpty(address)){
            		ImageView iv_badge_back = ((ImageView) findViewById(R.id.iv_badge_back));
            		iv_badge_back.setVisibility(View.VISIBLE);
            		ImageLoader.getInstance().displayImage(address, iv_badge_back, displayOptions);
            		
            	}else if(userInfo.isAdmin()){
            		ImageView iv_badge_back = ((ImageView) findViewById(R.id.iv_badge_back));
            		iv_badge_back.setVisibility(View.VISIBLE);
            		iv_badge_back.setImageResource(R.drawable.img_channel_label);
            	}
            }
            
            // Hands the image view, both name views and the description view to ProfileViewBinder
            // for userId.
            new ProfileViewBinder(this, profileImage, tv_name, tv_top_name, false, descText,"").executeOnExecutor(userId);
            

            // updateFriendButton sends ACTION_FRIEND_UPDATE every time it runs, including this
            // first call before anything has changed.
            updateFriendButton();
            TextView tv_watch_live = ((TextView)findViewById(R.id.tv_watch_live));
            ViewUtils.set(tv_watch_live, null);
            tv_watch_live.setOnClickListener(this);
            
            // On the viewer's own profile the name label becomes editable through onClick. The
            // photo tap only opens the source dialog when the popup was also opened from the
            // viewer's page.
            if(isMyProfile){
            	menuLayout.setVisibility(View.GONE);
            	menuBlockView.setVisibility(View.GONE);
            	tv_name.setOnClickListener(this);
            	tv_watch_live.setVisibility(View.GONE);
            	profileImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if(isMyProfile && fromMyPage){
							showImageSourceDialog();
							((PlupApplication) getApplication()).generateEvent("event", "click:picture", trackingScreen);
						}
					}
				});
            }else{
            	// An admin viewing someone else gets a message dialog on the photo: on tap only
            	// while hasLongAppVersion is true, and on long press always. Each dialog has a
            	// single-line field capped at 32 characters. OK writes a new SendUserPush entry
            	// addressed to this user.
            	if(MainActivity.mUserInfo != null && MainActivity.mUserInfo.isAdmin()){

            		profileImage.setOnClickListener(new View.OnClickListener() {
    					@Override
    					public void onClick(View view) {
    						if(hasLongAppVersion)
    						
    						{
    							try{
                        	RelativeLayout lay = new RelativeLayout(ProfilePopupActivity.this);
                            int dp = CommonUtils.getDpToPix(ProfilePopupActivity.this, 10);
                            lay.setPadding(dp,dp,dp,dp);
                            final EditText mEditText = new EditText(ProfilePopupActivity.this);
                            mEditText.setSingleLine();
                            final int maxLength = 32;
                            InputFilter[] filterArray = new InputFilter[1];
                            filterArray[0] = new InputFilter.LengthFilter(maxLength);
                            mEditText.setFilters(filterArray);
                            lay.addView(mEditText,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            				
            				ConfirmDialog2.Builder builder = new ConfirmDialog2.Builder(ProfilePopupActivity.this);
            				builder.setTitle(R.string.dialog_info);
                			// The dialog message is the send_ok_message_title1 template filled
                			// with the viewed user's display name.
                			builder.setMessage(String.format(getString(R.string.send_ok_message_title1),userInfo.getDisplayName()));
                			builder.addViewContentss(lay);
            				builder.setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {

            					@Override
            					public void onClick(DialogInterface dialog, int which) {
  									// The tap variant sends a JSON memo, for example
  									// {"name":"Ann","msg":"hello"}, built from the viewer's
  									// profile name and the typed text. A failing put is swallowed
  									// and leaves fewer keys.
  									JSONObject mJSONObject = new JSONObject();
    									try{
    										mJSONObject.put("name", MainActivity.mProfileInfo.getDisplayName());
    										mJSONObject.put("msg", mEditText.getText().toString());
    									}catch(Exception e){
    										
    									}
                            	  	String message = mJSONObject.toString();
  								// push() creates a new unique child key, so each send adds an
  								// entry instead of overwriting the previous one.
  								Firebase mFirebase = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("SendUserPush").push();
  								HashMap<String, Object> newUser = new HashMap<String, Object>();
  								newUser.put("get_uid", userId);
  								newUser.put("memo", message);
  								newUser.put("send_uid", CommonUtils.getAuthUid(ProfilePopupActivity.this));
  								mFirebase.setValue(newUser, new Firebase.CompletionListener() {

  									@Override
  									public void onComplete(FirebaseError firebaseError, Firebase firebase) {
  										if (firebaseError == null) {
  											Toast.makeText(ProfilePopupActivity.this, R.string.send_ok_message, Toast.LENGTH_SHORT).show();
  										}
  									}
  								});
            						}
            				});
            				
            				builder.show();
    							}catch(Exception e){}
    						}
    					}
            		});

            		// The long-press variant sends the typed text as the memo without the JSON
            		// wrapper. It returns true, so the long press is consumed.
            		profileImage.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View view) {
							try{
                        	RelativeLayout lay = new RelativeLayout(ProfilePopupActivity.this);
                            int dp = CommonUtils.getDpToPix(ProfilePopupActivity.this, 10);
                            lay.setPadding(dp,dp,dp,dp);
                            final EditText mEditText = new EditText(ProfilePopupActivity.this);
                            mEditText.setSingleLine();
                            final int maxLength = 32;
                            InputFilter[] filterArray = new InputFilter[1];
                            filterArray[0] = new InputFilter.LengthFilter(maxLength);
                            mEditText.setFilters(filterArray);
                            lay.addView(mEditText,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            				
            				ConfirmDialog2.Builder builder = new ConfirmDialog2.Builder(ProfilePopupActivity.this);
            				builder.setTitle(R.string.dialog_info);
                			builder.setMessage(String.format(getString(R.string.send_ok_message_title1),userInfo.getDisplayName()));
                			builder.addViewContentss(lay);
            				builder.setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {

            					@Override
            					public void onClick(DialogInterface dialog, int which) {
                            	  	String message = mEditText.getText().toString();
  								Firebase mFirebase = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("SendUserPush").push();
  								HashMap<String, Object> newUser = new HashMap<String, Object>();
  								newUser.put("get_uid", userId);
  								newUser.put("memo", message);
  								newUser.put("send_uid", CommonUtils.getAuthUid(ProfilePopupActivity.this));
  								mFirebase.setValue(newUser, new Firebase.CompletionListener() {

  									@Override
  									public void onComplete(FirebaseError firebaseError, Firebase firebase) {
  										if (firebaseError == null) {
  											Toast.makeText(ProfilePopupActivity.this, R.string.send_ok_message, Toast.LENGTH_SHORT).show();
  										}
  									}
  								});
            						}
            				});
            				
            				builder.show();
							}catch(Exception e){}
            				
							return true;
						}
            		});
            	
            	}
            	// Only other users' profiles refresh the block icons. Own profiles have the menu
            	// hidden anyway.
            	updateBlockButton();
            }
            ((TextView)findViewById(R.id.tv_like)).setText(CommonUtils.makePriceComma(String.valueOf(userInfo.getLike())));

        	final ImageView iv_badge = ((ImageView)findViewById(R.id.iv_badge));
            final TextView tv_global_ranking = ((TextView)findViewById(R.id.tv_global_ranking));
            // Reads this user's weekly ranking once. A missing node or "rank" leaves rank at 0,
            // shown as "1000+". A found rank, such as 7, is put into ranking_format_number2.
            Firebase firebase = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("ranking").child("weekly").child(userId);
            firebase.addListenerForSingleValueEvent(new ValueEventListener() {

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                	int rank = 0;
                    if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                        JSONObject j = null;
						try {
							j = (JSONObject) CommonUtils.toJSON((HashMap<String, ?>) dataSnapshot.getValue());
						} catch (JSONException e) {
						}
                        if(j!=null){
                            // optLong returns 0 when "rank" is absent, which lands in the same
                            // "1000+" case as a missing node.
                            rank = (int) j.optLong("rank");
                        }
                    }
                    String rankss;
                    if(rank==0){
                    	rankss="1000+";
                    }else{
                    	rankss=String.format(getString(R.string.ranking_format_number2),String.valueOf(rank));
                    }
                	tv_global_ranking.setText(rankss);
                	// Ranks 1 to 3 get a medal image and store the rank as the view's tag. rank 0
                	// also meets rank<=3, which makes iv_badge visible with tag 0 while setting no
                	// image.
                	if(rank<=3){
                		iv_badge.setVisibility(View.VISIBLE);
                		iv_badge.setTag(rank);
                		if(rank==1){
                			iv_badge.setImageResource(R.drawable.icon_ranking_1st_badge);
                		}else if(rank==2){
                			iv_badge.setImageResource(R.drawable.icon_ranking_2nd_badge);
                		}else if(rank==3){
                			iv_badge.setImageResource(R.drawable.icon_ranking_3rd_badge);
                		}
                	}
                }

                @Override
                public void onCancelled(FirebaseError firebaseError) {

                }
            });
    	}
    }

    /**
     * Sets the friend toggle icon from CommonUtils.isMyFriend: minus when already a friend, plus
     * otherwise. It is hidden on the viewer's own profile. The local ACTION_FRIEND_UPDATE
     * broadcast follows every call.
     */
    private void updateFriendButton() {
        ImageView iv_friend_select = (ImageView) findViewById(R.id.iv_friend_select);
        iv_friend_select.setOnClickListener(this);
        ViewUtils.set(iv_friend_select, null);
        if(isMyProfile){
        	iv_friend_select.setVisibility(View.GONE);
        }else if (CommonUtils.isMyFriend(userId)) {
            iv_friend_select.setImageResource(R.drawable.icon_friend_minus_b);
        } else {
            iv_friend_select.setImageResource(R.drawable.icon_friend_plus_b);
        }
        
        Intent intent = new Intent("tv.pandora.plup.ACTION_FRIEND_UPDATE");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Both block icons always show the same state, taken from MainActivity.mUserInfo's block list.
     * When mUserInfo is null, the icons keep whatever they had.
     */
    private void updateBlockButton() {
        ImageView iv_report =  (ImageView) findViewById(R.id.iv_block);
        ImageView iv_menu_report = (ImageView) findViewById(R.id.iv_menu_block);

        if (MainActivity.mUserInfo != null) {
            if (MainActivity.mUserInfo.containsBlockUser(userId)) {
                iv_report.setImageResource(R.drawable.icon_popup_report);
                iv_menu_report.setImageResource(R.drawable.icon_popup_report);
            } else {
                iv_report.setImageResource(R.drawable.icon_popup_report_d);
                iv_menu_report.setImageResource(R.drawable.icon_popup_report_d);
            }
        }
    }
    
    /**
     * Only acts while the app is broadcasting. It builds a ProfileInfo from userInfo, or from the
     * name label when userInfo never loaded, and passes it to the active broadcast activity if it
     * is one of the two BroadCastHW types. Any other activity type receives nothing.
     */
    private void notifyBlockUser() {
    	if(((PlupApplication)getApplication()).isBroadcasting()){
    		ProfileInfo profileInfo = new ProfileInfo();
    		profileInfo.setUid(userId);
    		if(userInfo != null){
    			profileInfo.setDisplayName(userInfo.getDisplayName());
    			profileInfo.setImgPath(userInfo.getImgPath());
    		}else{
    			profileInfo.setDisplayName(nameText.getText().toString());
    		}
    		if(((PlupApplication)getApplication()).getBroadCastActivity() instanceof BroadCastHWActivity){
    			((BroadCastHWActivity)((PlupApplication)getApplication()).getBroadCastActivity()).addBlockUser(profileInfo);
    		}else if(((PlupApplication)getApplication()).getBroadCastActivity() instanceof BroadCastHWActivity2){
    			((BroadCastHWActivity2)((PlupApplication)getApplication()).getBroadCastActivity()).addBlockUser(profileInfo);
    		}
    	}
    }
    /**
     * Handles every view registered with this activity as listener. The cases that end in
     * dismissPopup finish the activity only after the exit animation.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.view_background:
            case R.id.layout_finish:
                dismissPopup(false);
                ((PlupApplication) getApplication()).generateEvent("event", "click:close", trackingScreen);
            	break;
            // Returns from the detail view to the main view. The menu comes back only for other
            // users' profiles, because it stays hidden on the viewer's own.
            case R.id.tv_top_name:
            case R.id.layout_back:
				findViewById(R.id.layout_back).setVisibility(View.INVISIBLE);
	            findViewById(R.id.tv_top_name).setVisibility(View.INVISIBLE);
	            if(!isMyProfile){
	            	menuLayout.setVisibility(View.VISIBLE);
	            }
	            detailLayout.setVisibility(View.GONE);
	            mainLayout.setVisibility(View.VISIBLE);
                break;
            // Name editing is allowed only on the viewer's own profile opened from their page. The
            // label is replaced by the editor, prefilled with its text, and the keyboard is forced
            // open. The save runs only when the editor's action id equals KeyEvent.KEYCODE_BACK.
            // Other action ids return false, so default handling goes on.
            case R.id.tv_name:
            	if(isMyProfile && fromMyPage){
                	final TextView tv_name = (TextView) findViewById(R.id.tv_name);
	            	tv_name.setVisibility(View.INVISIBLE);
	            	final EditText editText = ((EditText)findViewById(R.id.ev_name));
	            	editText.setText(((TextView)findViewById(R.id.tv_name)).getText().toString());
	            	editText.setVisibility(View.VISIBLE);
	                editText.requestFocus();
	                InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	                mgr.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
	                editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
						@Override
						public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
							boolean handled = false;
						    if (actionId == KeyEvent.KEYCODE_BACK) {
						    	setDisplayMyName(editText,tv_name);
						        handled = true;
								((PlupApplication) getApplication()).generateEvent("event", "click:editName", trackingScreen);
						    }
						    return handled;
						}
		    		});
            	}
                break;
            // Toggles following. Removal updates the local subscriber lists only when the server
            // call succeeds. Adding updates both lists in the completion callback: this user goes
            // into the viewer's list and the viewer into this user's list. The icon is then
            // redrawn.
            case R.id.iv_friend_select:
                if (CommonUtils.isMyFriend(userId)) {
                    SocialUserHelper.removeFriend(this, userId, new Firebase.CompletionListener() {
						
						@Override
						public void onComplete(FirebaseError firebaseError, Firebase firebase) {
							if(firebaseError==null){
								removeSubscriber();
							}
						}
					});
                    ((PlupApplication) getApplication()).generateEvent("event", "click:following", trackingScreen, (long) 0);
                } else {
                		SocialUserHelper.addFriend(this, userId, userInfo.getDisplayName(), userInfo.getImgPath(), new Firebase.CompletionListener() {
							
							@Override
							public void onComplete(FirebaseError firebaseError, Firebase firebase) {
								SubscriberInfo info = new SubscriberInfo();
			                    info.setUid(userId);
			                    info.setDisplayName(userInfo.getDisplayName());
			                    info.setImgPath(userInfo.getImgPath());
			                    MainActivity.mUserInfo.addMysubscribers(info);
			                    
			                    SubscriberInfo info_my = new SubscriberInfo();
			                    info_my.setUid(CommonUtils.getAuthUid(ProfilePopupActivity.this));
			                    info_my.setDisplayName(CommonUtils.getAuthDiaplayName());
			                    info_my.setImgPath(CommonUtils.getAuthImgPath());
			                    userInfo.addSubscribers(info_my);
			                    
			    				updateFriendButton();
							}
						});
                    	
                    ((PlupApplication) getApplication()).generateEvent("event", "click:following", trackingScreen, (long) 1);
                }
                break;
            // The same view either requests a live broadcast or starts watching one, depending on
            // whether its text equals profile_broadcast_request. Requests per user have a cooldown
            // of redemand-minutes × 60 × 1000 ms. With 10 minutes the cooldown is 600000 ms; a
            // request made 4 minutes ago gets a toast showing the 6 minutes left, and nothing is
            // sent.
            case R.id.tv_watch_live:
                TextView tv = (TextView)view;
                if(getString(R.string.profile_broadcast_request).equals(tv.getText().toString())){
                    long datetime = DBManager.createInstnace(this).getLiveRequest(userId);
                    long now = System.currentTimeMillis();
                    long delaytimes = 60L * PlupConfig.PlupPreferences.getLiveRequestRedemandTime(this)*1000L;

                	if(datetime>0 && (now-datetime)<delaytimes){
                		Toast.makeText(this, String.format(getString(R.string.live_request_notime),CommonUtils.getTimeText(this, delaytimes-(now-datetime))), Toast.LENGTH_SHORT).show();
                		break;
                	}
                    // The request time is stored before the push is sent, so the cooldown starts
                    // even if the send later fails.
                    DBManager.createInstnace(this).addLiveRequest(userId, now);
                    
                    sendBroadcastRequest();
                    ((PlupApplication) getApplication()).generateEvent("event", "click:watchLike", trackingScreen);
                }else{
                	// Starting a live stream waits for the exit animation. dismissPopup calls
                	// MainActivity.startLiveByUid after finish.
                	dismissPopup(true);
                }
                break;
            case R.id.layout_menu:
            	toggleSubMenu();
            	break;
            // Blocks or unblocks this user, reading the name from the label. Nothing happens when
            // MainActivity.mUserInfo is null. An admin first reads "uniqueid" from userDevice and
            // passes it to addBlockUser, using an empty string if it is missing; a non-admin
            // passes null. A successful block updates the local list and icons, notifies the
            // broadcast screen, drops the friendship if there is one, and closes the popup.
            case R.id.layout_menu_block:
            case R.id.layout_block:
            	final TextView tv_name = (TextView) findViewById(R.id.tv_name);
            	final String name = tv_name.getText().toString();
                if(MainActivity.mUserInfo == null){
                	break;
                }
                if(!MainActivity.mUserInfo.containsBlockUser(userId)) {
                	if(MainActivity.mUserInfo.isAdmin()){
                        Firebase cfirebase = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("userDevice").child(userId);
                        cfirebase.addListenerForSingleValueEvent(new ValueEventListener() {

                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                            	String uniqueid = "";
                                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                                    JSONObject j = null;
									try {
										j = (JSONObject) CommonUtils.toJSON((HashMap<String, ?>) dataSnapshot.getValue());
									} catch (JSONException e) {
									}
                                    if(j!=null){
                                        try {
											uniqueid = j.getString("uniqueid");
										} catch (JSONException e) {}
                                    }
                                }
                                SocialUserHelper.addBlockUser(ProfilePopupActivity.this, MainActivity.mUserInfo.isAdmin(), userId, uniqueid, name, new Firebase.CompletionListener() {
	                            	 
	                               @Override
	                               public void onComplete(FirebaseError firebaseError, Firebase firebase) {
	                           		if(firebaseError==null){
	                           			MainActivity.mUserInfo.addBlock_user(userId);
	                                  updateBlockButton();
	                          		notifyBlockUser();
	                           			if(CommonUtils.isMyFriend(userId)){
		            	                    SocialUserHelper.removeFriend(ProfilePopupActivity.this, userId, new Firebase.CompletionListener() {
		            							
		            							@Override
		            							public void onComplete(FirebaseError firebaseError, Firebase firebase) {
		            	                            removeSubscriber();													
		            								dismissPopup(false);
		            							}
		            						});
	                           			}else{											
		                           			dismissPopup(false);
	                           			}
	                           		}
	                               }
	                            });
                            }

    						@Override
    						public void onCancelled(FirebaseError firebaseError) {
    							
    						}
                        });
                	}else{
	                    SocialUserHelper.addBlockUser(this, MainActivity.mUserInfo.isAdmin(), userId, null, name, new Firebase.CompletionListener() {
	                    	 
	                        @Override
	                        public void onComplete(FirebaseError firebaseError, Firebase firebase) {
	                    		if(firebaseError==null){
	                    			MainActivity.mUserInfo.addBlock_user(userId);
	                               updateBlockButton();
	                    		notifyBlockUser();
	                   			if(CommonUtils.isMyFriend(userId)){
	        	                    SocialUserHelper.removeFriend(ProfilePopupActivity.this, userId, new Firebase.CompletionListener() {
	        							
	        							@Override
	        							public void onComplete(FirebaseError firebaseError, Firebase firebase) {
	        	                            removeSubscriber();													
	        								dismissPopup(false);
	        							}
	        						});
	                   			}else{											
	                   			dismissPopup(false);
	                   			}
	                    		}
	                        }
	                     });
                	}
                    ((PlupApplication) getApplication()).generateEvent("event", "click:block", trackingScreen, (long) 1);
                } else {
                    // Unblocking only updates the local list and icons. The popup stays open.
                    SocialUserHelper.removeBlockUser(this, userId, name,new Firebase.CompletionListener() {
                        @Override
                        public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                    		if(firebaseError==null){
		                        MainActivity.mUserInfo.removeBlock_user(userId);
		                       updateBlockButton();
                    		}
                        }
                     });
                    ((PlupApplication) getApplication()).generateEvent("event", "click:block", trackingScreen, (long) 0);
                }
                // In a broadcaster popup the sub-menu is closed as soon as the action is sent,
                // without waiting for the server reply.
                if(isBroadcaster){
                	toggleSubMenu();
                }
            	break;

            case R.id.layout_report:
                // The callback flips isReported without looking at firebaseError and returns the
                // new value through setResult, so the caller sees it even if the user closes the
                // popup by a path that calls finish. The sub-menu closes right away.
                SocialUserHelper.broadCastReport(this, broadcastKey ,trackingScreen,isReported,new Firebase.CompletionListener() {
                    @Override
                    public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                        isReported=!isReported;
                        Intent resultData = new Intent();
                        resultData.putExtra("isReport", isReported);
                        setResult(RESULT_OK,resultData);
                        if(isReported){
                            reportImage.setImageResource(R.drawable.btn_chatting_declare_on);
                        }else{
                            reportImage.setImageResource(R.drawable.btn_chatting_declare_off);
                        }
                    }
                });
                toggleSubMenu();
                break;
        }
    }
    /**
     * Undoes the follow on both sides locally, then redraws the friend icon and sends the update
     * broadcast. It assumes both MainActivity.mUserInfo and userInfo are set.
     */
    private void removeSubscriber(){
		MainActivity.mUserInfo.removeMysubscribers(userId);
		userInfo.removeSubscribers(CommonUtils.getAuthUid(ProfilePopupActivity.this));													
		updateFriendButton();
    }

    /**
     * Back runs the same exit animation as the close button instead of finishing at once.
     */
    @Override
    public void onBackPressed() {
    	dismissPopup(false);
    }

    /**
     * Slides the card down by the screen height and fades the background from 1 to 0, both over
     * 300 ms. finish() waits for onAnimationEnd, and overridePendingTransition(0, 0) suppresses
     * the system exit animation so the one here is not doubled. When isStartLive is true, the live
     * stream starts after finish.
     */
    private void dismissPopup(final boolean isStartLive) {
        TranslateAnimation ani = new TranslateAnimation(0, 0, 0, CommonUtils.getScreenHeight(this));
        ani.setDuration(300L);
        ani.setAnimationListener(new Animation.AnimationListener() {
            
            @Override
            public void onAnimationStart(Animation animation) {
            }
            
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            
            @Override
            public void onAnimationEnd(Animation animation) {
                rootLayout.setVisibility(View.GONE);
                backgroundView.setVisibility(View.GONE);
                finish();
                overridePendingTransition(0, 0);
                if(isStartLive){
                    MainActivity.startLiveByUid(userId);
                }
            }
        });
        // Clearing first drops any animation still running on the view. setAnimation and start()
        // then run the new one from its first frame.
        rootLayout.clearAnimation();
        rootLayout.setVisibility(View.VISIBLE);
        rootLayout.setAnimation(ani);
        
        AlphaAnimation ani2 = new AlphaAnimation(1, 0);
        ani2.setDuration(300);
        backgroundView.clearAnimation();
        backgroundView.setVisibility(View.VISIBLE);
        backgroundView.setAnimation(ani2);
        ani.start();
        ani2.start();

        // Hides the keyboard in case the name editor was open. Any failure is ignored, because the
        // popup is closing anyway.
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(((EditText)findViewById(R.id.ev_name)).getWindowToken(), 0);
        } catch (Throwable e) {}

    }
    
    /**
     * Passing true keeps SwipeBackLayout from intercepting touches meant for its children. Passing
     * false lets the swipe gesture take them again.
     */
    public void setInterceptTouchEvent(boolean value) {
        if (swipeBackLayout != null) {
            swipeBackLayout.requestDisallowInterceptTouchEvent(value);
        }
    }
    /**
     * Camera output path. It is set just before the camera starts, read when the 2211 result
     * arrives, and cleared on cancel, on a missing file, and after every crop result.
     */
    private String cameraImagePath="";
    /**
     * Item 0 starts the camera, writing to "<profile dir>/<current millis>.jpg" and returning with
     * code 2211. Any other item opens the gallery with code 2212. Both paths end in startCrop,
     * whose result comes back as 2213.
     */
    private void showImageSourceDialog() {
    	String[] datas = new String[]{getString(R.string.profile_menu_camera),getString(R.string.profile_menu_gal)};

        new AlertDialog.Builder(this)
                .setItems(datas, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        if ( i == 0 ){
                            File f = PlupConfig.PlupPreferences.getProfileFile(ProfilePopupActivity.this);
                            cameraImagePath = f.getAbsolutePath()+"/"+Calendar.getInstance().getTimeInMillis()+".jpg";
                            File f2 = new File(cameraImagePath);
                            Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f2));
                            intent.putExtra("return-data", false);
                            startActivityForResult( intent, 2211 );
                        }else{
                            Intent intent = new Intent(Intent.ACTION_PICK).setType("image/*");
                            startActivityForResult(intent, 2212);
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        dialogInterface.dismiss();
                    }
                })
                .create()
                .show();
    }
    
    /**
     * Handles the three steps of a photo change: 2211 camera, 2212 gallery, 2213 crop. Failures in
     * each step are swallowed, so a broken step just leaves the old photo.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 2211) {
			if (resultCode == RESULT_OK) {
				File f2 =new File(cameraImagePath);
				// A blank path or a file the camera never wrote resets the path and stops the
				// flow. Only an existing file goes on to cropping.
				if ( "".equals(cameraImagePath.trim()) || f2== null || !f2.exists() ){
					cameraImagePath ="";
				}
				else{
					try {
						startCrop(cameraImagePath);	
					}catch (Exception e) {
					}
				}
				
			}else if ( resultCode == RESULT_CANCELED ){
				cameraImagePath ="";
			}
        	
        } else if(requestCode == 2212) {
        	if (resultCode == RESULT_OK) {
                try {
                    // Turns the picked content Uri into a file path through the MediaStore DATA
                    // column. The file is copied into the profile directory under a new
                    // millis-based name, so the crop works on a private copy. A null Uri or cursor
                    // throws, and the exception is swallowed.
                    final String[] projection = {MediaStore.Images.Media.DATA};
                    final Cursor cursor = managedQuery(data.getData(), projection, null, null, null);
                    final int column_index_data = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    cursor.moveToFirst();

                    String uploadFile = cursor.getString(column_index_data);
                    File f = PlupConfig.PlupPreferences.getProfileFile(this);
                    String filepath = f.getAbsolutePath()+"/"+Calendar.getInstance().getTimeInMillis()+".jpg";

					copy(new File(uploadFile),new File(filepath));
					startCrop(filepath);
				} catch (Exception e) {}

        	}

        }else if(requestCode == 2213) {

                 // Cropped images are scaled to a square. When both sides exceed 200 the result is
                 // 200×200 at quality 60. Otherwise, when both sides exceed 100, it is 100×100 at
                 // quality 90. Anything smaller is kept as is at quality 90. For example, 640×480
                 // becomes 200×200 at q60, 150×300 becomes 100×100 at q90, and 80×500 stays
                 // unchanged at q90.
                 if(data!=null){
                   try {

                     String path = data.getStringExtra("image-path");
                     if(path != null && !"".equals(path)) {
                     Bitmap bitmap = ImageCropActivity.decodeFile( path );	
                     Bitmap mBit=null;
    				  int qual=90;

   				 if( bitmap.getWidth() > 200 && bitmap.getHeight() > 200 ){
   					 mBit = Bitmap.createScaledBitmap(bitmap, 200, 200, true);
   					 bitmap.recycle();	
   					 bitmap = null;
   					 qual = 60; 
   				 }else if( bitmap.getWidth() > 100 && bitmap.getHeight() > 100 ) {
   					 mBit = Bitmap.createScaledBitmap(bitmap, 100, 100, true);
   					 bitmap.recycle();	
   					 bitmap = null;
   					 qual = 90; 
   				 }else{
   					 mBit = bitmap;
   				 }		                     
                     File f = PlupConfig.PlupPreferences.getProfileFile(this);
                     String filepath = f.getAbsolutePath()+"/"+Calendar.getInstance().getTimeInMillis()+".jpg";
                     // When the crop output already sits in the profile directory, it is
                     // overwritten in place rather than written to a new file.
                     if ( path.contains( f.getAbsolutePath() ) ){
                  	   
                  	   filepath = path;
                     }
                     File file = new File(filepath);
                     try {
                         FileOutputStream filestream = new FileOutputStream( file );
                         mBit.compress(Bitmap.CompressFormat.JPEG, qual, filestream);
                         mBit.recycle();
                         bitmap.recycle();
                     }catch (Throwable e) {
                         e.printStackTrace();
                     }
                     
                     // The local file is shown at once, before the upload finishes, so the new
                     // photo appears even while the server update is still running.
                     ImageLoader.getInstance().displayImage("file://"+file.getAbsolutePath(), profileImage, displayOptions);
                     setProfileImgeServer(file.getAbsolutePath());
                     }
                 }catch (Throwable e) {}
               }
               cameraImagePath ="";
        }
    }
    
    /**
     * Copies in 1024-byte chunks until read returns -1 at end of file. The destination is created
     * or truncated by FileOutputStream.
     */
    public void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }
    
    /**
     * Opens the bundled cropper with a 1:1 aspect ratio and scaling on. Its result arrives as
     * 2213, carrying the output file in "image-path".
     */
    private void startCrop(String filePath) {
    	Intent i = new Intent(this, CropImage.class);
    	i.putExtra("image-path", filePath);
    	i.putExtra("scale", true);
    	i.putExtra("aspectX", 1);
    	i.putExtra("aspectY", 1);
        startActivityForResult(i, 2213);
    }
    /**
     * Asks the system crop activity for a 256×256 square with the bitmap returned in the result
     * data. It reuses request code 2213, the same as startCrop.
     */
    public void defaultCrop(Uri contentUri)
    {
        Intent cropIntent = new Intent("com.android.camera.action.CROP");

       cropIntent.setDataAndType(contentUri, "image/*");


      cropIntent.putExtra("crop", "true");

      cropIntent.putExtra("aspectX", 1);
      cropIntent.putExtra("aspectY", 1);

      cropIntent.putExtra("outputX", 256);
      cropIntent.putExtra("outputY", 256);
	
      cropIntent.putExtra("return-data", true);

      startActivityForResult(cropIntent, 2213);
    }    
    
    /**
     * Accepts a name only when its trimmed text is non-empty and the raw text has more than one
     * character. "A" and "  " are rejected with a toast, and "Al" is accepted. Both labels change
     * at once. MainActivity.mProfileInfo and the page header are updated only after the server
     * confirms. The keyboard is hidden in every case.
     */
    public void setDisplayMyName(EditText editText,final TextView tv_name){
        final String msg = editText.getText().toString();
        if(msg!=null && !"".equals(msg.trim())&&msg.length() > 1){
        	tv_name.setText(msg);
        	TextView tv_top_name = (TextView) findViewById(R.id.tv_top_name);
        	if(tv_top_name!=null){
        		tv_top_name.setText(msg);
        	}
            // Only the displayName child is changed. updateChildren leaves the other profile
            // fields untouched.
            Firebase firebase = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("profile").child(CommonUtils.getAuthUid(this));
            HashMap<String, Object> data = new HashMap<String, Object>();
            data.put("displayName", msg);
            firebase.updateChildren(data, new Firebase.CompletionListener() {
                @Override
                public void onComplete(FirebaseError firebaseError, Firebase firebase) {
			if (firebaseError == null) {
		            if(MainActivity.mProfileInfo!=null){
		            	MainActivity.mProfileInfo.setDisplayName(msg);
		            }
		            MainActivity.setMyPageUserProfile();
                    	}
                }
            });

        }else{
        	Toast.makeText(this, getString(R.string.profile_name_min_lenth), Toast.LENGTH_SHORT).show();
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    	
    }
    /**
     * Set from the "myactivity" extra. Together with isMyProfile it gates name editing, the photo
     * dialog and the ID label.
     */
    private boolean fromMyPage = false;
    /**
     * Uploads the image file, passing the signed-in uid and the current image path to
     * ImageUploadTask. On success it sets "imgPath" to the returned URL and writes null to
     * "imgData", which removes that child in Firebase. It then mirrors both changes into
     * MainActivity.mProfileInfo.
     */
    public void setProfileImgeServer(final String path) {
    	BitmapFactory.decodeFile(new File(path).getAbsolutePath());
        imageUploadTask = new ImageUploadTask(this, new ImageUploadTask.UploadListener() {
			@Override
			public void onSuccess(final ImageUploadTask.UploadResult result) {
				uploadFailCount=0;

                Firebase firebase = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("profile").child(CommonUtils.getAuthUid(ProfilePopupActivity.this));
                HashMap<String, Object> data = new HashMap<String, Object>();
                data.put("imgData", null);
                data.put("imgPath", result.imgUrl);

                firebase.updateChildren(data, new Firebase.CompletionListener() {

                    @Override
                    public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                        if (firebaseError == null) {
                            MainActivity.mProfileInfo.setImgData(null);
                            MainActivity.mProfileInfo.setImgPath( result.imgUrl );  

                            MainActivity.setMyPageUserProfile();
                        }
                    }       
                });		
            }
			@Override
			public void onFail() {
				// retry the upload once, then give up
				uploadFailCount++;
				// The first failure sets the count to 1 and retries with the same path. A second
				// failure reaches 2, resets the count and gives up. Success also resets it, so
				// each new upload gets one retry.
				if(uploadFailCount>1){
					uploadFailCount = 0;
				}else{
					setProfileImgeServer(path);
				}
			}
        });
        // The thread pool executor lets this upload run in parallel with other AsyncTasks instead
        // of waiting in the serial queue. Each retry replaces imageUploadTask, so onDestroy only
        // sees the latest task.
        imageUploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR ,new String[]{path, CommonUtils.getAuthUid(this),MainActivity.mProfileInfo.getImgPath()});
    }
    /**
     * Counts consecutive upload failures. It is reset to 0 after a success or after giving up.
     */
    private int uploadFailCount = 0;
    ImageUploadTask imageUploadTask;
    /**
     * Only a task that is still RUNNING is cancelled. A finished or pending task is left alone.
     */
    @Override
	protected void onDestroy() {
		super.onDestroy();
		if(imageUploadTask!=null && imageUploadTask.getStatus() == AsyncTask.Status.RUNNING){
		   imageUploadTask.cancel(true);
		}
	}
    /**
     * Picks a random request template from broadcast_request_array and fills in the viewer's name.
     * It then pushes a SendUserPush entry for this user. Only on success does it show the
     * confirmation dialog, log the analytics event, add a type-5 entry to "profileChat/<uid>", and
     * record a local log entry with the server timestamp.
     */
    private void sendBroadcastRequest(){
    	String[] strs = getResources().getStringArray(R.array.broadcast_request_array);
		Random r= new Random();
    	String memo = strs[r.nextInt(strs.length)];
		memo = String.format(memo, CommonUtils.getAuthDiaplayName());
		Firebase mFirebase = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("SendUserPush").push();
		HashMap<String, Object> newUser = new HashMap<String, Object>();
		newUser.put("get_uid", userId);
		newUser.put("memo", memo);
		newUser.put("send_uid", CommonUtils.getAuthUid(this));
		// memo is reassigned above, so a final copy is needed for the inner callback to use it.
		final String memo2 = memo;
		mFirebase.setValue(newUser, new Firebase.CompletionListener() {

			@Override
			public void onComplete(FirebaseError firebaseError, Firebase firebase) {
				if (firebaseError == null) {
                    			ConfirmDialog2.Builder builder = new ConfirmDialog2.Builder(ProfilePopupActivity.this);
                    			builder.setTitle(R.string.dialog_info);
                    			builder.setMessage(String.format(getString(R.string.profile_broadcast_request_success),nameText.getText().toString()));
                    			builder.setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    				@Override
                    				public void onClick(DialogInterface dialog, int which) {

                    				}
                    			});
                    			builder.show();

					((PlupApplication) getApplication()).generateEvent("broadcast", "request", "Android:"+CommonUtils.getAuthUid(ProfilePopupActivity.this)+":"+userId);
					// The chat entry carries the same text that was pushed, with the viewer's name
					// and uid as sender.
					ProfileChatInfo chat = new ProfileChatInfo(memo2, CommonUtils.getAuthDiaplayName(),CommonUtils.getAuthUid(ProfilePopupActivity.this));
					chat.setType(5);
					Firebase firebase2 = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("profileChat").child(userId).push();
					firebase2.setValue(chat,new Firebase.CompletionListener() {
						@Override
						public void onComplete(FirebaseError firebaseError,Firebase firebase) {
							try{
								DBManager.createInstnace(ProfilePopupActivity.this).addLogList(userId, CommonUtils.getServerTimestamp());
							}catch (Exception e){						
							}
								
						}
					});
				}
			}
		});
    }
    
    /**
     * Opens or closes the sub-menu with a 100 ms vertical scale animation. A VISIBLE menu shrinks
     * from full height to 0 and ends GONE. A GONE menu grows from 0 to full height and ends
     * VISIBLE. An INVISIBLE or null menu is left alone.
     */
    private void toggleSubMenu(){
    	if(subMenuLayout != null && subMenuLayout.getVisibility()==View.VISIBLE){
			ScaleAnimation animation2 = new ScaleAnimation(1, 1, 1, 0);
			animation2.setDuration(100);
			animation2.setRepeatCount(0);
			animation2.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					subMenuLayout.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {}

				@Override
				public void onAnimationEnd(Animation animation) {
					subMenuLayout.setVisibility(View.GONE);		
			        // Clearing the finished animation keeps the view from holding on to its final
			        // scale, so the next toggle starts from a normal view.
			        subMenuLayout.clearAnimation();
				}
			});
			subMenuLayout.startAnimation(animation2);    		
    	}else if(subMenuLayout != null && subMenuLayout.getVisibility()==View.GONE){
			ScaleAnimation animation2 = new ScaleAnimation(1, 1, 0, 1);
			animation2.setDuration(100);
			animation2.setRepeatCount(0);
			animation2.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					subMenuLayout.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {}

				@Override
				public void onAnimationEnd(Animation animation) {
					subMenuLayout.setVisibility(View.VISIBLE);		
			        subMenuLayout.clearAnimation();
				}
			});
			subMenuLayout.startAnimation(animation2);
    	}
    }
    
}
