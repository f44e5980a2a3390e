package tv.pandora.plup.ui;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.firebase.client.AuthData;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.kakao.Session;
import com.kakao.SessionCallback;
import com.kakao.exception.KakaoException;

import java.util.Arrays;

import tv.pandora.plup.PlupApplication;
import tv.pandora.plup.PlupConfig;
import tv.pandora.plup.PlupConfig.PlupPreferences;
import tv.pandora.plup.R;

/**
 * The launcher and the sign-in screen. A user whose uid is stored (sign-out clears it) goes
 * straight on; otherwise the user signs in with e-mail (LoginEmailActivity), Facebook or
 * KakaoTalk. The signed-in account is kept in MainActivity.mAuthData and its uid and provider in
 * the preferences. Opened from MainActivity for a result, it answers RESULT_OK once signed in and
 * RESULT_CANCELED when left with back; otherwise (launcher, sign-out in the settings) it starts
 * MainActivity.
 */
public class IntroActivity extends ActionBarActivity implements View.OnClickListener {

    private static final int REQUEST_LOGIN_EMAIL = 2101;

    private Firebase firebase;
    private ProgressDialog progressDialog;
    private CallbackManager callbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        ((PlupApplication) getApplication()).sendTracker(getClass().getSimpleName());

        // Must exist before isSignedIn, which reads its session.
        firebase = new Firebase(PlupConfig.FIREBASE_AUTH_URL);
        // A signed-in user never gets the layout, so progressDialog stays null. That is why
        // onDestroy and loginFailed check it.
        if (isSignedIn()) {
            enterApp();
            return;
        }

        setContentView(R.layout.intro_ui);
        findViewById(R.id.tv_login_email).setOnClickListener(this);
        findViewById(R.id.tv_login_facebook).setOnClickListener(this);
        findViewById(R.id.tv_login_kakao).setOnClickListener(this);

        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(R.string.progress_intro_title);
        progressDialog.setMessage(getString(R.string.progress_intro_desc));
        progressDialog.setCancelable(false);
    }

    /**
     * The stored uid decides. The database session is taken over when it belongs to that uid and
     * dropped when no uid is stored, as after a sign-out.
     */
    private boolean isSignedIn() {
        String uid = PlupPreferences.getLoginUid(this);
        // A stored uid counts as signed in even without a matching session; mAuthData is then left
        // as it is.
        AuthData auth = firebase.getAuth();
        if (TextUtils.isEmpty(uid)) {
            if (auth != null) {
                firebase.unauth();
            }
            return false;
        }
        // A session of a different uid is neither taken over nor dropped.
        if (auth != null && uid.equals(auth.getUid())) {
            MainActivity.mAuthData = auth;
        }
        return true;
    }

    private void onSignedIn(AuthData authData) {
        MainActivity.mAuthData = authData;
        // Written before enterApp, so the next launch passes isSignedIn.
        PlupPreferences.setLoginUid(this, authData.getUid());
        PlupPreferences.setLoginProvider(this, authData.getProvider());
        PlupPreferences.setLoginComplete(this, true);
        enterApp();
    }

    private boolean calledByMain() {
        // getCallingActivity is null unless this screen was started for a result.
        ComponentName caller = getCallingActivity();
        return caller != null && MainActivity.class.getName().equals(caller.getClassName());
    }

    private void enterApp() {
        if (calledByMain()) {
            setResult(RESULT_OK);
        } else {
            // From the launcher, or signed in again after a sign-out in the settings screen: the
            // main screen starts afresh for this user.
            startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
        finish();
    }

    /** Without a user nothing else can be used: back leaves the app (MainActivity exits on the cancel). */
    @Override
    public void onBackPressed() {
        if (calledByMain()) {
            // The default result, RESULT_CANCELED, goes back to MainActivity.
            super.onBackPressed();
        } else {
            finishAffinity();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_login_email:
                startActivityForResult(new Intent(this, LoginEmailActivity.class), REQUEST_LOGIN_EMAIL);
                overridePendingTransition(0, 0);
                break;
            case R.id.tv_login_facebook:
                loginFacebook();
                break;
            case R.id.tv_login_kakao:
                // The session is initialised on each tap with kakaoCallback as its listener.
                Session.initializeSession(this, kakaoCallback);
                Session.getCurrentSession().open();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // callbackManager exists only after a Facebook tap; a result it consumes is not checked as
        // an e-mail result.
        if (callbackManager != null && callbackManager.onActivityResult(requestCode, resultCode, data)) {
            return;
        }
        // LoginEmailActivity leaves the account in MainActivity.mAuthData.
        if (requestCode == REQUEST_LOGIN_EMAIL && resultCode == RESULT_OK && MainActivity.mAuthData != null) {
            onSignedIn(MainActivity.mAuthData);
        }
    }

    @Override
    protected void onDestroy() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    private void loginFacebook() {
        // A new manager on each tap, so the latest callback receives the result.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                // The dialog cannot be cancelled; it is hidden only by success or failure.
                progressDialog.show();
                firebase.authWithOAuthToken("facebook", result.getAccessToken().getToken(), new ProviderAuthHandler("facebook"));
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
                loginFailed("facebook");
            }
        });
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
    }

    private final SessionCallback kakaoCallback = new SessionCallback() {
        @Override
        public void onSessionOpened() {
            progressDialog.show();
            firebase.authWithOAuthToken("kakaotalk", Session.getCurrentSession().getAccessToken(), new ProviderAuthHandler("kakaotalk"));
        }

        @Override
        public void onSessionClosed(KakaoException exception) {
            // A close without an exception is not treated as a failed sign-in.
            if (exception != null) {
                loginFailed("kakaotalk");
            }
        }
    };

    /** The provider's session is dropped so the next try starts clean; the screen stays usable. */
    private void loginFailed(String provider) {
        if (progressDialog != null) {
            // hide keeps the dialog for the next try; onDestroy dismisses it.
            progressDialog.hide();
        }
        Toast.makeText(this, R.string.intro_login_fail_desc, Toast.LENGTH_LONG).show();
        if ("facebook".equals(provider)) {
            LoginManager.getInstance().logOut();
        } else if ("kakaotalk".equals(provider)) {
            Session.getAppCache().clearAll();
        }
    }

    private class ProviderAuthHandler implements Firebase.AuthResultHandler {
        private final String provider;

        ProviderAuthHandler(String provider) {
            this.provider = provider;
        }

        @Override
        public void onAuthenticated(AuthData authData) {
            // Hidden before onSignedIn, which finishes this screen.
            progressDialog.hide();
            onSignedIn(authData);
        }

        @Override
        public void onAuthenticationError(FirebaseError firebaseError) {
            loginFailed(provider);
        }
    }
}
