// Stand-in for Crashlytics' com.crashlytics.android.Crashlytics: no crash reports are sent; a logged exception
// only goes to the device log.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    public static void logException(Throwable throwable) {
        Log.w("Crashlytics", "logException", throwable);
    }
}
