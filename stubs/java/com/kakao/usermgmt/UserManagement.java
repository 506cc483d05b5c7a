// Stand-in for the Kakao legacy SDK's com.kakao.usermgmt.UserManagement: the "me" profile request.
// Answers with the account set by Session.setAccount, or onSessionClosed when none is set.
// The callback runs on the main Looper.
package com.kakao.usermgmt;

import android.os.Handler;
import android.os.Looper;

import com.kakao.auth.Session;
import com.kakao.network.ErrorResult;
import com.kakao.usermgmt.callback.MeResponseCallback;
import com.kakao.usermgmt.response.model.UserProfile;

public class UserManagement {

    private static final UserManagement instance = new UserManagement();

    public static UserManagement getInstance() {
        return instance;
    }

    public void requestMe(final MeResponseCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                UserProfile profile = Session.getAccount();
                if (profile != null) {
                    callback.onSuccess(profile);
                } else {
                    callback.onSessionClosed(new ErrorResult("no Kakao account is set"));
                }
            }
        });
    }
}
