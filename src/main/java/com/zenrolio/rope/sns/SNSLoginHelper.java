/*
 * Signs a user in through Naver, Kakao or Google and turns each provider's profile into a User
 * tagged N, K or G, passed to mListener.onSuccess. Failures go to onFailed as a text naming the
 * provider and the error. The constructor runs init, so the Naver module and Google client exist
 * before any login call. Naver flows from the OAuth handler into RequestApiTask, which fetches the
 * profile off the main thread. Kakao registers this object as the session callback and requests
 * the profile once the session opens. Google returns through the caller's onActivityResult, which
 * must pass the data to handleSignInResult. Every callback calls mListener without a null check,
 * so set it before starting a login.
 */
package com.zenrolio.rope.sns;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import com.zenrolio.rope.R;
import com.zenrolio.rope.data.User;
import com.zenrolio.rope.utils.IMLog;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.kakao.auth.AuthType;
import com.kakao.auth.ISessionCallback;
import com.kakao.auth.Session;
import com.kakao.network.ErrorResult;
import com.kakao.usermgmt.UserManagement;
import com.kakao.usermgmt.callback.MeResponseCallback;
import com.kakao.usermgmt.response.model.UserProfile;
import com.kakao.util.exception.KakaoException;
import com.nhn.android.naverlogin.OAuthLogin;
import com.nhn.android.naverlogin.OAuthLoginHandler;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SNS 로그인 Manager
 * naver, google, kakao 계정을 이용해서 로그인을 수행할 수 있는 기능 제공
 */

public class SNSLoginHelper implements ISessionCallback {

    /**
     * Request code for startActivityForResult in loginGoogle; the caller's onActivityResult must
     * match it before calling handleSignInResult.
     */
    public static final int RC_SIGN_IN = 200;
    private Activity activity;
    private GoogleSignInClient mGoogleSignInClient;    // Google Login 이용
    private OAuthLogin mOAuthLoginModule;   // Naver Login 이용

    public onLoginCallbackListener mListener = null;

    /**
     * 로그인 성공 / 실패 결과를 전달 할 수 있는 Callback 정의
     */
    public interface onLoginCallbackListener{
        void onSuccess(User user);
        void onFailed(String errorMessage);
    }

    public SNSLoginHelper(Activity activity) {
        this.activity = activity;
        init();
    }

    /**
     * Login Callback 등록
     * @param listener
     */
    public void setOnLoginCallbackListener(onLoginCallbackListener listener){
        mListener = listener;
    }

    /**
     * 로그인을 위한 Login class 생성 및 초기화 작업
     */
    public void init(){

        //Naver Login Manager
        mOAuthLoginModule = OAuthLogin.getInstance();
        // Client id, secret and name come from string resources.
        mOAuthLoginModule.init(activity, activity.getString(R.string.naver_client_id),
                activity.getString(R.string.naver_client_secret), activity.getString(R.string.naver_client_name));

        //Google Login Manager
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        // Default sign-in plus the email scope, so getEmail in handleSignInResult can return the
        // address.
        mGoogleSignInClient = GoogleSignIn.getClient(activity, gso);
    }

