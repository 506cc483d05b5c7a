// Stand-in for Naver login's com.nhn.android.naverlogin.data.OAuthErrorCode: the last sign-in error.
package com.nhn.android.naverlogin.data;

public enum OAuthErrorCode {
    NONE("none"),
    NO_ACCOUNT("no_account");

    private final String code;

    OAuthErrorCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
