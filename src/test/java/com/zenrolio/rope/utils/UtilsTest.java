/*
 * Pins down the helpers' defaults under Robolectric. Preference answers "" and 0 for absent keys
 * and round-trips the insurance-popup map, and JsonUtils turns null or missing keys into "".
 * GpsInfo reads 0,0 until permission and a last known GPS fix exist, and Sha256 gives lowercase
 * hex or null.
 */
package com.zenrolio.rope.utils;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the app's jobs rest on: absent settings, null JSON, the GPS fix and the hash. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UtilsTest {

    /**
     * A plain Application is configured for this class, so the app's own Application onCreate does
     * not run before these tests.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void preferenceAnswersEmptyForAbsentValuesAndKeepsInsureMap() {
        Preference pref = Preference.getInstance();
        // Preference is a shared singleton, so the context is set before any read or write.
        pref.setContext(app);
        // The services compare these with "" and 0 (no MAC saved, no guardians).
        assertEquals("", pref.getString("MAC_Address"));
        assertEquals(0, pref.getInt("x_PHONE_LIST_COUNT"));
        assertEquals("", pref.getEmergencyNumber());
        // A stored null reads back as "", the same as a key never written.
        pref.putString("ID", null);
        assertEquals("", pref.getString("ID"));

        assertTrue(pref.getInsureMap().isEmpty());
        Map<String, Boolean> map = new HashMap<>();
        map.put("26To35Checked", true);
        pref.saveInsurePopupShowInfo(map);
        assertEquals(map, pref.getInsureMap());
        // Init_Insurance clears the popup flags when new insurance data is saved.
        pref.remove("My_map");
        assertTrue(pref.getInsureMap().isEmpty());
    }

    @Test
    public void jsonUtilsGivesEmptyForMissingAndNullKeys() throws Exception {
        // One key holds JSON null, one a number and one a string, and INSURANCE_COMPANY is absent
        // altogether.
        JSONObject json = new JSONObject("{\"CAR_NO\":null,\"USER_ID\":7,\"item\":\"pw\"}");
        assertEquals("", JsonUtils.getString(json, "CAR_NO"));
        assertEquals("", JsonUtils.getString(json, "INSURANCE_COMPANY"));
        // The number 7 comes back as its text "7".
        assertEquals("7", JsonUtils.getString(json, "USER_ID"));
        assertEquals("pw", JsonUtils.getString(json, "item"));
    }

    @Test
    public void gpsInfoReadsZeroWithoutFixAndTheLastFixWithOne() {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With GPS enabled but no location permission granted, canGetLocation() is still expected
        // to be true and both coordinates 0.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // No permission and no fix: no crash, 0.
        GpsInfo gps = new GpsInfo(app);
        assertTrue(gps.canGetLocation());
        assertEquals(0, gps.getLatitude(), 0);
        assertEquals(0, gps.getLongitude(), 0);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.5665);
        fix.setLongitude(126.978);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // A new GpsInfo is built after the grant and the fix, and the assertions read from this
        // instance, not the first.
        gps = new GpsInfo(app);
        assertEquals(37.5665, gps.getLatitude(), 1e-9);
        assertEquals(126.978, gps.getLongitude(), 1e-9);
    }

    @Test
    public void sha256GivesHexAndToleratesNull() {
        // The well-known SHA-256 digest of "abc", written as 64 lowercase hex characters.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                Sha256.encrypt("abc"));
        // JoinActivity hashes a null id on every e-mail sign-up.
        assertNull(Sha256.encrypt(null));
    }
}
