// Stand-in for the Kakao legacy SDK's com.kakao.auth.AuthType (sign-in kinds); only the kind the app asks for.
package com.kakao.auth;

public enum AuthType {
    KAKAO_ACCOUNT
}
