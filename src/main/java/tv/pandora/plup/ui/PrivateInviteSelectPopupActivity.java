/*
 * Shows a slide-up popup listing people to invite, lets the user tick entries one by one or all at
 * once, and hands the ticked codes back to the caller. onCreate seeds the list from the "list"
 * string extra as already-ticked entries, then getFriendData appends each not-yet-seen uid from
 * MainActivity.mUserInfo's two subscriber lists, sorted by name, with addedUids keeping each uid
 * once. The OK button returns the ticked codes under "list" with RESULT_OK. Every close path runs
 * finishAnimation, which slides the panel down and finishes the activity when the slide ends.
 */
package tv.pandora.plup.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import tv.pandora.plup.PlupApplication;
import tv.pandora.plup.R;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.common.ViewUtils;
import tv.pandora.plup.data.CountryData;
import tv.pandora.plup.data.SubscriberInfo;
import tv.pandora.plup.swipeback.SwipeBackLayout;
import tv.pandora.plup.ui.adapter.CountryAdapter;

public class PrivateInviteSelectPopupActivity extends ActionBarActivity implements View.OnClickListener {
	private ListView listView;
	/**
	 * Shared with the adapter: entries from the intent come first in their given order, then the
	 * sorted friends.
	 */
	private ArrayList<CountryData> countryList = new ArrayList<CountryData>();
	private CountryAdapter adapter;
	private Handler handler = new Handler();
	
	
	private LinearLayout rootLayout;
	private View backgroundView;

	private TextView allCheckText;
	private ImageView allCheckImage;

	/**
	 * Used as a set of uids already in countryList; each value equals its key.
	 */
	private HashMap<String,String> addedUids = new HashMap<String,String>();
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().hide();
		setContentView(R.layout.privateinvite_select_popup_ui);
		((PlupApplication)getApplication()).sendTracker(this.getClass().getSimpleName());

		swipeBackLayout = (SwipeBackLayout) findViewById(R.id.lay_swipeback);

		backgroundView = findViewById(R.id.view_background);
		backgroundView.setOnClickListener(this);
		backgroundView.setVisibility(View.INVISIBLE);
		rootLayout = (LinearLayout)findViewById(R.id.layout_root);
		rootLayout.setVisibility(View.VISIBLE);
		backgroundView.setVisibility(View.VISIBLE);

		allCheckText = (TextView)findViewById(R.id.tv_all_check);
		// Tag "0" means "not all ticked" and "1" means "all ticked"; the lay_all_check branch of
		// onClick flips it.
		allCheckText.setTag("0");
		allCheckImage = (ImageView)findViewById(R.id.iv_all_check);
		findViewById(R.id.lay_all_check).setOnClickListener(this);;
		// Slides the panel up from one screen height below to its resting place while the
		// background fades from 0.1 to full alpha, both over 500 ms and started together.
		ObjectAnimator fadeOut = ObjectAnimator.ofFloat(rootLayout, "translationY",  CommonUtils.getScreenHeight(this), 0);
		fadeOut.setDuration(500);
		ObjectAnimator fadeIn = ObjectAnimator.ofFloat(backgroundView, "alpha", .1f, 1);
        fadeIn.setDuration(500);
        final AnimatorSet mAnimationSet = new AnimatorSet();
        mAnimationSet.play(fadeIn).with(fadeOut);
        mAnimationSet.start();

		findViewById(R.id.layout_finish).setOnClickListener(this);;
		findViewById(R.id.btn_ok).setOnClickListener(this);;
		ViewUtils.set(findViewById(R.id.btn_ok), null);

