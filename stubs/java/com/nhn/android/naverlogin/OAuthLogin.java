// Stand-in for Naver login's com.nhn.android.naverlogin.OAuthLogin (Naver account sign-in and its profile API).
// It signs in only the account a run or test sets with OAuthLogin.setAccount(id, email, name, gender, birthday);
// with no account set, the handler gets run(false). requestApi answers the profile API
// (https://openapi.naver.com/v1/nid/me) for the token of the signed-in account, built from that account.
package com.nhn.android.naverlogin;

import android.app.Activity;
import android.content.Context;

import com.nhn.android.naverlogin.data.OAuthErrorCode;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class OAuthLogin {

    private static final String PROFILE_URL = "https://openapi.naver.com/v1/nid/me";
    private static final OAuthLogin instance = new OAuthLogin();
    private static JSONObject account;

    private volatile String accessToken;
    private OAuthErrorCode lastErrorCode = OAuthErrorCode.NONE;
    private String lastErrorDesc = "";

    /** Sets the Naver account the stand-in signs in. */
    public static void setAccount(String id, String email, String name, String gender, String birthday) {
        try {
            account = new JSONObject().put("id", id).put("email", email).put("name", name)
                    .put("gender", gender).put("birthday", birthday);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Removes the account: sign-ins fail again. */
    public static void clearAccount() {
        account = null;
    }

    public static OAuthLogin getInstance() {
        return instance;
    }

    public void init(Context context, String clientId, String clientSecret, String clientName) {
    }

    public void startOauthLoginActivity(Activity activity, final OAuthLoginHandler handler) {
        final boolean success = account != null;
        if (success) {
            accessToken = UUID.randomUUID().toString();
            lastErrorCode = OAuthErrorCode.NONE;
            lastErrorDesc = "";
        } else {
            accessToken = null;
            lastErrorCode = OAuthErrorCode.NO_ACCOUNT;
            lastErrorDesc = "no Naver account is set";
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                handler.run(success);
            }
        });
    }

    public OAuthErrorCode getLastErrorCode(Context context) {
        return lastErrorCode;
    }

    public String getLastErrorDesc(Context context) {
        return lastErrorDesc;
    }

    public String getAccessToken(Context context) {
        return accessToken;
    }

    public void logout(Context context) {
        accessToken = null;
    }

    /** Answers like the Naver API: resultcode "00" with the profile, another code and a message otherwise. */
    public String requestApi(Context context, String token, String url) {
        JSONObject profile = account;
        try {
            if (token == null || !token.equals(accessToken) || profile == null) {
                return new JSONObject().put("resultcode", "024").put("message", "Authentication failed").toString();
            }
            if (!PROFILE_URL.equals(url)) {
                return new JSONObject().put("resultcode", "404").put("message", "Not Found").toString();
            }
            return new JSONObject().put("resultcode", "00").put("message", "success")
                    .put("response", profile).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
