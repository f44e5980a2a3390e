/*
 * Shows a notice list that slides up from the bottom of the screen over a fading backdrop. It
 * reads the "notice" node of the Firebase database once and builds a NoticeInfo for each child. It
 * sorts them newest first and refreshes the adapter, which shares the same list object. Tapping a
 * row opens a NoticeDialog with that notice's subject and contents. A touch listener tells the
 * enclosing SwipeBackLayout when it may take over a drag, and every close path runs hidePopup,
 * which animates out before finishing.
 */
package tv.pandora.plup.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

import tv.pandora.plup.PlupApplication;
import tv.pandora.plup.PlupConfig;
import tv.pandora.plup.R;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.common.NoticeDialog;
import tv.pandora.plup.data.NoticeInfo;
import tv.pandora.plup.swipeback.SwipeBackLayout;
import tv.pandora.plup.ui.adapter.NoticeListAdapter;

public class NoticeListActivity extends ActionBarActivity implements View.OnClickListener{
	SwipeBackLayout swipeBackLayout;
	private View backgroundView;
	private LinearLayout rootLayout;

	private ListView noticeList;
	private NoticeListAdapter adapter;
	/**
	 * The adapter is built on this exact list instance, so entries added in setNoticeData only
	 * reach the screen after notifyDataSetChanged is called.
	 */
	private ArrayList<NoticeInfo> notices = new ArrayList<>();
	private Handler handler = new Handler();


	@SuppressLint("NewApi")
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().hide();
		setContentView(R.layout.notice_list_ui);
		((PlupApplication)getApplication()).sendTracker(getClass().getSimpleName());

		swipeBackLayout = (SwipeBackLayout)findViewById(R.id.lay_swipeback);
		backgroundView = findViewById(R.id.view_background);
		backgroundView.setOnClickListener(this);
		backgroundView.setVisibility(View.INVISIBLE);
		rootLayout = (LinearLayout)findViewById(R.id.layout_root);
		rootLayout.setVisibility(View.INVISIBLE);
		rootLayout.setVisibility(View.VISIBLE);
		backgroundView.setVisibility(View.VISIBLE);

		// The root layout starts one full screen height below its place and moves up to 0 while
		// the backdrop alpha goes from 0.1 to 1. play().with() runs both over the same 500 ms.
		ObjectAnimator fadeOut = ObjectAnimator.ofFloat(rootLayout, "translationY", CommonUtils.getScreenHeight(this), 0);
		fadeOut.setDuration(500);
		ObjectAnimator fadeIn = ObjectAnimator.ofFloat(backgroundView, "alpha", .1f, 1f);
		fadeIn.setDuration(500);
		final AnimatorSet mAnimationSet = new AnimatorSet();
		mAnimationSet.play(fadeIn).with(fadeOut);
		mAnimationSet.start();

		findViewById(R.id.layout_finish).setOnClickListener(this);

