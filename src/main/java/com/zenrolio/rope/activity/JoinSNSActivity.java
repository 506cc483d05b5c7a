/*
 * Completes sign-up for a user who arrived from a social login. It shows that user's login ID and
 * the device phone number, collects a name and three consent checkboxes, and posts a signup
 * request. The complete button is re-evaluated on every name edit and checkbox change. A
 * successful signup (request type "0") at once triggers a signin (type "1") with the same
 * credentials. A successful signin builds a fresh User, stores the credentials in Preference,
 * marks the app as logged in and routes to the next screen.
 */
package com.zenrolio.rope.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrolio.rope.ApplicationClass;
import com.zenrolio.rope.MainActivity;
import com.zenrolio.rope.R;
import com.zenrolio.rope.additional.TermsOfUse;
import com.zenrolio.rope.data.User;
import com.zenrolio.rope.init_page.WalkActivity;
import com.zenrolio.rope.utils.IMLog;
import com.zenrolio.rope.utils.JsonUtils;
import com.zenrolio.rope.utils.Preference;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class JoinSNSActivity extends BaseActivity implements View.OnClickListener, TextWatcher, CompoundButton.OnCheckedChangeListener {
    private RelativeLayout main_lay = null;
    /**
     * Taken from ApplicationClass in onCreate, so it must already be set when this screen opens;
     * it supplies the login ID shown, the login type and the social ID that is sent as the
     * password.
     */
    private User userInfo;
    private EditText edtName;
    private TextView txtEmail, txtNumber;
    private CheckBox chkTerms1, chkTerms2, chkTerms3;
    private Button btnComplete;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join_sns);
        // Must run before initView, which reads the login ID from this object to fill the ID view.
        userInfo = ApplicationClass.getInstance().getUserInfo();
        initView();
    }

    private void initView() {
        main_lay = (RelativeLayout) findViewById(R.id.main_lay);
        // Tapping the background only hides the keyboard; see onClick.
        main_lay.setOnClickListener(this);

        findViewById(R.id.ic_back).setOnClickListener(this);
        btnComplete = (Button) findViewById(R.id.join_sns_btn_complete);
        btnComplete.setOnClickListener(this);


        findViewById(R.id.join_btn_terms_service).setOnClickListener(this);
        findViewById(R.id.join_btn_terms_privacy).setOnClickListener(this);
        findViewById(R.id.join_btn_terms_location).setOnClickListener(this);

        edtName = (EditText) findViewById(R.id.join_sns_edt_name);
        txtEmail = (TextView) findViewById(R.id.join_sns_tv_id);
        txtNumber = (TextView) findViewById(R.id.join_sns_tv_number);

        chkTerms1 = (CheckBox) findViewById(R.id.join_chk_terms_service);
        chkTerms2 = (CheckBox) findViewById(R.id.join_chk_terms_privacy);
        chkTerms3 = (CheckBox) findViewById(R.id.join_chk_terms_location);
        // Each checkbox gets both listeners: a check change re-evaluates the complete button, and
        // a click hides the keyboard.
        chkTerms1.setOnCheckedChangeListener(this);
        chkTerms2.setOnCheckedChangeListener(this);
        chkTerms3.setOnCheckedChangeListener(this);
        chkTerms1.setOnClickListener(this);
        chkTerms2.setOnClickListener(this);
        chkTerms3.setOnClickListener(this);
        edtName.addTextChangedListener(this);
        // The shown ID is later read back from this view in doJoin and doLogin, so this text is
        // what gets sent as both LOGIN_ID and EMAIL.
        txtEmail.setText(userInfo.getLoginId());
        // The number may be unavailable until the phone-state permission is granted;
        // onRequestPermissionsResult repeats this lookup.
        String phoneNumber = getMyPhoneNumber();
        // Convert the +82 international prefix to the local leading 0
        if (phoneNumber.contains("+82")) {
            phoneNumber = "0" + phoneNumber.substring(3, phoneNumber.length());
        }
        txtNumber.setText(phoneNumber);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ic_back:
                finish();
                break;
            case R.id.main_lay:
                // Background taps never reach doJoin; they only dismiss the keyboard opened for
                // the name field.
                hideKeyboard(edtName);
                break;
            case R.id.join_sns_btn_complete:
                doJoin();
                break;
            case R.id.join_chk_terms_service:
            case R.id.join_chk_terms_privacy:
            case R.id.join_chk_terms_location:
                hideKeyboard(edtName);
                break;
            case R.id.join_btn_terms_service:
            case R.id.join_btn_terms_privacy:
            case R.id.join_btn_terms_location:
                // All three terms buttons open the same TermsOfUse screen with no extras.
                startActivity(new Intent(JoinSNSActivity.this, TermsOfUse.class));
                hideKeyboard(edtName);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Refreshes the number view without looking at grantResults, so it runs on both grant and
        // denial of this request code.
        if (requestCode == PERMISSIONS_READ_PHONE_STATE) {
            String phoneNumber = getMyPhoneNumber();
            if (phoneNumber.contains("+82")) {
                phoneNumber = "0" + phoneNumber.substring(3, phoneNumber.length());
            }
            txtNumber.setText(phoneNumber);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Only the final text matters, so the other two TextWatcher callbacks are left empty.
        setButtonEnabled();
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        setButtonEnabled();
    }

    public void setButtonEnabled() {
        // The button is enabled only when the name is non-empty and all three boxes are checked;
        // e.g. name "Kim" with two boxes checked leaves it disabled with the disabled background.
        if (!TextUtils.isEmpty(edtName.getText().toString()) && chkTerms1.isChecked() && chkTerms2.isChecked() && chkTerms3.isChecked()) {
            btnComplete.setEnabled(true);
            btnComplete.setBackgroundResource(R.drawable.btn_login01_n);
        } else {
            btnComplete.setEnabled(false);
            btnComplete.setBackgroundResource(R.drawable.btn_login01_d);
        }
    }

    public void doJoin() {
        String id = txtEmail.getText().toString();
        String name = edtName.getText().toString();
        String phone = txtNumber.getText().toString();
        // When the number view still holds the hint string, no real number was found, so an empty
        // phone is sent instead.
        if (getString(R.string.hint_number).equals(phone)) {
            phone = "";
        }

        Map<String, String> params = new HashMap<>();
        // LOGIN_ID and EMAIL both carry the shown ID, and PASSWORD carries the social ID from
        // userInfo rather than anything the user typed.
        params.put("LOGIN_ID", id);
        params.put("USER_NAME", name);
        params.put("LOGIN_TYPE", userInfo.getType());
        params.put("USER_TYPE", "U");
        params.put("PASSWORD", userInfo.getSnsId());
        params.put("PHONE_NO", phone);
        params.put("EMAIL", id);
        params.put("OS_TYPE", "A");
        params.put("PHONE_NO_E", "119");
        params.put("IS_EMERGENCY_CALL", "Y");
        // Request type "0" tells onSuccess to answer this signup with an automatic signin.
        sendRequest("0", "/api/user/signup", params);
    }

    /**
     * Signs in with the same ID, social ID and login type just used for signup; request type "1"
     * routes the reply to the user-building branch of onSuccess.
     */
    private void doLogin() {
        Map<String, String> params = new HashMap<>();
        params.put("LOGIN_ID", txtEmail.getText().toString());
        params.put("PASSWORD", userInfo.getSnsId());
        params.put("LOGIN_TYPE", userInfo.getType());
        sendRequest("1", "/api/user/signin", params);
    }

    @Override
    public void onSuccess(String requestType, String response) {
        try {
            JSONObject json = new JSONObject(response);
            // getInt and getString throw when a key is missing, which sends control to the catch
            // block below.
            int resCode = json.getInt("resCode");
            String resMsg = json.getString("resMsg");
            if (resCode == 0) {
                // A successful signup does not navigate; it chains into doLogin, and navigation
                // waits for the signin reply.
                if (requestType.equals("0")) {
                    doLogin();
                } else if (requestType.equals("1")) {
                    JSONObject item = json.getJSONObject("item");
                    if (item != null) {
                        // A new User is built from the server item and replaces the one in
                        // ApplicationClass, so this screen's userInfo field still holds the
                        // pre-signup object afterwards.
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

                        // These keys are what LoginActivity.loginIfAvailable reads back for
                        // automatic login on the next start.
                        Preference.getInstance().putString("LOGIN_TYPE", user.getType());
                        Preference.getInstance().putString("ID", user.getLoginId());
                        Preference.getInstance().putString("USER_ID", user.getUserId());
                        Preference.getInstance().putString("PASSWORD", userInfo.getSnsId());

                        ApplicationClass.getInstance().setUserInfo(user);
                        // Set before navigating so that onResume in this and LoginActivity
                        // finishes those screens once the user comes back.
                        ApplicationClass.login_check = true;

                        Preference.getInstance().putString(ApplicationClass.getInstance().getUserInfo().getLoginId() + "_INS_NUMBER", user.getInsuranceTelNo());
                        // An empty insurance company sends the user to WalkActivity with the new
                        // USER_ID; otherwise MainActivity opens with CLEAR_TOP. Both paths finish
                        // this screen.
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
                }
            } else {
                // A server message containing "ER_DUP_ENTRY" shows the localized error_6 string
                // instead of the raw text; any other failure shows resMsg as is.
                if (resMsg.contains("ER_DUP_ENTRY")) {
                    Toast.makeText(JoinSNSActivity.this, getString(R.string.error_6), Toast.LENGTH_SHORT).show();
                } else {
                    IMLog.e("resMsg = " + resMsg);
                    Toast.makeText(JoinSNSActivity.this, resMsg, Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            // JSON parse failures or missing keys show the exception message to the user.
            IMLog.e("error = " + e.getMessage());
            Toast.makeText(JoinSNSActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onResume() {
        // Once a login has succeeded anywhere in the app, returning here closes this screen at
        // once.
        if (ApplicationClass.login_check) {
            finish();
        }
        super.onResume();
    }
}
