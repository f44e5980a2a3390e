/*
 * Drives the app's profile screens end to end under Robolectric, against the Firebase tree that
 * each test seeds first. Each test starts MainActivity through IntroActivity, then follows
 * whatever screens are launched by reading the intents each activity started. It taps views and
 * lays lists out, then polls Firebase paths, adapters or toasts until the expected state shows.
 * Every action is followed by idle(), because the main looper is paused. waitFor() adds real-time
 * sleeps for work done off the main thread. The static started map and MainActivity's static user
 * and profile info are shared across tests, so setUp() clears them before signing in and seeding
 * data.
 */
package tv.pandora.plup;

import static tv.pandora.plup.TestSupport.map;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.*;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.*;
import android.widget.*;

import com.firebase.client.*;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.Callable;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.*;

import s3.LocalS3Server;
import tv.pandora.plup.PlupConfig.PlupPreferences;
import tv.pandora.plup.common.*;
import tv.pandora.plup.ui.*;
import tv.pandora.plup.ui.chat.*;

/** Profiles: open one, follow, push, block, edit one's own, guest book, feed detail, visitors, friends and contacts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest {
    /**
     * Uid returned by signIn; every path that concerns the signed-in user is built from it.
     */
    private String me;
    /**
     * Intents drained from each activity's started queue but not yet claimed by next(). A later
     * call looking for another screen type can still find them here. The map is static, so it is
     * cleared in setUp().
     */
    private static final Map<Activity, List<Intent>> started = new HashMap<>();

    @Before
    public void setUp() {
        TestSupport.reset();
        // Without this, activities from an earlier test would keep their unclaimed intents in the
        // static map.
        started.clear();
        MainActivity.mUserInfo = null; // left by an earlier test
        MainActivity.mProfileInfo = null;
        // MainActivity's pages blink for ever, so frames are paused and idle() runs the looper for a while.
        ShadowChoreographer.setPaused(true);
        me = TestSupport.signIn("me@test.org", "secret1");
        // Bob is the only entry under Me's subscribers, which makes him the single row of the
        // followers tab that bobsProfile() opens.
        put("user/" + me, map("displayName", "Me", "regDate", 1L, "subscribers", map("bob", map("displayName", "Bob"))));
        put("profile/" + me, map("displayName", "Me", "uid", me));
        put("user/bob", map("displayName", "Bob", "like", 1234L));
        put("profile/bob", map("displayName", "Bob", "desc", "Singing at night", "uid", "bob", "imgPath", "http://127.0.0.1:1/b.jpg"));
    }

    /**
     * Runs main-looper tasks due within 500 ms of simulated time. With frames paused, this is a
     * bounded step rather than an endless frame loop.
     */
    private static void idle() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); }

    /**
     * Polls up to 100 times, sleeping 50 ms between tries, so about five seconds of real time.
     * Before each check it idles the looper, because network and Firebase callbacks need both real
     * time and looper turns.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100; i++, Thread.sleep(50)) {
            idle();
            if (condition.call()) return;
        }
        // Reached only when the condition was false on all 100 checks.
        fail("timed out");
    }

    private static void put(String path, Object value) {
        // The write is asynchronous; the idle() that follows gives callbacks queued on the main
        // looper a chance to run before the caller continues.
        new Firebase(PlupConfig.FIREBASE_AUTH_URL).child(path).setValue(value);
        idle();
    }

    /**
     * Reads a path once. The result is whatever the listener delivered during idle(), so this
     * returns null when the path is empty, the read was cancelled or the value has not arrived
     * yet.
     */
    private static Object get(String path) {
        // One-element array, because the anonymous listener can only capture effectively final
        // locals.
        final Object[] out = new Object[1];
        new Firebase(PlupConfig.FIREBASE_AUTH_URL).child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot s) { out[0] = s.getValue(); }
            public void onCancelled(FirebaseError e) { }
        });
        idle();
        return out[0];
    }

    private static boolean has(String path) { return get(path) != null; }

    /**
     * Number of children under a map node, or 0 when the node is absent. It reads the path twice,
     * and a leaf value would fail the Map cast.
     */
    private static int count(String path) { return get(path) == null ? 0 : ((Map<?, ?>) get(path)).size(); }

    private static String text(Activity a, int id) { return text(a.getWindow().getDecorView(), id); }

    private static String text(View root, int id) { return ((TextView) root.findViewById(id)).getText().toString(); }

    /**
     * The list is laid out first so that child views exist. i indexes the child views on screen,
     * not adapter positions.
     */
    private static String row(ViewGroup list, int i, int id) { return text(laidOut(list).getChildAt(i), id); }

    private static String toast() { return ShadowToast.getTextOfLatestToast(); }

    /** The screen of this type that the given one started (waits for it). */
    private static <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
        // Intents left over from earlier calls for this same activity are searched again along
        // with new ones.
        List<Intent> mine = started.computeIfAbsent(from, k -> new ArrayList<>());
        for (int round = 0; round < 100; round++, Thread.sleep(50)) {
            // Drains every newly started intent, so ones that do not match stay in the list for
            // later calls.
            for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) mine.add(i);
            for (Intent i : mine) {
                // Matches by explicit component class name; implicit intents such as the camera's
                // have no component and are skipped.
                if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
                    // Removing inside the for-each is only sound because the method returns right
                    // after, before the iterator advances.
                    mine.remove(i);
                    // The launching intent is passed on so its extras reach the new screen, which
                    // setup() then drives to the resumed state.
                    T a = Robolectric.buildActivity(type, i).setup().get();
                    idle();
                    return a;
                }
            }
            idle();
        }
        throw new AssertionError("no " + type.getSimpleName() + " started");
    }

    private static void answer(Activity from, Activity to) {
        // Pops the oldest for-result start of from and delivers to's result code and data, as if
        // to had finished. It needs such a start to be pending; otherwise the intent lookup fails.
        shadowOf(from).receiveResult(shadowOf(from).getNextStartedActivityForResult().intent, shadowOf(to).getResultCode(), shadowOf(to).getResultIntent());
        idle();
    }

    private static <T extends Activity> T forResult(Activity from, Class<T> type) {
        // Peeks rather than pops, so the same pending start remains for answer() to consume later.
        return Robolectric.buildActivity(type, shadowOf(from).peekNextStartedActivityForResult().intent).setup().get();
    }

    private static <T extends Fragment> T fragment(FragmentActivity a, Class<T> type, int index) {
        int n = 0;
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (type.isInstance(f) && n++ == index) return type.cast(f);
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static <V extends ViewGroup> V list(Fragment f) { return laidOut(f.getView().<V>findViewById(R.id.list)); }

    private static <V extends View> V laidOut(V v) {
        // An exact 480 x 800 pass makes RecyclerView and ListView create their child views, which
        // the tests then reach with getChildAt.
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 800);
        return v;
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    private static void click(View row, int id) {
        row.findViewById(id).performClick();
        idle();
    }

    /**
     * Acts on the most recently shown dialog only, so it must be called while that dialog is the
     * one wanted.
     */
    private static void dialogButton(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        idle();
    }

    private static void typeName(String name) {
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.ev_desc)).setText(name);
        // Writes the name into the latest dialog's field and confirms it.
        dialogButton(R.id.btn_ok);
    }

    /** The launcher opens MainActivity, which asks IntroActivity for the signed-in user. */
    private MainActivity startMain() throws Exception {
        // The launcher IntroActivity starts MainActivity, which in turn starts another
        // IntroActivity for a result.
        MainActivity main = next(Robolectric.buildActivity(IntroActivity.class).setup().get(), MainActivity.class);
        ActivityController<IntroActivity> intro = Robolectric.buildActivity(IntroActivity.class, shadowOf(main).peekNextStartedActivityForResult().intent);
        // Makes getCallingActivity() on the intro return main, as a real for-result start would.
        shadowOf(intro.get()).setCallingActivity(main.getComponentName());
        answer(main, intro.setup().get());
        // Both static fields are filled asynchronously once the intro's result is handled.
        waitFor(() -> MainActivity.mUserInfo != null && MainActivity.mProfileInfo != null);
        return main;
    }

    private ProfileInfoActivity openMyProfile(MainActivity main) throws Exception {
        // One's own profile opens from the first RankingFragment2.
        fragment(main, RankingFragment2.class, 0).getView().findViewById(R.id.layout_my_profile).performClick();
        return next(main, ProfileInfoActivity.class);
    }

    /** Bob's profile, from the followers tab of one's own. */
    private ProfileInfoActivity bobsProfile(MainActivity main) throws Exception {
        ProfileInfoActivity mine = openMyProfile(main);
        // The second ProfileSubscriberFragment is the followers tab; it lists the one subscriber
        // seeded in setUp().
        RecyclerView followers = list(fragment(mine, ProfileSubscriberFragment.class, 1));
        assertEquals(1, followers.getAdapter().getItemCount());
        followers.getChildAt(0).performClick();
        ProfileInfoActivity bob = next(mine, ProfileInfoActivity.class);
        // The name arrives asynchronously after the screen is created.
        waitFor(() -> text(bob, R.id.tv_name).equals("Bob"));
        return bob;
    }

    /** The recommendations MainActivity shows one who follows nobody, then Bob's popup from them. */
    private ProfilePopupActivity bobsPopup(MainActivity main) throws Exception {
        RecFriendPopupActivity rec = next(main, RecFriendPopupActivity.class);
        ListView rows = list(fragment(rec, RecFriendFragment.class, 0));
        waitFor(() -> rows.getAdapter().getCount() == 1);
        // The row is clicked through the ListView so its item listener runs, with position 0 and
        // id 0.
        rows.performItemClick(laidOut(rows).getChildAt(0), 0, 0);
        ProfilePopupActivity popup = next(rec, ProfilePopupActivity.class);
        waitFor(() -> text(popup, R.id.tv_name).equals("Bob"));
        return popup;
    }

    /** Taps one's photo, takes a 600 x 500 picture and crops it. */
    private static void takeProfilePhoto(ProfileInfoActivity mine) throws Exception {
        click(mine, R.id.iv_img);
        CameraSelectPopupActivity source = forResult(mine, CameraSelectPopupActivity.class);
        click(source, R.id.lay_btn_camera);
        answer(mine, source);
        // The camera intent is started only after the source popup's result comes back. Its
        // EXTRA_OUTPUT Uri is where the camera app is expected to leave the picture.
        Intent camera = shadowOf(mine).getNextStartedActivityForResult().intent;
        try (FileOutputStream out = new FileOutputStream(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
            Bitmap.createBitmap(600, 500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out); // the camera app's
        }
        // RESULT_OK with no data, since the picture is already at the output Uri.
        shadowOf(mine).receiveResult(camera, Activity.RESULT_OK, null);
        idle();
        // The crop screen is started for a result once the camera's picture is handled.
        ImageCropFreeSizeActivity crop = forResult(mine, ImageCropFreeSizeActivity.class);
        click(crop, R.id.crop);
        answer(mine, crop);
    }

    @Test
    public void popupFromAListFollowsPushesBlocksAndUnblocks() throws Exception {
        put("user/" + me + "/ppoint", 100L);
        MainActivity main = startMain();
        TestSupport.sendStars("bob", 1); // Bob tops the day's ranking, which the recommendations list
        TestSupport.registerDevice("bob");
        ProfilePopupActivity popup = bobsPopup(main);
        assertEquals("Singing at night", text(popup, R.id.tv_desc));
        // The first tap writes both sides of the follow; the second removes both. Bob's
        // subscribers and Me's mysubscribers then become null, because each held only this one
        // entry.
        click(popup, R.id.iv_friend_select);
        waitFor(() -> has("user/bob/subscribers/" + me) && has("user/" + me + "/mysubscribers/bob"));
        click(popup, R.id.iv_friend_select);
        waitFor(() -> get("user/bob/subscribers") == null && get("user/" + me + "/mysubscribers") == null);

        click(popup, R.id.tv_watch_live); // "ask to broadcast": a push to Bob's phone (this one)
        List<String> pushes = TestSupport.receivePushes();
        assertEquals(1, pushes.size());
        // The push carries the sender's display name followed by a space.
        assertTrue(pushes.get(0), pushes.get(0).contains("Me "));
        dialogButton(R.id.btn_ok);
        click(popup, R.id.tv_watch_live); // again at once: refused until the wait is over
        // Only the first six characters of the resource are compared, so the rest of the toast may
        // differ from the resource text.
        assertTrue(toast().startsWith(popup.getString(R.string.live_request_notime).substring(0, 6)));
        assertTrue(TestSupport.receivePushes().isEmpty());

        click(popup, R.id.layout_block);
        dialogButton(R.id.btn_ok);
        // A block must show both in Firebase and in the static user info held by MainActivity.
        waitFor(() -> has("user/" + me + "/block_user/bob") && MainActivity.mUserInfo.containsBlockUser("bob"));

        ProfileInfoActivity mine = openMyProfile(main);
        shadowOf(mine).clickMenuItem(R.id.action_block); // on one's own profile: the settings
        SettingActivity settings = next(mine, SettingActivity.class);
        click(settings, R.id.layout_setting_block_list);
        ListView rows = laidOut((ListView) next(settings, BlockListActivity.class).findViewById(R.id.list));
        waitFor(() -> rows.getAdapter().getCount() == 1 && row(rows, 0, R.id.tv_name).equals("Bob"));
        // Cancelling on Bob's row and confirming removes him. block_user then disappears, because
        // he was its only entry.
        click(rows.getChildAt(0), R.id.tv_cancel);
        dialogButton(R.id.btn_ok);
        waitFor(() -> get("user/" + me + "/block_user") == null && !MainActivity.mUserInfo.containsBlockUser("bob"));
    }

    @Test
    public void editsOwnNameAndPhoto() throws Exception {
        ProfileInfoActivity mine = openMyProfile(startMain());
        click(mine, R.id.tv_name);
        // A blank name is rejected with the minimum-length toast before any duplicate check; the
        // name dialog is then reopened with a new tap.
        typeName(" ");
        assertEquals(mine.getString(R.string.profile_name_min_lenth), toast());
        click(mine, R.id.tv_name);
        typeName("Bob"); // someone has it: asked again
        waitFor(() -> mine.getString(R.string.profile_info_nickname_modify_duplication).equals(toast()));
        // Entered in the same dialog without a new tap, since after the duplicate the name is
        // asked again.
        typeName("Maxi");
        // A successful change also records a nonzero last-change time in the user info.
        waitFor(() -> "Maxi".equals(get("profile/" + me + "/displayName")) && MainActivity.mUserInfo.getLastNickTime() > 0);
        assertEquals("Maxi", text(mine, R.id.tv_name));
        click(mine, R.id.tv_name);
        typeName("Moxi"); // too soon after the last change
        assertTrue(toast().startsWith(mine.getString(R.string.live_request_notime).substring(0, 6)));
        // The refused change leaves the stored name as it was.
        assertEquals("Maxi", get("profile/" + me + "/displayName"));

        // AwsHelper's endpoint is static, so it is put back on both paths below.
        AwsHelper.S3_ENDPOINT = "http://127.0.0.1:1"; // nothing listens there
        takeProfilePhoto(mine);
        Dialog upload = ShadowDialog.getLatestDialog(); // "uploading"
        // The uploading dialog closes even when the upload fails.
        waitFor(() -> !upload.isShowing()); // tried twice, then gave up
        // The seeded profile had no imgPath, and the failed upload did not add one.
        assertNull(get("profile/" + me + "/imgPath"));
        AwsHelper.S3_ENDPOINT = PlupConfig.S3_ENDPOINT; // the S3 stand-in
        try {
            takeProfilePhoto(mine);
            waitFor(() -> has("profile/" + me + "/imgPath"));
            String url = (String) get("profile/" + me + "/imgPath");
            // The object key is the URL from its "user/" part onward, read back from the local S3
            // server under that bucket.
            byte[] sent = LocalS3Server.get("img.media.example", url.substring(url.indexOf("user/"))).data;
            Bitmap photo = BitmapFactory.decodeByteArray(sent, 0, sent.length);
            assertEquals(Arrays.asList(400, 400), Arrays.asList(photo.getWidth(), photo.getHeight())); // a square crop, at most 400 px
        } finally {
            AwsHelper.S3_ENDPOINT = PlupConfig.S3_ENDPOINT;
        }
    }

    @Test
    public void opensAProfileItsPostPhotoAndGuestBook() throws Exception {
        TestSupport.registerDevice("bob");
        put("profileFeed/bob/k1", map("message", "First song", "uid", "bob", "timeStamp", 1000L, "type", 1L));
        // permission 1 marks the post for fans, so it appears in Bob's feed only after Me follows
        // him.
        put("profileFeed/bob/k2", map("message", "For fans", "uid", "bob", "timeStamp", 2000L, "type", 1L, "permission", 1L));
        put("profileChat/bob/c1", map("message", "Nice voice", "uid", "cat", "timeStamp", 2000L, "type", 1L));
        ProfileInfoActivity bob = bobsProfile(startMain());
        assertEquals("Singing at night", text(bob, R.id.tv_desc));
        // The like count 1234 is shown with a grouping separator.
        assertEquals("1,234", text(bob, R.id.tv_you_like));
        RecyclerView feed = list(fragment(bob, ProfileFeedFragment.class, 0));
        waitFor(() -> feed.getAdapter().getItemCount() == 1); // the post for fans is hidden
        laidOut(feed).getChildAt(0).performClick();
        ProfileInfoFeedDetailActivity detail = next(bob, ProfileInfoFeedDetailActivity.class);
        assertEquals("First song", text(detail, R.id.tv_desc));
        waitFor(() -> text(detail, R.id.tv_nick).equals("Bob"));

        click(bob, R.id.iv_img);
        // Bob's profile has one image, so the viewer shows page 1 of 1.
        assertEquals("1/1", text(next(bob, ShowImageActivity.class), R.id.tv_page));

        click(bob, R.id.btn_log_activity);
        ProfileInfoChatingActivity book = next(bob, ProfileInfoChatingActivity.class);
        RecyclerView rows = laidOut((RecyclerView) book.findViewById(R.id.list));
        waitFor(() -> rows.getAdapter().getItemCount() == 1);
        ((TextView) book.findViewById(R.id.et_chat)).setText("Hello Bob");
        click(book, R.id.iv_chat); // only fans may write: a notice, nothing sent
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Only the seeded message from cat is stored.
        assertEquals(1, count("profileChat/bob"));

        click(bob, R.id.lay_friend_select);
        // Following from the profile also reveals the fans-only post, so the feed grows from 1 to
        // 2.
        waitFor(() -> has("user/bob/subscribers/" + me) && feed.getAdapter().getItemCount() == 2);
        click(book, R.id.iv_chat);
        waitFor(() -> rows.getAdapter().getItemCount() == 2);
        // The new message is shown first, above the seeded one.
        assertEquals("Hello Bob", row(rows, 0, R.id.tv_message));
        assertEquals(Arrays.asList("Me wrote in the guest book."), TestSupport.receivePushes()); // on Bob's phone (this one)
    }

    @Test
    public void adminSeesVisitorsAndOpensOne() throws Exception {
        // As an admin, long-pressing the feed icon in the action bar opens the current visitors
        // list.
        put("user/" + me + "/isAdmin", 1L);
        // Bob's visit is five minutes old by server time, so he counts among all visitors but not
        // among those seen in the last minute.
        put("CurVisitor/bob", map("uid", "bob", "timeStamp", CommonUtils.getServerTimestamp() - 5 * 60 * 1000));
        MainActivity main = startMain();
        waitFor(() -> has("CurVisitor/" + me)); // the app's own presence ping
        main.findViewById(R.id.iv_actionbar_feed).performLongClick();
        CurVisitorListActivity visitors = next(main, CurVisitorListActivity.class);
        Fragment list = fragment(visitors, VisitorListFragment2.class, 0);
        RecyclerView rows = list(list);
        // Bob's is the second row; the first is the app's own fresh visit.
        waitFor(() -> rows.getAdapter().getItemCount() == 2 && row(rows, 1, R.id.tv_title).contains("Bob"));
        assertEquals("2 = 1 + 1", text(list.getView(), R.id.tv_count)); // all, then those seen in the last minute
        click(rows.getChildAt(1), R.id.layout_click);
        ProfileInfoActivity bob = next(visitors, ProfileInfoActivity.class);
        waitFor(() -> text(bob, R.id.tv_name).equals("Bob"));
    }

    @Test
    public void recommendedFollowsAddToTheFollowsMadeBefore() throws Exception {
        // The same preference that, in the contacts test below, turns phone rewards on.
        PlupPreferences.setAdsSeq(RuntimeEnvironment.getApplication(), "7");
        // An unrewarded entry for Bob's invite, keyed by phone number, makes the reward popup
        // appear and follow him.
        put("rewardUserList/" + me + "/+821022223333", map("point", 30L, "rewarded", 0L, "uid", "bob", "displayName", "Bob"));
        put("user/" + me + "/ppoint", 100L);
        // Carl needs a profile to appear as a recommendation.
        put("profile/carl", map("displayName", "Carl", "uid", "carl"));
        MainActivity main = startMain();
        next(main, ContactFirstFriendPopupActivity.class); // the reward popup follows Bob
        waitFor(() -> has("user/" + me + "/mysubscribers/bob"));
        TestSupport.sendStars("carl", 1); // Carl tops the day's ranking, which the recommendations list
        RecFriendPopupActivity rec = next(main, RecFriendPopupActivity.class);
        ListView rows = list(fragment(rec, RecFriendFragment.class, 0));
        waitFor(() -> rows.getAdapter().getCount() == 1); // Carl, checked
        click(rec, R.id.btn_ok);
        waitFor(() -> has("user/carl/subscribers/" + me));
        // Exactly Bob and Carl: the recommended follow adds Carl to the follow made earlier
        // instead of replacing it.
        assertEquals(new HashSet<>(Arrays.asList("bob", "carl")), ((Map<?, ?>) get("user/" + me + "/mysubscribers")).keySet());
    }

    @Test
    public void contactsFindFriendsAndInviteTheRest() throws Exception {
        TestSupport.registerDevice("bob");
        Context app = RuntimeEnvironment.getApplication();
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        // With this line number and the kr SIM country, numbers are read in +82 form. For example,
        // 010-2222-3333 becomes +821022223333 and "010 6666 7777" becomes +821066667777, matching
        // the keys seeded below.
        phone.setLine1Number("010-1111-2222");
        phone.setSimCountryIso("kr");
        RoboCursor book = new RoboCursor();
        book.setColumnNames(Arrays.asList(Phone.DISPLAY_NAME, Phone.NUMBER, Phone.PHOTO_ID));
        // Bobby matches Bob's shared number, Carl's number is not shared, Dan has no account, and
        // the last entry is one's own number.
        book.setResults(new Object[][]{{"Bobby", "010-2222-3333", 0L}, {"Carl", "010 6666 7777", 0L}, {"Dan", "010-4444-5555", 0L},
                {"Me", "010-1111-2222", 0L}});
        // Every query of Phone.CONTENT_URI is answered with this cursor.
        shadowOf(app.getContentResolver()).setCursor(Phone.CONTENT_URI, book);
        PlupPreferences.setAdsSeq(app, "7"); // kept from an earlier start: phone rewards are on
        // Bob shares his number and invited this phone (the server made a reward of it); Carl hides his.
        put("userPhoneNumberList/+821022223333/bob", map("displayName", "Bob", "allow", 1L));
        put("userPhoneNumberList/+821066667777/carl", map("displayName", "Carl", "allow", 0L));
        put("rewardUserList/" + me + "/+821022223333", map("point", 30L, "rewarded", 0L, "uid", "bob", "displayName", "Bob"));

        MainActivity main = startMain();
        ListView rewards = list(fragment(next(main, ContactFirstFriendPopupActivity.class), RewardListFragment.class, 0));
        // The reward row shows Bob, and accepting it makes Me a subscriber of his.
        waitFor(() -> row(rewards, 0, R.id.tv_name).equals("Bob") && has("user/bob/subscribers/" + me)); // now friends

        ContactPopupActivity contacts = next(main, ContactPopupActivity.class);
        click(contacts, R.id.tv_start); // allow matching by phone number
        // Allowing matching stores one's own number under its +82 form.
        waitFor(() -> has("userPhoneNumberList/+821011112222/" + me));
        ListView friends = list(fragment(contacts, FriendListFragment.class, 0));
        waitFor(() -> row(friends, 0, R.id.tv_name).equals("Bob"));
        assertEquals(1, friends.getAdapter().getCount()); // not Carl, who is not offered an invite either
        // The row shows both Bob's display name and the name saved in the address book.
        assertEquals("Bobby", row(friends, 0, R.id.tv_contact_name));

        ListView invites = list(fragment(contacts, InviteFragment.class, 0));
        assertEquals(1, invites.getAdapter().getCount()); // not one's own number
        assertEquals("Dan", row(invites, 0, R.id.tv_name));
        click(invites.getChildAt(0), R.id.tv_invite);
        // Inviting Dan records a reward entry under his +82 number for Me.
        waitFor(() -> has("rewardPhoneNumberList/+821044445555/rewardList/" + me));

        friends.performItemClick(friends.getChildAt(0), 0, 0);
        ProfilePopupActivity popup = next(contacts, ProfilePopupActivity.class);
        waitFor(() -> text(popup, R.id.tv_name).equals("Bob"));

        // My private broadcast's share popup, as its chat opens it: invite friends.
        SharePopupActivity share = Robolectric.buildActivity(SharePopupActivity.class, new Intent()
                .putExtra("isPrivate", true).putExtra("key", "live1").putExtra("broadcastTitle", "Night live").putExtra("displayName", "Me")).setup().get();
        click(share, R.id.layout_btn_invite);
        ListView invited = list(fragment(share, InviteFriendsFragment.class, 0));
        // Only one friend is offered for the private broadcast.
        waitFor(() -> invited.getAdapter().getCount() == 1);
        invited.performItemClick(laidOut(invited).getChildAt(0), 0, 0);
        click(share, R.id.btn_ok);
        // Choosing that friend and confirming adds Bob to the broadcast's private users.
        waitFor(() -> has("live/live1/privateUser/bob"));
        assertEquals(Arrays.asList("Me invites you to a broadcast: Night live"), TestSupport.receivePushes()); // on Bob's phone (this one)
    }
}
