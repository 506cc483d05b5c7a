package com.zenrolio.rope;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * 디바이스 두고 내림(아차) 알림 팝업. BLEService 가 연결이 끊겼을 때 acha_check / acha_check_gubun 이
 * 켜져 있으면 띄움 (알림음/진동은 BLEService 의 연결 해제 알림이 냄).
 */
public class PopupAchaActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_acha);

        findViewById(R.id.acha_btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
