/*
 * Shows a country picker as a bottom sheet that slides up over a fading backdrop, loads the
 * countries once from the Firebase "country" node, and lets the user tick one entry and confirm
 * it. The countries list is shared by the adapter, the row click listener and the OK button.
 * selectedPosition indexes into that list after it has been sorted, so it only matches a real
 * entry once the load has finished. Confirming saves the code in preferences, writes it to the
 * user's Firebase record and calls MainActivity.changeCountry. It then plays the closing
 * animation, which finishes the activity when it ends.
 */
package tv.pandora.plup.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import tv.pandora.plup.PlupApplication;
import tv.pandora.plup.PlupConfig;
import tv.pandora.plup.R;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.common.ViewUtils;
import tv.pandora.plup.data.CountryData;
import tv.pandora.plup.swipeback.SwipeBackLayout;
import tv.pandora.plup.ui.adapter.CountryListAdapter;

public class CountrySelectPopupActivity extends ActionBarActivity implements View.OnClickListener {

	private CountryListAdapter adapter;

	private LinearLayout rootLayout;

	private View backgroundView;

	SwipeBackLayout swipeBackLayout;

	private Handler handler = new Handler();

	private ListView countryList;

	private int selectedPosition;

	/**
	 * Orders countries by display name with the default-locale Collator, so names sort the way the
	 * user's locale expects rather than by raw character codes.
	 */
	private static final Comparator<CountryData> nameComparator = new Comparator<CountryData>() {
		private final Collator collator = Collator.getInstance();

		@Override
		public int compare(CountryData object1, CountryData object2) {
			return collator.compare(object1.getName(), object2.getName());
		}
	};

	/**
	 * Passed to the adapter in onCreate and refilled in place by getCountryData, never replaced,
	 * followed by notifyDataSetChanged.
	 */
	private ArrayList<CountryData> countries = new ArrayList<CountryData>();

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		getSupportActionBar().hide();
		setContentView(R.layout.county_select_popup_ui);

		swipeBackLayout = (SwipeBackLayout) findViewById(R.id.lay_swipeback);

		backgroundView = findViewById(R.id.view_background);
		backgroundView.setOnClickListener(this);
		backgroundView.setVisibility(View.INVISIBLE);

		rootLayout = (LinearLayout) findViewById(R.id.layout_root);

		rootLayout.setVisibility(View.VISIBLE);
		backgroundView.setVisibility(View.VISIBLE);
		// Slides the sheet from one screen height below its resting place up to 0 while the
		// backdrop fades from 0.1 to full alpha, both over 500 ms and started together.
		ObjectAnimator fadeOut = ObjectAnimator.ofFloat(rootLayout, "translationY", CommonUtils.getScreenHeight(this), 0f);
		fadeOut.setDuration(500);
		ObjectAnimator fadeIn = ObjectAnimator.ofFloat(backgroundView, "alpha", .1f, 1f);
		fadeIn.setDuration(500);
		AnimatorSet mAnimationSet = new AnimatorSet();
		mAnimationSet.play(fadeIn).with(fadeOut);
		mAnimationSet.start();

		findViewById(R.id.layout_finish).setOnClickListener(this);

		findViewById(R.id.btn_ok).setOnClickListener(this);

		ViewUtils.set(findViewById(R.id.btn_ok), null);

		TextView tv_top_name = (TextView) findViewById(R.id.tv_top_name);
        tv_top_name.setPaintFlags(tv_top_name.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);

		countryList = (ListView) findViewById(R.id.list);
		countryList.setVerticalScrollBarEnabled(false);

		countryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Keeps a single choice: every entry is unchecked except the tapped one, whose
				// index is kept for the OK button; tapping row 2 of 5 leaves only index 2 checked.
				for (int i = 0; i < countries.size(); i++) {
					if (position == i) {
						countries.get(i).setIsCheck(true);
						selectedPosition = i;
					}
					else {
						countries.get(i).setIsCheck(false);
					}
				}
				adapter.notifyDataSetChanged();
			}
		});

		// 리스트뷰를 터치했을때... 탑에서 스와이프백 방지
		countryList.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, android.view.MotionEvent event) {

				// On ACTION_DOWN the list keeps the gesture. On ACTION_MOVE the swipe-back layout
				// may intercept again only when the list is at its very top (first row at position
				// 0 with top 0, or no rows), so a downward drag there pulls the sheet back.
				// Returning false lets the list still handle the event itself.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					setInterceptTouchEvent(true);
				}
				else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					if (countryList.getFirstVisiblePosition() == 0
							&& (countryList.getChildAt(0) == null || countryList.getChildAt(0).getTop() == 0)) {
						//list is at the top
						setInterceptTouchEvent(false);
					}
					else {
						setInterceptTouchEvent(true);
					}
				}
				return false;
			}
		});

		adapter = new CountryListAdapter(this, R.layout.country_list_row, countries);

		countryList.setAdapter(adapter);

		// The read is asynchronous, so the list stays empty until the callback fills it.
		getCountryData();
	}


	public void getCountryData() {
		Firebase firebase_country = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("country");
		// A single-value listener reads the node once and is not called again on later changes.
		firebase_country.addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot dataSnapshot) {

				JSONObject j = null;
				try {
					j = (JSONObject) CommonUtils.toJSON((HashMap<String, Object>) dataSnapshot.getValue());
				}
				catch (JSONException e) {
				}

				// If the conversion throws or yields null, the method returns and the current list
				// is left untouched.
				if (j == null) {
					return;
				}

				Iterator<String> iter = j.keys();

				countries.clear();

				while (iter.hasNext()) {
					String key = iter.next();

					String code;
					String name = "";
					String img = "";
					// Each child key becomes the country code, and a missing or null name or img
					// becomes an empty string. A child that is not a JSON object throws here and
					// is skipped while the rest are still added.
					try {
						JSONObject g = (JSONObject) j.getJSONObject(key);

						if (!g.isNull("name")) {
							name = g.optString("name");
						}
						if (!g.isNull("img")) {
							img = g.optString("img");
						}
						code = key;

						CountryData datas = new CountryData();
						datas.setCode(code);
						datas.setImg(img);
						datas.setName(name);

						countries.add(datas);

					}
					catch (JSONException e) {
						e.printStackTrace();
					}
				}

				if (countries.size() > 0) {

					// Sorting happens before the saved country is marked, so selectedPosition is
					// the index in the sorted order the adapter shows.
					Collections.sort(countries, nameComparator);

					// Marks the first country whose code equals the saved setting and stops. If
					// none matches, nothing is checked and selectedPosition keeps its previous
					// value, 0 on the first load.
					for (int i = 0; i < countries.size(); i++) {
						CountryData gg = countries.get(i);
						String code = gg.getCode();
						if (code.equals(PlupConfig.PlupPreferences.getSettingCountry(CountrySelectPopupActivity.this))) {
							gg.setIsCheck(true);
							selectedPosition = i;
							break;
						}
					}

					// Scrolls the list so the preselected row is visible.
					countryList.setSelection(selectedPosition);

					adapter.notifyDataSetChanged();
				}
			}

			@Override
			public void onCancelled(FirebaseError firebaseError) {
			}
		});

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.view_background:
			case R.id.layout_finish:
				((PlupApplication) getApplication()).generateEvent("event", "click:close", "countrySelectPopupView");
				dismiss(false);
				break;
			case R.id.btn_ok:
				// The list is empty before the load completes, so confirming then does nothing.
				if (countries.isEmpty()) {
					break;
				}
				CountryData d = countries.get(selectedPosition);
				PlupConfig.PlupPreferences.setSettingCountry(this, d.getCode());
				// updateChildren writes only the "country" child under user/<uid>, leaving the
				// record's other fields as they are.
				Firebase firebase = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("user").child(CommonUtils.getAuthUid(this));
				HashMap<String, Object> data = new HashMap<String, Object>();
				data.put("country", d.getCode());
				firebase.updateChildren(data);
				MainActivity.changeCountry();
				dismiss(false);
				((PlupApplication) getApplication()).generateEvent("event", "click:confirm", "countrySelectPopupView", selectedPosition);
				break;
			default:
				break;
		}
	}

 	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		dismiss(false);
	}

	/**
	 * Slides the sheet down by the screen height and fades the backdrop to 0 over 300 ms. When the
	 * slide ends, it hides both views, finishes, and uses overridePendingTransition(0, 0) so no
	 * second system transition plays.
	 */
	private void dismiss(final boolean isStartLive) {
		TranslateAnimation ani = new TranslateAnimation(0, 0, 0, CommonUtils.getScreenHeight(this));
		ani.setDuration(300);
		ani.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				rootLayout.setVisibility(View.GONE);
				backgroundView.setVisibility(View.GONE);

				finish();

				overridePendingTransition(0, 0);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		// Any running animation is cleared and the view forced visible so the closing animation
		// starts from a shown state even if the opening one is still in progress.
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
	 * true stops SwipeBackLayout from intercepting the current gesture and false allows it again;
	 * the null check covers calls made before the layout is looked up.
	 */
	public void setInterceptTouchEvent(boolean value) {
		if (swipeBackLayout != null) {
			swipeBackLayout.requestDisallowInterceptTouchEvent(value);
		}
	}
}
