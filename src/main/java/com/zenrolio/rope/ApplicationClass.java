/*
 * Holds process-wide state (user, device, the BLE service reference and assorted flags), sets up
 * libraries when the process starts, and watches activity start and stop events to tell foreground
 * from background. onCreate builds the device UUID factory, sets the identity-verify flag from the
 * locale, wires Preference, registers LifeCycle and publishes the singleton before starting the
 * Kakao SDK. When LifeCycle sees the first activity start after a trip to the background, it calls
 * checkInsurePopup. That method relies on isShowInsurePopup to compute remainDay from the stored
 * expiry date before it builds the popup. A separate pair of methods posts and cancels one
 * status-bar notification that opens MainActivity.
 */
package com.zenrolio.rope;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.WebView;

import com.zenrolio.rope.ble.BLEService;
import com.zenrolio.rope.data.Device;
import com.zenrolio.rope.data.User;
import com.zenrolio.rope.popup.CustomPopup;
import com.zenrolio.rope.sns.KaKaoLoginAdapter;
import com.zenrolio.rope.utils.DeviceUuidFactory;
import com.zenrolio.rope.utils.IMLog;
import com.zenrolio.rope.utils.Preference;
import com.crashlytics.android.Crashlytics;
import com.facebook.stetho.Stetho;
import com.kakao.auth.KakaoSDK;

import io.fabric.sdk.android.Fabric;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

public class ApplicationClass extends Application {

    private static final String TAG = "ApplicationClass";

    /**
     * Shared by showIconOnStatusBar and hideIconOnStatusBar, so each new notification replaces the
     * previous one and a cancel removes whichever one is showing.
     */
    private static final int NOTIFICATION_ID = 1;
    /**
     * Used by both API branches; on Android O and later the channel is created under this id only
     * the first time it is missing.
     */
    private String channelId = "default_channel_id";
    private String channelDescription = "Default Channel";

    /**
     * Assigned only in showIconOnStatusBar, so hideIconOnStatusBar does nothing until a
     * notification has been shown at least once.
     */
    private NotificationManager mNotificationManager;

    /**
     * Keeps the popup that is showing so the next check can dismiss it before it opens another;
     * without this, stacked popups could be left open.
     */
    private CustomPopup mCustomPopup;
    /**
     * Static, so the instance setter below writes one value that the whole process shares.
     */
    public static User userInfo;
    private Device deviceInfo = null;

    private DeviceUuidFactory deviceUuidFactory;
    /**
     * Static and written through a static setter, so the service can be stored before any
     * reference to the application object is at hand.
     */
    private static BLEService baseBLEService;
    private boolean WarningCheck = false;
    public Context mContext = null;

    public static int check_count = 0;
    public static boolean isUseIdentityVerify = false;
    public static boolean login_check = false;

    /**
     * Becomes true when the count of started activities falls to zero; LifeCycle uses it to decide
     * whether a return to the foreground may show the insurance popup.
     */
    public static boolean isBackground = false; //백그라운드 상태인지 여부

    /**
     * LifeCycle moves between these as its started-activity count changes: 0 to 1 gives
     * RETURN_TO_FOREGROUND, above 1 gives FOREGROUND, and back to 0 gives BACKGROUND.
     */
    enum AppStatus {
        BACKGROUND, // app is background
        RETURN_TO_FOREGROUND, // app returning to foreground(not started during app lifecycle)
        FOREGROUND; // app is foreground
    }

    /**
     * Valid only after onCreate has created deviceUuidFactory; an earlier call dereferences null.
     */
    public String getDeviceUuid() {
        return deviceUuidFactory.getDeviceUuid().toString();
    }

    public User getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(User userInfo) {
        // userInfo here is the static field, so this assignment changes the value for every
        // caller, not just this instance.
        this.userInfo = userInfo;
    }

