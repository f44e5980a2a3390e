/*
 * Robolectric tests for the settings screen, the terms screen, the country popup, the version
 * check on the main screen and the number and time formatters in CommonUtils. Each test starts
 * from TestSupport.reset, with the user signed in and a "profile/<uid>" record written by setUp.
 * Screens are built with open, which also calls settle imported from RankingTest. Row taps are
 * checked by popping the next started intent in tap, so each tap uses up one entry of the shadow's
 * started-activity queue. The version tests write "Version/android" before openMain, because the
 * check is made when the main screen starts.
 */
package tv.pandora.plup;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.pandora.plup.RankingTest.column;
import static tv.pandora.plup.RankingTest.m;
import static tv.pandora.plup.RankingTest.openMain;
import static tv.pandora.plup.RankingTest.settle;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.firebase.client.Firebase;

import java.util.ArrayList;
import java.util.List;
import java.util.function.LongFunction;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tv.pandora.plup.PlupConfig.PlupPreferences;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.ui.CountrySelectPopupActivity;
import tv.pandora.plup.ui.MainActivity;
import tv.pandora.plup.ui.ProfileInfoActivity;
import tv.pandora.plup.ui.SettingActivity;
import tv.pandora.plup.ui.StarListActivity;
import tv.pandora.plup.ui.TermsActivity;
import tv.pandora.plup.ui.TermsBroadcastActivity;

