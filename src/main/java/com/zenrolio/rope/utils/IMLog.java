package com.zenrolio.rope.utils;

import android.util.Log;

/**
 * Log wrapper. The one-argument forms log under a fixed tag; the two-argument forms use the
 * caller's tag.
 */
public class IMLog {

    private static final String TAG = "IMLog";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void v(String msg) {
        Log.v(TAG, msg);
    }
}
