// Stand-in for the Kakao legacy SDK's com.kakao.util.exception.KakaoException: why a session did not open.
package com.kakao.util.exception;

public class KakaoException extends RuntimeException {

    public KakaoException(String message) {
        super(message);
    }
}
