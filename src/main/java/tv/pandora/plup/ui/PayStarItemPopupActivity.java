/*
 * Presents a bottom-sheet picker of payment options and returns the chosen one to the caller as an
 * activity result. setItemsList builds one flat list of typed rows: first two fixed items, then
 * star styles grouped three per row, a divider and heading, and then item types grouped three per
 * row. Both groups are read from static lists on MainActivity, and the item-type list is re-sorted
 * in place. A click on an option sets RESULT_OK with a "type" and "id" extra and then runs the
 * same slide-and-fade exit used by the backdrop, close area and back key.
 */
package tv.pandora.plup.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import tv.pandora.plup.PlupApplication;
import tv.pandora.plup.R;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.data.PaymentArrayType;
import tv.pandora.plup.data.PaymentItemType;
import tv.pandora.plup.data.PaymentStarStyle;
import tv.pandora.plup.swipeback.SwipeBackLayout;
import tv.pandora.plup.ui.adapter.PaymentAdapter;

public class PayStarItemPopupActivity extends ActionBarActivity implements View.OnClickListener {
	SwipeBackLayout swipeBackLayout;
	private View backgroundView;
	private RelativeLayout rootLayout;
	ListView itemList;
	ArrayList<PaymentArrayType> items = new ArrayList<>();
	private DisplayImageOptions imageOptions;
	private Handler handler = new Handler();

	@SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		getSupportActionBar().hide();
		setContentView(R.layout.paystaritem_popup_ui);
		((PlupApplication)getApplication()).sendTracker(getClass().getSimpleName());

		imageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		swipeBackLayout = (SwipeBackLayout)findViewById(R.id.lay_swipeback);
		// Swipe-to-close is turned off, so this popup closes only through the backdrop, the close
		// area, the back key or a selection.
		swipeBackLayout.setEnablePullToBack(false);
		backgroundView = findViewById(R.id.view_background);
		backgroundView.setOnClickListener(this);
		backgroundView.setVisibility(View.INVISIBLE);
		rootLayout = (RelativeLayout)findViewById(R.id.layout_root);
		rootLayout.setVisibility(View.INVISIBLE);
		rootLayout.setVisibility(View.VISIBLE);
		backgroundView.setVisibility(View.VISIBLE);

		ObjectAnimator fadeOut = ObjectAnimator.ofFloat(rootLayout, "translationY", CommonUtils.getScreenHeight(this), 0);
		fadeOut.setDuration(500);
		ObjectAnimator fadeIn = ObjectAnimator.ofFloat(backgroundView, "alpha", .1f, 1f);
		fadeIn.setDuration(500);
		final AnimatorSet mAnimationSet = new AnimatorSet();
		mAnimationSet.play(fadeIn).with(fadeOut);
		mAnimationSet.start();

		findViewById(R.id.layout_finish).setOnClickListener(this);
		itemList = (ListView)findViewById(R.id.lv_staritem);

