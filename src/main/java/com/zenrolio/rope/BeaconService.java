/*
 * Watches for nearby beacons through the AltBeacon library and acts on the signal code carried in
 * each beacon's instance identifier. onCreate registers a frame parser and binds the manager, and
 * onBeaconServiceConnect then starts ranging with this class as notifier. didRangeBeaconsInRegion
 * matches each beacon's Bluetooth address against the saved MAC and, by code, dials a number,
 * opens PopupActivity or counts normal signals. Static flags shared with other classes gate
 * repeats, and CountDownTimers re-open those gates. The popup countdown gathers GPS and an
 * address, texts guardians or 119, and schedules a resend.
 */
package com.zenrolio.rope;

import android.Manifest;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.location.Address;
import android.location.Geocoder;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.zenrolio.rope.additional.ConnectToDevice;
import com.zenrolio.rope.utils.GpsInfo;
import com.zenrolio.rope.utils.Preference;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

public class BeaconService extends Service implements BeaconConsumer, RangeNotifier {

    private static final String TAG = "BeaconService";
    private BeaconManager mBeaconManager;
    /**
     * Shared by call_timer, call_119_timer, popup_cancel_timer and the delayed reset in
     * showWindowPopup, so changing it moves every re-arm window together.
     */
    private static final int COUNTDOWN_TIME = 20 * 1000; // 비콘 콜 카운트 설정 20초로...
    private BluetoothAdapter mBluetoothAdapter = null;
    private IBinder mIBinder = new MyBinder();
    /**
     * saved_MAC and saved_NAME are read again from Preference for each ranged beacon, so a MAC
     * changed elsewhere takes effect on the next ranging callback.
     */
    public String saved_MAC = "", saved_NAME = "", enter_MAC = "";
    /**
     * Set true only when a ranged beacon's address matches saved_MAC directly or through
     * ConnectToDevice.listItems; set false on an empty ranging result or a frame of another type.
     */
    public static boolean IS_BEACON_COVERAGE = false;  // 비콘 범위 진입 여부
    /**
     * While true, a manual report code may open PopupActivity; cleared when the popup opens and
     * when popupTimer finishes, set true again by popup_cancel_timer and by the delayed runnable
     * in showWindowPopup.
     */
    public static boolean popup_cancel_flag = true;
    /**
     * Cleared here when the popup finishes, when the yes button is pressed and whenever a normal
     * signal arrives.
     */
    public static boolean timer_flag = false;   // 팝업이 중간에 취소기능 체크용 플래그
    /**
     * Cleared right after a call is placed so that the same code arriving in the following ranging
     * cycles does not dial again; call_timer and call_119_timer set them back to true after
     * COUNTDOWN_TIME.
     */
    private static boolean call_flag = true, call_119_flag = true;
    /**
     * Bound to the main looper, so the runnable always runs on the main thread whatever thread
     * posts it.
     */
    private static Handler mHandler = new Handler(Looper.getMainLooper()); // 정상 신호 인지 용 핸들러
    /**
     * While true, manual report codes are ignored and normal signals are counted in
     * checkNormalState; only the runnable clears it.
     */
    public static boolean isSendSMS = false;//sms가 보내 졌는지 체크, 정상신호를 계속 받아야지만 종료 가능하도록...
    public static boolean isCancelPopup = false;
    /**
     * Example: normal signals at 0 s, 1 s and 2 s raise this to 3, so the runnable posted at 0 s
     * sees 3 at 5 s and clears isSendSMS; signals at 0 s and 6 s fail, because the run at 5 s sees
     * 1 and resets it.
     */
    private static int checkNormalState = 0;

    /**
     * Starts at 15 and drops by one on each popupTimer tick, shown in tvPopupTimer; reset to 15 on
     * show, on the yes button and on removal.
     */
    private int popupCount = 15;
    private WindowManager wm;
    private View mView;
    private MediaPlayer mPlayer;
    private Vibrator vibrator;
    /**
     * address, latitude and longitude keep the last report's location as text so re_sendSMS_timer
     * can rebuild the message later; "0.0" in either coordinate means no fix.
     */
    private String address = null;
    private String latitude = "", longitude = "";

