/*
 * Screen where a user writes an image post with text and publishes it to a profile's feed in
 * Firebase. The flow runs from a captured image (from CameraFilterActivity), through the write
 * button's checks, to an async image upload with one automatic retry. It then stores a chat record
 * under the profile and, for public posts, mirrors it to the main feed list and grants a
 * once-a-day reward. isSending, retryCount and feedType are shared between the UI callbacks and
 * the Firebase listeners. Once the record is written, subscribers get a push request and a local
 * broadcast tells other screens the write finished.
 */
package tv.pandora.plup.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONObject;

import tv.pandora.plup.Constants;
import tv.pandora.plup.PlupApplication;
import tv.pandora.plup.Prograss.LoadingDialog;
import tv.pandora.plup.R;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.common.ConfirmDialog2;
import tv.pandora.plup.common.ImageUploadTask;
import tv.pandora.plup.common.SocialUserHelper;
import tv.pandora.plup.data.DBManager;
import tv.pandora.plup.data.ProfileChatInfo;
import tv.pandora.plup.data.SubscriberInfo;

public class FeedWriteActivity extends ActionBarActivity implements View.OnClickListener{
	
	private TextView allTab = null;
	private TextView famTab = null;
	/**
	 * Stays null until the camera screen returns a path, and confirmExit uses that null to tell
	 * whether anything is worth confirming.
	 */
	private String imagePath = null;
	private ImageView imagePreview;
	private EditText textEdit = null;
	private LoadingDialog progressDialog;
	private String profileUid = null;
	private ImageUploadTask uploadTask = null;
	
	/**
	 * Blocks a second publish while a Firebase write is pending, and is cleared only in the
	 * completion callback.
	 */
	private boolean isSending = false;
	
	private boolean useProfileSubscribers = true;
	private String writeType = "";
	
	private final int typeAll = 0;
	private final int typeFam = 1;
	/**
	 * Becomes the stored permission of the post and decides whether it is mirrored to the main
	 * feed and earns the reward.
	 */
	private int feedType = typeAll;
	
	/**
	 * Matched in onActivityResult so that only results from CameraFilterActivity set the image.
	 */
	private final int requestCodeCamera = 1983;
	
	private Activity getActivity(){
		return this;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feed_write_ui);
		getSupportActionBar().hide();
		
		try{
			// The profile uid names the Firebase node the post is written under; without it,
			// submitFeed later shows an error and closes.
			profileUid = getIntent().getStringExtra("uid");
		}catch(Exception ex){
			
		}
		
		findViewById(R.id.layout_back).setOnClickListener(this);
		findViewById(R.id.layout_img).setOnClickListener(this);
		findViewById(R.id.layout_video).setOnClickListener(this);
		findViewById(R.id.tv_feed_write).setOnClickListener(this);
		
		allTab = (TextView)findViewById(R.id.tv_feed_all);
		allTab.setOnClickListener(this);
		famTab = (TextView)findViewById(R.id.tv_feed_fam);
		famTab.setOnClickListener(this);
		
		textEdit = (EditText)findViewById(R.id.et_text);
		String hintText = getIntent().getStringExtra("hintText");
		if(!TextUtils.isEmpty(hintText)){
			textEdit.setHint(hintText);
		}
		
		writeType = getIntent().getStringExtra("write_type");
		
		imagePreview = (ImageView) findViewById(R.id.iv_image);
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imagePreview.getLayoutParams();
		// Sets the preview height to the screen width so the preview is a square that fills the
		// screen width.
		layoutParams.height = CommonUtils.getScreenWidth(this);
		imagePreview.setLayoutParams(layoutParams);
		
