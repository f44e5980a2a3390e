/*
 * Tests My page rankings and user search, the star lists, the log and push lists, and invite
 * rewards. setUp resets shared state, signs in, clears the local database and the static user info
 * on MainActivity, and seeds four profiles plus the user's node. Its static helpers are shared
 * with other tests; for example AdminTest calls openMain. settle moves the paused main-looper
 * clock by 100 ms per round and sleeps 20 ms of real time so background threads can answer. column
 * rereads a text view in each list row until the rows are filled, and serverTime fixes
 * ServerWorker's clock so star sends land on chosen days.
 */
package tv.pandora.plup;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ServerWorker;
import com.firebase.client.ValueEventListener;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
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
import org.robolectric.shadows.ShadowToast;

import tv.pandora.plup.data.DBManager;
import tv.pandora.plup.ui.ContactFirstFriendPopupActivity;
import tv.pandora.plup.ui.IntroActivity;
import tv.pandora.plup.ui.LogListActivity;
import tv.pandora.plup.ui.MainActivity;
import tv.pandora.plup.ui.SettingActivity;
import tv.pandora.plup.ui.StarListActivity;
import tv.pandora.plup.ui.StarMjListPopupActivity;
import tv.pandora.plup.ui.chat.RankingFragment2;

/** Rankings and user search on My page, star lists, the activity and push logs, and invite rewards. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// The window has the size the pictures are drawn at, so drawing one does not lay the lists out anew.
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class RankingTest {

    private final Firebase db = new Firebase(PlupConfig.FIREBASE_AUTH_URL);
    private String me;

    @Before
    public void setUp() {
        TestSupport.reset();
        // The star blinks restart themselves forever; frames then run only as the clock moves.
        ShadowChoreographer.setPaused(true);
        me = TestSupport.signIn("me@example.com", "secret1");
        // These are static fields, so values left by an earlier test would otherwise carry over
        // into this one.
        MainActivity.mUserInfo = null;
        MainActivity.mProfileInfo = null;
        // Empties the local log and push lists, which
        // logListShowsConversationsTheNoticeAndReceivedPushes fills itself.
        DBManager.createInstnace(RuntimeEnvironment.getApplication()).deleteAllDB();
        profile(me, "Me");
        profile("u1", "Kim");
        profile("u2", "Lee");
        profile("u3", "Park");
        // The signed-in user starts with 1000 ppoint; the reward test overwrites this with 5.
        db.child("user").child(me).setValue(m("displayName", "Me", "ppoint", 1000L));
    }

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> r = new HashMap<>();
        // Arguments alternate key and value, so m("a", 1L) gives {a=1}. An odd count throws on
        // kv[i + 1], and a key that is not a String throws on the cast.
        for (int i = 0; i < kv.length; i += 2) r.put((String) kv[i], kv[i + 1]);
        return r;
    }

    private void profile(String uid, String name) {
        db.child("profile").child(uid).setValue(m("uid", uid, "displayName", name));
    }

    /** Runs the main thread while the clock moves, giving the profile loader thread time to answer. */
    static void settle(int rounds, BooleanSupplier done) {
        // The condition is checked before each round, so a condition already true runs no rounds.
        // Otherwise the loop runs at most rounds × 100 ms of clock, with 20 ms of real sleep each.
        for (int i = 0; i < rounds && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void settle(BooleanSupplier done) {
        settle(100, done);
    }

    static void settle() {
        // Always runs eight full rounds, 800 ms of clock, because the condition is never true.
        settle(8, () -> false);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The texts of one view in each row of a list, once row animations and profile loads are over. */
    static List<String> column(ViewGroup list, int id) {
        List<String> out = new ArrayList<>();
        // Runs at least 4 rounds and then keeps going while any row still shows empty text, up to
        // 15 rounds; each round settles once and reads afresh. Rows without the view are skipped.
        for (int round = 0; round < 15 && (round < 4 || out.contains("")); round++) {
            settle(1, () -> false);
            out.clear();
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView t = (TextView) list.getChildAt(i).findViewById(id);
                if (t != null) out.add(t.getText().toString());
            }
        }
        return out;
    }

    static <T extends Fragment> T fragment(FragmentActivity a, Class<T> c) {
        // Returns the first attached fragment of that type, or null when there is none.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) if (c.isInstance(f)) return c.cast(f);
        return null;
    }

    static <T extends Activity> T next(Activity from, Class<T> c) {
        Intent i;
        // Discards started intents for other screens until one for the wanted class is found,
        // which is then built and settled; if the queue runs dry, it fails.
        while ((i = shadowOf(from).getNextStartedActivity()) != null) {
            if (c.getName().equals(i.getComponent().getClassName())) {
                T a = Robolectric.buildActivity(c, i).setup().get();
                settle();
                return a;
            }
        }
        throw new AssertionError(c.getSimpleName() + " was not started");
    }

    /** The launcher hands a signed-in user to the main screen, which then loads the user's data. */
    static MainActivity openMain() {
        return startMain().get();
    }

    static ActivityController<MainActivity> startMain() {
        Activity launcher = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // The launcher's started intent opens MainActivity, so a signed-in user must already
        // exist.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, shadowOf(launcher).getNextStartedActivity()).setup();
        MainActivity main = controller.get();
        TestSupport.idle();
        // The main screen starts a screen for its result; answering RESULT_OK lets it go on to
        // load the user's data.
        Intent intro = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(intro, Activity.RESULT_OK, null);
        settle();
        return controller;
    }

    /** My page: the third tab of the main screen, behind the tiara in the action bar. */
    private View openMyPage(MainActivity main) {
        main.getSupportActionBar().getCustomView().findViewById(R.id.iv_actionbar_tiara).performClick();
        settle();
        return fragment(main, RankingFragment2.class).getView();
    }

    /** Names in the ranking grid; the spacer cells under the header carry none. */
    private static List<String> rankNames(View page) {
        // Waits until at least one named row appears, up to 100 rounds, and then reads the names
        // again for the result.
        settle(() -> !column((ViewGroup) page.findViewById(R.id.list), R.id.tv_name).isEmpty());
        return column((ViewGroup) page.findViewById(R.id.list), R.id.tv_name);
    }

    /** The server's clock (UTC here): Wednesday 15 January 2025 began at 00:00, its week on Monday the 13th. */
    private static void serverTime(String time) {
        // Clock.fixed keeps every later star send at this exact instant until it is set again.
        ServerWorker.setClock(Clock.fixed(Instant.parse(time), ZoneOffset.UTC));
    }

    @Test
    public void rankingsCountTheStarsOfTheServersDayWeekAndAllTime() throws Exception {
        openMain();
        // One second before Monday's week begins, so Park's 5 count toward all time only.
        serverTime("2025-01-12T23:59:59Z"); // Sunday, the week before
        // Each unit sent shows as ten stars in these expectations: Kim's 3 become 30 and Lee's 1
        // becomes 10.
        TestSupport.sendStars("u3", 5);
        serverTime("2025-01-13T00:00:00Z"); // Monday
        TestSupport.sendStars("u1", 3);
        // The last second of Tuesday, still in Monday's week.
        serverTime("2025-01-14T23:59:59Z"); // Tuesday
        TestSupport.sendStars("u3", 2);
        serverTime("2025-01-15T00:00:00Z"); // Wednesday
        TestSupport.sendStars("u2", 1);
        MainActivity main = openMain(); // the app started anew
        View page = openMyPage(main);
        // Only Lee's send falls on Wednesday, the server's current day.
        assertEquals(asList("Lee"), rankNames(page));
        TestSupport.saveScreen(main.getWindow().getDecorView(), "ranking-daily.png");

        // The second tab switches the grid to the week's ranking.
        page.findViewById(R.id.tab02).performClick();
        settle();
        assertEquals(asList("Kim", "Park", "Lee"), rankNames(page)); // 30, 20 and 10 stars this week

        // The top ten popup tops the day's ranking up with the all-time one: Park 70, Kim 30, Lee 10.
        StarMjListPopupActivity popup = Robolectric.buildActivity(StarMjListPopupActivity.class).setup().get();
        ListView list = (ListView) popup.findViewById(R.id.list);
        // Waits until the popup has four rows and every one of them has a title.
        settle(() -> column(list, R.id.tv_title).size() == 4 && !column(list, R.id.tv_title).contains(""));
        assertEquals(asList("Lee", "Park", "Kim", "Lee"), column(list, R.id.tv_title));
        TestSupport.saveScreen(popup.getWindow().getDecorView(), "ranking-top-ten.png");
    }

    @Test
    public void withoutRankingsTheListIsEmptyAndMyRankIsUnranked() throws Exception {
        MainActivity main = openMain();
        View page = openMyPage(main);
        // With no ranking data, the rank shows 1000+ and the empty layout appears.
        assertEquals("1000+", text(page, R.id.tv_my_global_ranking_count));
        assertEquals(View.VISIBLE, page.findViewById(R.id.layout_empty).getVisibility());
    }

    @Test
    public void searchForPartOfANameListsThatUserAndAnUnknownNameNobody() throws Exception {
        // Kim's like count, which the search result shows with a grouping comma as 12,345.
        db.child("user/u1").setValue(m("displayName", "Kim", "like", 12345L));
        MainActivity main = openMain();
        View page = openMyPage(main);
        EditText search = (EditText) page.findViewById(R.id.et_search);
        // Searching with the empty field only shows a toast.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
        assertEquals("input search text", ShadowToast.getTextOfLatestToast());

        // Focusing the search field brings up the keyboard, which opens the result panel.
        page.findViewById(R.id.layout_search_result).setVisibility(View.VISIBLE);
        // im is a middle part of Kim and of none of the other seeded names.
        search.setText("im");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView results = (ListView) page.findViewById(R.id.list_search_result);
        settle(() -> column(results, R.id.tv_name).contains("Kim"));
        assertEquals(asList("Kim"), column(results, R.id.tv_name));
        assertEquals(asList("12,345"), column(results, R.id.tv_profile_like));
        TestSupport.saveScreen(main.getWindow().getDecorView(), "ranking-search.png");

        // Zz matches no seeded name, which gives the no data toast.
        search.setText("Zz");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
        assertEquals("no data", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingMyPageBeforeASearchIsAnsweredStopsItsStarBlinks() throws Exception {
        // startMain keeps the controller, so the test can drive the activity's lifecycle itself.
        ActivityController<MainActivity> main = startMain();
        View page = openMyPage(main.get());
        EditText search = (EditText) page.findViewById(R.id.et_search);
        search.setText("im");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        View star = page.findViewById(R.id.iv_star_cover1);
        main.pause().stop().destroy(); // the user leaves before the answer
        settle();
        // The alpha is read after one settle and compared exactly after another; any blink still
        // running would change it.
        float alpha = star.getAlpha();
        settle();
        assertEquals(alpha, star.getAlpha(), 0f);
    }

    @Test
    public void logListShowsConversationsTheNoticeAndReceivedPushes() throws Exception {
        long now = System.currentTimeMillis();
        DBManager dbm = DBManager.createInstnace(RuntimeEnvironment.getApplication());
        // u1's log is an hour old; u2's is eight days old and falls outside the first page's week.
        dbm.addLogList("u1", now - 3600_000L);
        dbm.addLogList("u2", now - 8 * 24 * 3600_000L);
        db.child("profileChat/u1/c1").setValue(m("author", "Kim", "message", "hello there", "timeStamp", now - 60_000L, "type", 0L));
        // A received push stored two hours ago, which the push tab shows as two hours ago with its
        // new mark.
        dbm.addPushGetList(new JSONObject().put("senderUid", "u2").put("subject", "Lee is live").toString(), now - 2 * 3600_000L);

        MainActivity main = openMain();
        openMyPage(main).findViewById(R.id.btn_log).performClick();
        LogListActivity logs = next(main, LogListActivity.class);
        RecyclerView list = (RecyclerView) fragment(logs, tv.pandora.plup.ui.chat.LogListFragment.class).getView().findViewById(R.id.list);
        // u1 talked an hour ago; u2's last talk is older than the week the list covers.
        settle(() -> column(list, R.id.tv_title).contains("Kim"));
        assertEquals(asList("Kim"), column(list, R.id.tv_title));
        assertTrue(column(list, R.id.tv_log03).contains("hello there"));
        assertEquals(asList("Welcome to Plup! Be kind in the chats."), column(list, R.id.tv_desc)); // the server's notice
        TestSupport.saveScreen(logs.getWindow().getDecorView(), "log-list.png");
        // The last row loads the older talks.
        list.getChildAt(list.getChildCount() - 1).performClick();
        // The last row is the load-more row; after it is clicked, u2's older talk follows Kim.
        settle(() -> column(list, R.id.tv_title).contains("Lee"));
        assertEquals(asList("Kim", "Lee"), column(list, R.id.tv_title));

        // Switches to the push tab, whose list lives in PushLogFragment.
        logs.findViewById(R.id.tv_tab_push).performClick();
        RecyclerView pushes = (RecyclerView) fragment(logs, tv.pandora.plup.ui.chat.PushLogFragment.class).getView().findViewById(R.id.list);
        settle(() -> column(pushes, R.id.tv_title).contains("Lee"));
        View row = pushes.getChildAt(0);
        assertEquals("Lee is live", text(row, R.id.tv_desc));
        assertEquals(logs.getString(R.string.common_time_hours_ago, 2), text(row, R.id.tv_date));
        assertEquals(View.VISIBLE, row.findViewById(R.id.iv_new).getVisibility());
        TestSupport.saveScreen(logs.getWindow().getDecorView(), "log-push.png");
    }

    @Test
    public void starsSentInABroadcastReachBothStarListsAndTheDayRanking() throws Exception {
        // The caster signs up first so that it has a uid and profile, then the test signs back in
        // as me to send.
        String caster = TestSupport.signIn("caster@example.com", "secret2");
        profile(caster, "Caster");
        TestSupport.signIn("me@example.com", "secret1");
        openMain();
        // Three units become 30 stars in both star lists and in the day ranking.
        TestSupport.sendStars(caster, 3);
        assertEquals(asList("Caster"), rankNames(openMyPage(openMain()))); // the app started anew

        // Built without an intent; the settings screen stays open while the test later signs in as
        // the caster.
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.layout_send_star).performClick();
        StarListActivity sent = next(settings, StarListActivity.class);
        settle(() -> column(list(sent, 0), R.id.tv_name).contains("Caster"));
        assertEquals(asList("30"), column(list(sent, 0), R.id.tv_star));
        TestSupport.saveScreen(sent.getWindow().getDecorView(), "stars-sent.png");

        TestSupport.signIn("caster@example.com", "secret2");
        assertEquals("No. 1", text(openMyPage(openMain()), R.id.tv_my_global_ranking_count)); // the week's rank
        // After the caster signs in, the received tab opens, with the pager on item 1.
        settings.findViewById(R.id.layout_receive_star).performClick();
        StarListActivity received = next(settings, StarListActivity.class);
        settle(() -> column(list(received, 1), R.id.tv_name).contains("Me"));
        assertEquals(1, ((android.support.v4.view.ViewPager) received.findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals(asList("30"), column(list(received, 1), R.id.tv_star));
    }

    /** The star history list of one tab of StarListActivity. */
    private static ListView list(StarListActivity a, int tab) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            // Tabs are matched by the type argument of each fragment, 0 for sent and 1 for
            // received.
            if (f.getArguments().getInt("type") == tab) return (ListView) f.getView().findViewById(R.id.list);
        }
        throw new AssertionError("no tab " + tab);
    }

    @Test
    public void newInviteRewardsArePaidAndShownInAPopup() throws Exception {
        db.child("user").child(me).setValue(m("displayName", "Me", "ppoint", 5L, "totalppoint", 5L));
        // Kim's reward of 100 is unpaid, while Lee's reward of 50 is already marked paid.
        db.child("rewardUserList").child(me).setValue(m(
                "+821011112222", m("point", 100L, "rewarded", 0L, "uid", "u1", "displayName", "Kim", "imgPath", ""),
                "+821033334444", m("point", 50L, "rewarded", 1L, "uid", "u2", "displayName", "Lee", "imgPath", "")));
        MainActivity main = openMain();
        ContactFirstFriendPopupActivity popup = next(main, ContactFirstFriendPopupActivity.class);
        ListView list = (ListView) popup.findViewById(R.id.list);
        settle(() -> column(list, R.id.tv_name).contains("Kim"));
        // Only the reward not yet paid is shown, and paid once.
        assertEquals(asList("Kim"), column(list, R.id.tv_name));
        assertEquals(asList("100"), column(list, R.id.tv_special_point));
        TestSupport.saveScreen(popup.getWindow().getDecorView(), "reward-popup.png");
        // 5 + 100 = 105, so Lee's 50 was not paid a second time.
        assertEquals(105L, value(db, "user/" + me + "/ppoint"));
        assertEquals(1L, value(db, "rewardUserList/" + me + "/+821011112222/rewarded"));
        // Paying the reward also adds Kim's uid under the user's mysubscribers.
        assertNotNull(value(db, "user/" + me + "/mysubscribers/u1"));
    }

    static Object value(Firebase db, String path) {
        final Object[] out = new Object[1];
        // One single read copies the value into the array, and settle waits until it is non-null.
        // A missing node therefore returns null after about 100 rounds.
        db.child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot d) { out[0] = d.getValue(); }
            public void onCancelled(FirebaseError e) {}
        });
        settle(() -> out[0] != null);
        return out[0];
    }
}
