/*
 * Entry screen that requests runtime permissions and then tries an automatic login from
 * credentials stored in Preference. On Android M and later, login waits until checkPermissions
 * finds every permission granted or the result callback sees no denial among those it checks. A
 * denial or an empty result shows error_7 and closes the screen. Otherwise loginIfAvailable signs
 * in when all three stored values are non-empty. A successful signin builds the User, stores the
 * credentials, sets the shared login flag and routes either to WalkActivity or MainActivity. The
 * buttons open the store page, the sign-in screen or the sign-up screen.
 */
package com.zenrolio.rope.activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.zenrolio.rope.ApplicationClass;
import com.zenrolio.rope.MainActivity;
import com.zenrolio.rope.R;
import com.zenrolio.rope.data.User;
import com.zenrolio.rope.init_page.WalkActivity;
import com.zenrolio.rope.utils.IMLog;
import com.zenrolio.rope.utils.JsonUtils;
import com.zenrolio.rope.utils.Preference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Credentials sent by doLogin; they start empty and are filled only by loginIfAvailable from
     * Preference.
     */
    private String ID, PASSWORD, LOGIN_TYPE;
    /**
     * Each entry not yet granted is requested in one batch under MULTIPLE_PERMISSIONS.
     */
    private String[] permissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.SEND_SMS,
    };
    private static final int MULTIPLE_PERMISSIONS = 101;

    {
        ID = "";
        PASSWORD = "";
        LOGIN_TYPE = "";
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initView();

        // Both counters are reset to zero each time this screen is created.
        Preference.getInstance().putInt("start", 0);
        Preference.getInstance().putInt("back", 0);


        // Before M, permissions are granted at install, so login is tried at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermissions();
        } else {
            loginIfAvailable();
        }
    }

    private void loginIfAvailable() {
        // The block runs when any one stored value is non-null, but doLogin fires only when all
        // three stored values are non-empty.
        if (Preference.getInstance().getString("ID") != null || Preference.getInstance().getString("LOGIN_TYPE") != null || Preference.getInstance().getString("PASSWORD") != null) {
            ID = Preference.getInstance().getString("ID");
            PASSWORD = Preference.getInstance().getString("PASSWORD");
            LOGIN_TYPE = Preference.getInstance().getString("LOGIN_TYPE");
            if (!ID.equals("") && !PASSWORD.equals("") && !LOGIN_TYPE.equals("")) {
                doLogin();
            }
        }
    }

    private void initView() {
        findViewById(R.id.login_btn_sign_in).setOnClickListener(this);
        findViewById(R.id.login_btn_sign_up).setOnClickListener(this);
        findViewById(R.id.login_btn_safe_number).setOnClickListener(this);
    }

    private void checkPermissions() {
        List<String> permissionsNeeded = new ArrayList<>();
        for (String p : permissions) {
            int result = ContextCompat.checkSelfPermission(this, p);
            if (result != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(p);
            }
        }
        // With everything granted no dialog appears, so login is tried here; otherwise it waits
        // for onRequestPermissionsResult.
        if (!permissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, permissionsNeeded.toArray(new String[permissionsNeeded.size()]), MULTIPLE_PERMISSIONS);
        } else {
            loginIfAvailable();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == MULTIPLE_PERMISSIONS) {
            // An empty grant array can come back when the request is interrupted, and it is
            // treated as a denial.
            if (grantResults.length > 0) {
                // Each returned permission matching one of the first six array entries is checked
                // in turn, and the first denied one ends the screen before any login attempt.
                for (int i = 0; i < permissions.length; i++) {
                    if (permissions[i].equals(this.permissions[0])) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            showNoPermissionToastAndFinish();
                            return;
                        }
                    } else if (permissions[i].equals(this.permissions[1])) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            showNoPermissionToastAndFinish();
                            return;
                        }
                    } else if (permissions[i].equals(this.permissions[2])) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            showNoPermissionToastAndFinish();
                            return;
                        }
                    } else if (permissions[i].equals(this.permissions[3])) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            showNoPermissionToastAndFinish();
                            return;
                        }
                    } else if (permissions[i].equals(this.permissions[4])) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            showNoPermissionToastAndFinish();
                            return;
                        }
                    } else if (permissions[i].equals(this.permissions[5])) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            showNoPermissionToastAndFinish();
                            return;
                        }
                    }
                }
                // Reached only when no checked permission was denied.
                loginIfAvailable();
            } else {
                showNoPermissionToastAndFinish();
            }
        }
    }

    /**
     * The user is shown error_7 and the screen closes, so the app cannot continue past this point
     * without the permissions.
     */
    private void showNoPermissionToastAndFinish() {
        Toast.makeText(this, getString(R.string.error_7), Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // super runs first here; after any successful login elsewhere this screen closes as soon
        // as it is resumed.
        if (ApplicationClass.login_check) {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_btn_safe_number:

                // Open the store app, falling back to the web store page
                try {
                    // The market scheme opens an installed store app; when no app handles it, the
                    // same listing opens as a web page.
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.batonup.www&hl=ko"));
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException anfe) {
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.batonup.www&hl=ko"));
                    startActivity(goToMarket);
                }

                break;
            case R.id.login_btn_sign_in:
                // When identity verification is on, sign-in posts the credentials held in the
                // fields, which are empty unless loginIfAvailable loaded them; otherwise
                // SignInActivity opens with request code 100.
                if (ApplicationClass.isUseIdentityVerify) {
                    doLogin();
                } else {
                    startActivityForResult(new Intent(this, SignInActivity.class), 100);
                }
                break;
            case R.id.login_btn_sign_up:
                // Sign-up uses the same request code 100 as the sign-in screen.
                startActivityForResult(new Intent(this, SignUpActivity.class), 100);
                break;
        }
    }

    private void doLogin() {
        Map<String, String> params = new HashMap<>();
        params.put("LOGIN_ID", ID);
        params.put("PASSWORD", PASSWORD);
        params.put("LOGIN_TYPE", LOGIN_TYPE);
        // Adds the device UUID from ApplicationClass, which JoinSNSActivity's signin does not
        // send.
        params.put("GDID", ApplicationClass.getInstance().getDeviceUuid());
        // An empty request type is used because this screen sends only one kind of request.
        sendRequest("", "/api/user/signin", params);
    }

    @Override
    public void onSuccess(String requestType, String response) {
        try {
            JSONObject json = new JSONObject(response);
            int resCode = json.getInt("resCode");
            String resMsg = json.getString("resMsg");
            if (resCode == 0) {
                // getJSONObject throws when "item" is absent, so that case reaches the catch block
                // instead of the null check.
                JSONObject item = json.getJSONObject("item");
                if (item != null) {
                    User user = new User();
                    user.setType(JsonUtils.getString(item, "LOGIN_TYPE"));
                    user.setUserId(JsonUtils.getString(item, "USER_ID"));
                    user.setLoginId(JsonUtils.getString(item, "LOGIN_ID"));
                    user.setName(JsonUtils.getString(item, "USER_NAME"));
                    user.setGender(JsonUtils.getString(item, "GENDER"));
                    user.setBirth(JsonUtils.getString(item, "BIRTH_DATE"));
                    user.setPhoneNo(JsonUtils.getString(item, "PHONE_NO"));
                    user.setTelNo(JsonUtils.getString(item, "TEL_NO"));
                    user.setCarName(JsonUtils.getString(item, "CAR_NAME"));
                    user.setCarNo(JsonUtils.getString(item, "CAR_NO"));
                    user.setInsuranceCompany(JsonUtils.getString(item, "INSURANCE_COMPANY"));
                    user.setInsuranceTelNo(JsonUtils.getString(item, "INSURANCE_TEL_NO"));
                    user.setInsuranceDate(JsonUtils.getString(item, "INSURANCE_DATE"));
                    user.setOsType(JsonUtils.getString(item, "OS_TYPE"));

                    user.setPhoneNo1(JsonUtils.getString(item, "PHONE_NO_1"));
                    user.setPhoneNo2(JsonUtils.getString(item, "PHONE_NO_2"));
                    user.setPhoneNoE(JsonUtils.getString(item, "PHONE_NO_E"));
                    user.setIsEmergencyCall(JsonUtils.getString(item, "IS_EMERGENCY_CALL"));

                    ApplicationClass.getInstance().setUserInfo(user);
                    // The credentials that were sent are stored back, not values from the
                    // response, so the next start can log in automatically with them.
                    Preference.getInstance().putString("LOGIN_TYPE", LOGIN_TYPE);
                    Preference.getInstance().putString("ID", ID);
                    Preference.getInstance().putString("USER_ID", user.getUserId());
                    Preference.getInstance().putString("PASSWORD", PASSWORD);
                    // This flag is shared with JoinSNSActivity, whose onResume also closes itself
                    // once it is set.
                    ApplicationClass.login_check = true;
                    Preference.getInstance().putBoolean("acha_check_gubun", true);
                    // Routing matches JoinSNSActivity: an empty insurance company leads to
                    // WalkActivity with the USER_ID extra, and any other value leads to
                    // MainActivity with CLEAR_TOP.
                    if (TextUtils.isEmpty(user.getInsuranceCompany())) {
                        Intent intent = new Intent(this, WalkActivity.class);
                        intent.putExtra("fromFragment3", false);
                        intent.putExtra("MODIFY", false);
                        intent.putExtra("USER_ID", user.getUserId());

                        startActivity(intent);
                        finish();
                    } else {
                        Intent intent = new Intent(this, MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    }
                }
            } else {
                // Any non-zero resCode shows the server message unchanged.
                Toast.makeText(LoginActivity.this, resMsg, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            // JSON errors, including a missing "item" or "resCode", are logged and shown as the
            // exception message.
            IMLog.e("error = " + e.getMessage());
            Toast.makeText(LoginActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onError(String requestType, VolleyError error) {
        super.onError(requestType, error);
    }
}
