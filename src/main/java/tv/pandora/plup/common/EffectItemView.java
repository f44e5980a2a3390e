/*
 * Shows a panel with a four-column grid of effects, keeps one effect selected and saved in
 * preferences, and slides the panel in and out. Each constructor runs initView, which inflates the
 * layout into this view and calls setSetting to load the fixed effect list, restore the saved key,
 * wire the adapter and clicks, and hide the panel. setOpen drives every show and hide, and the
 * first layout pass forces the closed state.
 */
package tv.pandora.plup.common;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import tv.pandora.plup.R;
import tv.pandora.plup.data.EffectInfo;
import tv.pandora.plup.PlupConfig.PlupPreferences;
import tv.pandora.plup.ui.adapter.EffectMenuAdapter;

public class EffectItemView extends RelativeLayout {

	View rootView;
	Context context;
	RelativeLayout webpRoot;
	LinearLayout selectedLayout;
	RecyclerView starList;
	RecyclerView itemList;
	
	ProgressBar starProgress;
	ProgressBar itemProgress;
	EffectMenuAdapter adapter;
	ArrayList<EffectInfo> effectList = new ArrayList<EffectInfo>();
	/**
	 * Holds -1 until the first layout pass is seen, then the last visible window frame height.
	 */
	int lastLayoutHeight = -1;
	
	/**
	 * Starts true, but the first layout pass calls setOpen(false), so a new panel ends up closed.
	 */
	boolean open = true;
	EffectClickListener listener;

	public interface EffectClickListener{
		public void OnEffectClick(EffectInfo info);
		public void OnOpen();
		public void OnClose();
	}
	
	public EffectItemView(Context activity) {
		super(activity);
		initView(activity);
	}

	public EffectItemView(Context activity, AttributeSet attrs, int defStyle) {
		super(activity, attrs, defStyle);
		initView(activity);
	}
	public EffectItemView(Context activity, AttributeSet attrs) {
		this(activity, attrs, 0);
	}

	private void initView(Context mActivity) {
		context = mActivity;
		// Passing this as parent attaches the inflated layout to this view, and inflate then
		// returns this view, so hiding rootView hides the whole component.
		rootView = ((LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.effect_view_ui, this);
		rootView.setClickable(true);
		webpRoot = (RelativeLayout) rootView.findViewById(R.id.layout_webp_root);
		selectedLayout = (LinearLayout) rootView.findViewById(R.id.layout_webp_seleted);
		
		starList = (RecyclerView) rootView.findViewById(R.id.list_star);
		itemList = (RecyclerView) rootView.findViewById(R.id.list_item);
		
		starProgress = (ProgressBar) rootView.findViewById(R.id.progressBar_star);
		itemProgress = (ProgressBar) rootView.findViewById(R.id.progressBar_item);
		TextView btn_menu01 = (TextView) rootView.findViewById(R.id.btn_menu01);
		btn_menu01.setTextColor(Color.parseColor("#ffffff"));
		
		setSetting();
	}
	public void setSOnListner(EffectClickListener l) {
		this.listener = l;
	}
	/**
	 * Used when no filter is saved; setSetting may replace it with the saved key or the first
	 * listed key.
	 */
	private String selectedKey = "original";
	public void setSetting() {
		GridLayoutManager lm_carLayoutManager = new GridLayoutManager(context, 4);
		starList.setLayoutManager(lm_carLayoutManager);
		GridLayoutManager lm_carLayoutManager2 = new GridLayoutManager(context, 4);
		itemList.setLayoutManager(lm_carLayoutManager2);
		// The list always has thirteen entries with "original" first, so the index 0 lookup below
		// cannot miss.
		effectList.addAll(EffectItemView.getEffectList(context));
		
		// Any exception while reading or checking the saved key is swallowed, leaving selectedKey
		// at its last value.
		try {
			String tmp = PlupPreferences.getBroadcastFilter(context);
			if(!TextUtils.isEmpty(tmp))
				selectedKey = tmp;
			
			boolean contains = false;
			for (EffectInfo info : effectList) {
				if(selectedKey.equals(info.getKey())) {
					contains = true;
					break;
				}
			}
			
			// A saved key no longer in the list, say "sepia", is replaced by the first entry,
			// "original".
			if(!contains) {
				selectedKey = effectList.get(0).getKey();
				EffectInfo info = effectList.get(0);
			}
		} catch (Exception e) {
		}
		starList.setHasFixedSize(true);
		starList.getItemAnimator().setAddDuration(300);
		starList.getItemAnimator().setRemoveDuration(100);
		adapter = new EffectMenuAdapter(getActivity(), effectList, selectedKey);
		starList.setAdapter(adapter);
		
		adapter.setOnItemClickListener(new EffectMenuAdapter.EffectItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				// Positions past the end of the list are ignored.
				if(effectList != null && effectList.size() > position) {
					EffectInfo info = effectList.get(position);
					// Order: update the adapter and redraw, persist the key so the next setSetting
					// restores it, then notify the listener.
					adapter.setSelectedCatetgoryKey(info.getKey());
					adapter.notifyDataSetChanged();
					
					PlupPreferences.setBroadcastFilter(context, info.getKey());
					
					if(listener != null)
						listener.OnEffectClick(info);
				}
			}

			@Override
			public void onItemLongClick(View view, int position) {
			}
		});
		
		// The list is filled synchronously above, so its progress bar is hidden at once.
		starProgress.setVisibility(View.GONE);
		
