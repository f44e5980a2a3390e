/*
 * Drives the feed end to end under Robolectric. Posts and comments are written straight into the
 * database in the shape the app stores, the app is opened from IntroActivity through MainActivity
 * to the feed tab, and views are then tapped and read. setUp pauses frames, so idle() advances the
 * looper clock to let posted work and frame callbacks run, and waitFor() polls for work that
 * finishes on other threads. Every activity opened through start() is recorded and destroyed in
 * reverse order after each test. Comment screens are started for a result, and closed() hands that
 * result to MainActivity by hand.
 */
package tv.pandora.plup;

import static tv.pandora.plup.TestSupport.map;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import s3.LocalS3Server;
import tv.pandora.plup.ui.CameraFilterActivity;
import tv.pandora.plup.ui.FeedCommentActivity;
import tv.pandora.plup.ui.FeedWriteActivity;
import tv.pandora.plup.ui.IntroActivity;
import tv.pandora.plup.ui.MainActivity;
import tv.pandora.plup.ui.chat.FeedFragment;

/** The feed: write, list, page, comment, link preview, like, post menu (the report lists: AdminTest). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp") // saveScreen's size: drawing moves no row
public class FeedTest {
    private final Firebase db = new Firebase(PlupConfig.FIREBASE_AUTH_URL);
    /**
     * The uid returned by signIn; posts and comments keyed with it count as the current user's
     * own.
     */
    private String me;
    /**
     * A file URI for a small JPEG in the cache dir. It serves as every post's imgPath and as the
     * gallery pick in the write test.
     */
    private String pic;
    private MainActivity main;
    private RecyclerView feed;
    /**
     * The intent that opened the latest comment screen; closed() needs it to match the result to
     * its request.
     */
    private Intent postIntent;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // With the choreographer paused, frames run only when the looper clock moves, and idle()
        // is what moves it.
        ShadowChoreographer.setPaused(true);
        me = TestSupport.signIn("me@plup.test", "pw1234");
        // Gives the signed-in user a profile, so rows written by this user can show the name "Me".
        db.child("profile/" + me).setValue(map("displayName", "Me", "uid", me));
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pic.jpg");
        pic = Uri.fromFile(file).toString();
        // Try-with-resources closes the stream, so the JPEG is complete on disk before any screen
        // decodes it.
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            b.eraseColor(0xff2080c0);
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Profiles for u1 to u3 let rows fill in names such as User3 after they are bound.
        for (int i = 1; i <= 3; i++) db.child("profile/u" + i).setValue(map("displayName", "User" + i, "uid", "u" + i));
    }

    /**
     * Controllers for every screen this test opened, oldest first.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    private <A extends Activity> A start(Class<A> type, Intent intent) {
        // setup() takes the activity through create, start and resume; the controller is kept so
        // tearDown can end it.
        ActivityController<A> c = Robolectric.buildActivity(type, intent).setup();
        started.add(c);
        return c.get();
    }

    /** Closes the screens: no frame of theirs may run when the next test starts. */
    @After
    public void tearDown() {
        // Screens are closed newest first, so a screen opened on top goes before the one beneath
        // it.
        for (int i = started.size() - 1; i >= 0; i--) started.get(i).pause().stop().destroy();
    }

    /** Runs the looper and frames a while: the main screen animates forever; a pending frame holds posted work back. */
    private static void idle() {
        // Moving the clock 300 ms runs delayed tasks and the paused frames; the plain idle() then
        // runs what those frames posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** For work on other threads: runs the looper until COND holds. */
    private static void waitFor(Callable<Boolean> cond) throws Exception {
        // Up to 200 rounds of a 50 ms sleep plus idle(), roughly ten seconds of wall time. The
        // assert after the loop fails the test if COND still does not hold.
        for (int i = 0; i < 200 && !cond.call(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(cond.call());
    }

    /** A post as the writer's phone stores it under mainFeedList/<uid>__<time>. */
    private void post(String uid, String msg, long ts) {
        // The key joins the uid and the time, so u1 posting at T+1000 lands under
        // mainFeedList/u1__<T+1000>. Key order then follows time for a given uid.
        db.child("mainFeedList/" + uid + "__" + ts).setValue(map("uid", uid, "author", "A" + uid, "message", msg, "timeStamp", ts,
                "type", 2L, "imgPath", pic, "room_key", "r" + ts, "room_uid", uid, "video", ""));
    }

    private int size(String path) {
        // Casts the value to a Map. A path with no children yields null or a plain value, and the
        // call then throws.
        return ((Map<?, ?>) read(path)).size();
    }

    /** Reads PATH from the database stand-in (its answer may wait behind a pending frame). */
    private Object read(String path) {
        // Slot 0 holds the value and slot 1 the snapshot. Arrival is tested on the snapshot,
        // because a missing path's value is itself null.
        final Object[] out = new Object[2];
        db.child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot s) { out[0] = s.getValue(); out[1] = s; }
            public void onCancelled(FirebaseError e) { }
        });
        // Up to 20 rounds of idle(), each moving the clock 300 ms, wait for the answer.
        for (int i = 0; i < 20 && out[1] == null; i++) idle();
        return out[0];
    }

    /** From the launcher: IntroActivity opens MainActivity, which asks it again; then the feed tab. */
    private void openFeed() {
        // The launcher starts with no intent, and the intent it started next is the one used to
        // open MainActivity.
        Activity launcher = start(IntroActivity.class, null);
        main = start(MainActivity.class, shadowOf(launcher).getNextStartedActivity());
        idle();
        // MainActivity starts the intro screen again for a result; answering RESULT_OK lets it go
        // on to its tabs.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        idle();
        tap(main, R.id.iv_actionbar_feed);
        idle();
        feed = (RecyclerView) feedFragment().getView().findViewById(R.id.list);
    }

    private FeedFragment feedFragment() {
        // Returns the first FeedFragment the manager holds, or null before the feed tab has made
        // one.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (f instanceof FeedFragment) return (FeedFragment) f;
        return null;
    }

    private static View row(RecyclerView list, int position) {
        // Scrolling and idling bind and lay out the row. If the row is still not laid out,
        // findViewHolderForAdapterPosition gives null and this throws.
        list.scrollToPosition(position);
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /** Types TEXT into FIELD and taps BUTTON. */
    private static void enter(Activity a, int field, String text, int button) {
        ((EditText) a.findViewById(field)).setText(text);
        tap(a, button);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The comment screen A has closed: the feed gets its result. */
    private void closed(FeedCommentActivity a) {
        // Checks first that the screen really finished, so no result is forwarded from a screen
        // that stayed open.
        assertTrue(a.isFinishing());
        // The result goes back under the same intent that started the screen, so MainActivity
        // treats it as the answer to that request.
        shadowOf(main).receiveResult(postIntent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        idle();
    }

    private static void tapPicture(FeedCommentActivity a) {
        // The comment list shows the newest comment first and the post header last. With one
        // comment, position 2 is the header that holds the post's picture.
        row(comments(a), 2).findViewById(R.id.iv_img).performClick();
    }

    /** Taps the post at POSITION and opens the comment screen it asks for. */
    private FeedCommentActivity openPost(int position) throws Exception {
        // Tapping the message starts the comment screen for a result, and its intent is kept for
        // closed().
        row(feed, position).findViewById(R.id.tv_message).performClick();
        postIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        FeedCommentActivity a = start(FeedCommentActivity.class, postIntent);
        // The comment fragment is attached after work that may run off the main thread, so this
        // polls for it.
        waitFor(() -> a.getSupportFragmentManager().findFragmentById(R.id.fragment) != null);
        return a;
    }

    private static RecyclerView comments(FeedCommentActivity a) {
        return (RecyclerView) a.getSupportFragmentManager().findFragmentById(R.id.fragment).getView().findViewById(R.id.list);
    }

    /**
     * A depth-first walk that collects every view of TYPE, the root included, into OUT.
     */
    private static List<View> find(View v, Class<?> type, List<View> out) {
        if (type.isInstance(v)) out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), type, out);
        return out;
    }

    /** Lets rows settle and draws the screen; view animations (fade-ins) run only on a real screen: ended. */
    private static void shot(Activity a, String name) throws Exception {
        // Eight rounds of a 100 ms sleep plus idle() give image loads on other threads time to
        // land before the picture is taken.
        for (int i = 0; i < 8; i++) {
            Thread.sleep(100);
            idle();
        }
        // Clearing animations jumps each view to its final state, so the saved image does not
        // catch a fade halfway.
        for (View v : find(a.getWindow().getDecorView(), View.class, new ArrayList<View>())) v.clearAnimation();
        TestSupport.saveScreen(a.getWindow().getDecorView(), name);
    }

    /**
     * An hour before the class loads. Posts get times that are whole seconds after it, and
     * openFeed then lists them as recent.
     */
    private static final long T = System.currentTimeMillis() - 3600_000L;

    @Test
    public void feedListsNewestFirstUnderTheNoticeAndOpensAPost() throws Exception {
        // Posts by u1, u2 and u3 at T+1 s, T+2 s and T+3 s, so u3's post is the newest.
        for (int i = 1; i <= 3; i++) post("u" + i, "post " + i, T + i * 1000L);
        openFeed();
        shot(main, "feed-main.png");
        // Three posts plus the notice row at position 0.
        assertEquals(4, feed.getAdapter().getItemCount());
        assertEquals("Welcome to Plup! Be kind in the chats.", text(row(feed, 0), R.id.tv_notice)); // the server's notice
        // Row i holds post 4-i: row 1 shows post 3 and row 3 shows post 1.
        for (int i = 1; i <= 3; i++) assertEquals("post " + (4 - i), text(row(feed, i), R.id.tv_message));
        // Names are filled in after the row is bound, so this polls until row 1 shows u3's profile
        // name.
        waitFor(() -> "User3".equals(text(row(feed, 1), R.id.tv_name)));
        FeedCommentActivity a = openPost(1);
        shot(a, "feed-comments.png");
        // With no comments, the list holds only the more-row and the header, so the header is at
        // position 1.
        assertEquals("post 3", text(row(comments(a), 1), R.id.tv_desc));
        waitFor(() -> "User3".equals(text(row(comments(a), 1), R.id.tv_nick)));
    }

    @Test
    public void feedPagesOlderPostsOnScrollUntilNoneAreLeft() throws Exception {
        // Thirty-five posts by u1, one second apart, so post 35 is the newest.
        for (int i = 1; i <= 35; i++) post("u1", "post " + i, T + i * 1000L);
        openFeed();
        // The first page holds 30 posts, post 35 down to post 6, plus the notice: 31 rows.
        assertEquals(31, feed.getAdapter().getItemCount()); // the notice, then posts
        assertEquals("post 35", text(row(feed, 1), R.id.tv_message));
        assertEquals("post 6", text(row(feed, 30), R.id.tv_message)); // the end is near: the next page comes
        idle();
        // The second page adds the remaining five posts, 5 down to 1: 31 + 5 = 36.
        assertEquals(36, feed.getAdapter().getItemCount());
        assertEquals("post 5", text(row(feed, 31), R.id.tv_message)); // post 6, the page bound, is not repeated
        assertEquals("post 1", text(row(feed, 35), R.id.tv_message));
        // Reaching the last row asks for more, but nothing older is left, so the count stays at
        // 36.
        row(feed, 35);
        idle();
        assertEquals(36, feed.getAdapter().getItemCount());
    }

    @Test
    public void writePostUploadsItsPictureAndTopsTheFeed() throws Exception {
        // Clears the S3 server, so keys() below holds only this test's upload.
        LocalS3Server.clear();
        post("u1", "older post", T);
        openFeed();
        feedFragment().getView().findViewById(R.id.iv_write).performClick();
        // The write screen is started without a result request, so it comes from
        // getNextStartedActivity.
        FeedWriteActivity w = start(FeedWriteActivity.class, shadowOf(main).getNextStartedActivity());
        enter(w, R.id.et_text, "my first post", R.id.tv_feed_write);
        assertEquals(w.getString(R.string.feed_no_image), ShadowToast.getTextOfLatestToast()); // refused: no picture
        // The picture: from the gallery, through the camera screen.
        tap(w, R.id.layout_img);
        // The picture area starts the camera screen for a result; that screen then asks the
        // gallery, whose answer carries the JPEG's URI.
        Intent camIntent = shadowOf(w).getNextStartedActivityForResult().intent;
        CameraFilterActivity cam = start(CameraFilterActivity.class, camIntent);
        tap(cam, R.id.tv_gallery);
        shadowOf(cam).receiveResult(shadowOf(cam).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.parse(pic)));
        // The camera screen's result is forwarded to the write screen under the intent that
        // started it.
        shadowOf(w).receiveResult(camIntent, shadowOf(cam).getResultCode(), shadowOf(cam).getResultIntent());
        shot(w, "feed-write.png");
        // Text of spaces only counts as no text.
        enter(w, R.id.et_text, "   ", R.id.tv_feed_write);
        assertEquals(w.getString(R.string.feed_no_text), ShadowToast.getTextOfLatestToast()); // refused: blank text
        enter(w, R.id.et_text, "my first post", R.id.tv_feed_write);
        // The write screen finishes only after its upload on another thread is done, so this
        // polls.
        waitFor(() -> w.isFinishing());
        // The first stored key shows the picture went under this user's profile path.
        assertTrue(LocalS3Server.keys().iterator().next().startsWith("img.media.example/user/" + me + "/profile/"));
        idle();
        // The new post tops the list at row 1, just under the notice, and the older post moves
        // down to row 2.
        assertEquals("my first post", text(row(feed, 1), R.id.tv_message));
        waitFor(() -> "Me".equals(text(row(feed, 1), R.id.tv_name)));
        assertEquals("older post", text(row(feed, 2), R.id.tv_message));
    }

    /** OWNER's post with one comment by u2 (counted), opened from the feed. */
    private FeedCommentActivity openCommentedPost(String owner) throws Exception {
        post(owner, "a post", T);
        // Sets the post's stored comment count to 1, which matches the single comment written
        // next.
        db.child("mainFeedList/" + owner + "__" + T + "/feed_comment_count").setValue(1L);
        // The comment lives under feed_comment at the post's own key, so it belongs to that post.
        db.child("feed_comment/" + owner + "__" + T + "/c1").setValue(map("uid", "u2", "author", "A", "message", "first!", "timeStamp", T + 10, "type", 1L));
        openFeed();
        FeedCommentActivity a = openPost(1);
        // Waits until the comment, the more-row and the header are all in the list.
        waitFor(() -> comments(a).getAdapter().getItemCount() == 3); // header, more-row, comment
        return a;
    }

    @Test
    public void commentIsAddedAndDeletedAndTheFeedGetsTheCount() throws Exception {
        FeedCommentActivity a = openCommentedPost("u1");
        RecyclerView list = comments(a);
        assertEquals("first!", text(row(list, 0), R.id.tv_message));
        enter(a, R.id.et_chat, "nice shot", R.id.iv_chat);
        idle();
        assertEquals("nice shot", text(row(list, 0), R.id.tv_message));
        // After the new comment there are four items, with the header at position 3 counting 2.
        assertEquals("2", text(row(list, 3), R.id.tv_count_comment));
        // Both comments are stored, and the post's counter in mainFeedList went up to 2.
        assertEquals(2, size("feed_comment/u1__" + T));
        assertEquals(2L, read("mainFeedList/u1__" + T + "/feed_comment_count"));
        // Delete our comment: long press, confirm.
        row(list, 0).findViewById(R.id.lay_root).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        idle();
        assertEquals(1, size("feed_comment/u1__" + T));
        assertEquals("first!", text(row(list, 0), R.id.tv_message));
        // With one comment left, the header is back at position 2.
        assertEquals("1", text(row(list, 2), R.id.tv_count_comment));
        tap(a, R.id.iv_back);
        closed(a);
        assertEquals("1", text(row(feed, 1), R.id.tv_comment_count));
        // Reopening from the launcher rebuilds the feed from the database, so the count shown now
        // is the stored one rather than the forwarded result.
        openFeed(); // the app started anew: the count as the server keeps it
        assertEquals("1", text(row(feed, 1), R.id.tv_comment_count));
    }

    @Test
    public void anothersPostTakesLikesOnItsPictureAndItsMenuOnlyShares() throws Exception {
        // u1's like total starts at 5, so the expected 7 below is 5 plus the two taps.
        db.child("user/u1").setValue(map("displayName", "User1", "like", 5L));
        FeedCommentActivity a = openCommentedPost("u1");
        tapPicture(a);
        tapPicture(a);
        assertEquals("2", text(row(comments(a), 2), R.id.tv_count_star)); // counted on screen at once
        assertNull(read("mainFeedList/u1__" + T + "/feed_star_count"));
        // 800 ms of clock lets the batched taps go out as one write.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800)); // then sent as one like of 2
        assertEquals(2L, read("mainFeedList/u1__" + T + "/feed_star_count"));
        // 5 + 2 = 7 on the post owner's like total.
        assertEquals(7L, read("user/u1/like"));
        assertNull(read("profileFeed/u1")); // a count is added to a post that is there, and makes none
        List<View> items = openMenu(a);
        assertEquals(1, items.size()); // share only
        items.get(0).performClick();
        // The share item starts ReportSingoActivity, which shows the post's text.
        Activity share = start(tv.pandora.plup.ui.ReportSingoActivity.class, shadowOf(a).getNextStartedActivity());
        shot(share, "feed-share.png");
        assertEquals("a post", text(share.getWindow().getDecorView(), R.id.tv_desc));
        tap(a, R.id.iv_back);
        closed(a);
        assertEquals("2", text(row(feed, 1), R.id.tv_star_count));
        openFeed(); // the app started anew
        assertEquals("2", text(row(feed, 1), R.id.tv_star_count));
    }

    @Test
    public void linkInACommentGetsThePagesPreview() throws Exception {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Every path answers with an og:title. Only /page adds an og:image, which points back at
        // this same server.
        server.createContext("/", x -> { // /page has a picture for its preview, other pages not
            byte[] page = ("<html><head><meta property='og:title' content='Plup page'>" + (x.getRequestURI().getPath().equals("/page")
                    ? "<meta property='og:image' content='" + base + "/pic.jpg'>" : "") + "</head></html>").getBytes("UTF-8");
            x.sendResponseHeaders(200, page.length);
            x.getResponseBody().write(page);
            x.close();
        });
        server.start();
        try {
            FeedCommentActivity a = openCommentedPost(me);
            enter(a, R.id.et_chat, "look " + base + "/page", R.id.iv_chat);
            String path = "feed_comment/" + me + "__" + T;
            // The existing comment plus the new one make 2 stored comments.
            waitFor(() -> size(path) == 2);
            RecyclerView list = comments(a);
            // The page title is put on its own line ahead of the typed text.
            assertEquals("Plup page\nlook " + base + "/page", text(row(list, 0), R.id.tv_message));
            // The stored comment carries the og:image address as its imgPath.
            assertTrue(String.valueOf(read(path)).contains("imgPath=" + base + "/pic.jpg"));
            assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.iv_image).getVisibility());
            // No og:image, no preview: the comment stays as typed.
            enter(a, R.id.et_chat, base + "/plain", R.id.iv_chat);
            // A third comment, this one linking to a page without og:image.
            waitFor(() -> size(path) == 3);
            assertEquals(base + "/plain", text(row(list, 0), R.id.tv_message));
            assertEquals(View.GONE, row(list, 0).findViewById(R.id.iv_image).getVisibility());
            shot(a, "feed-link.png");
        } finally {
            // stop(0) frees the port at once, and runs even when an assertion fails.
            server.stop(0);
        }
    }

    /** Droppy items shown for the header's option button. */
    private List<View> openMenu(FeedCommentActivity a) {
        RecyclerView list = comments(a);
        // The header is the last item, and its option button opens the menu.
        row(list, list.getAdapter().getItemCount() - 1).findViewById(R.id.btn_option).performClick();
        idle();
        // Collects every menu item view now in the screen's window.
        return find(a.getWindow().getDecorView(), com.shehabic.droppy.views.DroppyMenuItemView.class, new ArrayList<View>());
    }

    @Test
    public void ownPostTakesNoLikeAndItsMenuDeletesIt() throws Exception {
        FeedCommentActivity a = openCommentedPost(me);
        // A tap on the picture of the user's own post.
        tapPicture(a);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertNull(read("mainFeedList/" + me + "__" + T + "/feed_star_count")); // no like for one's own post
        List<View> items = openMenu(a);
        shot(a, "feed-menu.png");
        assertEquals(2, items.size()); // share, delete
        // The second item is delete, and it asks for confirmation first.
        items.get(1).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        idle();
        // The post is gone from mainFeedList, and a record is kept under mainFeedListRemove.
        assertNull(read("mainFeedList/" + me + "__" + T));
        assertNotNull(read("mainFeedListRemove/" + me + "__" + T));
        closed(a);
        // Only the notice row is left in the feed.
        assertEquals(1, feed.getAdapter().getItemCount()); // the notice
    }

    @Test
    public void moreRowLoadsOlderCommentsUntilNoneAreLeft() throws Exception {
        post("u1", "a post", T);
        // Thirty-two comments c1 to c32, keyed c101 to c132 with times T+1 to T+32, so key order
        // follows time.
        for (int i = 1; i <= 32; i++)
            db.child("feed_comment/u1__" + T + "/c" + (100 + i)).setValue(map("uid", "u2", "author", "A", "message", "c" + i, "timeStamp", T + i, "type", 1L));
        openFeed();
        FeedCommentActivity a = openPost(1);
        RecyclerView list = comments(a);
        // The 30 newest comments, c32 down to c3, are at positions 0 to 29, with the more-row at
        // 30 and the header at 31.
        waitFor(() -> list.getAdapter().getItemCount() == 32); // the 30 newest, the more-row, the header
        assertEquals("c32", text(row(list, 0), R.id.tv_message));
        assertEquals("c3", text(row(list, 29), R.id.tv_message));
        row(list, 30).performClick();
        idle();
        // Tapping the more-row adds c2 and c1: 32 + 2 = 34, which moves the more-row to 32 and the
        // header to 33.
        assertEquals(34, list.getAdapter().getItemCount());
        assertEquals("c2", text(row(list, 30), R.id.tv_message)); // c3, the page bound, is not repeated
        assertEquals("c1", text(row(list, 31), R.id.tv_message));
        // A second tap finds nothing older, and the count stays at 34.
        row(list, 32).performClick();
        idle();
        assertEquals(34, list.getAdapter().getItemCount());
        assertEquals(View.GONE, row(list, 32).getVisibility()); // nothing older: the more-row goes
    }
}
