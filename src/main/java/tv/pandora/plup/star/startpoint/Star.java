/*
 * Animates falling stars on a full-screen custom View. Each add method first decides whether to
 * admit a star: the signed-in user's stars and typed stars always, plain stars only under a count
 * cap. It then queues a Runnable on StarTaskQueue that builds an AnimationSet of translate, fade,
 * scale and sometimes rotation, wraps the star's drawable with it, places the star and appends it
 * to the shared items list. onDraw paints every listed star at its X/Y and asks for another frame.
 * Each set's end listener clears the star's drawables and removes the star from the list.
 */
package tv.pandora.plup.star.startpoint;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import java.util.ArrayList;
import java.util.Random;

import tv.pandora.plup.R;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.star.tasks.StarTaskQueue;

public class Star extends View{
	/**
	 * Kept so createDrawables can load resources. set() stores it, and both constructors call
	 * set(), so it is in place before any add method's queued task runs.
	 */
	Context context;
	/**
	 * Stars whose animation is live. Each queued task appends its star after building the
	 * animation, the end listener removes it, and onDraw iterates it. Its size is also the cap
	 * checked before plain type-0 stars are admitted.
	 */
	private ArrayList<StarPoint> items = new ArrayList<StarPoint>();
	/**
	 * Fallback pixel sizes, replaced by updateSize from the display metrics when set() runs.
	 * layoutWidth is the bound for the random start X, so it must stay positive.
	 */
	int layoutWidth = 100;
	int layoutHeight = 100;
	
	public Star(Context context, AttributeSet attrs) {
		super(context, attrs);
		set(context);
	    
	}
	
	public Star(Context context, AttributeSet attrs, int defStyles) {
		super(context, attrs, defStyles);
		set(context);
	}
	
	/**
	 * Called by both constructors. It is public, so calling it again with another Context replaces
	 * the context used for resources and recomputes the layout size.
	 */
	public void set(Context context){		
		this.context = context;
		updateSize(context.getResources());
	}
	
	//更新尺寸
    private void updateSize(Resources res) {
    	// Takes the longer screen side as the width in landscape and the shorter side in portrait,
    	// whatever order widthPixels and heightPixels report them in. For a 1080 x 1920 screen,
    	// landscape gives 1920 x 1080 and portrait gives 1080 x 1920.
    	DisplayMetrics dm = res.getDisplayMetrics();
    	layoutWidth = res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? Math.max(dm.widthPixels, dm.heightPixels) : Math.min(dm.widthPixels, dm.heightPixels);
    	layoutHeight = res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? Math.min(dm.widthPixels, dm.heightPixels) : Math.max(dm.widthPixels, dm.heightPixels);
    }
	/** 玩家投飞镖 */
	public void addPayStar(final Context context, final StarPoint item, final long during, final String imgpath){
		// Uses a fall divisor of 1.5, so the star falls two thirds of the layout height.
		addPayStar(context, item, during, imgpath, 1.5f);
	}
	
