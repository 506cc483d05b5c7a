/*
 * Runs Robolectric checks on MainActivity and the popup screens: which tab an intent selects,
 * which services start, and whether the SOS countdown texts a stored guardian number or sends
 * nothing after cancel. setUp points rope.server.url at a fresh RopeServer, clears the static
 * popup and SMS flags and the shadow SMS record, and signs in user u1 with login type E. tearDown
 * removes the property and stops the server.
 */
package com.zenrolio.rope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.telephony.SmsManager;
import android.widget.TextView;

import com.zenrolio.rope.ble.BLEService;
import com.zenrolio.rope.data.User;
import com.zenrolio.rope.server.RopeServer;
import com.zenrolio.rope.utils.Preference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ScreensATest {

    private Application app;
    private Preference pref;
    private RopeServer server;

    @Before
    public void setUp() throws Exception {
        server = RopeServer.start(0);
        System.setProperty("rope.server.url", server.url());
        app = RuntimeEnvironment.getApplication();
        // The shadow media player needs media info for each data source it is given. A provider
        // that returns a default MediaInfo for any source lets screens that play a sound prepare
        // without failing.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
        // These flags are static, so a value left by an earlier test in the same class loader
        // would otherwise carry over. All four start each test as false.
        BeaconService.isSendSMS = BeaconService.isCancelPopup = BLEService.isSentSMS = BLEService.isCancelPopup = false;
        sms().clearLastSentTextMessageParams();
        pref = Preference.getInstance();
        pref.putString("ID", "u1");
        User user = new User();
        user.setLoginId("u1");
        user.setName("");
        user.setType("E");
        ApplicationClass.getInstance().setUserInfo(user);
    }

    @After
    public void tearDown() {
        System.clearProperty("rope.server.url");
        server.stop();
    }

    /**
     * The shadow of the default SmsManager records the last text sent through it; tests read that
     * record to see whether an SMS went out.
     */
    private ShadowSmsManager sms() {
        return shadowOf(SmsManager.getDefault());
    }

    @Test
    public void mainOpensTheTabTheCallerAsksForAndStartsServices() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("add_finish", true)).setup();
        ViewPager pager = c.get().findViewById(R.id.view_pager);
        // The add_finish extra makes MainActivity open at tab index 1. A later intent with
        // fromFragment3 moves the same pager to index 2.
        assertEquals(1, pager.getCurrentItem());
        c.newIntent(new Intent(app, MainActivity.class).putExtra("fromFragment3", true));
        assertEquals(2, pager.getCurrentItem());
        // getNextStartedService pops started services in start order, so BeaconService must have
        // been started before BLEService.
        assertEquals(BeaconService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(BLEService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void sosCountdownTextsTheGuardianAtZero() {
        // The phone list keys begin with the login id u1 stored in setUp, and one entry is stored.
        pref.putInt("u1_PHONE_LIST_COUNT", 1);
        pref.putString("u1_PHONE_LIST_NUMBER_FIRST", "010-1111-1111");
        pref.putBoolean("smsSend", false);
        PopupBLEActivity a = Robolectric.buildActivity(PopupBLEActivity.class).setup().get();
        // The countdown starts at 15. After 10 simulated seconds nothing has been sent. After 16
        // seconds in total it has passed zero, so a text has gone to the stored number with its
        // dashes removed (010-1111-1111 becomes 01011111111), and the popup finishes.
        assertEquals("15", ((TextView) a.findViewById(R.id.textView)).getText().toString());
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertNull(sms().getLastSentTextMessageParams());
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        ShadowSmsManager.TextSmsParams sent = sms().getLastSentTextMessageParams();
        assertEquals("01011111111", sent.getDestinationAddress());
        assertEquals(app.getString(R.string.sms_msg), sent.getText());
        assertTrue(a.isFinishing());
    }

    @Test
    public void sosCancelSendsNothing() {
        pref.putBoolean("smsSend", true);
        PopupActivity a = Robolectric.buildActivity(PopupActivity.class).setup().get();
        a.findViewById(R.id.yes_btn).performClick();
        // Sixty seconds is well past the countdown, so a missing SMS here shows that the yes
        // button stopped it, not that time had not run out.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertNull(sms().getLastSentTextMessageParams());
        assertTrue(BeaconService.isCancelPopup);
        assertTrue(a.isFinishing());
    }

    @Test
    public void leftBehindAlertClosesOnOk() {
        PopupAchaActivity a = Robolectric.buildActivity(PopupAchaActivity.class).setup().get();
        assertEquals(app.getString(R.string.acha_msg), ((TextView) a.findViewById(R.id.acha_tv_msg)).getText().toString());
        a.findViewById(R.id.acha_btn_ok).performClick();
        assertTrue(a.isFinishing());
    }
}
