/*
 * Drives the broadcast flows through real screens under Robolectric, checking what they write to
 * Firebase and upload to LocalS3Server. setUp leaves each test with a signed-in caster who has a
 * profile and one subscriber, v1, and with MainActivity opened from the intro screen. Helpers
 * advance the paused main looper (frames, settle, waitFor), read Firebase paths, gather on-screen
 * text, and walk popups by taking the intents they start and feeding their results back. The
 * screen tests start ScreenService by hand in startScreenCast and reach its floating views through
 * the window manager's shadow. Tests add to MainActivity's static server time offset to make a
 * broadcast look longer, and tearDown resets it and destroys the service.
 */
package tv.pandora.plup;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.*;
import android.media.MediaRecorder;
import android.os.FileObserver;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.widget.*;

import com.firebase.client.*;

import java.io.*;
import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import s3.LocalS3Server;
import servers.LocalDnsServer;
import tv.pandora.plup.common.AwsHelper;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.service.ScreenRecorderManager;
import tv.pandora.plup.service.ScreenService;
import tv.pandora.plup.ui.*;

/**
 * Broadcasting from the live tab. The test plays the devices: the gallery, the system's
 * capture consent and service list, and (Robolectric has none) the encoder's segment and its file-closed event.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BroadcastTest {

    /**
     * The application Robolectric created. Its shadow records the activities and services started
     * and the toasts shown, which the helpers read back.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Root of the app's Firebase database. Tests write fixtures under it and read results back
     * through value.
     */
    private final Firebase root = new Firebase(PlupConfig.FIREBASE_AUTH_URL);
    private String uid;
    private MainActivity main;
    private ScreenRecord2Activity screen;
    /**
     * Set only by startScreenCast; tearDown destroys it when present.
     */
    private ServiceController<ScreenService> service;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // With the Choreographer paused, frame callbacks, and so layout and animations, only run
        // when frames advances the looper clock.
        ShadowChoreographer.setPaused(true);
        // The returned uid keys the profile, subscriber, chat and live entries used below and in
        // the tests.
        uid = TestSupport.signIn("caster@example.com", "secret1");
        root.child("profile").child(uid).setValue(person("Caster"));
        // v1 is the viewer's uid. Its profile plus the subscriber entry below give the invite list
        // exactly one friend to show.
        root.child("profile/v1").setValue(person("Viewer One"));
        root.child("user").child(uid).child("mysubscribers/v1").setValue(person("Viewer One"));
        Activity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // MainActivity is built from the intent the intro screen started, so it gets whatever that
        // intent carries.
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(intro).getNextStartedActivity()).setup().get();
        // MainActivity starts an activity for a result at launch. Answering it with RESULT_OK and
        // no data lets it carry on as if that screen had succeeded.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        // One second of looper time lets the main screen load and lay out before tests tap it.
        frames(1000);
        // Emptying the queue of started activities means later lookups such as open only see
        // intents the test itself caused.
        shadowOf(main).clearNextStartedActivities();
    }

    /** Statics outlive a test: the system ends a screen broadcast's service. */
    @After
    public void tearDown() {
        // Tests add 125 000 ms here to stretch a broadcast's length. Zeroing it keeps that shift
        // out of the next test's timestamps.
        MainActivity.mServerTimeOffset = 0;
        if (service != null) {
            service.destroy();
        }
    }

    private static Map<String, Object> person(String name) {
        // Minimal profile map. viewerJoinsChatsAndGives calls it with a null name to get the base
        // of a chat row, then overwrites and extends it.
        Map<String, Object> p = new HashMap<>();
        p.put("displayName", name);
        p.put("imgPath", "");
        return p;
    }

    /** Runs the main thread for ms of app time (frames are paused: a layout pass waits for this). */
    private static void frames(long ms) {
        // idleFor moves the looper clock forward by ms and runs every task that falls due,
        // including frame callbacks held back by the pause.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A popup's slide-in runs over two rounds of frames. */
    private static void settle() {
        frames(600);
        frames(600);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls at most 300 times. That is about 6 s of real time and 6 s of looper time. On
        // timeout it returns quietly, so callers assert afterwards.
        for (int n = 0; n < 300 && !done.getAsBoolean(); n++) {
            // The real sleep gives work on other threads time to finish, while frames moves the
            // main looper along with it.
            Thread.sleep(20);
            frames(20);
        }
    }

    /** Taps a popup's close button and draws it through its closing slide, at whose end it finishes. */
    private static void closeDrawn(Activity popup, int closeButton) {
        popup.findViewById(closeButton).performClick();
        View root = popup.getWindow().getDecorView();
        // Two passes 400 ms apart. Each draw steps the view animations to the current time, and
        // frames then runs the callbacks they post, the finish among them.
        for (int i = 0; i < 2; i++, frames(400)) {
            // View animations read the drawing time from the view's attach info. Setting it to the
            // current uptime before each draw moves them forward to now.
            ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime", android.os.SystemClock.uptimeMillis());
            // Drawing into an offscreen 480x800 bitmap only steps the animations; the picture is
            // thrown away.
            root.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
        }
    }

    private Object value(String path) {
        // One-element array so the anonymous listener can hand its value out of the callback.
        final Object[] v = new Object[1];
        // The callback arrives through the main looper, which the frames(20) below runs. If it has
        // not arrived by then, or the path is empty, the result is null.
        root.child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                v[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(FirebaseError error) {
            }
        });
        frames(20);
        return v[0];
    }

    private static void shot(Object screen, String name) throws Exception {
        // Accepts an activity, whose whole decor view is saved, or a single view such as a
        // floating overlay.
        TestSupport.saveScreen(screen instanceof Activity ? ((Activity) screen).getWindow().getDecorView() : (View) screen, name);
    }

    private static String texts(Object screen) {
        View v = screen instanceof Activity ? ((Activity) screen).getWindow().getDecorView() : (View) screen;
        // Depth-first walk that appends each TextView's text followed by "|". A group holding
        // texts A and B yields "A|B|". Buttons and edit fields count as TextViews. Other leaf
        // views add nothing.
        StringBuilder sb = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "|" : "");
        // The instanceof test in the loop condition stops leaves from being cast to ViewGroup.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    /** Texts of the bubble toasts shown so far. */
    private String bubbles() {
        StringBuilder sb = new StringBuilder();
        // Robolectric keeps every toast shown, in order. A toast whose view is null adds nothing;
        // the others contribute all their texts.
        for (Toast t : shadowOf(app).getShownToasts()) {
            sb.append(t.getView() == null ? "" : texts(t.getView()));
        }
        return sb.toString();
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's exact class, not at its superclasses, so the
        // field must be declared there.
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Opens the last started screen of this kind. */
    private <T extends Activity> T open(Class<T> screenClass) {
        // Drains the whole queue of started activities and keeps the last intent whose component
        // names screenClass. Earlier matches and other intents are dropped.
        Intent found = null;
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            // Intents without a component never match, because the class name is compared with
            // null.
            found = screenClass.getName().equals(i.getComponent() == null ? null : i.getComponent().getClassName()) ? i : found;
        }
        // After setup, settle lets the popup's slide-in finish before the caller touches it.
        T opened = Robolectric.buildActivity(screenClass, found).setup().get();
        settle();
        return opened;
    }

    private static void answer(Activity caller, Activity popup) {
        // Plays the system's side: the popup's result code and data go back to the caller as the
        // result for the popup's own intent.
        shadowOf(caller).receiveResult(popup.getIntent(), shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
    }

    private static void chooseCategory(Activity setup) {
        // Tapping the category row starts a chooser. Instead of running it, the test answers with
        // key krca01, which the screen screenCast test later finds as the live entry's category.
        setup.findViewById(R.id.layout_category).performClick();
        shadowOf(setup).receiveResult(shadowOf(setup).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("key", "krca01"));
    }

    /** The live tab's start button, the camera/screen choice, then a gallery picture in the camera screen. */
    private <T extends Activity> T chooseAndPick(int choice, Class<T> setupClass) throws Exception {
        // The start button opens a dialog. The choice id selects camera (layout1, as in
        // cameraReady) or screen (layout2, as in startScreenCast).
        main.findViewById(R.id.layout_start_bottom).performClick();
        frames(500);
        ShadowDialog.getLatestDialog().findViewById(choice).performClick();
        // open builds the filter screen from the intent the choice started.
        CameraFilterActivity filter = open(CameraFilterActivity.class);
        filter.findViewById(R.id.tv_gallery).performClick();
        // A 64x48 solid PNG in the cache directory serves as the gallery's pick, returned below as
        // the file URI the gallery would give.
        File pic = new File(filter.getCacheDir(), "pick.png");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(pic)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(filter).receiveResult(shadowOf(filter).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(pic)));
        // The filter screen's own result goes back to main, which then starts the setup screen for
        // the chosen kind.
        answer(main, filter);
        frames(100);
        // That setup screen is the next activity main started; it is built here as setupClass.
        return Robolectric.buildActivity(setupClass, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private BroadCastHWActivity2 cameraReady() throws Exception {
        final BroadCastHWActivity2 camera = chooseAndPick(R.id.layout1, BroadCastHWActivity2.class);
        final TextView start = (TextView) camera.findViewById(R.id.tv_start);
        // The start button shows its ready label only once the screen has initialized. Tapping
        // before that gives a different outcome, as the no-server test shows.
        waitFor(() -> start.getText().toString().equals(camera.getString(R.string.broadcast_start_btn)));
        return camera;
    }

    /** The system's answer to the screen-capture consent: a token for a projection the device grants. */
    private static Intent projectionGrant() {
        // A fresh Binder carries the projection. Attaching the proxy as its local interface makes
        // a lookup on the token return the proxy itself rather than a remote stub.
        final android.os.Binder token = new android.os.Binder();
        Object projection = java.lang.reflect.Proxy.newProxyInstance(android.media.projection.IMediaProjection.class.getClassLoader(),
                new Class<?>[]{android.media.projection.IMediaProjection.class}, (proxy, m, args) -> {
                    Class<?> t = m.getReturnType();
                    // Every IMediaProjection call gets an inert answer: asBinder gives the token,
                    // boolean methods false, int methods 0, and all others, void included, null.
                    return m.getName().equals("asBinder") ? token : t == boolean.class ? Boolean.FALSE : t == int.class ? 0 : null;
                });
        token.attachInterface((android.os.IInterface) projection, "android.media.projection.IMediaProjection");
        android.os.Bundle extras = new android.os.Bundle();
        // The projection manager reads the binder under this extra key when it turns the consent
        // result into a MediaProjection.
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        return new Intent().putExtras(extras);
    }

    /** Screen broadcast set up and started from the live tab; the system runs ScreenService for it. */
    private void startScreenCast(String title) throws Exception {
        screen = chooseAndPick(R.id.layout2, ScreenRecord2Activity.class);
        // The setup screen has started ScreenService. Building the service from that intent and
        // running start command 1 stands for the system launching it.
        service = Robolectric.buildService(ScreenService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, ScreenService.class);
        // Listing ScreenService as a running service in ActivityManager's shadow lets code that
        // checks the running-service list find it.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        final TextView start = (TextView) screen.findViewById(R.id.tv_start);
        // The start button's tag turns to "1" once the screen is ready to broadcast.
        waitFor(() -> "1".equals(String.valueOf(start.getTag())));
        ((TextView) screen.findViewById(R.id.et_room_desc)).setText(title);
        chooseCategory(screen);
        start.performClick();
        // Tapping start asks for screen-capture consent. The test answers with RESULT_OK and the
        // projection grant.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK, projectionGrant());
        frames(100);
        // The screen then sends the service another command. It is delivered as start id 2, after
        // the first one.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // 4.5 s of looper time lets the broadcast come up and publish its live entry before the
        // tests read it.
        frames(4500);
    }

    private View overlay(int id) {
        // Floating views are added through the service's WindowManager, whose shadow lists their
        // roots. The first root holding a view with this id is returned, or null.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(service.get().getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (v.findViewById(id) != null) {
                return v;
            }
        }
        return null;
    }

    /** Taps the floating broadcast button, then an entry of its menu. */
    private void menu(int entry) {
        View button = overlay(R.id.tv_count);
        long t = android.os.SystemClock.uptimeMillis();
        // A down at (5,5) and an up 50 ms later, both with the same down time, make a tap on the
        // floating button, which opens its menu.
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        frames(100);
        // The menu is the overlay holding layout_end; the chosen entry is clicked inside it.
        overlay(R.id.layout_end).findViewById(entry).performClick();
        frames(300);
    }

    /** A viewer's phone writes a join (under its uid), a message and a gift into the broadcaster's chat. */
    private void viewerJoinsChatsAndGives(String message) {
        Firebase chat = root.child("chat").child(uid);
        // Rows of type and message, in the order join, message, gift. Only the message row carries
        // text.
        Object[][] rows = {{-1L, null}, {0L, message}, {300001L, null}};
        // The join row is written under the viewer's uid, so a repeated join replaces the earlier
        // one. Message and gift rows get pushed keys and accumulate.
        for (Object[] row : rows) {
            // person(null) gives a null display name. The author field below carries the name that
            // the bubbles show.
            Map<String, Object> c = person(null);
            c.put("type", row[0]);
            c.put("author", "Viewer One");
            c.put("uid", "v1");
            c.put("message", row[1]);
            c.put("timeStamp", CommonUtils.getServerTimestamp());
            (row[0].equals(-1L) ? chat.child("v1") : chat.push()).setValue(c);
        }
    }

    /** The encoder announces the end of its first segment and closes it; the kernel reports the closed file. */
    private void encoderClosesFirstSegment(ScreenRecorderManager manager) throws Exception {
        // Reaches the manager's private recorder wrapper by reflection and calls its info listener
        // with MAX_FILESIZE_APPROACHING, as the encoder does before it rolls to a new segment.
        Object recorder = field(manager, "recorder");
        ((MediaRecorder.OnInfoListener) field(recorder, "infoListener")).onInfo((MediaRecorder) field(recorder, "recorder"),
                MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_APPROACHING, 0);
        // Writes 1880 zero bytes as plup00000.ts in the live folder under the external files
        // directory. The upload checks later expect that exact length.
        try (FileOutputStream out = new FileOutputStream(new File(new File(app.getExternalFilesDir(null), "live"), "plup00000.ts"))) {
            out.write(new byte[1880]);
        }
        ((FileObserver) field(manager, "fileObserver")).onEvent(FileObserver.CLOSE_WRITE, "plup00000.ts");
    }

    private static List<Object> get(Map<?, ?> m, String... keys) {
        // One value per key, in key order, with null for a missing key, so a single assertEquals
        // can check several fields.
        List<Object> values = new ArrayList<>();
        for (String k : keys) {
            values.add(m.get(k));
        }
        return values;
    }

    @Test
    public void startFromTheLiveTabWithTermsInviteAndLink() throws Exception {
        // The terms popup is opened directly, not through the live tab.
        TermsBroadcastActivity terms = Robolectric.buildActivity(TermsBroadcastActivity.class).setup().get();
        frames(600);
        shot(terms, "broadcast-terms.png");
        assertTrue(texts(terms).contains(terms.getString(R.string.term_broadcast_desc)));
        // Its closing slide ends with the popup finishing, which the next line checks.
        closeDrawn(terms, R.id.layout_finish);
        assertTrue(terms.isFinishing());

        BroadCastHWActivity2 camera = cameraReady();
        camera.findViewById(R.id.tv_start).performClick();
        // Starting without a category only shows the category toast, so the test chooses one next.
        assertEquals(camera.getString(R.string.category_broadcast), ShadowToast.getTextOfLatestToast());
        chooseCategory(camera);

        camera.findViewById(R.id.iv_room_set_secret).performClick();
        // The lock icon opens the invite popup, which lists the caster's subscribers. setUp made
        // v1 the only one.
        PrivateInviteSelectPopupActivity invite = open(PrivateInviteSelectPopupActivity.class);
        final ListView friends = (ListView) invite.findViewById(R.id.list);
        waitFor(() -> texts(friends).contains("Viewer One"));
        shot(invite, "broadcast-invite.png");
        assertEquals("Viewer One|", texts(friends));
        // Selecting the single row and pressing OK sets the popup's result, which answer passes to
        // the camera screen.
        shadowOf(friends).performItemClick(0);
        invite.findViewById(R.id.btn_ok).performClick();
        answer(camera, invite);

        camera.findViewById(R.id.iv_room_set_pr_link).performClick();
        PrLinkInputPopupActivity link = open(PrLinkInputPopupActivity.class);
        ((TextView) link.findViewById(R.id.et_room_link)).setText("shop.example.com");
        shot(link, "broadcast-link.png");
        // OK returns the typed link to the camera screen through the next answer call.
        link.findViewById(R.id.btn_ok).performClick();
        answer(camera, link);
        shot(camera, "broadcast-camera-setup.png");

        camera.findViewById(R.id.tv_start).performClick();
        // 300 ms lets the start write the live entry.
        frames(300);
        Map<?, ?> live = (Map<?, ?>) value("live/P:KR:" + uid);
        assertEquals(Arrays.asList(1L, "http://shop.example.com", "Caster's Live!!"), get(live, "isPrivate", "signLink", "title"));
        // privateUser holds exactly the invited uid.
        assertEquals(Collections.singleton("v1"), ((Map<?, ?>) live.get("privateUser")).keySet());
    }

    @Test
    public void screenCastPublishesItsEntryAndRemovesItWhenEnded() throws Exception {
        startScreenCast("My screen");
        shot(screen, "broadcast-screen-setup.png");
        // Once the broadcast has started, the setup screen has finished and the service carries on
        // alone.
        assertTrue(screen.isFinishing());
        Map<?, ?> live = (Map<?, ?>) value("live/B:KR:" + uid);
        // Stream files sit under stream/uid/live/startTime/ in the bucket. The playlist URL and
        // the capture picture both use that prefix.
        String prefix = "stream/" + uid + "/live/" + live.get("startTime") + "/";
        assertEquals(Arrays.asList("My screen", "krca01", "YES", AwsHelper.S3_ENDPOINT + "/plup-kr/" + prefix + "index.m3u8"),
                get(live, "title", "category", "connection", "url"));
        String picture = (String) live.get("capturePath");
        assertTrue(picture, picture.startsWith(AwsHelper.S3_ENDPOINT + "/plup-kr/" + prefix));
        // The capture picture was really uploaded: its key is the URL with the endpoint and bucket
        // part removed.
        assertNotNull(LocalS3Server.get("plup-kr", picture.substring((AwsHelper.S3_ENDPOINT + "/plup-kr/").length())));

        // The foreground notification's tap intent is built into the close popup, just as a tap on
        // the notification would open it.
        Intent onTap = shadowOf(shadowOf(service.get()).getLastForegroundNotification().contentIntent).getSavedIntent();
        ScreenClosePopupActivity close = Robolectric.buildActivity(ScreenClosePopupActivity.class, onTap).setup().get();
        settle();
        shot(close, "broadcast-screen-close.png");
        close.findViewById(R.id.btn_ok).performClick();
        frames(300);
        // Confirming the close removes the live entry.
        assertNull(value("live/B:KR:" + uid));
    }

    @Test
    public void overlaysShowViewersChatAndGifts() throws Exception {
        startScreenCast("Chat time");
        viewerJoinsChatsAndGives("hello caster");
        // Waits for the gift's bubble. The assertion below then checks every bubble and its order.
        waitFor(() -> bubbles().contains("sent 10"));
        // The floating button shows the viewer count, 1, and its End label.
        assertEquals("1|End|", texts(overlay(R.id.tv_count)));
        assertEquals("Viewer One|hello caster|Viewer One joined.|Viewer One sent 10 stars.|", bubbles());
        // The chat entry of the floating menu opens the chat overlay.
        menu(R.id.layout_chat);
        View chat = overlay(R.id.et_msg);
        ((TextView) chat.findViewById(R.id.et_msg)).setText("thanks!");
        chat.findViewById(R.id.iv_send).performClick();
        frames(300);
        shot(chat, "broadcast-overlay-chat.png");
        // Runs of separators left by empty TextViews collapse to one, so blank fields do not
        // affect the check.
        assertEquals("Chat|Close|Viewer One|hello caster|Viewer One joined.|Viewer One sent 10 stars.|Caster|thanks!|Send|",
                texts(chat).replaceAll("\\|+", "|"));
    }

    @Test
    public void cameraBroadcastGoesLiveWithAnEffectAndEndsWithItsResult() throws Exception {
        BroadCastHWActivity2 camera = cameraReady();
        chooseCategory(camera);
        ((TextView) camera.findViewById(R.id.et_room_desc)).setText("Camera show");
        camera.findViewById(R.id.tv_start).performClick();
        // One second for the camera broadcast to start and publish its entry.
        frames(1000);
        Map<?, ?> live = (Map<?, ?>) value("live/B:KR:" + uid);
        assertEquals(Arrays.asList("Camera show", 0L), get(live, "title", "isPrivate"));
        viewerJoinsChatsAndGives("nice camera");
        frames(1000);

        camera.findViewById(R.id.iv_effect).performClick();
        settle();
        shot(camera, "broadcast-camera-effects.png");
        RecyclerView effects = (RecyclerView) camera.findViewById(R.id.effectitemview).findViewById(R.id.list_star);
        // The effect at adapter position 12 mirrors the preview: the assertion expects a
        // horizontal flip (scaleX -1) and the saved filter "mirror".
        effects.findViewHolderForAdapterPosition(12).itemView.performClick();
        assertEquals(Arrays.asList(-1f, "mirror"),
                Arrays.asList(camera.findViewById(R.id.texture_preview).getScaleX(), PlupConfig.PlupPreferences.getBroadcastFilter(app)));
        // The first back press leaves the screen open.
        camera.onBackPressed();
        assertFalse(camera.isFinishing());

        // With 125 s added to the server time, the second press ends the broadcast and opens the
        // result popup.
        MainActivity.mServerTimeOffset += 125_000;
        camera.onBackPressed();
        frames(300);
        assertNull(value("live/B:KR:" + uid));
        BroadCastResultPopupActivity result = open(BroadCastResultPopupActivity.class);
        shot(result, "broadcast-camera-result.png");
        String shown = texts(result);
        // 125 s shows as 02:0x. The regex leaves the last digit open because real time passes
        // during the test too.
        assertTrue(shown, shown.matches(".*Camera show\\|Time \\|02:0\\d\\|Stars \\|20\\|Paid stars \\|10\\|Viewers \\|1\\|.*"));
        // brHistory holds one entry under a generated key, and the first value is read.
        Map<?, ?> kept = (Map<?, ?>) ((Map<?, ?>) value("brHistory/" + uid)).values().iterator().next();
        assertEquals(Arrays.asList("Camera show", 20L, 10L, 1L), get(kept, "title", "like", "point", "uvCount"));
    }

    @Test
    public void resultShowsTheBroadcastAndKeepsTheVod() throws Exception {
        startScreenCast("Result show");
        viewerJoinsChatsAndGives("hi");
        waitFor(() -> bubbles().contains("10 stars"));
        ScreenRecorderManager manager = ScreenRecorderManager.getManager();
        // Closing the first segment is what triggers its upload and the live playlist.
        encoderClosesFirstSegment(manager);
        final long startTime = manager.getLiveInfo().getStartTime();
        final String prefix = "stream/" + uid + "/live/" + startTime + "/";
        // The playlist appears only after the segment is handled. Waiting for it and then checking
        // the segment's 1880 bytes confirms both.
        waitFor(() -> LocalS3Server.get("plup-kr", prefix + "index.m3u8") != null);
        assertEquals(1880, LocalS3Server.get("plup-kr", prefix + "plup00000.ts").data.length);
        MainActivity.mServerTimeOffset += 125_000;
        // Ends the broadcast from the floating menu rather than the notification.
        menu(R.id.layout_end);

        BroadCastResultPopupActivity result = open(BroadCastResultPopupActivity.class);
        shot(result, "broadcast-result.png");
        String shown = texts(result);
        assertTrue(shown, shown.matches(".*Caster\\|Result show\\|Time \\|02:0\\d\\|Stars \\|20\\|Paid stars \\|10\\|Viewers \\|1\\|Save VOD\\|.*"));
        // Closing the result popup leaves a vodHistory2 entry under the start time, pointing at
        // vod.m3u8 beside the live playlist.
        closeDrawn(result, R.id.layout_finish);
        assertTrue(result.isFinishing());
        Map<?, ?> vod = (Map<?, ?>) value("vodHistory2/" + uid + "/" + startTime);
        assertEquals(Arrays.asList("Result show", AwsHelper.S3_ENDPOINT + "/plup-kr/" + prefix + "vod.m3u8", 20L, 10L, 1L),
                get(vod, "title", "vodPath", "like", "point", "uvCount"));
    }

    @Test
    public void cameraBroadcastStreamsToAViewerAndKeepsItsVod() throws Exception {
        // The device: a camera, its permission, and the surface a drawn preview view gets.
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        // Registers camera 0 so the screen finds a camera to open.
        ShadowCamera.addCameraInfo(0, new android.hardware.Camera.CameraInfo());
        BroadCastHWActivity2 camera = cameraReady();
        TextureView preview = (TextureView) camera.findViewById(R.id.texture_preview);
        // Hands the preview's listener a 480x640 SurfaceTexture, as the view would once drawn, so
        // the camera preview can start.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 480, 640);
        chooseCategory(camera);
        ((TextView) camera.findViewById(R.id.et_room_desc)).setText("Camera stream");
        camera.findViewById(R.id.tv_start).performClick();
        frames(300);
        Map<?, ?> live = (Map<?, ?>) value("live/B:KR:" + uid);
        String prefix = "stream/" + uid + "/live/" + live.get("startTime") + "/";
        String url = AwsHelper.S3_ENDPOINT + "/plup-kr/" + prefix + "index.m3u8";
        assertEquals(url, live.get("url"));
        encoderClosesFirstSegment(ReflectionHelpers.getField(camera, "recorderManager"));
        waitFor(() -> LocalS3Server.get("plup-kr", prefix + "index.m3u8") != null);
        assertEquals(1880, LocalS3Server.get("plup-kr", prefix + "plup00000.ts").data.length);
        // The live playlist lists the uploaded segment on a line of its own.
        assertTrue(new String(LocalS3Server.get("plup-kr", prefix + "index.m3u8").data).contains("\nplup00000.ts\n"));

        // A viewer's phone: the broadcast's keep-alive brings it into the live list; a tap opens the player on it.
        AuthData caster = MainActivity.mAuthData;
        // Signing in as the viewer replaces the app's session; the caster's AuthData saved above
        // is restored later.
        TestSupport.signIn("viewer@example.com", "secret1");
        // Ten seconds of looper time let the keep-alive and the list refresh bring the broadcast
        // into the live list.
        frames(10000);
        RecyclerView list = (RecyclerView) main.findViewById(R.id.list);
        // Taps each row whose texts include the broadcast's title.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains("Camera stream")) {
                list.getChildAt(i).performClick();
            }
        }
        VideoExoViewActivity2 player = open(VideoExoViewActivity2.class);
        assertEquals(url, player.getIntent().getStringExtra("url"));
        // The player stops buffering only after loading the stream from the URL checked above.
        waitFor(() -> !player.isBuffering());
        assertFalse(player.isBuffering());
        player.findViewById(R.id.lay_exit).performClick();

        // The broadcaster ends and keeps the VOD; it is listed among the broadcaster's videos.
        MainActivity.mAuthData = caster;
        // With the caster's session back, the back press ends the broadcast and leads to the
        // result popup.
        camera.onBackPressed();
        frames(300);
        BroadCastResultPopupActivity result = open(BroadCastResultPopupActivity.class);
        // The record row marks the VOD to be kept before the popup closes.
        result.findViewById(R.id.layout_room_set_record).performClick();
        closeDrawn(result, R.id.layout_finish);
        Map<?, ?> vod = (Map<?, ?>) value("vodHistory2/" + uid + "/" + live.get("startTime"));
        assertEquals(Arrays.asList("Camera stream", AwsHelper.S3_ENDPOINT + "/plup-kr/" + prefix + "vod.m3u8"), get(vod, "title", "vodPath"));
        waitFor(() -> LocalS3Server.get("plup-kr", prefix + "vod.m3u8") != null);
        // The VOD playlist lists the segment and then #EXT-X-ENDLIST, which marks an HLS playlist
        // as complete.
        assertTrue(new String(LocalS3Server.get("plup-kr", prefix + "vod.m3u8").data).contains("\nplup00000.ts\n#EXT-X-ENDLIST"));
        ProfileInfoActivity profile = Robolectric.buildActivity(ProfileInfoActivity.class, new Intent(app, ProfileInfoActivity.class).putExtra("uid", uid)).setup().get();
        settle();
        ((android.support.design.widget.TabLayout) profile.findViewById(R.id.htab_tabs)).getTabAt(1).select();
        settle();
        View vods = null;
        // Scans the profile's fragments for VodHistoryFragment; if several match, the last one's
        // list is used.
        for (android.support.v4.app.Fragment f : profile.getSupportFragmentManager().getFragments()) {
            vods = f instanceof tv.pandora.plup.ui.chat.VodHistoryFragment ? f.getView().findViewById(R.id.list) : vods;
        }
        // The broadcaster's video list shows the kept broadcast first.
        assertEquals("Camera stream", TestSupport.text(((RecyclerView) vods).getChildAt(0), R.id.tv_name));
    }

    @Test
    public void withoutAnUploadServerNothingStarts() throws Exception {
        // Without the check-DNS record, the app finds no upload server.
        LocalDnsServer.cnames.remove(PlupConfig.CHECK_DNS_URL); // the next start puts the record back
        BroadCastHWActivity2 camera = chooseAndPick(R.id.layout1, BroadCastHWActivity2.class);
        chooseCategory(camera);
        // Two seconds lets the server check fail before start is tapped.
        frames(2000);
        camera.findViewById(R.id.tv_start).performClick();
        assertEquals(camera.getString(R.string.broadcast_start_btn_initialize), ShadowToast.getTextOfLatestToast());
        // Not even a partial live entry is written.
        assertNull(value("live"));
    }

    @Test
    public void recorderStepsGoInTheirOrder() throws Exception {
        // Fresh from getInit, set and setStart both fail with status messages, so each needs its
        // earlier step first. After setEnd, getManager fails because no manager exists.
        ScreenRecorderManager m = ScreenRecorderManager.getInit(Robolectric.setupService(ScreenService.class));
        assertEquals("status not 1", failure(() -> m.set(null, false, false, "t", "", "", "krca01")));
        assertEquals("status not 2", failure(m::setStart));
        m.setEnd();
        assertEquals("ScreenRecorderManager not create", failure(ScreenRecorderManager::getManager));
    }

    private interface Step {
        void run() throws Exception;
    }

    /**
     * Returns the message of any exception the step throws, or null when it completes.
     */
    private static String failure(Step step) {
        try {
            step.run();
            return null;
        } catch (Exception e) {
            return e.getMessage();
        }
    }
}
