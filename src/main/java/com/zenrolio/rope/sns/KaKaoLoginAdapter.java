package com.zenrolio.rope.sns;

import com.kakao.auth.KakaoAdapter;

/**
 * Kakao SDK 초기화에 사용되는 Adapter (ApplicationClass에서 KakaoSDK.init으로 전달)
 */
public class KaKaoLoginAdapter extends KakaoAdapter {
}
