/*
 * Keeps a horizontal strip of navigation icons in step with a ViewPager: as pages are dragged, the
 * strip scrolls and each icon's size moves between full size and five sixths of it. setupTabs runs
 * from all three constructors. It builds the frames with margins derived from the screen width and
 * records the per-page scroll distances in tabOffsets. setViewPager must then be called, because
 * the page listener and every click handler use the pager. Tapping an icon switches to its page,
 * or on the current page broadcasts a scroll-to-top action, and then logs an analytics event.
 */
package tv.pandora.plup.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;

import tv.pandora.plup.PlupApplication;
import tv.pandora.plup.R;
import tv.pandora.plup.ui.CurVisitorListActivity;
import tv.pandora.plup.ui.MainActivity;

/**
 * Children of tabContainer, in order: a hidden placeholder, then the feed frame (page 0), the logo
 * frame (page 1), the my-page frame (page 2) and the ranking frame (page 3).
 */
public class ViewPagerIndicator extends HorizontalScrollView{

	private ViewPager viewPager;
    private LinearLayout tabContainer;
    /**
     * Scroll distance in pixels between consecutive settled pages: entry i is covered while moving
     * from page i to page i+1, so page p's settled scroll is the sum of entries 0 to p-1.
     */
    private int[] tabOffsets;
    private int screenWidth;
    /**
     * Last state reported by the pager; onPageScrolled ignores callbacks while it is
     * SCROLL_STATE_IDLE.
     */
    private int scrollState;
    
    private ImageView feedImage;
    private ImageView logoImage;
    private ImageView myPageImage;
    private ImageView rankingImage;
    
    private FrameLayout logoLayout;
    private LayoutParams feedParams;
    private LayoutParams logoParams;
    private LayoutParams myPageParams;
    private LayoutParams rankingParams;
    
    /**
     * Base left margin of the logo frame, kept so the page-1 drag offset and the delayed reset
     * after attach can return to it.
     */
    private int logoLeftMargin;
    private int tabWidth;
    private int tabHeight;
    private int logoWidth;
    
    /**
     * Together these give the minimum icon scale of 5/6. The code divides before multiplying, so a
     * 126 px tab gives 126 / 6 = 21, then 21 * 5 = 105.
     */
    private final int scaleDenominator = 6;
    private final int scaleNumerator = 5;
    
    /**
     * Created in a field initializer, so it posts to the looper of the thread that constructs the
     * view.
     */
    private Handler handler = new Handler();

    private Context context;
	/**
	 * The context is stored before setupTabs because setupTabs reads the field. The click handlers
	 * later cast it to Activity, so the view needs an Activity context.
	 */
	public ViewPagerIndicator(Context context) {
		super(context);
		this.context = context;
		setupTabs();
	}

