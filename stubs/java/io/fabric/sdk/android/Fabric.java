// Stand-in for Fabric's io.fabric.sdk.android.Fabric: no-op start of the crash-report kits.
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {

    private Fabric() {
    }

    public static void with(Context context, Kit... kits) {
    }
}
