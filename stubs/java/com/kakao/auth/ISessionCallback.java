// Stand-in for the Kakao legacy SDK's com.kakao.auth.ISessionCallback: the result of Session.open.
package com.kakao.auth;

import com.kakao.util.exception.KakaoException;

public interface ISessionCallback {
    void onSessionOpened();

    void onSessionOpenFailed(KakaoException exception);
}
