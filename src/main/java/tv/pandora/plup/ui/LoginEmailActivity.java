/*
 * Shows an email login panel that slides up over a fading background, checks the input and signs
 * in with Firebase email/password authentication. On success the auth data goes into
 * MainActivity.mAuthData and the activity finishes with RESULT_OK. When sign-in fails with code
 * -17, the handler creates an account from the same fields and logs in again. Other failures show
 * a toast and leave the panel open. Back and background taps slide the panel out and finish
 * without setting a result.
 */
package tv.pandora.plup.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.firebase.client.AuthData;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.kakao.Session;

import java.util.Map;

import tv.pandora.plup.PlupApplication;
import tv.pandora.plup.PlupConfig;
import tv.pandora.plup.R;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.common.ContextUtil;
import tv.pandora.plup.swipeback.SwipeBackLayout;

/**
 * Handles its own clicks in onClick, dispatching on the view id.
 */
public class LoginEmailActivity extends ActionBarActivity implements View.OnClickListener {
    private View rootView;

    private View backgroundView;
    private LinearLayout rootLayout;

    private EditText emailEdit;
    private EditText passwordEdit;

    /**
     * Created in onCreate from PlupConfig.FIREBASE_AUTH_URL and used both for sign-in and for
     * account creation.
     */
    private Firebase firebase;
    /**
     * Not cancelable, so it can't be dismissed while a request runs; the auth callbacks hide it.
     */
    private ProgressDialog progressDialog;

    private SwipeBackLayout swipeBackLayout;
    
    @SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        getSupportActionBar().hide();        
        setContentView(R.layout.login_email_popup_ui);
		((PlupApplication) getApplication()).sendTracker(getClass().getSimpleName());
		
        rootView = findViewById(R.id.root);
		swipeBackLayout = (SwipeBackLayout) findViewById(R.id.lay_swipeback);
        backgroundView = findViewById(R.id.view_background);
        backgroundView.setOnClickListener(this);
        backgroundView.setVisibility(View.INVISIBLE);

        rootLayout = (LinearLayout) findViewById(R.id.layout_root);
        rootLayout.setVisibility(View.INVISIBLE);

        rootLayout.setVisibility(View.VISIBLE);
        backgroundView.setVisibility(View.VISIBLE);

        emailEdit = (EditText) findViewById(R.id.et_email);
        passwordEdit = (EditText) findViewById(R.id.et_pwd);

        findViewById(R.id.tv_login_start).setOnClickListener(this);

        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(R.string.progress_intro_title);
        progressDialog.setMessage(getString(R.string.progress_intro_desc));
        progressDialog.setCancelable(false);
        
        // The panel slides from one screen height below up to its place while the background fades
        // from 0.1 to 1, both over 500 ms.
        ObjectAnimator translateAnim = ObjectAnimator.ofFloat(rootLayout, "translationY", CommonUtils.getScreenHeight(this), 0);
        translateAnim.setDuration(500);
        
        ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(backgroundView, "alpha", 0.1f, 1.0f);
        alphaAnim.setDuration(500);
        
        AnimatorSet animationSet = new AnimatorSet();
        animationSet.addListener(new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator arg0) { }
			
			@Override
			public void onAnimationRepeat(Animator arg0) { }
			
			@Override
			public void onAnimationEnd(Animator arg0) {
				// Opens the keyboard on the email field only after the entry animation, so it does
				// not appear over a panel still moving.
				ContextUtil.setKeyboardVisible(LoginEmailActivity.this, (EditText) findViewById(R.id.et_email), true);
			}
			
