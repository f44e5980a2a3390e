/*
 * A popup that lists categories from the "list" extra in a two-column grid and highlights the one
 * whose key matches the "key" extra. A tap returns that category's key as the "key" result and
 * closes with a slide-down animation. The first entry of the incoming list is dropped before
 * display. Swipe-to-dismiss is turned off, so only a tap on the background, the close button or
 * back closes the popup; those paths leave the result unset, which the caller sees as
 * RESULT_CANCELED.
 */
package tv.pandora.plup.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import java.util.ArrayList;

import tv.pandora.plup.PlupApplication;
import tv.pandora.plup.R;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.data.CategoryInfo;
import tv.pandora.plup.swipeback.SwipeBackLayout;
import tv.pandora.plup.ui.adapter.CategoryAdapter;
import tv.pandora.plup.ui.adapter.GridSpacingDecoration;

public class CategoryPopupActivity extends ActionBarActivity implements View.OnClickListener{
	
	private View backgroundView;
	
	private View rootLayout;
	
	private ArrayList<CategoryInfo> categories = new ArrayList<CategoryInfo>();

	private RecyclerView recyclerView;
	
	private CategoryAdapter adapter;
	
	private String key;

	private SwipeBackLayout swipeBackLayout;

	@SuppressLint("NewApi") @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().hide();
		setContentView(R.layout.category_popup_ui);
		((PlupApplication) getApplication()).sendTracker(getClass().getSimpleName());
		swipeBackLayout = (SwipeBackLayout) findViewById(R.id.lay_swipeback);
		// Turned off so the grid's drags never start a swipe-to-dismiss.
		swipeBackLayout.setEnablePullToBack(false);
		
		categories = getIntent().getParcelableArrayListExtra("list");
		// Drops the first incoming category, so the extra must hold at least one entry or
		// remove(0) throws. Grid positions then index this shortened list.
		categories.remove(0);
		
		key = getIntent().getStringExtra("key");
		
		backgroundView = this.findViewById(R.id.view_background);
		backgroundView.setOnClickListener(this);	
		backgroundView.setVisibility(View.INVISIBLE);
		
		rootLayout = findViewById(R.id.layout_root);
		rootLayout.setVisibility(View.INVISIBLE);

		rootLayout.setVisibility(View.VISIBLE);
		backgroundView.setVisibility(View.VISIBLE);
		
		recyclerView = (RecyclerView) findViewById(R.id.list_category);
		recyclerView.setHasFixedSize(true);
		// The adapter shares the categories list, so a tapped position maps straight to
		// categories.get(position).
		adapter = new CategoryAdapter(this, categories,1);
		adapter.setSelectedCategory(key);
		adapter.setOnItemClickListener(new CategoryAdapter.CategoryItemClickListener() {
			@Override public void onItemLongClick(View view, int position) {}
			@Override
			public void onItemClick(View view, int position) {
				// Reads the key from the shared list. With entries A, B, C passed in, A is
				// removed, and tapping the first cell returns B's key.
				String key = categories.get(position).getKey();
				Intent result = new Intent();
				result.putExtra("key", key);
				// The result is set before the animation, because finish() runs only when the
				// animation ends.
				setResult(RESULT_OK, result);
				finishAnimation(false);
				((PlupApplication) getApplication()).generateEvent("event", "click:category:" + key, "categoryPopupListView");
			}
		});		
		// Fourteen density-independent pixels of spacing, converted to pixels for a two-column
		// layout that matches the GridLayoutManager's span of 2.
		recyclerView.addItemDecoration(new GridSpacingDecoration(2, CommonUtils.getDpToPix(this, 14.0), false, 0));
		recyclerView.setAdapter(adapter);
		recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
		
		ObjectAnimator objectAnimator1 = ObjectAnimator.ofFloat(rootLayout, "translationY", new float[] { CommonUtils.getScreenHeight(this), 0F });
		objectAnimator1.setDuration(500);

		ObjectAnimator objectAnimator2 = ObjectAnimator.ofFloat(backgroundView, "alpha", new float[] { 0.1f, 1f });
		objectAnimator2.setDuration(500);

		AnimatorSet mAnimationSet = new AnimatorSet(); 
		mAnimationSet.play(objectAnimator2).with(objectAnimator1);
		mAnimationSet.start();
		
		this.findViewById(R.id.layout_finish).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()){
		
		case R.id.view_background:
		case R.id.layout_finish:
			finishAnimation(false);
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
	 * Slides the panel down by one screen height and fades the background out over 300 ms. The
	 * activity finishes in onAnimationEnd with no transition animation.
	 */
	public void finishAnimation(boolean isStartLive){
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

		// Clearing first drops any animation still attached, so the exit animation runs from the
		// current position.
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
}