    /**
     * Created in onCreate and polled only in popupTimer.onFinish.
     */
    GpsInfo gpsInfo = null;

    TextView tvPopupTimer;
    Button yes_btn;

    /**
     * Returned from onBind, giving bound clients direct access to this service instance.
     */
    public class MyBinder extends Binder {
        public BeaconService getService() { // 서비스 객체를 리턴
            return BeaconService.this;
        }
    }

    public CountDownTimer popup_cancel_timer = new CountDownTimer(COUNTDOWN_TIME, 1000) {
        @Override
        public void onTick(long l) {
            Log.i("팝업", "popup_cancel_timer onTick");
        }

        @Override
        public void onFinish() {
            popup_cancel_timer.cancel();
            popup_cancel_flag = true;
        }
    };


    /**
     * Started from popupTimer.onFinish only when the "smsSend" preference is on; when it ends, the
     * report is sent to 119 again with a resend prefix.
     */
    public CountDownTimer re_sendSMS_timer = new CountDownTimer(40000, 1000) {//카운트 다운 40초, 1초마다 onTick 호출


        @Override
        public void onTick(long millisUntilFinished) {
            Log.i("팝업", "re_sendSMS_timer onTick");

        }

        @Override
        public void onFinish() {
            Log.i("팝업", "re_sendSMS_timer onFinish");

            // Uses the coordinates and address stored by popupTimer.onFinish: with no fix only the
            // message text goes out as a single SMS (type 0), otherwise the address and map link
            // are appended and sent in parts (type 1).
            if (latitude.equals("0.0") || longitude.equals("0.0")) {
                sendSMS("119", "[재전송]" + getString(R.string.sms_msg), 0);
            } else {
                sendSMS("119", "[재전송]" + getString(R.string.sms_msg) +
                        "\n발생장소: " + address +
                        "\n URL: http://maps.google.com/?q=" + latitude + "+" + longitude, 1);
            }

            re_sendSMS_timer.cancel();

        }
    };


