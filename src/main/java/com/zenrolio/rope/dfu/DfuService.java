package com.zenrolio.rope.dfu;

import android.app.Activity;
import android.content.pm.ApplicationInfo;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * The firmware-update service that DfuActivity starts through DfuServiceInitiator. The Nordic
 * library does the work; a tap on its notification opens DfuActivity.
 */
public class DfuService extends DfuBaseService {

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return DfuActivity.class;
    }

    /** The library's verbose logging only in debuggable builds, as ApplicationClass decides for Stetho. */
    @Override
    protected boolean isDebug() {
        return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