		boolean isPhoto = getIntent().getBooleanExtra("isPhoto", false);
		// Callers can ask for the camera to open at once, so the user lands straight in image
		// capture.
		if(isPhoto){
			Intent intent = new Intent(this, CameraFilterActivity.class);
			intent.putExtra("is_feed", true);
			startActivityForResult(intent, requestCodeCamera);
		}
	}
	
	private void selectTab(int index){
		// Asking for the tab that is already active changes nothing, so the colours are only
		// swapped on a real switch.
		if(feedType != index){
			feedType = index;
			if(feedType == typeAll){
				allTab.setBackgroundResource(R.drawable.feed_write_select_bg);
				allTab.setTextColor(Color.WHITE);
				
				famTab.setBackgroundResource(R.drawable.feed_write_unselect_bg2);
				famTab.setTextColor(Color.parseColor("#EB1D5D"));
			}else if(feedType == typeFam){
				allTab.setBackgroundResource(R.drawable.feed_write_unselect_bg);
				allTab.setTextColor(Color.parseColor("#EB1D5D"));
				
				famTab.setBackgroundResource(R.drawable.feed_write_select_bg2);
				famTab.setTextColor(Color.WHITE);
			}
		}
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_back:
			confirmExit();
			break;
		case R.id.tv_feed_all:
			selectTab(typeAll);
			break;
		case R.id.tv_feed_fam:
			// Posts opened from the main feed may not be restricted to the fam audience, so the
			// tab stays unselected and a toast explains why.
			if(!TextUtils.isEmpty(writeType) && ("main").equals(writeType)){
				Toast.makeText(getActivity(), R.string.feed_writing_fam_err, Toast.LENGTH_SHORT).show();
			}else{
				selectTab(typeFam);
			}
			break;
		case R.id.tv_feed_write:
			if(TextUtils.isEmpty(imagePath)){
				Toast.makeText(this, R.string.feed_no_image, Toast.LENGTH_SHORT).show();
				return;
			}
			String str = textEdit.getText().toString();
			// Both the empty check and the trimmed check are needed: text of only spaces passes
			// isEmpty but is still rejected by the second test.
			if(TextUtils.isEmpty(str)){
				Toast.makeText(this, R.string.feed_no_text, Toast.LENGTH_SHORT).show();
			}else if(("").contentEquals(str.trim())){
				Toast.makeText(this, R.string.feed_no_text, Toast.LENGTH_SHORT).show();
			}else{
				uploadFeedImage(imagePath);
			}
			break;
		case R.id.layout_img:
			Intent intent = new Intent(this, CameraFilterActivity.class);
			intent.putExtra("is_feed", true);
			startActivityForResult(intent, requestCodeCamera);
			break;

		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case requestCodeCamera:
			// Cancelled captures leave any earlier image and preview unchanged.
			if(resultCode == RESULT_OK){
				imagePath = data.getStringExtra("imgPath");
				if(!TextUtils.isEmpty(imagePath)){
					Drawable drawable = Drawable.createFromPath(imagePath);
					imagePreview.setVisibility(View.VISIBLE);
					imagePreview.setImageDrawable(drawable);
				}
			}
			break;

		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A running upload is cancelled so its listener does not dismiss dialogs or publish after
		// the screen is gone.
		if(uploadTask != null && uploadTask.getStatus() == AsyncTask.Status.RUNNING){
			uploadTask.cancel(true);
		}
	}
	
	/**
	 * Counts failed uploads of one post; success or giving up resets it to 0.
	 */
	private int retryCount = 0;
	public void uploadFeedImage(final String path){
		try{
			// The loading dialog is created once and reused on retries; errors from show are
			// ignored so a closing window does not crash the upload.
			if(progressDialog == null){
				progressDialog = new LoadingDialog(FeedWriteActivity.this);
				progressDialog.setMessage(getString(R.string.feed_writing));
			}
			progressDialog.show();
		}catch(Exception e){}
		
		File mFile = new File(path);
		// An absent or zero-length file skips the upload and only hides the dialog, so nothing is
		// posted and no message is shown.
		if(mFile != null && mFile.exists() && mFile.length() > 0){
			uploadTask = new ImageUploadTask(FeedWriteActivity.this, new ImageUploadTask.UploadListener() {

				@Override
				public void onSuccess(ImageUploadTask.UploadResult result) {
					retryCount = 0;
					try {
						if(progressDialog != null)
							progressDialog.dismiss();
					} catch (Exception e) {
						
					}
					submitFeed(result.imgUrl);
				}

				@Override
				public void onFail() {
					try {
						if(progressDialog != null)
							progressDialog.dismiss();
					} catch (Exception e) {
						
					}
					
					// one automatic retry, then give up
					retryCount++;
					// Trace: first failure makes the count 1, so the upload retries; a second
					// failure makes it 2, which is above 1, so it resets to 0 and stops without a
					// message.
					if(retryCount > 1){
						retryCount = 0;
					}else{
						uploadFeedImage(path);
					}
				}
			});
			// Runs on the shared thread pool, passing the file path and the signed-in uid as the
			// task parameters.
			uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path, CommonUtils.getAuthUid(this));
			
		}else{
			try {
				if(progressDialog != null)
					progressDialog.dismiss();
			} catch (Exception e) {
				
			}
		}
	}
	
	private void submitFeed(String imgUrl){
		String text = textEdit.getText().toString();
		if(TextUtils.isEmpty(profileUid)){
			// With no target profile there is nowhere to write, so the screen shows the error and
			// closes.
			Toast.makeText(getActivity(), R.string.mediaplay_play_error_edge, Toast.LENGTH_SHORT).show();
			finish();
		}else if(TextUtils.isEmpty(text)){
			Toast.makeText(getActivity(), R.string.feed_profile_desc_err, Toast.LENGTH_SHORT).show();
		}else if(!TextUtils.isEmpty(profileUid) && !TextUtils.isEmpty(text)){
			setImageMessage(imgUrl, text, feedType);
		}
	}

	public void setImageMessage(final String url, final String text, final int feedType){
		// An empty URL or a publish already in progress makes this a no-op.
		if(TextUtils.isEmpty(url) || isSending)
			return;
		
		isSending = true;
		
		//디비에 자신전송 요청 리스트에 있는지 검사
		if(!TextUtils.isEmpty(profileUid) && !profileUid.equals(CommonUtils.getAuthUid(getActivity()))){
			// The local database keeps the last request time per profile, and posting to another
			// user's profile is throttled by it.
			long datetime = DBManager.createInstnace(getActivity()).getProfileChatRequest(profileUid);
			long now = System.currentTimeMillis();
			long delaytimes = 1000L;
			// Example: last request at 10,000 ms and now 10,400 ms gives 400 below 1000, so the
			// toast shows the remaining 600 ms and nothing is sent.
			if(datetime > 0 && (now - datetime) < delaytimes){
				Toast.makeText(getActivity(), String.format(getString(R.string.live_request_notime), CommonUtils.getTimeText(getActivity(), delaytimes - (now - datetime))), Toast.LENGTH_SHORT).show();
				return;
			}else{
				// Records this attempt so the next one within the window is refused.
				DBManager.createInstnace(getActivity()).addProfileChatRequest(profileUid, now);
			}
		}
		
		// push() below gives each post its own generated key under the profile, and that key is
		// later saved as room_key.
		Firebase mFirebaseRef = new Firebase(Constants.FIREBASE_AUTH_URL).child("profileFeed").child(profileUid);
			
			String displayname = CommonUtils.getAuthDiaplayName();
			final ProfileChatInfo chat = new ProfileChatInfo(text, displayname, CommonUtils.getAuthUid(this));
			chat.setImgPath(url);
			// Type 2 with the feed flag set marks this record as an image feed entry, unlike plain
			// chat messages.
			chat.setType(2);
			chat.setIsFeed(1);
			chat.setPermission(feedType);
			
			mFirebaseRef.push().setValue(chat, new Firebase.CompletionListener() {
				
				@Override
				public void onComplete(FirebaseError firebaseError, Firebase firebase) {
					boolean isfinish = false;
					try {
						// The mirror map is built only when the write succeeded and a key exists,
						// since room_key points back to the stored record.
						if(firebaseError == null && firebase.getKey() != null){
							HashMap<String, Object> value = new HashMap<String, Object>();
							value.put("author",chat.getAuthor());
							value.put("imgPath", chat.getImgPath());
							value.put("message", chat.getMessage());
							value.put("timeStamp", chat.getTimeStamp());
							value.put("type", chat.getType());
							value.put("uid", chat.getUid());
							value.put("room_key", firebase.getKey());
							value.put("room_uid", profileUid);
							value.put("video", "");
							
							if(feedType == typeAll){
								//메인피드 리스트에 추가
								Firebase fb = new Firebase(Constants.FIREBASE_AUTH_URL).child("mainFeedList").child(chat.getUid() + "__" + chat.getTimeStamp());
								fb.setValue(value);
								
								final int point = Constants.PlupPreferences.getFamStoryRewardPoint(FeedWriteActivity.this);
								
								
								// Without a configured reward the screen can close at once;
								// otherwise closing waits for the reward dialog.
								if(point > 0){
									final Firebase fb2 = new Firebase(Constants.FIREBASE_AUTH_URL).child("feedRewardList").child(chat.getUid());
									fb2.addListenerForSingleValueEvent(new ValueEventListener() {
										
										@Override
										public void onDataChange(DataSnapshot dataSnapshot) {
											HashMap<String, Object> value = new HashMap<String, Object>();
											int pointEx = 0;
											if (dataSnapshot != null && dataSnapshot.getValue() != null) {
												try {
													HashMap<String, Object> map = (HashMap<String, Object>) dataSnapshot.getValue();
													JSONObject obj = (JSONObject)CommonUtils.toJSON(map);
													int count = obj.optInt("count");
													long lastTime = obj.optLong("lasttime");
													
													Calendar today = Calendar.getInstance();
													// Server time is compared with the last reward time
													// by calendar year, month and day in the device's
													// time zone, so one reward per day is allowed.
													today.setTimeInMillis(CommonUtils.getServerTimestamp());
													
													Calendar lastLogin = Calendar.getInstance();
													lastLogin.setTimeInMillis(lastTime);
													
													if(lastLogin.get(Calendar.YEAR) == today.get(Calendar.YEAR)
														&& lastLogin.get(Calendar.MONTH) == today.get(Calendar.MONTH)
														&& lastLogin.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH)){
														//보상을 받았으므로 리턴처리
														showInfoDialog(getString(R.string.famstory_dailyevent_already));
														return;
													}
													
													int fullDays = Constants.PlupPreferences.getFamStoryRewardFullDays(FeedWriteActivity.this);
													// Example: with 7 full days and a stored count of 6,
													// 6 >= 6 gives the bonus, adds it to the daily
													// point, and resets count to 0.
													if(count >= (fullDays - 1)){
														pointEx = Constants.PlupPreferences.getFamStoryRewardFullDaysPoint(FeedWriteActivity.this);
														value.put("count", 0);
														value.put("lasttime", CommonUtils.getServerTimestamp());
														fb2.setValue(value);
														
														SocialUserHelper.giveRewardSpecialPoint(FeedWriteActivity.this, point + pointEx, chat.getUid(), null);
														
														showInfoDialog(String.format(getString(R.string.famstory_dailyevent_success), String.valueOf(fullDays), String.valueOf(point + pointEx)));
														return;
													}
													// If the read map fails to parse, count stays unset
													// and only lasttime is written below, still granting
													// the base point.
													value.put("count", count + 1);
												} catch (Exception e) {
													
												}
											}else{
												// The first reward ever starts the streak at 1.
												value.put("count", 1);
											}
											value.put("lasttime", CommonUtils.getServerTimestamp());
											fb2.setValue(value);
											SocialUserHelper.giveRewardSpecialPoint(FeedWriteActivity.this, point + pointEx, chat.getUid(), null);
											
											// The dialog's OK or cancel closes the screen, which
											// is why isfinish stays false on this path.
											showInfoDialog(String.format(getString(R.string.famstory_dailyevent_success), String.valueOf(value.get("count")), String.valueOf(point + pointEx)));
										}
										
										@Override
										public void onCancelled(FirebaseError firebaseError) {
											
										}
									});
									
								}else{
									isfinish = true;
								}
							}else{
								isfinish = true;
							}
						}
					
						if(firebaseError == null){
							// Subscribers are notified, and other screens are told the write
							// finished, only when the profile record was stored.
							notifySubscribers();
						
							LocalBroadcastManager.getInstance(FeedWriteActivity.this).sendBroadcast(new Intent("tv.pandora.plup.ACTION_FEED_WRITE_FINISH"));
						}
						// The analytics label tells whether the post came from the main feed or
						// from a profile popup.
						if(!TextUtils.isEmpty(writeType) && ("main").equals(writeType)){
							((PlupApplication)getActivity().getApplication()).generateEvent("event", "click:sendFeed", "mainFeed");
						}else{
							((PlupApplication)getActivity().getApplication()).generateEvent("event", "click:sendFeed", "mjProfilePopupViewFeed");
						}
					} catch (Exception e) {
						
					}
					
					// Cleared after every completion, success or not, so the user can try again.
					isSending = false;
					if(isfinish){
						finish();
					}
					
				}
			});
	}
	
	private void notifySubscribers() {
		ArrayList<String> ret = new ArrayList<String>();
		
		if(useProfileSubscribers){
			ArrayList<SubscriberInfo> list = ProfileInfoActivity.getSubscriberList();
			// Only subscribers with a uid are added, so null ids never reach the recipient list.
			for(SubscriberInfo info: list){
				if(info.getUid() != null){
					ret.add(info.getUid());
				}
			}
		}else{
			ArrayList<SubscriberInfo> list = MainActivity.mUserInfo.getSubscribers();
			for(SubscriberInfo info: list){
				if(info.getUid() != null){
					ret.add(info.getUid());
				}
			}
		}
		
		if(ret != null){
			HashMap<String, Object> mHashMap = new HashMap<String, Object>();
			mHashMap.put("recipients", ret);
			mHashMap.put("type", 3);
			mHashMap.put("senderDisplayName", CommonUtils.getAuthDiaplayName());
			if(!TextUtils.isEmpty(profileUid)){
				mHashMap.put("profileUid", profileUid);
			}
			
			// The request sits under the sender's uid and setValue replaces any earlier request
			// there; type 3 with the recipients list forms the push payload.
			Firebase fb = new Firebase(Constants.FIREBASE_AUTH_URL).child("customPush").child(CommonUtils.getAuthUid(getActivity()));
			fb.setValue(mHashMap, new Firebase.CompletionListener() {
				
				@Override
				public void onComplete(FirebaseError error, Firebase firebase) {
					
				}
			});
		}
	}
	
	@Override
	public void onBackPressed() {
		confirmExit();
	}
	
	private void confirmExit(){
		String str = textEdit.getText().toString();
		// With no text and no image the screen closes at once; otherwise the user must confirm
		// discarding the draft.
		if(TextUtils.isEmpty(str) && imagePath == null){
			finish();
		}else{
			ConfirmDialog2 dlg = new ConfirmDialog2.Builder(this).setTitle(R.string.dialog_info).setMessage(R.string.feed_finish_dialog_desc)
					.setPositiveButton(R.string.feed_finish_dialog_delete, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).create();
			dlg.show();
		}
	}
	
	/**
	 * Both the OK button and cancelling the dialog close the screen, so this reward message ends
	 * the write flow.
	 */
	private void showInfoDialog(String msg){
		ConfirmDialog2.Builder dlg = new ConfirmDialog2.Builder(this);
		dlg.setTitle(R.string.dialog_info);
		dlg.setMessage(msg);
		dlg.setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		
		dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		dlg.show();
	}
}