		setItemsList();
	}

	public void setItemsList(){
		// Clearing first means a second call rebuilds the rows instead of appending duplicates.
		items.clear();

		PaymentArrayType dataItem = new PaymentArrayType("default_item");
		dataItem.setDataItem(createDefaultItems());
		items.add(dataItem);

		// group the entries into rows of up to three
		ArrayList<PaymentStarStyle> array_star = new ArrayList<>();
		int totali = 0, i = 0;
		// i counts entries in the current row and totali counts all entries consumed. A row is
		// closed when it holds three entries or the source runs out. For example, 7 styles give
		// rows of 3, 3 and 1, and an empty source adds no rows.
		for(int z = 0; z < MainActivity.mPaymentStarStyle.size(); z++){
			PaymentStarStyle item = MainActivity.mPaymentStarStyle.get(z);

			if(i == 0){//start
				array_star.clear();
				array_star.add(item);
			}
			else array_star.add(item);
			i++;
			totali++;

			if(i >= 3 || MainActivity.mPaymentStarStyle.size() <= totali) {//end
				i = 0;
				PaymentArrayType customItem = new PaymentArrayType("custom_star");
				// array_star is cleared and reused for the next row, so each row gets its own
				// copy.
				customItem.setDataStar((ArrayList<PaymentStarStyle>)array_star.clone());
				items.add(customItem);
			}
		}

		items.add(new PaymentArrayType("line"));
		items.add(new PaymentArrayType("text", getString(R.string.payment_star_seleted_cate2)));

		// The sort reorders MainActivity's shared list itself, so other readers of that list also
		// see it ordered by orderby, highest first.
		Collections.sort(MainActivity.mPaymentItemType, paymentItemComparator);
		ArrayList<PaymentItemType> array = new ArrayList<>();
		totali = 0; i = 0;
		for(int z = 0; z < MainActivity.mPaymentItemType.size(); z++){
			PaymentItemType item = MainActivity.mPaymentItemType.get(z);

			if(i == 0){//start
				array.clear();
				array.add(item);
			}
			else array.add(item);
			i++;
			totali++;

			if(i >= 3 || MainActivity.mPaymentItemType.size() <= totali) {//end
				i = 0;
				PaymentArrayType customItem = new PaymentArrayType("custom_item");
				customItem.setDataItem((ArrayList<PaymentItemType>)array.clone());
				items.add(customItem);
			}
		}

		PaymentAdapter adapter = new PaymentAdapter(this, R.layout.paystaritem_list_row, items);
		adapter.setOnClickItem(new PaymentAdapter.PaymentClickListener() {
			@Override
			public void OnclickItem(PaymentItemType item) {
				// Both callbacks send the id as a String; for a star, the int chattype is turned
				// into text by concatenation.
				Intent intent= new Intent();
				intent.putExtra("type","item");
				intent.putExtra("id",item.getId());
				setOKFinish(intent);
			}

			@Override
			public void OnclickStar(PaymentStarStyle item) {
				Intent intent= new Intent();
				intent.putExtra("type","star");
				intent.putExtra("id",""+item.getChattype());
				setOKFinish(intent);
			}
		});
		itemList.setAdapter(adapter);
	}

	/**
	 * Builds two fixed entries locally rather than reading MainActivity: id "0" with point 0 and
	 * chattype 1, and id "1" with point 1 and chattype 2. They fill the first row of the list.
	 */
	private ArrayList<PaymentItemType> createDefaultItems(){
		ArrayList<PaymentItemType> array = new ArrayList<>();
		PaymentItemType item = new PaymentItemType();
		item.setId("0");
		item.setPoint(0);
		item.setChattype(1);
		array.add(item);
		item = new PaymentItemType();
		item.setId("1");
		item.setPoint(1);
		item.setChattype(2);
		array.add(item);
		return array;
	}

	/**
	 * Orders by orderby in descending order; for example, 5 sorts before 2, and equal values keep
	 * their relative order because Collections.sort is stable.
	 */
	private static final Comparator<PaymentItemType> paymentItemComparator = new Comparator<PaymentItemType>() {
		private final Collator collator = Collator.getInstance();

		@Override
		public int compare(PaymentItemType object1, PaymentItemType object2) {
			int compare = 0;
			if(object1.getOrderby() > object2.getOrderby())
				compare = -1;
			else if(object1.getOrderby() == object2.getOrderby())
				compare = 0;
			else
				compare = 1;
			return compare;
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.view_background:
			case R.id.layout_finish:
				hidePopup(false);
				break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		hidePopup(false);
	}

	private void hidePopup(boolean isStartLive) {
		// The root slides down one screen height while the backdrop fades out over 300 ms. The
		// slide's end callback hides both views and finishes with no system transition.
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
	}

	public void setOKFinish(Intent intent){
		// The result is set before the 300 ms exit animation, so it is already in place when
		// finish runs at the animation's end.
		setResult(RESULT_OK, intent);
		hidePopup(false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}



}