	public ViewPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        this.context = context;
        setupTabs();
    }
	
	public ViewPagerIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        setupTabs();
    }
	
	private void setupTabs() {
		// The strip is disabled and the touch overrides below return false, so it moves only
		// through the scrollTo calls in this class.
		setEnabled(false);
		setHorizontalFadingEdgeEnabled(false);
		setVerticalFadingEdgeEnabled(false);
		
        tabContainer = new LinearLayout(context);
        tabContainer.setGravity(Gravity.CENTER_VERTICAL);
        addView(tabContainer);

        this.logoWidth = CommonUtils.getDpToPix(context, 49.0);
        this.tabHeight = CommonUtils.getDpToPix(context, 48.0);
        this.tabWidth = CommonUtils.getDpToPix(context, 42.0);
        // Three entries, one for each move from page 0, 1 and 2 to the next page.
        tabOffsets = new int[3];
        this.screenWidth = CommonUtils.getScreenWidth(context);
        
        //global 스토어 생략
        FrameLayout layout_global = new FrameLayout(context);
        // The placeholder frame still takes up a tabWidth slot even though its image is GONE, so
        // every margin below is laid out after it.
        LinearLayout.LayoutParams params_global = new LinearLayout.LayoutParams(tabWidth, tabHeight);
        params_global.leftMargin = 0;
        
        layout_global.setLayoutParams(params_global);
        
        ViewUtils.set(layout_global, null);
        
        ImageView iv_global = new ImageView(context);
        iv_global.setTag(0);
        iv_global.setScaleType(ScaleType.CENTER);
        iv_global.setImageResource(R.drawable.btn_global_off);
        iv_global.setVisibility(View.GONE);
        FrameLayout.LayoutParams iv_global_params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        iv_global_params.gravity = Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL;
        iv_global.setLayoutParams(iv_global_params);
        layout_global.addView(iv_global);
        
        tabContainer.addView(layout_global);
        
        FrameLayout layout_starstore = new FrameLayout(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(tabWidth, tabHeight);
        // Example with screenWidth 1080, tabWidth 126 and logoWidth 147: 540 - 126 - 73 = 341.
        params.leftMargin = ((this.screenWidth / 2) - tabWidth - (logoWidth / 2)) ;
        layout_starstore.setLayoutParams(params);

        // Jumps to page 0. If page 0 is already showing, it broadcasts the scroll-to-top action
        // instead; viewPager must already be set.
        layout_starstore.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int index = viewPager.getCurrentItem();
				if(index != 0){
					viewPager.setCurrentItem(0);
				}else{
		            Intent scrollTop = new Intent("tv.pandora.plup.ACTION_FEED_MAIN_SCROLL_TOP");
		            LocalBroadcastManager.getInstance(context).sendBroadcast(scrollTop);
				}
				((PlupApplication)((Activity)context).getApplication()).generateEvent("event", "click:store", "navigationView");
			}
		});	
        // Only an admin user opens the visitor list, and any exception raised here, including
        // while reading the static user info, is swallowed. Returning false leaves the long press
        // unconsumed, so the finger's release still runs the click handler above.
        layout_starstore.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				try{
					if(MainActivity.mUserInfo.isAdmin()){
						context.startActivity(new Intent(context,CurVisitorListActivity.class));
					}
				}catch(Exception e){
					
				}
				return false;
			}
		});
        
        feedImage = new ImageView(context);
        // FIT_XY stretches the image to whatever size onPageScrolled writes into feedParams.
        feedImage.setScaleType(ScaleType.FIT_XY);
        feedImage.setImageResource(R.drawable.btn_actionbar_feed_white);
        feedParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        feedParams.gravity = Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL;
        feedImage.setLayoutParams(feedParams);
        layout_starstore.addView(feedImage);
        tabContainer.addView(layout_starstore);
        
        
        logoLayout = new FrameLayout(context);
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(logoWidth, tabHeight);
        // Same result as the feed frame's margin formula (341 in the example above); it is saved
        // in logoLeftMargin for later resets.
        params1.leftMargin = (screenWidth / 2) - (params1.width / 2) - tabWidth;
        logoLeftMargin = params1.leftMargin;
        logoLayout.setLayoutParams(params1);
        logoLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int index = viewPager.getCurrentItem();
				if(index != 1){
					viewPager.setCurrentItem(1);
				}else{
		            Intent scrollTop = new Intent("tv.pandora.plup.ACTION_LIVELIST_SCROLL_TOP");
		            LocalBroadcastManager.getInstance(context).sendBroadcast(scrollTop);
				}
				((PlupApplication)((Activity)context).getApplication()).generateEvent("event", "click:plup", "navigationView");
			}
		});        

        logoImage = new ImageView(context);
        logoImage.setScaleType(ScaleType.FIT_XY);
        logoImage.setImageResource(R.drawable.icon_actionbar_logo_white);
        logoParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        logoParams.gravity = Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL;
        logoImage.setLayoutParams(logoParams);
        logoLayout.addView(logoImage);
        tabContainer.addView(logoLayout);
        
        // With the example numbers this is 540 - 73 = 467, the scroll covered between page 0 and
        // page 1.
        tabOffsets[0] = (this.screenWidth / 2) - (params1.width / 2);
        
        FrameLayout layout_mypage = new FrameLayout(context);
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(tabWidth, tabHeight);
        // With the example numbers this is 540 - 126 - 63 = 351.
        params2.leftMargin = (this.screenWidth / 2) - (tabWidth) - (tabWidth / 2);
        layout_mypage.setLayoutParams(params2);
        layout_mypage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int index = viewPager.getCurrentItem();
				if(index != 2){
					viewPager.setCurrentItem(2);
				}else{
		            Intent scrollTop = new Intent("tv.pandora.plup.ACTION_RANKING_SCROLL_TOP");
		            LocalBroadcastManager.getInstance(context).sendBroadcast(scrollTop);
				}
				((PlupApplication)((Activity)context).getApplication()).generateEvent("event", "click:myInfo", "navigationView");
			}
		});          
        myPageImage = new ImageView(context);
        myPageImage.setScaleType(ScaleType.FIT_XY);
        myPageImage.setImageResource(R.drawable.btn_actionbar_tiara_white);
        myPageParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        myPageParams.gravity = Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL;
        myPageImage.setLayoutParams(myPageParams);
        layout_mypage.addView(myPageImage);
        tabContainer.addView(layout_mypage);
        // Uses the frame width tabWidth: 540 - 63 = 477 in the example.
        tabOffsets[1] = (this.screenWidth / 2) - (params2.width / 2);

        FrameLayout layout_ranking = new FrameLayout(context);
        LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(tabWidth, tabHeight);
        params3.leftMargin = (this.screenWidth / 2) - (tabWidth) - (tabWidth / 2);
        // A right margin one screen wide gives room to scroll the last frame toward the center.
        // Without it, HorizontalScrollView would clamp scrollTo to the content width minus the
        // view width.
        params3.rightMargin = (this.screenWidth);
        layout_ranking.setLayoutParams(params3);
        layout_ranking.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unlike the other tabs, this one always sets page 3 and sends no scroll-to-top
				// broadcast.
				viewPager.setCurrentItem(3);
				((PlupApplication)((Activity)context).getApplication()).generateEvent("event", "click:ranking", "navigationView");
			}
		});          
        rankingImage = new ImageView(context);                
        // No scale type is set, so the default FIT_CENTER keeps the aspect ratio inside the size
        // animated in rankingParams.
        rankingImage.setImageResource(R.drawable.icon_top_mypage2);       
        rankingParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        rankingParams.gravity = Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL;
        rankingImage.setLayoutParams(rankingParams);
        layout_ranking.addView(rankingImage);
        tabContainer.addView(layout_ranking);
        tabOffsets[2] = (this.screenWidth / 2) - (params3.width / 2);
        
        // The logo starts at 5/6 size; the delayed task in onAttachedToWindow restores it to full
        // size.
        logoParams.width = logoWidth / scaleDenominator * scaleNumerator;
        logoParams.height = tabHeight / scaleDenominator * scaleNumerator;
        logoImage.setLayoutParams(logoParams);
        
        // tabOffsets[0] equals the settled scroll that onPageScrolled computes for page 1, so the
        // strip starts out centered as if page 1 were showing.
        scrollTo(tabOffsets[0], 0);

        // 화면에서 보이지 않도록 숨김.
        layout_ranking.setVisibility(View.INVISIBLE);
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Runs 100 ms after each attach and re-applies the page-1 layout: scroll to tabOffsets[0],
		// full-size logo at its base margin, and feed and my-page icons at 5/6 size. Any exception
		// is ignored.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				try{
					if(tabOffsets != null && tabOffsets.length > 0){
						scrollTo(tabOffsets[0], 0);
					}
				}catch(Exception e){					
				}
				try{
					int width = logoWidth;
					int height = tabHeight;
					logoParams.width = width;
					logoParams.height = height;
					logoImage.setLayoutParams(logoParams);
					
			        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)logoLayout.getLayoutParams();
			        params.leftMargin = logoLeftMargin;
			        params.rightMargin = 0;
			        logoLayout.setLayoutParams(params);
					
			        width = tabWidth / scaleDenominator * scaleNumerator;
			        height = tabHeight / scaleDenominator * scaleNumerator;
			        feedParams.width = width;
			        feedParams.height = height;
			        feedImage.setLayoutParams(feedParams);

			        myPageParams.width = width;
			        myPageParams.height = height;
			        myPageImage.setLayoutParams(myPageParams);
				}catch(Exception e){}
			}
		}, 100);

	}
	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrollStateChanged(int state) {
			// Drag and settling states let onPageScrolled animate; idle makes it return early.
			scrollState = state;
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// Callbacks arriving while the pager is idle are skipped, so only drags and settling
			// animations, including those started by setCurrentItem, move the strip.
			if(scrollState == ViewPager.SCROLL_STATE_IDLE){//viewpager 로 스크롤이 아닐때..
				return;
			}
			// Zero offset means the pager has come to rest on a page. Page 0 scrolls to 0 and
			// clears color filters from both the logo view and its drawable.
			if(positionOffsetPixels == 0){
				// settled on a page: snap the indicator to it
				if(position == 0){
					scrollTo(0, 0);
					logoImage.clearColorFilter();
					logoImage.getDrawable().clearColorFilter();
				}else{
					// Sums the offsets before the page; for page 2 in the example this is 467 +
					// 477 = 944.
					int settledPos = 0;
					for (int i = 0; i < position; i++) {
						settledPos += tabOffsets[i];
					}
					scrollTo(settledPos, 0);
				}
				return;
			}
			
			int scrollPos = 0;
			for (int i = 0; i < position; i++) {
				scrollPos += tabOffsets[i];
			}
			
			// Multiplying before dividing keeps precision. For position 1 at 540 of 1080 px: 467 +
			// 477 * 540 / 1080 = 467 + 238 = 705.
			int moveX = scrollPos + tabOffsets[position] * positionOffsetPixels / screenWidth;
			
			scrollTo(moveX, 0);
			
			int width = 0;
			int height = 0;
			float percent = ((float)positionOffsetPixels / screenWidth);
			// During a drag from page 0 the logo grows toward full size while the feed and my-page
			// icons shrink. Each value is clamped to no less than 5/6 size; for example, a 147 px
			// logo stays at 120 px until the offset passes about 882 of 1080.
			if(position == 0){
				width = (logoWidth * positionOffsetPixels / screenWidth);
				if(width < logoWidth / scaleDenominator * scaleNumerator){
					width = logoWidth / scaleDenominator * scaleNumerator;
				}
				height = (tabHeight * positionOffsetPixels / screenWidth);
				if(height < tabHeight / scaleDenominator * scaleNumerator){
					height = tabHeight / scaleDenominator * scaleNumerator;
				}
				logoParams.width = width;
				logoParams.height = height;
				logoImage.setLayoutParams(logoParams);

				// Shrinks from full size; at 540 of 1080 px this gives 126 - 63 = 63, which is
				// raised to the 105 px floor.
				width = tabWidth - (tabWidth * positionOffsetPixels / screenWidth);
				if(width < tabWidth / scaleDenominator * scaleNumerator){
					width = tabWidth / scaleDenominator * scaleNumerator;
				}
				height = tabHeight - (tabHeight * positionOffsetPixels / screenWidth);
				if(height < tabHeight / scaleDenominator * scaleNumerator){
					height = tabHeight / scaleDenominator * scaleNumerator;
				}
				feedParams.width = width;
				feedParams.height = height;
				feedImage.setLayoutParams(feedParams);
				
				// Shrinks by the 5/6 size times the progress; it reaches the 105 px floor once 105
				// * offset / 1080 is at least 21, that is from an offset of 216.
				width = tabWidth - (tabWidth / scaleDenominator * scaleNumerator *  positionOffsetPixels / screenWidth);
				if(width < tabWidth / scaleDenominator * scaleNumerator){
					width = tabWidth / scaleDenominator * scaleNumerator;
				}
				height = tabHeight - (tabHeight / scaleDenominator * scaleNumerator *  positionOffsetPixels / screenWidth );
				if(height < tabHeight / scaleDenominator * scaleNumerator){
					height = tabHeight / scaleDenominator * scaleNumerator;
				}
				myPageParams.width = width;
				myPageParams.height = height;
				myPageImage.setLayoutParams(myPageParams);

			} else if(position == 1){
				width = logoWidth - (logoWidth / scaleDenominator * scaleNumerator * positionOffsetPixels / screenWidth );
				if(width < logoWidth / scaleDenominator * scaleNumerator){
					width = logoWidth / scaleDenominator * scaleNumerator;
				}
				height = tabHeight - (tabHeight / scaleDenominator * scaleNumerator * positionOffsetPixels / screenWidth);
				if(height < tabHeight / scaleDenominator * scaleNumerator){
					height = tabHeight / scaleDenominator * scaleNumerator;
				}
				logoParams.width = width;
				logoParams.height = height;
				logoImage.setLayoutParams(logoParams);
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)logoLayout.getLayoutParams();
		        params.leftMargin = logoLeftMargin + (CommonUtils.getDpToPix(context, 10.0)) * positionOffsetPixels / screenWidth;
		        // The negative right margin cancels the added left margin, so the frames after the
		        // logo keep their positions.
		        params.rightMargin = 0 - (CommonUtils.getDpToPix(context, 10.0)) * positionOffsetPixels / screenWidth;
		        logoLayout.setLayoutParams(params);
				
				// Grows with the drag but stays at the 105 px floor until 126 * offset / 1080
				// reaches 105, at an offset of 900.
				width = tabWidth * positionOffsetPixels / screenWidth;
				if(width < tabWidth / scaleDenominator * scaleNumerator){
					width =  tabWidth / scaleDenominator * scaleNumerator;
				}
				height = tabHeight * positionOffsetPixels / screenWidth;
				if(height < tabHeight / scaleDenominator * scaleNumerator){
					height = tabHeight / scaleDenominator * scaleNumerator;
				}
				feedParams.width = width;
				feedParams.height = height;
				feedImage.setLayoutParams(feedParams);

				width = tabWidth * positionOffsetPixels / screenWidth;
				if(width < tabWidth / scaleDenominator * scaleNumerator){
					width = tabWidth / scaleDenominator * scaleNumerator;
				}
				height = tabHeight * positionOffsetPixels / screenWidth;
				if(height < tabHeight / scaleDenominator * scaleNumerator){
					height = tabHeight / scaleDenominator * scaleNumerator;
				}
				myPageParams.width = width;
				myPageParams.height = height;
				myPageImage.setLayoutParams(myPageParams);
				

				// The ranking icon shrinks, like the my-page icon in the page-0 branch.
				width = tabWidth - (tabWidth / scaleDenominator * scaleNumerator * positionOffsetPixels / screenWidth);
				if(width < tabWidth / scaleDenominator * scaleNumerator){
					width = tabWidth / scaleDenominator * scaleNumerator;
				}
				height = tabHeight - (tabHeight / scaleDenominator * scaleNumerator * positionOffsetPixels / screenWidth);
				if(height < tabHeight / scaleDenominator * scaleNumerator){
					height = tabHeight / scaleDenominator * scaleNumerator;
				}
				rankingParams.width = width;
				rankingParams.height = height;
				rankingImage.setLayoutParams(rankingParams);

				
			}else if(position == 2){
				width = logoWidth  * positionOffsetPixels / screenWidth;
				if(width < logoWidth / scaleDenominator * scaleNumerator){
					width =logoWidth / scaleDenominator * scaleNumerator;
				}
				height =  tabHeight * positionOffsetPixels / screenWidth;
				if(height < tabHeight / scaleDenominator * scaleNumerator){
					height = tabHeight / scaleDenominator * scaleNumerator;
				}
				logoParams.width = width;
				logoParams.height = height;
				logoImage.setLayoutParams(logoParams);
				
				width = tabWidth - (tabWidth * positionOffsetPixels / screenWidth);
				if(width < tabWidth / scaleDenominator * scaleNumerator){
					width = tabWidth / scaleDenominator * scaleNumerator;
				}
				height = tabHeight - (tabHeight * positionOffsetPixels / screenWidth);
				if(height < tabHeight / scaleDenominator * scaleNumerator){
					height = tabHeight / scaleDenominator * scaleNumerator;
				}
				feedParams.width = width;
				feedParams.height = height;
				feedImage.setLayoutParams(feedParams);
				
				width = tabWidth - (tabWidth / scaleDenominator * scaleNumerator * positionOffsetPixels / screenWidth );
				if(width < tabWidth / scaleDenominator * scaleNumerator){
					width = tabWidth / scaleDenominator * scaleNumerator;
				}
				height = tabHeight - (tabHeight / scaleDenominator * scaleNumerator * positionOffsetPixels / screenWidth);
				if(height < tabHeight / scaleDenominator * scaleNumerator){
					height = tabHeight / scaleDenominator * scaleNumerator;
				}
				myPageParams.width = width;
				myPageParams.height = height;
				myPageImage.setLayoutParams(myPageParams);

				width = (tabWidth * positionOffsetPixels / screenWidth);
				if(width < tabWidth / scaleDenominator * scaleNumerator){
					width = tabWidth / scaleDenominator * scaleNumerator;
				}
				height = (tabHeight * positionOffsetPixels / screenWidth);
				if(height < tabHeight / scaleDenominator * scaleNumerator){
					height = tabHeight / scaleDenominator * scaleNumerator;
				}
				rankingParams.width = width;
				rankingParams.height = height;
				rankingImage.setLayoutParams(rankingParams);
			}
			else if(position == 3){
				width = tabWidth * positionOffsetPixels / screenWidth;
				if(width < tabWidth / scaleDenominator * scaleNumerator){
					width = tabWidth / scaleDenominator * scaleNumerator;
				}
				height = tabHeight * positionOffsetPixels / screenWidth;
				if(height < tabHeight / scaleDenominator * scaleNumerator){
					height = tabHeight / scaleDenominator * scaleNumerator;
				}
				feedParams.width = width;
				feedParams.height = height;
				feedImage.setLayoutParams(feedParams);

				width = tabWidth * positionOffsetPixels / screenWidth;
				if(width < tabWidth / scaleDenominator * scaleNumerator){
					width = tabWidth / scaleDenominator * scaleNumerator;
				}
				height = tabHeight * positionOffsetPixels / screenWidth;
				if(height < tabHeight / scaleDenominator * scaleNumerator){
					height = tabHeight / scaleDenominator * scaleNumerator;
				}
				myPageParams.width = width;
				myPageParams.height = height;
				myPageImage.setLayoutParams(myPageParams);

				width = tabWidth - (tabWidth * positionOffsetPixels / screenWidth);
				if(width < tabWidth / scaleDenominator * scaleNumerator){
					width = tabWidth / scaleDenominator * scaleNumerator;
				}
				height = tabHeight - (tabHeight  * positionOffsetPixels / screenWidth);
				if(height < tabHeight / scaleDenominator * scaleNumerator){
					height = tabHeight / scaleDenominator * scaleNumerator;
				}
				rankingParams.width = width;
				rankingParams.height = height;
				rankingImage.setLayoutParams(rankingParams);
			}
		}

		// Left empty; all indicator updates come from onPageScrolled.
		@Override
		public void onPageSelected(int position) {
			
		}
	};
	
	/**
	 * Must be called before any icon is tapped, because every click handler dereferences
	 * viewPager.
	 */
	public void setViewPager(ViewPager viewpager) {
        this.viewPager = viewpager;
        this.viewPager.addOnPageChangeListener(pageChangeListener);        
	}
	
	/**
	 * Never intercepting lets taps reach the child frames, while the strip itself does not respond
	 * to drags.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return false;
	}
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return false;
	}
	
	/**
	 * Saturation 0 renders the drawable in grayscale and 1 leaves its colors unchanged. The filter
	 * is set on the given drawable, and that same instance is returned.
	 */
	public Drawable convertGrayScale(Drawable d, float s) {  
		ColorMatrix cm = new ColorMatrix();  
		cm.setSaturation(s);  
		ColorMatrixColorFilter cf = new ColorMatrixColorFilter(cm);
		d.setColorFilter(cf);
		return d;
	    }  	
}