    @SuppressLint("HandlerLeak")
    OAuthLoginHandler mOAuthLoginHandler = new OAuthLoginHandler() {
        @Override
        public void run(boolean success) {
            if(success){
                // The task ignores its parameters, so the nulls only fill the varargs.
                // THREAD_POOL_EXECUTOR runs it in parallel instead of queuing it on the default
                // serial executor.
                new RequestApiTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null, null);
            } else {
                // On failure the module's last error code and description are joined into one
                // message.
                String errorMessage = "loginType: Naver, errorCode: "
                        +mOAuthLoginModule.getLastErrorCode(activity).getCode()+", errorDesc:"
                        +mOAuthLoginModule.getLastErrorDesc(activity);
                mListener.onFailed(errorMessage);
            }
        }
    };

    /**
     * Naver 로그인을 수행한다.
     * 로그인 결과는 onLoginCallbackListener callback으로 수신 받을 수 있다.
     */
    public void loginNaver(){
        mOAuthLoginModule.startOauthLoginActivity(activity, mOAuthLoginHandler);
    }

    /**
     * kakao 로그인을 수행한다.
     * 로그인 결과는 onLoginCallbackListener callback으로 수신 받을 수 있다.
     */
    public void loginKakao(){
        Session currentSession = Session.getCurrentSession();
        // Registering this object routes the result of the open below to onSessionOpened or
        // onSessionOpenFailed.
        currentSession.addCallback(this);
        currentSession.open(AuthType.KAKAO_ACCOUNT, activity);
    }

    /**
     * google 로그인을 수행한다.
     * 로그인 결과는 handleSignInResult() 호출을 통하여 수신 받을 수 있다.
     */
    public void loginGoogle(){
        // The result does not reach mListener until the activity hands the returned data to
        // handleSignInResult.
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        activity.startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    /**
     * SNS 로그인 세션정보를 제거한다.
     */
    public void clearLoginSession(){
        mOAuthLoginModule.logout(activity);
        // The Kakao session itself is not closed here; only this object's callback is removed.
        Session.getCurrentSession().removeCallback(this);
        mGoogleSignInClient.signOut();
    }

    private class RequestApiTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            // Fetches the Naver profile with the stored access token on the background thread; the
            // response text goes to onPostExecute on the main thread.
            String url = "https://openapi.naver.com/v1/nid/me";
            String at = mOAuthLoginModule.getAccessToken(activity);
            return mOAuthLoginModule.requestApi(activity, at, url);
        }

        @Override
        protected void onPostExecute(String content) {
            try {
                JSONObject json = new JSONObject(content);
                String resultCode = json.getString("resultcode");

                // Only a resultcode of 00 counts as success; then email, name, gender, birthday
                // and id are read from the response object.
                if("00".equals(resultCode)){
                    JSONObject jsonObject = json.getJSONObject("response");
                    User user = new User();
                    user.setType("N");
                    user.setLoginId(jsonObject.getString("email"));
                    user.setName(convertUnicodeToString(jsonObject.getString("name")));
                    user.setGender(jsonObject.getString("gender"));
                    user.setBirth(jsonObject.getString("birthday"));
                    user.setSnsId(jsonObject.getString("id"));

                    IMLog.e("naver result : " + user.toString());

                    mListener.onSuccess(user);
                } else {
                    // Other codes report the code and the API's message through onFailed.
                    String resultMessage = json.getString("message");
                    String errorMessage = "loginType: Naver, errorCode: "+resultCode +", errorDesc: "+resultMessage;
                    mListener.onFailed(errorMessage);
                }

            } catch (JSONException e){
                // A missing field or unparseable response ends here, where the trace is printed
                // and neither listener method is called.
                e.printStackTrace();
            }
        }
    }

    /**
     * 프로필 요청
     * me callback //  requestMe()
     */
    @Override
    public void onSessionOpened() {
        //세션 오픈 성공 시 me API를 요청하여 유저의 정보를 획득한다.

        UserManagement.getInstance().requestMe(new MeResponseCallback() {
            @Override
            public void onSessionClosed(ErrorResult errorResult) {
                String message = "loginType: Kakao, onSessionClosed: " + errorResult.getErrorMessage();
                mListener.onFailed(message);
            }

            @Override
            public void onNotSignedUp() {
                String message = "loginType: Kakao, onNotSignedUp";
                mListener.onFailed(message);
            }

            @Override
            public void onSuccess(UserProfile userProfile) {

                User user = new User();
                user.setType("K");
                // Appending an empty string turns a null value into the text null instead of
                // throwing.
                user.setLoginId(userProfile.getEmail()+"");
                user.setName(userProfile.getNickname()+"");
                user.setSnsId(userProfile.getId()+"");

                IMLog.e("kakao result : " + user.toString());

                mListener.onSuccess(user);
            }

            @Override
            public void onFailure(ErrorResult errorResult) {
                String message = "loginType: Kakao, onFailure : " + errorResult.getErrorMessage();
                mListener.onFailed(message);
            }
        });
    }

    /**
     *	ISessionCallback 인터페이스의 함수. 세션 오픈 실패시 호출된다.
     */
    @Override
    public void onSessionOpenFailed(KakaoException e) {
        String message = "loginType: Kakao, onSessionOpenFailed : " + e.getMessage();
        mListener.onFailed(message);
    }

    /**
     * Google 로그인 결과 처리
     * @param data
     */
    public void handleSignInResult(Intent data) {
        try {
            // getResult throws ApiException when sign-in failed; its status code goes into the
            // failure message.
            GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);

            User user = new User();
            user.setType("G");
            user.setLoginId(account.getEmail()+"");
            user.setName(account.getDisplayName()+"");
            user.setSnsId(account.getId()+"");

            IMLog.e("google result : " + user.toString());

            mListener.onSuccess(user);
        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
            String message = "loginType: google, onFailure : " + e.getStatusCode();
            mListener.onFailed(message);
        }
    }

    public String convertUnicodeToString(String message){
        // Encodes to UTF-8 and decodes with the same charset, so the result has the input's
        // characters unless it held unpaired surrogates, which the encoder replaces.
        byte[] utf8Bytes = message.getBytes(StandardCharsets.UTF_8);
        String utf8String = new String(utf8Bytes, StandardCharsets.UTF_8);

        return utf8String;
    }

}
