/*
 * Shows an end-of-broadcast summary that slides up over a dimmed background: a header of broadcast
 * stats and a list of viewers. onCreate reads the launch intent. When "screen" is true, the
 * viewers, VOD history map and LiveInfo come from extras; otherwise it moves the viewers out of
 * ChatFragment2's static list and clears that list. Every close path (tap, back, swipe) runs
 * saveVodRecord, which saves the VOD at most once and only if the record toggle is on. The touch
 * listener lets the swipe-back layout take gestures only while the list sits at its top.
 */
package tv.pandora.plup.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;

import java.util.ArrayList;
import java.util.HashMap;

import tv.pandora.plup.PlupApplication;
import tv.pandora.plup.PlupConfig;
import tv.pandora.plup.R;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.common.ProfileViewBinder;
import tv.pandora.plup.data.DBManager;
import tv.pandora.plup.data.LiveInfo;
import tv.pandora.plup.data.ProfileChatInfo;
import tv.pandora.plup.data.ViewerInfo;
import tv.pandora.plup.swipeback.SwipeBackLayout;
import tv.pandora.plup.ui.adapter.ViewerListAdapter2;
import tv.pandora.plup.ui.chat.ChatFragment2;

public class BroadCastResultPopupActivity extends ActionBarActivity implements View.OnClickListener{	

	private ListView listView;
	
	Context context;
	
	private ViewerListAdapter2 adapter;
	
	private View backgroundView;
	
	private LinearLayout rootLayout;

	private LinearLayout recordLayout;
	
	private ImageView recordImage;
	
	private Handler handler = new Handler();

	SwipeBackLayout swipeBackLayout;

	/**
	 * Backs the adapter directly. On the live-screen path the whole list is replaced by the
	 * intent's "list" extra; otherwise it is filled from ChatFragment2.
	 */
	public ArrayList<ViewerInfo> mViewListDataMax = new ArrayList<ViewerInfo>();

	/**
	 * Chooses both where the viewer data comes from and which save path saveVodRecord takes.
	 */
	private boolean isLiveScreen = false;
	private HashMap<String, Object> vodHistoryData;
	private LiveInfo liveInfo;

	/**
	 * Cleared just before the first save, so a second close path (for example a swipe finish after
	 * a back press) cannot save again.
	 */
	private boolean canSaveVod = true;

	String title;

	@SuppressLint("NewApi") @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().hide();
		setContentView(R.layout.broadcastresult_popup_ui);
		((PlupApplication) getApplication()).sendTracker(getClass().getSimpleName());
		context = this;
		if(getIntent()!= null){
			// Each extra is read in its own try, so one bad extra leaves only its own field unset
			// and the popup still opens.
			isLiveScreen = getIntent().getBooleanExtra("screen",false);
			if(isLiveScreen){
				try {
					vodHistoryData = (HashMap<String, Object>)getIntent().getSerializableExtra("VODHistoryData");
				}catch (Exception ex){}

				try {
					liveInfo = getIntent().getParcelableExtra("LiveInfo");
				}catch (Exception ex){}

				try {
					mViewListDataMax = getIntent().getParcelableArrayListExtra("list");
				}catch (Exception ex){}
			}else{
				// Copied first and then cleared, so the static list is consumed by this popup and
				// is empty for the next one.
				mViewListDataMax.addAll(ChatFragment2.mViewListDataMax);
				ChatFragment2.mViewListDataMax.clear();
			}

			title = getIntent().getStringExtra("title");
		}

		// Set up front, so the caller receives RESULT_OK however the popup is closed.
		setResult(RESULT_OK);
		
		backgroundView = this.findViewById(R.id.view_background);
		backgroundView.setOnClickListener(this);	
		backgroundView.setVisibility(View.INVISIBLE);

		rootLayout = (LinearLayout) findViewById(R.id.layout_root);
		rootLayout.setVisibility(View.INVISIBLE);

		rootLayout.setVisibility(View.VISIBLE);
		backgroundView.setVisibility(View.VISIBLE);
		// Slides the panel from one screen height below (off screen) to its resting place over 500
		// ms, while the background fades from 0.1 to full alpha; the AnimatorSet runs both
		// together.
		ObjectAnimator objectAnimator1 = ObjectAnimator.ofFloat(rootLayout, "translationY", new float[] { CommonUtils.getScreenHeight(this), 0F });
		objectAnimator1.setDuration(500);