    public Device getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(Device deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public static void setBaseBLEService(BLEService bleService) {
        baseBLEService = bleService;
    }

    public BLEService getBaseBLEService() {
        return baseBLEService;
    }

    public boolean isWarningCheck() {
        return WarningCheck;
    }

    public void setWarningCheck(boolean warningCheck) {
        WarningCheck = warningCheck;
    }

    public Context getmContext() {
        return mContext;
    }

    public void setmContext(Context context) {
        mContext = context;
    }

    /**
     * Works only when the given context's application object is this class; otherwise the cast
     * throws ClassCastException.
     */
    public ApplicationClass get(Context context) {
        return (ApplicationClass) context.getApplicationContext();
    }


    public static ArrayList<String> listItems = new ArrayList<>();
    public static boolean isCheckedInsurePopup = false;
    public static boolean isLogoutInsureInfo = false;
    public static boolean isSettingInsureInfo = false;
    public static int version;

    private static ApplicationClass instance;

    /**
     * Returns only the ISO language code of the current configuration's locale, for example "ko"
     * or "en".
     */
    public String getLanguage() {
        Configuration config = getApplicationContext().getResources().getConfiguration();
        Locale locale = config.locale;
        String displayCountry = locale.getDisplayCountry();
        String countryCode = locale.getCountry();
        String language = locale.getLanguage();
        return language;
    }

    /**
     * singleton 애플리케이션 객체를 얻는다.
     *
     * @return singleton 애플리케이션 객체
     */
    public static ApplicationClass getInstance() {
        // instance is set late in onCreate and cleared in onTerminate, so any call outside that
        // window throws.
        if (instance == null)
            throw new IllegalStateException("This Application does not inherit com.kakao.GlobalApplication");
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Crash reporting starts before every other setup step.
        Fabric.with(this, new Crashlytics());

        deviceUuidFactory = new DeviceUuidFactory(getApplicationContext());
        Log.d(TAG, "device uuid:" + deviceUuidFactory.getDeviceUuid().toString());

        String language = getLanguage();
        // Only a Korean locale enables identity verification: "ko" gives true, while "en" or "ja"
        // gives false.
        isUseIdentityVerify = "ko".equals(language);
        Log.d(TAG, "language:" + language + ", isUseIdentityVerify:" + isUseIdentityVerify);

        // for Stetho
        if ((0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE))) {
            Stetho.initializeWithDefaults(this);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }
        // Preference must have its context before LifeCycle callbacks and isShowInsurePopup read
        // from it.
        Preference.getInstance().setContext(this);
        registerActivityLifecycleCallbacks(new LifeCycle());

        // getInstance throws until this assignment runs.
        instance = this;
        KakaoSDK.init(new KaKaoLoginAdapter());
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        instance = null;
    }

