package tv.pandora.plup.common;

import android.util.Log;

/**
 * App-wide logger: errors go to the error log with their stack trace, debug lines to the debug
 * log. A null throwable or message is logged as such rather than thrown.
 */
public enum ErrorLogger {
    INSTANCE;

    public void error(String tag, Throwable e) {
        Log.e(tag, e == null ? "null" : String.valueOf(e.getMessage()), e);
    }

    public void debug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }
}
