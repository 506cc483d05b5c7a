// Stand-in for the Kakao legacy SDK's com.kakao.auth.KakaoSDK: initialisation from the Application.
// The stand-in has nothing to set up.
package com.kakao.auth;

public final class KakaoSDK {

    private KakaoSDK() {
    }

    public static void init(KakaoAdapter kakaoAdapter) {
    }
}
