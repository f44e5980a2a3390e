/*
 * Shows a slide-up popup that lists the user ids in MainActivity.mUserInfo's block list, copied
 * into blockedUserIds, which backs BlockListAdapter. Tapping a row opens ProfileInfoActivity for
 * that id, passes along the row's name and image, and logs an analytics event. If the block list
 * is empty, the popup plays its closing animation at once and finishes. A touch listener on the
 * list decides when the surrounding SwipeBackLayout may take over a drag.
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

import java.util.ArrayList;

import tv.pandora.plup.PlupApplication;
import tv.pandora.plup.R;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.swipeback.SwipeBackLayout;
import tv.pandora.plup.ui.adapter.BlockListAdapter;

public class BlockListActivity extends ActionBarActivity implements View.OnClickListener {
	SwipeBackLayout swipeBackLayout;	

	private LinearLayout rootLayout;
	private View backgroundView;

	private ListView listView;
	private BlockListAdapter adapter;

	/**
	 * The adapter holds this same list, so it must be changed in place and followed by
	 * notifyDataSetChanged; a new list object would not reach the adapter.
	 */
	private ArrayList<String> blockedUserIds = new ArrayList<String>();
	private Handler handler = new Handler();	

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().hide();
		setContentView(R.layout.block_list_ui);
		
		PlupApplication application = (PlupApplication)getApplication();
		application.sendTracker(this.getClass().getSimpleName());

		swipeBackLayout = (SwipeBackLayout) findViewById(R.id.lay_swipeback);
		backgroundView = findViewById(R.id.view_background);
		backgroundView.setOnClickListener(this);
		backgroundView.setVisibility(View.INVISIBLE);

		rootLayout = (LinearLayout) findViewById(R.id.layout_root);
		rootLayout.setVisibility(View.INVISIBLE);
		rootLayout.setVisibility(View.VISIBLE);
		backgroundView.setVisibility(View.VISIBLE);

		// Same entry animation as the other popups: the content slides up from one screen height
		// below while the background fades from 0.1 to 1.0, both over 500 ms.
		ObjectAnimator animX = ObjectAnimator.ofFloat(rootLayout, "translationY", CommonUtils.getScreenHeight(this), 0);
		animX.setDuration(500);
		ObjectAnimator animA = ObjectAnimator.ofFloat(backgroundView, "alpha", 0.1f, 1.0f);
		animA.setDuration(500);
		AnimatorSet mAnimationSet = new AnimatorSet();
		mAnimationSet.play(animA).with(animX);
		mAnimationSet.start();		

		findViewById(R.id.layout_finish).setOnClickListener(this);

		listView = (ListView)findViewById(R.id.list);		

		listView.setVerticalScrollBarEnabled(false);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long arg3) {
				try {
					// Positions at or beyond the list size are ignored, so a click with no backing
					// id does nothing.
					if(blockedUserIds.size() > position) {
						String uid = blockedUserIds.get(position);
						Intent intent = new Intent(BlockListActivity.this, ProfileInfoActivity.class);
						// SINGLE_TOP reuses a ProfileInfoActivity already at the top of the stack
						// instead of stacking another one.
						intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						intent.putExtra("uid", uid);
						if(view != null) {
							ImageView iv_img = (ImageView)view.findViewById(R.id.iv_img);
							TextView tv_name = (TextView)view.findViewById(R.id.tv_name);
							if(tv_name != null) {
								intent.putExtra("displayName", tv_name.getText().toString());
							}
							if(iv_img != null) {									
								// A Drawable is not Parcelable, so the row image is handed over
								// through the static MainActivity.mSelectImgDrawable instead of an
								// Intent extra.
								MainActivity.mSelectImgDrawable = iv_img.getDrawable();
							}
						}
						startActivity(intent);
						overridePendingTransition(0, 0);
						
						PlupApplication application = (PlupApplication)getApplication();
						application.generateEvent("event", "click:profile", "blockMJPopupView");
					}
				}
				catch(Exception e) {
				}
			}
		});

		// Let the swipe-back layout take the gesture only when the list is scrolled to the top
		listView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// ACTION_DOWN always blocks interception; on ACTION_MOVE interception is allowed
				// only when row 0 is first visible and no child is laid out or its top is at 0.
				// Returning false leaves the event to the ListView for scrolling and clicks.
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					setInterceptTouchEvent(true);
				}
				else if(event.getAction() == MotionEvent.ACTION_MOVE) {
					if(listView.getFirstVisiblePosition() == 0 &&
							(listView.getChildAt(0) == null || listView.getChildAt(0).getTop() == 0)) {
						setInterceptTouchEvent(false);
					}
					else {
						setInterceptTouchEvent(true);
					}
				}
				return false;

			}
		});

		adapter = new BlockListAdapter(this, R.layout.chat_viewer_row, blockedUserIds);
		listView.setAdapter(adapter);

		setBlockUserData();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.view_background:
		case R.id.layout_finish:
			hideWithAnimation(false);
			break;
		default:
			break;
		}
	}

	/**
	 * The value goes straight to requestDisallowInterceptTouchEvent, so true keeps SwipeBackLayout
	 * from intercepting and false lets it take the drag; with a null layout nothing happens.
	 */
	public void setInterceptTouchEvent(boolean value) {
		if(swipeBackLayout != null) {
			swipeBackLayout.requestDisallowInterceptTouchEvent(value);
		}
	}

	@Override
	public void onBackPressed() {
		hideWithAnimation(false);
	}

	/**
	 * Same closing animation as the other popups (slide down and fade out over 300 ms, then
	 * finish), and it also hides the soft keyboard using ev_name's window token.
	 */
	private void hideWithAnimation(final boolean isStartLive) {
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
				BlockListActivity.this.finish();
				BlockListActivity.this.overridePendingTransition(0, 0);
			}

		});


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

		// If the ev_name lookup or hiding the keyboard throws, the error is ignored, so the
		// closing animation still runs.
		try {
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			EditText ev_name = (EditText)findViewById(R.id.ev_name);
			imm.hideSoftInputFromWindow(ev_name.getWindowToken(), 0);			
		}
		catch(Throwable e) {

		}
	}    

	/**
	 * With MainActivity.mUserInfo null nothing changes and the list stays empty. An empty block
	 * list closes the popup; an exception from the size check is swallowed and loading goes on.
	 */
	public void setBlockUserData() {
		if(MainActivity.mUserInfo != null) {
			try {
				if(MainActivity.mUserInfo.getBlock_user().size() == 0) {
					hideWithAnimation(false);
					return;
				}
			}
			catch(Exception e) {
				
			}
			// Clearing before addAll makes the list match the current block list exactly, with no
			// entries left over from an earlier load.
			blockedUserIds.clear();
			blockedUserIds.addAll(MainActivity.mUserInfo.getBlock_user());
			adapter.notifyDataSetChanged();
		}
	}

}