    /**
     * Runs for 14.7 s with 1 s ticks. If the yes button does not cancel it first, onFinish sends
     * the report, so the countdown is the user's window to stop the alert.
     */
    public CountDownTimer popupTimer = new CountDownTimer(14700, 1000) {

        @Override
        public void onTick(long millisUntilFinished) {

            popupCount--;
            tvPopupTimer.setText(String.valueOf(popupCount));
        }

        @Override
        public void onFinish() {
            Log.i("팝업", "Timer onFinish");

            // Sound and vibration stop before the location lookup. After release the player cannot
            // be restarted, which is why showWindowPopup builds a new MediaPlayer each time.
            timer_flag = false;//**********
            mPlayer.release();
            vibrator.cancel();

            //GPS
            double latitude = 0, longitude = 0;
            // Reads the location up to 100 times until both coordinates are non-zero. If no fix
            // arrives, the last values read are kept, which may be 0.
            if ( gpsInfo.canGetLocation() ) {
                // loop for gps data
                int  isLocation = 1, mcnt = 0;
                while( isLocation != 0  ){
                    latitude = gpsInfo.getLatitude();
                    longitude = gpsInfo.getLongitude();
                    Log.i("하하 gps", String.format("%s%s", latitude, longitude) );
                    if( ++mcnt == 100) break;
                    if( latitude != 0 && longitude != 0  ){
                        // 위경도 정보 확인
                        isLocation = 0;
                    }
                }
            }

            // A coordinate of exactly 0 becomes "0.0" here, the text the checks below and in
            // re_sendSMS_timer treat as no fix.
            BeaconService.this.latitude = String.valueOf(latitude);
            BeaconService.this.longitude = String.valueOf(longitude);

            if (BeaconService.this.latitude.equals("0.0") || BeaconService.this.longitude.equals("0.0")) {
                // Recipients depend on the count stored under the saved ID plus
                // "_PHONE_LIST_COUNT": 1 texts the first guardian, 2 texts both, and any other
                // value texts 119 only while "smsSend" is on (default true). Dashes are stripped,
                // so "12-34" becomes "1234".
                if (Preference.getInstance().getInt(Preference.getInstance().getString("ID")+"_PHONE_LIST_COUNT") == 1){//보호자1
                    String phone = Preference.getInstance().getString(Preference.getInstance().getString("ID")+"_PHONE_LIST_NUMBER_FIRST").replaceAll("-","");
                    sendSMS(phone,getString(R.string.sms_msg),0);
                }else if (Preference.getInstance().getInt(Preference.getInstance().getString("ID")+"_PHONE_LIST_COUNT") == 2){//보호자2
                    String phone_1 = Preference.getInstance().getString(Preference.getInstance().getString("ID")+"_PHONE_LIST_NUMBER_FIRST").replaceAll("-","");
                    String phone_2 = Preference.getInstance().getString(Preference.getInstance().getString("ID")+"_PHONE_LIST_NUMBER_SECOND").replaceAll("-","");

                    sendSMS(phone_1,getString(R.string.sms_msg),0);
                    sendSMS(phone_2,getString(R.string.sms_msg),0);
                }else{
                    if (Preference.getInstance().getBoolean("smsSend", true)) {
                        sendSMS("119",getString(R.string.sms_msg), 0);
                    }
                }
            } else {
                // Reverse geocodes with a Korean locale and takes the first line of the first
                // result. An IOException or an empty result leaves address null, and it is then
                // replaced by a note pointing to the map link.
                Geocoder geocoder = new Geocoder(BeaconService.this, Locale.KOREAN);

                address = null;
                try {
                    List<Address> addresses =  geocoder.getFromLocation(Double.parseDouble(BeaconService.this.latitude), Double.parseDouble(BeaconService.this.longitude), 1);
                    if (addresses != null && !addresses.isEmpty()) {
                        address = addresses.get(0).getAddressLine(0);
                    }

                }
                catch (IOException e) {
                    e.printStackTrace();
                }
                if (address == null)
                    address = "아래 지도를 확인해주세요!!";

                else // Korea 라는 문자열을 remove 해주기
                    address = address.replace("대한민국 ", "");

                // Same choice of recipients as in the no-fix branch, but each message carries the
                // address and map link and is sent in parts.
                if (Preference.getInstance().getInt(Preference.getInstance().getString("ID")+"_PHONE_LIST_COUNT") == 1) {//보호자1
                    String phone = Preference.getInstance().getString(Preference.getInstance().getString("ID")+"_PHONE_LIST_NUMBER_FIRST").replaceAll("-","");
                    Log.e("BeaconService","폰 번호 = "+phone);
                    sendSMS(phone, getString(R.string.sms_msg) + "\n"+getString(R.string.acc_loaction) + ": " + address + "\n URL: http://maps.google.com/?q=" +
                            latitude + "+" + longitude, 1);

                } else if (Preference.getInstance().getInt(Preference.getInstance().getString("ID")+"_PHONE_LIST_COUNT") == 2) {//보호자2
                    String phone_1 = Preference.getInstance().getString(Preference.getInstance().getString("ID")+"_PHONE_LIST_NUMBER_FIRST").replaceAll("-","");
                    String phone_2 = Preference.getInstance().getString(Preference.getInstance().getString("ID")+"_PHONE_LIST_NUMBER_SECOND").replaceAll("-","");

                    sendSMS(phone_1, getString(R.string.sms_msg) + "\n"+getString(R.string.acc_loaction) + ": " + address + "\n URL: http://maps.google.com/?q=" +
                            latitude + "+" + longitude, 1);

                    sendSMS(phone_2, getString(R.string.sms_msg) + "\n"+getString(R.string.acc_loaction) + ": " + address + "\n URL: http://maps.google.com/?q=" +
                            latitude + "+" + longitude, 1);
                } else {
                    if (Preference.getInstance().getBoolean("smsSend", true)) {//119 SMS 수신 ON
                        sendSMS("119", getString(R.string.sms_msg) + "\n"+getString(R.string.acc_loaction) + ": " + address + "\n URL: http://maps.google.com/?q=" +
                                latitude + "+" + longitude, 1);//ON일때만 119 SMS 전송
                    }

                }
            }

            // The resend to 119 is scheduled whenever "smsSend" is on, even when only guardians
            // were texted above.
            if (Preference.getInstance().getBoolean("smsSend", true)) {//119 SMS 수신 ON
                Log.e("BeaconService", "40초 뒤 문자 재전송 !!");
                re_sendSMS_timer.start();
            } else {//119 SMS 수신 OFF
                Log.i("BeaconService","119 OFF");
            }

            // Blocks further manual popups until popup_cancel_flag is set true again, then closes
            // the overlay if one is showing.
            popup_cancel_flag = false;
            removePopupView();
        }
    };

