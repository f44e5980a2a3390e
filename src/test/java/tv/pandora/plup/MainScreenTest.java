/*
 * Opens MainActivity and the screens it starts under Robolectric. Broadcasts, events, notices and
 * VOD records are written into the database in the shape phones and servers keep them, and the
 * tests check lists, tabs, dialogs and started intents. Frames are paused, so settle() moves the
 * clock and draws the decor view by hand at 480x800 to let loaders and animations progress.
 * openMain() answers the intro screen that MainActivity asks for before it shows anything. The VOD
 * tests run the host's ffmpeg and upload an HLS recording through AwsHelper's S3 client.
 */
package tv.pandora.plup;

import static tv.pandora.plup.TestSupport.map;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.firebase.client.Firebase;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import servers.LocalWebServer;
import tv.pandora.plup.common.AwsHelper;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.common.NoticeDialog;
import tv.pandora.plup.data.LiveInfo;
import tv.pandora.plup.ui.*;
import tv.pandora.plup.ui.chat.*;

/** The main screen: tabs, live list, categories, events, notices, the server's blocked words and edge servers, the VOD list and saving a VOD as MP4. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {

    private final Firebase db = new Firebase(PlupConfig.FIREBASE_AUTH_URL);
    private String me;

    @Before
    public void setUp() {
        TestSupport.reset();
        // mUserInfo is static, so it is cleared here; otherwise a user loaded by an earlier test
        // would still be seen.
        MainActivity.mUserInfo = null;
        // The star blinks restart themselves forever; frames then run only as the clock moves.
        ShadowChoreographer.setPaused(true);
        me = TestSupport.signIn("me@example.com", "secret1");
    }

    /** Runs what is due, draws a frame, lets 800 ms pass and draws again (frames wait for the clock here). */
    private static void settle(Activity a) {
        TestSupport.idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // a first frame attaches a new window
        frame(a);
        // 800 ms of clock lets delayed work and blinking animations advance before the second
        // frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        frame(a);
        TestSupport.idle();
    }

    private static void frame(Activity a) {
        View root = a.getWindow().getDecorView();
        // An exact 480x800 measure and layout, so rows are placed the same way on every run.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        // What the view root does before drawing a frame, so view animations see time pass.
        ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
        // Draws into an off-screen bitmap only to run the draw pass and the animation steps inside
        // it.
        root.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
    }

    /** A broadcast as a broadcaster's phone keeps it under live/B:country:uid (a fresh keep-alive). */
    private void broadcast(String uid, String title, String category, long startTime) {
        // A currentFlag equal to the current server time counts as a fresh keep-alive;
        // liveListLeavesOutStaleOwnAndUninvitedPrivateBroadcasts shows one 25 s old is left out.
        // Connection YES and isPrivate 0 make the broadcast public and live.
        db.child("live/B:KR:" + uid).setValue(map("uid", uid, "displayName", "dj " + uid, "title", title, "url",
                "http://127.0.0.1:9000/live/" + uid + "/index.m3u8", "connection", "YES", "currentFlag",
                CommonUtils.getServerTimestamp(), "startTime", startTime, "category", category, "isPrivate", 0, "os", "aos"));
    }

    private MainActivity openMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idle();
        // MainActivity starts the intro screen for a result; RESULT_OK lets it go on to its tabs.
        Intent intro = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(intro, Activity.RESULT_OK, null);
        settle(main);
        return main;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Dialog d, int id) {
        return text(d.getWindow().getDecorView(), id);
    }

    /** Titles of the cards the live list shows, top to bottom. */
    private static List<String> cards(Activity main) {
        // Reads only the child views now attached, that is the rows laid out on screen, not every
        // item in the adapter.
        RecyclerView list = (RecyclerView) main.findViewById(R.id.list);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i).findViewById(R.id.layout_root);
            if (row != null && row.getVisibility() == View.VISIBLE && row.findViewById(R.id.tv_subject) != null) // not the event banner
                out.add(text(row, R.id.tv_subject));
        }
        return out;
    }

    @Test
    public void liveListShowsBroadcastsLiveAndOpensTheWatchScreen() throws Exception {
        MainActivity main = openMain();
        broadcast("u1", "older show", "c1", CommonUtils.getServerTimestamp() - 60000);
        broadcast("u2", "newer show", "c2", CommonUtils.getServerTimestamp() - 1000);
        settle(main);
        // The broadcast with the later start time comes first.
        assertEquals(Arrays.asList("newer show", "older show"), cards(main));
        TestSupport.saveScreen(main.getWindow().getDecorView(), "main-live-list.png");

        // A new broadcast arrives and u1's is removed, and the list follows both changes.
        broadcast("u3", "fresh show", "c1", CommonUtils.getServerTimestamp());
        db.child("live").child("B:KR:u1").removeValue();
        settle(main);
        assertEquals(Arrays.asList("fresh show", "newer show"), cards(main));

        RecyclerView list = (RecyclerView) main.findViewById(R.id.list);
        // Position 0 is the event banner and position 1 the fresh show, so position 2 is the newer
        // show.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        Intent watch = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoExoViewActivity2.class.getName(), watch.getComponent().getClassName()); // an HLS stream
        assertEquals("http://127.0.0.1:9000/live/u2/index.m3u8", watch.getStringExtra("url"));
        assertEquals("B:KR:u2", ((LiveInfo) watch.getParcelableExtra("liveinfo")).getKey());
        // Its gift menu: the server's star types on sale after the free one, and its gift items.
        VideoExoViewActivity2 screen = Robolectric.buildActivity(VideoExoViewActivity2.class, watch).setup().get();
        settle(screen);
        screen.findViewById(R.id.lay_gift).performClick();
        settle(screen);
        // The free star type, 0, comes first, followed by the types on sale.
        assertEquals(Arrays.asList("0", "10", "50"), points((RecyclerView) screen.findViewById(R.id.list_star)));
        screen.findViewById(R.id.btn_menu02).performClick(); // the gift items' tab
        settle(screen);
        assertEquals(Arrays.asList("10", "50", "100"), points((RecyclerView) screen.findViewById(R.id.list_item)));
        TestSupport.saveScreen(screen.getWindow().getDecorView(), "main-watch-gifts.png");
    }

    private static List<String> points(RecyclerView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) out.add(text(list.findViewHolderForAdapterPosition(i).itemView, R.id.tv_point));
        return out;
    }

    @Test
    public void actionBarButtonsOpenEachMainTab() throws Exception {
        MainActivity main = openMain();
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
        int[] buttons = {R.id.iv_actionbar_feed, R.id.iv_actionbar_tiara, R.id.iv_actionbar_logo};
        Class<?>[] tabs = {FeedFragment.class, RankingFragment2.class, LiveListFragment2.class};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            settle(main);
            // The buttons lead to pages 1, 2 and 0: feed, ranking, then live list.
            assertEquals((i + 1) % 3, pager.getCurrentItem());
            for (Fragment f : main.getSupportFragmentManager().getFragments())
                if (tabs[i].isInstance(f)) assertEquals(pager.getScrollX(), f.getView().getLeft()); // the page in view
            TestSupport.saveScreen(main.getWindow().getDecorView(), "main-tab-" + tabs[i].getSimpleName() + ".png");
        }
    }

    @Test
    public void pickingACategoryShowsOnlyItsBroadcasts() throws Exception {
        MainActivity main = openMain(); // the server's categories: All, Music, Games
        // Two categories, Music and Games, one broadcast each; the newer one is listed first.
        broadcast("u1", "song", "krca02", CommonUtils.getServerTimestamp() - 2000);
        broadcast("u2", "match", "krca03", CommonUtils.getServerTimestamp() - 1000);
        settle(main);
        // The category grid opens over the list; the first category, All, is the one in force.
        View frame = main.findViewById(R.id.frame);
        assertEquals(View.VISIBLE, frame.getVisibility());
        assertEquals(Arrays.asList("match", "song"), cards(main));
        TestSupport.saveScreen(main.getWindow().getDecorView(), "main-category-grid.png");

        RecyclerView grid = (RecyclerView) frame.findViewById(R.id.list_category);
        // Position 3 of the grid holds Games.
        View games = grid.findViewHolderForAdapterPosition(3).itemView;
        assertEquals("Games", text(games, R.id.tv_name));
        games.performClick();
        settle(main);
        // Picking a category closes the grid over the list.
        assertEquals(View.GONE, frame.getVisibility());
        assertEquals(Arrays.asList("match"), cards(main));

        RecyclerView menu = (RecyclerView) main.findViewById(R.id.layout_category).findViewById(R.id.list_category);
        menu.findViewHolderForAdapterPosition(1).itemView.performClick(); // Music
        settle(main);
        assertEquals(Arrays.asList("song"), cards(main));
    }

    /** Taps the only broadcast in the live list and opens the screen that the tap starts. */
    private static <T extends Activity> T watchOnlyBroadcast(MainActivity main, Class<T> screen) {
        ((RecyclerView) main.findViewById(R.id.list)).findViewHolderForAdapterPosition(1).itemView.performClick(); // after the event banner
        Intent watch = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), watch.getComponent().getClassName());
        T opened = Robolectric.buildActivity(screen, watch).setup().get();
        settle(opened);
        return opened;
    }

    @Test
    public void chatRefusesAWordThatTheServerBlocks() throws Exception {
        MainActivity main = openMain(); // keeps the server's blocked words
        broadcast("u1", "show", "c1", CommonUtils.getServerTimestamp());
        settle(main);
        VideoExoViewActivity2 watch = watchOnlyBroadcast(main, VideoExoViewActivity2.class);
        // Opens the chat input, types a blocked word and sends it.
        watch.findViewById(R.id.lay_chatting).performClick();
        ((TextView) watch.findViewById(R.id.et_msg)).setText("what a scam");
        watch.findViewById(R.id.iv_enter).performClick();
        settle(watch);
        assertEquals(watch.getString(R.string.blockword_err), ShadowToast.getTextOfLatestToast());
        // The chat room is keyed by the broadcaster's uid, and none of its stored lines contains
        // the blocked word.
        assertFalse(String.valueOf(TestSupport.value("chat/u1")).contains("scam"));
    }

    @Test
    public void broadcastUnderAStreamNamePlaysFromAnEdgeServer() throws Exception {
        MainActivity main = openMain();
        broadcast("u7", "rtsp show", "c1", CommonUtils.getServerTimestamp());
        // The url field is replaced with a bare stream name instead of a full playlist address.
        db.child("live/B:KR:u7/url").setValue("live/u7"); // a broadcaster that gives its stream's name
        settle(main);
        // The server's second edge: the uid ends in 7 and the viewers are under 100, (0 + 7) % 2 edges.
        Uri edge = Uri.parse("rtsp://127.0.0.1:1936/live/u7");
        // Registers that RTSP source with ShadowMediaPlayer, with a 60000 ms duration and no
        // prepare delay, so the player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), edge), new ShadowMediaPlayer.MediaInfo(60000, 0));
        VideoViewActivity watch = watchOnlyBroadcast(main, VideoViewActivity.class);
        // Nine seconds of looper clock let the player prepare and the screen drop its progress
        // view.
        TestSupport.idle(9000);
        assertEquals(View.GONE, watch.findViewById(R.id.layout_progress).getVisibility());
        // The viewer's join line is stored under the room with type -1.
        assertEquals(-1L, ((Map<?, ?>) TestSupport.value("chat/u7/" + me)).get("type")); // the viewer joined
        TestSupport.saveScreen(watch.getWindow().getDecorView(), "main-watch-videoview.png");
    }

    @Test
    public void eventBannerShowsRunningEventsAndOpensTheEventPage() throws Exception {
        MainActivity main = openMain(); // the server's events: a running one and one that ended
        ViewPager banner = (ViewPager) main.findViewById(R.id.pager_event);
        assertTrue(banner.isShown());
        // The ended event is left out, so only the running one remains.
        assertEquals(1, banner.getAdapter().getCount());
        View page = banner.getChildAt(0);
        assertEquals("Plup festival", text(page, R.id.tv_title));
        TestSupport.saveScreen(main.getWindow().getDecorView(), "main-event-banner.png");

        page.performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(EventWebViewPopupActivity.class.getName(), open.getComponent().getClassName());
        EventWebViewPopupActivity event = Robolectric.buildActivity(EventWebViewPopupActivity.class, open).setup().get();
        settle(event);
        assertEquals("http://127.0.0.1:8080/event/festival", shadowOf((WebView) event.findViewById(R.id.webview)).getLastLoadedUrl());
        assertEquals("Plup festival", text(event.getWindow().getDecorView(), R.id.tv_top_name));
    }

    @Test
    public void eventBannerOfABroadcastOpensItsWatchScreen() throws Exception {
        broadcast("u1", "show", "c1", CommonUtils.getServerTimestamp());
        // An event of type live whose url is a broadcaster's uid. Its start and end bounds put it
        // in the running window, and visible is 1.
        db.child("event/android/KR/e3").setValue(map("title", "Live now", "type", "live", "url", "u1", "image", "http://127.0.0.1:8080/img/event_festival.png",
                "sort", 0, "starttime", 20160101, "endtime", 20991231, "visible", 1));
        MainActivity main = openMain();
        ViewPager banner = (ViewPager) main.findViewById(R.id.pager_event);
        for (int i = 0; i < banner.getChildCount(); i++)
            if ("Live now".equals(text(banner.getChildAt(i), R.id.tv_title))) banner.getChildAt(i).performClick();
        Intent watch = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoExoViewActivity2.class.getName(), watch.getComponent().getClassName());
        // The watch screen gets the broadcast's own title, not the event's title.
        assertEquals("show", watch.getStringExtra("title"));
    }

    @Test
    public void latestNoticePopsUpOnceAndTheNoticeListShowsAll() throws Exception {
        Locale before = Locale.getDefault();
        // The default locale is saved, changed, and put back in finally, so later tests see the
        // original.
        Locale.setDefault(Locale.KOREA); // notices are shown to Korean users only
        try {
            db.child("notice/n1").setValue(map("subject", "Maintenance", "contents", "Down at 2am", "time", 1000L));
            db.child("notice/n2").setValue(map("subject", "New stickers", "contents", "Ten new stickers", "time", 2000L));
            openMain();
            NoticeDialog shown = (NoticeDialog) ShadowDialog.getLatestDialog();
            assertTrue(shown.isShowing());
            // The notice with the later time, 2000 over 1000, is the one shown.
            assertEquals("New stickers", text(shown, R.id.tv_info));
            shown.dismiss();
            // A second openMain must not show the notice again, so the NoticeDialog count stays at
            // 1.
            openMain(); // already seen: not shown again
            int noticeDialogs = 0;
            for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof NoticeDialog) noticeDialogs++;
            assertEquals(1, noticeDialogs);

            SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
            settings.findViewById(R.id.layout_setting_notice).performClick();
            NoticeListActivity notices = Robolectric.buildActivity(NoticeListActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
            settle(notices);
            ListView list = (ListView) notices.findViewById(R.id.list);
            assertEquals(2, list.getAdapter().getCount());
            assertEquals("New stickers", text(list.getChildAt(0), R.id.tv_subject));
            TestSupport.saveScreen(notices.getWindow().getDecorView(), "main-notices.png");
            // Tapping the second row opens the older notice in a dialog.
            list.performItemClick(list.getChildAt(1), 1, 1);
            TestSupport.idle();
            assertEquals("Maintenance", text(ShadowDialog.getLatestDialog(), R.id.tv_info));
        } finally {
            Locale.setDefault(before);
        }
    }

    /** An admin opens the broadcaster's profile from a live card, its VOD tab, taps the VOD and picks "download". */
    private Dialog downloadVod(String vodPath) throws Exception {
        // Marks the signed-in user as an admin, since the download mode is offered only to admins.
        db.child("user").child(me).setValue(map("displayName", "Me", "isAdmin", 1));
        db.child("user/u2").setValue(map("displayName", "dj u2"));
        long start = CommonUtils.getServerTimestamp() - 3600000;
        // A VOD keyed by its start time under vodHistory2/u2, ending a minute after it starts.
        db.child("vodHistory2/u2/" + start).setValue(map("title", "last night", "endTime", start + 60000, "isPrivate", 0, "vodPath", vodPath));
        MainActivity main = openMain();
        broadcast("u2", "tonight", "c1", CommonUtils.getServerTimestamp());
        settle(main);
        RecyclerView list = (RecyclerView) main.findViewById(R.id.list);
        // The profile area of the first card, at position 1 after the event banner.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.layout_profile_info).performClick();
        profile = Robolectric.buildActivity(ProfileInfoActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        settle(profile);
        ((TabLayout) profile.findViewById(R.id.htab_tabs)).getTabAt(1).select();
        settle(profile);
        RecyclerView vods = null;
        for (Fragment f : profile.getSupportFragmentManager().getFragments())
            if (f instanceof VodHistoryFragment) vods = (RecyclerView) f.getView().findViewById(R.id.list);
        assertEquals(1, vods.getAdapter().getItemCount());
        View vod = vods.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("last night", text(vod, R.id.tv_name));
        TestSupport.saveScreen(profile.getWindow().getDecorView(), "main-vod-list.png");

        vod.findViewById(R.id.iv_img).performClick();
        TestSupport.idle();
        // Reads the dialog's private listView to reach the mode choices; entry 1 is the download
        // entry.
        ListView modes = ReflectionHelpers.getField(ShadowDialog.getLatestDialog(), "listView"); // the mode choice
        assertEquals("다운로드", modes.getAdapter().getItem(1));
        modes.performItemClick(null, 1, 1);
        TestSupport.idle();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        // The work runs on its own thread; its callbacks come back through the main looper.
        for (long end = System.currentTimeMillis() + 60000; progress.isShowing() && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return progress;
    }

    /**
     * Set by downloadVod, so each test can look in the profile screen's files dir afterwards.
     */
    private ProfileInfoActivity profile;

    @Test
    public void adminSavesAVodAsMp4ThroughFfmpeg() throws Exception {
        File ffmpeg = new File("/usr/bin/ffmpeg");
        assertTrue("Debian's ffmpeg package must be installed", ffmpeg.canExecute());
        // A recorded broadcast as the upload left it in the S3 stand-in: an HLS playlist and its segment.
        File hls = Files.createTempDirectory("vod").toFile();
        // Makes a one-second 160x120 test pattern at 10 fps with a sine tone, encoded as H.264 and
        // AAC and cut into 2 s HLS segments, which gives one segment plus its playlist.
        Process make = new ProcessBuilder(ffmpeg.getPath(), "-v", "error", "-f", "lavfi", "-i", "testsrc=d=1:s=160x120:r=10",
                "-f", "lavfi", "-i", "sine=d=1", "-c:v", "libx264", "-c:a", "aac", "-f", "hls", "-hls_time", "2",
                new File(hls, "index.m3u8").getPath()).inheritIO().start();
        assertEquals(0, make.waitFor());
        // Each file goes under vod/u2/ in the plup-kr bucket, the same path that VOD points to.
        for (File f : hls.listFiles()) AwsHelper.getS3Client(RuntimeEnvironment.getApplication(), "plup-kr").putObject("plup-kr", "vod/u2/" + f.getName(), f);
        assertFalse(downloadVod(VOD).isShowing());
        // The binary came from the web stand-in at PlupConfig.FFMPEG_BINARY_URL; the saved file is an MP4 (an ftyp box first).
        assertEquals(ffmpeg.length(), new File(profile.getFilesDir(), "ffmpeg").length());
        File[] saved = new File(Environment.getExternalStorageDirectory(), "MVideoEdit").listFiles();
        assertEquals(1, saved.length);
        // In an MP4 the first box's type sits in bytes 4 to 7 of the file.
        byte[] head = Arrays.copyOf(Files.readAllBytes(saved[0].toPath()), 8);
        assertEquals("ftyp", new String(head, 4, 4, "US-ASCII"));
    }

    /**
     * The playlist's address on the S3 endpoint, built from the bucket and key the upload above
     * uses.
     */
    private static final String VOD = PlupConfig.S3_ENDPOINT + "/plup-kr/vod/u2/index.m3u8";

    @Test
    public void savingAVodWithTheFfmpegHostDownEndsWithAMessage() throws Exception {
        // Nothing listens on the ffmpeg address (the next start serves it again): five tries, then the user is told.
        LocalWebServer.stop(new URL(PlupConfig.FFMPEG_BINARY_URL).getPort());
        assertFalse(downloadVod(VOD).isShowing());
        assertEquals("ffmpeg 다운로드 실패!!!!", ShadowToast.getTextOfLatestToast());
        // No binary is kept, and no output folder is made; listFiles gives null when the folder
        // does not exist.
        assertFalse(new File(profile.getFilesDir(), "ffmpeg").exists());
        assertNull(new File(Environment.getExternalStorageDirectory(), "MVideoEdit").listFiles());
    }

    @Test
    public void liveListLeavesOutStaleOwnAndUninvitedPrivateBroadcasts() throws Exception {
        MainActivity main = openMain();
        long now = CommonUtils.getServerTimestamp();
        broadcast("u1", "on air", "c1", now - 5000);
        broadcast("u2", "stale", "c1", now - 4000);
        // A keep-alive 25 s old marks this broadcast stale.
        db.child("live/B:KR:u2/currentFlag").setValue(now - 25000); // no keep-alive for 25 s
        broadcast(me, "my own", "c1", now - 3000);
        broadcast("u4", "closed", "c1", now - 2000);
        // Connection NO marks the broadcast closed.
        db.child("live/B:KR:u4/connection").setValue("NO"); // what onDisconnect leaves
        for (String uid : new String[]{"u5", "u6"}) // private rooms; only u5 has invited me
            db.child("live/P:KR:" + uid).setValue(map("uid", uid, "title", "private " + uid, "url", "http://127.0.0.1:9000/live/p.m3u8",
                    "connection", "YES", "currentFlag", now, "startTime", now - 1000, "isPrivate", 1,
                    "privateUser", uid.equals("u5") ? map(me, map("timestamp", now)) : null));
        settle(main);
        // The stale, own and closed broadcasts and u6's private room are all left out. u5's room
        // is listed first because it has the latest start time.
        assertEquals(Arrays.asList("private u5", "on air"), cards(main));
        // Setting connection to NO while the list is open removes the card live.
        db.child("live/B:KR:u1/connection").setValue("NO"); // the broadcaster's phone dropped
        settle(main);
        assertEquals(Arrays.asList("private u5"), cards(main));
    }
}
