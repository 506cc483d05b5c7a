/*
 * Checks where the app goes after the splash. launch() resolves the manifest's launcher activity
 * and sets it up, then advances the main looper 1300 ms and returns the intent that the finished
 * splash started. That intent targets LoginActivity in English and SignUpActivity under the ko
 * qualifier. A separate test starts SplashActivity without an overlay grant, answers its settings
 * request as cancelled while SDK_INT reads 26, and expects it to continue.
 */
package com.zenrolio.rope;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import com.zenrolio.rope.activity.LoginActivity;
import com.zenrolio.rope.activity.SignUpActivity;
import com.zenrolio.rope.init_page.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app started as Android starts it: the manifest's launcher activity, ApplicationClass from the manifest. */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    private Intent launch() throws Exception {
        // Without this grant the splash opens the overlay settings screen instead of moving on, as
        // the overlay test shows.
        ShadowSettings.setCanDrawOverlays(true);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first match; a manifest without a launcher activity makes get(0) throw.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        Activity splash = Robolectric.buildActivity(
                Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).setup().get();
        assertTrue(RuntimeEnvironment.getApplication() instanceof ApplicationClass);
        // Advances the main looper's clock so posts delayed up to 1300 ms run; the splash is
        // expected to have finished and started its next screen by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        assertTrue(splash.isFinishing());
        // Null if nothing was started, which makes the callers' getComponent() throw.
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void startsAtLoginInEnglish() throws Exception {
        assertEquals(LoginActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void goesOnWhenOnlyTheOverlayProbeSeesTheGrantOnApi26() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent settings = shadowOf(splash).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 26); // back from settings, the platform check still says no
        try {
            // Called by reflection with request code 1, RESULT_CANCELED and no data, as if the
            // user left settings without granting.
            ReflectionHelpers.callInstanceMethod(splash, "onActivityResult", ClassParameter.from(int.class, 1),
                    ClassParameter.from(int.class, Activity.RESULT_CANCELED), ClassParameter.from(Intent.class, null));
        } finally {
            // Restores the real SDK_INT even when the call fails, so the changed static field does
            // not leak into other tests.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // Moving on is delayed, so right after the result the splash is still open.
        assertFalse(splash.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "ko")
    public void startsAtSignUpInKorean() throws Exception {
        assertEquals(SignUpActivity.class.getName(), launch().getComponent().getClassName());
    }
}