		noticeList = (ListView)findViewById(R.id.list);
		noticeList.setVerticalScrollBarEnabled(false);
		noticeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try{
					// The size check skips positions past the end of the data, and the catch drops
					// any failure while building or showing the dialog, so a bad row never crashes
					// the screen.
					if(notices.size() > position){
						NoticeInfo info = notices.get(position);
						NoticeDialog dialog = new NoticeDialog(NoticeListActivity.this, info.getSubject(), info.getContents(), getString(R.string.dialog_btn_ok), null, null, null);
						dialog.show();
					}
				}
				catch(Exception e){

				}
			}
		});
		noticeList.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// On press, the parent is barred from intercepting so the list keeps the gesture.
				// On a move, interception is allowed again only when the list is at its very top
				// (first row at index 0 with top 0, or no rows at all), which lets a downward drag
				// pass to the swipe-back layout. Returning false keeps normal ListView scrolling
				// and clicks.
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					setInterceptTouchEvent(true);
				}
				else if(event.getAction() == MotionEvent.ACTION_MOVE){
					if (noticeList.getFirstVisiblePosition() == 0 && (noticeList.getChildAt(0) == null || noticeList.getChildAt(0).getTop() == 0)) {
						setInterceptTouchEvent(false);
					} else {
						setInterceptTouchEvent(true);
					}
				}
				return false;
			}
		});

		adapter = new NoticeListAdapter(this, R.layout.chat_viewer_row, notices);
		noticeList.setAdapter(adapter);
		setNoticeData();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.view_background:
			case R.id.layout_finish:
				hidePopup(false);
				break;
		}
	}

	/**
	 * Passing true stops the SwipeBackLayout from stealing touch events; passing false lets it
	 * intercept them again.
	 */
	public void setInterceptTouchEvent(boolean value) {
		if (swipeBackLayout != null)
			swipeBackLayout.requestDisallowInterceptTouchEvent(value);
	}

	@Override
	public void onBackPressed() {
		// Back does not finish at once; it runs the exit animation, whose end callback finishes
		// the activity.
		hidePopup(false);
	}

	private void hidePopup(boolean isStartLive) {
		// The root slides down by the screen height while the backdrop fades from 1 to 0, both
		// over 300 ms. Only the slide has a listener, so its end hides both views and finishes
		// with no system transition.
		TranslateAnimation ani = new TranslateAnimation(0, 0, 0, CommonUtils.getScreenHeight(this));
		ani.setDuration(300);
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
			}
		});
		// Clearing first removes any animation still attached, such as one from an earlier tap,
		// before the new one is set.
		rootLayout.clearAnimation();
		rootLayout.setVisibility(View.VISIBLE);
		rootLayout.setAnimation(ani);

		AlphaAnimation ani2 = new AlphaAnimation(1.0f, 0.0f);
		ani2.setDuration(300);
		backgroundView.clearAnimation();
		backgroundView.setVisibility(View.VISIBLE);
		backgroundView.setAnimation(ani2);

		ani.start();
		ani2.start();

		// Any failure while looking up the field or hiding the keyboard is caught and ignored, so
		// the exit animation still completes.
		try {
			final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(((EditText) findViewById(R.id.ev_name)).getWindowToken(), 0);
		} catch (Throwable t) {
		}
	}

	/**
	 * Sorts by time in descending order. For example, times 300 and 100 compare to -1, so 300
	 * comes first. Comparing with > and == rather than subtracting means large long values cannot
	 * overflow an int result.
	 */
	private Comparator<NoticeInfo> timeComparator = new Comparator<NoticeInfo>() {
		@Override
		public int compare(NoticeInfo item1, NoticeInfo item2) {
			int compare = 0;
			if(item1.getTime() > item2.getTime())
				compare = -1;
			else if(item1.getTime() == item2.getTime())
				compare = 0;
			else
				compare = 1;
			return compare;
		}
	};

	public void setNoticeData(){
		Firebase notice_firebase = new Firebase(PlupConfig.FIREBASE_URL).child("notice");
		notice_firebase.addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot dataSnapshot) {
				// New entries are appended to the existing list. A child that is not an object is
				// skipped by the inner catch. Missing fields become an empty string or 0 through
				// optString and optLong.
				if(dataSnapshot != null && dataSnapshot.getValue() != null) {
					try {
						JSONObject j = (JSONObject) CommonUtils.toJSON((HashMap<String, Object>) dataSnapshot.getValue());
						Iterator<String> iter = j.keys() ;
						while( iter.hasNext() ) {
							String key = iter.next();
							try {
								JSONObject obj = j.getJSONObject( key ) ;

								String subject = obj.optString("subject");
								String contents = obj.optString("contents");
								long time = obj.optLong("time");
								NoticeInfo info = new NoticeInfo(subject, contents, time);
								notices.add(info);
							}
							catch (Exception e){
							}
						}
					}
					catch (Exception ignored){
					}
					// The sort and refresh run even if parsing stopped partway, so any notices
					// already added are still shown.
					Collections.sort(notices, timeComparator);
					adapter.notifyDataSetChanged();

				}
			}
			// A read error leaves the list as it was.
			@Override
			public void onCancelled(FirebaseError firebaseError) {

			}
		});
	}
}
