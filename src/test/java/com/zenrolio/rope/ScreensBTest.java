/*
 * Drives single screens under Robolectric against a local RopeServer. It covers device settings
 * over a simulated Bluetooth GATT link, the safe-driving readout fed by BLEService broadcasts, a
 * profile change that must reach the server, and an identity check that leads to JoinActivity. The
 * helpers open each screen as the settings tab does, with fromFragment3 set, run queued
 * main-looper work, and pop the next activity a screen started.
 */
package com.zenrolio.rope;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.*;
import android.content.Intent;
import android.os.Looper;
import android.widget.*;

import com.zenrolio.rope.activity.*;
import com.zenrolio.rope.ble.BLEService;
import com.zenrolio.rope.data.User;
import com.zenrolio.rope.server.RopeServer;
import com.zenrolio.rope.utils.Preference;

import identity.IdentityVerifier;

import java.util.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScreensBTest {
    private RopeServer server;

    @Before
    public void setUp() throws Exception {
        server = RopeServer.start(0);
        System.setProperty("rope.server.url", server.url());
    }

    @After
    public void tearDown() {
        System.clearProperty("rope.server.url");
        server.stop();
    }

    /**
     * Runs every task already queued on the main looper, so callbacks and posts caused by a step
     * finish before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends Activity> T open(Class<T> c) {
        return Robolectric.buildActivity(c, new Intent(RuntimeEnvironment.getApplication(), c)
                .putExtra("fromFragment3", true)).setup().get();
    }

    private static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    /** The device answers on the settings characteristic; BLEService parses it as from a device. */
    private static void device(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int... bytes) {
        // Each int is cast to a byte, so values above 127 wrap (0xff becomes -1). The GATT
        // callback is then called directly, as a device notification would call it, and idle lets
        // the posted handling run.
        byte[] v = new byte[bytes.length];
        for (int i = 0; i < v.length; i++) v[i] = (byte) bytes[i];
        ch.setValue(v);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, ch);
        idle();
    }

    @Test
    public void deviceSettingReadsAndWritesModeAndSensitivity() {
        Preference.getInstance().putString("MAC_Address", "00:11:22:33:44:55");
        ServiceController<BLEService> sc = Robolectric.buildService(BLEService.class).create();
        BLEService ble = sc.get();
        ble.connect(false);
        // BLEService keeps its GATT in a private field. Reading it by reflection gives the shadow
        // that records what the service writes and lets the test answer.
        BluetoothGatt gatt = ReflectionHelpers.getField(ble, "mBluetoothGatt");
        BluetoothGattService s = new BluetoothGattService(UUID.fromString("00000000-2208-afde-8123-422d696d754c"), 0);
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(UUID.fromString("00000001-2208-afde-8123-422d696d754c"),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        s.addCharacteristic(ch);
        ShadowBluetoothGatt g = shadowOf(gatt);
        // The service with its write-and-notify characteristic is made discoverable before the
        // connection is reported, so it is there once the service looks for it.
        g.addDiscoverableService(s);
        g.notifyConnection("00:11:22:33:44:55");
        idle();

        Preference.getInstance().putBoolean("acha_check_gubun", false); // as TabFragment3 does
        DeviceSettingActivity a = open(DeviceSettingActivity.class);
        // Opening the screen writes a one-byte request. The reply echoes that byte and carries the
        // value in its second byte; here 1 shows as the switch on. After that reply, the next
        // one-byte request is written.
        assertArrayEquals(new byte[]{0x11}, g.getLatestWrittenBytes());
        device(gatt, ch, 0x11, 1);
        assertTrue(((Switch) a.findViewById(R.id.device_switch_mode)).isChecked());
        assertArrayEquals(new byte[]{0x21}, g.getLatestWrittenBytes());
        device(gatt, ch, 0x21, 3);
        assertEquals("3", ((TextView) a.findViewById(R.id.device_tv_sensitivity)).getText().toString());

        // Plus takes the shown 3 to 4 and writes 4 after its own first byte. The device echoes the
        // write, then a further read reply carries 4, which the text shows.
        a.findViewById(R.id.device_btn_plus).performClick();
        assertArrayEquals(new byte[]{0x20, 4}, g.getLatestWrittenBytes());
        device(gatt, ch, 0x20, 4);
        device(gatt, ch, 0x21, 4);
        assertEquals("4", ((TextView) a.findViewById(R.id.device_tv_sensitivity)).getText().toString());
        a.findViewById(R.id.device_switch_mode).performClick();
        // Clicking the checked switch turns it off, so the write carries 0 as its value.
        assertArrayEquals(new byte[]{0x10, 0}, g.getLatestWrittenBytes());

        // Back sets acha_check_gubun to true again, after the test cleared it before opening. It
        // then returns to MainActivity with fromFragment3, the flag that selects tab index 2.
        a.findViewById(R.id.btn_back).performClick();
        assertTrue(Preference.getInstance().getBoolean("acha_check_gubun", false));
        Intent main = next(a);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("fromFragment3", false));
        sc.destroy();
    }

    @Test
    public void safeDrivingShowsWarningsAndSensorValues() {
        DevicePointActivity a = open(DevicePointActivity.class);
        // The expected sensor text matches the bytes after the first two read as signed
        // little-endian pairs: 10 00 is 16, ff ff is -1 and 00 01 is 256.
        a.sendBroadcast(new Intent(BLEService.ACTION_DATA_AVAILABLE)
                .putExtra(BLEService.EXTRA_DATA1, "c0 01 ").putExtra(BLEService.EXTRA_DATA2, "7"));
        a.sendBroadcast(new Intent(BLEService.ACTION_DATA_AVAILABLE).putExtra(BLEService.EXTRA_DATA2, "3")
                .putExtra(BLEService.EXTRA_DATA1, "Sensor data = a0 00 10 00 ff ff 00 01 "));
        idle();
        assertEquals("1", ((TextView) a.findViewById(R.id.point_tv_warning)).getText().toString());
        assertEquals("AX 16   AY -1   AZ 256", ((TextView) a.findViewById(R.id.point_tv_sensor)).getText().toString());
    }

    @Test
    public void profileChangeReachesServer() throws Exception {
        Map<String, String> rec = new HashMap<>();
        rec.put("LOGIN_ID", "kim@example.com");
        rec.put("PASSWORD", "oldpass12");
        rec.put("LOGIN_TYPE", "E");
        rec.put("USER_NAME", "Kim");
        User u = new User();
        u.setType("E");
        // The server returns the new record's id, which becomes the user id, so the saved change
        // is found in that record.
        u.setUserId(server.insert("user", rec));
        u.setLoginId("kim@example.com");
        u.setName("Kim");
        ApplicationClass.getInstance().setUserInfo(u);

        ModifyProfileActivity a = open(ModifyProfileActivity.class);
        ((EditText) a.findViewById(R.id.modify_edt_name)).setText("Lee");
        ((EditText) a.findViewById(R.id.modify_edt_pw)).setText("newpass12");
        ((EditText) a.findViewById(R.id.modify_edt_confirm)).setText("newpass12");
        a.findViewById(R.id.modify_btn_complete).performClick();
        // The update does not finish within one idle. The loop therefore sleeps in real time and
        // idles the looper, up to 200 times 50 ms (about 10 s), until the screen finishes.
        for (int i = 0; i < 200 && !a.isFinishing(); i++) {
            Thread.sleep(50);
            idle();
        }
        Map<String, String> saved = server.records("user").get(0);
        assertEquals("Lee", saved.get("USER_NAME"));
        assertEquals("newpass12", saved.get("PASSWORD"));
        assertEquals("newpass12", Preference.getInstance().getString("PASSWORD"));
        assertEquals("Lee", ApplicationClass.getInstance().getUserInfo().getName());
        assertEquals(MainActivity.class.getName(), next(a).getComponent().getClassName());
    }

    @Test
    public void identityCheckOpensJoin() {
        // Registers one identity with a name, phone and id. Verifying with the same name but
        // another phone starts nothing.
        IdentityVerifier.register("홍길동", "010-1234-5678", "imp_100");
        PersonalIdentifyActivity a = open(PersonalIdentifyActivity.class);
        EditText name = a.findViewById(R.id.identify_edt_name), phone = a.findViewById(R.id.identify_edt_phone);
        name.setText("홍길동");
        phone.setText("010-9999-9999");
        a.findViewById(R.id.identify_btn_verify).performClick();
        assertNull(next(a));

        phone.setText("010-1234-5678");
        a.findViewById(R.id.identify_btn_verify).performClick();
        Intent join = next(a);
        assertEquals(JoinActivity.class.getName(), join.getComponent().getClassName());
        assertEquals("imp_100", join.getStringExtra("id"));
        assertEquals("홍길동", join.getStringExtra("name"));
        assertEquals("010-1234-5678", join.getStringExtra("phone"));
        // The verified name is also stored under a key made from the returned id plus _name.
        assertEquals("홍길동", Preference.getInstance().getString("imp_100_name"));
        // The registry is cleared so this identity does not stay registered for later tests.
        IdentityVerifier.clear();
    }
}
