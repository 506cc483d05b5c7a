package com.zenrolio.rope;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric uses this in place of ApplicationClass for every test (the "Test" + name convention). An installed
 * app is always signed, but Robolectric's package has no signature, which BaseActivity's key-hash log reads.
 */
public class TestApplicationClass extends ApplicationClass {
    @Override
    public void onCreate() {
        PackageInfo info = shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName());
        info.signatures = new Signature[]{new Signature("00")};
        super.onCreate();
    }
}
