// Stand-in for Facebook Login's LoginManager: login fails with a FacebookException unless a test has set an account's access token.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;

public class LoginManager {

    private static final LoginManager instance = new LoginManager();
    private static volatile String testAccessToken;

    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return instance;
    }

    /** Test hook: the access token of the Facebook account logins succeed with (null: none, logins fail). */
    public static void setTestAccount(String accessToken) {
        testAccessToken = accessToken;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /** Answers the registered callback on the main looper. */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final FacebookCallback<LoginResult> cb = callback;
        final String token = testAccessToken;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (cb == null) return;
                if (token != null) cb.onSuccess(new LoginResult(new AccessToken(token)));
                else cb.onError(new FacebookException("No Facebook account is available"));
            }
        });
    }

    /** The stand-in keeps no session, so there is nothing to drop. */
    public void logOut() {
    }
}
