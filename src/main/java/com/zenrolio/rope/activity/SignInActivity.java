/*
 * Signs a user in either with an ID and password typed into the form or through Kakao, Naver or
 * Google via SNSLoginHelper, and both paths post the same kind of field map to /api/user/signin.
 * The reply is parsed in onSuccess(tag, response), which builds a User, writes the login type, IDs
 * and password to Preference, publishes the user on ApplicationClass and sets its login_check
 * flag. The snsPass field carries the SNS identifier from the SNS callback to that reply handler.
 * After a successful login the screen opens either the insurance-entry walk screen or the main
 * screen, depending on whether the reply names an insurance company, and then closes itself.
 */
package com.zenrolio.rope.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zenrolio.rope.ApplicationClass;
import com.zenrolio.rope.MainActivity;
import com.zenrolio.rope.R;
import com.zenrolio.rope.data.User;
import com.zenrolio.rope.init_page.WalkActivity;
import com.zenrolio.rope.sns.SNSLoginHelper;
import com.zenrolio.rope.utils.IMLog;
import com.zenrolio.rope.utils.JsonUtils;
import com.zenrolio.rope.utils.Preference;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/*
로그인 액티비티
 */
public class SignInActivity extends BaseActivity implements View.OnClickListener, TextWatcher {
    private EditText edtId, edtPw;
    private Button btnLogin;
    private CheckBox chkSaveId;
    private SNSLoginHelper snsLoginHelper;
    private RelativeLayout main_lay;
    /**
     * Holds the SNS ID sent as PASSWORD on the last SNS sign-in, so that onSuccess can store it
     * once the server accepts the login; it stays empty until an SNS callback fires.
     */
    private String snsPass = "";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);
        initView();
    }

    /**
     * Binds the views, routes every clickable control to onClick, makes both fields refresh the
     * login button on each edit, restores a remembered ID and wires the SNS callback.
     */
    private void initView() {
        edtId = (EditText) findViewById(R.id.sign_in_edt_id);
        edtPw = (EditText) findViewById(R.id.sign_in_edt_pw);
        chkSaveId = (CheckBox) findViewById(R.id.sign_in_chk_save_id);
        btnLogin = (Button) findViewById(R.id.sign_in_btn_login);
        main_lay = (RelativeLayout) findViewById(R.id.main_lay);
        main_lay.setOnClickListener(this);
        btnLogin.setOnClickListener(this);
        edtId.addTextChangedListener(this);
        edtPw.addTextChangedListener(this);
        findViewById(R.id.sign_in_btn_kakao).setOnClickListener(this);
        findViewById(R.id.sign_in_btn_naver).setOnClickListener(this);
        findViewById(R.id.sign_in_btn_google).setOnClickListener(this);
        findViewById(R.id.sign_in_tv_find_id).setOnClickListener(this);
        findViewById(R.id.sign_in_tv_find_pw).setOnClickListener(this);
        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.back_btn_lay).setOnClickListener(this);

        // A non-empty saved ID prefills the field and ticks the checkbox, so the next doLogin
        // keeps that ID stored. Because the watchers were added above, setText also runs
        // setButtonEnabled, which keeps the button disabled while the password is still empty.
        String savedId = Preference.getInstance().getString("pref_save_id");
        if (!TextUtils.isEmpty(savedId)) {
            edtId.setText(savedId);
            chkSaveId.setChecked(true);
        }

        snsLoginHelper = new SNSLoginHelper(this);
        // On SNS success the provider's login ID and type go to the same sign-in endpoint as the
        // form, with the SNS ID in the PASSWORD slot; a failure is only logged and the screen
        // stays as it is.
        snsLoginHelper.setOnLoginCallbackListener(new SNSLoginHelper.onLoginCallbackListener() {
            @Override
            public void onSuccess(User user) {
                Map<String, String> map = new HashMap<>();
                map.put("LOGIN_ID", user.getLoginId());
                map.put("LOGIN_TYPE", user.getType());
                map.put("PASSWORD", user.getSnsId());

                // Stored before the request goes out, so the reply handler can save this value as
                // the password for non-E login types.
                snsPass = user.getSnsId();

                sendRequest("", "/api/user/signin", map);
            }

            @Override
            public void onFailed(String msg) {
                IMLog.e("Error msg : " + msg);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the helper's SNS login session when the screen is destroyed.
        snsLoginHelper.clearLoginSession();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A 1001 result from a child screen is passed on to whoever started this one before it
        // closes; the RC_SIGN_IN check below still runs, because the two checks are independent.
        if(resultCode == 1001){
            setResult(1001);
            finish();
        }
        // The helper's sign-in result arrives here under RC_SIGN_IN, and its data is handed back
        // to the helper to finish that login.
        if (requestCode == SNSLoginHelper.RC_SIGN_IN) {
            snsLoginHelper.handleSignInResult(data);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sign_in_btn_kakao:
                snsLoginHelper.loginKakao();
                break;
            case R.id.sign_in_btn_naver:
                snsLoginHelper.loginNaver();
                break;
            case R.id.sign_in_btn_google:
                snsLoginHelper.loginGoogle();
                break;
            case R.id.sign_in_btn_login:
                // The keyboard is hidden for both fields, since either one may hold focus.
                hideKeyboard(edtId);
                hideKeyboard(edtPw);

                doLogin();
                break;
            case R.id.sign_in_tv_find_id:
                goFindInfo("id");
                break;
            case R.id.sign_in_tv_find_pw:
                goFindInfo("pw");
                break;
            // Tapping the background only dismisses the keyboard.
            case R.id.main_lay:
                hideKeyboard(edtId);
                hideKeyboard(edtPw);
                break;
            case R.id.back_btn:
            case R.id.back_btn_lay:
                finish();
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs after every edit in either field, so the button state follows both fields.
        setButtonEnabled();
    }

    /*
    아이디, 비밀번호 입력 시 로그인 버튼 활성화
     */
    public void setButtonEnabled() {
        // Whitespace counts as input, so an ID of a single space enables the button. Example: with
        // ID "kim" and an empty password the button is disabled with the _d background, and typing
        // one password character switches it to enabled with _n.
        if (!TextUtils.isEmpty(edtId.getText().toString())
                && !TextUtils.isEmpty(edtPw.getText().toString())) {
            btnLogin.setEnabled(true);
            btnLogin.setBackgroundResource(R.drawable.btn_login01_n);
        } else {
            btnLogin.setEnabled(false);
            btnLogin.setBackgroundResource(R.drawable.btn_login01_d);
        }
    }

    /*
    아이디/비밀번호 찾기 페이지
     */
    private void goFindInfo(String type) {
        Intent intent = new Intent(this, FindInfoActivity.class);
        // The extra is "id" or "pw", depending on which link was tapped in onClick.
        intent.putExtra("type", type);
        startActivity(intent);
    }

    /*
    로그인 실행
     */
    private void doLogin() {
        String id = edtId.getText().toString();
        String pw = edtPw.getText().toString();

        // An empty ID is reported first; only a non-empty ID reaches the password check, and each
        // case shows its own toast.
        if (!id.isEmpty() && !id.equals("")) {
            if (!pw.isEmpty() && !pw.equals("")) {
                // The remembered-ID preference is updated before the request is sent, so it
                // changes even if the server later rejects the login; unticking the box removes
                // it.
                if (chkSaveId.isChecked()) {
                    Preference.getInstance().putString("pref_save_id", edtId.getText().toString());
                } else {
                    Preference.getInstance().remove("pref_save_id");
                }

                Map<String, String> map = new HashMap<>();
                map.put("LOGIN_ID", id);
                map.put("PASSWORD", pw);
                // E marks an ID/password login, while SNS logins send the type reported by the
                // provider.
                map.put("LOGIN_TYPE", "E");

                sendRequest("", "/api/user/signin", map);
            } else {
                Toast.makeText(this, getString(R.string.msg_empty_pw), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.msg_empty_id), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onSuccess(String tag, String response) {
        try {
            JSONObject json = new JSONObject(response);
            int resCode = json.getInt("resCode");
            String resMsg = json.getString("resMsg");

            if (resCode == 0) {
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

                    Preference.getInstance().putString("LOGIN_TYPE", user.getType());
                    // For an E login the stored password is the one still in the form; for any
                    // other type it is the SNS ID kept in snsPass.
                    if (user.getType().equals("E")) {
                        Preference.getInstance().putString("ID", user.getLoginId());
                        Preference.getInstance().putString("USER_ID", user.getUserId());
                        Preference.getInstance().putString("PASSWORD", edtPw.getText().toString());
                    } else {
                        Preference.getInstance().putString("ID", user.getLoginId());
                        Preference.getInstance().putString("USER_ID", user.getUserId());
                        Preference.getInstance().putString("PASSWORD", snsPass);
                    }

                    // The user is published app-wide before the flag is set; login_check makes
                    // onResume here and in the sign-up screen close those screens when they come
                    // back into view.
                    ApplicationClass.getInstance().setUserInfo(user);

                    ApplicationClass.login_check = true;
                    Preference.getInstance().putBoolean("acha_check_gubun", true);
                    // The key is the login ID just stored in ApplicationClass plus the suffix
                    // _INS_NUMBER, so login ID abc gives abc_INS_NUMBER, and it holds the
                    // insurance phone number.
                    Preference.getInstance().putString(ApplicationClass.getInstance().getUserInfo().getLoginId()+"_INS_NUMBER",user.getInsuranceTelNo());

                    // The next screen depends only on whether the reply named an insurance
                    // company. An empty or absent name opens WalkActivity with MODIFY false.
                    if (TextUtils.isEmpty(user.getInsuranceCompany())) {
                        //보험정보 입력 페이지
                        Intent intent = new Intent(this, WalkActivity.class);
                        intent.putExtra("fromFragment3", false);
                        intent.putExtra("MODIFY", false);
                        intent.putExtra("USER_ID",user.getUserId());
                        startActivity(intent);

                        finish();
                    } else {
                        //메인 페이지
                        Intent intent = new Intent(this, MainActivity.class);
                        // CLEAR_TOP removes any activities above an existing MainActivity in the
                        // task, and NO_HISTORY keeps the launched one off the back stack once the
                        // user leaves it.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivityForResult(intent,100);
                        finish();
                    }
                }

            } else {
                IMLog.e("resMsg = " + resMsg);
                Toast.makeText(this, resMsg, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            // Any exception thrown in the block above ends here, and its message is logged and
            // shown as a toast.
            IMLog.e("error = " + e.getMessage());
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onResume() {
        // Once any sign-in has set login_check, returning to this screen closes it at once; the
        // check runs before super.onResume.
        if (ApplicationClass.login_check) {
            finish();
        }
        super.onResume();
    }
}
