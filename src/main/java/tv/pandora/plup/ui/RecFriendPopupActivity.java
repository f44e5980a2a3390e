/*
 * Shows the recommended friend list as a bottom sheet. onCreate slides the card up over a fading
 * background and places a RecFriendFragment into main_frame. The select-all row toggles its own
 * label and icon through setAllCheck and forwards the same state to the fragment. The confirm
 * button calls the fragment's addFriendFirebase. Back press plays finishAnimation, which slides
 * the card down and finishes the activity when it ends.
 */
package tv.pandora.plup.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import tv.pandora.plup.PlupApplication;
import tv.pandora.plup.R;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.ui.chat.RecFriendFragment;

public class RecFriendPopupActivity extends ActionBarActivity implements View.OnClickListener {
    
    private View background;
    private View rootLayout;
    private ImageView allCheckIcon;
    private TextView allCheckText;
    /**
     * Created in onCreate and kept here so the click handlers can call the fragment directly
     * instead of looking it up by tag.
     */
    private RecFriendFragment friendFragment;

    private View allCheckLayout;
    
    @Override
    @SuppressLint("NewApi")
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        getSupportActionBar().hide();
        setContentView( R.layout.rec_frined_popup_ui );
        ((PlupApplication)getApplication()).sendTracker(getClass().getSimpleName());
        
        background = findViewById( R.id.view_background );
        background.setOnClickListener( this );
        background.setVisibility( View.INVISIBLE );
        
        rootLayout = findViewById( R.id.layout_root );
        // Both views are hidden and then shown again right away, before the entry animation
        // begins.
        rootLayout.setVisibility( View.INVISIBLE );
        
        rootLayout.setVisibility( View.VISIBLE );
        background.setVisibility( View.VISIBLE );
        
        allCheckIcon = (ImageView)findViewById( R.id.iv_all_check );
        allCheckLayout = findViewById( R.id.lay_all_check );
        allCheckText = (TextView)findViewById( R.id.tv_all_check );
        allCheckLayout.setOnClickListener(this);
        findViewById( R.id.btn_ok ).setOnClickListener(this);
        
        // The card rises from a screen-height offset to 0 while the background alpha goes from 0.1
        // to 1; both run for 500 ms in one AnimatorSet.
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat( rootLayout, "translationY", CommonUtils.getScreenHeight( this ), 0f );
        fadeOut.setDuration( 500 );
        ObjectAnimator fadeIn = ObjectAnimator.ofFloat( background, "alpha", 0.1f, 1f );
        fadeIn.setDuration( 500 );
        AnimatorSet mAnimationSet = new AnimatorSet();
        mAnimationSet.play( fadeIn ).with( fadeOut );
        mAnimationSet.start();
        
        FragmentManager fragmentManager = getSupportFragmentManager();
        friendFragment = RecFriendFragment.newInstance( 0 );
        // commitAllowingStateLoss does not throw if the activity state has already been saved, but
        // the transaction can then be lost when that state is restored.
        fragmentManager.beginTransaction().replace( R.id.main_frame, friendFragment, RecFriendFragment.class.getSimpleName() ).commitAllowingStateLoss();
    }
    
    @Override
    public void onClick( View v ) {
        switch( v.getId()) {
            case R.id.btn_ok:
                // Hands the add step to the fragment, then logs the confirm event.
                friendFragment.addFriendFirebase();
                ((PlupApplication)getApplication()).generateEvent("event", "click:confirm", "recommendFriendPopupView");
                break;
            case R.id.lay_all_check:
                // The label text holds the state. While the label reads all_check_true, a tap
                // selects everything and the label flips to all_check_false. The event value
                // logged is 1 for selecting all and 0 for clearing.
                if( allCheckText.getText().equals( getString( R.string.all_check_true ) ) ) {
                    setAllCheck( true );
                    friendFragment.setAllCheck( true );
                    ((PlupApplication)getApplication()).generateEvent("event", "click:allCheck", "recommendFriendPopupView", 1L);
                }
                else {
                    setAllCheck( false );
                    friendFragment.setAllCheck( false );
                    ((PlupApplication)getApplication()).generateEvent("event", "click:allCheck", "recommendFriendPopupView", 0L);
                }
                break;
        }
    }
    
    @Override
    public void onBackPressed() {
        finishAnimation( false );
    }
    
    /**
     * Slides the card down one screen height and fades the background out over 300 ms. The
     * activity finishes only from the card animation's end callback, with no window transition.
     */
    public void finishAnimation( final boolean isStartLive ) {
        TranslateAnimation ani = new TranslateAnimation( 0, 0, 0, CommonUtils.getScreenHeight( this ) );
        ani.setDuration( 300 );
        ani.setAnimationListener( new Animation.AnimationListener() {
            
            @Override
            public void onAnimationStart( Animation animation ) {
            }
            
            @Override
            public void onAnimationEnd( Animation animation ) {
                
                rootLayout.setVisibility( View.GONE );
                background.setVisibility( View.GONE );
                finish();
                overridePendingTransition( 0, 0 );
            }
            
            @Override
            public void onAnimationRepeat( Animation animation ) {
            }
        } );
        // clearAnimation stops any animation still running, and VISIBLE keeps the card drawn while
        // the exit animation moves it off-screen.
        rootLayout.clearAnimation();
        rootLayout.setVisibility( View.VISIBLE );
        rootLayout.setAnimation( ani );
        
        AlphaAnimation ani2 = new AlphaAnimation( 1f, 0f );
        ani2.setDuration( 300 );
        background.clearAnimation();
        background.setVisibility( View.VISIBLE );
        background.setAnimation( ani2 );
        
        ani.start();
        ani2.start();
    }
    
    /**
     * Updates only this row's label and icon, not the fragment. True shows the all_check_false
     * label with the on icon, and false shows all_check_true with the off icon; onClick reads that
     * label to choose the next state.
     */
    public void setAllCheck(boolean allChecked) {
        if(allChecked) {
            allCheckText.setText(getString( R.string.all_check_false ));
            allCheckIcon.setImageResource( R.drawable.btn_invite_friends);
        }else {
            allCheckText.setText(getString( R.string.all_check_true ));
            allCheckIcon.setImageResource( R.drawable.btn_invite_friends_off);
        }  
    }
}
