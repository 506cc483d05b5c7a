/*
 * Runs the SOS countdown screen. It wakes the device and shows over the lock screen, loops the
 * notification sound on the alarm stream with a repeating vibration, and counts down POPUP_TIME.
 * The cancel button stops everything and calls onCancelPopup. Reaching zero stops the alarm, sends
 * the SOS text and calls onSentSMS. These two hooks and onShowPopup set BeaconService's static
 * flags, and a subclass overrides them for BLEService, so the countdown and messaging code is
 * shared.
 */
package com.zenrolio.rope;

import android.app.Activity;
import android.location.Address;
import android.location.Geocoder;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Vibrator;
import android.telephony.SmsManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.zenrolio.rope.utils.GpsInfo;
import com.zenrolio.rope.utils.IMLog;
import com.zenrolio.rope.utils.Preference;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * SOS 팝업 (BeaconService 수동 신고 0x1000).
 * 15초 카운트다운 동안 알림음과 진동, yes_btn 으로 취소. 0이 되면 보호자(없으면 119)에게 SOS 문자를 보내고,
 * 119 수신 ON 이면 40초 뒤 119 로 재전송. BeaconService 의 오버레이 팝업(showWindowPopup)과 같은 동작.
 */
public class PopupActivity extends Activity {

    private static final String TAG = "PopupActivity";
    /**
     * 15 seconds, so the first number shown is 15.
     */
    private static final int POPUP_TIME = 15 * 1000;

    private TextView tvPopupTimer;
    private MediaPlayer mPlayer;
    private Vibrator vibrator;
    private CountDownTimer popupTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        setContentView(R.layout.activity_popup);