			@Override
			public void onAnimationCancel(Animator arg0) { }
		});
        animationSet.play(alphaAnim).with(translateAnim);
        animationSet.start();

        firebase = new Firebase(PlupConfig.FIREBASE_AUTH_URL);
    }

    @Override
    public void onClick(View view) {
        // A tap on the background or on layout_finish closes the panel without a result.
        switch (view.getId()) {
            case R.id.view_background:
            case R.id.layout_finish:
                hideLoginPanel(false);
                break;
            case R.id.tv_login_start:
                // Checks run in order, and the first failure shows its toast and stops: empty
                // email, empty password, bad email format, then a password shorter than 4
                // characters ("abc" is rejected, "abcd" passes). Both values are trimmed, so
                // spaces around the password are dropped.
                String id = emailEdit.getText().toString().trim();
                String pwd = passwordEdit.getText().toString().trim();
                
                if (TextUtils.isEmpty(id)) {
                	Toast.makeText(this, R.string.intro_need_email, Toast.LENGTH_SHORT).show();
                	break;
                }
                
                if (TextUtils.isEmpty(pwd)) {
                	Toast.makeText(this, R.string.intro_need_password, Toast.LENGTH_SHORT).show();
                	break;
                }
                
	            if(! CommonUtils.StringFormatEmailCheck(id)){
	                Toast.makeText(this, R.string.login_email_format_fail, Toast.LENGTH_SHORT).show();
	                break;
	            }
	            
	            if(pwd.length() < 4){
	            	Toast.makeText(this, R.string.login_passwd_length, Toast.LENGTH_SHORT).show();
	            	break;
	            }
	            
	            // The keyboard is hidden from both fields before the progress dialog appears.
	            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	            imm.hideSoftInputFromWindow(emailEdit.getWindowToken(), 0);
	            imm.hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);
	            
                loginWithEmail(id, pwd);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back does not call super; it runs the closing animation, which finishes the activity
        // when the animation ends.
        hideLoginPanel(false);
    }

    /**
     * Slides the panel down by the screen height and fades the background out over 300 ms.
     * finish() waits for the slide to end, and the zero transition stops a second exit animation
     * from playing over this one.
     */
    private void hideLoginPanel(final boolean isStartLive) {
        TranslateAnimation translate = new TranslateAnimation(0, 0, 0, CommonUtils.getScreenHeight(this));
        translate.setDuration(300);
        translate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                rootLayout.setVisibility(View.GONE);
                backgroundView.setVisibility(View.GONE);

                finish();
                overridePendingTransition(0, 0);
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }
        });
        // Any running animation is cleared first so a repeated close starts over; the views are
        // made visible so the animation is drawn.
        rootLayout.clearAnimation();
        rootLayout.setVisibility(View.VISIBLE);
        rootLayout.setAnimation(translate);

        AlphaAnimation alpha = new AlphaAnimation(1, 0);
        alpha.setDuration(300);
        backgroundView.clearAnimation();
        backgroundView.setVisibility(View.VISIBLE);
        backgroundView.setAnimation(alpha);

        translate.start();
        alpha.start();
        
        ContextUtil.hideKeyboard(this);
    }
    
    /**
     * Shows the progress dialog and starts the asynchronous sign-in; the result arrives in
     * EmailAuthHandler.
     */
    private void loginWithEmail(String id, String pwd) {
        progressDialog.show();
        
        firebase.authWithPassword(id, pwd, new EmailAuthHandler("password"));
    }

    /**
     * Receives Firebase sign-in results. provider names the login type the handler was built for;
     * on failure, only "kakaotalk" also clears the Kakao session cache.
     */
    private class EmailAuthHandler implements Firebase.AuthResultHandler {
        private final String provider;

        public EmailAuthHandler(String provider) {
            this.provider = provider;
        }

        @Override
        public void onAuthenticated(AuthData authData) {
            progressDialog.hide();
            
            // Stores the auth data in a static field of MainActivity for other screens to read,
            // then returns RESULT_OK to the caller.
            MainActivity.mAuthData = authData;
            setResult(RESULT_OK);
            finish();
        }

        @Override
        public void onAuthenticationError(FirebaseError firebaseError) {
            if (firebaseError.getCode() == -17) {
                //아이디가 없는 경우 생성
            	final String id = emailEdit.getText().toString().trim();
            	final String pwd = passwordEdit.getText().toString().trim();
            	
                firebase.createUser(id, pwd, new Firebase.ValueResultHandler<Map<String, Object>>() {
                    @Override
                    public void onError(FirebaseError arg0) {
                        progressDialog.hide();
                        Toast.makeText(LoginEmailActivity.this, R.string.intro_login_fail_desc, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onSuccess(Map<String, Object> arg0) {
                    	// Once the account exists the login runs again; loginWithEmail shows the
                    	// already visible dialog, and this same handler gets the second result.
                    	String id = emailEdit.getText().toString().trim();
                    	String pwd = passwordEdit.getText().toString().trim();
                    	
                    	loginWithEmail(id, pwd);
                    }
                });
            } else {
                // Any other error ends the attempt; the panel stays open so the user can correct
                // the input.
                progressDialog.hide();
                Toast.makeText(LoginEmailActivity.this, R.string.intro_login_fail_desc, Toast.LENGTH_LONG).show();
                
                if ("kakaotalk".equals(provider)) {
                    Session.getAppCache().clearAll();
                }
            }
        }
    }
}