		ObjectAnimator objectAnimator2 = ObjectAnimator.ofFloat(backgroundView, "alpha", new float[] { 0.1f, 1f });
		objectAnimator2.setDuration(500);

		AnimatorSet mAnimationSet = new AnimatorSet(); 
		mAnimationSet.play(objectAnimator2).with(objectAnimator1);
		mAnimationSet.start();
		
		this.findViewById(R.id.layout_finish).setOnClickListener(this);

		swipeBackLayout = (SwipeBackLayout) findViewById(R.id.lay_swipeback);
		swipeBackLayout.setOnSwipeBackListener(new SwipeBackLayout.OnSwipeBackListener() {
			@Override public void onViewPositionChanged(float fractionAnchor, float fractionScreen) {}

			@Override public void onFinish() {
				// The swipe path saves directly, without calling finishAnimation.
				saveVodRecord();
			}
		});

		listView = (ListView)findViewById(R.id.list);
		listView.setVerticalScrollBarEnabled(false);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// position 0 is the header view
					if (mViewListDataMax.size() > position - 1) {
						ViewerInfo mSubscriberInfo = mViewListDataMax.get(position - 1);

						Intent i = new Intent(BroadCastResultPopupActivity.this,ProfilePopupActivity.class);
						i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						i.putExtra("uid", mSubscriberInfo.getUid());
						if(view != null) {
							ImageView iv_img = (ImageView) view.findViewById(R.id.iv_img);
							TextView tv_name = (TextView) view.findViewById(R.id.tv_name);
							if(tv_name != null){
								i.putExtra("displayName", tv_name.getText().toString());
							}
							if(iv_img != null) {
								// The tapped avatar drawable is handed to the profile screen
								// through a static field on MainActivity.
								MainActivity.mSelectImgDrawable = iv_img.getDrawable();
							}
						}
						startActivity(i);
						overridePendingTransition(0, 0);
						((PlupApplication) getApplication()).generateEvent("event", "click:profile", "broadcastEndInfoPopupView");
					}

				} catch (Exception e) {
				}
			}
		});

		listView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// Passing true keeps the SwipeBackLayout from intercepting, so the list gets
					// the gesture.
					setInterceptTouchEvent(true);
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					// Only when the list shows its first row at its top edge (or has no rows) may
					// a drag go to swipe-to-dismiss.
					if ((listView.getFirstVisiblePosition() == 0) && (listView.getChildAt(0) == null || listView.getChildAt(0).getTop() == 0)) {
						setInterceptTouchEvent(false);
					} else {
						setInterceptTouchEvent(true);
					}
				}
				// Returning false leaves normal list scrolling and item clicks working.
				return false;
			}
		});

		setupHeader();

		// The adapter shares mViewListDataMax, so the click handler's indexes match what is drawn.
		adapter = new ViewerListAdapter2(this, R.layout.broadcastresult_row, mViewListDataMax);
		listView.setAdapter(adapter);
	}

	/**
	 * Builds the list header from intent extras. It runs before setAdapter, because on older
	 * platform versions addHeaderView after setAdapter throws.
	 */
	private void setupHeader(){
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.broadcastresult_header, null, false);

		ImageView iv_img = (ImageView)v.findViewById(R.id.iv_img);
		TextView tv_name = (TextView)v.findViewById(R.id.tv_name);
		ProfileViewBinder profileViewBinder = new ProfileViewBinder(BroadCastResultPopupActivity.this, iv_img, tv_name);
		// Fills the avatar and name for the signed-in user's uid.
		profileViewBinder.executeOnExecutor(CommonUtils.getAuthUid(this));

		TextView tv_title = (TextView)v.findViewById(R.id.tv_title);
		tv_title.setText(getIntent().getStringExtra("title"));

		TextView tv_broadcast_duration = (TextView)v.findViewById(R.id.tv_broadcast_duration);
		long endTime = getIntent().getLongExtra("endTime", 0);
		long startTime = getIntent().getLongExtra("startTime", 0);
		// Converts milliseconds to whole seconds, then to mm:ss. For example, start 0 and end
		// 125000 give 125 s, shown as "02:05". Minutes are not capped, so 3725 s shows "62:05".
		// Missing or reversed times leave "00:00".
		int duration = (int)((endTime - startTime) / 1000);
		String duration_str = "00:00";
		if(duration > 0){
			duration_str = String.format("%02d", (duration / 60)) + ":" + String.format("%02d", (duration % 60));
		}
		tv_broadcast_duration.setText(duration_str);
		long like = 0;
		try {
			like = getIntent().getLongExtra("like", 0);
		}catch (Exception ex){}
		// A negative like count is shown as 0.
		if(like < 0)
			like = 0;
		TextView tv_broadcast_star_count = (TextView)v.findViewById(R.id.tv_broadcast_star_count);
		tv_broadcast_star_count.setText(like + "");

		TextView tv_broadcast_pay_star_count = (TextView)v.findViewById(R.id.tv_broadcast_pay_star_count);
		tv_broadcast_pay_star_count.setText(String.valueOf(getIntent().getLongExtra("point", 0)));

		TextView tv_broadcast_uvcount = (TextView)v.findViewById(R.id.tv_broadcast_uvcount);
		tv_broadcast_uvcount.setText(String.valueOf(getIntent().getIntExtra("uvCount", 0)));


		recordLayout = (LinearLayout) v.findViewById(R.id.layout_room_set_record);
		int isPrivate = getIntent().getIntExtra("isPrivate",0);
		// Private broadcasts hide the record toggle, so saving can only follow a toggle state that
		// came from the intent.
		if(isPrivate == 1)
			recordLayout.setVisibility(View.GONE);
		recordLayout.setOnClickListener(this);

		recordImage = (ImageView) v.findViewById(R.id.iv_room_set_record);
		// String.valueOf turns a missing extra into "null", so only an explicit "1" starts the
		// toggle on. The tag holds an Integer 0 or 1, and later checks compare its toString with
		// "1".
		if("1".equals(String.valueOf(getIntent().getStringExtra("vodrecord")))){
			recordImage.setImageResource(R.drawable.btn_save_vod_on);
			recordImage.setTag(1);
		} else {
			recordImage.setImageResource(R.drawable.btn_save_vod_off);
			recordImage.setTag(0);
		}

		listView.addHeaderView(v);
	}

	/**
	 * true asks the swipe-back layout not to intercept touches; false lets it take them again.
	 */
	public void setInterceptTouchEvent(boolean value){
		if (swipeBackLayout != null) {
			swipeBackLayout.requestDisallowInterceptTouchEvent(value);
		}
	}

	@Override
	public void onClick(View view) {
		// The background and the close button close the popup. The record toggle only flips the
		// tag and image; the actual save happens at close time.
		switch (view.getId()) {
			case R.id.view_background:
			case R.id.layout_finish:
				finishAnimation(false);
				((PlupApplication) getApplication()).generateEvent("event", "click:close", "broadcastEndInfoPopupView");
				break;
			case R.id.layout_room_set_record:
				if(recordImage != null){
					String tag = recordImage.getTag().toString();
					if("1".equals(tag)){
						recordImage.setImageResource(R.drawable.btn_save_vod_off);
						recordImage.setTag(0);
					} else {
						recordImage.setImageResource(R.drawable.btn_save_vod_on);
						recordImage.setTag(1);
					}
					((PlupApplication) getApplication()).generateEvent("event", "click:vodrecord", "broadcastingView");
				}
				break;
			default:
				break;
		}

	}

	@Override 
	public void onBackPressed() {
		finishAnimation(false);
	}

	/**
	 * Saves only when the toggle's tag is "1" and no save has run yet. Live-screen popups write
	 * through saveVod; others delegate to BroadCastHWActivity2.
	 */
	private void saveVodRecord(){
		if(canSaveVod) {
			if (recordImage != null) {
				String tag = recordImage.getTag().toString();
				if ("1".equals(tag)) {
					canSaveVod = false;
					if (isLiveScreen) {
						saveVod(context, vodHistoryData, liveInfo, title);
					} else {
						BroadCastHWActivity2.setVODRecordSave(this);
					}
				}
			}
		}
	}

	/**
	 * Writes a kept VOD to vodHistory2/<uid>/<startTime>, then pushes a type-3 profileChat entry,
	 * then logs locally; failures are ignored at each step. Camera broadcasts keep theirs here too
	 * (BroadCastHWActivity2.setVODRecordSave).
	 */
	static void saveVod(final Context context, HashMap<String, Object> vodHistoryData, LiveInfo liveInfo, final String title) {
		// Needs the history map and a non-private LiveInfo; otherwise nothing is written.
		if (vodHistoryData != null && (liveInfo != null && liveInfo.getIsPrivate() != 1)) {
			final String imgpath = liveInfo.getCapturePath();
			final long starttime = liveInfo.getStartTime();
			// The start time doubles as the history key, so it must be positive, and a capture
			// path must exist for the chat entry's image.
			if (!TextUtils.isEmpty(imgpath) && starttime > 0) {
				Firebase firebase_vod = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("vodHistory2").child(CommonUtils.getAuthUid(context)).child("" + starttime);
				firebase_vod.setValue(vodHistoryData, new Firebase.CompletionListener() {
					@Override
					public void onComplete(FirebaseError firebaseError, Firebase firebase) {
						try {
							String message = "";
							ProfileChatInfo mProfileChatInfo = new ProfileChatInfo();
							mProfileChatInfo.setUid(CommonUtils.getAuthUid(context));
							mProfileChatInfo.setVodUid(CommonUtils.getAuthUid(context));
							// Points back to the vodHistory2 child written above by using the same
							// start-time key.
							mProfileChatInfo.setVodKey("" + starttime);
							mProfileChatInfo.setType(3);
							mProfileChatInfo.setTimeStamp(CommonUtils.getServerTimestamp());
							mProfileChatInfo.setMessage(message);
							mProfileChatInfo.setImgPath("");
							mProfileChatInfo.setAuthor(CommonUtils.getAuthDiaplayName());
							// The embedded LiveInfo carries only the title and image. The "" +
							// concatenation turns a null title or path into the text "null".
							LiveInfo live = new LiveInfo();
							live.setTitle("" + title);
							live.setImgPath("" + imgpath);
							mProfileChatInfo.setVodInfo(live);

							Firebase firebase_profile = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("profileChat").child(CommonUtils.getAuthUid(context));
							// push() adds the entry under a newly generated unique key instead of
							// overwriting an earlier one.
							firebase_profile.push().setValue(mProfileChatInfo, new Firebase.CompletionListener() {
								@Override
								public void onComplete(FirebaseError err, Firebase arg1) {
									try {
										DBManager.createInstnace(context).addLogList(CommonUtils.getAuthUid(context), CommonUtils.getServerTimestamp());
									} catch (Exception ex) {
									}
								}
							});
						} catch (Exception ex) {
						}
					}
				});
			}
		}
	}

	/**
	 * Saves first, then slides the panel down by one screen height and fades the background over
	 * 300 ms. The activity finishes only in onAnimationEnd, with no transition animation.
	 */
	private void finishAnimation(boolean isStartLive){
		saveVodRecord();
		TranslateAnimation ani = new TranslateAnimation(0,0,0,CommonUtils.getScreenHeight(this));
		ani.setDuration(300);
		ani.setAnimationListener(new Animation.AnimationListener(){
			@Override public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {			
				rootLayout.setVisibility(View.GONE);
				backgroundView.setVisibility(View.GONE);
				finish();
				overridePendingTransition(0, 0);
			}

			@Override public void onAnimationRepeat(Animation animation) {}
		});

		// Clearing first drops any animation still attached, so the exit animation replaces it.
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

		// Hides the keyboard for the ev_name field. Any failure, such as that view not being in
		// this layout, is swallowed so closing continues.
		try{
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);  
			imm.hideSoftInputFromWindow(((EditText)findViewById(R.id.ev_name)).getWindowToken(), 0);
		}catch(Throwable t){

		}
	}
}
