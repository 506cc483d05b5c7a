// Stand-in for Naver login's com.nhn.android.naverlogin.OAuthLoginHandler: the sign-in result, delivered on
// the main Looper.
package com.nhn.android.naverlogin;

import android.os.Handler;
import android.os.Looper;

public abstract class OAuthLoginHandler extends Handler {

    public OAuthLoginHandler() {
        super(Looper.getMainLooper());
    }

    public abstract void run(boolean success);
}
