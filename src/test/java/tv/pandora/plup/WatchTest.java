/*
 * Robolectric tests drive the broadcast watch screen against the Firebase tree that TestSupport
 * resets and signs into, plus a loopback HTTP server that serves stream playlists and chat zips.
 * setUp seeds the viewer's user and profile nodes and the static MainActivity fields the screen
 * reads. Each test publishes a broadcast under live/KEY, opens the screen with list-tap extras,
 * taps views, and then checks database nodes, requested paths, dialogs, toasts and started
 * activities. Database reads go through snap, which idles the main looper until the listener
 * fires, and background work is awaited by polling with sleeps. Recording tests build their chat
 * zip into files, and they can hold its download with chatHeld.
 */
package tv.pandora.plup;

import static tv.pandora.plup.TestSupport.map;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.*;
import android.graphics.SurfaceTexture;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.widget.*;

import com.firebase.client.*;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.io.IOException;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.*;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

import s3.LocalS3Server;
import tv.pandora.plup.common.*;
import tv.pandora.plup.data.*;
import tv.pandora.plup.service.PopupExoService;
import tv.pandora.plup.ui.*;

/** Watching a broadcast: player, chat, viewers, gifts, share, report, floating player. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchTest {

    /**
     * CASTER is the broadcaster uid used in the chat/, profile/ and user/ paths and in stream
     * URLs. KEY is the child under live/ and under liveViewerList/ that holds the broadcast.
     */
    private static final String CASTER = "caster7", KEY = "B:KR:" + CASTER;
    private final Firebase root = new Firebase(PlupConfig.FIREBASE_AUTH_URL);
    /**
     * Request paths in arrival order, appended on the server's handler thread and read on the test
     * thread, hence the synchronized list. Tests compare it to exact lists and sizes, so one extra
     * request fails them.
     */
    private final List<String> served = Collections.synchronizedList(new ArrayList<>());
    /**
     * Response bodies by request path. Any path without an entry gets a header-only playlist.
     */
    private final Map<String, byte[]> files = new HashMap<>();
    private HttpServer server;
    private String me;
    /**
     * Volatile because the server thread reads it. While it is non-null, any request ending in
     * chat.zip blocks until it is counted down, so a test can act before the recording's chat
     * arrives.
     */
    private volatile CountDownLatch chatHeld; // set: the chat file waits for it

    /** A signed-in viewer, and a stream server on loopback (paths with "missing" answer 404). */
    @Before
    public void setUp() throws Exception {
        // Runs before any server or database work, so nothing carries over from an earlier test.
        TestSupport.reset();
        // Port 0 lets the system choose a free port, and liveUrl reads it back from getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            served.add(path);
            try {
                // The 10-second timeout lets a held request go on even if the latch is never
                // counted down.
                if (chatHeld != null && path.endsWith("chat.zip")) chatHeld.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // The handler may only throw IOException, so the interruption is wrapped in one.
                throw new IOException(e);
            }
            byte[] body = files.getOrDefault(path, "#EXTM3U\n".getBytes());
            // The 404 still sends the body with its exact length, and the recording tests depend
            // on this answer for the play error.
            ex.sendResponseHeaders(path.contains("missing") ? 404 : 200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        me = TestSupport.signIn("viewer@test.tv", "secret1");
        // What MainActivity loads at its start for the screens it opens.
        root.child("user/" + me).setValue(map("displayName", "viewer", "ppoint", 100));
        profile(me, "viewer");
        MainActivity.mFirebaseRef = root.child("live");
        MainActivity.mFbLiveViewerList = root.child("liveViewerList");
        // Parsed from a snapshot of the node just written, so the balance starts at 100. Tests
        // that lower mUserInfo to 25 later expect 5 or 15 in the database, which counts from 25
        // and not from this 100.
        MainActivity.mUserInfo = DataSnapshotParser.parseUserInfo(snap("user/" + me));
        MainActivity.mProfileInfo = new ProfileInfo();
        MainActivity.mProfileInfo.setDisplayName("viewer");
        // Cleared first because the list is static and would otherwise keep styles from earlier
        // tests. The one style added costs 10 points per send, and it shows second in the star
        // picker, after the free default.
        MainActivity.mPaymentStarStyle.clear();
        MainActivity.mPaymentStarStyle.add(new PaymentStarStyle(app(), new JSONObject(map("chattype", 100001, "name", "Gold", "view", "on", "point", 10, "weight", 3))));
    }

    @After
    public void tearDown() { server.stop(0); }

    private static Application app() { return RuntimeEnvironment.getApplication(); }

    private void profile(String uid, String name) { root.child("profile/" + uid).setValue(map("displayName", name, "imgPath", "")); }

    /**
     * One-shot read. The array lets the anonymous listener hand the snapshot back, and the 20 ms
     * idle lets the callback run on the main looper. The result is null if the callback has not
     * come by then, and also on onCancelled.
     */
    private DataSnapshot snap(String path) {
        final DataSnapshot[] v = new DataSnapshot[1];
        root.child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) { v[0] = snapshot; }

            @Override
            public void onCancelled(FirebaseError error) { }
        });
        idle(20);
        return v[0];
    }

    /**
     * Absent nodes read as null, objects as maps and whole numbers as Long, which is why the tests
     * compare values such as 5L and -1L.
     */
    private Object value(String path) { return snap(path).getValue(); }

    /** This viewer's entry in the broadcast's viewer list. */
    private Object entry() { return value("chat/" + CASTER + "/" + me); }
    private static void idle(long ms) { ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS); }

    /**
     * Checks before each round, so it returns at once when the condition already holds. It gives
     * up quietly after 300 rounds of 50 ms (about 15 s), and the next assert then reports the
     * failure.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int n = 0; n < 300 && !done.getAsBoolean(); n++) {
            Thread.sleep(50);
            TestSupport.idle();
        }
    }

    /** The broadcaster's phone keeps the broadcast under live/KEY (as BroadCastHWActivity writes it). */
    private LiveInfo publish(String url) {
        LiveInfo info = new LiveInfo("caster", "Hello live", url, System.currentTimeMillis());
        info.setKey(KEY);
        info.setUid(CASTER);
        info.setStartTime(1000);
        info.setConnection("YES");
        info.setOs("aos");
        // Gives the broadcaster a profile name for any screen that looks one up.
        profile(CASTER, "caster");
        // Changes made to the returned object later reach the screen only through the intent
        // extra, not the database, as openRecording does.
        root.child("live/" + KEY).setValue(info);
        return info;
    }

    /** The extras LiveListFragment2 puts on a list tap. */
    private static Intent intent(Class<?> screen, LiveInfo info, String url) {
        return new Intent(app(), screen).putExtra("url", url).putExtra("title", info.getTitle()).putExtra("lat", info.getLat())
                .putExtra("lng", info.getLng()).putExtra("liveinfo", info);
    }

    private static <T extends Activity> T open(Class<T> screen, LiveInfo info, String url) {
        // setup runs create, start and resume. The idle that follows lets listeners attached there
        // deliver their first values.
        T activity = Robolectric.buildActivity(screen, intent(screen, info, url)).setup().get();
        TestSupport.idle();
        return activity;
    }

    private VideoExoViewActivity2 watchLive() { return open(VideoExoViewActivity2.class, publish(liveUrl()), liveUrl()); }
    private String liveUrl() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/live/" + CASTER + "/index.m3u8"; }

    /** Another viewer's phone enters the broadcast (ChatFragment2 writes this entry). */
    private void fanEnters() {
        profile("fan1", "fan");
        // An empty message with type -1 marks a viewer entering. The chat shows it as "fan
        // joined.", and the viewer's own entry carries the same type.
        ChatInfo in = new ChatInfo("", "fan", "fan1");
        in.setType(-1);
        root.child("chat/" + CASTER + "/fan1").setValue(in);
        TestSupport.idle();
    }

    /**
     * Finds the view inside an Activity, Dialog or View. Any other argument fails the cast to
     * View.
     */
    private static View view(Object in, int id) { return in instanceof Activity ? ((Activity) in).findViewById(id) : in instanceof Dialog ? ((Dialog) in).findViewById(id) : ((View) in).findViewById(id); }
    private static void click(Object in, int id) { view(in, id).performClick(); }
    private static String text(Object in, int id) { return ((TextView) view(in, id)).getText().toString(); }
    private static Dialog dialog() { return ShadowDialog.getLatestDialog(); }
    /**
     * Pops the next started activity, so a second call sees the one after it. A null result fails
     * with a NullPointerException.
     */
    private static String next(Activity a) { return shadowOf(a).getNextStartedActivity().getComponent().getClassName(); }
    private static String string(int id) { return app().getString(id); }
    private static void screen(Activity a, String name) throws Exception { TestSupport.saveScreen(a.getWindow().getDecorView(), name); }

    /**
     * The menu opens as a popup window, so its items are found in that window's content, not in
     * the activity.
     */
    private static View moreMenu(Activity watch) {
        click(watch, R.id.lay_more);
        return shadowOf(app()).getLatestPopupWindow().getContentView();
    }

    /**
     * Without an exact measure and layout, Robolectric leaves a RecyclerView with no children.
     */
    private static void measure(View v, int height) {
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, height);
    }

    private static List<String> chatTexts(RecyclerView list) {
        // The 2000 px height fits every message as an attached child. Only attached children are
        // read.
        measure(list, 2000);
        List<String> out = new ArrayList<>();
        for (int k = 0; k < list.getChildCount(); k++) out.add(text(list.getChildAt(k), R.id.tv_message));
        return out;
    }

    private static List<String> rows(Activity a, int nameId) {
        ListView list = (ListView) a.findViewById(R.id.list);
        List<String> out = new ArrayList<>();
        // Builds each row from the adapter with no recycled view, so every row is read whatever
        // fits on screen.
        for (int k = 0; k < list.getAdapter().getCount(); k++) out.add(text(list.getAdapter().getView(k, null, list), nameId));
        return out;
    }

    @Test
    public void liveStreamPlaysAndViewerJoinsAndLeaves() throws Exception {
        VideoExoViewActivity2 watch = watchLive();
        waitFor(() -> !watch.isBuffering());
        assertFalse(watch.isBuffering());
        // The playlist is the only request, because its body here is just the header line.
        assertEquals(Arrays.asList("/live/" + CASTER + "/index.m3u8"), served);
        assertEquals("Hello live", text(watch, R.id.tv_title));
        assertEquals(-1L, ((Map<?, ?>) entry()).get("type"));
        screen(watch, "watch-live.png");

        click(watch, R.id.lay_exit);
        assertNull(entry());
        assertEquals(MainActivity.class.getName(), next(watch));
    }

    @Test
    public void recordingThatCannotBeOpenedClosesTheScreen() throws Exception {
        String missing = liveUrl().replace("index", "missing");
        LiveInfo vod = publish(missing);
        vod.setVodPath(missing);
        vod.setChatPath(missing);
        VideoExoViewActivity2 watch = Robolectric.buildActivity(VideoExoViewActivity2.class, intent(VideoExoViewActivity2.class, vod, missing).putExtra("is_vod", true)).setup().get();
        waitFor(() -> dialog() != null);
        // The dialog text is expected with a leading "+".
        assertEquals("+" + string(R.string.mediaplay_play_error_finish), text(dialog(), R.id.tv_desc));
        click(dialog(), R.id.btn_ok);
        assertEquals(MainActivity.class.getName(), next(watch));
    }

    @Test
    public void chatSendsAndReceivesMessages() throws Exception {
        VideoExoViewActivity2 watch = watchLive();
        fanEnters();
        root.child("chat/" + CASTER).push().setValue(new ChatInfo("hi all", "fan", "fan1"));
        // The "ghost" uid has no profile node, and its message must stay off the chat list.
        root.child("chat/" + CASTER).push().setValue(new ChatInfo("who am i", "", "ghost"));
        TestSupport.idle();

        click(watch, R.id.lay_chatting);
        TextView input = (TextView) watch.findViewById(R.id.et_msg);
        // Counts every child of the chat node, entries and pushed messages alike, so a blank send
        // that wrote anything would change it.
        int before = ((Map<?, ?>) value("chat/" + CASTER)).size();
        click(watch, R.id.iv_enter);
        assertEquals(before, ((Map<?, ?>) value("chat/" + CASTER)).size()); // an empty message doesn't go out
        input.setText("nice show");
        click(watch, R.id.iv_enter);
        assertEquals("", input.getText().toString());
        // Relies on a map's toString, which renders each field as key=value.
        assertTrue(String.valueOf(value("chat/" + CASTER)).contains("message=nice show"));
        List<String> shown = chatTexts((RecyclerView) watch.findViewById(R.id.recyclerview));
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("fan joined.", "hi all", "nice show")) && !shown.contains("who am i"));
        screen(watch, "watch-chat.png");
    }

    @Test
    public void viewerListAndRankingPopupsShowTheViewers() throws Exception {
        // Seeded before the screen opens, with likePoint 30 for fan and 50 for big fan.
        root.child("liveViewerList/" + KEY + "/viewerList").setValue(map(
                "fan1", map("uid", "fan1", "name", "fan", "likePoint", 30), "fan2", map("uid", "fan2", "name", "big fan", "likePoint", 50)));
        VideoExoViewActivity2 watch = watchLive();
        fanEnters();
        assertEquals("2", text(watch, R.id.tv_viewer_count));

        click(watch, R.id.layout_viewer_count);
        Activity viewers = Robolectric.buildActivity(ViewerListPopupActivity.class, shadowOf(watch).getNextStartedActivity()).setup().get();
        // Lists the names of the chat entries, the viewer and then the fan who entered later.
        assertEquals(Arrays.asList("viewer", "fan"), rows(viewers, R.id.tv_name));
        screen(viewers, "watch-viewers.png");

        click(watch, R.id.lay_viewer_point);
        Activity ranks = Robolectric.buildActivity(ViewerRankingListPopupActivity.class, shadowOf(watch).getNextStartedActivity()).setup().get();
        // The ranking orders the viewerList by likePoint, so 50 comes before 30.
        assertEquals(Arrays.asList("big fan", "fan"), rows(ranks, R.id.tv_nickname));
        screen(ranks, "watch-ranking.png");
    }

    @Test
    public void goldStarsGoToTheBroadcasterUntilTheBalanceRunsOut() throws Exception {
        // 25 covers two Gold sends of 10, leaving 5. A third send needs 10 out of 5, so it shows
        // the payment dialog and the balance stays at 5.
        MainActivity.mUserInfo.setPpoint(25);
        VideoExoViewActivity2 watch = watchLive();
        click(watch, R.id.lay_gift);
        RecyclerView stars = (RecyclerView) watch.findViewById(R.id.list_star);
        // Measures and idles so the picker's rows exist before one is tapped.
        measure(stars, 800);
        idle(1000);
        screen(watch, "watch-stars.png");
        click(stars.getChildAt(1), R.id.layout); // after the free default: Gold, 10 stars
        click(watch, R.id.layout_chat_root); // each tap on the screen sends the chosen star
        click(watch, R.id.layout_chat_root);
        // Long enough for the one-second wait before each send is written.
        idle(2000);
        assertEquals("5", text(watch, R.id.tv_my_payment_star1));
        assertEquals(5L, value("user/" + me + "/ppoint"));
        // 2 sends × 10 = 20.
        assertEquals(20L, value("user/" + CASTER + "/point")); // the server credits the broadcaster's received stars
        assertNull(dialog());
        click(watch, R.id.layout_chat_root);
        assertEquals("5", text(watch, R.id.tv_my_payment_star1));
        assertEquals(string(R.string.mediaplay_payment_star), text(dialog(), R.id.tv_desc));
    }

    @Test
    public void starsSentJustBeforeLeavingStillReachTheBroadcaster() throws Exception {
        MainActivity.mUserInfo.setPpoint(25);
        ActivityController<VideoExoViewActivity2> screen = Robolectric.buildActivity(VideoExoViewActivity2.class,
                intent(VideoExoViewActivity2.class, publish(liveUrl()), liveUrl())).setup();
        TestSupport.idle();
        VideoExoViewActivity2 watch = screen.get();
        click(watch, R.id.lay_gift);
        RecyclerView stars = (RecyclerView) watch.findViewById(R.id.list_star);
        measure(stars, 800);
        idle(1000);
        click(stars.getChildAt(1), R.id.layout); // Gold, 10 stars
        click(watch, R.id.layout_chat_root);
        screen.pause().stop().destroy(); // within the second that the send waits
        idle(2000);
        // One send of 10: 25 − 10 = 15 for the viewer, and 10 for the broadcaster.
        assertEquals(15L, value("user/" + me + "/ppoint"));
        assertEquals(10L, value("user/" + CASTER + "/point"));
    }

    @Test
    public void shareCopiesTheBroadcastLink() throws Exception {
        VideoExoViewActivity2 watch = watchLive();
        click(watch, R.id.lay_share);
        // The share screen starts only after the link is ready, so the test polls for it.
        waitFor(() -> shadowOf(watch).peekNextStartedActivity() != null);
        Intent share = shadowOf(watch).getNextStartedActivity();
        String link = share.getStringExtra("broadCastUrl");
        // A short link that the shortener resolves to the share landing page.
        java.net.HttpURLConnection resolve = (java.net.HttpURLConnection) new java.net.URL(link).openConnection();
        // Without redirects the 302 and its Location stay visible. The link must be shorter than
        // 40 characters and point at the landing page.
        resolve.setInstanceFollowRedirects(false);
        assertEquals(302, resolve.getResponseCode());
        assertTrue(link, link.length() < 40 && resolve.getHeaderField("Location").startsWith(PlupConfig.FACEBOOK_LANDING_URL));
        Activity popup = Robolectric.buildActivity(SharePopupActivity.class, share).setup().get();
        screen(popup, "watch-share.png");
        click(popup, R.id.layout_copy_link);
        assertEquals(link, ((ClipboardManager) popup.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(string(R.string.sharepopup_link_copy_toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reportSendsAScreenshotOfTheBroadcast() throws Exception {
        VideoExoViewActivity2 watch = watchLive();
        // The player's texture gets a frame to capture (Robolectric draws no video surface).
        java.lang.reflect.Field surface = TextureView.class.getDeclaredField("mSurface");
        // TextureView keeps its surface in a private field, so reflection is needed to set one
        // that the capture can read.
        surface.setAccessible(true);
        surface.set(watch.mVideoView, new SurfaceTexture(false));
        click(moreMenu(watch), R.id.tv_chatting);
        waitFor(() -> dialog() instanceof ConfirmDialog2);
        click(dialog(), R.id.btn_ok);
        // The report also leaves a marker under the broadcast's own node.
        assertNotNull(value("live/" + KEY + "/reportUser/" + me));
        // Takes the first pushed report, and only one is written in this test.
        Map<?, ?> report = (Map<?, ?>) ((Map<?, ?>) value("ReportLive")).values().iterator().next();
        assertEquals(Arrays.asList(KEY, me), Arrays.asList(report.get("liveKey"), report.get("report_uid")));
        String img = (String) report.get("img");
        // The object key is the part of the image URL from "live_report/" on, and the URL itself
        // is the failure message.
        assertNotNull(img, LocalS3Server.get("img.streamhost.example", img.substring(img.indexOf("live_report/"))));
    }

    @Test
    public void popupPlayerKeepsPlayingOverOtherApps() throws Exception {
        VideoExoViewActivity2 watch = watchLive();
        // Waits for the screen's own playlist request, so that the count is 1 before the floating
        // player starts.
        waitFor(() -> served.size() == 1);
        click(moreMenu(watch), R.id.tv_popup_video);
        // Created from the intent the screen started. Only create runs, and that is enough to add
        // the window and open the stream.
        PopupExoService popup = Robolectric.buildService(PopupExoService.class, shadowOf(watch).getNextStartedService()).create().get();
        idle(200);
        assertTrue(shadowOf(watch).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME)); // the player screen steps aside
        waitFor(() -> served.size() == 2);
        assertEquals(2, served.size()); // the floating player opened the stream too
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(popup.getSystemService(Context.WINDOW_SERVICE))).getViews();
        // The last view added to the window manager is the floating player.
        View floating = windows.get(windows.size() - 1);
        TestSupport.saveScreen(floating, "watch-popup.png");
        // Down at time 0 and up at time 10, both at (5, 5), makes a tap with no drag.
        floating.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        floating.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals(liveUrl(), shadowOf(popup).getNextStartedActivity().getStringExtra("url")); // a tap goes back to the player
        // After sending the viewer back, the service stops itself.
        assertTrue(shadowOf(popup).isStoppedBySelf());
    }

    /** Opens a 60 s recording of the broadcast (from time 1000000) whose chat file holds LINES. */
    private ActivityController<VideoExoViewActivity2> openRecording(String lines) throws Exception {
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/vod/" + CASTER;
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // try-with-resources closes the zip, which writes its directory before the bytes are
        // taken.
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("chat.txt"));
            out.write(lines.getBytes("UTF-8"));
        }
        // This path ends in chat.zip, so a set chatHeld holds its download.
        files.put("/vod/" + CASTER + "/chat.zip", zip.toByteArray());
        profile("fan1", "fan");
        LiveInfo info = publish(null); // as LiveListFragment2 builds a vodMainList entry
        // Rekeyed after publishing, so only the intent carries the recording's key and times. The
        // end time, 1060000, is 1000000 plus 60 s, which matches the duration.
        info.setKey(KEY + "_1000000");
        info.setStartTime(1000000);
        info.setEndTime(1060000);
        info.setDuration(60);
        info.setVodPath(base + "/index.m3u8");
        info.setChatPath(base + "/chat.zip");
        return Robolectric.buildActivity(VideoExoViewActivity2.class, intent(VideoExoViewActivity2.class, info, info.getVodPath()).putExtra("is_vod", true)).setup();
    }

    @Test
    public void recordedBroadcastReplaysItsChat() throws Exception {
        // Chat lines read uid||type||time, plus ||message for messages, with times on the same ms
        // clock as the start. Both lines here fall at offset 0.
        ActivityController<VideoExoViewActivity2> screen = openRecording("fan1||-1||1000000\nfan1||0||1000000||great show\n");
        VideoExoViewActivity2 watch = screen.get();
        RecyclerView chat = (RecyclerView) watch.findViewById(R.id.recyclerview);
        waitFor(() -> chatTexts(chat).contains("great show"));
        assertEquals(Arrays.asList("fan joined.", "great show"), chatTexts(chat));
        assertTrue(served.contains("/vod/" + CASTER + "/index.m3u8"));
        // Opening a recording pushes a view-count entry that carries the broadcaster's uid.
        assertEquals(CASTER, ((Map<?, ?>) ((Map<?, ?>) value("addVodViewCount")).values().iterator().next()).get("uid"));
        // Replaying the chat writes nothing to the live chat node.
        assertNull(value("chat/" + CASTER));
        screen(watch, "watch-vod.png");
        screen.pause().stop().destroy(); // stops the chat reader thread
    }

    /** The viewer drags the seek bar's thumb to MS, and playback goes on from there. */
    private static void seek(VideoExoViewActivity2 watch, int ms) {
        SeekBar bar = (SeekBar) watch.findViewById(R.id.seek_video);
        bar.setMax(60000); // the stand-in player tells no length
        SeekBar.OnSeekBarChangeListener thumb = shadowOf(bar).getOnSeekBarChangeListener();
        // Start, change with fromUser true, then stop reproduces a drag through the bar's own
        // listener.
        thumb.onStartTrackingTouch(bar);
        bar.setProgress(ms);
        thumb.onProgressChanged(bar, ms, true);
        thumb.onStopTrackingTouch(bar);
        watch.mVideoView.seekTo(ms + 100); // the stand-in player does not play on by itself
        idle(200);
    }

    @Test
    public void seekingARecordedBroadcastShowsTheChatFromThereOn() throws Exception {
        // Holds the chat download so that the first seek happens before any chat line is read.
        chatHeld = new CountDownLatch(1);
        ActivityController<VideoExoViewActivity2> screen = openRecording("fan1||-1||1000000\nfan1||0||1010000||early\nfan1||0||1040000||mid\nfan1||0||1050000||late\n");
        VideoExoViewActivity2 watch = screen.get();
        RecyclerView chat = (RecyclerView) watch.findViewById(R.id.recyclerview);
        seek(watch, 30000); // before the chat has arrived
        chatHeld.countDown();
        // At 41000 the offsets give this: the join (0) and "early" (10000) fall before the 30000
        // seek, "mid" (40000) has passed, and "late" (50000) has not. That leaves only "mid".
        watch.mVideoView.seekTo(41000);
        // Advances the looper clock by 100 ms each round, which plain sleeping would not do.
        for (int n = 0; n < 100 && !chatTexts(chat).contains("mid"); n++) {
            Thread.sleep(50);
            idle(100);
        }
        assertEquals(Arrays.asList("mid"), chatTexts(chat));

        // 55000 is past the last chat at offset 50000, so the list should empty.
        seek(watch, 55000); // past the last chat
        for (int n = 0; n < 40 && !chatTexts(chat).isEmpty(); n++) {
            Thread.sleep(50);
            idle(100);
        }
        assertEquals(Collections.emptyList(), chatTexts(chat));
        screen.pause().stop().destroy();
    }

    @Test
    public void viewerBlockedByTheBroadcasterIsSentOut() throws Exception {
        ShadowChoreographer.setPaused(true); // the main screen blinks forever; frames wait for the clock
        publish(liveUrl());
        // MainActivity starts an activity for a result on creation, and the test answers it with
        // RESULT_OK below.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(100);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        idle(800);
        RecyclerView list = (RecyclerView) main.findViewById(R.id.list);
        // Taps the card for the published broadcast, the only row with a tv_subject view.
        for (int k = 0; k < list.getChildCount(); k++) if (list.getChildAt(k).findViewById(R.id.tv_subject) != null) list.getChildAt(k).performClick(); // its one card
        // Opened from the intent MainActivity built on that tap, so the extras come from the real
        // list and not from intent().
        VideoExoViewActivity2 watch = Robolectric.buildActivity(VideoExoViewActivity2.class, shadowOf(main).getNextStartedActivity()).setup().get();
        idle(100);
        assertNotNull(entry());

        // Writing the viewer under blockUser should bring a toast, remove the chat entry and send
        // the screen back to MainActivity.
        root.child("live/" + KEY + "/blockUser/" + me).setValue(map("displayName", "viewer", "imgPath", ""));
        // Polls for at most 20 × 50 ms of looper time.
        for (int k = 0; k < 20 && ShadowToast.getTextOfLatestToast() == null; k++) idle(50);
        assertEquals(string(R.string.mediaplay_block_user_now_desc), ShadowToast.getTextOfLatestToast());
        assertNull(entry());
        assertEquals(MainActivity.class.getName(), next(watch));
    }
}
