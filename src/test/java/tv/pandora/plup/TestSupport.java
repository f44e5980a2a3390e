package tv.pandora.plup;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.firebase.client.AuthData;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.google.android.gms.gcm.GcmListenerService;
import com.google.android.gms.iid.InstanceID;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import servers.LocalServers;
import tv.pandora.plup.PlupConfig.PlupPreferences;
import tv.pandora.plup.data.DBManager;
import tv.pandora.plup.data.LiveInfo;
import tv.pandora.plup.data.LogInfo;
import tv.pandora.plup.service.PushListenerService;
import tv.pandora.plup.ui.MainActivity;
import tv.pandora.plup.ui.VideoExoViewActivity2;

/** Shared steps of the tests: a fresh database stand-in, the main looper run, a signed-in user, a screen picture. */
public final class TestSupport {

    /**
     * Static helpers only; never instantiated.
     */
    private TestSupport() {
    }

    /** The stand-in servers up (once a process) and the database stand-in back to the server's data. */
    public static void reset() {
        // MainActivity.mAuthData is static, so clearing it keeps one test's signed-in user from
        // carrying into the next.
        LocalServers.start();
        Firebase.resetForTests();
        MainActivity.mAuthData = null;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper in short steps, so frames run (a pending frame holds other messages back). */
    public static void idle(long ms) {
        // Steps are 50 ms, so the time rounds up to the next step: idle(20) runs one 50 ms step
        // and idle(120) runs three (150 ms). Zero or less runs nothing.
        for (long t = 0; t < ms; t += 50) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** What the database stand-in holds at PATH now. */
    public static Object value(String path) {
        // A one-element array lets the listener hand the value out. It stays null if no answer
        // came within the idle below.
        final Object[] v = new Object[1];
        new Firebase(PlupConfig.FIREBASE_AUTH_URL).child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot s) { v[0] = s.getValue(); }
            public void onCancelled(FirebaseError e) { }
        });
        idle(20);
        return v[0];
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Makes an e-mail account in the stand-in and signs it in the way IntroActivity keeps a user; returns its uid. */
    public static String signIn(String email, String password) {
        final Firebase ref = new Firebase(PlupConfig.FIREBASE_AUTH_URL);
        final AuthData[] auth = new AuthData[1];
        // Errors here are ignored, so an e-mail that already has an account goes on to the
        // password sign-in below.
        ref.createUser(email, password, new Firebase.ValueResultHandler<Map<String, Object>>() {
            @Override
            public void onSuccess(Map<String, Object> result) {
            }

            @Override
            public void onError(FirebaseError error) {
            }
        });
        ref.authWithPassword(email, password, new Firebase.AuthResultHandler() {
            @Override
            public void onAuthenticated(AuthData authData) {
                auth[0] = authData;
            }

            @Override
            public void onAuthenticationError(FirebaseError error) {
                // Thrown on the looper, so a wrong password fails the test during idle.
                throw error.toException();
            }
        });
        // At most 20 rounds of 50 ms. If no answer came, auth[0] is still null and the next lines
        // throw NullPointerException.
        for (int i = 0; i < 20 && auth[0] == null; i++) idle(50); // a screen's pending frame may hold the answer back
        Context context = RuntimeEnvironment.getApplication();
        MainActivity.mAuthData = auth[0];
        PlupPreferences.setLoginUid(context, auth[0].getUid());
        PlupPreferences.setLoginProvider(context, auth[0].getProvider());
        PlupPreferences.setLoginComplete(context, true);
        return auth[0].getUid();
    }

    /** A map of the given keys and values, as the app stores a node. */
    public static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        // Arguments alternate key and value. A key that isn't a String throws ClassCastException,
        // an odd count throws ArrayIndexOutOfBoundsException, and a repeated key keeps its last
        // value. For example, map("os", "android", "country", "KR") gives {os=android,
        // country=KR}.
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /**
     * The signed-in viewer, with MainActivity started, opens CASTER's live broadcast as a tap in the live list does, picks
     * the first paid star in the star menu and taps the screen TAPS times; the phone sends the stars as one task, then the viewer
     * leaves.
     */
    public static void sendStars(String caster, int taps) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A playlist of just its header line gives the player a local URL to open.
        File stream = new File(app.getCacheDir(), "live.m3u8");
        Files.write(stream.toPath(), "#EXTM3U\n".getBytes(StandardCharsets.UTF_8));
        String url = stream.toURI().toString();
        LiveInfo info = new LiveInfo(caster, "Live", url, System.currentTimeMillis());
        info.setKey("B:KR:" + caster);
        info.setUid(caster);
        info.setConnection("YES");
        // The broadcast must be in the database before the screen opens on it.
        new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("live/" + info.getKey()).setValue(info);
        ActivityController<VideoExoViewActivity2> watch = Robolectric.buildActivity(VideoExoViewActivity2.class,
                new Intent(app, VideoExoViewActivity2.class).putExtra("url", url).putExtra("title", "Live").putExtra("liveinfo", info)).setup();
        idle(100);
        watch.get().findViewById(R.id.lay_gift).performClick();
        View stars = watch.get().findViewById(R.id.list_star);
        // The star list is given a size so it lays out its rows; getChildAt(1) below needs at
        // least two.
        stars.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        stars.layout(0, 0, 480, 800);
        idle(1000);
        ((android.view.ViewGroup) stars).getChildAt(1).findViewById(R.id.layout).performClick(); // after the free default
        for (int i = 0; i < taps; i++) watch.get().findViewById(R.id.layout_chat_root).performClick();
        // Gives the sending of the stars time to finish before the screen is torn down.
        idle(2000);
        watch.pause().stop().destroy();
    }

    /** UID's phone registered for pushes (as MainActivity does at its start, country KR): here, this device's token. */
    public static void registerDevice(String uid) throws Exception {
        String token = InstanceID.getInstance(RuntimeEnvironment.getApplication()).getToken("YOUR_GCM_SENDER_ID", "GCM", null);
        new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("Notification/" + uid + "/" + token).setValue(map("os", "android", "country", "KR"));
    }

    /**
     * Android's part: each push the delivery handed to this device starts the app's listener service, which Robolectric
     * only records; it runs here. Returns the texts (subjects) that reached the push log, newest first.
     */
    public static List<String> receivePushes() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Counted before the deliveries, so the new entries can be cut from the front of the
        // newest-first list. With 3 before and 5 after, the first 2 are returned.
        int before = DBManager.createInstnace(app).getPushGetList().size();
        idle(100);
        // Drains every started service; intents other than GCM receives are dropped.
        for (Intent i; (i = shadowOf((android.app.Application) app).getNextStartedService()) != null; ) {
            if (GcmListenerService.RECEIVE.equals(i.getAction())) Robolectric.buildService(PushListenerService.class, i).create().startCommand(0, 1);
        }
        List<String> subjects = new ArrayList<>();
        // Each log entry's desc is JSON; an entry without "subject" adds "".
        for (LogInfo log : DBManager.createInstnace(app).getPushGetList()) subjects.add(new JSONObject(log.getDesc()).optString("subject"));
        return subjects.subList(0, subjects.size() - before);
    }

    /** Draws a view to target/NAME, so a person can see what the screen shows. */
    public static void saveScreen(View root, String name) throws Exception {
        // A fixed 480x800 size, whatever the view had before.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target", name);
        // Creates target on a first run; an existing file of the same name is overwritten.
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }
}