	/** 玩家投飞镖  增加高度设定 */
	public void addPayStar(final Context context, final StarPoint item, final long during, final String imgpath, final float percent){
		// Precedence groups this as (non-blank user id equal to the signed-in uid) OR type > 0 OR
		// (type 0 and fewer than 120 live stars). A type-0 star from another user is dropped once
		// 120 are animating, and a negative type from another user is always dropped. Nothing is
		// queued when the check fails.
		if(!"".equals(item.getUserid().trim()) && item.getUserid().equals(CommonUtils.getAuthUid(context)) || item.getType() > 0 || (item.getType() == 0 && items.size()<120)){//当前用户的星星和有类型的星星总是显示，普通星星受数量限制
			// The star is built later, on the task queue, so layoutWidth, layoutHeight and items
			// are read when the task runs, not when this method is called.
			StarTaskQueue.add(new Runnable() {
				public void run() {	
					Random random	=	new Random();
					int device		=	1;
					// device is the spin direction, +1 or -1 with even odds. It flips both the
					// rotation and the horizontal drift offset below.
					if(random.nextBoolean()){
						device		=	-1;
					}
					int width	=	layoutWidth;
					int height	=	layoutHeight;
					long dur	=	during;
					long durAlpha	=	dur;
					Interpolator interpolator	=	new LinearInterpolator();
					// AnimationSet(true) makes every child animation use this linear interpolator.
					// The set plays once.
					AnimationSet set			=	new AnimationSet(true);
					set.setInterpolator(interpolator);
					set.setRepeatCount(0);
					
					AnimationSet set2			=	new AnimationSet(true);
					set2.setInterpolator(interpolator);
					set2.setRepeatCount(0);
					// Loads the star image from the given file path and sizes it to the item's
					// width and height, instead of taking a bundled drawable from createDrawables.
					final Bitmap bitmap			= BitmapFactory.decodeFile(imgpath);
					final Drawable snow_flake	= new BitmapDrawable(getResources(), bitmap);
					
					if(snow_flake != null){
						snow_flake.setBounds(0, 0, item.getWidth(), item.getHeight());
						// Random start X in [0, layoutWidth). Random.nextInt throws if the bound
						// is not positive.
						int randomposition			=	random.nextInt(width);
						int maxDrift						=	randomposition;
						if(maxDrift < item.getWidth() / 2 ){
							maxDrift = item.getWidth() / 2;
						}
						Animation animation3 	=	new RotateAnimation(0, 360*device, item.getWidth() / 2, item.getHeight() / 2);
						animation3.setDuration(dur);
						
						Animation animation4	=	new RotateAnimation(0, 180*device, item.getWidth() / 2, item.getHeight() / 2);
						animation4.setDuration(dur);
				
						// The fall distance is the layout height divided by percent. A height of
						// 1920 with the default 1.5 gives 1280 px.
						int fallY			=	(int) (height/percent);
						// The end offset starts as -w/2 + w*device, then is clamped so the star
						// stays at least one width inside each edge. With w = 60, device +1 gives
						// 30 and -1 gives -90. At start X 1050 on a 1080 width, the upper bound is
						// 1080 - 1050 - 60 = -30, so 30 becomes -30.
						int driftX			=	0 - (int)(item.getWidth() / 2 ) +item.getWidth()*device;
						if(driftX		>	width - randomposition - item.getWidth() ){
							driftX		=	width - randomposition - item.getWidth();
						}
						// The lower clamp is applied last, so on a narrow layout where the two
						// bounds cross, this one wins.
						if(driftX		<	0 - randomposition + item.getWidth() ){
							driftX		=	0 - randomposition + item.getWidth();
						}
						// X moves from -w/2 to driftX and Y from 0 to fallY, relative to the
						// star's position. These are absolute pixel deltas, so the fixed sizes
						// passed to initialize do not change them.
						Animation animation		=	new TranslateAnimation(-item.getWidth()/2, driftX, 0, fallY);
						animation.setDuration(dur);
						animation.initialize(10, 10, 10, 10);
						
						// Fades from 80% opacity to fully transparent over the whole fall, so the
						// star is invisible by the time the end listener removes it.
						AlphaAnimation	animation5	=	new AlphaAnimation(0.8f, 0.0f);
						animation5.setDuration(durAlpha);
						
						// Grows from zero to full size during the first 500 ms, pivoting on the
						// top-left corner.
						Animation animation2=	new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f);
						animation2.setDuration(500);
						
						// Only unnamed stars get the half turn. A named star falls without
						// rotating.
						if("".equals(item.getDisplayName().trim())){
							set.addAnimation(animation4);
						}
						set.addAnimation(animation);
						set.addAnimation(animation5);
						set.addAnimation(animation2);
						
					
						// A named star's image is first wrapped with the trimmed display name in a
						// TextDrawable, and that wrapper is what gets animated.
						if(!"".equals(item.getDisplayName().trim())){
							Drawable dddname		=	new TextDrawable(snow_flake, item.getDisplayName().trim(), item.getWidth(), item.getHeight());
							item.setDrawable(new AnimatedDrawable(dddname, set));
						}else{
							item.setDrawable(new AnimatedDrawable(snow_flake, set));
						}
						// The star starts at the top of the view at its random X. The animation
						// offsets are measured from this point.
						item.setX(randomposition);
						item.setY(0);
						
						set.setAnimationListener(new AnimationListener() {
							public void onAnimationStart(Animation animation) {
								
							}
							
							public void onAnimationRepeat(Animation animation) {
								
							}
							
							// Runs once the set finishes. It drops all three drawables so onDraw
							// skips the star, then takes it out of items so it no longer counts
							// toward the cap.
							public void onAnimationEnd(Animation animation) {
								item.setDrawable(null);
								item.setDrawable_bg(null);
								item.setDrawable_text(null);
								items.remove(item);
							}
						});
	
						items.add(item);
					}
				}
			});
		}
	}
	
	/**
	 * Falls one third of the layout height. layoutHeight is read when this call is made, not when
	 * the task runs.
	 */
	public void add(final Context context, final StarPoint item, final long during){
		add(context, item, during, 3.0f, layoutHeight);
	}
	
	/**
	 * Same admission rule and drift clamping as addPayStar, but the image comes from
	 * createDrawables by type and the fall distance is overlay_height / per. When a background
	 * drawable exists, it gets a second animation set of its own.
	 */
	public void add(final Context context, final StarPoint item, final long during, final float per, final int overlay_height){
		if(!"".equals(item.getUserid().trim()) && item.getUserid().equals(CommonUtils.getAuthUid(context)) || item.getType() > 0 || (item.getType() == 0 && items.size()<120)){//当前用户的星星和有类型的星星总是显示，普通星星受数量限制
			StarTaskQueue.add(new Runnable() {
				public void run() {	
					Random random	=	new Random();
					int device		=	1;
					if(random.nextBoolean()){
						device		=	-1;
					}
					
					
					
					int width	=	layoutWidth;
					int height	=	overlay_height;
					long dur	=	during;
					long durAlpha	=	dur;
					Interpolator interpolator	=	new LinearInterpolator();
					AnimationSet set			=	new AnimationSet(true);
					set.setInterpolator(interpolator);
					set.setRepeatCount(0);
					
					AnimationSet set2			=	new AnimationSet(true);
					set2.setInterpolator(interpolator);
					set2.setRepeatCount(0);
					
					// Element 0 is the foreground image and element 1 an optional background. Only
					// type 3 supplies a background.
					Drawable[] mDrawable		=	createDrawables(item.getType(), item.getWidth(), item.getHeight());
					
					if(mDrawable[0] != null){
						int randomposition			=	random.nextInt(width);
						int maxDrift						=	randomposition;
						if(maxDrift < item.getWidth() / 2 ){
							maxDrift = item.getWidth() / 2;
						}
						Animation animation3		=	new RotateAnimation(0, 360*device, item.getWidth() / 2, item.getHeight() / 2);
						animation3.setDuration(dur);
						
						Animation animation4		=	new RotateAnimation(0, 180*device, item.getWidth() / 2, item.getHeight() / 2);
						animation4.setDuration(dur);
				
						// With overlay_height 1920 and per 3.0, the star falls 640 px.
						int fallY			=	(int) (height/per);
						int driftX			=	0 - (int)(item.getWidth() / 2 ) +item.getWidth()*device;
						if(driftX > width - randomposition - item.getWidth() ){
							driftX = width - randomposition - item.getWidth();
						}
						if(driftX < 0 - randomposition + item.getWidth() ){
							driftX = 0 - randomposition + item.getWidth();
						}
						Animation animation		=	new TranslateAnimation(-item.getWidth()/2, driftX, 0, fallY);
						animation.setDuration(dur);
						animation.initialize(10, 10, 10, 10);
						
						AlphaAnimation animation5		=	new AlphaAnimation(0.8f, 0.0f);
						animation5.setDuration(durAlpha);
						
						//初始X轴缩放比例，结束X轴缩放比例；
						//初始Y轴缩放比例，结束Y轴缩放比例
						Animation animation2	=	new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f);
						animation2.setDuration(500);
						
						
						// The background spins a full turn and reuses the same translate, fade and
						// scale instances as the foreground set, so the two layers travel
						// together.
						if( mDrawable[1] != null){
							set2.addAnimation(animation3);
							set2.addAnimation(animation);
							set2.addAnimation(animation5);
							set2.addAnimation(animation2);
						}
						
						if("".equals(item.getDisplayName().trim())){
							set.addAnimation(animation4);
						}
						set.addAnimation(animation);
						set.addAnimation(animation5);
						set.addAnimation(animation2);
					
						if(!"".equals(item.getDisplayName().trim())){
							Drawable dddname		=	new TextDrawable(mDrawable[0], item.getDisplayName().trim(), item.getWidth(), item.getHeight());
							item.setDrawable(new AnimatedDrawable(dddname, set));
						}else{
							item.setDrawable(new AnimatedDrawable(mDrawable[0], set));
						}
						item.setX(randomposition);
						item.setY(0);
						
						// The background is stored separately from the foreground. onDraw paints
						// it first.
						if( mDrawable[1] != null){
							item.setDrawable_bg(new AnimatedDrawable(mDrawable[1], set2));
						}
						
						set.setAnimationListener(new AnimationListener() {
							public void onAnimationStart(Animation animation) {
								
							}
							
							public void onAnimationRepeat(Animation animation) {
								
							}
							
							public void onAnimationEnd(Animation animation) {
								item.setDrawable(null);
								item.setDrawable_bg(null);
								item.setDrawable_text(null);
								items.remove(item);
							}
						});
	
						items.add(item);
					}
					
				}
			});
		}
	}
	
	/**
	 * Admission here depends on type only: typed stars always, type-0 stars while fewer than 120
	 * are live, with no signed-in-user check. The star falls half the layout height and drifts by
	 * a random amount instead of a clamped one.
	 */
	public void add(final StarPoint item, final long during, final boolean per){
		if(item.getType() > 0 || (item.getType() == 0 && items.size()<120)){//有类型的星星总是显示，普通星星受数量限制
			StarTaskQueue.add(new Runnable() {
				public void run() {	
					if(per){
						
					}
					
					Random random	=	new Random();
					int device		=	1;
					if(random.nextBoolean()){
						device		=	-1;
					}
					int width	=	layoutWidth;
					int height	=	layoutHeight;
					long dur	=	during;
					// The fade lasts two thirds of the fall, dividing before multiplying: 3000 ms
					// gives 2000, and 1000 ms gives 666.
					long durAlpha	=	dur/3 * 2;
					// Named stars fall 1000 ms longer and fade over three quarters of that: 3000
					// ms becomes 4000 ms with a 3000 ms fade.
					if(!"".equals(item.getDisplayName().trim())){
						dur = dur + 1000;
						durAlpha = dur/4 * 3;
					}
					Interpolator interpolator	=	new LinearInterpolator();
					AnimationSet set			=	new AnimationSet(true);
					set.setInterpolator(interpolator);
					set.setRepeatCount(0);
					
					AnimationSet set2			=	new AnimationSet(true);
					set2.setInterpolator(interpolator);
					set2.setRepeatCount(0);
					
					Drawable[] mDrawable		=	createDrawables(item.getType(), item.getWidth(), item.getHeight());
					
					if(mDrawable[0] != null){
						// Random start X. maxDrift starts from this value, so a star that starts
						// further right can drift further left.
						int randomposition			=	random.nextInt(width);
						int maxDrift						=	randomposition;
						// Gives maxDrift a floor of half the item width, so the nextInt bound below is
						// positive for items at least 2 px wide.
						if(maxDrift < item.getWidth() / 2 ){
							maxDrift = item.getWidth() / 2;
						}
						Animation animation3		=	new RotateAnimation(0, 360*device, item.getWidth() / 2, item.getHeight() / 2);
						animation3.setDuration(dur);
						
						Animation animation4		=	new RotateAnimation(0, 180*device, item.getWidth() / 2, item.getHeight() / 2);
						animation4.setDuration(dur);
				
						// Falls half the layout height, for example 960 px on a 1920 px layout.
						int fallY			=	(int) (height/2);
						// The star always drifts left, by up to maxDrift pixels.
						int driftX			=	0 - random.nextInt(maxDrift);
						Animation animation		=	new TranslateAnimation(-item.getWidth()/2, driftX, 0, fallY);
						animation.setDuration(dur);
						animation.initialize(10, 10, 10, 10);
						
						AlphaAnimation animation5		=	new AlphaAnimation(0.8f, 0.0f);
						animation5.setDuration(durAlpha);
						
						//初始X轴缩放比例，结束X轴缩放比例；
						//初始Y轴缩放比例，结束Y轴缩放比例
						Animation animation2	=	new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f);
						animation2.setDuration(500);
						
						
						if( mDrawable[1] != null){
							set2.addAnimation(animation3);
							set2.addAnimation(animation);
							set2.addAnimation(animation5);
							set2.addAnimation(animation2);
						}
						
						if("".equals(item.getDisplayName().trim())){
							set.addAnimation(animation4);
						}
						set.addAnimation(animation);
						set.addAnimation(animation5);
						set.addAnimation(animation2);
						
					
						if(!"".equals(item.getDisplayName().trim())){
							Drawable dddname		=	new TextDrawable(mDrawable[0], item.getDisplayName().trim(), item.getWidth(), item.getHeight());
							item.setDrawable(new AnimatedDrawable(dddname, set));
						}else{
							item.setDrawable(new AnimatedDrawable(mDrawable[0], set));
						}
						item.setX(randomposition);
						item.setY(0);
						
						if( mDrawable[1] != null){
							item.setDrawable_bg(new AnimatedDrawable(mDrawable[1], set2));
						}
						
						
						
						set.setAnimationListener(new AnimationListener() {
							public void onAnimationStart(Animation animation) {
								
							}
							
							public void onAnimationRepeat(Animation animation) {
								
							}
							
							public void onAnimationEnd(Animation animation) {
								item.setDrawable(null);
								item.setDrawable_bg(null);
								item.setDrawable_text(null);
								items.remove(item);
							}
						});
	
						items.add(item);
					}
					
				}
			});
		}
	}
	/**
	 * 和全局显示 实现的不一样
	 * 限制高度，和是否是为当前用户
	 */
	public void add2(final Context context, final StarPoint item, final long during, final boolean per){
		
		// Same rule as addPayStar, but plain stars are capped at 50 live instead of 120.
		if(!"".equals(item.getUserid().trim()) && item.getUserid().equals(CommonUtils.getAuthUid(context)) || item.getType() > 0 || (item.getType() == 0 && items.size()<50)){//当前用户的星星和有类型的星星总是显示，普通星星受数量限制
			StarTaskQueue.add(new Runnable() {
				public void run() {	
					// percent scales the drift bound: 40% of the fall distance, or all of it when
					// per is true.
					float percent = 0.4f;
					if(per){
						percent = 1.0f;
					}
					
					Random random	=	new Random();
					int device		=	1;
					if(random.nextBoolean()){
						device		=	-1;
					}
					int width	=	layoutWidth;
					int height	=	layoutHeight;
					long dur	=	during;
					long durAlpha	=	dur;
					Interpolator interpolator	=	new LinearInterpolator();
					AnimationSet set			=	new AnimationSet(true);
					set.setInterpolator(interpolator);
					set.setRepeatCount(0);
					
					AnimationSet set2			=	new AnimationSet(true);
					set2.setInterpolator(interpolator);
					set2.setRepeatCount(0);
					// A type-1 star that has a colour becomes type 0. createDrawables then returns
					// the default image, and onDraw tints it with the colour using MULTIPLY.
					if(item.getType() == 1 && item.getColor() != -1 ){
						item.setType(0);
					}
					Drawable[] mDrawable		=	createDrawables(item.getType(), item.getWidth(), item.getHeight());
					
					if(mDrawable[0] != null){
						
						Animation animation3	=	new RotateAnimation(0, 360*device, item.getWidth() / 2, item.getHeight() / 2);		
						animation3.setDuration(dur);
						
						Animation animation4	=	new RotateAnimation(0, 180*device, item.getWidth() / 2, item.getHeight() / 2);
						animation4.setDuration(dur);
				
						int fallY			=	(int) (height/2);
						// The drift is at most fallY*percent minus half the item width, and that
						// bound must be positive. For example, height 1920 gives fallY 960, which
						// becomes 384 at 40%; minus 30 for a 60 px item gives 354.
						int driftX			=	0 - random.nextInt((int)(fallY*percent) - (int)(item.getWidth() / 2 ));
						Animation animation		=	new TranslateAnimation(-item.getWidth()/2, driftX, 0, fallY);
						animation.setDuration(dur);
						animation.initialize(10, 10, 10, 10);
						
						AlphaAnimation animation5		=	new AlphaAnimation(0.8f, 0.0f);
						animation5.setDuration(durAlpha);
						
						//初始X轴缩放比例，结束X轴缩放比例；
						//初始Y轴缩放比例，结束Y轴缩放比例
						Animation animation2	=	new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f);
						animation2.setDuration(500);
						
						
						if( mDrawable[1] != null){
							set2.addAnimation(animation3);
							set2.addAnimation(animation);
							set2.addAnimation(animation5);
							set2.addAnimation(animation2);
						}
						
						if("".equals(item.getDisplayName().trim())){
							set.addAnimation(animation4);
						}
						set.addAnimation(animation);
						set.addAnimation(animation5);
						set.addAnimation(animation2);
						
					
						if(!"".equals(item.getDisplayName().trim())){
							Drawable dddname		=	new TextDrawable(mDrawable[0], item.getDisplayName().trim(), item.getWidth(), item.getHeight());
							item.setDrawable(new AnimatedDrawable(dddname, set));
						}else{
							item.setDrawable(new AnimatedDrawable(mDrawable[0], set));
						}
						// Keeps the caller's X and Y, only shifting X left by half the width so
						// the star is centred on the given X. Y is not reset to the top.
						item.setX(item.getX() - item.getWidth()/2);
						
						if( mDrawable[1] != null){
							item.setDrawable_bg(new AnimatedDrawable(mDrawable[1], set2));
						}
						
						
						
						set.setAnimationListener(new AnimationListener() {
							public void onAnimationStart(Animation animation) {
								
							}
							
							public void onAnimationRepeat(Animation animation) {
								
							}
							
							public void onAnimationEnd(Animation animation) {
								item.setDrawable(null);
								item.setDrawable_bg(null);
								item.setDrawable_text(null);
								items.remove(item);
							}
						});
	
						items.add(item);
					}
					
				}
			});
		}
	}
	/**
	 * 和全局显示 实现的不一样
	 * 限制高度，和是否是为当前用户
	 */
	public void add2(final Context context, final StarPoint item, final long during, final boolean per, final String imgpath){
		
		// Same admission check as the other add2, including the cap of 50 plain stars.
		if(!"".equals(item.getUserid().trim()) && item.getUserid().equals(CommonUtils.getAuthUid(context)) || item.getType() > 0 || (item.getType() == 0 && items.size()<50)){//当前用户的星星和有类型的星星总是显示，普通星星受数量限制
			StarTaskQueue.add(new Runnable() {
				public void run() {	
					float percent = 0.4f;
					if(per){
						percent = 1.0f;
					}
					
					Random random	=	new Random();
					int device		=	1;
					if(random.nextBoolean()){
						device		=	-1;
					}
					int width	=	layoutWidth;
					int height	=	layoutHeight;
					long dur	=	during;
					long durAlpha	=	dur;
					Interpolator interpolator	=	new LinearInterpolator();
					AnimationSet set			=	new AnimationSet(true);
					set.setInterpolator(interpolator);
					set.setRepeatCount(0);
					
					AnimationSet set2			=	new AnimationSet(true);
					set2.setInterpolator(interpolator);
					set2.setRepeatCount(0);
					// This rewrite only changes the item's stored type. The image below comes from
					// imgpath, not from the type.
					if(item.getType() == 1 && item.getColor() != -1 ){
						item.setType(0);
					}
					// The image is decoded from the file and sized to the item. No background is
					// built here, so drawable_bg keeps whatever value the caller gave it.
					final Bitmap bitmap			= BitmapFactory.decodeFile(imgpath);
					final Drawable mDrawable	= new BitmapDrawable(getResources(), bitmap);
					if(mDrawable != null){
						mDrawable.setBounds(0, 0, item.getWidth(), item.getHeight());
						Animation animation3	=	new RotateAnimation(0, 360*device, item.getWidth() / 2, item.getHeight() / 2);		
						animation3.setDuration(dur);
						
						Animation animation4	=	new RotateAnimation(0, 180*device, item.getWidth() / 2, item.getHeight() / 2);
						animation4.setDuration(dur);
				
						int fallY			=	(int) (height/2);
						// With per true, the bound is the whole fallY minus half the width: 960 -
						// 30 = 930 for a 1920 px height and a 60 px star.
						int driftX			=	0 - random.nextInt((int)(fallY*percent) - (int)(item.getWidth() / 2 ));
						Animation animation		=	new TranslateAnimation(-item.getWidth()/2, driftX, 0, fallY);
						animation.setDuration(dur);
						animation.initialize(10, 10, 10, 10);
						
						AlphaAnimation animation5		=	new AlphaAnimation(0.8f, 0.0f);
						animation5.setDuration(durAlpha);
						
						//初始X轴缩放比例，结束X轴缩放比例；
						//初始Y轴缩放比例，结束Y轴缩放比例
						Animation animation2	=	new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f);
						animation2.setDuration(500);
						
						if("".equals(item.getDisplayName().trim())){
							set.addAnimation(animation4);
						}
						set.addAnimation(animation);
						set.addAnimation(animation5);
						set.addAnimation(animation2);
						
					
						if(!"".equals(item.getDisplayName().trim())){
							Drawable dddname		=	new TextDrawable(mDrawable, item.getDisplayName().trim(), item.getWidth(), item.getHeight());
							item.setDrawable(new AnimatedDrawable(dddname, set));
						}else{
							item.setDrawable(new AnimatedDrawable(mDrawable, set));
						}
						// Centres the star on the caller's X, as the other add2 does.
						item.setX(item.getX() - item.getWidth()/2);
						
						
						
						set.setAnimationListener(new AnimationListener() {
							public void onAnimationStart(Animation animation) {
								
							}
							
							public void onAnimationRepeat(Animation animation) {
								
							}
							
							// The listener is attached to the foreground set only. It also clears
							// drawable_bg, even though this method never sets it.
							public void onAnimationEnd(Animation animation) {
								item.setDrawable(null);
								item.setDrawable_bg(null);
								item.setDrawable_text(null);
								items.remove(item);
							}
						});
	
						items.add(item);
					}
					
				}
			});
		}
	}
	
	
	@Override
	protected void onDraw(Canvas canvas) {
		for(int i = 0 ; i < items.size() ; i++){
			StarPoint aniStar = items.get(i);
			// Null entries and stars whose drawable has already been cleared are skipped.
			if(aniStar == null){
				continue;
			}else{   
				Drawable dd = aniStar.getDrawable();
				
				if(dd != null){
					try {
						canvas.save();
						canvas.translate(aniStar.getX(), aniStar.getY());
						// The background is drawn first so the foreground lands on top of it.
						if(aniStar.getDrawable_bg() != null){
							aniStar.getDrawable_bg().draw(canvas);
						}
						// A colour of -1 means no tint. Any other colour is multiplied into the
						// foreground only, never the background.
						if(aniStar.getColor() != -1){
							dd.setColorFilter(aniStar.getColor(), PorterDuff.Mode.MULTIPLY);
						}						
						// An exception while drawing this star is swallowed, so the loop moves on
						// to the next star.
						dd.draw(canvas);
						canvas.restore();
					} catch (Exception e) {

					}

				}
			}
		}
		
		// Asks for another frame at the end of every draw, so onDraw keeps running continuously,
		// even while items is empty.
		invalidate();
	}
	
	ArrayList<Drawable[]> drawableCache = new ArrayList<Drawable[]>();
	private Drawable getDrawabless(){
		return null;
	}
	

	
	
	/**
	 * Maps a star type to a two-element array of bundled drawables, each bounded from 0,0 to
	 * width,height. Type 3 is the only one with a background in element 1. Type 0, negative types
	 * and any unlisted value fall through to the default image. The drawables are fetched from
	 * resources on every call; nothing is cached here.
	 */
	private Drawable[] createDrawables(int type, int width, int height) {
		Drawable[] drawables;
		if(type == 1){
			Drawable snow_flake = context.getResources().getDrawable(R.drawable.plupstar___star11);
			snow_flake.setBounds(0, 0, width, height);
			drawables =  new Drawable[]{snow_flake, null};
		}else if(type == 2){
			Drawable snow_flake = context.getResources().getDrawable(R.drawable.plupstar___star21);
			snow_flake.setBounds(0, 0, width, height);
			drawables =  new Drawable[]{snow_flake, null};
		}else if(type == 3){
			Drawable snow_flake = context.getResources().getDrawable(R.drawable.plupstar___star01);
			snow_flake.setBounds(0, 0, width, height);
			Drawable snow_bg = context.getResources().getDrawable(R.drawable.plupstar___star02);
			snow_bg.setBounds(0, 0, width, height);
			drawables =  new Drawable[]{snow_flake, snow_bg};
		}else if(type == 4){
			Drawable snow_flake = context.getResources().getDrawable(R.drawable.plupstar___star31);
			snow_flake.setBounds(0, 0, width, height);
			drawables =  new Drawable[]{snow_flake, null};
		}else if(type == 5){
			Drawable snow_flake = context.getResources().getDrawable(R.drawable.plupstar___star41);
			// Type 5 keeps the image's own pixel size, so its drawn size ignores the item's width
			// and height.
			snow_flake.setBounds(0, 0, snow_flake.getIntrinsicWidth(), snow_flake.getIntrinsicHeight());
			drawables =  new Drawable[]{snow_flake, null};
		}else if(type == 6){
			Drawable snow_flake = context.getResources().getDrawable(R.drawable.plupstar___star61);
			snow_flake.setBounds(0, 0, width, height);
			drawables =  new Drawable[]{snow_flake, null};
		}else if(type == 7){
			Drawable snow_flake = context.getResources().getDrawable(R.drawable.plupstar___star71);
			snow_flake.setBounds(0, 0, width, height);
			drawables =  new Drawable[]{snow_flake, null};
		}else if(type == 100){
			Drawable snow_flake = context.getResources().getDrawable(R.drawable.plupstar___star_default_pay);
			snow_flake.setBounds(0, 0, width, height);
			drawables =  new Drawable[]{snow_flake, null};
			
		}else if(type == 101){
			Drawable snow_flake = context.getResources().getDrawable(R.drawable.star_test6);
			snow_flake.setBounds(0, 0, width, height);
			drawables =  new Drawable[]{snow_flake, null};
		}else if(type == 102){
			Drawable snow_flake = context.getResources().getDrawable(R.drawable.star_test7);
			snow_flake.setBounds(0, 0, width, height);
			drawables =  new Drawable[]{snow_flake, null};
		}else if(type == 103){
			Drawable snow_flake = context.getResources().getDrawable(R.drawable.star_test8);
			snow_flake.setBounds(0, 0, width, height);
			drawables =  new Drawable[]{snow_flake, null};
		}else{
			Drawable snow_flake = context.getResources().getDrawable(R.drawable.plupstar___star_default);
			snow_flake.setBounds(0, 0, width, height);
			drawables =  new Drawable[]{snow_flake, null};
		}
		return drawables;
		
	}
	

}
