/*
 * Collects a name and phone number and passes them to IdentityVerifier. On success it stores the
 * returned uid, plus the verified name and phone under keys built from that uid. It then opens
 * JoinActivity with the same values as extras and finishes. On failure it logs the message and
 * shows a toast. onResume closes the screen once ApplicationClass.login_check is set.
 */
package com.zenrolio.rope.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.zenrolio.rope.ApplicationClass;
import com.zenrolio.rope.R;
import com.zenrolio.rope.utils.IMLog;
import com.zenrolio.rope.utils.Preference;

import identity.IdentityVerifier;

/**
 * 본인인증: the identity check before the Korean sign-up. The verified id becomes the login id of
 * the type "Z" sign-up in JoinActivity, which also reads it back from the preferences.
 */
public class PersonalIdentifyActivity extends BaseActivity implements View.OnClickListener {

    private EditText edtName;
    private EditText edtPhone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_identify);
        Preference.getInstance().setContext(this);

        findViewById(R.id.ic_back).setOnClickListener(this);
        findViewById(R.id.identify_btn_verify).setOnClickListener(this);
        edtName = findViewById(R.id.identify_edt_name);
        edtPhone = findViewById(R.id.identify_edt_phone);
    }

    @Override
    protected void onResume() {
        // Once login_check is true, the screen closes as soon as it comes back to the front.
        if (ApplicationClass.login_check) {
            finish();
        }
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ic_back:
                finish();
                break;
            case R.id.identify_btn_verify:
                hideKeyboard(edtName);
                hideKeyboard(edtPhone);
                verify();
                break;
        }
    }

    private void verify() {
        String name = edtName.getText().toString();
        String phone = edtPhone.getText().toString();
        // Both fields are required; their format is not checked here.
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(phone)) {
            Toast.makeText(this, getString(R.string.identify_empty), Toast.LENGTH_SHORT).show();
            return;
        }

        IdentityVerifier.verify(name, phone, new IdentityVerifier.Callback() {
            @Override
            public void onVerified(String uid, String name, String phone) {
                // imp_uid holds the latest verified id. The name and phone keys are prefixed with
                // that uid, so each verified id keeps its own values.
                Preference.getInstance().putString("imp_uid", uid);
                Preference.getInstance().putString(uid + "_name", name);
                Preference.getInstance().putString(uid + "_PHONE_NUMBER", phone);

                Intent intent = new Intent(PersonalIdentifyActivity.this, JoinActivity.class);
                intent.putExtra("id", uid);
                intent.putExtra("name", name);
                intent.putExtra("phone", phone);
                startActivity(intent);
                // Finished so that going back from JoinActivity does not return to this screen.
                finish();
            }

            @Override
            public void onFailed(String message) {
                IMLog.e("identify failed = " + message);
                Toast.makeText(PersonalIdentifyActivity.this, getString(R.string.identify_failed), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