		TextView tv_top_name = (TextView) findViewById(R.id.tv_top_name);
		tv_top_name.setPaintFlags(tv_top_name.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
		
		Intent i = getIntent();
		if(i != null){
			// Each passed code becomes a ticked entry with only its code set, so it has no name or
			// image.
			ArrayList<String> dataLists = i.getStringArrayListExtra("list");
			if(dataLists != null)
			{
				for(String d : dataLists){
					CountryData country = new CountryData();
					country.setCode(d);
					country.setIsCheck(true);
					addedUids.put(d, d);
					countryList.add(country);
				}
			}
		}

		listView = (ListView) findViewById(R.id.list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Flips only the entry at the tapped position; for example, tapping row 2 toggles
				// countryList.get(2) and leaves the rest alone.
				for(int i=0; i < countryList.size(); i++){
					if(position == i){
						if(countryList.get(i).isCheck()){
							countryList.get(i).setIsCheck(false);
						}else{
							countryList.get(i).setIsCheck(true);
						}
					}
				}
				adapter.notifyDataSetChanged();
			}
		});
		
		//리스트뷰 스크롤 중 스와이핑백 막기위해서
		listView.setOnTouchListener(new View.OnTouchListener() {
		    @Override
			public boolean onTouch(View v, MotionEvent event) {
		        // On touch down the swipe-back layout is kept from taking the gesture. During a
		        // move it may intercept again only when the list is scrolled to its very top, so a
		        // downward drag there swipes the popup back.
		        if (event.getAction() == MotionEvent.ACTION_DOWN) {
		            setInterceptTouchEvent(true);
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
		            if (listView.getFirstVisiblePosition() == 0 && (listView.getChildAt(0) == null || listView.getChildAt(0).getTop() == 0)) {
		            	setInterceptTouchEvent(false);
		            } else {
		            	setInterceptTouchEvent(true);
		            }
		        }

		        // Returning false lets the ListView still scroll and deliver item clicks.
		        return false;
			}
		});
		

		// The adapter must exist before getFriendData, which calls notifyDataSetChanged on it.
		adapter = new CountryAdapter(this, R.layout.chat_viewer_row, countryList);
		listView.setAdapter(adapter);
		getFriendData();
		
	}
	
	public void getFriendData()
	{
		
		// mySubscribers is read before subscribers, so a uid found in both lists is built from the
		// mySubscribers record.
		ArrayList<SubscriberInfo> mySubscribers = MainActivity.mUserInfo.getMysubscribers();
		ArrayList<SubscriberInfo> subscribers = MainActivity.mUserInfo.getSubscribers();
		ArrayList<CountryData> addDatas = new ArrayList<CountryData>();
		for(SubscriberInfo d : mySubscribers){
			if(!addedUids.containsKey(d.getUid())){
				CountryData country = new CountryData();
				country.setCode(d.getUid());
				country.setImg(d.getImgPath());
				country.setName(d.getDisplayName());
				addedUids.put(d.getUid(), d.getUid());
				addDatas.add(country);
			}
		}
		
		for(SubscriberInfo d : subscribers){
			if(!addedUids.containsKey(d.getUid())){
				CountryData country = new CountryData();
				country.setCode(d.getUid());
				country.setImg(d.getImgPath());
				country.setName(d.getDisplayName());
				addedUids.put(d.getUid(), d.getUid());
				addDatas.add(country);
			}
		}

		// Only the newly added friends are sorted; the entries from the intent stay ahead of them.
		Collections.sort(addDatas, nameComparator);
		for(CountryData d : addDatas){
			countryList.add(d);
		}
		
		adapter.notifyDataSetChanged();
		// With no entries at all, a toast is shown and the popup closes straight away.
		if(countryList.size() <= 0){
			Toast.makeText(this, R.string.no_my_friend, Toast.LENGTH_SHORT).show();
			finishAnimation(false);
		}
	}
	
	/**
	 * Set in onCreate and read by setInterceptTouchEvent.
	 */
	SwipeBackLayout swipeBackLayout;
	
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.view_background:
		case R.id.layout_finish:
			((PlupApplication)getApplication()).generateEvent("event", "click:close", "privateInviteSelectPopupView");
			finishAnimation(false);
			break;
		case R.id.btn_ok:
			// The result keeps countryList order and holds only the codes of ticked entries.
			Intent i = new Intent();
			ArrayList<String> data = new ArrayList<String>(); 
			for(CountryData d : countryList){
				if(d.isCheck()){
					data.add(d.getCode());
				}
			}
			i.putStringArrayListExtra("list", data);
			setResult(RESULT_OK, i);
			// finishAnimation only starts the slide-out, so the event below is still logged before
			// the activity finishes.
			finishAnimation(false);
			((PlupApplication)getApplication()).generateEvent("event", "click:confirm", "privateInviteSelectPopupView", data.size());
			break;
		case R.id.lay_all_check:
			
			// If the tag says all are ticked, every entry is cleared; otherwise every entry is
			// ticked. The label, icon and tag change together with the entries.
			if("1".equals(allCheckText.getTag())){
				allCheckText.setText(getString(R.string.all_check_true));
				allCheckText.setTag("0");
				allCheckImage.setImageResource(R.drawable.btn_invite_friends_off);
				for(CountryData d : countryList){
					d.setIsCheck(false);
				}	
				((PlupApplication)getApplication()).generateEvent("event", "click:allCheck", "privateInviteSelectPopupView" , 0L);
			}else{
				allCheckText.setText(getString(R.string.all_check_false));
				allCheckText.setTag("1");
				allCheckImage.setImageResource(R.drawable.btn_invite_friends);
				for(CountryData d : countryList){
					d.setIsCheck(true);
				}
				((PlupApplication)getApplication()).generateEvent("event", "click:allCheck", "privateInviteSelectPopupView" , 1L);
			}
			adapter.notifyDataSetChanged();
			break;
		default: break;
		}
	}
	
	/**
	 * Compares names with the default-locale Collator. A null name is replaced by "" on the object
	 * itself, so after sorting such entries keep an empty name.
	 */
	private static final Comparator<CountryData> nameComparator = new Comparator<CountryData>(){
	    private final Collator collator = Collator.getInstance();
	    public int compare(CountryData object1, CountryData object2) {
	    	if(object1.getName() == null)
	    		object1.setName("");
	    	
	    	if(object2.getName() == null)
	    		object2.setName("");
	        return collator.compare(object1.getName(), object2.getName());
	    }
	};
	
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void onBackPressed() {
		finishAnimation(false);
	}
	
	private void finishAnimation(boolean isStartLive){
		
		// Moves the panel down by one screen height over 300 ms, while the background fades from 1
		// to 0 over the same time.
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
				// The activity finishes only when the slide ends; overridePendingTransition(0, 0)
				// turns off the default exit transition so it does not play after the custom one.
				finish();
				
				overridePendingTransition(0, 0);

			}
		});
		// Clearing first replaces any animation still attached to the view.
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
		
	}
	
	
	@Override
	protected void onDestroy() {
		
		super.onDestroy();
	}
	
	
	/**
	 * Passing true stops swipeBackLayout from intercepting the current gesture. The null check
	 * covers calls made before onCreate has found the layout.
	 */
	public void setInterceptTouchEvent(boolean value){
		if(swipeBackLayout != null)
			swipeBackLayout.requestDisallowInterceptTouchEvent(value);
	}
	
}
