/*
 * Exercises the settings tab of MainActivity under Robolectric. Each test signs a user in through
 * signIn, which stores a user record on a fresh RopeServer, fills the preferences a login leaves
 * and opens MainActivity on tab index 2. Tests then click rows found through row and follow the
 * activities those rows start. Dialogs are answered through confirm, background work is waited for
 * with await, and grant supplies LoginActivity's permissions. Calling signIn again replaces main
 * with a new MainActivity and inserts another user record, which later lookups by index depend on.
 */
package com.zenrolio.rope;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.zenrolio.rope.activity.*;
import com.zenrolio.rope.additional.ConnectToDevice;
import com.zenrolio.rope.additional.TermsOfUse;
import com.zenrolio.rope.ble.BLEService;
import com.zenrolio.rope.data.User;
import com.zenrolio.rope.dfu.DfuActivity;
import com.zenrolio.rope.init_page.Init_Insurance;
import com.zenrolio.rope.init_page.SplashActivity;
import com.zenrolio.rope.main_tab_page.TabFragment3;
import com.zenrolio.rope.server.RopeServer;
import com.zenrolio.rope.utils.Preference;

import java.time.Duration;
import java.util.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

/** The settings tab (TabFragment3) of MainActivity and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Preference pref = Preference.getInstance();
    private RopeServer server;
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        BeaconService.IS_BEACON_COVERAGE = false; // its class starts on the main thread, as when MainActivity starts it
        server = RopeServer.start(0);
        System.setProperty("rope.server.url", server.url());
    }

    @After
    public void tearDown() {
        System.clearProperty("rope.server.url");
        server.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 250 times 20 ms (about 5 s), idling the main looper each time, until the screen
     * finishes. On timeout it returns quietly and leaves the asserts after it to fail.
     */
    private static void await(Activity a) throws InterruptedException {
        for (int i = 0; i < 250 && !a.isFinishing(); i++) {
            Thread.sleep(20);
            idle();
        }
    }

    private static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    /** A user signed in as LoginActivity leaves one, at the settings tab of MainActivity. */
    private void signIn(String type) {
        Map<String, String> rec = new HashMap<>();
        rec.put("LOGIN_ID", "kim@example.com");
        rec.put("PASSWORD", "oldpass12");
        rec.put("LOGIN_TYPE", type);
        rec.put("USER_NAME", "Kim");
        User u = new User();
        u.setType(type);
        u.setUserId(server.insert("user", rec));
        u.setLoginId("kim@example.com");
        u.setName("Kim");
        u.setInsuranceCompany("Rope Insurance");
        u.setInsuranceTelNo("1588-0000");
        u.setInsuranceDate("2025-03-01");
        ApplicationClass.getInstance().setUserInfo(u);
        pref.putString("ID", "kim@example.com");
        pref.putString("PASSWORD", "oldpass12");
        pref.putString("LOGIN_TYPE", type);
        pref.putString("USER_ID", u.getUserId());
        // setup runs create, start and resume, so the fragments exist before tab index 2 is
        // selected; idle then lets the selection take effect.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        ((TabLayout) main.get().findViewById(R.id.tab_layout)).getTabAt(2).select();
        idle();
    }

    /**
     * Looks the id up inside the TabFragment3 that the fragment manager holds, so it finds the
     * settings tab's own view. It returns null when no TabFragment3 is among the fragments.
     */
    private View row(int id) {
        for (Fragment f : main.get().getSupportFragmentManager().getFragments())
            if (f instanceof TabFragment3) return f.getView().findViewById(id);
        return null;
    }

    /**
     * Takes the most recent dialog, checks its message, presses its positive button, and idles so
     * the click's follow-up work runs before the caller checks the result.
     */
    private static void confirm(String message) {
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(message, shadowOf(d).getMessage().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The permissions LoginActivity asks for, granted before (else it waits for the answer). */
    private void grant() {
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.CALL_PHONE",
                "android.permission.ACCESS_COARSE_LOCATION", "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA", "android.permission.SEND_SMS");
    }

    @Test
    public void profileRowOpensTheScreenForTheUsersKindAndTheChangeComesBack() throws Exception {
        // Login type N opens ModifyProfileSNSActivity. Type E, signed in next, opens
        // ModifyProfileActivity.
        signIn("N");
        row(R.id.userInfo_btn_modify).performClick();
        assertEquals(ModifyProfileSNSActivity.class.getName(), next(main.get()).getComponent().getClassName());

        signIn("E");
        assertEquals(View.VISIBLE, row(R.id.userInfo_layout).getVisibility());
        // For type E the tab shows the user block with the login id and app version, and hides the
        // terms row.
        assertEquals("ID: kim@example.com", ((TextView) row(R.id.userInfo_txt_userid)).getText().toString());
        assertEquals("v1.0.0", ((TextView) row(R.id.tv_AppVer)).getText().toString());
        assertEquals(View.GONE, row(R.id.terms_of_use_layout).getVisibility());
        row(R.id.userInfo_btn_modify).performClick();
        Intent open = next(main.get());
        assertEquals(ModifyProfileActivity.class.getName(), open.getComponent().getClassName());
        ModifyProfileActivity p = Robolectric.buildActivity(ModifyProfileActivity.class, open).setup().get();
        ((EditText) p.findViewById(R.id.modify_edt_name)).setText("Lee");
        p.findViewById(R.id.modify_btn_complete).performClick();
        await(p);
        // Each signIn inserts a user record, so the E user signed in second is record index 1, and
        // the change reached that record.
        assertEquals("Lee", server.records("user").get(1).get("USER_NAME"));

        ViewPager pager = main.get().findViewById(R.id.view_pager);
        // Moving to tab 1 before delivering the finished screen's intent shows that the intent
        // itself brings MainActivity back to tab 2.
        pager.setCurrentItem(1);
        main.newIntent(next(p));
        assertEquals(2, pager.getCurrentItem());
        row(R.id.userInfo_btn_modify).performClick();
        p = Robolectric.buildActivity(ModifyProfileActivity.class, next(main.get())).setup().get();
        // Opening the profile screen again shows the new name, so the change was kept for the
        // signed-in user as well as on the server.
        assertEquals("Lee", ((EditText) p.findViewById(R.id.modify_edt_name)).getText().toString());
    }

    @Test
    @Config(qualifiers = "ko")
    public void koreanTermsShowTheThreeTextsAndLogoutGoesToSignUp() throws Exception {
        // Type Z hides the user block and shows the terms row instead.
        signIn("Z");
        assertEquals(View.GONE, row(R.id.userInfo_layout).getVisibility());
        assertEquals(View.VISIBLE, row(R.id.terms_of_use_layout).getVisibility());
        row(R.id.terms_of_use_layout).performClick();
        TermsOfUse t = Robolectric.buildActivity(TermsOfUse.class, next(main.get())).setup().get();
        int[] views = {R.id.service_info, R.id.privacy_info, R.id.gps_info};
        int[] raws = {R.raw.service, R.raw.service2, R.raw.gps};
        for (int i = 0; i < 3; i++) {
            // The \A delimiter matches only at the start of input, so next returns the whole raw
            // resource as one token, which each text view must show unchanged.
            String text = new Scanner(app.getResources().openRawResource(raws[i]), "UTF-8").useDelimiter("\\A").next();
            assertEquals(text, ((TextView) t.findViewById(views[i])).getText().toString());
        }

        row(R.id.btn_logout).performClick();
        confirm(app.getString(R.string.logout));
        // For type Z, logging out leads to SignUpActivity; for type E in the logout test it leads
        // to LoginActivity.
        assertEquals(SignUpActivity.class.getName(), next(main.get()).getComponent().getClassName());
    }

    @Test
    public void leftBehindSwitchTellsAndKeepsTheChoice() {
        signIn("E");
        Switch s = (Switch) row(R.id.checkMsg_switch);
        // The switch starts on. Turning it off shows the no-notice message and stores acha_check
        // as false.
        assertTrue(s.isChecked());
        s.performClick();
        confirm(app.getString(R.string.a_cha_check_no));
        assertFalse(pref.getBoolean("acha_check", true));
        row(R.id.deviceConnect_layout).performClick();
        ActivityController<ConnectToDevice> devices = Robolectric.buildActivity(ConnectToDevice.class, next(main.get())).setup();
        devices.get().onBackPressed();
        devices.pause(); // ends its search thread
        // Opening and leaving the device screen does not reset the stored choice.
        assertFalse(pref.getBoolean("acha_check", true));

        signIn("E");
        s = (Switch) row(R.id.checkMsg_switch);
        // A fresh MainActivity reads the stored false, so the switch starts off. Turning it on
        // stores true after the yes message.
        assertFalse(s.isChecked());
        s.performClick();
        confirm(app.getString(R.string.a_cha_check_yes));
        assertTrue(pref.getBoolean("acha_check", false));
    }

    @Test
    public void leftBehindNoticeClosesOnlyByOk() {
        signIn("E");
        row(R.id.checkMsg_switch).performClick();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Back does not dismiss the notice, so the choice is made only by pressing OK.
        d.onBackPressed();
        assertTrue(d.isShowing());
        confirm(app.getString(R.string.a_cha_check_no));
        assertFalse(((Switch) row(R.id.checkMsg_switch)).isChecked());
        assertFalse(pref.getBoolean("acha_check", true));
    }

    @Test
    public void logoutLetsTheDeviceGoAndTheNextStartDoesNotSignIn() throws Exception {
        pref.putString("MAC_Address", "00:11:22:33:44:55");
        ServiceController<BLEService> sc = Robolectric.buildService(BLEService.class).create();
        BLEService ble = sc.get();
        ble.connect(false);
        // The connected state is fed straight to the GATT callback, so the service counts as
        // connected before logout.
        BluetoothGatt gatt = ReflectionHelpers.getField(ble, "mBluetoothGatt");
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 0, BluetoothProfile.STATE_CONNECTED);
        idle();
        signIn("E");

        row(R.id.btn_logout).performClick();
        confirm(app.getString(R.string.logout));
        // Logout closes the GATT, leaves the service disconnected, blanks the stored login type,
        // id and password, and finishes MainActivity after starting LoginActivity.
        assertTrue(shadowOf(gatt).isClosed());
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, ble.mConnectionState);
        for (String k : new String[]{"LOGIN_TYPE", "ID", "PASSWORD"}) assertEquals("", pref.getString(k));
        assertEquals(LoginActivity.class.getName(), next(main.get()).getComponent().getClassName());
        assertTrue(main.get().isFinishing());
        sc.destroy();

        // Overlay permission and the runtime permissions are granted beforehand so the start does
        // not stop to ask for them.
        ShadowSettings.setCanDrawOverlays(true);
        grant();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Advancing the main clock by 1.3 s lets the splash screen's delayed step run and start
        // LoginActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        Intent start = next(splash);
        assertEquals(LoginActivity.class.getName(), start.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, start).setup().get();
        // With the stored id and password blank, the login screen gets a second of real time and
        // an idle. It must neither open another screen nor finish, which shows that no automatic
        // sign-in happens.
        Thread.sleep(1000);
        idle();
        assertNull(next(login));
        assertFalse(login.isFinishing());
    }

    @Test
    public void partnerAppButtonsOpenItsStorePage() {
        Uri market = Uri.parse("market://details?id=com.batonup.www&hl=ko");
        Uri web = Uri.parse("https://play.google.com/store/apps/details?id=com.batonup.www&hl=ko");
        // With activity checking on, starting an intent that no registered activity resolves
        // throws, so the screen must choose one that resolves. At first only the web page
        // resolves; later the market link does too.
        shadowOf(app).checkActivities(true);
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "store";
        store.activityInfo.name = "store.Page";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), store);
        // no store app: the web page
        grant();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_btn_safe_number).performClick();
        Intent i = next(login);
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(web, i.getData());

        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, market), store);
        signIn("E");
        row(R.id.url_bt).performClick();
        i = next(main.get());
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        // Once the market link resolves, the settings tab's button opens it rather than the web
        // page.
        assertEquals(market, i.getData());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void deviceAndInsuranceRowsOpenTheirScreensAndComeBackToThisTab() {
        // BLEService is created before MainActivity and the device screens start, and is destroyed
        // after the loop.
        ServiceController<BLEService> sc = Robolectric.buildService(BLEService.class).create();
        pref.putBoolean("first_user", false);
        signIn("E");
        ViewPager pager = main.get().findViewById(R.id.view_pager);
        int[] rows = {R.id.deviceConnect_layout, R.id.deviceSetting_layout, R.id.deviceUpdate_layout, R.id.insurance_layout};
        Class<?>[] screens = {ConnectToDevice.class, DeviceSettingActivity.class, DfuActivity.class, Init_Insurance.class};
        for (int i = 0; i < rows.length; i++) {
            row(rows[i]).performClick();
            Intent open = next(main.get());
            assertEquals(screens[i].getName(), open.getComponent().getClassName());
            // Every row opens its screen with fromFragment3 set, the flag that brings MainActivity
            // back to tab 2.
            assertTrue(open.getBooleanExtra("fromFragment3", false));
            ActivityController<Activity> opened = Robolectric.buildActivity((Class<Activity>) screens[i], open).setup();
            Activity screen = opened.get();
            // Moving the pager to tab 1 before each return makes the later assertion show that the
            // returning intent selects tab 2. The screen's simple name labels which one failed.
            pager.setCurrentItem(1);
            screen.onBackPressed();
            opened.pause(); // ends the device screen's search thread
            // The activity the screen starts on back is delivered to the running MainActivity as a
            // new intent.
            main.newIntent(next(screen));
            assertEquals(screens[i].getSimpleName(), 2, pager.getCurrentItem());
        }
        sc.destroy();
    }
}
