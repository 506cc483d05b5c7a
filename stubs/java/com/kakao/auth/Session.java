// Stand-in for the Kakao legacy SDK's com.kakao.auth.Session (Kakao account sign-in).
// It signs in only the account a run or test sets with Session.setAccount(id, email, nickname);
// with no account set, open() reports onSessionOpenFailed. Callbacks run on the main Looper.
package com.kakao.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.kakao.usermgmt.response.model.UserProfile;
import com.kakao.util.exception.KakaoException;

import java.util.ArrayList;
import java.util.List;

public class Session {

    private static final Session currentSession = new Session();
    private static UserProfile account;

    private final List<ISessionCallback> callbacks = new ArrayList<>();

    /** Sets the Kakao account the stand-in signs in. */
    public static void setAccount(long id, String email, String nickname) {
        account = new UserProfile(id, email, nickname);
    }

    /** Removes the account: sign-ins fail again. */
    public static void clearAccount() {
        account = null;
    }

    /** The account set for the stand-in, or null. */
    public static UserProfile getAccount() {
        return account;
    }

    public static Session getCurrentSession() {
        return currentSession;
    }

    public void addCallback(ISessionCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(ISessionCallback callback) {
        callbacks.remove(callback);
    }

    public void open(AuthType authType, Activity activity) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                boolean opened = account != null;
                for (ISessionCallback callback : new ArrayList<>(callbacks)) {
                    if (opened) {
                        callback.onSessionOpened();
                    } else {
                        callback.onSessionOpenFailed(new KakaoException("no Kakao account is set"));
                    }
                }
            }
        });
    }
}
