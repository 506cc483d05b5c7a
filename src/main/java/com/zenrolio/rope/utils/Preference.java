package com.zenrolio.rope.utils;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The app's settings in one SharedPreferences file, shared by activities, services and binder
 * threads. setContext must run once (ApplicationClass.onCreate does it) before any getter; only
 * the application context is kept. Absent values read as "" for strings and 0 for ints. Writes
 * use apply(): later reads in this process see them at once, the disk write follows.
 */
public class Preference {

    private static final String PREF_NAME = "rope_preference";
    /** Emergency (safety report center) number entered outside Korea and Japan. */
    private static final String KEY_EMERGENCY_NUMBER = "EMERGENCY_NUMBER";
    /**
     * The insurance-expiry popup flags, stored as a JSON object. Init_Insurance removes this key
     * when new insurance data is saved, so every popup band shows again.
     */
    private static final String KEY_INSURE_MAP = "My_map";

    private static Preference instance;

    private volatile SharedPreferences prefs;

    private Preference() {
    }

    public static synchronized Preference getInstance() {
        if (instance == null) {
            instance = new Preference();
        }
        return instance;
    }

    public void setContext(Context context) {
        Context app = context.getApplicationContext();
        prefs = (app != null ? app : context).getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /** "" when absent; putString(key, null) removes the key, so it reads "" too. */
    public String getString(String key) {
        return prefs.getString(key, "");
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    /** 0 when absent. */
    public int getInt(String key) {
        return prefs.getInt(key, 0);
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public void remove(String key) {
        prefs.edit().remove(key).apply();
    }

    /** "" when unset. */
    public String getEmergencyNumber() {
        return getString(KEY_EMERGENCY_NUMBER);
    }

    public void setEmergencyNumber(String number) {
        putString(KEY_EMERGENCY_NUMBER, number);
    }

    /**
     * The saved popup flags (e.g. "26To35Checked" -> true); an empty map when none are saved or
     * the stored text cannot be read. Never null.
     */
    public Map<String, Boolean> getInsureMap() {
        Map<String, Boolean> map = new HashMap<>();
        String stored = getString(KEY_INSURE_MAP);
        if (stored.equals("")) {
            return map;
        }
        try {
            JSONObject json = new JSONObject(stored);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, json.optBoolean(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return map;
    }

    /** Replaces the stored popup flags with the given map. */
    public void saveInsurePopupShowInfo(Map<String, Boolean> map) {
        putString(KEY_INSURE_MAP, new JSONObject(map).toString());
    }
}
