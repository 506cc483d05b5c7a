/*
 * Launch screen that decides whether the app may continue and where it goes next. onCreate resets
 * several saved flags and then checks the overlay (draw over other apps) permission. On API 23 and
 * later, a missing permission opens the system settings page, and onActivityResult checks the
 * permission again. On older versions, or once the permission is granted, startNextActivity waits
 * 1.2 s and opens LoginActivity or SignUpActivity, based on saved credentials and
 * ApplicationClass.isUseIdentityVerify. A refusal finishes the activity, and onResume finishes it
 * whenever ApplicationClass.login_check is set.
 */
package com.zenrolio.rope.init_page;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import com.zenrolio.rope.ApplicationClass;
import com.zenrolio.rope.activity.BaseActivity;
import com.zenrolio.rope.activity.LoginActivity;
import com.zenrolio.rope.activity.SignUpActivity;
import com.zenrolio.rope.utils.Preference;

public class SplashActivity extends BaseActivity {

    /*********************************
     * Final
     *********************************/
    private static final int ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE = 1;
    /**
     * Request code matched in onRequestPermissionsResult for location permission results.
     */
    private static final int ACTION_GPS_PERMISSION_REQUEST_CODE = 2;

    private boolean canDraw;    // 다른 어플 ui위에 그리기 권한

    private AppOpsManager.OnOpChangedListener onOpChangedListener = null;
    /**************************************** Flow ****************************************/
    //OnCreate
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Preference.getInstance().setContext(this);
        ApplicationClass.getInstance();
        // Cleared here so that, on the first onResume after this onCreate, the check there finds
        // it false.
        ApplicationClass.login_check = false;
        Preference.getInstance().putBoolean("acha_check_gubun",true);
        Preference.getInstance().putBoolean("start_gubun",false);
        Preference.getInstance().putBoolean("batteryLevel", true);
        //SplashActivity 에서 othersui 권한 체크
        checkOverlayPermission();
    }


    /**
     *  다른 ui위에 그리기 권환
     */
    public void checkOverlayPermission(){
        // The settings Intent carries a package: URI so the system opens this app's own overlay
        // page. Its result returns to onActivityResult under request code 1.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){ //다른 앱 ui위에 그리기 권한
            if (!canDrawOverlays(SplashActivity.this)) {
                final AppOpsManager appOpsManager = (AppOpsManager) getSystemService(APP_OPS_SERVICE);
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE);
            } else {
                // 권한 있음
                startNextActivity();
            }
        } else {
            startNextActivity();
        }
    }

    /**
     *  다른 ui위에 그리기 권환 메소드 분리
     * @param context Context
     * @return 다른 어플 ui위에 그리기 권한(OverlayPermission)
     */
    public static boolean canDrawOverlays(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) return Settings.canDrawOverlays(context);
        if (Settings.canDrawOverlays(context)) return true;
        try {
            WindowManager mgr = (WindowManager) context.getSystemService(WINDOW_SERVICE);
            if (mgr == null) return false;
            View viewToAdd = new View(context);
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(0, 0,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSPARENT);
            viewToAdd.setLayoutParams(params);
            mgr.addView(viewToAdd, params);
            // The probe view is removed at once, so nothing stays on screen after a successful
            // check.
            mgr.removeView(viewToAdd);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    //다른앱 위에 그리기 권한(OverlayPermission)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            switch (requestCode) {
                case ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE: {
                    if (onOpChangedListener != null) {
                        AppOpsManager appOpsManager = (AppOpsManager) getSystemService(APP_OPS_SERVICE);
                        if (appOpsManager != null) {
                            appOpsManager.stopWatchingMode(onOpChangedListener);
                        }
                        onOpChangedListener = null;
                    }
                    // resultCode is not used; the permission is read again, so leaving the
                    // settings screen by back still continues when the switch was turned on.
                    if (!canDrawOverlays(this)) {
                        finish();
                    } else {
                        startNextActivity();
                    }
                    break;
                }
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case ACTION_GPS_PERMISSION_REQUEST_CODE: {
                // Only ACCESS_FINE_LOCATION decides: granted goes on, denied finishes. If the
                // arrays are empty or lack that permission, neither branch runs and the activity
                // stays open.
                for (int i = 0; i < permissions.length; i++) {
                    String permission = permissions[i];
                    int grantResult = grantResults[i];
                    if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        if (grantResult == PackageManager.PERMISSION_GRANTED) {
                            startNextActivity();
                        } else {
                            finish();
                        }
                    }
                }
                break;
            }
        }
    }

    @Override
    protected void onResume() {
        // Checked before super.onResume so a splash that is returned to after a login has been
        // recorded closes itself.
        if (ApplicationClass.login_check) {
            finish();
        }

        super.onResume();
    }

    /**
     * Routing example: when ID is set and identity verification is on, LOGIN_TYPE "Z" (any case)
     * leads to LoginActivity and any other value to SignUpActivity. When ID is empty or
     * verification is off, a saved LOGIN_TYPE plus PASSWORD leads to LoginActivity. Otherwise the
     * flag chooses SignUpActivity or LoginActivity. TextUtils.isEmpty treats null and "" alike.
     */
    private void startNextActivity() {

        // 1.2초 후에 다음 activity 로 넘어감.
        // 로그인 정보가 있으면 로그인 페이지로, 없으면 회원가입 페이지로 넘어가는 것이 기본로직
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Nothing opens once the splash was left (back) or finished meanwhile.
                if (isFinishing()) return;
                Intent intent;
                String id = Preference.getInstance().getString("ID");
                String loginType = Preference.getInstance().getString("LOGIN_TYPE");
                String password = Preference.getInstance().getString("PASSWORD");
                Class nextActivityCls;
                if (!TextUtils.isEmpty(id) && ApplicationClass.isUseIdentityVerify) {
                    if ("Z".equalsIgnoreCase(loginType))
                        nextActivityCls = LoginActivity.class;
                    else
                        nextActivityCls = SignUpActivity.class;
                } else if (!TextUtils.isEmpty(loginType) && !TextUtils.isEmpty(password))
                    nextActivityCls = LoginActivity.class;
                else
                    nextActivityCls = ApplicationClass.isUseIdentityVerify ? SignUpActivity.class : LoginActivity.class;

                intent = new Intent(SplashActivity.this, nextActivityCls);
                startActivity(intent);
                // Finishing after startActivity removes the splash from the back stack, so back
                // does not return to it.
                finish();
            }
        }, 1200);
    }

}
