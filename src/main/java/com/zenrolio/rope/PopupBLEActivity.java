package com.zenrolio.rope;

import com.zenrolio.rope.ble.BLEService;

/**
 * SOS 팝업 (BLEService, 디바이스 SOS "b010"). PopupActivity 와 같은 카운트다운과 문자 전송에
 * BLEService 의 플래그를 씀. popup_cancel_flag 는 BLEService 가 정상신호(b000)로 되돌림.
 */
public class PopupBLEActivity extends PopupActivity {

    @Override
    protected void onShowPopup() {
    }

    @Override
    protected void onCancelPopup() {
        BLEService.timer_flag = false;
        BLEService.isCancelPopup = true;
    }

    @Override
    protected void onSentSMS() {
        BLEService.timer_flag = false;
        BLEService.popup_cancel_flag = false;
    }
}
