/*
 * Plays the Bluetooth device and its beacons against BLEService, BeaconService and the screens
 * around them under Robolectric. linkUp answers a GATT connect with the device's settings and
 * battery services. device() then pushes raw notification bytes through the service's GATT
 * callback, and drop() reports a disconnect. beacon() builds ranged beacons that are fed to
 * BeaconService.didRangeBeaconsInRegion. setUp resets static flags on both services, fixes the
 * geocoder result, starts a RopeServer, turns on Bluetooth LE and grants call and location
 * permissions. Tests then check started activities, notifications, preferences and server records,
 * and tearDown destroys every service built through service().
 */
package com.zenrolio.rope;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.bluetooth.*;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.*;
import android.os.Looper;
import android.view.View;
import android.widget.*;

import com.zenrolio.rope.accident_page.detail_accident;
import com.zenrolio.rope.additional.ConnectToDevice;
import com.zenrolio.rope.ble.BLEService;
import com.zenrolio.rope.data.History;
import com.zenrolio.rope.server.RopeServer;
import com.zenrolio.rope.utils.Preference;

import java.io.IOException;
import java.util.*;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.altbeacon.beacon.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

/** The device and its beacon are played here: GATT callbacks with the bytes it sends, ranged beacons. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceTest.Places.class)
public class DeviceTest {
    /**
     * Used for the GATT link and for every beacon built, so ranged beacons match the saved
     * MAC_Address.
     */
    static final String MAC = "00:11:22:33:44:55";
    /**
     * The device's settings service, whose notifying characteristic linkUp builds.
     */
    static final UUID SVC = UUID.fromString("00000000-2208-afde-8123-422d696d754c");

    /** The geocoding service: it finds what a test sets ("Seoul" unless changed); with null it fails. */
    @Implements(Geocoder.class)
    public static class Places {
        /**
         * Read on every lookup, so changing it mid-test affects the next report. lat, lon and max
         * are ignored.
         */
        static List<Address> found;

        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) throws IOException {
            if (found == null) throw new IOException("no geocoder");
            return found;
        }
    }

    private Application app;
    private Preference pref;
    private RopeServer server;
    private final List<ServiceController<?>> services = new ArrayList<>();
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic ch;

    @Before
    public void setUp() throws Exception {
        BeaconService.IS_BEACON_COVERAGE = false; // loads the class on the main thread, as the app does
        // Both services keep popup, SMS and call flags as statics that outlive a test, so each
        // test sets the same starting values here.
        BeaconService.popup_cancel_flag = BLEService.popup_cancel_flag = true;
        BeaconService.isSendSMS = BLEService.isSentSMS = BLEService.isCancelPopup = false;
        // The call flags are reached by name through reflection and start true in both services.
        for (String f : new String[]{"call_flag", "call_119_flag"}) {
            ReflectionHelpers.setStaticField(BLEService.class, f, true);
            ReflectionHelpers.setStaticField(BeaconService.class, f, true);
        }
        // Starts at zero, so a count reached in one test doesn't carry into the next.
        ReflectionHelpers.setStaticField(BLEService.class, "checkNormalCount", 0);
        // Every lookup returns one address whose first line is Seoul, unless a test changes
        // Places.found.
        Address seoul = new Address(Locale.KOREA);
        seoul.setAddressLine(0, "Seoul");
        Places.found = Collections.singletonList(seoul);
        server = RopeServer.start(0);
        System.setProperty("rope.server.url", server.url());
        app = RuntimeEnvironment.getApplication();
        // Bluetooth on, LE support and the call and location permissions are all in place before
        // any service is built.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.ACCESS_FINE_LOCATION);
        // Without a media info provider the shadow player can't prepare a data source. An empty
        // MediaInfo lets any source prepare.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
        pref = Preference.getInstance();
        // ID u1 prefixes the per-user keys such as u1_PHONE_LIST_COUNT and u1_INS_NUMBER. USER_ID
        // 7 is what the bleHistory record carries.
        pref.putString("ID", "u1");
        pref.putString("USER_ID", "7");
    }

    @After
    public void tearDown() {
        for (ServiceController<?> s : services) s.destroy();
        System.clearProperty("rope.server.url");
        server.stop();
    }

    /**
     * Creates the service and keeps its controller so tearDown destroys it. onStartCommand is
     * never called here.
     */
    private <T extends android.app.Service> T service(Class<T> c) {
        ServiceController<T> s = Robolectric.buildService(c).create();
        services.add(s);
        return s.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls at most 250 times with 20 ms sleeps, about 5 s, and idles the main looper after each
     * sleep. A timeout is reported by the final assert, not inside the loop.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Drains the started activities; the class names in order. */
    private List<String> started() {
        // Inserting each name at the front reverses the order getNextStartedActivity hands intents
        // out. An intent without a component, such as a dialed tel: URI, is named by its data.
        List<String> names = new ArrayList<>();
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
            names.add(0, i.getComponent() != null ? i.getComponent().getShortClassName() : i.getData().toString());
        return names;
    }

    /**
     * Saves the MAC, builds BLEService, connects and answers the connect with linkUp. This leaves
     * gatt and ch set for device() and drop().
     */
    private BLEService connected() {
        pref.putString("MAC_Address", MAC);
        BLEService ble = service(BLEService.class);
        ble.connect(true);
        linkUp(ble);
        return ble;
    }

    /** The device answers the connect: its settings and battery services, notifications allowed. */
    private ShadowBluetoothGatt linkUp(BLEService ble) {
        // The GATT the service opened is read from its private field, so later callbacks reach the
        // object the service holds.
        gatt = ReflectionHelpers.getField(ble, "mBluetoothGatt");
        BluetoothGattService s = new BluetoothGattService(SVC, 0);
        ch = new BluetoothGattCharacteristic(UUID.fromString("00000001-2208-afde-8123-422d696d754c"),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        // The configuration descriptor starts with notifications off, so the service's own enable
        // write shows later in getLatestWrittenBytes.
        BluetoothGattDescriptor ccc = new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
        ccc.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        ch.addDescriptor(ccc);
        s.addCharacteristic(ch);
        BluetoothGattService bs = new BluetoothGattService(UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb"), 0);
        BluetoothGattCharacteristic level = new BluetoothGattCharacteristic(
                UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_READ, 0);
        // 25 is the value the battery level read returns.
        level.setValue(new byte[]{25});
        bs.addCharacteristic(level);
        ShadowBluetoothGatt g = shadowOf(gatt);
        g.addDiscoverableService(s);
        g.addDiscoverableService(bs);
        // Only this characteristic may have notifications enabled on the shadow.
        g.allowCharacteristicNotification(ch);
        g.notifyConnection(MAC);
        // A real stack reports nothing after the app's own disconnect() and close(); the shadow would
        // call back at once, into the app's disconnect() again. So the link state stays with the test.
        ReflectionHelpers.setField(g, "isConnected", false);
        // Runs what the connect callbacks posted to the main looper before the test goes on.
        idle();
        return g;
    }

    /**
     * Casts each int to a byte, so 0xB0 (176) is sent as the byte -80. The bytes become the
     * characteristic value and are delivered as a notification through the service's own callback,
     * and then whatever that posted is run.
     */
    private void device(int... bytes) {
        byte[] v = new byte[bytes.length];
        for (int i = 0; i < v.length; i++) v[i] = (byte) bytes[i];
        ch.setValue(v);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, ch);
        idle();
    }

    private void drop() {
        // Delivers a disconnected state to the service's callback with the status the test passes.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 8, BluetoothProfile.STATE_DISCONNECTED);
        idle();
    }

    /**
     * Turns on GPS with a last known fix at 37.5, 127.0. The reports below expect LATITUDE 37.5
     * from it.
     */
    private void gpsFix() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.5);
        fix.setLongitude(127.0);
        ShadowLocationManager lm = shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE));
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /**
     * Every beacon carries the ranged region's id1 and the device's MAC and name. Only id2
     * differs, and the tests use it as the code the beacon reports.
     */
    private static Beacon beacon(String instance) {
        return new Beacon.Builder().setId1("0x4ccbda62ab417d37ec62").setId2(instance).setServiceUuid(0xfeaa)
                .setBeaconTypeCode(0).setBluetoothAddress(MAC).setBluetoothName("ROPE-1").build();
    }

    /**
     * Reads the text of notification 0, which holds the link status message in these tests.
     */
    private String notice() {
        Notification n = shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getNotification(0);
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /**
     * Nothing lays out views in a unit test, so the list is measured and laid out by hand at
     * 480x800. Only then does getChildAt return the row at i.
     */
    private static View row(ConnectToDevice c, int i) {
        ConnectToDevice.beaconListAdapter.notifyDataSetChanged(); // as the screen's search thread does every 4 s
        ListView lv = c.findViewById(R.id.lv);
        lv.measure(0, 0);
        lv.layout(0, 0, 480, 800);
        return lv.getChildAt(i);
    }

    /**
     * Clicks the row, confirms with the positive button of the dialog it opened, and runs what
     * that posted.
     */
    private static void tapAndConfirm(View row) {
        row.performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void findConnectAndForgetTheDevice() throws Exception {
        BeaconService beacons = service(BeaconService.class);
        BLEService ble = service(BLEService.class);
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        // Makes code that asks the activity manager see BLEService as running.
        running.service = new android.content.ComponentName(app, BLEService.class);
        shadowOf((ActivityManager) app.getSystemService(Application.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        // The region BeaconService ranges is read back to check its id1 and to pass it to the
        // ranging callback.
        Region region = BeaconManager.getInstanceForApplication(app).getRangedRegions().iterator().next();
        assertEquals(Identifier.parse("0x4ccbda62ab417d37ec62"), region.getId1());

        ActivityController<ConnectToDevice> first = Robolectric.buildActivity(ConnectToDevice.class).setup();
        ConnectToDevice c = first.get();
        // One beacon with the device's MAC shows up as row 0, titled with the beacon's name.
        beacons.didRangeBeaconsInRegion(Collections.singletonList(beacon("0x000000000000")), region);
        View r = row(c, 0);
        assertEquals("ROPE-1", ((TextView) r.findViewById(R.id.mac_addr)).getText().toString());
        // Confirming the row saves the MAC and name, marks the row connected, and registers the
        // device on the server under a new DEVICE_ID.
        tapAndConfirm(r);
        assertEquals(MAC, pref.getString("MAC_Address"));
        assertEquals("ROPE-1", pref.getString("DEVICE_Name"));
        assertEquals(app.getString(R.string.connected), ((TextView) r.findViewById(R.id.connect_state)).getText().toString());
        waitFor(() -> !pref.getString("DEVICE_ID").isEmpty());
        assertEquals(MAC, server.records("device").get(0).get("MAC_ADDR"));

        row(c, 0); // the next refresh connects
        // Answered as in connected(). The service writes the enable value to the descriptor,
        // reaches STATE_CONNECTED, posts status_message_1, records a BLE history for user 7, and
        // the screen finishes.
        ShadowBluetoothGatt g = linkUp(ble);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, g.getLatestWrittenBytes());
        assertEquals(BluetoothProfile.STATE_CONNECTED, ble.mConnectionState);
        assertEquals(app.getString(R.string.status_message_1), notice());
        waitFor(() -> !pref.getString("BLE_HISTORY_ID").isEmpty());
        assertEquals("7", server.records("bleHistory").get(0).get("USER_ID"));
        assertTrue(c.isFinishing());

        first.pause(); // ends its search thread
        // A new screen shows the linked device as connected. Confirming it again forgets the
        // device: it clears MAC_Address, drops the GATT and posts status_message_2.
        ActivityController<ConnectToDevice> again = Robolectric.buildActivity(ConnectToDevice.class).setup();
        c = again.get();
        r = row(c, 0);
        assertEquals(app.getString(R.string.connected), ((TextView) r.findViewById(R.id.connect_state)).getText().toString());
        tapAndConfirm(r);
        assertEquals("", pref.getString("MAC_Address"));
        assertNull(ReflectionHelpers.getField(ble, "mBluetoothGatt"));
        assertEquals(app.getString(R.string.status_message_2), notice());

        pref.remove("DEVICE_ID"); // connecting again finds the registered device
        tapAndConfirm(row(c, 0));
        waitFor(() -> !pref.getString("DEVICE_ID").isEmpty());
        // Connecting again reuses the device record already on the server instead of adding a
        // second one.
        assertEquals(1, server.records("device").size());
        again.pause();
    }

    @Test
    public void liveLinkStaysUpWhileDataArrives() throws Exception {
        BLEService ble = connected();
        // The link is backdated 11 s before a data report arrives, and that report must keep the
        // link up through the next check.
        ReflectionHelpers.setField(ble, "prevMillis", System.currentTimeMillis() - 11000); // connected 11 s ago
        device(0xB0, 0x00);
        Thread.sleep(4500); // one round of the service's 4-second check
        assertEquals(BluetoothProfile.STATE_CONNECTED, ble.mConnectionState);
    }

    @Test
    public void sosFromTheDeviceReportsAndCountsDown() throws Exception {
        gpsFix();
        // One phone-list number is stored, so the SOS has someone to text.
        pref.putInt("u1_PHONE_LIST_COUNT", 1);
        pref.putString("u1_PHONE_LIST_NUMBER_FIRST", "010-1111-1111");
        connected();
        // Drains what was started so far, so the checks below see only what the SOS starts.
        started();

        // 0xB0 0x10 opens PopupBLEActivity and sends an S report with the GPS fix and the Seoul
        // address.
        device(0xB0, 0x10);
        assertEquals(Arrays.asList(".PopupBLEActivity"), started());
        waitFor(() -> !server.records("deviceData").isEmpty());
        Map<String, String> rec = server.records("deviceData").get(0);
        assertEquals("S", rec.get("DATA_TYPE"));
        assertEquals("37.5", rec.get("LATITUDE"));
        assertEquals("Seoul", rec.get("MAJOR_ADDRESS"));
        device(0xB0, 0x10); // one countdown at a time
        assertEquals(Collections.emptyList(), started());

        // Pressing yes on the popup sets isCancelPopup, and two 0x00 reports follow before the
        // next SOS.
        PopupBLEActivity p = Robolectric.buildActivity(PopupBLEActivity.class).setup().get();
        p.findViewById(R.id.yes_btn).performClick();
        assertTrue(BLEService.isCancelPopup);
        device(0xB0, 0x00);
        device(0xB0, 0x00);
        // With no phone numbers and smsSend false, an SOS opens nothing. With smsSend true it
        // opens the popup again.
        pref.putInt("u1_PHONE_LIST_COUNT", 0);
        pref.putBoolean("smsSend", false);
        device(0xB0, 0x10); // nobody to text
        assertEquals(Collections.emptyList(), started());
        pref.putBoolean("smsSend", true);
        device(0xB0, 0x10);
        assertEquals(Arrays.asList(".PopupBLEActivity"), started());
    }

    @Test
    public void normalReportsRearmTheSosAfterTheTextsGo() {
        pref.putInt("u1_PHONE_LIST_COUNT", 1);
        pref.putString("u1_PHONE_LIST_NUMBER_FIRST", "010-1111-1111");
        connected();
        started();
        device(0xB0, 0x10);
        assertEquals(Arrays.asList(".PopupBLEActivity"), started());
        Robolectric.buildActivity(PopupBLEActivity.class).setup();
        // Sixteen seconds of looper time let the popup's countdown run out and the text go to the
        // one number. After two 0x00 reports, the next SOS opens the popup again.
        ShadowLooper.idleMainLooper(16, TimeUnit.SECONDS);
        assertNotNull(shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams());
        device(0xB0, 0x00);
        device(0xB0, 0x00);
        device(0xB0, 0x10);
        assertEquals(Arrays.asList(".PopupBLEActivity"), started());
    }

    @Test
    public void callButtonsCallTheInsurerAnd119() {
        // The insurer's number is stored with a dash, and the dialed URI drops it, as tel:15880100
        // shows. 0x20 calls the insurer and 0x30 dials the emergency number. A second 0x30 right
        // away dials nothing.
        pref.putString("u1_INS_NUMBER", "1588-0100");
        pref.setEmergencyNumber("911");
        connected();
        started();
        device(0xB0, 0x20);
        device(0xB0, 0x30);
        device(0xB0, 0x30);
        assertEquals(Arrays.asList("tel:15880100", "tel:911"), started());
        // After 30 s of looper time the button acts again. Under the ko locale it dials 119
        // instead of the stored number.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        RuntimeEnvironment.setQualifiers("ko");
        device(0xB0, 0x30);
        assertEquals(Arrays.asList("tel:119"), started());
    }

    @Test
    public void warningsSensorBatchAndBattery() throws Exception {
        // An accident detail screen with empty coordinates is opened first, so its battery icon
        // can be checked at the end.
        History h = new History();
        h.setLatitude("");
        h.setLongitude("");
        h.setAccidentDate("2024-01-31T10:00:00");
        detail_accident screen = Robolectric.buildActivity(detail_accident.class,
                new Intent(app, detail_accident.class).putExtra("acc_position", h)).setup().get();
        // DEVICE_ID 3 is what the sample records must carry.
        pref.putString("DEVICE_ID", "3");
        connected();
        // 0xC0 0x01 sends one W report.
        device(0xC0, 0x01);
        waitFor(() -> server.records("deviceData").size() == 1);
        assertEquals("W", server.records("deviceData").get(0).get("DATA_TYPE"));

        // A 20-byte sample starting 0xA0 with byte 2 at 0x10 is sent 181 times, one second of
        // looper time apart. The record at index 3 reads AX 16, which is 0x10.
        int[] sample = new int[20];
        sample[0] = 0xA0;
        sample[2] = 0x10;
        for (int i = 0; i <= 180; i++) {
            device(sample);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        waitFor(() -> server.records("deviceData").size() == 181); // the warning and all 180 samples
        Map<String, String> n = server.records("deviceData").get(3);
        assertEquals("N", n.get("DATA_TYPE"));
        assertEquals("16", n.get("AX"));
        assertEquals("3", n.get("DEVICE_ID"));
        ImageView battery = screen.findViewById(R.id.iv_battery);
        assertEquals(R.drawable.icon_battery_10, shadowOf(battery.getBackground()).getCreatedFromResId());
    }

    @Test
    public void warningsWithoutAnAddressKeepTheFixAndNoEarlierAddress() throws Exception {
        gpsFix();
        connected();
        device(0xC0, 0x01);
        waitFor(() -> server.records("deviceData").size() == 1);
        Places.found = null; // the lookup fails
        device(0xC0, 0x01);
        waitFor(() -> server.records("deviceData").size() == 2);
        Places.found = Collections.emptyList(); // nothing found here
        device(0xC0, 0x01);
        waitFor(() -> server.records("deviceData").size() == 3);
        // The first report has Seoul. The failed lookup leaves MAJOR_ADDRESS empty instead of
        // repeating Seoul, and the empty result still keeps the GPS latitude.
        List<Map<String, String>> recs = server.records("deviceData");
        assertEquals("Seoul", recs.get(0).get("MAJOR_ADDRESS"));
        assertEquals("", recs.get(1).get("MAJOR_ADDRESS"));
        assertEquals("37.5", recs.get(2).get("LATITUDE"));
    }

    @Test
    public void droppedLinkShowsItsRowNotConnectedAndTheScreenPausesAgain() {
        connected();
        // With the link up, row 0 shows connected. After a drop, the next refresh clears its state
        // text.
        ActivityController<ConnectToDevice> screen = Robolectric.buildActivity(ConnectToDevice.class).setup();
        TextView state = row(screen.get(), 0).findViewById(R.id.connect_state);
        assertEquals(app.getString(R.string.connected), state.getText().toString());
        drop();
        row(screen.get(), 0);
        assertEquals("", state.getText().toString());
        screen.pause().resume().pause(); // resumed without a stop in between
    }

    @Test
    public void stoppedBeaconServiceLetsTheBeaconsGo() {
        // Built outside service() because the test destroys it itself and then checks the beacon
        // manager.
        ServiceController<BeaconService> s = Robolectric.buildService(BeaconService.class).create();
        idle();
        BeaconManager m = BeaconManager.getInstanceForApplication(app);
        // Once created and idled, the service is a ranging notifier. Destroying it unbinds it and
        // removes it from the notifiers.
        assertTrue(m.getRangingNotifiers().contains(s.get()));
        s.destroy();
        assertFalse(m.isBound(s.get()));
        assertFalse(m.getRangingNotifiers().contains(s.get()));
    }

    @Test
    public void beaconInRangeBringsTheLinkBackAndItsButtonsAct() {
        pref.putString("u1_INS_NUMBER", "1588-0100");
        pref.setEmergencyNumber("911");
        BeaconService beacons = service(BeaconService.class);
        // Linked and then dropped. An empty ranging result leaves the link down through 5 s of
        // looper time. The device's beacon sets IS_BEACON_COVERAGE and reconnects within 4 s with
        // a new GATT.
        BLEService ble = connected();
        drop();
        beacons.didRangeBeaconsInRegion(Collections.<Beacon>emptyList(), null);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertFalse(ble.isConnectedOrConnecting);
        beacons.didRangeBeaconsInRegion(Collections.singletonList(beacon("0x000000000000")), null);
        assertTrue(BeaconService.IS_BEACON_COVERAGE);
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertTrue(ble.isConnectedOrConnecting);
        assertNotNull(ReflectionHelpers.getField(ble, "mBluetoothGatt"));

        started();
        // Codes whose id2 starts with 0x1, 0x2 and 0x3 open PopupActivity, call the insurer and
        // dial the emergency number, in that order.
        for (String code : new String[]{"0x100000000000", "0x200000000000", "0x300000000000"})
            beacons.didRangeBeaconsInRegion(Collections.singletonList(beacon(code)), null);
        assertEquals(Arrays.asList(".PopupActivity", "tel:15880100", "tel:911"), started());
    }

    @Test
    public void leftBehindAlertFollowsTheSettingsSwitch() {
        pref.putBoolean("start_gubun", true); // not the first drop since the app started
        BLEService ble = connected();
        started();
        // A drop while acha_check is not set opens PopupAchaActivity and posts status_message_2.
        drop();
        assertEquals(Arrays.asList(".PopupAchaActivity"), started());
        assertEquals(app.getString(R.string.status_message_2), notice());

        pref.putBoolean("acha_check", false); // the settings tab's switch turned off
        // Reconnected on the same service the way connected() does. With acha_check false, the
        // drop that follows opens nothing.
        ble.connect(true);
        linkUp(ble);
        started();
        drop();
        assertEquals(Collections.emptyList(), started());
    }

    @Test
    public void bootWithASavedDeviceStartsBothServices() {
        // A boot with no saved MAC starts no service.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertNull(shadowOf(app).getNextStartedService());
        pref.putString("MAC_Address", MAC);
        // With a MAC saved, boot starts RestartService, which starts BeaconService and then
        // BLEService and stops itself.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        Intent restart = shadowOf(app).getNextStartedService();
        assertEquals(RestartService.class.getName(), restart.getComponent().getClassName());
        RestartService r = Robolectric.buildService(RestartService.class, restart).create().startCommand(0, 1).get();
        assertTrue(shadowOf(r).isStoppedBySelf());
        assertEquals(BeaconService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(BLEService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The BLEService created here is the one ApplicationClass hands out as its base service.
        service(BeaconService.class);
        assertSame(service(BLEService.class), ApplicationClass.getInstance().getBaseBLEService());
    }
}
