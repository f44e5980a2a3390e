/*
 * Shows a rating prompt as a bottom sheet over a dimmed background. onCreate slides the content up
 * from below the screen while fading the background in. Every dismissal path plays the reverse
 * animation through animateOut, which finishes the activity when it ends. The store button saves a
 * preference value, logs an analytics event and opens the app's store page. A SwipeBackLayout
 * wraps the content, and setInterceptTouchEvent lets a child stop it from claiming touches.
 */
package tv.pandora.plup.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import tv.pandora.plup.PlupApplication;
import tv.pandora.plup.PlupConfig;
import tv.pandora.plup.R;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.swipeback.SwipeBackLayout;

public class ReViewPageActivity extends ActionBarActivity implements View.OnClickListener{
    private View background;
    private SwipeBackLayout swipeBackLayout;
    private LinearLayout contentLayout;
    
    @Override
    @SuppressLint("NewApi")
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        getSupportActionBar().hide();
        setContentView( R.layout.review_popup_ui );
        ((PlupApplication)getApplication()).sendTracker(getClass().getSimpleName());
        
        swipeBackLayout = (SwipeBackLayout)findViewById(R.id.lay_swipeback);
        // Both swipe callbacks only call closePopup, which logs an event and does not itself close
        // the screen.
        swipeBackLayout.setOnOutCallback(new SwipeBackLayout.OnOutCallback() {
            
            @Override
            public void OutTouch() {
                closePopup();
            }
        });
        swipeBackLayout.setOnSwipeBackListener(new SwipeBackLayout.OnSwipeBackListener() {
            
            @Override
            public void onViewPositionChanged( float fractionAnchor, float fractionScreen ) {
            }
            
            @Override
            public void onFinish() {
                closePopup();
            }
        });
        
        background = findViewById( R.id.view_background );
        background.setOnClickListener( this );
        // Both views start INVISIBLE and are made VISIBLE just below, right before the entry
        // animation starts.
        background.setVisibility( View.INVISIBLE );
        
        contentLayout = (LinearLayout)findViewById( R.id.layout_root );
        contentLayout.setVisibility( View.INVISIBLE );
        
        contentLayout.setVisibility( View.VISIBLE );
        background.setVisibility( View.VISIBLE );
        // translationY runs from the full screen height to 0 over 500 ms. On a 1920 px screen, the
        // content starts 1920 px down, just below the bottom edge, and rises into place.
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat( contentLayout, "translationY", CommonUtils.getScreenHeight( this ), 0f );
        fadeOut.setDuration( 500 );
        // Background alpha starts at 0.1 rather than 0 and reaches full opacity in step with the
        // slide, because both animators play together in one AnimatorSet.
        ObjectAnimator fadeIn = ObjectAnimator.ofFloat( background, "alpha", 0.1f, 1f );
        fadeIn.setDuration( 500 );
        AnimatorSet mAnimationSet = new AnimatorSet();
        mAnimationSet.play( fadeIn ).with( fadeOut );
        mAnimationSet.start();
        
        findViewById( R.id.btn_ok2 ).setOnClickListener(this);
        findViewById( R.id.btn_ok ).setOnClickListener(this);
    }
    
    /**
     * Only records the close event; callers that need the screen gone also call animateOut.
     */
    private void closePopup() {
        ((PlupApplication)getApplication()).generateEvent("event", "click:close", "reViewPopupView");
    }
    
    @Override
    public void onClick( View v ) {
        switch( v.getId()) {
            case R.id.view_background:
            // A background tap and the second button share one path: log the close event, then
            // play the exit animation.
            case R.id.btn_ok2:
                closePopup();
                animateOut( false );
                break;
            case R.id.btn_ok:
                // Saves the value 15 through setReViewGo, then starts the exit animation before
                // the store intent, so the store page opens while the popup is sliding away.
                PlupConfig.PlupPreferences.setReViewGo(this, 15L);
                animateOut( false );
                ((PlupApplication)getApplication()).generateEvent("event", "click:store", "reViewPopupView");
                Intent i = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=tv.pandora.plup"));
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    // No app on this device can open the store link.
                }
                break;
                
        }
    }
    
    @Override
    public void onBackPressed() {
        closePopup();
        animateOut( false );
    }
    
    /**
     * Slides the content down by one screen height and fades the background from 1 to 0, both over
     * 300 ms. The activity finishes only from the content animation's end callback, with the
     * window transition disabled.
     */
    private void animateOut( final boolean isStartLive ) {
        TranslateAnimation ani = new TranslateAnimation( 0, 0, 0, CommonUtils.getScreenHeight( this ) );
        ani.setDuration( 300 );
        ani.setAnimationListener( new Animation.AnimationListener() {
            
            @Override
            public void onAnimationStart( Animation animation ) {
            }
            
            @Override
            public void onAnimationEnd( Animation animation ) {
                
                contentLayout.setVisibility( View.GONE );
                background.setVisibility( View.GONE );
                finish();
                overridePendingTransition( 0, 0 );
            }
            
            @Override
            public void onAnimationRepeat( Animation animation ) {
            }
        } );
        // clearAnimation drops any running animation, and VISIBLE makes sure the view is drawn
        // while it moves out; both start calls below begin the two animations together.
        contentLayout.clearAnimation();
        contentLayout.setVisibility( View.VISIBLE );
        contentLayout.setAnimation( ani );
        
        AlphaAnimation ani2 = new AlphaAnimation( 1f, 0f );
        ani2.setDuration( 300 );
        background.clearAnimation();
        background.setVisibility( View.VISIBLE );
        background.setAnimation( ani2 );
        
        ani.start();
        ani2.start();
    }
    
    /**
     * Passing true asks the swipe layout and its ancestors not to intercept touches, so a child
     * keeps a gesture the layout would otherwise treat as a swipe. Before onCreate has set the
     * layout, the call does nothing.
     */
    public void setInterceptTouchEvent( boolean value ) {
        if(swipeBackLayout!=null) {
            swipeBackLayout.requestDisallowInterceptTouchEvent( value );
        }
    }
}