    /**
     * isShowInsurePopup must run first because it fills remainDay, which sets the popup's day
     * count and expired flag. A finishing activity is skipped, since it cannot host a new window.
     */
    public void checkInsurePopup(Activity activity) {
        Log.e(TAG, "isFinishing = " + activity.isFinishing());
        if (isShowInsurePopup()) {
            if (!activity.isFinishing()) {
                // The popup counts as expired on the expiry day itself (0) and after it (negative
                // values, including the -1 error result).
                boolean isExpired = remainDay <= 0 ? true : false;
                if (mCustomPopup != null) {
                    mCustomPopup.dismiss();
                    mCustomPopup = null;
                }
                mCustomPopup = new CustomPopup(activity, remainDay, isExpired);
                mCustomPopup.setDay(remainDay);
                // show can throw BadTokenException when the activity's window token is no longer
                // valid; catching it keeps the app from crashing.
                try {
                    mCustomPopup.show();
                } catch (WindowManager.BadTokenException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Written by isShowInsurePopup and read right after it by checkInsurePopup.
     */
    private int remainDay;

    private boolean isShowInsurePopup() {
        // The expiry date is kept under the stored ID plus "_INS_EXPDAY" and is split on "-" into
        // year, month and day. A part that is not numeric makes parseInt throw here, because
        // nothing catches it.
        String id = Preference.getInstance().getString("ID");
        String string = Preference.getInstance().getString(id + "_INS_EXPDAY");
        // An empty value means no expiry date is stored, so the method returns false and no popup
        // is shown.
        if (!string.equals("")) {
            String[] limitDate = string.split("-");
            if (limitDate.length == 3) {
                int limitYear = Integer.parseInt(limitDate[0]);
                int limitMonth = Integer.parseInt(limitDate[1]);
                int limitDay = Integer.parseInt(limitDate[2]);
                Log.i(TAG, "만료일 Year : " + limitYear + ", month : " + limitMonth + ", day : " + limitDay);

                Map<String, Boolean> checkMap = Preference.getInstance().getInsureMap();

                remainDay = getExpireDay(limitYear, limitMonth, limitDay);
                // Each band shows the popup only while its flag is missing from the insure map.
                // For example, remainDay 40 falls in 36 to 45 and shows unless "36To45Checked" is
                // present. Days 1 to 5 each have their own flag, and 0 or less always shows.
                // Values above 45 fall through and return false.
                if (remainDay >= 36 && remainDay <= 45)
                    return checkMap.get("36To45Checked") == null;
                else if (remainDay >= 26 && remainDay <= 35)
                    return checkMap.get("26To35Checked") == null;
                else if (remainDay >= 16 && remainDay <= 25)
                    return checkMap.get("16To25Checked") == null;
                else if (remainDay >= 6 && remainDay <= 15)
                    return checkMap.get("6To15Checked") == null;
                else if (remainDay == 5)
                    return checkMap.get("5Checked") == null;
                else if (remainDay == 4)
                    return checkMap.get("4Checked") == null;
                else if (remainDay == 3)
                    return checkMap.get("3Checked") == null;
                else if (remainDay == 2)
                    return checkMap.get("2Checked") == null;
                else if (remainDay == 1)
                    return checkMap.get("1Checked") == null;
                else if (remainDay <= 0)
                    return true;
            }
        }
        // Also reached when the date does not split into exactly three parts.
        return false;
    }

    /**
     * Turns both calendars into whole day numbers by dividing epoch milliseconds by 86,400,000,
     * then subtracts them. The limit keeps the current time of day because only its date fields
     * are set. For example, a limit ten days ahead returns 10. If anything throws, the method
     * returns -1, which callers treat as expired.
     */
    private int getExpireDay(int limitYear, int limitMonth, int limitDay) {
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            Calendar current = Calendar.getInstance();
            Calendar limit = Calendar.getInstance();

            // Calendar months start at 0, so a stored month 3 is passed as 2.
            limit.set(limitYear, limitMonth - 1, limitDay);

            //하루 동안의 밀리세컨드: 86,400,000 이용해서 나눔
            long nCurrentTime = current.getTimeInMillis() / (24 * 60 * 60 * 1000);
            long limitCurrentTime = limit.getTimeInMillis() / (24 * 60 * 60 * 1000);

            return (int) (limitCurrentTime - nCurrentTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * running counts activities that have started and not yet stopped; a value that passes through
     * 0 marks a move between foreground and background.
     */
    class LifeCycle implements Application.ActivityLifecycleCallbacks {
        private int running = 0;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            IMLog.e("onActivityCreated = " + activity.getLocalClassName());
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // "back" is 0 while an activity is starting here and is set to 1 when the app goes to
            // the background.
            Preference.getInstance().putInt("back", 0);

            if (++running == 1) {
                // 최초 실행 및 백그라운드로부터 리턴됨.

                appStatus = AppStatus.RETURN_TO_FOREGROUND;
                IMLog.e("RETURN_TO_FOREGROUND, activity = " + activity.getLocalClassName());
                IMLog.e("RETURN_TO_FOREGROUND, app = " + getApplicationContext());
                // Splash, third-party sign-in screens and a class whose local name is exactly
                // "activity" return before the popup check. getLocalClassName gives the full name
                // for classes outside this package, which is why those names are matched in full.
                if (activity.getLocalClassName().contains("init_page.SplashActivity"))
                    return;
                if (activity.getLocalClassName().contains("com.nhn.android.naverlogin.ui.OAuthLoginActivity"))
                    return;
                if (activity.getLocalClassName().contains("com.kakao.auth.authorization.authcode.KakaoWebViewActivity"))
                    return;
                if (activity.getLocalClassName().contains("com.google.android.gms.auth.api.signin.internal.SignInHubActivity"))
                    return;
                if (activity.getLocalClassName().equals("activity"))
                    return;
                // isBackground is false until the app has been in the background once, so the
                // first launch never shows the popup; PopupActivity is also excluded.
                if (isBackground && !activity.getLocalClassName().equals("PopupActivity")) {
                    checkInsurePopup(activity);
                }

            } else if (running > 1) {
                appStatus = AppStatus.FOREGROUND;
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            IMLog.e("onActivityResumed = " + activity.getLocalClassName());
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Reaching zero marks the move to the background. The flag and the "back" preference
            // are updated only at that moment, not on every stop.
            if (--running == 0) {
                // 백그라운드 전환.
                appStatus = AppStatus.BACKGROUND;
                isBackground = true;
                IMLog.e("BACKGROUND");
                Preference.getInstance().putInt("back", 1);
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            IMLog.e("onActivityDestroyed = " + activity.getLocalClassName());
        }
    }

    /**
     * FOREGROUND is the value until the first lifecycle callback changes it.
     */
    AppStatus appStatus = AppStatus.FOREGROUND; // Initially Resumed.

    public void hideIconOnStatusBar() {
        if (null != mNotificationManager) {
            mNotificationManager.cancel(NOTIFICATION_ID);
        }
    }

    public void showIconOnStatusBar(String title, String trouble) {
        // Fetched again on every call, so the field also serves hideIconOnStatusBar later.
        mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (null == mNotificationManager) {
            mNotificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }

        Notification mNotification;
        Intent intent;
        PendingIntent pendingIntent;
        NotificationCompat.Builder builder;

        // On O and later a notification needs a channel. Its importance and vibration are fixed
        // once the channel exists, so they are set only when it is first created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (mNotificationManager.getNotificationChannel(channelId) == null) {
                NotificationChannel notificationChannel = new NotificationChannel(channelId, channelDescription, NotificationManager.IMPORTANCE_HIGH);

                notificationChannel.enableVibration(true);
                notificationChannel.setShowBadge(false);
                notificationChannel.setVibrationPattern(new long[]{100, 1000, 100});
                mNotificationManager.createNotificationChannel(notificationChannel);
            }

            builder = new NotificationCompat.Builder(this, channelId);

            intent = new Intent(this, MainActivity.class);
            // Tapping the notification reuses the MainActivity already on top and closes any
            // activities above it.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // 현재 액티비티를 최상으로 올리고, 최상의 액티비티를 제외한 나머지 모두 종료
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            builder.setContentTitle(title) // required
                    .setSmallIcon(R.drawable.ic_stat_notify01_baton) // required
                    .setContentText(trouble)  // required
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setNumber(0)
                    .setContentIntent(pendingIntent)
                    .setVibrate(new long[]{100, 1000, 100}); //진동모드로 전환
        } else {
            // Before O the builder's channel id is not used, and setPriority HIGH below takes the
            // place of channel importance.
            builder = new NotificationCompat.Builder(this, channelId);
            intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // 현재 액티비티를 최상으로 올리고, 최상의 액티비티를 제외한 나머지 모두 종료
            pendingIntent = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            builder.setContentTitle(title) // required
                    .setSmallIcon(R.drawable.ic_stat_notify01_baton) // required
                    .setContentText(trouble) // required
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setNumber(0)
                    .setContentIntent(pendingIntent)
                    .setVibrate(new long[]{100, 1000, 100})
                    .setPriority(Notification.PRIORITY_HIGH);
        }
        mNotification = builder.build();
        // Reusing NOTIFICATION_ID replaces any notification already shown by this class.
        mNotificationManager.notify(NOTIFICATION_ID, mNotification);

    }

    /**
     * Looks for BLEService by fully qualified class name among running services; it returns false
     * when nothing matches, including an empty list.
     */
    public boolean isServiceRunningCheck() {
        String className = BLEService.class.getName();
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo runningServiceInfo : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (className.equals(runningServiceInfo.service.getClassName()))
                return true;
        }
        return false;
    }
}
