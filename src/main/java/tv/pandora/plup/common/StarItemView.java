/*
 * Shows a bottom panel with two four-column grids, one of star styles and one of payment items,
 * filled from MainActivity's static lists after filtering and sorting each by orderby, highest
 * first. Tapping a star or an item reports it to the StarItemListener and closes the panel.
 * setOpen slides and fades the root view and reports OnOpen or OnClose. Selection lives in each
 * model object's isSeleted flag; the clear methods rewrite those flags and then notify the
 * matching adapter.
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

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import tv.pandora.plup.R;
import tv.pandora.plup.data.PaymentItemType;
import tv.pandora.plup.data.PaymentStarStyle;
import tv.pandora.plup.ui.MainActivity;
import tv.pandora.plup.ui.adapter.PaymentItemAdapter;
import tv.pandora.plup.ui.adapter.StarStyleAdapter;

public class StarItemView extends RelativeLayout {

	Context context;
	View rootView;
	RecyclerView starList, itemList;
	StarStyleAdapter starAdapter;
	PaymentItemAdapter itemAdapter;
	ArrayList<PaymentStarStyle> stars = new ArrayList<PaymentStarStyle>();
	ArrayList<PaymentItemType> items = new ArrayList<>();
	StarItemListener listener;
	ProgressBar starProgress, itemProgress;
	TextView myStarCountView;
	RelativeLayout overlayLayout;
	LinearLayout selectedLayout;
	/**
	 * -1 means no layout pass has been seen yet; the global layout listener uses it to close the
	 * panel once, on the first pass.
	 */
	int lastWindowHeight = -1;
	/**
	 * Starts true even though setSetting hides rootView; the first layout pass calls
	 * setOpen(false), which brings this flag in line.
	 */
	boolean open = true;	
	
	public StarItemView(Context context) {
		super(context);
		initViews(context);
	}
	
	public StarItemView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public StarItemView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initViews(context);
	}

	/**
	 * Every constructor runs this. It inflates staritem_view_ui into this view, wires the two menu
	 * tabs and the billing link, and then runs setSetting.
	 */
	private void initViews(Context mActivity) {
				
		context = mActivity;
		LayoutInflater inflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rootView = inflater.inflate(R.layout.staritem_view_ui, this);
		
		overlayLayout = (RelativeLayout)rootView.findViewById(R.id.layout_webp_root);
		selectedLayout = (LinearLayout)rootView.findViewById(R.id.layout_webp_seleted);
		starList = (RecyclerView)rootView.findViewById(R.id.list_star);	
		itemList = (RecyclerView)rootView.findViewById(R.id.list_item);
		starProgress = (ProgressBar)rootView.findViewById(R.id.progressBar_star);
		itemProgress = (ProgressBar)rootView.findViewById(R.id.progressBar_item);
		myStarCountView = (TextView)rootView.findViewById(R.id.tv_my_star);		
		
		final TextView btn_menu01 = (TextView)rootView.findViewById(R.id.btn_menu01);
		final TextView btn_menu02 = (TextView)rootView.findViewById(R.id.btn_menu02);
		// The first menu tab starts out selected: full white, against white at alpha 0x99, about
		// 60% opacity, for the other tab.
		btn_menu01.setTextColor(Color.parseColor("#ffffff"));
		btn_menu02.setTextColor(Color.parseColor("#99ffffff"));
		btn_menu01.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rootView.findViewById(R.id.lay_menu01).setVisibility(VISIBLE);
				rootView.findViewById(R.id.lay_menu02).setVisibility(GONE);
				
				btn_menu01.setTextColor(Color.parseColor("#ffffff"));
				btn_menu02.setTextColor(Color.parseColor("#99ffffff"));
			}
		});	
		btn_menu02.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rootView.findViewById(R.id.lay_menu01).setVisibility(GONE);
				rootView.findViewById(R.id.lay_menu02).setVisibility(VISIBLE);
				
				btn_menu01.setTextColor(Color.parseColor("#99ffffff"));
				btn_menu02.setTextColor(Color.parseColor("#ffffff"));
			}
		});	
		
		// The listener is still null during construction, so billing taps made before
		// setSOnListner is called are dropped.
		rootView.findViewById(R.id.tv_my_biling).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener != null){
					listener.OnStarBiling();
				}
			}
		});		
		
		setSetting();
	}

	public void setSOnListner(StarItemListener Listner){
		this.listener = Listner;
	}	
	
	/**
	 * Each call rebuilds both lists from MainActivity's static data and registers one more global
	 * layout listener on selectedLayout.
	 */
	public void setSetting() {
				
		RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(context, 4);
		starList.setLayoutManager(mLayoutManager);
		
		RecyclerView.LayoutManager mLayoutManager2 = new GridLayoutManager(context, 4);
		itemList.setLayoutManager(mLayoutManager2);
				
		starList.setHasFixedSize(true);
		starList.getItemAnimator().setAddDuration(300);
		starList.getItemAnimator().setRemoveDuration(100);
		starAdapter = new StarStyleAdapter(getActivity(), stars);
		starList.setAdapter(starAdapter);
		starAdapter.SetOnItemClickListener(new StarStyleAdapter.StarItemClickListener() {			
			@Override
			public void onItemClick(View view , int position) {
				// The bounds check skips clicks whose position is past the end of the list.
				// Otherwise the tap is reported, any item selection is cleared, only stars sharing
				// the tapped star's chattype are marked, and the panel closes.
				if (stars != null && stars.size() > position) {
					if(listener != null){
						listener.OnStarClick(stars.get(position));
					}
					clearItemAdapter();
					clearStarAdapter(stars.get(position));
					setOpen(false);
				}
			}
		});
		
		itemList.setHasFixedSize(true);
		itemList.getItemAnimator().setAddDuration(300);
		itemList.getItemAnimator().setRemoveDuration(100);
		itemAdapter = new PaymentItemAdapter(getActivity(), items);
		itemList.setAdapter(itemAdapter);
		itemAdapter.SetOnItemClickListener(new PaymentItemAdapter.PaymentItemClickListener() {			
			@Override
			public void onItemClick(View view, int position) {
				if (items != null && items.size() > position) {
					if(listener != null){
						listener.OnItemClick(items.get(position));
					}
					setOpen(false);
				}
			}
		});		

		overlayLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setOpen(false);
			}
		});
		
		stars.clear();
		// A built-in first entry with chattype 0, point 0 and orderby 999999. The descending sort
		// keeps it at index 0 unless another style has a larger orderby. On a tie it also stays
		// first, since Collections.sort is stable and this entry is added first.
		PaymentStarStyle defaults = new PaymentStarStyle();
		defaults.setChattype(0);
		defaults.setOrderby(999999);
		defaults.setPoint(0);
		stars.add(defaults);
		for(PaymentStarStyle p : MainActivity.mPaymentStarStyle) {
			// Only styles whose view value is exactly "on" are listed; isEmpty also covers a null
			// value.
			if(!TextUtils.isEmpty(p.getView()) && p.getView().equals("on")) stars.add(p);
		}
		Collections.sort(stars, starOrderComparator);
		starProgress.setVisibility(View.GONE);
		// Selects every star whose chattype is 0: the built-in entry and any listed style that
		// shares that chattype.
		clearStarAdapter(defaults);
		
		items.clear();
		for (PaymentItemType p : MainActivity.mPaymentItemType) {
			// Items are kept only when their view value is positive.
			if(p.getView() > 0) items.add(p);
		}
		Collections.sort(items, itemOrderComparator);
		itemProgress.setVisibility(View.GONE);		
		itemAdapter.notifyDataSetChanged();
	
		// Closes the panel on the first layout pass and tracks the visible window height
		selectedLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Rect r = new Rect();
				selectedLayout.getWindowVisibleDisplayFrame(r);
				int height = (r.bottom - r.top);
				if (lastWindowHeight != height) {
					if (lastWindowHeight == -1) {
						setOpen(false);
					}
					lastWindowHeight = height;
				}
			}
		});
		// The panel starts hidden. Later, setOpen(true) makes it visible again, while
		// setOpen(false) leaves it visible but slid off-screen and faded.
		rootView.setVisibility(GONE);
	}
 
	public void setMyStarCount(String text) {
		if (myStarCountView != null && text != null) {
			myStarCountView.setText(text);
		}
	}

	public void clearItemAdapter(){
		for(PaymentItemType type : items) {
			type.setIsSeleted(false);
		}
		itemAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Marks every item whose chattype equals data's chattype and unmarks the rest; a null data
	 * unmarks them all.
	 */
	public void clearItemAdapter(PaymentItemType data) {
		for(PaymentItemType p : items) {
			if(data != null && data.getChattype() == p.getChattype()) {
				p.setIsSeleted(true);
			}else {
				p.setIsSeleted(false);
			}
		}
		itemAdapter.notifyDataSetChanged();
	}
	
	public void clearStarAdapter(){
		for(PaymentStarStyle style : stars) {
			style.setIsSeleted(false);
		}
		starAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Index 0 is the built-in default star after sorting, so this resets the selection to the
	 * default style.
	 */
	public void clearStarFirstAdapter() {
		for(PaymentStarStyle p : stars) {
			p.setIsSeleted(false);
		}
		if(stars != null && stars.size() > 0) {
			stars.get(0).setIsSeleted(true);
		}
		starAdapter.notifyDataSetChanged();
	}	
	
	/**
	 * Matching works by chattype, so every style sharing the chattype is marked, not just the data
	 * object itself.
	 */
	public void clearStarAdapter(PaymentStarStyle data) {
		for(PaymentStarStyle p : stars) {
			if (data != null && data.getChattype() == p.getChattype()) {
				p.setIsSeleted(true);
			} else {
				p.setIsSeleted(false);
			}
		}
		starAdapter.notifyDataSetChanged();
	}	 	 

	public boolean isOpen() {
		return open;
	}

	/**
	 * When opening, the root view slides from the screen height (for example 1920 px) down to 0
	 * over 300 ms while alpha rises from 0.1 to 1 over 400 ms. When closing, the overlay
	 * disappears at once, the root view slides back down over 300 ms, and alpha drops to 0.1 over
	 * 200 ms. The listener is told as soon as the animation starts, not when it ends.
	 */
	public synchronized void setOpen(boolean open) {
		if (open) {
			this.open = true;
			if (overlayLayout != null) overlayLayout.setVisibility(VISIBLE);
			rootView.setVisibility(VISIBLE);
			rootView.clearAnimation();
			ObjectAnimator fadeOut = ObjectAnimator.ofFloat(rootView, "translationY", CommonUtils.getScreenHeight(getActivity()), 0);
            fadeOut.setDuration(300);
            ObjectAnimator fadeIn = ObjectAnimator.ofFloat(rootView, "alpha", .1f, 1);
            fadeIn.setDuration(400);
            final AnimatorSet mAnimationSet = new AnimatorSet();
            mAnimationSet.play(fadeOut).with(fadeIn);
            mAnimationSet.start();
            if(listener != null){
    			listener.OnOpen();
    		}
		} else {
			this.open = false;
			if (overlayLayout != null) overlayLayout.setVisibility(GONE);
			rootView.clearAnimation();
			ObjectAnimator fadeOut = ObjectAnimator.ofFloat(rootView, "translationY", 0, CommonUtils.getScreenHeight(getActivity()));
            fadeOut.setDuration(300);
            ObjectAnimator fadeIn = ObjectAnimator.ofFloat(rootView, "alpha", 1, .1f);
            fadeIn.setDuration(200);
            final AnimatorSet mAnimationSet = new AnimatorSet();
            mAnimationSet.play(fadeOut).with(fadeIn);
            mAnimationSet.start();
			if(listener != null){
				listener.OnClose();
			}
		}
	}
	
	/**
	 * Sorts by orderby, highest first: comparing 5 with 3 returns -1, so 5 comes first. Equal
	 * values return 0 and keep their list order.
	 */
	private static final Comparator<PaymentItemType> itemOrderComparator = new Comparator<PaymentItemType>() { 
        private final Collator collator = Collator.getInstance();		
		public int compare(PaymentItemType object1, PaymentItemType object2) {
			int compare = 0;
            long objOne = object1.getOrderby();
            long objTwo = object2.getOrderby();
            if (objOne > objTwo) compare = -1;
            else if(objOne == objTwo) compare = 0;
            else compare = 1;
            return compare;
		}
	};	
	
	/**
	 * Uses the same descending orderby rule as the item comparator, applied to star styles.
	 */
	private static final Comparator<PaymentStarStyle> starOrderComparator = new Comparator<PaymentStarStyle>() { 
        private final Collator collator = Collator.getInstance();		
		public int compare(PaymentStarStyle object1, PaymentStarStyle object2) {
			int compare = 0;
            long objOne = object1.getOrderby();
            long objTwo = object2.getOrderby();
            if (objOne > objTwo) compare = -1;
            else if(objOne == objTwo) compare = 0;
            else compare = 1;
            return compare;
		}
	};	
		
	/**
	 * Returns the context captured in initViews; the adapters and the screen-height lookup in
	 * setOpen use it.
	 */
	private Context getActivity() {
		return context;
	}
	
	/**
	 * OnStarClick and OnItemClick fire before the click handler calls setOpen(false), so OnClose
	 * follows them during the same tap.
	 */
	public interface StarItemListener {		
		void OnStarClick(PaymentStarStyle data);
		void OnItemClick(PaymentItemType data);		
		void OnStarBiling();
		void OnOpen();
		void OnClose();
	}		
}