    private Runnable runnable = new Runnable() {

        @Override
        public void run() {
            // With fewer than three normal signals counted by the time this runs, the count starts
            // over; with three or more, SMS blocking ends.
            if (checkNormalState < 3) {
                checkNormalState = 0;
            } else {
                isSendSMS = false;
                // Drops any runs still queued by later normal signals, so they cannot act after
                // isSendSMS is cleared.
                mHandler.removeCallbacks(runnable);
            }

        }
    };

    /**
     * Type 0 sends one plain message with no status intents. Type 1 splits the text with
     * divideMessage and sends the parts with an intent that broadcasts "SMS_SENT". Any other type
     * sends nothing. A NullPointerException from the multipart send is caught and logged.
     */
    public void sendSMS(String smsNumber, String smsText, int type) {

        SmsManager smsManager = SmsManager.getDefault();

        if (type == 0) { // 간단하게 문자만 보내는 경우
            smsManager.sendTextMessage(smsNumber, null, smsText, null, null);

        } else if (type == 1) {
            PendingIntent sentIntent = PendingIntent.getBroadcast(this, 0, new Intent("SMS_SENT"), 0);

            ArrayList<PendingIntent> sentIntentList = new ArrayList<PendingIntent>();
            ArrayList<String> smsTextList = smsManager.divideMessage(smsText);
            sentIntentList.add(sentIntent);
            try {
                smsManager.sendMultipartTextMessage(smsNumber, null, smsTextList, sentIntentList, null);

            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows a full-screen overlay with a countdown, a looping alarm sound and vibration. It then
     * ends either in popupTimer.onFinish, which sends the report, or in SubmitOnClickListener,
     * which cancels it.
     */
    private void showWindowPopup() { // 팝업을 보여주는 메소드
        // new Handler() binds to the calling thread's looper, so this method must be called from a
        // thread that has one.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                popup_cancel_flag = true; // 20초가 지나면 팝업을 다시 띄울 수 있도록 설정
            }
        }, COUNTDOWN_TIME);

        LayoutInflater inflate = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        WindowManager.LayoutParams params;
        // Android O and later require TYPE_APPLICATION_OVERLAY for app overlay windows, and older
        // releases use TYPE_SYSTEM_ALERT. Both branches set the same flags, which keep the screen
        // on and show the popup over the lock screen.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params = new WindowManager.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                    PixelFormat.TRANSLUCENT);
        } else {
            params = new WindowManager.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                    PixelFormat.TRANSLUCENT);
        }
        params.gravity = Gravity.CENTER;

        mView = inflate.inflate(R.layout.activity_popup, null);
        tvPopupTimer = (TextView) mView.findViewById(R.id.textView);
        yes_btn = (Button) mView.findViewById(R.id.yes_btn);
        yes_btn.setOnClickListener(new SubmitOnClickListener());

        mPlayer = new MediaPlayer();
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        // The notification sound is played with alarm usage, so it follows the alarm volume, and
        // it loops until released.
        Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);  // 팝업 알림음 가져옴
        try {
            mPlayer.setDataSource(this, alert);
            //Version Check & AudioAttributes 정의
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                AudioAttributes attrs = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .build();
                mPlayer.setAudioAttributes(attrs);
            }
            else { mPlayer.setAudioStreamType(AudioManager.STREAM_ALARM); }

            mPlayer.setLooping(true); // 알림음 반복
            mPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Reset before the timer starts so the first tick counts down from 15.
        popupCount = 15;
        popupTimer.start(); // 팝업 타이머 시작
        mPlayer.start(); // 알림음 시작
        // Index 0 as the repeat argument loops the whole pattern until vibrator.cancel is called
        // in onFinish or in the click handler.
        vibrator.vibrate(new long[]{100, 1000, 100, 500, 100, 500, 100, 1000}, 0);
        wm.addView(mView, params); // 팝업 창이 보여지도록 함
    }

    /**
     * Pressing yes stops sound and vibration and cancels popupTimer before its onFinish runs, so
     * no SMS is sent and popup_cancel_flag is left unchanged.
     */
    private class SubmitOnClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            popupCount = 15;
            mPlayer.release();
            vibrator.cancel();
            timer_flag = false;
            popupTimer.cancel(); // 타이머를 멈추지 않으면 타이머가 계속 실행되므로 필요함.
            removePopupView();
        }
    }

    /**
     * The null checks and the clearing of wm and mView mean a second call does nothing.
     */
    private void removePopupView() { // 팝업 창을 종료시키는 메소드
        popupCount = 15;
        if (wm != null) {
            if (mView != null) {
                wm.removeView(mView);
                mView = null;
            }
            wm = null;
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Log.e(TAG, "onBind "+intent);
        return mIBinder;
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate!!!!");
        super.onCreate();
        // Must come before the Preference reads below.
        Preference.getInstance().setContext(this);
        saved_MAC = Preference.getInstance().getString("MAC_Address");
        saved_NAME = Preference.getInstance().getString("DEVICE_Name");

        gpsInfo = new GpsInfo(this);

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter(); // 블루투스 어댑터 얻음

        // The parser is added before bind so frames can be parsed from the first scan. Its layout
        // matches the service UUID and type code that didRangeBeaconsInRegion checks.
        mBeaconManager = BeaconManager.getInstanceForApplication(getApplicationContext());
        mBeaconManager.getBeaconParsers().add(new BeaconParser().
                setBeaconLayout("s:0-1=feaa,m:2-2=00,p:3-3:-41,i:4-13,i:14-19")); //비콘 파서 추가
        // Binding leads to onBeaconServiceConnect, where ranging actually starts.
        mBeaconManager.bind(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(TAG, "onStartCommand");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "onDestroy");

        // Shows a status-bar notice, then removes the notifier and unbinds so that no ranging
        // callbacks reach this service after it is destroyed.
        ApplicationClass.getInstance().showIconOnStatusBar( this.getString(R.string.app_name), "비콘 서비스 종료됨");
        mBeaconManager.removeRangeNotifier(this);
        mBeaconManager.unbind(this);

        super.onDestroy();

    }
    @Override
    public boolean onUnbind(Intent intent) {
        Log.e(TAG, "onUnbind "+intent);
        return super.onUnbind(intent);
    }
    @Override
    public void onRebind(Intent intent) {
        Log.e(TAG, "onRebind " + intent);
        super.onRebind(intent);
    }

    @Override
    public void onBeaconServiceConnect() {
        // Ranges only beacons whose first identifier equals this namespace; the null instance and
        // third identifier match any value.
        Identifier myBeaconNamespace = Identifier.parse("0x4ccbda62ab417d37ec62");
        Region region = new Region("all-beacons-region", myBeaconNamespace, null, null);

        try {
            mBeaconManager.startRangingBeaconsInRegion(region);
        } catch (RemoteException e) {e.printStackTrace();}

        mBeaconManager.addRangeNotifier(this);
    }

    @Override
    public void didRangeBeaconsInRegion(final Collection<Beacon> iBeacons, Region region) { //실질적으로 검색되는 곳

        // While Bluetooth is off the cycle is ignored and IS_BEACON_COVERAGE keeps its previous
        // value.
        if(mBluetoothAdapter.isEnabled() == false) return;

        if( iBeacons.size() == 0 ){
            IS_BEACON_COVERAGE = false;
            for (int i = 0; i < ConnectToDevice.listItems.size(); i++) {
                Log.i("ble!", "Scanned MAC Address  :" + ConnectToDevice.listItems.get(i) + ",  Saved Mac = " + saved_MAC);
            }
            return;
        }

            Log.e(TAG, "didRangeBeaconsInRegion " + iBeacons);
            for(Beacon beacon:iBeacons) {
                String address = beacon.getBluetoothAddress();
                String device_name = beacon.getBluetoothName();
                // A missing name or the name "nRF5x" is stored as an empty name.
                if (device_name == null)    device_name = "";
                if (device_name.equals("nRF5x")) device_name = "";

                saved_MAC = Preference.getInstance().getString("MAC_Address");
                saved_NAME = Preference.getInstance().getString("DEVICE_Name");

                // Only frames with this service UUID and type code are handled; any other frame
                // clears the "BeaconService" preference and marks the device as out of coverage.
                if(beacon.getServiceUuid() == 0xfeaa && beacon.getBeaconTypeCode() == 0x00) {
                    String instanceId = beacon.getId2().toHexString();
                    // The identifier text starts with "0x", so code holds that prefix plus the
                    // first four hex digits; for example "0x0000abcdef12" gives "0x0000".
                    String code = instanceId.substring(0,6);
                    Log.i("ble!", "Find MAC Address  :" + address + ",  Saved Mac = " + saved_MAC );
                    Log.i("ble!", "Find Device NAME  :" + device_name + ",  Saved Name = " + saved_NAME );
                    Log.i("ble!", "instance_id  :" + instanceId );

                    // Every new address is added to the shared lists together with its name at the
                    // same index; an address already listed is not added again.
                    boolean is_contain =  ConnectToDevice.listItems.contains(address) ;
                    if(  is_contain == false){
                        ConnectToDevice.listItems.add(address);
                        ConnectToDevice.listNameItems.add(device_name);
                    }

                    if(saved_MAC.equalsIgnoreCase(address) ){ // find and check matching Address
                        IS_BEACON_COVERAGE = true;

                        // Emergency call: dials the number stored under the saved ID plus
                        // "_INS_NUMBER", with dashes removed. Without CALL_PHONE permission it
                        // returns early, leaving call_flag true.
                        if(instanceId.contains("0x2000") && call_flag){ // 긴급 콜
                            Intent intent;  String phone = "tel:";
                            phone += Preference.getInstance().getString(Preference.getInstance().getString("ID")+"_INS_NUMBER").replace("-","");
                            intent = new Intent(Intent.ACTION_CALL, Uri.parse(phone));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            if( ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) !=
                                    PackageManager.PERMISSION_GRANTED)  return;
                            startActivity(intent);
                            call_timer.start();
                            call_flag= false;

                        }else
                            if(instanceId.contains("0x1000") && popup_cancel_flag// 수동 신고
                                    && !isSendSMS) {
                                if(isCancelPopup){
                                    isCancelPopup = false;
                                }
                                boolean smsSend = Preference.getInstance().getBoolean("smsSend", true);
                                if (Preference.getInstance().getInt(Preference.getInstance().getString("ID")+"_PHONE_LIST_COUNT") != 0 || smsSend){//보호자 등록 되었을때, 119 수신 ON일때
                                    checkNormalState = 0;
                                    // Cleared before the activity starts, so the same code in the
                                    // next ranging cycles cannot open it again.
                                    popup_cancel_flag = false;//**********

                                    Intent intent = new Intent(getApplicationContext(), PopupActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    startActivity(intent);
                                } else {
                                    return;
                                }
                            }else
                                if(instanceId.contains("0x3000") && call_119_flag){ // 119 원터치

                                    String phone = "tel:" + getString(R.string.em_number);

                                    if (getLanguageCode().equals("ko") || getLanguageCode().equals("ja")){
                                        phone = "tel:" + getString(R.string.em_number);
                                    }else{
                                        phone = "tel:"+Preference.getInstance().getEmergencyNumber();
                                    }

                                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(phone));
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    if( ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) !=
                                            PackageManager.PERMISSION_GRANTED)  return;
                                    startActivity(intent);
                                    call_119_timer.start();
                                    call_119_flag= false;

                        }else
                            if (code.equals("0x0000")){ // 정상 신호 수신
                                Log.e("비콘신호", "다비아스 normal 상태 - !!!");
                                Log.e(TAG,"checkNormalState = "+checkNormalState+",  isSendSMS = "+isSendSMS);

                                // Each normal frame while blocked posts another run of the
                                // runnable 5 s later; the counting rule is traced at
                                // checkNormalState.
                                if (isSendSMS) {//SMS 차단 중일 때만 ex) 119 자동신고 후 40초 안에...
                                    checkNormalState++;
                                    mHandler.postDelayed(runnable, 5000);
                                } else {//정상신호를 계속 받는 중이며, 문자 전송 중이 아닐때 ex) 등하교 시 정상신호를 받는 중 ...
                                    checkNormalState = 0;
                                }

                                timer_flag = false;
                            }
                    }else{
                        // When the current beacon is not the saved one, coverage is decided by
                        // whether saved_MAC appears among all addresses scanned so far. This
                        // comparison is case-sensitive, unlike the one above.
                        boolean is_Matched = false;
                        for (int i = 0; i < ConnectToDevice.listItems.size(); i++) {
                            String foundMAC = ConnectToDevice.listItems.get(i);
                            Log.i("ble!", "Scanned MAC Address  :" + foundMAC + ",  Saved Mac = " + saved_MAC );
                            if(foundMAC.equals(saved_MAC)){
                                is_Matched = true;
                                IS_BEACON_COVERAGE = true;
                            }
                        }
                        if(is_Matched == false){
                            IS_BEACON_COVERAGE = false;
                        }
                    }
                }else{
                    Preference.getInstance().putBoolean("BeaconService", false);
                    IS_BEACON_COVERAGE = false;
                }
            }

    }

    /**
     * Returns the language code of the current configuration locale, for example "ko".
     */
    private String getLanguageCode() {
        return getApplicationContext().getResources().getConfiguration().locale.getLanguage();
    }

    /**
     * Re-enables the emergency call COUNTDOWN_TIME after a call is placed.
     */
    public CountDownTimer call_timer = new CountDownTimer(COUNTDOWN_TIME, 1000) {

        @Override
        public void onTick(long millisUntilFinished) {
            Log.e(TAG, "call_timer onTick = " + millisUntilFinished);
        }

        @Override
        public void onFinish() {
            call_timer.cancel();
            call_flag = true;
        }
    };

    /**
     * Re-enables the one-touch call COUNTDOWN_TIME after it is placed.
     */
    public CountDownTimer call_119_timer = new CountDownTimer(COUNTDOWN_TIME, 1000) {

        @Override
        public void onTick(long millisUntilFinished) { }

        @Override
        public void onFinish() {
            call_119_timer.cancel();
            call_119_flag = true;

        }
    };
}
