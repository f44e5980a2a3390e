/*
 * Robolectric tests of signing in and out: launcher routing, e-mail sign-up and sign-in, the
 * refused provider buttons, sign-out from two screens, an outside deep link and the review popup.
 * Each test starts from TestSupport.reset and clears MainActivity's static user, profile and
 * (where needed) auth fields, because those outlive any activity. openMain plays the launcher's
 * part: MainActivity starts IntroActivity for a result, the test builds that intro with
 * MainActivity as its caller, and passes the intro's result code back. Backend values are checked
 * with read, which gets an answer only if the listener fires while settle runs.
 */
package tv.pandora.plup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tv.pandora.plup.PlupConfig.PlupPreferences;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.ui.ExternalExecuteActivity;
import tv.pandora.plup.ui.IntroActivity;
import tv.pandora.plup.ui.LoginEmailActivity;
import tv.pandora.plup.ui.MainActivity;
import tv.pandora.plup.ui.ProfileInfoActivity;
import tv.pandora.plup.ui.ReViewPageActivity;
import tv.pandora.plup.ui.SettingActivity;
import tv.pandora.plup.ui.chat.SettingsFragment;

/** The start, e-mail sign-up and sign-in, provider sign-in, sign-out, the outside link and the review popup. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignInTest {

    @Before
    public void reset() {
        // Clears test backend and sign-in state, so each test sets up its own accounts.
        TestSupport.reset();
        ShadowChoreographer.setPaused(true);
        // Both fields are static and would otherwise carry one test's user into the next
        // MainActivity.
        MainActivity.mUserInfo = null;
        MainActivity.mProfileInfo = null;
    }

    /** Sets MainActivity up and answers its sign-in request the way IntroActivity does when called by it. */
    private static MainActivity openMain(ActivityController<MainActivity> c) {
        // Runs main to resumed; on start it asks IntroActivity for sign-in, and started pops that
        // request.
        MainActivity main = c.setup().get();
        settle();
        Intent request = started(main, IntroActivity.class);
        ActivityController<IntroActivity> intro = Robolectric.buildActivity(IntroActivity.class, request);
        // The caller is set before setup, so IntroActivity already knows MainActivity called it
        // when it is created.
        shadowOf(intro.get()).setCallingActivity(new ComponentName(main, MainActivity.class));
        intro.setup();
        settle();
        // Called by main, the intro finishes by itself after setting its result.
        assertTrue(intro.get().isFinishing());
        // The intro's result code goes back to main against the original request, with no data.
        shadowOf(main).receiveResult(request, shadowOf(intro.get()).getResultCode(), null);
        settle();
        return main;
    }

    private static MainActivity openMain(Intent intent) {
        return openMain(Robolectric.buildActivity(MainActivity.class, intent));
    }

    /**
     * Runs the main looper through a second of clock time in frame-sized steps. The Choreographer is paused, because the
     * ranking tab's stars blink for ever and an unpaused one would never let the looper go idle; so frames, animations and
     * the layout barriers that hold back posted work only move on when the clock does.
     */
    private static void settle() {
        for (int i = 0; i < 50; i++) {
            // Each step runs whatever fell due within its 20 ms, so work posted during one step
            // runs in a later one before the second ends.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** The first activity SCREEN started that is of class TYPE (others it started on the way are passed over). */
    private static Intent started(Activity screen, Class<?> type) {
        // Pops intents until one matches, so intents started before the match are gone for later
        // calls. Returns null once the queue is empty.
        for (Intent i; (i = shadowOf(screen).getNextStartedActivity()) != null; ) {
            if (type.getName().equals(i.getComponent().getClassName())) return i;
        }
        return null;
    }

    private static Object read(String path) {
        // One-element holder, because the anonymous listener can only write to an effectively
        // final variable.
        final Object[] value = new Object[1];
        new Firebase(PlupConfig.FIREBASE_AUTH_URL).child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(FirebaseError error) {
            }
        });
        settle();
        // Null when the path holds nothing or the listener was cancelled or had not fired by the
        // end of settle.
        return value[0];
    }

    @Test
    public void signedInUserGoesFromTheLauncherStraightToMain() throws Exception {
        String uid = TestSupport.signIn("kim@plup.test", "secret1");
        // Built with no intent, as the launcher would start it; with a signed-in user it routes on
        // at once.
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        settle();
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(intro.isFinishing());

        MainActivity main = openMain(next);
        assertFalse(main.isFinishing());
        assertEquals(uid, PlupPreferences.getLoginUid(main));
        TestSupport.saveScreen(main.getWindow().getDecorView(), "signin-main.png");
    }

    /** Types into LoginEmailActivity and taps its start button. */
    private static void submit(LoginEmailActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.et_email)).setText(email);
        ((EditText) login.findViewById(R.id.et_pwd)).setText(password);
        // The start button sends both fields; settle lets the sign-in callback run before the
        // caller checks.
        login.findViewById(R.id.tv_login_start).performClick();
        settle();
    }

    private static LoginEmailActivity openEmailLogin(IntroActivity intro) {
        intro.findViewById(R.id.tv_login_email).performClick();
        // Taken from the for-result queue, so the launcher later gets the login's result.
        Intent request = shadowOf(intro).getNextStartedActivityForResult().intent;
        assertEquals(LoginEmailActivity.class.getName(), request.getComponent().getClassName());
        return Robolectric.buildActivity(LoginEmailActivity.class, request).setup().get();
    }

    @Test
    public void newEmailAccountIsMadeAndItsUserRecordWritten() throws Exception {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        TestSupport.saveScreen(intro.getWindow().getDecorView(), "signin-intro.png");
        LoginEmailActivity login = openEmailLogin(intro);
        // An address not yet known makes a new account. "new", the part before @, is expected as
        // the display name below.
        submit(login, "new@plup.test", "secret1");
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

        // Delivers the login's OK to the launcher, which then starts main and stores the new uid.
        shadowOf(intro).receiveResult(shadowOf(intro).peekNextStartedActivity(), Activity.RESULT_OK, null);
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        String uid = PlupPreferences.getLoginUid(intro);
        assertFalse(uid.isEmpty());

        MainActivity main = openMain(next);
        Thread.sleep(500); // the network check fetches PlupConfig.NETWORK_CHECK_URL on its own thread
        settle();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            View desc = d.findViewById(R.id.tv_desc);
            // Only dialogs with a TextView description are compared, and none may show the network
            // error text.
            assertFalse(desc instanceof TextView && ((TextView) desc).getText().toString().equals(main.getString(R.string.network_error)));
        }
        Map<?, ?> user = (Map<?, ?>) read("user/" + uid);
        assertEquals("new", user.get("displayName"));
        // New user records carry type 10000 and a registration date.
        assertEquals(10000L, user.get("type"));
        assertNotNull(user.get("regDate"));
        assertEquals("new", ((Map<?, ?>) read("profile/" + uid)).get("displayName"));
        // Main also loads the new user into its static user info.
        assertEquals("new", MainActivity.mUserInfo.getDisplayName());
        assertFalse(main.isFinishing());
    }

    @Test
    public void emailLoginRefusesEmptyFieldsAndWrongPasswordButLetsKnownAccountIn() throws Exception {
        String uid = TestSupport.signIn("kim@plup.test", "secret1");
        // Signs out at the backend, the static auth and the stored uid, so login starts from a
        // signed-out state.
        new Firebase(PlupConfig.FIREBASE_AUTH_URL).unauth();
        MainActivity.mAuthData = null;
        PlupPreferences.setLoginUid(RuntimeEnvironment.getApplication(), "");
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        LoginEmailActivity login = openEmailLogin(intro);
        // Each row is email, password and the resource id of the expected toast: empty email,
        // empty password, wrong password.
        Object[][] refused = {{"", "secret1", R.string.intro_need_email}, {"kim@plup.test", "", R.string.intro_need_password},
                {"kim@plup.test", "wrong1", R.string.intro_login_fail_desc}};
        for (Object[] r : refused) {
            submit(login, (String) r[0], (String) r[1]);
            assertEquals(login.getString((Integer) r[2]), ShadowToast.getTextOfLatestToast());
            assertFalse(login.isFinishing());
            // Auth stays null after each refusal, and the same login screen is reused for the next
            // row.
            assertNull(MainActivity.mAuthData);
        }
        TestSupport.saveScreen(login.getWindow().getDecorView(), "signin-email.png");
        submit(login, "kim@plup.test", "secret1");
        assertTrue(login.isFinishing());
        // The correct password finishes login and sets the static auth to the account made above.
        assertEquals(uid, MainActivity.mAuthData.getUid());
    }

    @Test
    public void facebookAndKakaoAreRefusedAndTheLauncherStaysUsable() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        for (int button : new int[]{R.id.tv_login_facebook, R.id.tv_login_kakao}) {
            // Cleared for each button, so the toast checked belongs to this click and not to the
            // one before.
            ShadowToast.reset();
            intro.findViewById(button).performClick();
            settle();
            assertEquals(intro.getString(R.string.intro_login_fail_desc), ShadowToast.getTextOfLatestToast());
            assertFalse(intro.isFinishing());
            assertNull(MainActivity.mAuthData);
        }
        // The email login still opens after both refusals.
        assertNotNull(openEmailLogin(intro));
    }

    /** Confirms the sign-out that a long press on the version row offers; checks the app is back at the launcher's sign-in. */
    private static void signOutFrom(View versionRow, Activity screen) {
        // A long press on the version row offers sign-out; OK in that dialog confirms it.
        versionRow.performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        settle();
        // Sign-out empties the stored uid and the backend auth.
        assertEquals("", PlupPreferences.getLoginUid(screen));
        assertNull(new Firebase(PlupConfig.FIREBASE_AUTH_URL).getAuth());
        Intent intro = started(screen, IntroActivity.class);
        IntroActivity launcher = Robolectric.buildActivity(IntroActivity.class, intro).setup().get();
        // With no user, the launcher stays open and shows the email button instead of routing on.
        assertFalse(launcher.isFinishing());
        assertNotNull(launcher.findViewById(R.id.tv_login_email));
        settle();
    }

    @Test
    public void signOutFromTheSettingsScreenAndTheSettingsTab() throws Exception {
        TestSupport.signIn("kim@plup.test", "secret1");
        // Built with no intent, straight after sign-in.
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        TestSupport.saveScreen(settings.getWindow().getDecorView(), "signin-settings.png");
        signOutFrom(settings.findViewById(R.id.layout_setting_version), settings);

        // A second account, so main starts signed in after the first sign-out.
        TestSupport.signIn("lee@plup.test", "secret1");
        // The cast picks the Intent overload for a null intent.
        MainActivity main = openMain((Intent) null);
        // MainPagerAdapter builds the settings tab at position 3 but counts only 3 pages, so the pager never shows it;
        // the tab is put into MainActivity here as that case builds it.
        SettingsFragment tab = SettingsFragment.newInstance(3);
        // commitNow attaches the fragment at once, so getView below is not null.
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
        settle();
        TestSupport.saveScreen(tab.getView(), "signin-settings-tab.png");
        signOutFrom(tab.getView().findViewById(R.id.layout_setting_version), main);
    }

    @Test
    public void linkFromOutsideOpensTheProfileItNames() {
        String uid = TestSupport.signIn("kim@plup.test", "secret1");
        Map<String, Object> other = new HashMap<>();
        other.put("displayName", "park");
        // The profile named by the link, written under "user/other1".
        new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("user/other1").setValue(other);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("plup://kakaolink?profile_uid=other1"));
        Activity external = Robolectric.buildActivity(ExternalExecuteActivity.class, link).setup().get();
        // The link screen hands off to main and finishes itself.
        assertTrue(external.isFinishing());
        Intent toMain = shadowOf(external).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());

        MainActivity main = openMain(toMain);
        // Main starts the profile with the uid taken from the link's profile_uid parameter.
        Intent profile = started(main, ProfileInfoActivity.class);
        assertEquals("other1", profile.getStringExtra("uid"));
        // Opening the linked profile leaves the signed-in user unchanged.
        assertEquals(uid, CommonUtils.getAuthUid(main));
    }

    @Test
    public void reviewPopupOpensOnTheFifthReturnFromAVideo() throws Exception {
        TestSupport.signIn("kim@plup.test", "secret1");
        // The controller is kept so that later returns can be sent to the same main through
        // newIntent.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class);
        MainActivity main = openMain(c);
        // The "videoview" extra marks the return as coming from a video.
        Intent back = new Intent(main, MainActivity.class).putExtra("videoview", true);
        // Before each of the five returns, no review popup has started; it is expected only after
        // the fifth.
        for (int i = 1; i <= 5; i++) {
            assertNull(started(main, ReViewPageActivity.class));
            c.newIntent(back);
            settle();
        }
        Intent review = started(main, ReViewPageActivity.class);
        ReViewPageActivity popup = Robolectric.buildActivity(ReViewPageActivity.class, review).setup().get();
        settle();
        TestSupport.saveScreen(popup.getWindow().getDecorView(), "signin-review.png");
        popup.findViewById(R.id.btn_ok).performClick();
        assertEquals("market://details?id=tv.pandora.plup", shadowOf(popup).getNextStartedActivity().getDataString());
        // After OK sends the user to the store page, the stored review count reads 15.
        assertEquals(15L, PlupPreferences.getReViewGo(popup));
    }
}
