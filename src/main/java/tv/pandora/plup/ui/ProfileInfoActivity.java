/*
 * Shows one user's profile screen, chosen by the "uid" intent extra, and works in two modes: the
 * signed-in user's own editable profile, or someone else's read-only profile. Own profiles reuse
 * MainActivity.mUserInfo at once; other profiles are read once from the Firebase "user" node, and
 * both paths end in bindProfileViews, which fills the header, rank, live and friend buttons and
 * builds the tabbed pager. Edits to nickname, description and avatar go through confirm dialogs,
 * and image edits run through onActivityResult in a fixed order: picker popup, then camera or
 * gallery, then crop, then compress, then upload. Friend, block and live-request actions write to
 * Firebase and then refresh the pager's subscriber lists and counts. A local friend-update
 * broadcast re-syncs the own profile, and the static currentProfileUser backs getSubscriberList
 * for whichever profile screen was bound or resumed last.
 */
package tv.pandora.plup.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import tv.pandora.plup.PlupApplication;
import tv.pandora.plup.PlupConfig;
import tv.pandora.plup.R;
import tv.pandora.plup.Prograss.LoadingDialog;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.common.ConfirmDialog2;
import tv.pandora.plup.common.DataSnapshotParser;
import tv.pandora.plup.common.ImageUploadTask;
import tv.pandora.plup.common.ProfileViewBinder;
import tv.pandora.plup.common.SocialUserHelper;
import tv.pandora.plup.common.ViewUtils;
import tv.pandora.plup.data.DBManager;
import tv.pandora.plup.data.ProfileChatInfo;
import tv.pandora.plup.data.ProfileInfo;
import tv.pandora.plup.data.SubscriberInfo;
import tv.pandora.plup.data.UserInfo;
import tv.pandora.plup.ui.chat.ProfileChatFragment;
import tv.pandora.plup.ui.chat.ProfileFeedFragment;
import tv.pandora.plup.ui.chat.ProfileSubscriberFragment;
import tv.pandora.plup.ui.chat.VodHistoryFragment;

/**
 * Listens to AppBarLayout scrolling to show the name in the toolbar once the header is nearly
 * collapsed, and acts as the shared click handler for the name, description, friend and live
 * buttons.
 */
public class ProfileInfoActivity extends ActionBarActivity implements AppBarLayout.OnOffsetChangedListener, View.OnClickListener{
	
	/**
	 * Header avatar; bindProfileViews sets its tap action: the image picker on the own profile, a
	 * full-screen viewer on other profiles.
	 */
	private ImageView profileImage;
	private TextView nameText;
	private ImageView feedWriteButton;
	/**
	 * Uid of the profile shown; it is the key for every Firebase path and local DB lookup here,
	 * and onCreate finishes at once when it is missing or empty.
	 */
	private String userId;
	/**
	 * Optional "feedkey" extra, passed on only to the feed fragment at pager position 0.
	 */
	private String feedKey;
	/**
	 * True when the shown uid equals the authenticated uid; it gates every editing control, the
	 * feed-write bar and the friend-update receiver.
	 */
	private boolean isMyProfile;
	/**
	 * Last visible-frame height seen by the global layout listener, so the keyboard check only
	 * acts when the height really changes.
	 */
	private int lastWindowHeight;
	private DisplayImageOptions displayOptions;
	/**
	 * Analytics screen label attached to every generateEvent call from this screen.
	 */
	private String screenName;
	/**
	 * Stays null until onCreateOptionsMenu runs, which is why updateBlockIcon checks it before
	 * use.
	 */
	private MenuItem blockMenuItem;
	private CollapsingToolbarLayout collapsingToolbar;
	private Toolbar toolbar;
	/**
	 * Only assigned on the own profile; it stays null otherwise, hence the null checks in the tab
	 * listener.
	 */
	private LinearLayout feedWriteLayout;
	/**
	 * File the camera is asked to write to. Request 1116 with type 0 sets it, request 2211 reads
	 * it, and a cancel or the crop result (2213) clears it; empty means no capture is pending.
	 */
	private String pendingImagePath="";
	/**
	 * Main-thread handler, used to delay focusing dialog edit fields until the dialog is on
	 * screen.
	 */
	private Handler				handler								= new Handler();
	private boolean fromMyActivity = false;
	private boolean longAppVersion = false;
	/**
	 * The profile loaded by this screen. currentProfileUser holds the profile of the screen in
	 * front, for the static getSubscriberList().
	 */
	private UserInfo profileUser;
	/**
	 * Being static, it outlives this activity and is shared with every other instance; onResume
	 * points it back at this screen's profile.
	 */
	static private UserInfo currentProfileUser;
	/**
	 * Flag exposed through isSubscriberPushEnable and setSubscriberPushEnable; onCreate resets it
	 * to true.
	 */
	private boolean pushEnabled = true;
	private TabPagerAdapter pagerAdapter;
	/**
	 * Indexed by pager position in setTabView and getPageTitle, so its order must match the case
	 * order in getItem.
	 */
	private final int[] tabTitles = {R.string.profile_info_feed, R.string.previous_video, R.string.profile_popup_following,
			R.string.profile_popup_follower, R.string.profile_popup_chating};
	/**
	 * Latest upload task; a retry replaces it, and onDestroy cancels it if it is still running.
	 */
	ImageUploadTask imageUploader;
	/**
	 * Shown while an avatar upload is in progress.
	 */
	LoadingDialog		uploadDialog;
	/**
	 * Shown while a chat image upload is in progress.
	 */
	LoadingDialog		chatUploadDialog;
	/**
	 * Shown from onCreate until the profile is bound or the Firebase read is cancelled.
	 */
	LoadingDialog		loadingDialog;
	/**
	 * Created lazily on the first nickname duplicate check and not cancelable, so the user waits
	 * for the query to answer.
	 */
	LoadingDialog		nicknameDialog;
	
	private View rootView;
	
	/**
	 * Shared chat input, passed to the chat fragment for text and image messages.
	 */
	EditText  chatInput;
	LinearLayout chatLayout;
	/**
	 * Log button icon and label; getNewLogData highlights them when a newer chat entry exists on
	 * the server.
	 */
	private ImageView logButton;
	private TextView logButtonText;
	
