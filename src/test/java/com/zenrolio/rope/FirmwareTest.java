/*
 * Runs the firmware-update screens end to end under Robolectric. A local RopeServer gives the
 * server replies, a shadowed BluetoothGatt plays the device, and the DFU library's progress and
 * error broadcasts are sent by hand through LocalBroadcastManager. setUp connects BLEService,
 * gives the gatt one discoverable service with a write/notify characteristic, and records each
 * action broadcast back to the DFU service. Each test calls link() to report the connection, then
 * check() to open DfuActivity and answer the version query. It then asserts on dialogs, started
 * intents, the service start and records on the server.
 */
package com.zenrolio.rope;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.*;
import android.content.*;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenrolio.rope.additional.ConnectToDevice;
import com.zenrolio.rope.ble.BLEService;
import com.zenrolio.rope.dfu.DfuActivity;
import com.zenrolio.rope.dfu.DfuService;
import com.zenrolio.rope.server.RopeServer;
import com.zenrolio.rope.utils.Preference;

import java.io.File;
import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipFile;

import no.nordicsemi.android.dfu.DfuBaseService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Firmware update: the device is played through BLEService, the DFU library through its own broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareTest {
    /**
     * Saved as the MAC_Address preference and expected back as the device address in every DFU
     * intent.
     */
    private static final String MAC = "00:11:22:33:44:55";
    private RopeServer server;
    private ServiceController<BLEService> ble;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic ch;
    /**
     * EXTRA_ACTION of each BROADCAST_ACTION intent in arrival order, or -1 when the extra is
     * absent; it is shared across a whole test unless cleared.
     */
    private final List<Integer> dfuActions = new ArrayList<>();
    private LocalBroadcastManager lbm;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server take a free port; its url() is exported through the system
        // property before any screen or service is built.
        server = RopeServer.start(0);
        System.setProperty("rope.server.url", server.url());
        Preference.getInstance().putString("MAC_Address", MAC);
        ble = Robolectric.buildService(BLEService.class).create();
        ble.get().connect(false);
        // Read by reflection, and only after connect(false), because the shadow calls below need
        // the gatt object the service created.
        gatt = ReflectionHelpers.getField(ble.get(), "mBluetoothGatt");
        BluetoothGattService s = new BluetoothGattService(UUID.fromString("00000000-2208-afde-8123-422d696d754c"), 0);
        ch = new BluetoothGattCharacteristic(UUID.fromString("00000001-2208-afde-8123-422d696d754c"),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        s.addCharacteristic(ch);
        // Lets the app's service discovery find ch, so the shadow records the bytes the app writes
        // to it.
        shadowOf(gatt).addDiscoverableService(s);
        // the DFU service takes its actions (abort) on the library's local broadcasts
        lbm = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        lbm.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                dfuActions.add(i.getIntExtra(DfuBaseService.EXTRA_ACTION, -1));
            }
        }, new IntentFilter(DfuBaseService.BROADCAST_ACTION));
    }

    @After
    public void tearDown() {
        System.clearProperty("rope.server.url");
        server.stop();
        ble.destroy();
    }

    private void link() {
        // Reports a connected state for MAC through the gatt callback that BLEService registered.
        shadowOf(gatt).notifyConnection(MAC);
        // a real stack reports nothing after the app's own disconnect(); the shadow would call back into it at once
        ReflectionHelpers.setField(shadowOf(gatt), "isConnected", false);
        idle(0);
    }

    private static void idle(long ms) {
        // Advances the paused main-looper clock by ms and runs every task due in that window; 0
        // runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void waitFor(BooleanSupplier c) throws InterruptedException {
        // Polls up to 250 times with 20 ms sleeps, about 5 s of wall time, so server replies on
        // other threads can land; the main looper is drained each round.
        for (int i = 0; i < 250 && !c.getAsBoolean(); i++) {
            idle(0);
            Thread.sleep(20);
        }
        assertTrue(c.getAsBoolean());
    }

    private static AlertDialog dialog(String message) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        // The message must match exactly, so a format argument such as the version string is
        // checked too.
        assertEquals(message, ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        return d;
    }

    private static void tapPositive(String message) {
        dialog(message).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    private static Intent next(Activity a) {
        // Returns and removes the oldest started intent not yet read from this activity's shadow,
        // or null when there is none.
        return shadowOf(a).getNextStartedActivity();
    }

    private static void assertBackToSettings(Intent main) {
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("fromFragment3", false));
        // Clears the queue so a later next() cannot pick up an intent started by this screen.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    /** Opens DfuActivity, waits for the server's version and the device's question, and answers with this version. */
    private ActivityController<DfuActivity> check(Intent open, int... version) throws InterruptedException {
        // setup() runs create, start and resume. The progress bar turning visible is taken as the
        // sign that the version check has begun.
        ActivityController<DfuActivity> c = Robolectric.buildActivity(DfuActivity.class, open).setup();
        View bar = c.get().findViewById(R.id.progressbar_file);
        waitFor(() -> bar.getVisibility() == View.VISIBLE);
        // With no version given, the device never answers, which is the timeout case.
        if (version.length > 0) {
            // The version query is expected to be the single byte 0x01 written to ch.
            assertArrayEquals(new byte[]{0x01}, shadowOf(gatt).getLatestWrittenBytes());
            // The reply is 0x01 followed by major, minor and patch. For example, 2, 0, 6 gives a
            // device at v2.0.6, older than the server's v2.1.2.
            ch.setValue(new byte[]{0x01, (byte) version[0], (byte) version[1], (byte) version[2]});
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, ch);
            // Moves the clock 5 s so steps the app schedules after the reply have run before the
            // caller asserts.
            idle(5000);
        }
        return c;
    }

    private void dfuBroadcast(String action, int data) {
        lbm.sendBroadcast(new Intent(action).putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, MAC)
                .putExtra(DfuBaseService.EXTRA_DATA, data));
        idle(0);
    }

    /** The service start as DfuServiceInitiator makes it: this device and the bundled package copied to the cache. */
    private static void assertDfuStarted() throws Exception {
        Intent svc;
        // Skips other started services until the DfuService start; a null intent ends the loop
        // with a NullPointerException.
        do svc = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!DfuService.class.getName().equals(svc.getComponent().getClassName()));
        assertEquals(MAC, svc.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        File zip = new File(((Uri) svc.getParcelableExtra(DfuBaseService.EXTRA_FILE_URI)).getPath());
        // The bundled package is expected as v212.zip in the cache directory, matching the v2.1.2
        // version offered in the dialogs.
        assertEquals(new File(RuntimeEnvironment.getApplication().getCacheDir(), "v212.zip"), zip);
        // Finding manifest.json confirms the copy is a readable DFU zip and not an empty file.
        assertNotNull(new ZipFile(zip).getEntry("manifest.json"));
    }

    @Test
    public void settingsTabUpdatesToNewerFirmware() throws Exception {
        // This id is expected back as DEVICE_ID in the update-history record.
        Preference.getInstance().putString("DEVICE_ID", "7");
        link();
        MainActivity m = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("fromFragment3", true)).setup().get();
        m.findViewById(R.id.deviceUpdate_layout).performClick();
        // A device at 2.0.6 is older than v2.1.2, so the app must ask before updating.
        DfuActivity a = check(next(m), 2, 0, 6).get();

        tapPositive(a.getString(R.string.exist_new_fw_ver, "v2.1.2"));
        // Gives the app 200 ms of looper time to start DfuService after the tap.
        idle(200);
        assertDfuStarted();

        // Progress data is a percentage; the first value switches the bar from indeterminate to
        // determinate.
        dfuBroadcast(DfuBaseService.BROADCAST_PROGRESS, 40);
        ProgressBar bar = a.findViewById(R.id.progressbar_file);
        assertFalse(bar.isIndeterminate());
        assertEquals(40, bar.getProgress());
        dfuBroadcast(DfuBaseService.BROADCAST_PROGRESS, DfuBaseService.PROGRESS_COMPLETED);
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnOK).getVisibility());
        // The history record reaches the server asynchronously, so it is polled for rather than
        // read at once.
        waitFor(() -> !server.records("fwUpdateHistory").isEmpty());
        Map<String, String> h = server.records("fwUpdateHistory").get(0);
        assertEquals("7", h.get("DEVICE_ID"));
        assertEquals("1", h.get("FW_ID"));
        assertEquals("v2.1.2", h.get("FW_VERSION"));
        assertEquals("R", h.get("FW_UPDATE_STATUS"));

        // Cleared so that only the actions sent by the OK tap are compared below.
        dfuActions.clear();
        a.findViewById(R.id.btnOK).performClick();
        idle(0);
        assertBackToSettings(next(a));
        assertEquals(Collections.singletonList(DfuBaseService.ACTION_ABORT), dfuActions);
    }

    @Test
    public void firstConnectUpdatesWithoutAskingAndForgetsTheDevice() throws Exception {
        ActivityController<ConnectToDevice> cc = Robolectric.buildActivity(ConnectToDevice.class,
                new Intent(RuntimeEnvironment.getApplication(), ConnectToDevice.class).putExtra("fromFragment3", true)).setup();
        ConnectToDevice c = cc.get();
        link();
        // Confirms the prompt to connect and update. This dialog stays the latest one if no
        // version prompt follows.
        tapPositive(c.getString(R.string.ask_connect_to_device_update));
        Dialog asked = ShadowDialog.getLatestDialog();
        ActivityController<DfuActivity> dc = check(next(c), 2, 0, 6);
        idle(200);
        // No new dialog after the version reply: on first connect the update starts without
        // asking.
        assertSame(asked, ShadowDialog.getLatestDialog());
        assertDfuStarted();

        dfuBroadcast(DfuBaseService.BROADCAST_ERROR, DfuBaseService.ERROR_DEVICE_DISCONNECTED);
        assertEquals(View.VISIBLE, dc.get().findViewById(R.id.linear_Error).getVisibility());
        dc.get().findViewById(R.id.btnErrorOK).performClick();
        idle(0);
        assertBackToSettings(next(dc.get()));
        // The list was never cleared, so the abort from the error OK tap is the only action sent
        // in the whole test.
        assertEquals(Collections.singletonList(DfuBaseService.ACTION_ABORT), dfuActions);
        dc.pause();
        cc.pause(); // ends its search thread
        // After the failed first-connect update, the saved address is emptied and the shared BLE
        // service reports disconnected.
        assertEquals("", Preference.getInstance().getString("MAC_Address"));
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, ApplicationClass.getInstance().getBaseBLEService().mConnectionState);
    }

    @Test
    public void deviceAtOrAboveTheBundledImageIsNotFlashed() throws Exception {
        link();
        Intent open = new Intent(RuntimeEnvironment.getApplication(), DfuActivity.class).putExtra("fromFragment3", true);
        ActivityController<DfuActivity> c = check(open, 2, 2, 0); // newer than the server's v2.1.2
        // The no-update dialog names the device's own version when it is newer than the server's.
        dialog(c.get().getString(R.string.no_fw_ver, "v2.2.0"));
        c.pause();
        Map<String, String> fw = new HashMap<>();
        fw.put("FW_VERSION", "v2.1.3"); // the server's latest is not the bundled image
        // With the server now offering v2.1.3, a device at v2.1.2 still gets the no-update dialog
        // naming v2.1.2.
        server.insert("fw", fw);
        DfuActivity a = check(open, 2, 1, 2).get();
        dialog(a.getString(R.string.no_fw_ver, "v2.1.2"));
    }

    @Test
    public void noAnswerOrNoDeviceIsAnErrorAndSameVersionIsLatest() throws Exception {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), DfuActivity.class).putExtra("fromFragment3", true);
        DfuActivity a = check(open).get(); // the saved device is out of reach
        // With no answer, the error dialog must not appear by 11 900 ms of looper time but must by
        // 12 000 ms.
        idle(11900);
        assertNull(ShadowDialog.getLatestDialog());
        idle(100);
        tapPositive(a.getString(R.string.retry_after_check));
        assertBackToSettings(next(a));

        // Same version as the server's: the no-update dialog instead of an update prompt.
        link();
        a = check(open, 2, 1, 2).get();
        tapPositive(a.getString(R.string.no_fw_ver, "v2.1.2"));
        assertBackToSettings(next(a));

        // With no saved device, the retry dialog shows at once; pressing back on it also returns
        // to settings.
        Preference.getInstance().putString("MAC_Address", "");
        a = Robolectric.buildActivity(DfuActivity.class, open).setup().get();
        dialog(a.getString(R.string.retry_after_check)).onBackPressed();
        idle(0);
        assertBackToSettings(next(a));
        assertEquals(View.GONE, a.findViewById(R.id.progressbar_file).getVisibility());
        // Compared as a set because the three screens in this test may each send an abort.
        assertEquals(Collections.singleton(DfuBaseService.ACTION_ABORT), new HashSet<>(dfuActions));
    }
}
