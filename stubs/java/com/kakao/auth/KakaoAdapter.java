// Stand-in for the Kakao legacy SDK's com.kakao.auth.KakaoAdapter: the app's settings object handed to
// KakaoSDK.init. The stand-in needs nothing from it.
package com.kakao.auth;

public abstract class KakaoAdapter {
}
