// Stand-in for the Kakao SDK Session: open() fails (onSessionClosed with a KakaoException) unless a test has set an account's access token.
package com.kakao;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.kakao.exception.KakaoException;

public class Session {

    /** The app's cached session data; clearAll() closes the current session. */
    public static class AppCache {
        public void clearAll() {
            synchronized (Session.class) {
                if (current != null) current.accessToken = null;
            }
        }
    }

    private static final AppCache appCache = new AppCache();
    private static volatile String testAccessToken;
    private static Session current;

    private final SessionCallback callback;
    private String accessToken;

    private Session(SessionCallback callback) {
        this.callback = callback;
    }

    /** Test hook: the access token of the Kakao account sessions open with (null: none, opening fails). */
    public static void setTestAccount(String accessToken) {
        testAccessToken = accessToken;
    }

    public static AppCache getAppCache() {
        return appCache;
    }

    public static synchronized void initializeSession(Context context, SessionCallback callback) {
        current = new Session(callback);
    }

    public static synchronized Session getCurrentSession() {
        if (current == null) current = new Session(null);
        return current;
    }

    /** Answers the session callback on the main looper. */
    public void open() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String token = testAccessToken;
                synchronized (Session.class) {
                    accessToken = token;
                }
                if (callback == null) return;
                if (token != null) callback.onSessionOpened();
                else callback.onSessionClosed(new KakaoException("No Kakao account is available"));
            }
        });
    }

    public String getAccessToken() {
        synchronized (Session.class) {
            return accessToken;
        }
    }
}
