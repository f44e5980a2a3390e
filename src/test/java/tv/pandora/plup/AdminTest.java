/*
 * Drives the administration screens under Robolectric against the local Firebase tree, checking
 * the data, toasts, notifications, exported workbooks and list rows the admin actions produce.
 * Each test seeds data with put, then marks the signed-in user as admin in two places: becomeUser
 * sets user/UID/isAdmin, and admin/UID is written separately. It then reaches AdminActivity
 * through the own profile's settings item and four long presses on the push setting, and taps the
 * buttons there. setUp resets shared test state and signs in, and every helper relies on the root
 * reference and the uid in me. The idle after each write lets open listeners deliver before the
 * next step.
 */
package tv.pandora.plup;

import static tv.pandora.plup.TestSupport.idle;
import static tv.pandora.plup.TestSupport.map;
import static tv.pandora.plup.TestSupport.text;
import static tv.pandora.plup.TestSupport.value;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.firebase.client.*;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import jxl.Sheet;
import jxl.Workbook;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tv.pandora.plup.common.DataSnapshotParser;
import tv.pandora.plup.ui.*;

/** Administration, for a user the data marks as admin (user/UID/isAdmin and admin/UID). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdminTest {
    /**
     * Captured once per test instance from the local clock; every seeded date is an offset from
     * it. For example, Ann's regDate is today - 86400000, exactly one day earlier.
     */
    private final long today = Calendar.getInstance().getTimeInMillis();
    private Firebase root;
    private String me;

    @Before
    public void setUp() {
        TestSupport.reset();
        // With the choreographer paused, frames run only as idle moves the clock, so repeating
        // animations cannot keep the main looper busy forever.
        ShadowChoreographer.setPaused(true);
        root = new Firebase(PlupConfig.FIREBASE_AUTH_URL);
        // The uid signIn returns; every path below that names the admin is built from it.
        me = TestSupport.signIn("admin@plup.test", "secret1");
        put("profile/" + me, map("displayName", "Boss"));
        // Ann registered a day ago and was last seen now, while Bob (next line) registered today
        // and was last seen a second earlier. So Ann leads by last login, and Bob leads by points,
        // 900 over 700 and 9 over 5.
        put("user/u2", map("displayName", "Ann", "point", 700L, "ppoint", 5L, "lastDate", today, "regDate", today - 86400000L));
        put("user/u3", map("displayName", "Bob", "point", 900L, "ppoint", 9L, "lastDate", today - 1000L, "regDate", today));
        put("profile/u2", map("displayName", "Ann"));
        put("profile/u3", map("displayName", "Bob"));
    }

    /**
     * Writes and then idles 20 so that screens already open see the change; writing null removes
     * the node, as the last two tests do.
     */
    private void put(String path, Object value) {
        root.child(path).setValue(value);
        idle(20);
    }

    /** The signed-in user as MainActivity keeps it, with or without the admin mark. */
    private void becomeUser(boolean admin) {
        put("user/" + me, admin ? map("displayName", "Boss", "isAdmin", 1L) : map("displayName", "Boss"));
        // Reads the user node back once and stores the parse in the static MainActivity.mUserInfo,
        // where the screens under test look for the admin mark; the idle below lets that single
        // read answer.
        root.child("user").child(me).addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot s) { MainActivity.mUserInfo = DataSnapshotParser.parseUserInfo(s); }
            public void onCancelled(FirebaseError e) { }
        });
        idle(20);
    }

    /** Own profile, its settings item, then four long presses on the push setting; returns what that started. */
    private Intent fromSettings() {
        ProfileInfoActivity profile = Robolectric.buildActivity(ProfileInfoActivity.class, new Intent().putExtra("uid", me)).setup().get();
        idle(300);
        // On one's own profile, the menu item with this id starts SettingActivity, as the next
        // assertion requires.
        shadowOf(profile).clickMenuItem(R.id.action_block);
        Intent settings = shadowOf(profile).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), settings.getComponent().getClassName());
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, settings).setup().get();
        idle(300);
        while (shadowOf(setting).getNextStartedActivity() != null) ; // an admin's own profile also opened the star list
        // When either admin mark is missing, nothing is started and the method returns null, which
        // adminEntriesOpenOnlyForAnAdmin asserts.
        for (int i = 0; i < 4; i++) setting.findViewById(R.id.layout_setting_push).performLongClick();
        idle(300);
        return shadowOf(setting).getNextStartedActivity();
    }

    private AdminActivity openAdmin() {
        // Both marks are in place before the settings screen is opened, because fromSettings only
        // succeeds when they are already set.
        becomeUser(true);
        put("admin/" + me, true);
        Intent admin = fromSettings();
        assertEquals(AdminActivity.class.getName(), admin.getComponent().getClassName());
        AdminActivity a = Robolectric.buildActivity(AdminActivity.class, admin).setup().get();
        idle(300);
        return a;
    }

    /** Taps a button of the admin screen and opens the screen it starts; returns its list. */
    private RecyclerView follow(Activity from, int button, Class<? extends Activity> screen, String picture) throws Exception {
        from.findViewById(button).performClick();
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        Activity a = Robolectric.buildActivity(screen, next).setup().get();
        // Half a second of idling lets the new screen load its list before it is drawn to the
        // picture file and returned.
        idle(500);
        TestSupport.saveScreen(a.getWindow().getDecorView(), picture);
        return (RecyclerView) a.findViewById(R.id.list);
    }

    private void confirm(View row, int button) {
        // A row's image reacts to a long press and its other buttons to a click; either one opens
        // a dialog whose ok button is pressed next.
        if (button == R.id.iv_img) row.findViewById(button).performLongClick();
        else row.findViewById(button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        idle(300);
    }

    /** The admin's push to all users of a country: its button, then title and text in the form. */
    private static void allPush(AdminActivity admin, int country, String title, String text) {
        admin.findViewById(country).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's view is taken as a ViewGroup whose first two children are the title field
        // and the text field.
        ViewGroup form = (ViewGroup) shadowOf(dialog).getView();
        ((EditText) form.getChildAt(0)).setText(title);
        ((EditText) form.getChildAt(1)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
    }

    @Test
    public void allPushForTheUsersCountryReachesTheirPushLogAndNotifications() throws Exception {
        RankingTest.openMain(); // the app's start registers this device for the user's country, Korea
        // Waits up to 100 rounds of 20 ms (2 s) for this device's entry under Notification/UID
        // before any push is sent.
        for (int n = 0; n < 100 && value("Notification/" + me) == null; n++) Thread.sleep(20);
        AdminActivity admin = openAdmin();
        // The Hong Kong push goes first, so the single-item list below shows that a push for
        // another country does not reach this device.
        allPush(admin, R.id.btn_allpush_hk, "Hong Kong", "Not for Korea");
        allPush(admin, R.id.btn_allpush_kr, "Live now", "Come and watch");
        assertEquals(asList("Come and watch"), TestSupport.receivePushes());
        List<Notification> shown = shadowOf((NotificationManager) admin.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Exactly one notification is shown, and it carries the Korean push's title and text.
        assertEquals(1, shown.size());
        assertEquals("Live now", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come and watch", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void adminLooksUpUsersSendsANoticeAndExportsToExcel() throws Exception {
        // Ann's broadcast starts a minute ago and ends 59 minutes from now; the one on the next
        // line lies three days back.
        put("brHistory/u2/" + (today - 60000L), map("endTime", today + 3540000L));
        put("brHistory/u2/" + (today - 3 * 86400000L), map("endTime", today - 3 * 86400000L + 60000L)); // before the range
        AdminActivity admin = openAdmin();
        View screen = admin.getWindow().getDecorView();
        TestSupport.saveScreen(screen, "admin.png");

        admin.findViewById(R.id.btn_user_search).performClick(); // no user id yet
        assertEquals("user id를 입력하세요", ShadowToast.getTextOfLatestToast());
        // Exactly one toast so far, so the empty search toasted once.
        assertEquals(1, ShadowToast.shownToastCount());
        ((EditText) admin.findViewById(R.id.edit_user_id)).setText("u2");
        admin.findViewById(R.id.btn_user_search).performClick();
        idle(100);
        // Only the result's start is compared; its first count is 1 for the single matched id, and
        // the broadcast count after u2 is also 1.
        assertTrue(text(screen, R.id.tv_result).startsWith("result : 1\nu2 : 방송횟수 : 1 "));

        admin.findViewById(R.id.btn_notice).performClick(); // shows the editor
        ((EditText) admin.findViewById(R.id.et_notice_subject)).setText("Hello");
        ((EditText) admin.findViewById(R.id.et_notice)).setText("Service notice");
        // The second press, with the editor filled in, saves the notice.
        admin.findViewById(R.id.btn_notice).performClick();
        idle(100);
        // The notice node is keyed by a generated key, so the test takes its only child.
        Map<?, ?> notice = (Map<?, ?>) ((Map<?, ?>) value("notice")).values().iterator().next();
        assertEquals("Hello", notice.get("subject"));
        assertEquals("Service notice", notice.get("contents"));
        admin.findViewById(R.id.btn_notice_modify).performClick(); // loads the latest notice into the editor
        ((EditText) admin.findViewById(R.id.et_notice_subject)).setText("Hi");
        ((EditText) admin.findViewById(R.id.et_notice)).setText("Changed notice");
        admin.findViewById(R.id.btn_notice_modify).performClick(); // before it arrived: nothing to change yet
        idle(100);
        // The subject is still the first one, so the early modify press wrote nothing.
        assertEquals("Hello", ((Map<?, ?>) ((Map<?, ?>) value("notice")).values().iterator().next()).get("subject"));

        Workbook book = exportLastLogin(admin);
        Sheet sheet = book.getSheet("LastLogin");
        assertEquals(3, sheet.getRows()); // a header, then the latest login first
        assertEquals("u2", sheet.getCell(0, 1).getContents());
        assertEquals("Ann", sheet.getCell(1, 1).getContents());
        assertEquals("Bob", sheet.getCell(1, 2).getContents());
        book.close();
    }

    /** Exports the last logins of the chosen range; returns the one workbook written. */
    private static Workbook exportLastLogin(AdminActivity admin) throws Exception {
        admin.findViewById(R.id.btn_last_login_excel).performClick();
        // Polls up to 200 rounds of 50 ms sleep plus idle 20, until the latest toast equals that
        // exact text.
        for (int n = 0; n < 200 && !"엑셀끝!".equals(ShadowToast.getTextOfLatestToast()); n++) {
            Thread.sleep(50); // the sheet is written off the main thread
            idle(20);
        }
        // Looks in the directory given by getProfileFile for names ending in _lastlogin.xls; the
        // assertion requires exactly one such file there.
        File[] files = PlupConfig.PlupPreferences.getProfileFile(admin).listFiles((d, name) -> name.endsWith("_lastlogin.xls"));
        assertEquals(1, files.length);
        return Workbook.getWorkbook(files[0]);
    }

    /** Picks a day in one of the range's date pickers. */
    private static void pickDay(AdminActivity admin, int field, int year, int month, int day) {
        admin.findViewById(field).performClick();
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months are zero-based here, as in DatePicker, so 0 is January.
        picker.updateDate(year, month, day);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(20);
    }

    @Test
    public void userAnalysisCountsEveryoneRegisteredByTheRangesEndAndAnEmptyRangeExportsNoRows() throws Exception {
        AdminActivity admin = openAdmin(); // the range is today
        admin.findViewById(R.id.btn_user_analys).performClick();
        // Polls up to 200 rounds until tv_result holds any text.
        for (int n = 0; n < 200 && text(admin.getWindow().getDecorView(), R.id.tv_result).isEmpty(); n++) {
            Thread.sleep(20); // counted off the main thread
            idle(20);
        }
        // The admin (no dates), Ann (registered yesterday, here today) and Bob (registered today).
        assertEquals("총 유저수 : 3\n기간 내 가입자수 : 1\n기간 내 마지막 방문자수(중복제외) : 2", text(admin.getWindow().getDecorView(), R.id.tv_result));

        // Sets the range from 1 to 2 January 2015, a range in which none of the seeded dates fall.
        pickDay(admin, R.id.tv_before, 2015, 0, 1);
        pickDay(admin, R.id.tv_limit, 2015, 0, 2); // nobody visited then
        Workbook book = exportLastLogin(admin);
        assertEquals(1, book.getSheet("LastLogin").getRows()); // the header alone
        book.close();
    }

    private static Map<String, Object> vod(String title) {
        // Only the title varies; every other field is the same fixed value for each entry.
        return map("title", title, "imgPath", "", "vodPath", "http://127.0.0.1/vod/index.m3u8", "chatPath", "c", "duration", 60.0, "endTime", 1L);
    }

    @Test
    public void recordedBroadcastsAreListedAndDeleted() throws Exception {
        put("vodMainList/u2/" + (today - 7200000L), vod("older"));
        // u3's entry is one hour old and u2's is two, so u3's comes first in the list.
        put("vodMainList/u3/" + (today - 3600000L), vod("newer"));
        Calendar c = Calendar.getInstance();
        // clear() drops the time of day, so the key is local midnight of 11 March 2016 (month 2 is
        // March).
        c.clear();
        c.set(2016, 2, 11); // inside the event's days
        put("vodHistory2/u2/" + c.getTimeInMillis(), vod("이벤트 show"));
        put("vodHistory2/u2/" + (c.getTimeInMillis() + 1000), vod("plain show"));
        // Key 1000 is one second after the epoch, long before the event's days.
        put("vodHistory2/u3/1000", vod("이벤트 long ago"));
        AdminActivity admin = openAdmin();

        RecyclerView vods = follow(admin, R.id.btn_main_vod_list, AdminVodListActivity.class, "admin-vods.png");
        assertEquals(2, vods.getAdapter().getItemCount());
        assertEquals("newer", text(vods.getChildAt(0), R.id.tv_name));
        // A long press on the image deletes the entry. The list then shrinks to one, the node goes
        // away, and vodMainListAdmin records adminType delete under the same uid and key.
        confirm(vods.getChildAt(0), R.id.iv_img);
        assertEquals(1, vods.getAdapter().getItemCount());
        assertNull(value("vodMainList/u3"));
        assertEquals("delete", value("vodMainListAdmin/u3/" + (today - 3600000L) + "/adminType"));

        // Of the three history entries, only the one with both the event prefix and a date inside
        // the event's days is expected in this list.
        assertEquals(1, follow(admin, R.id.btn_main_vod_event_list, AdminVodEventListActivity.class, "admin-events.png").getAdapter().getItemCount());
    }

    @Test
    public void reportsAreListedAndHandled() throws Exception {
        // The post u3 wrote ten minutes ago; the report on the next line points to it by feed_key
        // f1 and keeps a copy of its text.
        put("mainFeedList/f1", map("uid", "u3", "message", "bad post", "timeStamp", today - 600000L));
        put("report_feed/r1", map("feed_key", "f1", "feed_uid", "u3", "feed_message", "bad post", "feed_timeStamp", today - 600000L,
                "report_uid", "u2", "report_message", "spam", "report_timeStamp", today - 60000L));
        // A live report against u3, whose processing flag the second half of the test expects to
        // become 1.
        put("ReportLive/l1", map("liveKey", "B:KR:u3", "live_uid", "u3", "report_uid", "u2", "timeStamp", today - 30000L, "startTime", today - 3600000L, "desc", "rude"));
        AdminActivity admin = openAdmin();

        RecyclerView feeds = follow(admin, R.id.btn_main_feed_singo, SingoListPopupActivity.class, "admin-reports.png");
        assertEquals(1, feeds.getAdapter().getItemCount());
        assertEquals("spam", text(feeds.getChildAt(0), R.id.tv_desc_report));
        assertEquals("bad post", text(feeds.getChildAt(0), R.id.tv_desc));
        confirm(feeds.getChildAt(0), R.id.btn_option); // delete the post
        assertNull(value("mainFeedList/f1"));
        assertEquals("bad post", value("mainFeedListRemove/f1/message"));
        // The report is marked with processing 1 after the post is removed; a copy of the post is
        // kept under mainFeedListRemove.
        assertEquals(1L, value("report_feed/r1/processing"));

        RecyclerView lives = follow(admin, R.id.btn_main_live_singo, SingoLiveListPopupActivity.class, "admin-live-reports.png");
        assertEquals(1, lives.getAdapter().getItemCount());
        confirm(lives.getChildAt(0), R.id.btn_option);
        assertEquals(1L, value("ReportLive/l1/processing"));
    }

    @Test
    public void allUsersAreListedByPoints() throws Exception {
        // Three users are listed: the admin without points, Ann and Bob. Bob comes first with 9
        // and 900, then Ann with 5 and 700.
        RecyclerView users = follow(openAdmin(), R.id.btn_getpointlist, AllUserListActivity.class, "admin-users.png");
        assertEquals(3, users.getAdapter().getItemCount());
        assertEquals("pp:9\np:900", text(users.getChildAt(0), R.id.tv_time));
        assertEquals("pp:5\np:700", text(users.getChildAt(1), R.id.tv_time));

        // Users joining, changing and leaving while the list is open.
        put("user/u4", map("displayName", "Cy", "point", 800L, "ppoint", 7L));
        // Ann's point changes from 700 to 750 in place.
        put("user/u2/point", 750L);
        // Bob is removed, so the count stays 3: the admin, Ann and the new Cy.
        put("user/u3", null);
        idle(500);
        assertEquals(3, users.getAdapter().getItemCount());
        List<String> rows = new java.util.ArrayList<>();
        for (int i = 0; i < users.getChildCount(); i++) rows.add(text(users.getChildAt(i), R.id.tv_time));
        // Only membership is checked, because the order of the visible rows after these changes is
        // not asserted.
        assertTrue(rows.toString(), rows.containsAll(asList("pp:7\np:800", "pp:5\np:750")));
    }

    @Test
    public void adminEntriesOpenOnlyForAnAdmin() throws Exception {
        becomeUser(false); // not marked admin, though the admin node holds the uid
        put("admin/" + me, true);
        assertNull(fromSettings());
        // Built without an intent by a non-admin, the report list shows no adapter at all.
        Activity reports = Robolectric.buildActivity(SingoListPopupActivity.class).setup().get();
        assertNull(((RecyclerView) reports.findViewById(R.id.list)).getAdapter());

        becomeUser(true); // marked admin, but the admin node lacks the uid
        put("admin/" + me, null);
        // With the admin node lacking the uid, no screen opens even though the isAdmin mark is
        // set.
        assertNull(fromSettings());
    }
}
