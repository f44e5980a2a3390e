package tv.pandora.plup;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.xbill.DNS.Lookup;
import org.xbill.DNS.SimpleResolver;

/**
 * The app's Application: sets up both image loaders and the name server, remembers the broadcast screen while one is
 * on air, and records screen views and events.
 */
public class PlupApplication extends Application {
    private static final String TAG = "PlupTracker";

    private Activity broadCastActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        initLibraries();
        // Runs after the image loaders are set up, and a failure there is only logged, so the app
        // still starts when the name server cannot be used.
        useDnsServer();
    }

    /** Points dnsjava's lookups (the upload server's CNAME) at PlupConfig's name server. */
    private void useDnsServer() {
        try {
            SimpleResolver resolver = new SimpleResolver(PlupConfig.DNS_SERVER);
            resolver.setPort(PlupConfig.DNS_PORT);
            // Process-wide: every later dnsjava Lookup without a resolver of its own goes through
            // this one.
            Lookup.setDefaultResolver(resolver);
        } catch (Exception e) {
            Log.e(TAG, "name server " + PlupConfig.DNS_SERVER, e);
        }
    }

    private void initLibraries() {
        // Both checks make a repeated call a no-op, which lets initializeApplication run it again
        // after onCreate.
        if (!Fresco.hasBeenInitialized())
            Fresco.initialize(this);
        if (!ImageLoader.getInstance().isInited())
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    /**
     * Called by the main screen once the user is signed in; makes sure every library is set up,
     * also when the process was started by something other than the launcher.
     */
    public void initializeApplication(Activity mainActivity) {
        initLibraries();
    }

    /**
     * Set by a broadcast screen when it goes on air, and to null when it ends.
     */
    public void setBroadCastActivity(Activity activity) {
        broadCastActivity = activity;
    }

    public Activity getBroadCastActivity() {
        return broadCastActivity;
    }

    public boolean isBroadcasting() {
        // A screen that is already finishing no longer counts, even before it has set this back to
        // null.
        return broadCastActivity != null && !broadCastActivity.isFinishing();
    }

    /**
     * Records that a screen was shown.
     */
    public void sendTracker(String screenName) {
        // The tracking methods here only write to the log.
        Log.i(TAG, "screen " + screenName);
    }

    /**
     * Records the campaign link the app was opened from.
     */
    public void sendReferrer(String screenName, String campaignUrl) {
        Log.i(TAG, "referrer " + screenName + " " + campaignUrl);
    }

    public void generateEvent(String category, String action, String label) {
        Log.i(TAG, "event " + category + " " + action + " " + label);
    }

    public void generateEvent(String category, String action, String label, long value) {
        Log.i(TAG, "event " + category + " " + action + " " + label + " " + value);
    }
}