/** The settings rows, the terms, the country choice, the version check, and how numbers and times are shown. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class SettingsTest {

    /**
     * Backend handle on the app's root URL. Tests write fixtures through it, and RankingTest.value
     * reads results back through it.
     */
    private final Firebase db = new Firebase(PlupConfig.FIREBASE_AUTH_URL);
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Uid returned by the sign-in in setUp. It keys the profile record, the user record checked
     * for the country, and the push recipient.
     */
    private String me;

    @Before
    public void setUp() {
        // Reset comes first so that the sign-in and profile written after it are not wiped.
        TestSupport.reset();
        // With frames paused, animations move only when the clock is advanced, so the looper can
        // go idle between steps.
        ShadowChoreographer.setPaused(true);
        me = TestSupport.signIn("me@example.com", "secret1");
        // The field is static and outlives any activity, so clearing it keeps a user left by an
        // earlier test out of MainActivity.
        MainActivity.mUserInfo = null;
        // Own profile record, opened by openSettings through ProfileInfoActivity with this uid.
        db.child("profile").child(me).setValue(m("uid", me, "displayName", "Me"));
    }

    /**
     * The intent may be null, as for the reopened settings and the terms screen. setup takes the
     * activity to resumed before settle runs its posted work.
     */
    private static <T extends Activity> T open(Class<T> c, Intent i) {
        T a = Robolectric.buildActivity(c, i).setup().get();
        settle();
        return a;
    }

    /**
     * Accepts an Activity, a Dialog or a plain View such as a fragment's root. Anything else is
     * cast to View, and an id that is missing or not a TextView fails the cast or lookup.
     */
    private static String text(Object screen, int id) {
        View root = screen instanceof Activity ? ((Activity) screen).getWindow().getDecorView()
                : screen instanceof android.app.Dialog ? ((android.app.Dialog) screen).getWindow().getDecorView() : (View) screen;
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Taps a row; returns the screen it started as "class type data". */
    private static String tap(Activity a, int row) {
        // Click, then settle, so that a start posted by the click is recorded before the queue is
        // read.
        a.findViewById(row).performClick();
        settle();
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : (i.getComponent() == null ? "" : i.getComponent().getShortClassName().substring(4) + " ")
                + i.getIntExtra("type", -1) + " " + i.getDataString();
    }

    /** Settings open from the menu of the user's own profile. */
    private SettingActivity openSettings() {
        // The "myactivity" extra marks the profile as the signed-in user's own, and its menu leads
        // to settings.
        ProfileInfoActivity profile = open(ProfileInfoActivity.class, new Intent().putExtra("uid", me).putExtra("myactivity", true));
        // clickMenuItem returns whether the item was handled; the settings intent it starts is
        // popped next.
        assertTrue(shadowOf(profile).clickMenuItem(R.id.action_block));
        return open(SettingActivity.class, shadowOf(profile).getNextStartedActivity());
    }

    private PackageInfo version() throws Exception {
        // Installed package info: versionName feeds the "ver" label, and versionCode sets the
        // thresholds written in the version tests.
        return app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
    }

    @Test
    public void eachSettingsRowDoesWhatItSays() throws Exception {
        SettingActivity settings = openSettings();
        TestSupport.saveScreen(settings.getWindow().getDecorView(), "settings.png");
        assertEquals("ver " + version().versionName, text(settings, R.id.tv_version_info));
        // Tapped in this order, each tap pops exactly one intent. Sent and received stars both
        // open StarListActivity, with type 0 and type 1. The version row starts an implicit market
        // intent.
        assertEquals(asList(TermsActivity.class.getSimpleName() + " -1 null", TermsBroadcastActivity.class.getSimpleName() + " -1 null",
                CountrySelectPopupActivity.class.getSimpleName() + " -1 null", StarListActivity.class.getSimpleName() + " 0 null",
                StarListActivity.class.getSimpleName() + " 1 null", "-1 market://details?id=tv.pandora.plup"),
                asList(tap(settings, R.id.layout_setting_term1), tap(settings, R.id.layout_setting_term_broadcast),
                        tap(settings, R.id.layout_setting_country), tap(settings, R.id.layout_send_star),
                        tap(settings, R.id.layout_receive_star), tap(settings, R.id.layout_setting_version)));
        // Notices are kept in Korean only; other languages are told there is nothing.
        assertEquals(null, tap(settings, R.id.layout_setting_notice));
        // The notice row starts nothing and only shows a toast.
        assertEquals(settings.getString(R.string.profile_info_empty_chating), ShadowToast.getTextOfLatestToast());
        // Nobody blocked: a notice instead of the block list.
        assertEquals(null, tap(settings, R.id.layout_setting_block_list));
        // The block-list row also starts nothing; the message is read from the dialog's
        // description view.
        assertEquals(settings.getString(R.string.blocklist_not_exist), text(ShadowDialog.getLatestDialog(), R.id.tv_desc));
    }

    @Test
    public void pushChoiceIsKeptAndWithPushesOffNothingIsLogged() throws Exception {
        // Registered before settings open, so the ON state read next belongs to a device with a
        // push registration.
        TestSupport.registerDevice(me);
        SettingActivity settings = openSettings();
        assertEquals("ON", text(settings, R.id.tv_push_onoff));
        settings.findViewById(R.id.layout_setting_push).performClick();
        // Item 1 of the push choice dialog turns pushes off; the stored push type becomes 1.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("OFF", text(settings, R.id.tv_push_onoff));
        assertEquals(1, PlupPreferences.getPushType(app));
        // A freshly built settings screen with no intent still shows OFF, so the choice is read
        // back from preferences.
        assertEquals("OFF", text(open(SettingActivity.class, null), R.id.tv_push_onoff));
        // Bob's phone asks for a broadcast, as his profile popup writes it: it reaches this device, which shows nothing.
        db.child("SendUserPush").push().setValue(m("get_uid", me, "memo", "Bob wants to watch your broadcast!", "send_uid", "bob"));
        assertEquals(asList(), TestSupport.receivePushes());
        // No notification was posted, which checks the screen as well as the empty list of
        // delivered pushes.
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    @Test
    public void termsShowTheTermsAndThePrivacyPolicy() throws Exception {
        TermsActivity terms = open(TermsActivity.class, null);
        List<String> texts = new ArrayList<>();
        // The fragments come back in the order they were added, so the terms text is expected
        // first and the privacy policy second.
        for (Fragment f : terms.getSupportFragmentManager().getFragments()) texts.add(text(f.getView(), R.id.tv_term));
        assertEquals(asList(terms.getString(R.string.mypage_term1_desc), terms.getString(R.string.mypage_term2_desc)), texts);
        TestSupport.saveScreen(terms.getWindow().getDecorView(), "terms.png");
    }

    @Test
    public void chosenCountryIsKeptAndPicksTheCategoriesListed() throws Exception {
        MainActivity main = openMain(); // countries and categories: the server's data
        // Categories before any choice, taken from the first of the lists in the main frame.
        assertEquals(asList("All", "Music", "Games"), column((ViewGroup) main.findViewById(R.id.frame).findViewById(R.id.list_category), R.id.tv_name));

        SettingActivity settings = openSettings();
        settings.findViewById(R.id.layout_setting_country).performClick();
        // The popup is built from the intent the country row started, so it gets the same extras
        // settings passed.
        CountrySelectPopupActivity popup = open(CountrySelectPopupActivity.class, shadowOf(settings).getNextStartedActivity());
        ListView list = (ListView) popup.findViewById(R.id.list);
        assertEquals(asList("Japan", "Korea", "United States"), column(list, R.id.tv_name));
        // Row 1, Korea, starts checked as the current country.
        assertTrue(((android.widget.Checkable) list.getChildAt(1).findViewById(R.id.tv_name)).isChecked());
        TestSupport.saveScreen(popup.getWindow().getDecorView(), "country-popup.png");
        // Position 2 with id 2 selects United States. The choice is applied only by OK.
        list.performItemClick(list.getChildAt(2), 2, 2);
        popup.findViewById(R.id.btn_ok).performClick();
        settle();
        assertEquals("US", PlupPreferences.getSettingCountry(app));
        // The choice is stored in two places: the local preference and the user's record in the
        // backend.
        assertEquals("US", RankingTest.value(db, "user/" + me + "/country"));
        // The next start of the main screen lists the chosen country's categories.
        main.finish();
        main = openMain();
        assertEquals(asList("Sports", "Talk"), column((ViewGroup) main.findViewById(R.id.frame).findViewById(R.id.list_category), R.id.tv_name));
    }

    @Test
    public void anAppOlderThanTheBlockedVersionMustUpdate() throws Exception {
        // With versionCode 5 this writes block_ver 6 and cur_ver 7. The installed code is below
        // block_ver, so the update is forced.
        db.child("Version/android").setValue(m("block_ver", version().versionCode + 1L, "cur_ver", version().versionCode + 2L));
        MainActivity main = openMain();
        assertEquals(main.getString(R.string.main_need_update_must), text(ShadowDialog.getLatestDialog(), R.id.tv_desc));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        // OK opens the store page and also finishes main.
        assertEquals("market://details?id=tv.pandora.plup", shadowOf(main).getNextStartedActivity().getDataString());
        assertTrue(main.isFinishing());
    }

    @Test
    public void cancelOnTheForcedUpdateLeavesTheApp() throws Exception {
        // block_ver and cur_ver are both one above the installed code, so the forced dialog
        // appears. Its second button, cancel, still closes main.
        db.child("Version/android").setValue(m("block_ver", version().versionCode + 1L, "cur_ver", version().versionCode + 1L));
        MainActivity main = openMain();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok2).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void aNewerVersionIsOnlyOfferedWhileTheAppIsNotBlocked() throws Exception {
        // block_ver equals the installed code, so the app is not blocked, while cur_ver one higher
        // offers the update.
        db.child("Version/android").setValue(m("block_ver", (long) version().versionCode, "cur_ver", version().versionCode + 1L));
        MainActivity main = openMain();
        assertEquals(main.getString(R.string.main_need_update), text(ShadowDialog.getLatestDialog(), R.id.tv_desc));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok2).performClick();
        // Cancelling the offer leaves main running.
        assertFalse(main.isFinishing());
    }

    private String s(int id, Object... args) {
        // Formats a string resource with its arguments, so expected texts follow the current
        // locale's resources.
        return app.getString(id, args);
    }

    @Test
    public void numbersAndTimesAreShownInTheirFormats() {
        // Fixed "now", so every case is an exact offset from it.
        long min = 60_000L, hour = 60 * min, day = 24 * hour, now = 1_700_000_000_000L;
        // "1234567" gets grouped as "1,234,567", and the minus sign survives grouping. Input with
        // a non-digit, "12a", comes back unchanged.
        assertEquals(asList("1,234,567", "0", "-1,000", "12a"), asList(CommonUtils.makePriceComma("1234567"),
                CommonUtils.makePriceComma("0"), CommonUtils.makePriceComma("-1000"), CommonUtils.makePriceComma("12a")));
        // How long ago: whole units, rounded down; a week and more gives the date.
        LongFunction<String> ago = t -> CommonUtils.getTimeBefore(app, now, now - t);
        // Traced: -5000 ms is in the future and reads as just now; 59,999 ms is still just now;
        // 60,000 ms gives 1 minute; 3,599,999 ms gives 59 minutes; one hour gives 1 hour; 7 days
        // minus 1 ms gives 6 days; exactly 7 days gives the date text.
        assertEquals(asList(s(R.string.common_time_just_now), s(R.string.common_time_just_now), s(R.string.common_time_minutes_ago, 1),
                s(R.string.common_time_minutes_ago, 59), s(R.string.common_time_hours_ago, 1), s(R.string.common_time_days_ago, 6),
                CommonUtils.getTimestampByDateOnText(now - 7 * day)), asList(ago.apply(-5000), ago.apply(min - 1), ago.apply(min),
                ago.apply(hour - 1), ago.apply(hour), ago.apply(7 * day - 1), ago.apply(7 * day)));
        // Time left: the largest unit, rounded up.
        LongFunction<String> left = t -> CommonUtils.getTimeText(app, t);
        // Traced: a day plus 1 ms gives 2 days; exactly an hour gives 1 hour, while one ms more
        // gives 2 hours; 600 ms rounds up to 1 second; -5 ms gives 0 seconds.
        assertEquals(asList(s(R.string.common_time_days, 2), s(R.string.common_time_hours, 1), s(R.string.common_time_hours, 2),
                s(R.string.common_time_minutes, 6), s(R.string.common_time_seconds, 1), s(R.string.common_time_seconds, 0)),
                asList(left.apply(day + 1), left.apply(hour), left.apply(hour + 1), left.apply(6 * min), left.apply(600), left.apply(-5)));
        // Play time: m:ss, from an hour on h:mm:ss.
        LongFunction<String> play = t -> CommonUtils.getTimeSecondText(app, t);
        // Traced: -1 ms gives 0:00; 59,999 ms drops the partial second to 0:59; 605,000 ms is
        // 10:05; hours do not wrap at 24, so 25 h 1 min 1 s gives 25:01:01.
        assertEquals(asList("0:00", "0:59", "10:05", "1:00:00", "25:01:01"),
                asList(play.apply(-1), play.apply(59_999), play.apply(605_000), play.apply(hour), play.apply(25 * hour + 61_000)));
    }
}
