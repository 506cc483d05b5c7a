/*
 * Drives the account flows through the app's own screens under Robolectric: auto-login with its
 * permission request, e-mail sign-in and sign-up, the identity-verified Korean sign-up, Kakao,
 * Naver and Google sign-up then sign-in, and finding an ID or a temporary password. Each test
 * starts a RopeServer, points the app at it through the rope.server.url system property and clears
 * login_check. Teardown clears that property, stops the server and empties the static Session,
 * OAuthLogin and IdentityVerifier account holders. Screens are chained by taking the intent one
 * activity started and building the next activity from it. waitFor pumps the main looper while
 * answers from the server arrive.
 */
package com.zenrolio.rope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.kakao.auth.Session;
import com.nhn.android.naverlogin.OAuthLogin;
import com.zenrolio.rope.activity.FindInfoActivity;
import com.zenrolio.rope.activity.JoinActivity;
import com.zenrolio.rope.activity.JoinSNSActivity;
import com.zenrolio.rope.activity.LoginActivity;
import com.zenrolio.rope.activity.PersonalIdentifyActivity;
import com.zenrolio.rope.activity.SignInActivity;
import com.zenrolio.rope.activity.SignUpActivity;
import com.zenrolio.rope.init_page.Init_Insurance;
import com.zenrolio.rope.init_page.WalkActivity;
import com.zenrolio.rope.server.RopeServer;
import com.zenrolio.rope.utils.Preference;
import com.zenrolio.rope.utils.Sha256;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import identity.IdentityVerifier;