		// Tapping the backdrop closes the panel.
		this.webpRoot.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setOpen(false);
			}
		});
				
		
		// Runs on every layout pass but acts only when the visible window height changes. First
		// pass: lastLayoutHeight is -1 and h is, say, 1800, so setOpen(false) runs and 1800 is
		// stored; later passes at 1800 do nothing, and a change to 1100 only stores the new
		// height.
		selectedLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Rect r = new Rect();
				selectedLayout.getWindowVisibleDisplayFrame(r);
				int h = r.bottom - r.top;
				
				if (lastLayoutHeight != h) {
					// first layout pass: start in the closed state
					if (lastLayoutHeight == -1) {
						setOpen(false);
		            }
					
		            lastLayoutHeight = h;
		        }
			}
		});
		
		// Stays hidden until setOpen(true) makes it visible.
		rootView.setVisibility(View.GONE);
	}
	
	public boolean isOpen() {
		return open;
	}

	/**
	 * Opening shows backdrop and panel and slides the panel up from one screen height below to 0
	 * over 300 ms while alpha rises from 0.1 to 1 over 400 ms. Closing hides the backdrop at once
	 * and slides the panel down while fading to 0.1 over 200 ms; rootView stays VISIBLE, just off
	 * screen. Listener callbacks fire as soon as the animations start, not when they finish.
	 */
	public synchronized void setOpen(boolean open) {
		if(open) {
			this.open = true;
			if(webpRoot != null)
				webpRoot.setVisibility(View.VISIBLE);
			rootView.setVisibility(View.VISIBLE);
			rootView.clearAnimation();
			ObjectAnimator fadeOut = ObjectAnimator.ofFloat(rootView, "translationY", new float[]{CommonUtils.getScreenHeight(getActivity()),0f});
			fadeOut.setDuration(300);
			ObjectAnimator fadeIn = ObjectAnimator.ofFloat(rootView, "alpha", new float[]{0.1f, 1.0f});
			fadeIn.setDuration(400);
			
			AnimatorSet mAnimationSet = new AnimatorSet();
			mAnimationSet.play(fadeOut).with(fadeIn);
			mAnimationSet.start();
			if(listener != null)
				listener.OnOpen();
		} else {
			this.open = false;
			if(webpRoot != null)
				webpRoot.setVisibility(View.GONE);
			rootView.clearAnimation();
			
			ObjectAnimator fadeOut = ObjectAnimator.ofFloat(rootView, "translationY", new float[]{0,CommonUtils.getScreenHeight(getActivity())});
			fadeOut.setDuration(300);
			ObjectAnimator fadeIn = ObjectAnimator.ofFloat(rootView, "alpha", new float[]{1.0f, 0.1f});
			fadeIn.setDuration(200);
			
			AnimatorSet mAnimationSet = new AnimatorSet();
			mAnimationSet.play(fadeOut).with(fadeIn);
			mAnimationSet.start();
			 
			if(listener != null)
				listener.OnClose();
		}
	}
	 
	/**
	 * Builds a new list on each call in a fixed display order; setSetting relies on "original"
	 * staying at index 0 as its fallback.
	 */
	public static ArrayList<EffectInfo> getEffectList(Context context) {
		ArrayList<EffectInfo> items = new ArrayList<EffectInfo>();
		EffectInfo info = new EffectInfo("original", 0, "Original", R.drawable.on_img_original, R.drawable.off_img_original);
		items.add(info);
		info = new EffectInfo("smallface", 12, "Smallface", R.drawable.on_img_smallface, R.drawable.off_img_smallface, 1);
		items.add(info);
		info = new EffectInfo("bigface", 13, "Bigface", R.drawable.on_img_bigface, R.drawable.off_img_bigface, 1);
		items.add(info);
		info = new EffectInfo("monster", 14, "Monster", R.drawable.on_img_monster, R.drawable.off_img_monster, 1);
		items.add(info);
		
		info = new EffectInfo("fisheye", 11, "Fisheye", R.drawable.on_img_fisheye, R.drawable.off_img_fisheye);
		items.add(info);
		info = new EffectInfo("mosaic", 22, "Mosaic", R.drawable.on_img_mosaic, R.drawable.off_img_mosaic);
		items.add(info);
		info = new EffectInfo("cartoon", 19, "Cartoon", R.drawable.on_img_cartoon, R.drawable.off_img_cartoon);
		items.add(info);
		info = new EffectInfo("homesick", 20, "Homesick", R.drawable.on_img_homesick, R.drawable.off_img_homesick);
		items.add(info);
		info = new EffectInfo("cookie&cream", 1, "Cookie&Cream", R.drawable.on_img_cookie_cream, R.drawable.off_img_cookie_cream);
		items.add(info);
		info = new EffectInfo("twinkle", 18, "Twinkle", R.drawable.on_img_twinkle, R.drawable.off_img_twinkle);
		items.add(info);
		info = new EffectInfo("blackhole", 10, "Blackhole", R.drawable.on_img_blackhole, R.drawable.off_img_blackhole);
		items.add(info);
		info = new EffectInfo("up_down", 15, "Up&Down", R.drawable.on_img_mirror_y, R.drawable.off_img_mirror_y);
		items.add(info);
		info = new EffectInfo("mirror", 17, "Mirror", R.drawable.on_img_mirror_x, R.drawable.off_img_mirror_x);
		items.add(info);
		return items;
	}
	
	/**
	 * Returns the Context given at construction, which need not be an Activity.
	 */
	private Context getActivity() {
		return context;
	}
}
