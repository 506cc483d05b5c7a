/*
 * Starts account creation either through the form or through Kakao, Naver or Google via
 * SNSLoginHelper. The form path goes to PersonalIdentifyActivity when
 * ApplicationClass.isUseIdentityVerify is set and to JoinActivity otherwise. An SNS success stores
 * the returned User on ApplicationClass and opens JoinSNSActivity with join set to true. The
 * screen closes itself on resume once login_check is set, and it passes a 1001 result up to its
 * caller.
 */
package com.zenrolio.rope.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.zenrolio.rope.ApplicationClass;
import com.zenrolio.rope.R;
import com.zenrolio.rope.data.User;
import com.zenrolio.rope.sns.SNSLoginHelper;
import com.zenrolio.rope.utils.IMLog;

/*
회원가입 액티비티
 */
public class SignUpActivity extends BaseActivity implements View.OnClickListener {
    private SNSLoginHelper snsLoginHelper;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        initView();
    }

    private void initView() {
        findViewById(R.id.sign_up_btn_join).setOnClickListener(this);
        findViewById(R.id.sign_up_btn_kakao).setOnClickListener(this);
        findViewById(R.id.sign_up_btn_naver).setOnClickListener(this);
        findViewById(R.id.sign_up_btn_google).setOnClickListener(this);
        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.back_btn_lay).setOnClickListener(this);

        // With identity verification on, the SNS join buttons are hidden, which leaves only the
        // form path through PersonalIdentifyActivity.
        findViewById(R.id.join_sns_container).setVisibility(ApplicationClass.isUseIdentityVerify ? View.GONE : View.VISIBLE);

        snsLoginHelper = new SNSLoginHelper(this);
        snsLoginHelper.setOnLoginCallbackListener(new SNSLoginHelper.onLoginCallbackListener() {
            @Override
            public void onSuccess(User user) {
                // The provider's user is held app-wide before JoinSNSActivity opens, and this
                // screen stays open beneath it.
                ApplicationClass.getInstance().setUserInfo(user);

                Intent intent = new Intent(SignUpActivity.this, JoinSNSActivity.class);
                intent.putExtra("join", true);

                startActivity(intent);
            }

            @Override
            public void onFailed(String msg) {
                // A failed SNS login is only logged, and nothing is shown to the user.
                IMLog.e("Error msg : " + msg);
            }
        });
    }

    @Override
    protected void onResume() {
        // After a sign-in anywhere sets login_check, coming back to this screen closes it.
        if (ApplicationClass.login_check) {
            finish();
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        snsLoginHelper.clearLoginSession();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A 1001 result is forwarded and the screen closes; the RC_SIGN_IN check below still runs
        // afterwards.
        if (resultCode == 1001) {
            setResult(1001);
            finish();
        }
        if (requestCode == SNSLoginHelper.RC_SIGN_IN) {
            snsLoginHelper.handleSignInResult(data);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sign_up_btn_join:
                // The identity flag picks the first step of form sign-up, and both targets receive
                // join set to true.
                Intent intent = new Intent(this, ApplicationClass.isUseIdentityVerify ? PersonalIdentifyActivity.class : JoinActivity.class);
                intent.putExtra("join", true);
                startActivity(intent);
                break;
            case R.id.sign_up_btn_kakao:
                snsLoginHelper.loginKakao();
                break;
            case R.id.sign_up_btn_naver:
                snsLoginHelper.loginNaver();
                break;
            case R.id.sign_up_btn_google:
                snsLoginHelper.loginGoogle();
                break;
            case R.id.back_btn:
            case R.id.back_btn_lay:
                finish();
                break;
        }
    }
}