        tvPopupTimer = findViewById(R.id.textView);
        // Set before the timer starts so the full count shows from the first frame.
        tvPopupTimer.setText(String.valueOf(POPUP_TIME / 1000));
        findViewById(R.id.yes_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { // 신고 취소
                // Cancelled first so onFinish cannot also send the message after the user
                // dismissed the screen.
                popupTimer.cancel();
                stopAlarm();
                onCancelPopup();
                finish();
            }
        });

        popupTimer = new CountDownTimer(POPUP_TIME, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Rounds up: 14,001 ms left shows 15, and the display ends at 1 rather than 0
                // before onFinish.
                tvPopupTimer.setText(String.valueOf((millisUntilFinished + 999) / 1000));
            }

            @Override
            public void onFinish() {
                IMLog.i("팝업 Timer onFinish");
                stopAlarm();
                sendSosSMS();
                onSentSMS();
                finish();
            }
        };

        // The alarm starts before the countdown, so sound and vibration cover the whole 15
        // seconds.
        startAlarm();
        onShowPopup();
        popupTimer.start();
    }

    /** 20초가 지나면 팝업을 다시 띄울 수 있도록 설정 */
    protected void onShowPopup() {
        // The Handler is created on the main thread, so the flag is set there 20 seconds after
        // display, even if the activity has already finished.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                BeaconService.popup_cancel_flag = true;
            }
        }, 20000);
    }

    protected void onCancelPopup() {
        // Ends the countdown state in BeaconService and records that the user cancelled.
        BeaconService.timer_flag = false;
        BeaconService.isCancelPopup = true;
    }

    protected void onSentSMS() {
        BeaconService.timer_flag = false;
        BeaconService.isSendSMS = true; // 정상신호를 계속 받아야 해제됨
        // Clearing popup_cancel_flag keeps a new popup from opening until the flag is set again.
        BeaconService.popup_cancel_flag = false;
    }

    private void startAlarm() {
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // Repeat index 0 loops the whole pattern until cancel is called; the first value is the
        // initial delay.
        vibrator.vibrate(new long[]{100, 1000, 100, 500, 100, 500, 100, 1000}, 0);

        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)); // 팝업 알림음
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // USAGE_ALARM plays at the alarm volume on API 21 and above; older versions use
                // the alarm stream type instead.
                mPlayer.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build());
            } else {
                mPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
            }
            mPlayer.setLooping(true); // 알림음 반복
            mPlayer.prepare();
            mPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void stopAlarm() {
        if (mPlayer != null) {
            // Released and nulled, so a second call leaves the player alone.
            mPlayer.release();
            mPlayer = null;
        }
        vibrator.cancel();
    }

    private void sendSosSMS() {
        GpsInfo gpsInfo = new GpsInfo(this);
        double latitude = 0, longitude = 0;
        if (gpsInfo.canGetLocation()) {
            // Retries up to 100 times until both coordinates are non-zero. A zero latitude or
            // longitude counts as no fix.
            for (int i = 0; i < 100 && (latitude == 0 || longitude == 0); i++) {
                latitude = gpsInfo.getLatitude();
                longitude = gpsInfo.getLongitude();
            }
        }

        String msg = getString(R.string.sms_msg);
        // Example: with a fix, type 1 appends the address line and a map link, which makes the
        // text long, so sendSMS splits it into parts.
        final int type = (latitude != 0 && longitude != 0) ? 1 : 0; // 0: 문자만, 1: 위치 포함 (장문)
        if (type == 1) {
            String address = null;
            try {
                // Asks Geocoder for one Korean-locale address. A failure or an empty result falls
                // back to the fixed text below.
                List<Address> addresses = new Geocoder(this, Locale.KOREAN).getFromLocation(latitude, longitude, 1);
                if (addresses != null && !addresses.isEmpty()) {
                    address = addresses.get(0).getAddressLine(0);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (address == null)
                address = "아래 지도를 확인해주세요!!";
            else // Korea 라는 문자열을 remove 해주기
                address = address.replace("대한민국 ", "");
            // The map link is built from the raw coordinates, so it works even when no address was
            // found.
            msg += "\n" + getString(R.string.acc_loaction) + ": " + address + "\n URL: http://maps.google.com/?q=" + latitude + "+" + longitude;
        }

        String id = Preference.getInstance().getString("ID");
        // The guardian count is stored per login ID. A count of 1 or 2 sends to the first
        // guardian, and 2 also sends to the second, with dashes stripped from the numbers.
        int phoneCount = Preference.getInstance().getInt(id + "_PHONE_LIST_COUNT");
        // Defaults to true when never set.
        boolean smsSend = Preference.getInstance().getBoolean("smsSend", true);
        if (phoneCount == 1 || phoneCount == 2) { // 보호자
            sendSMS(Preference.getInstance().getString(id + "_PHONE_LIST_NUMBER_FIRST").replaceAll("-", ""), msg, type);
            if (phoneCount == 2)
                sendSMS(Preference.getInstance().getString(id + "_PHONE_LIST_NUMBER_SECOND").replaceAll("-", ""), msg, type);
        } else if (smsSend) {
            // 119 gets the first message only when there is no guardian and smsSend is on.
            sendSMS("119", msg, type);
        }

        // With smsSend on, the resend goes to 119 after 40 seconds, whether or not guardians got
        // the first message.
        if (smsSend) { // 119 SMS 수신 ON: 40초 뒤 문자 재전송
            final String resendMsg = "[재전송]" + msg;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendSMS("119", resendMsg, type);
                }
            }, 40000);
        }
    }

    /**
     * Static, so the delayed resend does not need the activity. Type 0 sends a single text;
     * otherwise divideMessage splits it into parts.
     */
    private static void sendSMS(String smsNumber, String smsText, int type) {
        IMLog.e(TAG, "sendSMS " + smsNumber);
        SmsManager smsManager = SmsManager.getDefault();
        if (type == 0) { // 간단하게 문자만 보내는 경우
            smsManager.sendTextMessage(smsNumber, null, smsText, null, null);
        } else {
            smsManager.sendMultipartTextMessage(smsNumber, null, smsManager.divideMessage(smsText), null, null);
        }
    }
}
