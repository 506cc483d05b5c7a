/*
 * Edits the signed-in user's name, phone number and optional password. onCreate fills the fields
 * from ApplicationClass's User and hides the password section when canChangePassword is false,
 * which a subclass uses. doModify validates the input and sends the update through BaseActivity's
 * sendRequest. On resCode 0, onSuccess stores the new password and updates the in-memory User
 * before returning to MainActivity. newPassword carries the chosen password from the request to
 * its answer.
 */
package com.zenrolio.rope.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrolio.rope.ApplicationClass;
import com.zenrolio.rope.MainActivity;
import com.zenrolio.rope.R;
import com.zenrolio.rope.data.User;
import com.zenrolio.rope.utils.CommonUtils;
import com.zenrolio.rope.utils.IMLog;
import com.zenrolio.rope.utils.Preference;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 회원정보 수정 (이메일 회원): name, phone number and password, through /api/user/update.
 */
public class ModifyProfileActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request tag passed to sendRequest. onSuccess ignores the tag because this screen sends only
     * one kind of request.
     */
    private static final String API_UPDATE = "0";

    private User userInfo;
    private EditText edtName;
    private EditText edtPhone;
    private EditText edtPw;
    private EditText edtConfirm;
    /**
     * Empty means no password change. Set in doModify and read again in onSuccess.
     */
    private String newPassword = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_profile);
        Preference.getInstance().setContext(this);

        userInfo = ApplicationClass.getInstance().getUserInfo();

        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.modify_btn_complete).setOnClickListener(this);

        edtName = findViewById(R.id.modify_edt_name);
        edtPhone = findViewById(R.id.modify_edt_phone);
        edtPw = findViewById(R.id.modify_edt_pw);
        edtConfirm = findViewById(R.id.modify_edt_confirm);

        ((TextView) findViewById(R.id.modify_tv_id)).setText(userInfo.getLoginId());
        edtName.setText(userInfo.getName());
        edtPhone.setText(userInfo.getPhoneNo());

        // Hides the whole password section, both fields included, when the password cannot be
        // changed.
        findViewById(R.id.modify_layout_pw).setVisibility(canChangePassword() ? View.VISIBLE : View.GONE);
    }

    /**
     * SNS members sign in with their SNS account, so they have no password of their own here.
     */
    protected boolean canChangePassword() {
        // Overridden to return false for SNS members.
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                onBackPressed();
                break;
            case R.id.modify_btn_complete:
                hideKeyboard(edtName);
                doModify();
                break;
        }
    }

    private void doModify() {
        String name = edtName.getText().toString();
        String pw = edtPw.getText().toString();

        // Only the name is required; the phone number may be sent empty.
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(this, getString(R.string.modify_empty_name), Toast.LENGTH_SHORT).show();
            return;
        }

        // an empty password field keeps the current password
        if (canChangePassword() && !TextUtils.isEmpty(pw)) {
            // Checked before the confirmation match, so an invalid password shows error_4 even
            // when both fields agree.
            if (!CommonUtils.validationPasswd(pw)) {
                Toast.makeText(this, getString(R.string.error_4), Toast.LENGTH_SHORT).show();
                return;
            }
            if (!pw.equals(edtConfirm.getText().toString())) {
                Toast.makeText(this, getString(R.string.error_5), Toast.LENGTH_SHORT).show();
                return;
            }
            newPassword = pw;
        } else {
            // Cleared so a password from an earlier attempt is neither sent nor stored.
            newPassword = "";
        }

        Map<String, String> params = new HashMap<>();
        params.put("USER_ID", userInfo.getUserId());
        params.put("USER_NAME", name);
        params.put("PHONE_NO", edtPhone.getText().toString());
        // PASSWORD is left out of the request entirely when it is unchanged.
        if (!newPassword.equals("")) {
            params.put("PASSWORD", newPassword);
        }

        sendRequest(API_UPDATE, "/api/user/update", params);
    }

    @Override
    public void onSuccess(String tag, String response) {
        try {
            JSONObject result = new JSONObject(response);
            // getInt and getString throw on missing keys, which lands in the catch and shows the
            // exception message.
            int resCode = result.getInt("resCode");
            String resMsg = result.getString("resMsg");

            if (resCode == 0) {
                // the auto-login in LoginActivity signs in with the stored password
                if (!newPassword.equals("")) {
                    Preference.getInstance().putString("PASSWORD", newPassword);
                }
                // The in-memory User is updated only after the server accepts, using the current
                // field text.
                userInfo.setName(edtName.getText().toString());
                userInfo.setPhoneNo(edtPhone.getText().toString());

                Toast.makeText(this, getString(R.string.modify_saved), Toast.LENGTH_SHORT).show();
                // Returns to MainActivity after a successful save.
                onBackPressed();
            } else {
                IMLog.e("resMsg = " + resMsg);
                Toast.makeText(this, resMsg, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            IMLog.e("error = " + e.getMessage());
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, MainActivity.class);
        // Returns to the settings tab when this screen was opened from there. CLEAR_TOP with
        // SINGLE_TOP reuses the existing MainActivity.
        intent.putExtra("fromFragment3", getIntent().getBooleanExtra("fromFragment3", false));
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }
}