/** The account jobs through the app's own screens against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Started in each setUp and stopped in tearDown, so records seeded or created in one test
     * never reach another.
     */
    private RopeServer server;
    /**
     * Preference is a singleton, so the values written and read here are the same ones the
     * activities store, such as ID, PASSWORD and USER_ID.
     */
    private final Preference pref = Preference.getInstance();

    @Before
    public void setUp() throws Exception {
        // Port 0 is requested, so the address the app must use comes from url() rather than from a
        // fixed port.
        server = RopeServer.start(0);
        // Set before any activity is built, so every screen's server calls in the test go to this
        // test's server.
        System.setProperty("rope.server.url", server.url());
        // login_check is static on ApplicationClass and the tests assert it turns true on a login,
        // so each test starts it at false.
        ApplicationClass.login_check = false;
    }

    @After
    public void tearDown() {
        System.clearProperty("rope.server.url");
        server.stop();
        // These holders keep what a test registered with setAccount or register in static state,
        // so they are cleared before the next test.
        Session.clearAccount();
        OAuthLogin.clearAccount();
        IdentityVerifier.clear();
    }

    /**
     * Polls the condition and idles the main looper between polls, so callbacks posted there,
     * including server answers, get to run. It fails with "timed out" once 5000 ms pass without
     * the condition holding. A condition that is already true returns without running the looper.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Waits for a started intent that names a component, asserts it targets class c and returns
     * it. Each getNextStartedActivity call consumes one intent, so intents without a component are
     * dropped while polling.
     */
    private static Intent started(Activity a, Class<?> c) throws InterruptedException {
        // A one-element array lets the lambda keep the intent it polled, because a captured local
        // must be effectively final.
        Intent[] i = new Intent[1];
        // skips the permission dialog's intent
        waitFor(() -> (i[0] = shadowOf(a).getNextStartedActivity()) != null && i[0].getComponent() != null);
        assertEquals(c.getName(), i[0].getComponent().getClassName());
        return i[0];
    }

    /**
     * Builds and fully sets up the activity that a started, using the very intent a sent, so its
     * extras reach the new screen.
     */
    private static <T extends Activity> T next(Activity a, Class<T> c) throws InterruptedException {
        return Robolectric.buildActivity(c, started(a, c)).setup().get();
    }

    /** LoginActivity, as the splash opens it, then the screen one of its buttons opens. */
    private static <T extends Activity> T fromLogin(int button, Class<T> c) throws InterruptedException {
        // Built fresh each time, so every call goes through LoginActivity's start as a user would.
        LoginActivity l = Robolectric.buildActivity(LoginActivity.class).setup().get();
        tap(l, button);
        return next(l, c);
    }

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Clicks each view in the order given and asserts it is enabled first, so clicking a disabled
     * button fails the test instead of doing nothing. Terms boxes are passed before the complete
     * button for this reason.
     */
    private static void tap(Activity a, int... ids) {
        for (int id : ids) {
            View v = a.findViewById(id);
            assertTrue(v.isEnabled());
            v.performClick();
        }
    }

    /**
     * Only the latest toast counts, and its text must match exactly.
     */
    private static void toast(String text) throws InterruptedException {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Seeds one e-mail user, LOGIN_TYPE E, with the ID and password the sign-in tests type. The
     * tests expect USER_ID 1 for this user. An empty insurance value sends a first sign-in to the
     * walkthrough instead of MainActivity.
     */
    private void user(String insurance) {
        Map<String, String> u = new HashMap<>();
        u.put("LOGIN_ID", "a@b.com");
        u.put("PASSWORD", "pass1234");
        u.put("LOGIN_TYPE", "E");
        u.put("USER_NAME", "Kim");
        u.put("PHONE_NO", "01012345678");
        u.put("INSURANCE_COMPANY", insurance);
        server.insert("user", u);
    }

    /**
     * LoginActivity asks for permissions on start. This answers that request with grant for every
     * permission asked. On a grant, the permissions are also granted on the application shadow so
     * the app's own checks see them.
     */
    private static LoginActivity autoLogin(int grant) {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        // The request must include SEND_SMS, or the test fails here.
        assertTrue(Arrays.asList(r.requestedPermissions).contains("android.permission.SEND_SMS"));
        int[] results = new int[r.requestedPermissions.length];
        Arrays.fill(results, grant);
        if (grant == PackageManager.PERMISSION_GRANTED) shadowOf(a.getApplication()).grantPermissions(r.requestedPermissions);
        // Consumed first, so a later started() call sees only the screen the login opens.
        shadowOf(a).getNextStartedActivity(); // the permission dialog
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, results);
        return a;
    }

    @Test
    public void autoLoginAsksPermissionsThenOpensMainAndARefusalSignsNothingIn() throws Exception {
        user("KB");
        // These stored credentials match the seeded user and are what auto-login sends.
        pref.putString("LOGIN_TYPE", "E");
        pref.putString("ID", "a@b.com");
        pref.putString("PASSWORD", "pass1234");
        // A refusal shows error_7 and finishes the screen.
        LoginActivity refused = autoLogin(PackageManager.PERMISSION_DENIED);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_7), ShadowToast.getTextOfLatestToast());
        assertTrue(refused.isFinishing());
        // One second is waited out with the looper running, so a late start of MainActivity or a
        // late login would still fail the checks below.
        long end = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > end);
        assertNull(shadowOf(refused).getNextStartedActivity());
        assertFalse(ApplicationClass.login_check);

        // The same stored credentials with permissions granted reach MainActivity and store
        // USER_ID 1.
        LoginActivity a = autoLogin(PackageManager.PERMISSION_GRANTED);
        started(a, MainActivity.class);
        assertTrue(ApplicationClass.login_check);
        assertEquals("1", pref.getString("USER_ID"));
    }

    @Test
    public void emailSignInStaysOnAWrongPasswordAndKeepsTheId() throws Exception {
        user("KB");
        SignInActivity a = fromLogin(R.id.login_btn_sign_in, SignInActivity.class);
        type(a, R.id.sign_in_edt_id, "a@b.com");
        type(a, R.id.sign_in_edt_pw, "wrong123");
        // Save-ID is ticked before the login. A wrong password shows the server's message and
        // leaves the screen open.
        tap(a, R.id.sign_in_chk_save_id, R.id.sign_in_btn_login);
        toast("LOGIN_ID, PASSWORD or LOGIN_TYPE does not match");
        assertFalse(a.isFinishing());
        type(a, R.id.sign_in_edt_pw, "pass1234");
        tap(a, R.id.sign_in_btn_login);
        started(a, MainActivity.class);
        // After a good login the password is stored as typed, and no captured log message may
        // contain it.
        assertEquals("pass1234", pref.getString("PASSWORD"));
        assertTrue(ShadowLog.getLogs().stream().noneMatch(l -> l.msg.contains("pass1234")));
        assertTrue((a.getApplicationInfo().flags & ApplicationInfo.FLAG_ALLOW_BACKUP) != 0);
        // Reset as in setUp, so the second trip through LoginActivity starts signed out and the
        // reopened sign-in screen must show the saved ID.
        ApplicationClass.login_check = false;
        assertEquals("a@b.com", text(fromLogin(R.id.login_btn_sign_in, SignInActivity.class), R.id.sign_in_edt_id));
    }

    /**
     * Fills the local part "new", the domain spinner entry at index domain, both passwords and the
     * name, and then ticks the three terms boxes. The complete button must still be disabled
     * before the boxes are ticked.
     */
    private void fillJoin(JoinActivity j, int domain, String pw, String confirm) {
        type(j, R.id.join_edt_email, "new");
        ((Spinner) j.findViewById(R.id.join_sp_domain)).setSelection(domain);
        // Runs the spinner's selection callback before the passwords are typed.
        shadowOf(Looper.getMainLooper()).idle();
        type(j, R.id.join_edt_pw, pw);
        type(j, R.id.join_edt_confirem, confirm);
        type(j, R.id.join_edt_name, "Kim");
        assertFalse(j.findViewById(R.id.join_btn_complete).isEnabled());
        tap(j, R.id.join_chk_terms_service, R.id.join_chk_terms_privacy, R.id.join_chk_terms_location);
    }

    @Test
    public void emailSignUpKeepsThePasswordRuleSignsInAndRefusesATakenId() throws Exception {
        SignUpActivity up = fromLogin(R.id.login_btn_sign_up, SignUpActivity.class);
        tap(up, R.id.sign_up_btn_join);
        Intent join = started(up, JoinActivity.class);
        JoinActivity j = Robolectric.buildActivity(JoinActivity.class, join).setup().get();
        fillJoin(j, 5, "short1", "short1");
        tap(j, R.id.join_btn_complete);
        toast(j.getString(R.string.error_4));
        // A valid password that differs from its confirmation gives error_5. Only when both match
        // does the join reach the walkthrough.
        type(j, R.id.join_edt_pw, "abcd1234");
        tap(j, R.id.join_btn_complete);
        toast(j.getString(R.string.error_5));
        type(j, R.id.join_edt_confirem, "abcd1234");
        tap(j, R.id.join_btn_complete);
        started(j, WalkActivity.class);
        assertEquals("new@gmail.com", server.records("user").get(0).get("LOGIN_ID"));
        assertEquals("abcd1234", pref.getString("PASSWORD"));

        ApplicationClass.login_check = false;
        // A second join from the same intent uses index 6 with gmail.com typed into the domain
        // field, which gives the same address. The server refuses it with error_6, the app moves
        // to sign-in and the user count stays 1.
        JoinActivity k = Robolectric.buildActivity(JoinActivity.class, join).setup().get();
        fillJoin(k, 6, "abcd1234", "abcd1234");
        type(k, R.id.join_edt_domain, "gmail.com");
        tap(k, R.id.join_btn_complete);
        toast(k.getString(R.string.error_6));
        started(k, SignInActivity.class);
        assertEquals(1, server.records("user").size());
    }

    @Test
    @Config(qualifiers = "ko")
    public void koreanSignUpVerifiesTheIdentityAndJoinsAsTypeZ() throws Exception {
        // Registers a person the verifier accepts, whose ID imp_1 later becomes the login ID. The
        // ko qualifier on this test sends sign-up through identity verification.
        IdentityVerifier.register("홍길동", "010-1234-5678", "imp_1");
        SignUpActivity up = fromLogin(R.id.login_btn_sign_up, SignUpActivity.class);
        tap(up, R.id.sign_up_btn_join);
        PersonalIdentifyActivity p = next(up, PersonalIdentifyActivity.class);
        type(p, R.id.identify_edt_name, "홍길동");
        type(p, R.id.identify_edt_phone, "010-1234-5678");
        tap(p, R.id.identify_btn_verify);
        JoinActivity j = next(p, JoinActivity.class);
        // The verified name is carried into the join form, and the complete button still waits for
        // the terms.
        assertEquals("홍길동", text(j, R.id.join_edt_name));
        assertFalse(j.findViewById(R.id.join_btn_complete).isEnabled());
        tap(j, R.id.join_chk_terms_service, R.id.join_chk_terms_privacy, R.id.join_chk_terms_location, R.id.join_btn_complete);
        started(j, WalkActivity.class);
        // A verified join stores LOGIN_TYPE Z, the verifier's ID as LOGIN_ID, and Sha256.encrypt
        // of that ID as the password, both on the server and in preferences.
        Map<String, String> u = server.records("user").get(0);
        assertEquals("Z", u.get("LOGIN_TYPE"));
        assertEquals("imp_1", u.get("LOGIN_ID"));
        assertEquals(Sha256.encrypt("imp_1"), u.get("PASSWORD"));
        assertEquals(Sha256.encrypt("imp_1"), pref.getString("PASSWORD"));
    }

    @Test
    @Config(qualifiers = "ko")
    public void koreanSignUpReopenedWithoutItsExtrasKeepsTheVerifiedId() throws Exception {
        // Without intent extras, the join still completes from imp_uid and the name stored under
        // imp_2_name.
        pref.putString("imp_uid", "imp_2");
        pref.putString("imp_2_name", "홍길동");
        JoinActivity j = Robolectric.buildActivity(JoinActivity.class).setup().get();
        tap(j, R.id.join_chk_terms_service, R.id.join_chk_terms_privacy, R.id.join_chk_terms_location, R.id.join_btn_complete);
        started(j, WalkActivity.class);
        assertEquals("Z", pref.getString("LOGIN_TYPE"));
        assertEquals(Sha256.encrypt("imp_2"), pref.getString("PASSWORD"));
    }

    /** Sign-up with an SNS account, then sign-in with it; Google's answer comes back as an activity result. */
    private void snsSignUpThenSignIn(int upButton, int inButton, String snsId, Intent googleResult) throws Exception {
        // After joining, the SNS ID must be stored as PASSWORD. The later sign-in reaches
        // WalkActivity and stores USER_ID 1. googleResult is null for Kakao and Naver, whose
        // accounts come from the static holders the caller filled.
        LoginActivity l = Robolectric.buildActivity(LoginActivity.class).setup().get();
        tap(l, R.id.login_btn_sign_up);
        ActivityController<SignUpActivity> c = Robolectric.buildActivity(SignUpActivity.class, started(l, SignUpActivity.class)).setup();
        SignUpActivity up = c.get();
        tapSns(up, upButton, googleResult);
        JoinSNSActivity j = next(up, JoinSNSActivity.class);
        // The e-mail comes from the SNS account and is shown, not typed.
        assertEquals("d@example.com", text(j, R.id.join_sns_tv_id));
        type(j, R.id.join_sns_edt_name, "Driver");
        tap(j, R.id.join_chk_terms_service, R.id.join_chk_terms_privacy, R.id.join_chk_terms_location, R.id.join_sns_btn_complete);
        started(j, WalkActivity.class);
        assertEquals(snsId, pref.getString("PASSWORD"));

        c.destroy(); // signed in later, the sign-up screen long gone
        ApplicationClass.login_check = false;
        SignInActivity in = fromLogin(R.id.login_btn_sign_in, SignInActivity.class);
        tapSns(in, inButton, googleResult);
        started(in, WalkActivity.class);
        assertEquals("1", pref.getString("USER_ID"));
    }

    /**
     * For Google, the tap starts an activity for result with request code 200. That intent is
     * consumed and googleResult is returned to it as RESULT_OK. Without a googleResult the tap
     * alone completes the step.
     */
    private static void tapSns(Activity a, int button, Intent googleResult) {
        tap(a, button);
        if (googleResult != null) {
            Intent hub = shadowOf(a).getNextStartedActivity();
            assertEquals(200, shadowOf(a).getNextStartedActivityForResult().requestCode);
            shadowOf(a).receiveResult(hub, Activity.RESULT_OK, googleResult);
        }
    }

    @Test
    public void kakaoSignUpThenSignIn() throws Exception {
        // The numeric Kakao ID 1234 is expected back as the password string "1234".
        Session.setAccount(1234L, "d@example.com", "Driver");
        snsSignUpThenSignIn(R.id.sign_up_btn_kakao, R.id.sign_in_btn_kakao, "1234", null);
    }

    @Test
    public void naverSignUpThenSignIn() throws Exception {
        // n-1 is the Naver ID expected back as the stored password.
        OAuthLogin.setAccount("n-1", "d@example.com", "Driver", "M", "01-15");
        snsSignUpThenSignIn(R.id.sign_up_btn_naver, R.id.sign_in_btn_naver, "n-1", null);
    }

    @Test
    public void googleSignUpThenSignIn() throws Exception {
        // Builds the signed-in Google account from JSON, with ID g-1 and the same e-mail and name
        // as the other SNS tests.
        GoogleSignInAccount account = GoogleSignInAccount.zaa(
                "{id:'g-1',obfuscatedIdentifier:'g-1',email:'d@example.com',displayName:'Driver',expirationTime:'4102444800',grantedScopes:['email']}");
        // The account and a success status go under the extra keys the sign-in result is read
        // from.
        Intent result = new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        snsSignUpThenSignIn(R.id.sign_up_btn_google, R.id.sign_in_btn_google, "g-1", result);
    }

    @Test
    public void findTheIdAndATemporaryPasswordThatSignsIn() throws Exception {
        user("KB");
        SignInActivity in = fromLogin(R.id.login_btn_sign_in, SignInActivity.class);
        // Find ID keeps its button disabled until both name and phone are typed. The found ID
        // appears in find_tv_id, and the phone number must not be logged.
        tap(in, R.id.sign_in_tv_find_id);
        FindInfoActivity f = next(in, FindInfoActivity.class);
        assertFalse(f.findViewById(R.id.find_btn_complete).isEnabled());
        type(f, R.id.find_id_edt_name, "Kim");
        assertFalse(f.findViewById(R.id.find_btn_complete).isEnabled());
        type(f, R.id.find_id_edt_phone_number, "01012345678");
        tap(f, R.id.find_btn_complete);
        waitFor(() -> "a@b.com".equals(text(f, R.id.find_tv_id)));
        assertTrue(ShadowLog.getLogs().stream().noneMatch(l -> l.msg.contains("01012345678")));

        // The sign-in screen stays alive under the finder screens, so find password opens from it
        // too. It needs the ID and the name.
        tap(in, R.id.sign_in_tv_find_pw);
        FindInfoActivity g = next(in, FindInfoActivity.class);
        type(g, R.id.find_pw_edt_id, "a@b.com");
        assertFalse(g.findViewById(R.id.find_btn_complete).isEnabled());
        type(g, R.id.find_pw_edt_name, "Kim");
        tap(g, R.id.find_btn_complete);
        waitFor(() -> !text(g, R.id.find_tv_temp_pw).isEmpty());

        // The temporary password shown is typed into the original sign-in screen and must open
        // MainActivity.
        type(in, R.id.sign_in_edt_id, "a@b.com");
        type(in, R.id.sign_in_edt_pw, text(g, R.id.find_tv_temp_pw));
        tap(in, R.id.sign_in_btn_login);
        started(in, MainActivity.class);
    }

    @Test
    public void firstSignInGoesThroughTheWalkthroughToInsurance() throws Exception {
        // An empty insurance company sends this first sign-in through the walkthrough.
        user("");
        SignInActivity in = fromLogin(R.id.login_btn_sign_in, SignInActivity.class);
        type(in, R.id.sign_in_edt_id, "a@b.com");
        type(in, R.id.sign_in_edt_pw, "pass1234");
        tap(in, R.id.sign_in_btn_login);
        WalkActivity w = next(in, WalkActivity.class);
        ViewPager pager = w.findViewById(R.id.pager);
        assertEquals(0, pager.getCurrentItem());
        // The pager moves from page 0 to page 1 by itself once 1.3 s of looper time pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        assertEquals(1, pager.getCurrentItem());
        tap(w, R.id.walk_btn_start);
        // Init_Insurance gets the user's ID as its USER_ID extra and stays open.
        Init_Insurance ins = next(w, Init_Insurance.class);
        assertEquals("1", ins.getIntent().getStringExtra("USER_ID"));
        assertFalse(ins.isFinishing());
    }
}