	/**
	 * Reacts to the friend-update local broadcast, which updateFriendButton also sends. It only
	 * acts on the own profile and only after the pager exists: it swaps profileUser to the current
	 * MainActivity.mUserInfo and refreshes both subscriber tabs and their counts.
	 */
	private BroadcastReceiver profileReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (pagerAdapter != null && isMyProfile){
				// Reference comparison, so that the static pointer is only moved when it belongs
				// to this screen and not to another profile screen.
				if (currentProfileUser == profileUser)
					currentProfileUser = MainActivity.mUserInfo;
				profileUser = MainActivity.mUserInfo;
				refreshSubscriberCounts();
				pagerAdapter.updateMySubscribers();
				pagerAdapter.updateSubscribers();
			}
		}
	};
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_info_new_ui);
		pushEnabled = true;
		toolbar = (Toolbar) findViewById(R.id.anim_toolbar);
		toolbar.setTitleTextAppearance(this, R.style.toolbar_textstyle);
		toolbar.setTitleTextColor(Color.parseColor("#ed145b"));
		toolbar.setTitle("");
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);	
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.icon_popup_back);

		collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
		collapsingToolbar.setTitleEnabled(false);
		// The offset listener that shows the name in the toolbar is only registered above API 17,
		// so on older devices the toolbar title stays empty.
		if(Build.VERSION.SDK_INT > 17)
		{	
			AppBarLayout appbar = (AppBarLayout) findViewById(R.id.appbar);
			appbar.addOnOffsetChangedListener(this);
		}

		((PlupApplication) getApplication()).sendTracker(getClass().getSimpleName());

		userId = getIntent().getStringExtra("uid");
		// The else branch holds all further setup, so nothing else runs once finish() is called.
		if(TextUtils.isEmpty(userId)) {
			finish();
		} else {
			
			feedKey = getIntent().getStringExtra("feedkey");
			fromMyActivity = getIntent().getBooleanExtra("myactivity",false);
			
			uploadDialog = new LoadingDialog(this);
			uploadDialog.setMessage(getString(R.string.prograss_img_upload));
			
			chatUploadDialog = new LoadingDialog(this);
			chatUploadDialog.setMessage(getString(R.string.progress_loading));
			
			loadingDialog = new LoadingDialog(this);
			loadingDialog.setMessage(getString(R.string.prograss_profile_geting));
			// Own profiles dismiss this dialog right after binding; other profiles dismiss it in
			// both Firebase callbacks.
			loadingDialog.show();
			
			// This comparison decides edit mode and the analytics screen name; the same check is
			// repeated in onCreateOptionsMenu and onOptionsItemSelected.
			if(userId.equals(CommonUtils.getAuthUid(this))) {
				isMyProfile = true;
				screenName = "myProfileView";
			} else {
				isMyProfile = false;
				screenName = "mjProfileView";
			}
			
			// Caches in memory and on disk, applies EXIF rotation, decodes as RGB_565 to halve
			// bitmap memory against ARGB_8888, and fades in over 500 ms for network and disk loads
			// but not for memory hits.
			displayOptions = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.considerExifParams(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.displayer(new FadeInBitmapDisplayer(500, true, true, false))
			.build();

			nameText = (TextView) findViewById(R.id.tv_name);

			if(isMyProfile) {
				findViewById(R.id.iv_name_edit).setVisibility(View.VISIBLE);
				findViewById(R.id.iv_name_desc).setVisibility(View.VISIBLE);
				
				findViewById(R.id.lay_youdata).setVisibility(View.GONE);
				findViewById(R.id.lay_mydata).setVisibility(View.VISIBLE);
				
			}else{
				findViewById(R.id.lay_youdata).setVisibility(View.VISIBLE);
				findViewById(R.id.lay_mydata).setVisibility(View.GONE);
			}
			profileImage = (ImageView) findViewById(R.id.iv_img);
			// Pre-fills the avatar from the caller's path, or else from MainActivity's static
			// drawable, so the header is not blank while the profile loads.
			String profileImgPath = getIntent().getStringExtra("profileImgPath");
			if(!TextUtils.isEmpty(profileImgPath)){
				ImageLoader.getInstance().displayImage(profileImgPath, profileImage, displayOptions);
			}else if(MainActivity.mSelectImgDrawable != null){
				profileImage.setImageDrawable(MainActivity.mSelectImgDrawable);
			}
			
			// Caller-supplied name, shown until ProfileViewBinder replaces it.
			String displayName = getIntent().getStringExtra("displayName");
			if(!TextUtils.isEmpty(displayName)){
				final TextView tv_name = (TextView) findViewById(R.id.tv_name);
				tv_name.setText(displayName);
			}
			
			// When the visible window grows back (keyboard hidden), show the name/description text views again
			rootView = (View)findViewById(R.id.root);
			// Detects the soft keyboard closing: when the visible frame is taller than two thirds
			// of the screen, the text views come back and the edit fields are hidden. For example,
			// on a 1920 px screen the threshold is 1280, so a 1100 px frame (keyboard up) does
			// nothing and an 1850 px frame restores the views. Any exception, such as a missing
			// view, is swallowed.
			rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			    @Override
			    public void onGlobalLayout() {
			    	try{
			    	Rect r = new Rect();
			        rootView.getWindowVisibleDisplayFrame(r);
			        int height = r.bottom - r.top;
			        // Global layout fires on every layout pass, so the work runs only when the
			        // height changes.
			        if(lastWindowHeight != height ) {
			        	lastWindowHeight = height;
			            if(lastWindowHeight > CommonUtils.getScreenHeight(ProfileInfoActivity.this)*2/3) {
	            			((TextView) findViewById(R.id.tv_name)).setVisibility(View.VISIBLE);
			            	((EditText) findViewById(R.id.ev_name)).setVisibility(View.INVISIBLE);
			            	((TextView) findViewById(R.id.tv_desc)).setVisibility(View.VISIBLE);
			            	((EditText) findViewById(R.id.ev_desc)).setVisibility(View.INVISIBLE);
			            	if(isMyProfile) {
	            				findViewById(R.id.iv_name_edit).setVisibility(View.VISIBLE);
			            	}
	            	    	if(isMyProfile) {
	            				findViewById(R.id.iv_name_desc).setVisibility(View.VISIBLE);
	            	    	}
			            }
			        }   
			    	}catch(Exception e){}
			     }
			});

			if(isMyProfile) {
				findViewById(R.id.lay_friend_select).setVisibility(View.GONE);
				((ImageView) findViewById(R.id.iv_profile_modify)).setVisibility(View.VISIBLE);
				
				final TextView tv_app_id = (TextView) findViewById(R.id.tv_app_id);
				
				String uid = CommonUtils.getAuthUid(this);
				if(!TextUtils.isEmpty(uid))
				{
					// Shows the last colon-separated part of the authenticated uid, so
					// "provider:12345" shows "ID : 12345"; a uid with no colon shows nothing.
					String[] splits = uid.split(":");
					if(splits != null && splits.length > 1)
					{
						tv_app_id.setText("ID : " + splits[splits.length-1]);
						tv_app_id.setVisibility(View.VISIBLE);
					}
				}
			}
			
			try{
			// For admin viewers the label is overwritten with the full uid of the shown profile,
			// and tapping it opens AdminActivity for that uid.
			if( MainActivity.mUserInfo != null &&  MainActivity.mUserInfo.isAdmin() )
			{
				final TextView tv_app_id = (TextView) findViewById(R.id.tv_app_id);
				String uid = userId;
				if(!TextUtils.isEmpty(uid))
				{
					tv_app_id.setText(uid);
					tv_app_id.setVisibility(View.VISIBLE);
					
					tv_app_id.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent i = new Intent(ProfileInfoActivity.this, AdminActivity.class);
							i.putExtra("userid", uid);
							startActivity(i);
						}
					});
				}
			}
			}catch(Exception e){}
			
			if(isMyProfile) {
				// Own profile: binds straight from the in-memory user without a fetch;
				// currentProfileUser is set later by onResume.
				profileUser = MainActivity.mUserInfo;
				bindProfileViews();
				try{
					if(loadingDialog != null)
						loadingDialog.dismiss();
				}catch(Exception e){}
			} else {
				// Single read of user/<uid>. On cancel only the dialog is dismissed, so
				// profileUser stays null, bindProfileViews does nothing, and no pager is built.
				Firebase firebase = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("user").child(userId);
				firebase.addListenerForSingleValueEvent(new ValueEventListener() {
					@Override
					public void onDataChange(DataSnapshot dataSnapshot) {
						profileUser = DataSnapshotParser.parseUserInfo(dataSnapshot);
						currentProfileUser = profileUser;
						bindProfileViews();
						try{
							if(loadingDialog != null)
								loadingDialog.dismiss();
						}catch(Exception e){}
					}

					@Override
					public void onCancelled(FirebaseError firebaseError) {
						try{
							if(loadingDialog != null)
								loadingDialog.dismiss();
						}catch(Exception e){}
					}
				});

				// Admin-only read of the device record, used to show the app version and build
				// time of the shown user.
				if(MainActivity.mUserInfo.isAdmin())
				{
					 Firebase firebase2 = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("userDevice").child(userId);
						firebase2.addListenerForSingleValueEvent(new ValueEventListener() {
							@Override
							public void onDataChange(DataSnapshot dataSnapshot) 
							{
								try{
									if (dataSnapshot.getValue() != null) 
									{
										Map<String, Object> map = (Map<String, Object>) dataSnapshot.getValue(true);
										String appver = ""+map.get("myappver");
										String appdate = "";
										if(appver !=null)
										{
											TextView tv_app_id = (TextView) findViewById(R.id.tv_app_id);
											tv_app_id.setText(tv_app_id.getText());
											
											try{
												if(appver.length() > 10)	
												{
													longAppVersion = true;
												}
											}catch(Exception e){}
											
											try{
												// Expects a value of the form "<version>_<epoch
												// millis>", for example "1.2.3_<millis>", which
												// gives "1.2.3" and a date formatted with kk, the
												// 1–24 hour field. Without an underscore, or when
												// the part after it does not parse, appdate stays
												// empty.
												String[] zz = appver.split("_");
												if(zz != null && zz.length > 1)
												{
													appver = zz[0];
													long date = Long.parseLong(zz[1]);
													SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
													appdate = df.format(date);
												}
											}catch(Exception e){}
											
											// The admin line only appears when a timestamp part
											// was parsed.
											if(!TextUtils.isEmpty(appdate))
											{
												TextView tv_admin = (TextView) findViewById(R.id.tv_admin);
												tv_admin.setText(appver+"/"+appdate);
												tv_admin.setVisibility(View.VISIBLE);
											}
										}
									}
								}catch(Exception e){}
							}

							@Override
							public void onCancelled(FirebaseError firebaseError) {
							}
						});
				}
			}

			// Block check on blockUser/<uid>. If the node exists, the user counts as blocked when
			// blocktime is missing, equals "0", or is later than the server time. A past or
			// non-numeric blocktime (parsed as -1) is not a block. The dialog only informs; the
			// screen stays usable.
			Firebase firebase = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("blockUser").child(userId);
			firebase.addListenerForSingleValueEvent(new ValueEventListener() {
				@Override
				public void onDataChange(DataSnapshot dataSnapshot) 
				{
					try {
						if (dataSnapshot != null && dataSnapshot.getValue() != null) {
							Map<String, Object> map = (Map<String, Object>) dataSnapshot.getValue(true);
							boolean isBlock = false;
							if(map.get("blocktime") != null)
							{
								String blocktime = ""+map.get("blocktime");
							
								long blocktimes=-1;
								try{
									blocktimes= Long.parseLong(blocktime);	
								}catch(Exception e){}
								
								if(blocktimes > CommonUtils.getServerTimestamp())
								{
									isBlock = true;
								}
								
								if(!TextUtils.isEmpty(blocktime) && blocktime.equals("0"))
								{
									isBlock = true;
								}
								
							}else{
								isBlock = true;
							}
							
							if(isBlock) {
								ConfirmDialog2.Builder builder = new ConfirmDialog2.Builder	(ProfileInfoActivity.this);
								builder.setTitle(R.string.dialog_info);
								builder.setMessage(R.string.block_user_alram);
								builder.setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
									}
								});
								builder.show();
							}
						}
					} catch(Exception e){}
				}

				@Override
				public void onCancelled(FirebaseError firebaseError) {
				}
			});


			// Registered only on this branch; onDestroy unregisters it.
			LocalBroadcastManager.getInstance(this).registerReceiver(profileReceiver,
					new IntentFilter("tv.pandora.plup.ACTION_FRIEND_UPDATE"));
			
			try{
				// Admin viewers also get StarListActivity opened on top for this uid with type 1.
				if( MainActivity.mUserInfo.isAdmin() ) {
					Intent i = new Intent(this, StarListActivity.class);
					i.putExtra("type", 1);
					i.putExtra("uid", userId);
					startActivity(i);
				}
			}catch(Exception e){}
		}
	}
	
	/**
	 * Writes the current server time as the local log mark for this uid, but only when the stored
	 * value is 1 or less, so an existing later mark is kept. getNewLogData compares server chat
	 * times against this mark.
	 */
	private void recordLogTime() {
		try{
			long time = CommonUtils.getServerTimestamp();
			if(DBManager.createInstnace(ProfileInfoActivity.this).getLogList(userId) <= 1) {
				DBManager.createInstnace(ProfileInfoActivity.this).addLogList(userId, time);
			}
		}catch(Exception e){}
	}
	
	/**
	 * Does nothing while profileUser is null. Everything that depends on the profile, including
	 * creation of the pager adapter, happens here, so pagerAdapter stays null until a profile has
	 * been bound.
	 */
	private void bindProfileViews() {
		if (profileUser != null){
			TextView tv_name = (TextView) findViewById(R.id.tv_name);
			TextView tv_desc = (TextView) findViewById(R.id.tv_desc);
			if(isMyProfile) {
				// The own-profile binder also gets a hint string; onClick later treats that same
				// string as placeholder text.
				new ProfileViewBinder(this, profileImage, tv_name, false,  tv_desc, getString(R.string.main_log_my_desc_modify_hint2)).executeOnExecutor(userId);				
			}else {
				new ProfileViewBinder(this, profileImage, tv_name, false,  tv_desc).executeOnExecutor(userId);
				
				// Opens the avatar full-screen from the locally stored profile path; nothing
				// happens when there is no stored profile or its path is empty.
				profileImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ProfileInfo info = DBManager.createInstnace(ProfileInfoActivity.this).getProfileInfo(userId);
						if(info != null){
							if(!TextUtils.isEmpty(info.getImgPath())){
								Intent intent = new Intent(ProfileInfoActivity.this, ShowImageActivity.class);
								ArrayList<String> mlist = new ArrayList<String> ();
								mlist.add(info.getImgPath());
								intent.putExtra("ImageList", mlist);
								intent.putExtra("down", false);
								startActivity(intent);
							}
						}
					}
				});
				
				recordLogTime();
			}
			
			// Admin profiles get the admin label and a distinct name color.
			if(profileUser.isAdmin()) {
				findViewById(R.id.tv_admin).setVisibility(View.VISIBLE);
			    tv_name.setTextColor(Color.parseColor("#07147c"));
			}
			
			// The badge image comes from the "badge" URL in the background_animation map; admins
			// without one get the default label drawable. The block is skipped when the map is
			// null.
			if(profileUser != null && profileUser.getBackground_animation() != null) {
				String badge = (String) profileUser.getBackground_animation().get("badge");
				if(!TextUtils.isEmpty(badge)) {
					ImageView iv_badge_back = (ImageView) findViewById(R.id.iv_badge_back);
					iv_badge_back.setVisibility(View.VISIBLE);
					ImageLoader.getInstance().displayImage(badge, iv_badge_back, displayOptions);
				} else if(profileUser.isAdmin()) {
					ImageView iv_badge_back = (ImageView) findViewById(R.id.iv_badge_back);
					iv_badge_back.setVisibility(View.VISIBLE);
					iv_badge_back.setImageResource(R.drawable.img_channel_label);
				}
			}

			updateFriendButton();

			TextView tv_watch_live = (TextView) findViewById(R.id.tv_watch_live);
			ViewUtils.set(tv_watch_live, null);

			// Own profile: name and description open their edit dialogs through onClick, and the
			// avatar opens the picker with isProfileImage still true, so the result replaces the
			// avatar.
			if(isMyProfile) {
				tv_name.setOnClickListener(this);
				tv_desc.setOnClickListener(this);
				tv_watch_live.setVisibility(View.GONE);
				profileImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if(isMyProfile){
							pickProfileImage();
							((PlupApplication) getApplication()).generateEvent("event", "click:picture", screenName);
						}
					}
				});
			}else {
				
				if( MainActivity.mUserInfo.isAdmin() ) {
					// Admin long-press on another user's avatar: lets the admin type a memo of up
					// to 32 characters and writes it as a new SendUserPush child with the target,
					// the memo and the sender uid; the toast shows only on success.
					profileImage.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							try{
								RelativeLayout lay = new RelativeLayout(ProfileInfoActivity.this);
								int dp = CommonUtils.getDpToPix(ProfileInfoActivity.this, 10.0);
								lay.setPadding(dp, dp, dp, dp);

								final EditText mEditText = new EditText (ProfileInfoActivity.this);
								mEditText.setSingleLine();
								int maxLength = 32;
							    InputFilter[] filterArray = new InputFilter[1];
							    filterArray[0] = new InputFilter.LengthFilter(maxLength);
							    mEditText.setFilters(filterArray);
							    
								lay.addView(mEditText, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
								
								ConfirmDialog2.Builder builder = new ConfirmDialog2.Builder(ProfileInfoActivity.this);
								builder.setTitle(R.string.dialog_info);
								builder.setMessage(String.format(getString(R.string.send_ok_message_title1), profileUser.getDisplayName()));
								
								builder.addViewContentss(lay);
								
								builder.setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										String message = mEditText.getText().toString();
										
										Firebase firebase = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("SendUserPush").push();
										HashMap<String, Object> data = new HashMap<String, Object>();
										data.put("get_uid", userId);
										data.put("memo", message);
										data.put("send_uid",  CommonUtils.getAuthUid(ProfileInfoActivity.this));
										firebase.setValue(data, new Firebase.CompletionListener() {
											@Override
											public void onComplete(FirebaseError firebaseError, Firebase firebase) {
												if(firebaseError == null){
													Toast.makeText(ProfileInfoActivity.this, R.string.send_ok_message, Toast.LENGTH_SHORT).show();
												}
											}	
										});
									}
								});
								
								builder.show();
								
							}catch(Exception e){}
								return true;
						}});
				}
				
				// The button's text doubles as its state: onClick compares it with the request
				// string to choose between sending a live request and jumping to the live stream.
				if(!MainActivity.isLiveUser(userId)) {					
					tv_watch_live.setBackgroundResource(R.drawable.chat_profile_btn);
					tv_watch_live.setTextColor(Color.parseColor("#ee145b"));
					tv_watch_live.setText(R.string.profile_broadcast_request);
					tv_watch_live.setVisibility(View.VISIBLE);
				}else {
					tv_watch_live.setBackgroundResource(R.drawable.chat_profile_btn_selected);
					tv_watch_live.setTextColor(Color.parseColor("#ffffff"));
					
					tv_watch_live.setText("LIVE");
					tv_watch_live.setVisibility(View.VISIBLE);
				}

				tv_watch_live.setOnClickListener(this);

				updateBlockIcon();
			}

			TextView tv_like = (TextView) findViewById(R.id.tv_like);
			// The like count is formatted with thousands separators and written to both the
			// own-profile and the other-profile layouts.
			tv_like.setText(CommonUtils.makePriceComma(String.valueOf(profileUser.getLike())));
			
			TextView tv_you_like = (TextView) findViewById(R.id.tv_you_like);
			tv_you_like.setText(CommonUtils.makePriceComma(String.valueOf(profileUser.getLike())));

			ImageView iv_badge = (ImageView) findViewById(R.id.iv_badge);
			
			TextView tv_you_week_rank = (TextView) findViewById(R.id.tv_you_week_rank);
			TextView tv_week_ranking = (TextView) findViewById(R.id.tv_week_ranking);
			
			// Weekly rank from ranking/weekly/<uid>.rank; a missing node or field gives 0, shown
			// as "1000+". Ranks 1 to 3 pick a medal drawable, and the rank is kept as the badge's
			// tag.
			Firebase firebase = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("ranking").child("weekly").child(userId);
			firebase.addListenerForSingleValueEvent(new ValueEventListener() {
				@Override
				public void onDataChange(DataSnapshot dataSnapshot) 
				{
					int rank = 0;
					if (dataSnapshot != null && dataSnapshot.getValue() != null) {
						JSONObject j=null;
						 
						try {
							j = (JSONObject) CommonUtils.toJSON((HashMap<String, Object>) dataSnapshot.getValue());
						} catch (JSONException e) {
						}
						
						if(j != null){
							rank = (int) j.optLong("rank");	
						}
					}
					
					String rankss = "";
					
					if(rank==0){
						rankss = "1000+";
					}else {
						rankss = String.format(getString(R.string.ranking_format_number2),  String.valueOf(rank));
					}

					tv_you_week_rank.setText(rankss);
					tv_week_ranking.setText(rankss);
					
					if(rank <=3) {
						iv_badge.setVisibility(View.VISIBLE);
						iv_badge.setTag(rank);
						
						if(rank ==1) {
							iv_badge.setImageResource(R.drawable.icon_ranking_1st_badge);
						}else if(rank ==2) {
							iv_badge.setImageResource(R.drawable.icon_ranking_2nd_badge);
						}else if(rank ==3) {
							iv_badge.setImageResource(R.drawable.icon_ranking_3rd_badge);
						}
					}
				}

				@Override
				public void onCancelled(FirebaseError firebaseError) {
				}
			});
			
			
			TextView tv_mystar_point = (TextView) findViewById(R.id.tv_mystar_point);
			 
			// The points come from the signed-in user, not from the profile being viewed; zero or
			// less shows "-".
			long point = MainActivity.mUserInfo.getPpoint();
			if(point > 0) {
				tv_mystar_point.setText(CommonUtils.makePriceComma(String.valueOf(point)));
			}else {
				tv_mystar_point.setText("-");
			}
			
			
			chatLayout = (LinearLayout) findViewById(R.id.layout_chat);
			// Hidden from the start; only chatLayoutStatus animates it afterwards.
			chatLayout.setVisibility(View.GONE);
			
			findViewById(R.id.iv_imageadd).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setIsChatingImage();
				}
			});

			chatInput = (EditText) findViewById(R.id.et_chat);
			
			// The keyboard send action and the send button both go through updateChat, which runs
			// the fam check. Returning true consumes every editor action, not only send.
			chatInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_SEND) {
						if( pagerAdapter != null) {
							pagerAdapter.updateChat(chatInput);
						}
					}
					return true;
				}
			});

			findViewById(R.id.iv_chat).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if( pagerAdapter != null) {
						pagerAdapter.updateChat(chatInput);
					}
				}
			});
			
			if(isMyProfile)
			{
				feedWriteLayout =(LinearLayout) findViewById(R.id.layout_feed_write);
				feedWriteLayout.setVisibility(View.VISIBLE);
				feedWriteButton = (ImageView) findViewById(R.id.iv_feed_write);
				// Each tap picks a random hint from the feed_hint array for FeedWriteActivity.
				feedWriteButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						
						String[] hints = getResources().getStringArray(R.array.feed_hint);
						
						Random random = new Random();
						String hintText = hints[random.nextInt(hints.length)];
						
						Intent intent = new Intent(ProfileInfoActivity.this, FeedWriteActivity.class);
						intent.putExtra("uid", userId);
						intent.putExtra("hintText", hintText);
						startActivity(intent);
					}});
			}
			
			ViewPager viewPager = (ViewPager) findViewById(R.id.htab_viewpager);
			pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
			viewPager.setAdapter(pagerAdapter);
			// A limit of 4 keeps every page alive once created, so the adapter's fragments map
			// keeps each position for the update methods.
			viewPager.setOffscreenPageLimit(4);
			
			
			viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					// Any page scroll hides the keyboard so it does not stay over another tab.
					hideKeyboard();
				}

				@Override
				public void onPageSelected(int position) 
				{
				}

				@Override
				public void onPageScrollStateChanged(int state) {}
			});


			TabLayout tabLayout = (TabLayout) findViewById(R.id.htab_tabs);
			tabLayout.setSelectedTabIndicatorColor(Color.parseColor("#ed145b"));
			// The tabs are created from getCount, so their count follows the adapter.
			tabLayout.setupWithViewPager(viewPager);
			
			
			// Replaces each tab with a cached custom view; tab 0 starts in the selected style.
			for (int i = 0; i < tabLayout.getTabCount(); i++) {
				TabLayout.Tab tab = tabLayout.getTabAt(i);
				View v;
				if (i == 0) {
					v = pagerAdapter.setTabView(i, true);
					v.setSelected(true);
				} else {
					v = pagerAdapter.setTabView(i, false);
				}
				tab.setCustomView(v);
			}
			
			tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
				 
				@Override
				public void onTabSelected(TabLayout.Tab tab) {
					// Position 4 is not forwarded to the pager or to the tab styling.
					if (tab.getPosition() != 4) {
						viewPager.setCurrentItem(tab.getPosition());
						pagerAdapter.setChangeTabs(tab.getPosition());
					}
					
					// The feed-write bar shows only on the feed tab, and the chat input stays
					// hidden on tabs 0 to 3.
					switch (tab.getPosition()) {
					case 0:
						chatLayout.setVisibility(View.GONE);
						if(feedWriteLayout != null) {
							feedWriteLayout.setVisibility(View.VISIBLE);
						}
						break;
					case 1:
						chatLayout.setVisibility(View.GONE);
						if(feedWriteLayout != null) {
							feedWriteLayout.setVisibility(View.GONE);
						}
						break;
					case 2:
						chatLayout.setVisibility(View.GONE);						
						if(feedWriteLayout != null) {
							feedWriteLayout.setVisibility(View.GONE);
						}						break;
					case 3:
						chatLayout.setVisibility(View.GONE);			

						if(feedWriteLayout != null) {
							feedWriteLayout.setVisibility(View.GONE);
						}
						break;
					default:
						break;
					}
				}

				@Override
				public void onTabUnselected(TabLayout.Tab tab) {
					if (tab.getPosition() != 4) {
						viewPager.setCurrentItem(tab.getPosition());
						pagerAdapter.setChangeTabs(tab.getPosition());
					}
					
					switch (tab.getPosition()) {
					case 0:
						chatLayout.setVisibility(View.GONE);
						if(feedWriteLayout != null) {
							feedWriteLayout.setVisibility(View.VISIBLE);
						}
						break;
					case 1:
						chatLayout.setVisibility(View.GONE);
						if(feedWriteLayout != null) {
							feedWriteLayout.setVisibility(View.GONE);
						}
						break;
					case 2:
						chatLayout.setVisibility(View.GONE);						
						if(feedWriteLayout != null) {
							feedWriteLayout.setVisibility(View.GONE);
						}						break;
					case 3:
						chatLayout.setVisibility(View.GONE);			

						if(feedWriteLayout != null) {
							feedWriteLayout.setVisibility(View.GONE);
						}
						break;
					default:
						break;
					}

				}

				@Override
				public void onTabReselected(TabLayout.Tab tab) {
					// Reselecting tab 1 asks the adapter to scroll the first ProfileChatFragment
					// it holds back to the top.
					if(tab.getPosition() == 1) {
						pagerAdapter.setProfileChatScrollToTop();
					}
				}
			});

			logButton = (ImageView) findViewById(R.id.iv_log_btn);
			logButtonText = (TextView) findViewById(R.id.tv_log_btn);
			// Opens the chat log screen. The profile is handed over through a static field set
			// before startActivity, and SINGLE_TOP reuses an instance already on top.
			findViewById(R.id.btn_log_activity).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ProfileInfoActivity.this, ProfileInfoChatingActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					ProfileInfoChatingActivity.mUserInfo = profileUser;
					intent.putExtra("uid", userId);
					startActivity(intent);
				}
			});
			getNewLogData();
		}
	}
	
	/**
	 * Reads only the newest profileChat entry for this uid by timeStamp and compares it with the
	 * local log mark. For example, a server time of 5000 against a mark of 4000 switches the
	 * button to its highlighted icon and color. Nothing resets the highlight here.
	 */
	public void getNewLogData() {
		new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("profileChat").child(userId)
		.orderByChild("timeStamp").limitToLast(1).addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot dataSnapshot) {
				try{
					if (dataSnapshot != null && dataSnapshot.getValue() != null) {
						Map<String, Object> data = (Map<String, Object>) dataSnapshot.getValue();
						Set<String> keys = data.keySet();
						Iterator<String> iter = keys.iterator();
						
						ArrayList<ProfileChatInfo> logList =  new ArrayList<ProfileChatInfo>();
						// limitToLast(1) returns at most one child, so only the first key is read.
						if (iter.hasNext()) {
							String key = iter.next();
							Map<String, Object> m = (Map<String, Object>) data.get(key);
							ProfileChatInfo gg = DataSnapshotParser.parseProfileChatInfo(m);
							logList.add(gg);
						}
						
						long serverTime = -1;
						if(logList.size() > 0) {
							 ProfileChatInfo save = logList.get(logList.size()-1);
							 serverTime = save.getTimeStamp();
						}
						
						long time = DBManager.createInstnace(ProfileInfoActivity.this).getLogList(userId);
						if(serverTime > time) {
							if(logButton != null) {
								logButton.setImageResource(R.drawable.btn_log_on);
							}
							if(logButtonText != null) {
								logButtonText.setTextColor(Color.parseColor("#EB1458"));
							}
						}
					}
				}catch(Exception e){}
			}

			@Override
			public void onCancelled(FirebaseError firebaseError) {

			}
		});
	}
	
	/**
	 * Called from outside the activity, for example with the VOD history count; it needs the pager
	 * to exist.
	 */
	public void setVodCount(int count) {
		pagerAdapter.setVodCount(count);
	}

	private void refreshSubscriberCounts() {
		pagerAdapter.setSubScribersCount();
	}

	/**
	 * Restyles the friend button from the current friend state and then always sends the
	 * friend-update broadcast, which the own-profile receiver handles.
	 */
	private void updateFriendButton() {
		LinearLayout lay_friend_select = (LinearLayout) findViewById(R.id.lay_friend_select);
		lay_friend_select.setOnClickListener(this);
		ViewUtils.set(lay_friend_select, null);
		if(isMyProfile) {
			lay_friend_select.setVisibility(View.GONE);
		} else {		
			ImageView iv_friend_select =  (ImageView) findViewById(R.id.iv_friend_select);
			TextView tv_friend_select =  (TextView) findViewById(R.id.tv_friend_select);
			if(CommonUtils.isMyFriend(userId)) {
				lay_friend_select.setBackgroundResource(R.drawable.chat_profile_btn_selected);
				iv_friend_select.setImageResource(R.drawable.btn_add_friend_off);
				tv_friend_select.setText(R.string.chat_profile_is_friend);
				tv_friend_select.setTextColor(Color.parseColor("#ffffff"));
			} else {
				lay_friend_select.setBackgroundResource(R.drawable.chat_profile_btn);
				iv_friend_select.setImageResource(R.drawable.btn_add_friend);
				tv_friend_select.setText(R.string.chat_profile_friend_regist);
				tv_friend_select.setTextColor(Color.parseColor("#ee145b"));
			}
		}
		
		Intent intent = new Intent("tv.pandora.plup.ACTION_FRIEND_UPDATE");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * The icon reflects whether the signed-in user's block list contains this uid; it does nothing
	 * before the menu exists.
	 */
	private void updateBlockIcon() {
		if(blockMenuItem != null && MainActivity.mUserInfo != null) {
			if(MainActivity.mUserInfo.containsBlockUser(userId)) {
				blockMenuItem.setIcon(R.drawable.icon_popup_report);
			} else {
				blockMenuItem.setIcon(R.drawable.icon_popup_report_d);
			}
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// Plays the close path and records the close event.
		case R.id.layout_finish:
			closeWithAnimation(false);
			((PlupApplication) getApplication()).generateEvent("event", "click:close", screenName);
			break;
		case R.id.tv_name:
			if(isMyProfile) {
				showNicknameDialog(null);
			}
			break;

		case R.id.tv_desc:
			if(isMyProfile) {
			    try {
			    	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			    	imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),0);
				} catch(Throwable e) {
				}
				
				// The description editor uses a shared popup layout; the placeholder strings are
				// cleared so editing starts empty.
				final View profile_info_edittext_popup = LayoutInflater.from(this).inflate(R.layout.profile_info_edittext_popup, null);

				final TextView tv_name = (TextView) findViewById(R.id.tv_desc);
				String texts = tv_name.getText().toString();
				if(texts != null && (texts.equals(getString(R.string.main_log_list_desc_no)) 
						|| texts.equals(getString(R.string.main_log_my_desc_modify_hint2)))) {
					texts = "";
				}
				final EditText editText = (EditText) profile_info_edittext_popup.findViewById(R.id.ev_desc);
				editText.setText(texts);
				editText.setHint(R.string.main_log_my_desc_modify_hint);
				editText.addTextChangedListener(new TextWatcher() {
					public void onTextChanged(CharSequence s, int start, int before, int count) {}
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

					// Removes every newline, scanning backward so the earlier indices stay valid
					// after each removal; for example "a\nb" becomes "ab".
					public void afterTextChanged(Editable s) {
						try {
							for(int i=s.length(); i>0; i--) {
								if(s.subSequence(i-1, i).toString().equals("\n"))
									s.replace(i-1, i, "");
							}
						} catch(Exception e) {

						}
					}
				});
				
				ConfirmDialog2.Builder builder = new ConfirmDialog2.Builder(ProfileInfoActivity.this);
				builder.setTitle(R.string.main_log_my_desc_modify);
				builder.addViewContentss(profile_info_edittext_popup);
				
				builder.setPositiveButton(R.string.dialog_btn_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								setDisplayMyDesc(editText, tv_name);
							}
						});
				builder.setNegativeButton(R.string.dialog_btn_cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
					}
				});
				
				builder.show();
				
				// The 200 ms delay gives the dialog window time to attach before focus and the
				// forced keyboard are requested.
				handler.postDelayed(new Runnable() {
					public void run() {
						editText.requestFocus();
						InputMethodManager mgr = (InputMethodManager)ProfileInfoActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);  
                        mgr.showSoftInput(editText, InputMethodManager.SHOW_FORCED);  
					}
				},200);
				((PlupApplication) getApplication()).generateEvent("event", "click:editDesc", screenName);
			}
			break;
			
		case R.id.lay_friend_select: {
			// Unfriending updates the local subscriber models through unsubscribeUser and reloads
			// the feed tab.
			if(CommonUtils.isMyFriend(userId)) {
				SocialUserHelper.removeFriend(ProfileInfoActivity.this, userId,new Firebase.CompletionListener() {
					@Override
					public void onComplete(FirebaseError firebaseError, Firebase firebase) 
					{
						unsubscribeUser();
						pagerAdapter.updateFeed();
					}
				});

				((PlupApplication) getApplication()).generateEvent("event", "click:following", screenName, 0L);
			} else {
				// After adding the friend, both in-memory models are updated: the signed-in user's
				// following list gains this profile and this profile's follower list gains the
				// signed-in user. Then the lists, the counts and the button are refreshed.
				SocialUserHelper.addFriend(ProfileInfoActivity.this, userId,
						profileUser.getDisplayName(), profileUser.getImgPath(), new Firebase.CompletionListener() {
							@Override
							public void onComplete(FirebaseError firebaseError, Firebase firebase) {
								SubscriberInfo info = new SubscriberInfo();
								info.setUid(userId);
								info.setDisplayName(profileUser.getDisplayName());
								info.setImgPath(profileUser.getImgPath());
								MainActivity.mUserInfo.addMysubscribers(info);
								
								SubscriberInfo info_my = new SubscriberInfo();
								info_my.setUid(CommonUtils.getAuthUid(ProfileInfoActivity.this));
								info_my.setDisplayName(CommonUtils.getAuthDiaplayName());
								info_my.setImgPath(CommonUtils.getAuthImgPath());
								
								profileUser.addSubscribers(info_my);
								pagerAdapter.updateSubscribers();
								pagerAdapter.updateFeed();
								refreshSubscriberCounts();
								updateFriendButton();
							}
						});
				((PlupApplication) getApplication()).generateEvent("event", "click:following", screenName, 1L);
			}
			break;
		}

		case R.id.tv_watch_live:
		{
			TextView tv1 = (TextView)view;

			if(getString(R.string.profile_broadcast_request).equals(tv1.getText().toString()) ) {

				long datetime = DBManager.createInstnace(this).getLiveRequest(userId);
				long now = System.currentTimeMillis();
				// The preference is in minutes. For example, 30 gives 1,800,000 ms; if the last
				// request was 10 minutes ago, the toast shows about 20 minutes remaining and break
				// leaves the switch without sending.
				long delaytimes = 60 * (long)PlupConfig.PlupPreferences.getLiveRequestRedemandTime(this) * (long)1000;
				if(datetime >0) {
					if((now-datetime) < delaytimes) {						
						Toast.makeText(this, String.format(getString(R.string.live_request_notime), CommonUtils.getTimeText(this, (delaytimes-(now-datetime)))), Toast.LENGTH_SHORT).show();
						break;
					}
				}

				// The request time is stored from the device clock before sending, so the cooldown
				// starts even if the push write later fails.
				DBManager.createInstnace(this).addLiveRequest(userId, now);
				sendBroadcastRequest();
				((PlupApplication) getApplication()).generateEvent("event", "click:watchLike", screenName);
			}else {
				// Any text other than the request label means the user is live, so the stream is
				// started and this screen closes.
				MainActivity.startLiveByUid(userId);
				finish();
			}
		}
		break;
		}
	}

	/**
	 * Mirrors the add-friend update in reverse: this profile is removed from the signed-in user's
	 * following list and the signed-in user from this profile's follower list, then the lists,
	 * counts and button are refreshed.
	 */
	private void unsubscribeUser() {
		MainActivity.mUserInfo.removeMysubscribers(userId);
		profileUser.removeSubscribers(CommonUtils.getAuthUid(this));
		pagerAdapter.updateSubscribers();
		refreshSubscriberCounts();
		updateFriendButton();
	}

	private void hideKeyboard() {
		if(chatInput != null) {
			InputMethodManager imm = (InputMethodManager)(this).getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(chatInput.getWindowToken(), 0);
		}
	}
	
	@Override
	public void onBackPressed() {
			super.onBackPressed();
	}
	
	/**
	 * Finishing the activity, with no exit transition, and the optional live start both run in
	 * onAnimationEnd; the keyboard is hidden from both edit fields right away.
	 */
	private void closeWithAnimation(final boolean isStartLive) {

		TranslateAnimation ani = new   TranslateAnimation  (0, CommonUtils.getScreenWidth(this), 0, 0);
		ani.setDuration(300);
		ani.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				
				ProfileInfoActivity.this.finish();
				
				ProfileInfoActivity.this.overridePendingTransition(0, 0);
				if(isStartLive ) {
					MainActivity.startLiveByUid(userId);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}});

		AlphaAnimation ani2 = new AlphaAnimation (1.0f, 0);
		ani2.setDuration(300);
		ani.start();
		ani2.start();
	
		
		try{
		    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	    	imm.hideSoftInputFromWindow(((EditText) findViewById(R.id.ev_name)).getWindowToken(),0);
		}catch(Throwable  e){
			
		}
		
		try{
		    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	    	imm.hideSoftInputFromWindow(((EditText) findViewById(R.id.ev_desc)).getWindowToken(),0);
		}catch(Throwable  e){
			
		}
	}

	/**
	 * Shared entry point for avatar and chat images; isProfileImage, set beforehand, tells the
	 * later crop result which one it is. NO_HISTORY keeps the popup off the back stack.
	 */
	private void pickProfileImage() {
		Intent intent = new Intent( this, CameraSelectPopupActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		// 1116: camera/album selection popup
		startActivityForResult( intent, 1116);
		overridePendingTransition(0, 0);
		
	}

	/**
	 * True for the avatar, false for a chat image (set by setIsChatingImage); it is put back to
	 * true on cancel and whenever the crop result arrives.
	 */
	private boolean isProfileImage = true;
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		
		// Camera result: the capture is only cropped if the pending file exists; otherwise the
		// path is cleared.
		if (requestCode == 2211) {
			if (resultCode == Activity.RESULT_OK  ) {
				File f2 = new File(pendingImagePath);
				if("".equals(pendingImagePath.trim()) || f2 == null || !f2.exists()){
					pendingImagePath="";
					return;
				}
				
				try{
					startCropActivity( pendingImagePath );
				}catch(Exception e){}
				
			} else if(resultCode == Activity.RESULT_CANCELED){
				pendingImagePath="";
				isProfileImage= true;
			}
		}else if (requestCode == 2212) {
			if (resultCode == Activity.RESULT_OK  ) {
				try{
					String[] projection = { MediaStore.Images.Media.DATA };
					Cursor cursor = managedQuery(data.getData(), projection, null, null, null);
					int column_index_data = cursor.getColumnIndexOrThrow(projection[0]);
					cursor.moveToFirst();
					String uploadFile=cursor.getString(column_index_data);
					
					File profileDir = PlupConfig.PlupPreferences.getProfileFile(this);
					String filepath = profileDir.getAbsolutePath()+"/"+ Calendar.getInstance().getTimeInMillis() + ".jpg";
					copy(new File(uploadFile) , new File(filepath));
					
					startCropActivity( filepath );
				}catch(Exception e){}
			}else {
				isProfileImage= true;
			}
		}else if (requestCode == 2213) {
			
			// Read and reset first, so every path below leaves the flag back at avatar mode.
			final boolean isProfileImage2 = isProfileImage;
			isProfileImage= true;
			
			if(data != null ){
					try{
						String path = data.getStringExtra("image-path");
						if( !"".equals( path ) && path != null ) {
						
						
							Bitmap bitmap = ImageCropActivity.decodeFile(path);
							
							int qual=100;
							
							Bitmap mBit=null;
							
							if(isProfileImage2){
								// Avatar sizing is scaled to a square by thresholds that both
								// sides must pass: 800x600 becomes 400x400 at quality 80, while
								// 300x150 fails the 200 test but passes 100 and becomes 100x100 at
								// quality 100. Smaller images are kept as they are at quality 100.
								if(bitmap.getWidth() > 400 && bitmap.getHeight() > 400) {
									mBit = Bitmap.createScaledBitmap(bitmap, 400, 400, true);
									bitmap.recycle();
									bitmap=null;
									qual=80;
								}else if(bitmap.getWidth() > 200 && bitmap.getHeight() > 200) {
									mBit = Bitmap.createScaledBitmap(bitmap, 200, 200, true);
									bitmap.recycle();
									bitmap=null;
									qual=90;
								}else if(bitmap.getWidth() > 100 && bitmap.getHeight() > 100) {
									mBit = Bitmap.createScaledBitmap(bitmap, 100, 100, true);
									bitmap.recycle();
									bitmap=null;
									qual=100;
								}else {
									mBit = bitmap;
								}
								
							}else{
								// Chat images keep their size; only the JPEG quality follows the
								// same thresholds.
								mBit = bitmap;
															
								if(bitmap.getWidth() > 400 && bitmap.getHeight() > 400) {
									qual=80;
								}else if(bitmap.getWidth() > 200 && bitmap.getHeight() > 200) {
									qual=90;
								}else if(bitmap.getWidth() > 100 && bitmap.getHeight() > 100) {
									qual=100;
								}
							}
						
							File profileDir = PlupConfig.PlupPreferences.getProfileFile(this);
							String filepath = profileDir.getAbsolutePath()+"/"+ Calendar.getInstance().getTimeInMillis() + ".jpg";
							// A crop output already inside the profile folder is overwritten in
							// place instead of getting a new millisecond name.
							if(path.contains(profileDir.getAbsolutePath()) ){
								filepath= path;
							}
								
							File file = new File(filepath);
							
							try{
								FileOutputStream filestream = new FileOutputStream(file);
								mBit.compress(Bitmap.CompressFormat.JPEG, qual, filestream);
								mBit.recycle();
								bitmap.recycle();
							}catch(Throwable e){
								e.printStackTrace();
								
							}
							
							
								if(isProfileImage2){
									setProfileImgeServer(file.getAbsolutePath());
								}else {
									setProfileImgeServerChat(file.getAbsolutePath());
								}
						}
					}catch(Throwable e){
						
					}
            }
			
		// Cleared after every crop result, whether or not the upload started.
		pendingImagePath="";
		} else if (requestCode == 1116) {
			
			if (resultCode == Activity.RESULT_OK  ) {
				// Type 0 is the camera, writing to a new millisecond-named file in the profile
				// folder; type 1 is the gallery picker. Any other type does nothing.
				int type = data.getIntExtra("type", -1);
				
				if(type ==0){
					File profileDir = PlupConfig.PlupPreferences.getProfileFile(this);
					pendingImagePath =profileDir.getAbsolutePath()+"/"+ Calendar.getInstance().getTimeInMillis() + ".jpg";
					File f2 = new File(pendingImagePath);
					
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f2));
					intent.putExtra("return-data", false);
					startActivityForResult(intent, 2211);
				}else if(type ==1){
					Intent intent = new Intent(Intent.ACTION_PICK).setType("image/*");
					startActivityForResult(intent, 2212);
				}
			}
			 
		}
	}

	/**
	 * Only the owner or a follower of this profile may send chat images; everyone else gets an
	 * information dialog.
	 */
	public void setIsChatingImage() {		
		if(!checkFam()) {
			ConfirmDialog2 dialog = new ConfirmDialog2.Builder(this)
			.setTitle(R.string.dialog_info)
			.setMessage(R.string.profile_info_need_fam)
			.setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which)
				{
				}
			})
			.create();

			dialog.show();
		}else {
			isProfileImage = false;
			pickProfileImage();
		}
	}
	
	/**
	 * Copies with a 1 KB buffer until read returns 0 or less, replacing any existing destination
	 * file.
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
	 * Chat images get the free-size crop; the avatar crop is opened without that flag. Both
	 * results come back as 2213.
	 */
	private void   startCropActivity( final String  filePath) {
		final boolean isProfileImage2 = isProfileImage;
		Intent intent = new Intent(this, ImageCropFreeSizeActivity.class);
		intent.putExtra("image-path", filePath);
		if(!isProfileImage2){
			intent.putExtra("IsFreeSIZE", true);
		}
		startActivityForResult(intent, 2213);
	}
	
	/**
	 * Standard crop intent asking for a 1:1, 256x256 result returned inline, with the result
	 * reported as 2213.
	 */
	public void defaultCrop(Uri contentUri) {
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
	 * Order of checks: blocked words first, then at least two characters and not blank, then the
	 * cooldown. The preference is in milliseconds; with 604,800,000 (7 days) and a last change 2
	 * days ago, the toast shows about 5 days left. Admins skip the cooldown, and an exception in
	 * the check lets the change through.
	 */
	public void setDisplayMyName(EditText editText, TextView tv_name) {
		String msg = editText.getText().toString();
		if(CommonUtils.getSpecialBlock(DBManager.createInstnace(this).getBlockWordList(), msg)) {
			Toast.makeText(this, R.string.blockword_err, Toast.LENGTH_SHORT).show();
		} else {
			if(msg != null && !"".equals(msg.trim()) && msg.length() > 1) {
				final long lastNickTime = CommonUtils.getServerTimestamp();
				
				try{
					long delaytimes = PlupConfig.PlupPreferences.getProfileLastNickTime(ProfileInfoActivity.this);
					final long last = MainActivity.mUserInfo.getLastNickTime();
					if( ((last+delaytimes) > lastNickTime) && !MainActivity.mUserInfo.isAdmin() ) {
						Toast.makeText(this, String.format(getString(R.string.live_request_notime), CommonUtils.getTimeText(this, (delaytimes-(lastNickTime-last)))), Toast.LENGTH_SHORT).show();
						return;
					}
				}catch(Exception e){}
				
				// The labels are updated before the server write, so the screen shows the new name
				// even if the write fails.
				tv_name.setText(msg);
				final TextView tv_top_name = (TextView) findViewById(R.id.tv_top_name);
				if(tv_top_name != null)
					tv_top_name.setText(msg);
				
				//data apply
				Firebase firebase = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("profile").child(CommonUtils.getAuthUid(this));
				HashMap<String, Object> data = new HashMap<String, Object>();
				data.put("displayName", msg);
				// On success the shared profile model and the my-page view are refreshed, and the
				// change time is saved on the user node for the next cooldown check.
				firebase.updateChildren(data, new Firebase.CompletionListener() {
					@Override
					public void onComplete(FirebaseError firebaseError, Firebase firebase) {
						if(firebaseError == null) {
							if(MainActivity.mProfileInfo != null) {
								MainActivity.mProfileInfo.setDisplayName(msg);
							}
							MainActivity.setMyPageUserProfile();
							
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("lastNickTime",lastNickTime);
							
							new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("user").child(CommonUtils.getAuthUid(ProfileInfoActivity.this)).updateChildren(map, new Firebase.CompletionListener() {
								@Override
								public void onComplete(FirebaseError err, Firebase arg1) {

								}
							});
							
						}
					}	
				});
			} else {
				Toast.makeText(this, getString(R.string.profile_name_min_lenth), Toast.LENGTH_SHORT).show();
			}
			InputMethodManager imm = (InputMethodManager)(this).getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		}
	}

	public void setDisplayMyDesc(EditText editText, TextView tv_name) {
		String msg = editText.getText().toString();
		// Same non-blank, at-least-two-characters rule as the name, reusing the name-length
		// message.
		if(msg != null && !"".equals(msg.trim()) && msg.length() > 1) {
			tv_name.setText(msg);

			//data apply
			Firebase firebase = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("profile").child(CommonUtils.getAuthUid(this));
			HashMap<String, Object> data = new HashMap<String, Object>();
			data.put("desc", msg);
			firebase.updateChildren(data, new Firebase.CompletionListener() {
				@Override
				public void onComplete(FirebaseError firebaseError, Firebase firebase) {
					if(firebaseError == null) {
						if(MainActivity.mProfileInfo != null) {
							MainActivity.mProfileInfo.setDesc(msg);
						}
						MainActivity.setMyPageUserProfile();
					}
				}	
			});
		} else {
			Toast.makeText(this, getString(R.string.profile_name_min_lenth), Toast.LENGTH_SHORT).show();
		}
		InputMethodManager imm = (InputMethodManager)(this).getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}
	/**
	 * Allows one automatic retry: a first failure sets it to 1 and retries, a second failure sets
	 * it to 2, resets it to 0 and stops. A success also resets it.
	 */
	private int chatRetryCount=0;
	public void setProfileImgeServerChat(final String path){
		
		try{
			if(chatUploadDialog != null)
				chatUploadDialog.show();
		}catch(Exception e){}
		
		File mFile = new File(path);
		// An empty or missing file only hides the dialog, without uploading.
		if(mFile == null || !mFile.exists() || !(mFile.length()>0)) {
			try{
				if(chatUploadDialog != null)
					chatUploadDialog.dismiss();
			}catch(Exception e){}
		}else {
			imageUploader = new ImageUploadTask(this, new ImageUploadTask.UploadListener() {
			@Override
			public void onSuccess(ImageUploadTask.UploadResult result) {
				chatRetryCount=0;
				
				try{
					if(chatUploadDialog != null)
						chatUploadDialog.dismiss();
				}catch(Exception e){}
				
				if(pagerAdapter != null){
					// The uploaded URL is sent through the chat fragment at position 4 together
					// with the shared input.
					pagerAdapter.updateImageChat(result.imgUrl, chatInput);
				}	
			}
			@Override
			public void onFail() {
				try{
					if(chatUploadDialog != null)
						chatUploadDialog.dismiss();
				}catch(Exception e){}
				
				chatRetryCount++;
				if(chatRetryCount >1 ) {
					chatRetryCount=0;
				}else {
					setProfileImgeServerChat(path);
				}
			}});
			
			imageUploader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path, CommonUtils.getAuthUid(this));
		}
	}
	
	/**
	 * Same one-retry rule as chatRetryCount, for avatar uploads.
	 */
	private int profileRetryCount=0;
	public void setProfileImgeServer(final String path){		
		
		try{
			if(uploadDialog != null)
				uploadDialog.show();
		}catch(Exception e){}
		
		File mFile = new File(path);
		if(mFile == null || !mFile.exists() || !(mFile.length()>0)) {
			try{
				if(uploadDialog != null)
					uploadDialog.dismiss();
			}catch(Exception e){}
		}else {
			imageUploader = new ImageUploadTask(this, new ImageUploadTask.UploadListener() {
			@Override
			public void onSuccess(ImageUploadTask.UploadResult result) {
				profileRetryCount=0;
				
				try{
					ImageLoader.getInstance().displayImage(result.imgUrl, profileImage, displayOptions);
				}catch(Exception e){}
				
				// Writing null for imgData in updateChildren removes that child, leaving imgPath
				// as the only avatar source. Local state is updated only after the write succeeds.
				Firebase firebase = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("profile").child(CommonUtils.getAuthUid(ProfileInfoActivity.this));
				HashMap<String, Object> data = new HashMap<String, Object>();
				data.put("imgData", null);
				data.put("imgPath", result.imgUrl);
				firebase.updateChildren(data, new Firebase.CompletionListener() {
					@Override
					public void onComplete(FirebaseError firebaseError, Firebase firebase) {
						if(firebaseError == null) {
							MainActivity.mProfileInfo.setImgData(null);
							MainActivity.mProfileInfo.setImgPath(result.imgUrl);
							MainActivity.setMyPageUserProfile();
						}
					}
				});
				
				try{
					if(uploadDialog != null)
						uploadDialog.dismiss();
				}catch(Exception e){}
				
			}

			@Override
			public void onFail() {
				
				try{
					if(uploadDialog != null)
						uploadDialog.dismiss();
				}catch(Exception e){}
				
				profileRetryCount++;
				if(profileRetryCount >1 ) {
					profileRetryCount=0;
				}else {
					setProfileImgeServer(path);
				}
			}
		});

			// Also passes the current avatar path as a third argument; this needs
			// MainActivity.mProfileInfo to be set.
			imageUploader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path, CommonUtils.getAuthUid(ProfileInfoActivity .this), MainActivity.mProfileInfo.getImgPath());
		}
	}

	/**
	 * Picks a random request template, fills in the signed-in user's name, and queues it under
	 * SendUserPush for the profile owner. On success it confirms, records analytics, and posts a
	 * type 5 entry into the owner's profile chat.
	 */
	private void sendBroadcastRequest(){
		
		String[] strs = getResources().getStringArray(R.array.broadcast_request_array);
		
		Random random = new Random();
		String memo = strs[random.nextInt(strs.length)];
		  
		memo=String.format(memo, CommonUtils.getAuthDiaplayName());
		
		Firebase firebase = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("SendUserPush").push();
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("get_uid", userId);
		data.put("memo", memo);
		data.put("send_uid",  CommonUtils.getAuthUid(this));
		
		final String memo2 = memo;
		
		firebase.setValue(data, new Firebase.CompletionListener() {
			@Override
			public void onComplete(FirebaseError firebaseError, Firebase firebase) {
				if(firebaseError == null){
									ConfirmDialog2.Builder builder = new ConfirmDialog2.Builder(ProfileInfoActivity.this);
									builder.setTitle(R.string.dialog_info);
									builder.setMessage(String.format(getString(R.string.profile_broadcast_request_success), (nameText.getText().toString()) ));
									builder.setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {

										}
									});
									builder.show();
							
									((PlupApplication) getApplication()).generateEvent("broadcast", "request", "Android:" + CommonUtils.getAuthUid(ProfileInfoActivity.this)+":"+userId);
									ProfileChatInfo chat = new ProfileChatInfo(memo2, CommonUtils.getAuthDiaplayName(), CommonUtils.getAuthUid(ProfileInfoActivity.this));
									chat.setType(5);
									
									new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("profileChat").child(userId).push().setValue(chat, new Firebase.CompletionListener() {
										@Override
										public void onComplete(FirebaseError firebaseError, Firebase firebase) {
											try{
											// Moves the local log mark after posting, so the
											// viewer's own request does not light up the log
											// button.
											DBManager.createInstnace(ProfileInfoActivity.this).addLogList(userId,CommonUtils.getServerTimestamp());
											}catch(Exception e){}
										}
									});
								}
			}
			});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		blockMenuItem = menu.findItem(R.id.action_block);
		// On the own profile the same menu slot becomes a settings entry, with a grey icon.
		if(userId.equals(CommonUtils.getAuthUid(this))) {
			blockMenuItem.setIcon(R.drawable.icon_profile_system_grey);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		case R.id.action_block: {
			// Own profile opens settings; for other profiles the item toggles blocking.
			if(userId.equals(CommonUtils.getAuthUid(this))) {
				Intent intent = new Intent(this, SettingActivity.class);
				startActivity(intent);
			} else {
				TextView tv_name = (TextView) findViewById(R.id.tv_name);
				final String name = tv_name.getText().toString();
				if(!MainActivity.mUserInfo.containsBlockUser(userId)) { // 차단하기
					// Admins first read the target's userDevice record so its uniqueid goes with
					// the block; non-admins pass null.
					if(MainActivity.mUserInfo.isAdmin())
					{
						Firebase firebase = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("userDevice").child(userId);
						firebase.addListenerForSingleValueEvent(new ValueEventListener() {
							@Override
							public void onDataChange(DataSnapshot dataSnapshot) 
							{
								String uniqueid = "";
								if (dataSnapshot != null && dataSnapshot.getValue() != null) 
								{
									JSONObject j=null;
									try {
										j = (JSONObject) CommonUtils.toJSON((HashMap<String, Object>) dataSnapshot.getValue());
									} catch (JSONException e) {}
									if(j != null){
										try {
											uniqueid = j.getString("uniqueid");
										} catch (JSONException e) {}	
									}
								}
								
								SocialUserHelper.addBlockUser(ProfileInfoActivity.this, MainActivity.mUserInfo.isAdmin(), userId, uniqueid, name, new Firebase.CompletionListener() {
									@Override
									public void onComplete(FirebaseError firebaseError, Firebase firebase) {
										// After a successful block, the local block list and icon
										// are updated, and if the user was a friend the friendship
										// is also removed.
										if(firebaseError == null){
											MainActivity.mUserInfo.addBlock_user(userId);
											updateBlockIcon();
											if(CommonUtils.isMyFriend(userId)) {
												SocialUserHelper.removeFriend(ProfileInfoActivity.this, userId,new Firebase.CompletionListener() {
													@Override
													public void onComplete(FirebaseError firebaseError, Firebase firebase) 
													{
														unsubscribeUser();
													}
												});
											}
										}
									}
								});
							}

							@Override
							public void onCancelled(FirebaseError firebaseError) {
							}
						});
					}
					else
					{
						SocialUserHelper.addBlockUser(ProfileInfoActivity.this, MainActivity.mUserInfo.isAdmin(),userId, null, name, new Firebase.CompletionListener() {
							@Override
							public void onComplete(FirebaseError firebaseError, Firebase firebase) {
								if(firebaseError == null){
									MainActivity.mUserInfo.addBlock_user(userId);
									updateBlockIcon();
									if(CommonUtils.isMyFriend(userId)) {
										SocialUserHelper.removeFriend(ProfileInfoActivity.this, userId,new Firebase.CompletionListener() {
											@Override
											public void onComplete(FirebaseError firebaseError, Firebase firebase) 
											{
												unsubscribeUser();
											}
										});
									}
								}
							}
						});	
					}
					
					((PlupApplication) getApplication()).generateEvent("event", "click:block", screenName, 1L);
				} else { // 차단 해제하기
					SocialUserHelper.removeBlockUser(ProfileInfoActivity.this, userId,name, new Firebase.CompletionListener() {

						@Override
						public void onComplete(FirebaseError firebaseError, Firebase firebase) {
							// Unblocking changes local state only after the server confirms.
							if(firebaseError == null){
								MainActivity.mUserInfo.removeBlock_user(userId);
								updateBlockIcon();
							}
						}
					});
					((PlupApplication) getApplication()).generateEvent("event", "click:block", screenName, 0L);
				}
			}
		}
		return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Makes this screen's profile the one getSubscriberList returns again after returning from
		// another profile screen.
		if (profileUser != null)
			currentProfileUser = profileUser;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops a running upload so its callbacks do not reach a destroyed activity.
		if(imageUploader != null && imageUploader.getStatus() == AsyncTask.Status.RUNNING){
			imageUploader.cancel(true);
		}
		LocalBroadcastManager.getInstance(this).unregisterReceiver(profileReceiver);
	}

	@Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
		// Collapse ratio = |offset| / total range. With a range of 600 and an offset of -560 the
		// ratio is about 0.93, so the name shows; at -500 (about 0.83) the title is cleared.
		int maxScroll = appBarLayout.getTotalScrollRange();
		float percentage = (float) Math.abs(verticalOffset) / (float) maxScroll;

		if (percentage >=0.9f) {
			toolbar.setTitle(nameText.getText().toString());
		}else {
			toolbar.setTitle("");
		}
	}
	
	public String getDisplayName() {
		// Null until onCreate has looked up the name view.
		String name = null;
		if(nameText != null)
			name = nameText.getText().toString();
		return name;
	}
	
	public String getScreenName() {
		return screenName;
	}
	
	public boolean isSubscriberPushEnable(){
		return pushEnabled;
	}

	public void setSubscriberPushEnable(boolean value){
		this.pushEnabled = value;
	}

	/**
	 * Falls back to the signed-in user's followers when no profile screen has registered, and to
	 * null when neither is available.
	 */
	public static ArrayList<SubscriberInfo> getSubscriberList(){
		return (currentProfileUser != null) ? currentProfileUser.getSubscribers(): (MainActivity.mUserInfo != null) ? MainActivity.mUserInfo.getSubscribers(): null;
	}

	/**
	 * Tracks the last requested state so repeated calls with the same value do not restart the
	 * animation.
	 */
	private boolean chatLayoutShown = true;
	public void chatLayoutStatus(boolean show) {
		if(chatLayoutShown != show) {
			chatLayoutShown = show;
			if(show) {
				// Showing slides the bar up from one screen height below and fades it from 0.1 to
				// 1 over 500 ms; hiding does the reverse. Visibility itself is not changed here.
				ObjectAnimator fadeOut = ObjectAnimator.ofFloat(chatLayout, "translationY", CommonUtils.getScreenHeight(ProfileInfoActivity.this), 0f);
				fadeOut.setDuration(500);
				ObjectAnimator fadeIn = ObjectAnimator.ofFloat(chatLayout, "alpha", .1f, 1f);
				fadeIn.setDuration(500);

				AnimatorSet animationSet = new AnimatorSet();
				animationSet.play(fadeIn).with(fadeOut);
				animationSet.start();
			} else {
				ObjectAnimator fadeOut = ObjectAnimator.ofFloat(chatLayout, "translationY", 0f, CommonUtils.getScreenHeight(ProfileInfoActivity.this));
				fadeOut.setDuration(500);
				ObjectAnimator fadeIn = ObjectAnimator.ofFloat(chatLayout, "alpha", 1f, .1f);
				fadeIn.setDuration(500);

				AnimatorSet animationSet = new AnimatorSet();
				animationSet.play(fadeIn).with(fadeOut);
				animationSet.start();
			}
		}
	}
	
	/**
	 * Check if myUid is a fam
	 * @return true if it is a fam
	 */
	public boolean checkFam(){
		// False while the profile is unloaded; the owner always passes; anyone else needs a linear
		// scan of this profile's followers for the signed-in uid.
		boolean isFam = false;
		if (profileUser != null) {
			String myUid = CommonUtils.getAuthUid(this) ;
			if (myUid.equals(userId)) {
				isFam = true;
			} else {
				ArrayList<SubscriberInfo> list = profileUser.getSubscribers();
				for (SubscriberInfo info : list) {
					if (myUid.equals(info.getUid())) {
						isFam = true;
						break;
					}
				}
			}
        }
		return isFam;
	}

	/**
	 * Owns the tab pages. The fragments map follows the live page fragments through
	 * instantiateItem and destroyItem, and tabViews caches the custom tab views by position, so
	 * the update methods reach pages and counters without searching the FragmentManager.
	 */
	class TabPagerAdapter extends FragmentPagerAdapter {

		private final SparseArray<Fragment> fragments = new SparseArray<Fragment>();
		
		public TabPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		private final SparseArray<View> tabViews = new SparseArray<View>();

		/**
		 * Reuses the cached view for a position, or inflates and caches one. Positions 2 and 3
		 * show the following and follower counts, while 0 and 4 show an icon instead of a count.
		 */
		public View setTabView(int position, boolean selected) {
			View v;

			if (tabViews.get(position) == null) {
				v = LayoutInflater.from(ProfileInfoActivity.this).inflate(R.layout.profile_info_tab_item, null);
				tabViews.put(position, v);
			} else {
				v = tabViews.get(position);
			}
			
			ImageView iv_chat = (ImageView) v.findViewById(R.id.iv_chat);
			TextView tv_count = (TextView) v.findViewById(R.id.tv_count);
			TextView tv_title = (TextView) v.findViewById(R.id.tv_title);
			
			tv_title.setText(tabTitles[position]);
			
			if (selected) {
				tv_count.setTextColor(Color.parseColor("#EB1458"));
				tv_title.setTextColor(Color.parseColor("#000000"));
				if(position == 0)
					iv_chat.setImageResource(R.drawable.btn_feed_on);
				else 
					iv_chat.setImageResource(R.drawable.btn_log_on);
			} else {
				tv_count.setTextColor(Color.parseColor("#FCD4DD"));
				tv_title.setTextColor(Color.parseColor("#D7D7D7"));
				if(position == 0)
					iv_chat.setImageResource(R.drawable.btn_feed_off);
				else 
					iv_chat.setImageResource(R.drawable.btn_log_off);
			}
			
			if (position == 2) {
				tv_count.setText(String.valueOf(profileUser.getMysubscribers().size()));
			} else if (position == 3) {
				tv_count.setText(String.valueOf(profileUser.getSubscribers().size()));
			}
			if(position == 4 || position == 0) {
				iv_chat.setVisibility(View.VISIBLE);
				tv_count.setVisibility(View.GONE);
			} else {
				iv_chat.setVisibility(View.GONE);
				tv_count.setVisibility(View.VISIBLE);
			}
			return v;
		}

		/**
		 * Walks indices 0 to size-1 with get(i), which works because setTabView cached every tab
		 * from 0 upward without gaps.
		 */
		public void setChangeTabs(int index) {
			for (int i = 0; i < tabViews.size(); i++) {
				View v = tabViews.get(i);
				ImageView iv_chat = (ImageView) v.findViewById(R.id.iv_chat);
				TextView tv_count = (TextView) v.findViewById(R.id.tv_count);
				TextView tv_title = (TextView) v.findViewById(R.id.tv_title);
				
				 
				 if (i == index) {
					tv_count.setTextColor(Color.parseColor("#EB1458"));
					tv_title.setTextColor(Color.parseColor("#000000"));
					if(i == 0)
						iv_chat.setImageResource(R.drawable.btn_feed_on);
					else 
						iv_chat.setImageResource(R.drawable.btn_log_on);
				} else {
					tv_count.setTextColor(Color.parseColor("#FCD4DD"));
					tv_title.setTextColor(Color.parseColor("#D7D7D7"));
					if(i == 0)
						iv_chat.setImageResource(R.drawable.btn_feed_off);
					else 
						iv_chat.setImageResource(R.drawable.btn_log_off);
				}
			}
		}
		
		/**
		 * Refreshes the counters on tabs 2 and 3 from profileUser; a tab that is not built yet is
		 * skipped.
		 */
		public void setSubScribersCount() {
			View v = tabViews.get(2);
			if(v != null){
				TextView tv_count = (TextView) v.findViewById(R.id.tv_count);
				tv_count.setText(String.valueOf(profileUser.getMysubscribers().size()));	
			}
			View v1 = tabViews.get(3);
			if(v1 != null){
				TextView tv_count = (TextView) v1.findViewById(R.id.tv_count);
				tv_count.setText(String.valueOf(profileUser.getSubscribers().size()));
			}
		}
		
		public void setVodCount(int count) {
			View v = tabViews.get(1);
			if(v != null){
				TextView tv_count = (TextView) v.findViewById(R.id.tv_count);
				tv_count.setText(String.valueOf(count));	
			}
		}
		
		/**
		 * Stops at the first ProfileChatFragment found in the live fragments.
		 */
		public void setProfileChatScrollToTop() {
			for (int i = 0; i < fragments.size(); i++) {
				Fragment fragment = fragments.get(i);
				if(fragment instanceof ProfileChatFragment) {
					((ProfileChatFragment)fragment).scrollToTop();
					break;
				}
			}	
		}
		
		@Override
		public int getCount() {
			// Fixes the pager, and so the tab list, at four pages.
			return 4;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return getString(tabTitles[position]);
		}

		/**
		 * Each position builds its page from this activity's state, so profileUser must already be
		 * set when a subscriber page is created.
		 */
		@Override
		public Fragment getItem(int position) {
			
			Fragment fragment = null;
			switch (position) {
			case 0:
				fragment = ProfileFeedFragment.newInstance(position, userId, feedKey);
				break;
			case 1:
				fragment = VodHistoryFragment.newInstance(position, userId);
				break;
			case 2:
				fragment = ProfileSubscriberFragment.newInstance(position, profileUser.getMysubscribers());
				break;
			case 3:
				fragment = ProfileSubscriberFragment.newInstance(position, profileUser.getSubscribers());
				break;
			case 4:
				fragment = ProfileChatFragment.newInstance(position, userId, profileUser);
				break;
			default:
				break;
			}

			return fragment;
		}
		
		/**
		 * FragmentPagerAdapter returns a fragment that the FragmentManager already holds where it
		 * can, so the map also picks up fragments restored after recreation.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			fragments.put(position, fragment);
			return fragment;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			fragments.remove(position);
			super.destroyItem(container, position, object);
		}
		
		/**
		 * Each update method looks up its page in the map and casts it; a page that is missing or
		 * of another type is skipped silently through the caught exception.
		 */
		public void updateFeed() {
			try{
				ProfileFeedFragment fragment = (ProfileFeedFragment)fragments.get(0);
				fragment.updateFeed();	
			}catch(Exception e){}
		}
		
		public void updateSubscribers() {
			try{
				ProfileSubscriberFragment fragment = (ProfileSubscriberFragment)fragments.get(3);
				fragment.updateSubscribersList(profileUser.getSubscribers());
			}catch(Exception e){}
		}

		public void updateMySubscribers() {
			try{
				ProfileSubscriberFragment fragment = (ProfileSubscriberFragment)fragments.get(2);
				fragment.updateSubscribersList(profileUser.getMysubscribers());
			}catch(Exception e){}
		}
		
		public void updateImageChat(String url, EditText editText) {
			try{
				ProfileChatFragment fragment = (ProfileChatFragment)fragments.get(4);
				fragment.setImageMessage(url, editText);	
			}catch(Exception e){}
		}
		
		/**
		 * Only the owner or a follower may send; the message goes through the chat fragment
		 * registered at position 4.
		 */
		public void updateChat(EditText editText) {
			if(!checkFam()){
				ConfirmDialog2 dialog = new ConfirmDialog2.Builder(ProfileInfoActivity.this)
				.setTitle(R.string.dialog_info)
				.setMessage(R.string.profile_info_need_fam)
				.setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which)
					{
					}
				})
				.create();

				dialog.show();
			} else {
				try{
					ProfileChatFragment fragment = (ProfileChatFragment)fragments.get(4);
					fragment.sendMessage(editText);	
				}catch(Exception e){}
			}
		}
	}
	
	/**
	 * A non-empty lastNickName reopens the dialog with the name that was just rejected, instead of
	 * the current one.
	 */
	private void showNicknameDialog(String lastNickName) {
		try{
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),0);
		} catch(Throwable e) {
		}
		
		final View profile_info_edittext_popup = LayoutInflater.from(this).inflate(R.layout.profile_info_edittext_popup, null);
		final TextView tv_name = (TextView) findViewById(R.id.tv_name);
		String texts = tv_name.getText().toString();
		final EditText editText = (EditText) profile_info_edittext_popup.findViewById(R.id.ev_desc);
		if(!TextUtils.isEmpty(lastNickName)) {
			editText.setText(lastNickName);
		} else {
			editText.setText(texts);
		}
		editText.setHint(R.string.main_log_my_name_modify_hint);
		
		editText.setSingleLine(true);
		editText.setSelection(editText.getText().length());
		
        InputFilter[] FilterArray = new InputFilter[1];
        // Caps nicknames at 10 characters as they are typed.
        FilterArray[0] = new InputFilter.LengthFilter(10);
        editText.setFilters(FilterArray);
        
        // Converts the cooldown from milliseconds to whole days by integer division, so
        // 604,800,000 gives 7 and anything under one day gives 0.
        long delaytimes = PlupConfig.PlupPreferences.getProfileLastNickTime(this)/1000/60/60/24;
        TextView tv_desc = (TextView) profile_info_edittext_popup.findViewById(R.id.tv_desc);
        tv_desc.setVisibility(View.VISIBLE);
        tv_desc.setText(String.format(getString(R.string.main_log_my_name_modify_desc),""+delaytimes ));
		
		ConfirmDialog2.Builder builder = new ConfirmDialog2.Builder(ProfileInfoActivity.this);
		builder.setTitle(R.string.main_log_my_name_modify);
		builder.addViewContentss(profile_info_edittext_popup);
		
		builder.setPositiveButton(R.string.dialog_btn_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						String nick = editText.getText().toString();
						// The length rule is checked here before the duplicate query, and again in
						// setDisplayMyName.
						if(nick != null && !"".equals(nick.trim()) && nick.length() > 1) {
							checkNicknameDuplicate(editText);
						} else {
							Toast.makeText(ProfileInfoActivity.this, getString(R.string.profile_name_min_lenth), Toast.LENGTH_SHORT).show();
						}
					}
				});
		builder.setNegativeButton(R.string.dialog_btn_cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
		
		builder.show();
		
		handler.postDelayed(new Runnable() {
			public void run() {
				editText.requestFocus();
				InputMethodManager mgr = (InputMethodManager)ProfileInfoActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);  
				mgr.showSoftInput(editText, InputMethodManager.SHOW_FORCED);  
			}
		},200);
	}
	
	/**
	 * Searches the profile node for any entry whose displayName equals the typed nickname. A match
	 * reopens the dialog with a duplicate warning; no match goes on to setDisplayMyName. On cancel
	 * only the progress dialog is hidden.
	 */
	private void checkNicknameDuplicate(final EditText editText) {
		if (nicknameDialog == null) {
			nicknameDialog = new LoadingDialog(this);
			nicknameDialog.setMessage(getString(R.string.prograss_profile_geting));
			nicknameDialog.setCancelable(false);
		}
		nicknameDialog.show();
		String nickname = editText.getText().toString();
		new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("profile").orderByChild("displayName").equalTo(nickname).addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot dataSnapshot) 
			{
				if(nicknameDialog != null)
					nicknameDialog.dismiss();
				
				if (dataSnapshot != null) {
					try{
						Gson gson = new Gson();
						// With no match the value is null; Gson turns that into the text "null",
						// which JSONObject refuses, so the exception is caught and control falls
						// through to the save path.
						String jsonStr = gson.toJson((HashMap<String, Object>) dataSnapshot.getValue());
						JSONObject json = new JSONObject(jsonStr);
						if(json != null) {
							showNicknameDialog(editText.getText().toString());
							Toast.makeText(ProfileInfoActivity.this, R.string.profile_info_nickname_modify_duplication, Toast.LENGTH_LONG).show();
							return;
						}
					}catch(Exception e){}
				}
				
				setDisplayMyName(editText, nameText);
				((PlupApplication) getApplication()).generateEvent("event", "click:editName", screenName);
			}

			@Override
			public void onCancelled(FirebaseError firebaseError) {
				if(nicknameDialog != null)
					nicknameDialog.dismiss();
			}});
	}
}
