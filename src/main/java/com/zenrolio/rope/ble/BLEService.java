/*
 * Runs as a foreground service that keeps one saved Bluetooth LE device connected, talks to it
 * over a settings characteristic, and reports what it hears to the app and to a web server.
 * connect() opens a GATT link to the stored MAC address. The callback then discovers services,
 * enables notifications and decodes each notification by its first command byte into an
 * ACTION_DATA_AVAILABLE broadcast that carries two extras. A watchdog thread wakes every 4 seconds
 * and, through a self-reposting handler runnable, reconnects while the beacon coverage flag is
 * set; it also forces a disconnect when no notification has arrived for more than 10 seconds. Each
 * connect and disconnect is written to a history endpoint and shown in a status-bar notification.
 * SOS frames open a popup or place a call, gated by static flags and 30-second timers, and sensor
 * frames are buffered and posted in batches of 180.
 */
package com.zenrolio.rope.ble;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zenrolio.rope.ApplicationClass;
import com.zenrolio.rope.BeaconService;
import com.zenrolio.rope.PopupAchaActivity;
import com.zenrolio.rope.PopupBLEActivity;
import com.zenrolio.rope.R;
import com.zenrolio.rope.data.Ble;
import com.zenrolio.rope.data.BleData;
import com.zenrolio.rope.dfu.DfuService;
import com.zenrolio.rope.http.VolleyHelper;
import com.zenrolio.rope.init_page.SplashActivity;
import com.zenrolio.rope.utils.DateUtils;
import com.zenrolio.rope.utils.GpsInfo;
import com.zenrolio.rope.utils.IMLog;
import com.zenrolio.rope.utils.Preference;
import com.google.gson.Gson;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Service for managing connection and data communication with a GATT server hosted on a
 * given Bluetooth LE device.
 */
public class BLEService extends Service {
    // 배터리 데이터
    public final static String BATTERY_DATA = "com.example.bluetooth.le.BATTER_DATA";
    // Bluetooth 연결
    public final static String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    // Bluetooth 연결 해제
    public final static String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    // Bluetooth 서비스 검색
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    // Bluetooth 데이터 수신
    public final static String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    // Bluetooth 데이터 수신시 전달하는 데이터
    public final static String EXTRA_DATA1 = "com.example.bluetooth.le.EXTRA_DATA1";
    /**
     * Receivers read this second extra as a code that says what EXTRA_DATA1 holds. The codes sent
     * here are "8" for the firmware version, "6" for the MAC frame, "3" for sensor data, "4" for
     * SOS frames, "7" for warnings and "11" for the battery level.
     */
    public final static String EXTRA_DATA2 = "com.example.bluetooth.le.EXTRA_DATA2";
    /**
     * Used by the watchdog thread to list the devices the system reports as GATT-connected.
     */
    private BluetoothManager bluetoothManager; //BLE 관리
    /**
     * This is the standard Bluetooth SIG Battery Service. It is looked up after each accepted
     * sensor frame so that the battery level can be read.
     */
    private final static UUID Battery_Service_UUID = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb"); //BLE SERVICE UUID
    /**
     * This is the standard Battery Level characteristic. Its read result arrives in
     * onCharacteristicRead and is broadcast with code "11".
     */
    private final static UUID Battery_Level_UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb"); //BLE SERVICE UUID
    /**
     * The device's settings service. Its characteristic carries both the commands sent by write()
     * and the notifications decoded in onCharacteristicChanged.
     */
    private final static UUID SETTING_SERVICE_UUID = UUID.fromString("00000000-2208-afde-8123-422d696d754c"); //BLE SERVICE UUID
    private final static UUID WRITE_SETTINGS_CHARACTERISTIC_UUID = UUID.fromString("00000001-2208-afde-8123-422d696d754c"); //BLE SERVICE UUID
    /**
     * This is the standard Client Characteristic Configuration descriptor. Writing
     * ENABLE_NOTIFICATION_VALUE to it makes the device start sending notifications.
     */
    private final static UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"); //BLE SERVICE UUID
    private static final String TAG = "BLEService";
    /**
     * Both call flags are static. They are cleared when a call is started, and they return to true
     * when the matching 30-second timer finishes or when two normal frames reset the alarm state.
     * This stops one button press from placing repeated calls.
     */
    private static boolean call_flag = true;
    private static boolean call_119_flag = true;
    /**
     * Set to true only when two consecutive normal "b000" frames reset the alarm state.
     */
    public static boolean timer_flag = false;
    /**
     * True means the next "b010" frame may open the SOS popup. Opening the popup clears it, and
     * the debounce runnable or two normal frames restore it.
     */
    public static boolean popup_cancel_flag = true;
    /**
     * This static handler runs only the normal-frame debounce runnable. Removing the runnable
     * before each post keeps at most one copy pending.
     */
    private static Handler mHandler = new Handler();
    /**
     * Counts "b000" frames that arrive close together after an alarm. Reaching exactly 2 clears
     * the alarm state, and the debounce runnable drops a lone count of 1 back to 0.
     */
    private static int checkNormalCount = 0;
    /**
     * While this is true, a "b010" frame opens no popup and each "b000" frame resets
     * checkNormalCount to 0. The debounce runnable clears it whenever it runs with a count other
     * than 1.
     */
    public static boolean isSentSMS = false;
    public static boolean isCancelPopup = false;
    /**
     * The status notification uses id 0, apart from the foreground notification's id 9. Cancelling
     * the status notification therefore leaves the foreground notification in place.
     */
    private static final int NOTIFICATION_ID = 0;
    public VolleyHelper volley;
    /**
     * A 30-second lockout for the two call timers. SensData_count adds 10 seconds to it for a
     * 40-second cycle.
     */
    private static final int COUNTDOWN_TIME = 30000;
    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Guards connect(), so a call made while a link is up or pending does nothing. The disconnect
     * callback and both disconnect methods clear it.
     */
    public boolean isConnectedOrConnecting = false;
    /**
     * Set by connect() and set back to null by close(). A null value is one of the conditions the
     * reconnect runnable needs before it calls connect() again.
     */
    private BluetoothGatt mBluetoothGatt = null;
    /**
     * Found during service discovery. Until then write() returns false and nothing is sent.
     */
    private BluetoothGattCharacteristic reqCharacteristic; //BLE SERVICE 특성
    /**
     * Throttles sensor frames. A 0xA0 frame is processed only while this is true and then clears
     * it; runnableCheck sets it again after 1 second, and the SensData_count ticks set it too.
     */
    private boolean check = false;
    public Context context = null;
    private String latitude = ""; // 위도
    private String longitude = ""; // 경도
    private String address = null; // 위치
    private int count = 0;
    /**
     * Set when the watchdog forces a disconnect, and cleared when the disconnect callback arrives.
     */
    private boolean isWaitingDisconnected = false;
    /**
     * BLE 연결 상태
     */
    public int mConnectionState = BluetoothProfile.STATE_DISCONNECTED;

    /**
     * 연결확인
     */
    private boolean connectCheck = false;
    /**
     * Becomes true once a disconnect has been logged, so bleHistory(0) and the disconnect popup
     * run once per link. The connected callback and disconnect(runcheck) reset it.
     */
    private boolean disConnectCheck = false;

    /**
     * Notification 채널
     */
    private String channelId = "default_channel_id";

    /**
     * Notification 채널 이름
     */
    private String channelDescription = "Default Channel";
    /**
     * Filled by the first showIconOnStatusBar call. Until then hideIconOnStatusBar has nothing to
     * cancel.
     */
    private NotificationManager mNotificationManager;

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Returns true when the last timestamp in prevMillis is more than 10 seconds old. For example,
     * prevMillis 1000 and a current time of 12001 give a gap of 11001, so it returns true. A
     * prevMillis of 0 means no link has connected yet, and then the result is false.
     */
    private boolean isLongNoDataReceived () {
        long millis = System.currentTimeMillis();
        if (prevMillis > 0 && (millis - prevMillis) > 10000) {
            return true;
        }
        return false;
    }

    /**
     * Compares each connected device with the saved MAC address, ignoring case. An empty list
     * returns false.
     */
    private boolean isConnectedSaved (List<BluetoothDevice> connectionDevices) {
        String macAddr = Preference.getInstance().getString("MAC_Address");
        for (BluetoothDevice d : connectionDevices) {
            if (d.getAddress().equalsIgnoreCase(macAddr)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched here so that the watchdog thread can query connected GATT devices later.
        bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        volley = new VolleyHelper(this);
        //BLE 인터페이스 어답터 제작
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Preference needs this context before connect(), the watchdog or any GATT callback reads
        // stored values.
        Preference.getInstance().setContext(this);
        applicationClass = ApplicationClass.getInstance();
        // Registers this instance with the application class so that other parts of the app can
        // reach it.
        ApplicationClass.setBaseBLEService(this);
        gpsInfo = new GpsInfo(this);
        // Starts open so that the first sensor frame after startup is processed.
        check = true;

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, "default");
        mBuilder.setSmallIcon(R.drawable.ic_stat_notify01_baton);
        mBuilder.setContentTitle(getString(R.string.app_name));
        mBuilder.setContentText(getString(R.string.status_message_3));
        Intent resultIntent = new Intent(BLEService.this, SplashActivity.class);
        // Tapping the foreground notification opens SplashActivity.
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(BLEService.this, 0, resultIntent, 0);
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotifyMgr =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Android 8.0 부터는 채널이 필요함
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This local name hides the channelId field. The foreground notification therefore
            // uses channel "default", while status notifications use the field's
            // "default_channel_id".
            String channelId = "default";
            String channelDescription = "기본 채널";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(channelId, channelDescription, importance);
            mNotifyMgr.createNotificationChannel(mChannel);
        }
        // Promotes the service to the foreground under id 9 so that it keeps running in the
        // background.
        startForeground(SERVICE_NOTIFICATION_ID, mBuilder.build());
        // The flag must be set before start(), otherwise the loop would exit at once. The thread
        // object is a field, so it can be started only once per service instance.
        isCheckThreadAlive = true;
        checkConnectedThread.start();
    }

    private static final int SERVICE_NOTIFICATION_ID = 9;

    /**
     * Created when the service is constructed on the main thread. Runnables posted to it from the
     * watchdog thread or the GATT callbacks therefore run on the main thread.
     */
    private Handler handler = new Handler();

    /**
     * Reopens the sensor throttle so that the next 0xA0 frame is processed.
     */
    private Runnable runnableCheck = new Runnable() {
        public void run() {
            check = true;
        }
    };

    /**
     * Holds the argument of the last connect() call. The connected notification and bleHistory(1)
     * run only when it is true.
     */
    private boolean runcheck_connect = false;
    /**
     * Only set, to 0, in connect(). Popups and disconnect history run only while it is 0.
     */
    private int countCheck = 0;

    GpsInfo gpsInfo = null;
    /**
     * Raw list of BleData records. It grows to 180 entries and is then posted as one batch and
     * emptied.
     */
    ArrayList bleList = new ArrayList();

    /**
     * Reconnect loop. It calls connect(true) once nothing is connected or pending, no GATT object
     * exists, the adapter is on and beacon coverage is set. Otherwise it reposts itself every 4
     * seconds, so once posted it keeps polling until it connects or is removed.
     */
    private Runnable runnableDisConnectCheck = new Runnable() {
        public void run() {
            IMLog.e("==================================runnableDisConnectCheck==================================================");
            IMLog.e("isConnectedOrConnecting = " + isConnectedOrConnecting);
            IMLog.e("mBluetoothGatt = " + mBluetoothGatt);
            IMLog.e("mBluetoothAdapter.isEnabled() = " + mBluetoothAdapter.isEnabled());
            IMLog.e("BeaconService.IS_BEACON_COVERAGE = " + BeaconService.IS_BEACON_COVERAGE);
            IMLog.e("==================================runnableDisConnectCheck==================================================");
            if (!isConnectedOrConnecting && mBluetoothGatt == null && mBluetoothAdapter.isEnabled()
                && BeaconService.IS_BEACON_COVERAGE) {
                connect(true);
            } else {
                // Reposting here is what keeps the loop alive while any one of the conditions
                // fails.
                handler.postDelayed(runnableDisConnectCheck, 4000);
            }
        }
    };

    /**
     * Volatile so that onDestroy, on the main thread, can stop the loop running on the watchdog
     * thread.
     */
    private volatile boolean isCheckThreadAlive;

    /**
     * 4초 간격으로 연결 상태와 데이터 수신 여부를 확인하는 스레드
     */
    Thread checkConnectedThread = new Thread(new Runnable() {
        @Override
        public void run() {
            while (isCheckThreadAlive) {
                try {
                    // The 4-second sleep sets the polling period. An interrupt is only logged, and
                    // the loop goes on.
                    Thread.sleep(4000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                boolean isDfuServiceRunning = isServiceRunningCheck(DfuService.class.getName());
                IMLog.e(TAG, "checkConnectedThread IS_BEACON_COVERAGE:" + BeaconService.IS_BEACON_COVERAGE
                    + ", isConnectedOrConnecting:" + isConnectedOrConnecting
                    + ", connectState:" + mConnectionState
                    + ", isRunningDfuService:" + isDfuServiceRunning
                    + ", isLongNoDataReceived:" + isLongNoDataReceived());

                // While DfuService is running, pending reconnect attempts are cancelled so that
                // this service does not open a link of its own.
                if (isDfuServiceRunning) {
                    handler.removeCallbacks(runnableDisConnectCheck);
                } else {
                    // In coverage but disconnected: any pending copy is removed first, so exactly
                    // one reconnect attempt is queued, 1 second out.
                    if (BeaconService.IS_BEACON_COVERAGE && mConnectionState == BluetoothProfile.STATE_DISCONNECTED) {
                        handler.removeCallbacks(runnableDisConnectCheck);
                        handler.postDelayed(runnableDisConnectCheck, 1000);
                    } else if (BluetoothProfile.STATE_CONNECTED == mConnectionState && isLongNoDataReceived()) {
                        IMLog.e("!!!!!!!!!! maybe STATE_DISCONNECTED =====================");
                        List<BluetoothDevice> connectionDevices = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
                        IMLog.e("!!!!!!!!!! connectionDevices:" + connectionDevices);
                        // Disconnects when the system lists no connected device or still lists the
                        // saved one. If only some other device is connected, nothing happens on
                        // this pass.
                        if (connectionDevices.isEmpty() || isConnectedSaved(connectionDevices)) {
                            IMLog.e("!!!!!!!!!! disconnect:");
                            isWaitingDisconnected = true;
                            // Passing false makes disconnect() show the disconnected notification
                            // and record bleHistory(0). The disconnect callback that follows
                            // closes and reschedules the reconnect.
                            disconnect(false);

                            if (countCheck == 0) {
                                // 단독실행 여부
                                if (Preference.getInstance().getBoolean("start_gubun", false)) {
                                    if (mBluetoothAdapter.isEnabled()) {
                                        boolean acha_check = Preference.getInstance().getBoolean("acha_check", true);

                                        IMLog.e("acha_check = " + acha_check);
                                        IMLog.e("acha_check_gubun = " + Preference.getInstance().getBoolean("acha_check_gubun", false));
                                        // Dfu service가 실행중이 아닌 경우에만 팝업 실행
                                        if (!isServiceRunningCheck(DfuService.class.getName()) && acha_check) {
                                            if (Preference.getInstance().getBoolean("acha_check_gubun", true)) {
                                                Intent intent = new Intent(getApplicationContext(), PopupAchaActivity.class);
                                                // CLEAR_TOP with SINGLE_TOP reuses a popup that is
                                                // already showing instead of stacking a new one.
                                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                                startActivity(intent);
                                            }
                                        }
                                    }
                                } else {
                                    Preference.getInstance().putBoolean("start_gubun", true);
                                }
                            }
                        }
                    }
                }
            }
            IMLog.e(TAG, "checkConnectedThread End");
        }
    });
    /**
     * Set when a link connects and on every notification, so it marks the last sign of life. It
     * stays 0 until the first connection.
     */
    long prevMillis = 0;


    // 신규, 종료시 Service binding
    private final IBinder mBinder = new LocalBinder();

    /**
     * These callbacks arrive on a Bluetooth binder thread rather than the main thread. Reconnect
     * work is moved to the main thread through handler.
     */
    private BluetoothGattCallback mBluetoothGattCallback = new BluetoothGattCallback() {

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
            int status) {
            IMLog.e("onDescriptorWrite = " + descriptor.getUuid() + ", status = " + status);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Service discovery starts first. Its result, onServicesDiscovered, leads to
            // notifications being enabled.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                IMLog.e("====================BluetoothProfile.STATE_CONNECTED========================");
                gatt.discoverServices();

                broadcastUpdate(ACTION_GATT_CONNECTED);
                handler.removeCallbacks(runnableDisConnectCheck);
                mConnectionState = BluetoothProfile.STATE_CONNECTED;
                // Starts the silence timer from the moment of connection, so the watchdog waits 10
                // seconds before treating a link that sends nothing as dead.
                prevMillis = System.currentTimeMillis();
                disConnectCheck = false;
                // The status notification and the history insert run once per link, and only when
                // connect() was called with true.
                if (!connectCheck && runcheck_connect) {
                    hideIconOnStatusBar();
                    showIconOnStatusBar(getString(R.string.app_name), getString(R.string.status_message_1));

                    connectCheck = true;

                    bleHistory(1);
                }
                isConnectedOrConnecting = true;
            } else if (newState == BluetoothProfile.STATE_CONNECTING) {
                IMLog.e("====================BluetoothProfile.STATE_CONNECTING======================");
                // 연결 상태 전달(ACTION_GATT_CONNECTED)
                broadcastUpdate(ACTION_GATT_CONNECTED);

                // A pending reconnect would open a second link, so it is cancelled while this one
                // is being set up.
                handler.removeCallbacks(runnableDisConnectCheck);
                mConnectionState = BluetoothProfile.STATE_CONNECTING;

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                IMLog.e("===================BluetoothProfile.STATE_DISCONNECTED=====================");
                // The awaited disconnect has arrived.
                isWaitingDisconnected = false;
                // 연결 해제됨 전달(ACTION_GATT_DISCONNECTED)
                broadcastUpdate(ACTION_GATT_DISCONNECTED);

                mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
                // Disconnecting and then closing releases the GATT client. close() also sets
                // mBluetoothGatt to null, which the reconnect runnable requires.
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.disconnect();
                }
                close();
                mConnectionState = BluetoothProfile.STATE_DISCONNECTED;

                connectCheck = false;
                handler.removeCallbacks(runnableDisConnectCheck);
                // Schedules a reconnect attempt 5 seconds later. The runnable keeps retrying every
                // 4 seconds after that.
                handler.postDelayed(runnableDisConnectCheck, 5000);

                if (countCheck == 0) {
                    // disConnectCheck makes the history update and the popup run once per link,
                    // even if several disconnect paths fire.
                    if (!disConnectCheck) {
                        disConnectCheck = true;
                        bleHistory(0);

                        // 단독실행 여부
                        if (Preference.getInstance().getBoolean("start_gubun", false)) {
                            hideIconOnStatusBar();
                            showIconOnStatusBar(getString(R.string.app_name), getString(R.string.status_message_2));

                            if (mBluetoothAdapter.isEnabled()) {
                                boolean acha_check = Preference.getInstance().getBoolean("acha_check", true);

                                IMLog.e("acha_check = " + acha_check);
                                IMLog.e("acha_check_gubun = " + Preference.getInstance().getBoolean("acha_check_gubun", false));

                                // Dfu service가 실행중이 아닌 경우에만 팝업 실행
                                if (!isServiceRunningCheck(DfuService.class.getName()) && acha_check) {
                                    if (Preference.getInstance().getBoolean("acha_check_gubun", true)) {
                                        Intent intent = new Intent(getApplicationContext(), PopupAchaActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                        startActivity(intent);
                                    }
                                }
                            }

                        } else {
                            // The first disconnect after install only sets start_gubun. Later
                            // disconnects show the notification and the popup.
                            Preference.getInstance().putBoolean("start_gubun", true);
                        }
                    }
                }
                // Cleared last, so connect() stays blocked until this cleanup has finished.
                isConnectedOrConnecting = false;
            } else if (newState == BluetoothProfile.STATE_DISCONNECTING) {
                IMLog.e("===================BluetoothProfile.STATE_DISCONNECTING=====================");
            } else {
                // Any other state value is only logged.
                IMLog.e("===================BluetoothProfile.STATE_XXX("+newState+"=====================");

            }
        }

        //Service 정보 획득
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // The settings characteristic's CCC descriptor is read first, and onDescriptorRead
            // then enables notifications. If the service or descriptor is missing, nothing is
            // enabled, but the discovery broadcast is still sent.
            BluetoothGattService service = gatt.getService(SETTING_SERVICE_UUID);

            if (service != null) {
                reqCharacteristic = service.getCharacteristic(WRITE_SETTINGS_CHARACTERISTIC_UUID);
                if (reqCharacteristic != null) {

                    BluetoothGattDescriptor descriptor = reqCharacteristic.getDescriptor(CCC);
                    if (descriptor != null) {
                        gatt.readDescriptor(descriptor);
                    }
                }
            }
            broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);

        }

        //Characteristic정보(value)읽기
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            // The first byte is taken as a signed Java byte. For example, 0x64 gives "100", while
            // a byte above 0x7F gives a negative value.
            String batteryLevel = Integer.toString(ByteBuffer.wrap(characteristic.getValue()).get());

            IMLog.v("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<Read data>>>>>>>>>>>>>>>>>>>>>>>>");
            IMLog.v("Battery data = " + byteArrayToHex(characteristic.getValue()));
            IMLog.v("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<Read data>>>>>>>>>>>>>>>>>>>>>>>>");
            // Code "11" marks the value as the battery level. The status argument is not checked.
            broadcastUpdate(ACTION_DATA_AVAILABLE, batteryLevel, "11");
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            //Characteristic정보(value)쓰기
            IMLog.e("===============================onCharacteristicWrite================================== = " + characteristic.getUuid());
        }

        //Characteristic정보(value) 변화 알림
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Any notification, even one with an unknown command, refreshes the silence timer that
            // the watchdog checks.
            prevMillis = System.currentTimeMillis();
            byte[] valByte = characteristic.getValue();
            String value ;
            // The first byte selects the command. Each case then reads only as many following
            // bytes as it needs.
            ByteBuffer wrapper = ByteBuffer.wrap(valByte);	// big-endian by default
            byte command = wrapper.get();  				// 1 byte
            byte state;
            byte state2;
            byte state3;

            switch (command) {
                case 0x01: ////////////////////////////////// FW 버전
                    state = wrapper.get();  			// 2 byte
                    state2 = wrapper.get();  			// 3 byte
                    state3 = wrapper.get();  			// 4 byte
                    // Each version part is a signed byte. For example, the frame 01 02 03 04 gives
                    // "v2.3.4", which is stored as FWver and broadcast with code "8".
                    value = "v" + Integer.toString(state) + "." + Integer.toString(state2) + "." + Integer.toString(state3);
                    Preference.getInstance().putString("FWver", value);
                    IMLog.e("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<FWver flag >>>>>>>>>>>>>>>>>>>>>>>>");
                    IMLog.e("FWver = " + value);
                    IMLog.e("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<FWver flag>>>>>>>>>>>>>>>>>>>>>>>>");
                    // UI 업데이트를 위한 전달 (ACTION_DATA_AVAILABLE, 전달값1, 전달값2)
                    broadcastUpdate(ACTION_DATA_AVAILABLE, value, "8");
                    break;
                case 0x02: //////////////////////////////////// MAC 주소
                    IMLog.e("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<MAC addres>>>>>>>>>>>>>>>>>>>>>>>>");
                    IMLog.e("MAC addres = " + byteArrayToHex(characteristic.getValue()));
                    IMLog.e("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<MAC addres>>>>>>>>>>>>>>>>>>>>>>>>");
                    // The whole frame, command byte included, is sent as space-separated hex.
                    value = "MAC addres = " + byteArrayToHex(characteristic.getValue());
                    // UI 업데이트를 위한 전달 (ACTION_DATA_AVAILABLE, 전달값1, 전달값2)
                    broadcastUpdate(ACTION_DATA_AVAILABLE, value, "6");
                    break;
                case 0x10: //////////////////////////////////// setting mode byte
                    state = wrapper.get();  			// 2 byte

                    IMLog.e("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<Warning flag >>>>>>>>>>>>>>>>>>>>>>>>");
                    IMLog.e("Warning flag = " + Integer.toString(state));
                    IMLog.e("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<Warning flag>>>>>>>>>>>>>>>>>>>>>>>>");
                    // The signed second byte is broadcast as a decimal string under code "9".
                    value = Integer.toString(state);
                    broadcastUpdate(ACTION_DATA_AVAILABLE, value, "9");
                    break;
                case 0x11://////////////////////////////////////// get mode	   byte
                    state = wrapper.get();  			// 2 byte

                    IMLog.e("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<motion sensor on/off>>>>>>>>>>>>>>>>>>>>>>>>");
                    IMLog.e("motion sensor on/off = " + Integer.toString(state));
                    IMLog.e("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<motion sensor on/off>>>>>>>>>>>>>>>>>>>>>>>>");
                    value = Integer.toString(state);
                    // UI 업데이트를 위한 전달 (ACTION_DATA_AVAILABLE, 전달값1, 전달값2)
                    broadcastUpdate(ACTION_DATA_AVAILABLE, value, "1");
                    break;
                case 0x20: ///////////////////////////////////////	 setting sensitivity byte
                    state = wrapper.get();  			// 2 byte

                    IMLog.e("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<Warning flag >>>>>>>>>>>>>>>>>>>>>>>>");
                    IMLog.e("Warning flag = " + Integer.toString(state));
                    IMLog.e("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<Warning flag>>>>>>>>>>>>>>>>>>>>>>>>");
                    value = Integer.toString(state);
                    // UI 업데이트를 위한 전달 (ACTION_DATA_AVAILABLE, 전달값1, 전달값2)
                    broadcastUpdate(ACTION_DATA_AVAILABLE, value, "10");
                    break;
                case 0x21:////////////////////////////////////////// get sensitivity
                    state = wrapper.get();  			// 2 byte

                    IMLog.e("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<motion sensor sensitivity>>>>>>>>>>>>>>>>>>>>>>>>");
                    IMLog.e("motion sensor sensitivity = " + Integer.toString(state));
                    IMLog.e("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<motion sensor sensitivity>>>>>>>>>>>>>>>>>>>>>>>>");
                    value = Integer.toString(state);
                    // Code "2" carries the reply to getSensitivity().
                    broadcastUpdate(ACTION_DATA_AVAILABLE, value, "2");
                    break;
                case 0x31: ///////////////////////////////// Response initial position accel data
                    IMLog.e("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<Responseinitialpositionacceldata>>>>>>>>>>>>>>>>>>>>>>>>");
                    IMLog.e("Responseinitialpositionacceldata = " + byteArrayToHex(characteristic.getValue()));
                    IMLog.e("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<Responseinitialpositionacceldata>>>>>>>>>>>>>>>>>>>>>>>>");
                    value = "Responseinitialpositionacceldata = " + byteArrayToHex(characteristic.getValue());
                    // UI 업데이트를 위한 전달 (ACTION_DATA_AVAILABLE, 전달값1, 전달값2)
                    broadcastUpdate(ACTION_DATA_AVAILABLE, value, "5");
                    break;
                // SOS frames are compared as whole-frame hex with the spaces removed. For example,
                // the bytes B0 10 become "b010", so only two-byte frames can match the cases
                // below.
                case (byte)(0xB0)://SOS flag
                    IMLog.e("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<Sensor data>>>>>>>>>>>>>>>>>>>>>>>>");
                    IMLog.e("SOS flag = " + byteArrayToHex(characteristic.getValue()));
                    IMLog.e("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<Sensor data>>>>>>>>>>>>>>>>>>>>>>>>");
                    value = byteArrayToHex(characteristic.getValue()).replaceAll(" ", "");
                    // UI 업데이트를 위한 전달 (ACTION_DATA_AVAILABLE, 전달값1, 전달값2)
                    broadcastUpdate(ACTION_DATA_AVAILABLE, value, "4");

                    // An SOS frame opens the popup only while popup_cancel_flag is true and
                    // isSentSMS is false.
                    if (value.equals("b010") && popup_cancel_flag && !isSentSMS) {
                        if (isCancelPopup) {
                            isCancelPopup = false;
                        }
                        // The "S" device record is posted before the phone-list check. It is sent
                        // even when no popup follows.
                        deviceData("S");
                        boolean smsSend = Preference.getInstance().getBoolean("smsSend", true);
                        // sos 보호자 저장정보 확인
                        int phoneCount = Preference.getInstance().getInt(Preference.getInstance().getString("ID") + "_PHONE_LIST_COUNT");
                        // With no saved guardian numbers and smsSend false, the method returns
                        // here, leaving the popup flags unchanged.
                        if (phoneCount == 0 && !smsSend) {
                            return;
                        }
                        checkNormalCount = 0;
                        IMLog.d(TAG, "popup_cancel_flag to false by start");
                        // Blocks further popups until the debounce runnable or two normal frames
                        // restore the flag.
                        popup_cancel_flag = false;

                        Intent intent = new Intent(getApplicationContext(), PopupBLEActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                    } else if (value.equals("b020") && call_flag) {
                        // Uses the number stored for the current user ID, with dashes removed.
                        String tel = "tel:" + Preference.getInstance().getString(Preference.getInstance().getString("ID") + "_INS_NUMBER").replace("-","");
                        IMLog.e("tel = " + Preference.getInstance().getString(Preference.getInstance().getString("ID") + "_INS_NUMBER").replace("-", ""));
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(tel));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // Without CALL_PHONE permission it returns before the timer starts, so
                        // call_flag stays true and the next "b020" frame tries again.
                        if (ActivityCompat.checkSelfPermission(BLEService.this,
                                Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                        startActivity(intent);
                        // Starts the 30-second lock. call_timer.onFinish sets call_flag back to
                        // true.
                        call_timer.start();
                        call_flag = false;
                    } else if (value.equals("b030") && call_119_flag) {
                        String tel = "tel:" + getString(R.string.em_number);
                        // R.string.em_number is used only for the "ko" and "ja" languages. Any
                        // other language uses the emergency number stored in Preference.
                        if (!getLanguageCode().equals("ko") && !getLanguageCode().equals("ja")) {
                            tel = "tel:" + Preference.getInstance().getEmergencyNumber();
                        }
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(tel));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        if (ActivityCompat.checkSelfPermission(BLEService.this,
                                Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                        startActivity(intent);
                        call_119_timer.start();
                        call_119_flag = false;
                    } else if (value.equals("b000")) {
                        if (!isSentSMS) {
                            checkNormalCount++;
                            // Removing before posting keeps one pending runnable, so each "b000"
                            // pushes its deadline 5 seconds further out.
                            mHandler.removeCallbacks(runnable);
                            mHandler.postDelayed(runnable, 5000);
                        } else {
                            checkNormalCount = 0;
                        }
                        // Only the exact value 2 triggers the reset. Later frames raise the count
                        // past 2 without repeating it.
                        if (checkNormalCount == 2) {
                            IMLog.d(TAG, "popup_cancel_flag to true by checkNormalCount == 2");
                            popup_cancel_flag = true;
                            timer_flag = true;
                            call_timer.cancel();
                            call_flag = true;
                            call_119_timer.cancel();
                            call_119_flag = true;
                        }
                    }
                    break;
                case (byte)(0xC0)://warning flag
                    IMLog.e("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<Warning flag >>>>>>>>>>>>>>>>>>>>>>>>");
                    IMLog.e("Warning flag = " + byteArrayToHex(characteristic.getValue()));
                    IMLog.e("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<Warning flag>>>>>>>>>>>>>>>>>>>>>>>>");
                    value = byteArrayToHex(characteristic.getValue());
                    // Posts a "W" device record first, then broadcasts the hex frame under code
                    // "7".
                    deviceData("W");
                    broadcastUpdate(ACTION_DATA_AVAILABLE, value, "7");
                    break;
                case (byte)(0xA0)://Sensor data
                    // Frames that arrive while check is false are dropped apart from the
                    // prevMillis update, which limits sensor processing to about one frame per
                    // second.
                    if (check) {
                        IMLog.v("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<Sensor data>>>>>>>>>>>>>>>>>>>>>>>>");
                        value = "Sensor data = " + byteArrayToHex(characteristic.getValue());
                        IMLog.v("Sensor data = " + byteArrayToHex(characteristic.getValue()));

                        IMLog.v("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<Sensor data>>>>>>>>>>>>>>>>>>>>>>>>");
                        // Splits the frame into hex tokens, with token 0 being the command byte.
                        // deviceData and deviceDataArray join them in pairs to rebuild the 16-bit
                        // values.
                        senderData = value.replace("Sensor data = ", "").split(" ");

                        // The record is buffered before the UI broadcast, so the batch includes
                        // every frame the UI sees.
                        deviceDataArray("N");

                        // UI 업데이트를 위한 전달 (ACTION_DATA_AVAILABLE, 전달값1, 전달값2)
                        broadcastUpdate(ACTION_DATA_AVAILABLE, value, "3");
                        // 진단데이터 획득 주기
                        handler.postDelayed(runnableCheck, 1000);
                        check = false;


                        // 배터리 잔량 확인 요청
                        BluetoothGattService Bservice = gatt.getService(Battery_Service_UUID);
                        // Read 요청
                        if (Bservice != null) {
                            // One battery read is requested per accepted sensor frame. Its value
                            // returns through onCharacteristicRead.
                            gatt.readCharacteristic(Bservice.getCharacteristic(Battery_Level_UUID));
                        }
                    }
                // A 0xA0 frame falls through to here, where it simply ends.
                default:
                    break;
            }

        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // 알림 활성화
            if (gatt.setCharacteristicNotification(reqCharacteristic, true)) {
                // Runs after any descriptor read, whatever its status. The only read issued here
                // is the settings CCC, so reqCharacteristic has already been set.
                BluetoothGattDescriptor notifyDescriptor = reqCharacteristic.getDescriptor(CCC);
                notifyDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(notifyDescriptor);
            }
        }

    };

    /**
     * Gives clients bound in the same process direct access to this instance.
     */
    public class LocalBinder extends Binder {
        public BLEService getService() {
            return BLEService.this;
        }
    }

    /**
     * Service 사용 intent를 받았을때
     *
     * @param intent
     * @return
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns the same binder.
        return mBinder;
    }

    /**
     * Service 종료되었을 때
     *
     * @param intent
     * @return
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // After using a given device, you should make sure that BluetoothGatt.close() is called
        // such that resources are cleaned up properly.  In this particular example, close() is
        // invoked when the UI is disconnected from the Service.
        close();
        // Unbinding also closes the GATT link. The base class result is returned, so onRebind is
        // not requested.
        return super.onUnbind(intent);

    }

    /**
     * BLE 사용종료
     */
    public void close() {
        // Safe to call more than once. A second call finds null and returns.
        if (mBluetoothGatt == null) {
            return;
        }
        mBluetoothGatt.close();
        // Setting it to null is what lets the reconnect runnable and connect() open a new link.
        mBluetoothGatt = null;
    }

    // UI 업데이트를 위한 전달
    private void broadcastUpdate(String action, String value1, String value2) {
        // Both extras are strings. EXTRA_DATA2 carries the type code.
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DATA1, value1);
        intent.putExtra(EXTRA_DATA2, value2);
        sendBroadcast(intent);
    }

    // UI 업데이트를 위한 전달
    private void broadcastUpdate(String action) {
        // Only connection-state actions use this overload, without extras.
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        IMLog.e(TAG, "onStartCommand flags:" + flags + ", startId:" + startId);
        // Start handling is left to the base class default.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        IMLog.e(TAG, "onDestroy");
        // The watchdog loop exits after its current sleep, which can take up to 4 seconds.
        isCheckThreadAlive = false;
        // Removes every pending reconnect and throttle runnable so that none runs against a
        // destroyed service.
        handler.removeCallbacksAndMessages(null);
        close();
        super.onDestroy();
    }

    /**
     * BLE 갓 연결을 위한 함수
     */
    public synchronized void connect(boolean runcheck) {
        // 단독실행 연결 확인용
        runcheck_connect = runcheck;

        // runcheck is stored even when a link already exists, so it changes what the next
        // connected callback does.
        if (!isConnectedOrConnecting) {
            // 연결할 맥주소 확인
            String address = Preference.getInstance().getString("MAC_Address");
            // A missing or empty saved MAC address means there is nothing to connect to, so the
            // method returns with the flag cleared.
            if (address == null || address.equalsIgnoreCase("")) {
                IMLog.e("연결할 맥주소가 없습니다.");
                isConnectedOrConnecting = false;
                return;
            }

            // Service 연결
            BluetoothDevice d = mBluetoothAdapter.getRemoteDevice(address);
            // With autoConnect set to false, a direct connection is attempted. The callback drives
            // everything after this.
            mBluetoothGatt = d.connectGatt(this, false, mBluetoothGattCallback);
            if (mBluetoothGatt == null) {
                IMLog.e("mBluetoothGatt 연결실패.");
                isConnectedOrConnecting = false;
                return;
            }
            // State is set to connecting right away, so the watchdog stops scheduling reconnects
            // before the first callback arrives.
            mConnectionState = BluetoothProfile.STATE_CONNECTING;
            check = true;
            isConnectedOrConnecting = true;
            // Resets the gate that allows popups and disconnect history.
            countCheck = 0;
        }
    }

    /**
     * BLE SERVICE 연결 해제
     */
    public synchronized void disconnect(boolean runcheck) {
        // Closes the link itself instead of waiting for the callback. When that callback still
        // arrives, close() finds null and does nothing.
        broadcastUpdate(ACTION_GATT_DISCONNECTED);
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
        close();
        mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
        connectCheck = false;

        handler.removeCallbacks(runnableDisConnectCheck);

        // runcheck true means the disconnect is treated as already logged, with no notification
        // and no history record. With false, both happen.
        disConnectCheck = runcheck;

        if (!disConnectCheck) {
            hideIconOnStatusBar();
            showIconOnStatusBar(getString(R.string.app_name), getString(R.string.status_message_2));
            disConnectCheck = true;
            bleHistory(0);
        }

        // Cleared last, so a reconnect becomes possible only after cleanup.
        isConnectedOrConnecting = false;
    }

    /**
     * BLE SERVICE 연결 해제
     */
    public synchronized void gattDisconnect() {
        // Works like disconnect() but keeps the current disConnectCheck. The notification and the
        // history record appear only if this link's disconnect has not already been logged.
        broadcastUpdate(ACTION_GATT_DISCONNECTED);
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
        close();
        mConnectionState = BluetoothProfile.STATE_DISCONNECTED;

        handler.removeCallbacks(runnableDisConnectCheck);

        connectCheck = false;

        if (!disConnectCheck) {
            hideIconOnStatusBar();
            showIconOnStatusBar(getString(R.string.app_name), getString(R.string.status_message_2));
            disConnectCheck = true;
            bleHistory(0);
        }
        isConnectedOrConnecting = false;
    }

    /**
     * Characteristic data
     *
     * @param a
     * @return
     */
    private String byteArrayToHex(byte[] a) {
        // Each byte becomes two lowercase hex digits and a space. For example, {0xB0, 0x10} gives
        // "b0 10 ", with a trailing space.
        StringBuilder sb = new StringBuilder();
        for (byte b : a)
            sb.append(String.format("%02x ", b & 0xff));
        return sb.toString();
    }

    /**
     * 마지막으로 수신한 센서 데이터 (hex 바이트 문자열)
     */
    private String[] senderData;

    /**
     * Returns false until the characteristic has been discovered or after close(). True only means
     * the write was queued; the reply comes as a notification.
     */
    private boolean write(byte[] data) {
        if (reqCharacteristic != null) {
            reqCharacteristic.setValue(data);
            if (mBluetoothGatt != null) {
                return mBluetoothGatt.writeCharacteristic(reqCharacteristic);
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * fw_ver GET
     */
    public void getFwVer() {
        // A one-byte command. The device's reply comes back as a notification with the same first
        // byte, here 0x01.
        ByteBuffer buffer = ByteBuffer.allocate(1);
        buffer.put((byte) 0x01);
        write(buffer.array());
    }

    /**
     * setting mode byte
     */
    public void setMode(int mode) {
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.put((byte) 0x10);
        // Only the low 8 bits of mode are sent. For example, 300 is sent as 44.
        buffer.put((byte) mode);
        write(buffer.array());
    }

    /**
     * setting sensitivity
     */
    public void setSensitivity(int sensitivity) {
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.put((byte) 0x20);
        // Only the low 8 bits are sent, and the reply arrives under command 0x20.
        buffer.put((byte) sensitivity);
        write(buffer.array());
    }

    /**
     * get mode
     */
    public void getMode() {
        ByteBuffer buffer = ByteBuffer.allocate(1);
        buffer.put((byte) 0x11);
        write(buffer.array());
    }

    /**
     * get sensitivity
     */
    public void getSensitivity() {
        ByteBuffer buffer = ByteBuffer.allocate(1);
        buffer.put((byte) 0x21);
        write(buffer.array());
    }

    /**
     * sos-popup checkNormalCount check
     */
    private Runnable runnable = new Runnable() {
        // Runs 5 seconds after the last "b000". It always reopens popups, and then either drops a
        // lone count of 1 or clears isSentSMS.
        public void run() {
            IMLog.d(TAG, "popup_cancel_flag to true by runnable");
            popup_cancel_flag = true;
            if (checkNormalCount == 1) {
                checkNormalCount = 0;
            } else {
                isSentSMS = false;
                // Clears any pending copy so that the debounce stops.
                mHandler.removeCallbacks(runnable);
            }
        }
    };

    /**
     * Runs for 40 seconds with a tick every 10 seconds, and each tick reopens the sensor throttle.
     * onFinish starts it again, so once started it repeats.
     */
    public CountDownTimer SensData_count = new CountDownTimer(COUNTDOWN_TIME + 10000L, 10000L) {
        @Override
        public void onTick(long millisUntilFinished) {
            check = true;
        }

        @Override
        public void onFinish() {
            SensData_count.start();
        }
    };

    //팝업 해제 시간
    public CountDownTimer call_timer = new CountDownTimer(COUNTDOWN_TIME, 1000L) {
        @Override
        public void onTick(long millisUntilFinished) {
            // Logs the remaining milliseconds each second.
            IMLog.e("call_timer onTick = " + millisUntilFinished);
        }

        @Override
        public void onFinish() {
            // After 30 seconds, a new "b020" frame can place a call again.
            call_timer.cancel();
            call_flag = true;
        }
    };

    //팝업 해제 시간
    public CountDownTimer call_119_timer = new CountDownTimer(COUNTDOWN_TIME, 1000L) {
        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            // After 30 seconds, a new "b030" frame can place a call again.
            call_119_timer.cancel();
            call_119_flag = true;
        }
    };

    private String getLanguageCode() {
        Configuration conf = getApplicationContext().getResources().getConfiguration();
        // Returns the language code of the current configuration, such as "ko", which selects the
        // emergency number.
        return conf.locale.getLanguage();
    }

    private ApplicationClass applicationClass;

    /**
     * 단독실행을 위한 기능함수
     * <p>
     * code 단축을 위해 함수처리
     */
    public void showIconOnStatusBar(String title, String text) {
        // The manager is stored so that hideIconOnStatusBar can cancel the notification later.
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }

        NotificationCompat.Builder builder;
        // Android 8.0 부터는 채널이 필요함
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created once, with high importance and vibration. Android keeps an
            // existing channel's settings, so changes here affect only new installs.
            if (mNotificationManager.getNotificationChannel(channelId) == null) {
                // Android 8.0 부터는 Importance 설정이 가능함
                NotificationChannel channel = new NotificationChannel(channelId, channelDescription, NotificationManager.IMPORTANCE_HIGH);
                channel.enableVibration(true); //진동 활성화
                channel.setShowBadge(false); //Badge 숨김
                channel.setVibrationPattern(new long[]{100, 1000, 100}); //진동 패턴
                mNotificationManager.createNotificationChannel(channel);
            }

            // Tapping opens SplashActivity. FLAG_UPDATE_CURRENT refreshes the extras of the
            // existing PendingIntent with request code NOTIFICATION_ID.
            builder = new NotificationCompat.Builder(this, channelId); Intent notificationIntent = new Intent(BLEService.this, SplashActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent intent = PendingIntent.getActivity(BLEService.this, NOTIFICATION_ID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT); builder.setContentTitle(title) .setSmallIcon(R.drawable.ic_stat_notify01_baton)
                .setContentText(text)
                .setDefaults(Notification.DEFAULT_ALL)
                .setAutoCancel(true)
                .setNumber(0)
                .setContentIntent(intent)
                    .setVibrate(new long[] {100, 1000, 100});
        } else {
            // Before Android 8.0 there are no channels, so high priority is set on the
            // notification itself.
            builder = new NotificationCompat.Builder(this, channelId); Intent notificationIntent = new Intent(BLEService.this, SplashActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent intent = PendingIntent.getActivity(BLEService.this, NOTIFICATION_ID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT); builder.setContentTitle(title) .setSmallIcon(R.drawable.ic_stat_notify01_baton)
                .setContentText(text)
                .setDefaults(Notification.DEFAULT_ALL)
                .setAutoCancel(true)
                .setNumber(0)
                .setContentIntent(intent)
                .setVibrate(new long[] {100, 1000, 100})
                .setPriority(Notification.PRIORITY_HIGH);
        }
        Notification notification = builder.build();
        // Reusing NOTIFICATION_ID replaces the previous status text instead of adding a second
        // notification.
        mNotificationManager.notify(NOTIFICATION_ID, notification);
    }

    public void hideIconOnStatusBar() {
        if (mNotificationManager != null) {
            // Removes only the status notification. The foreground notification, id 9, stays.
            mNotificationManager.cancel(NOTIFICATION_ID);
        }
    }

    /**
     * Posts one record of type data_type, such as "S" or "W", to /api/deviceData/insert. The
     * record holds location, address, timestamp and the last sensor values. If anything in the
     * main path throws, the catch block posts the same record with zero coordinates and blank
     * address fields.
     */
    public void deviceData(final String data_type) {
        try {
            double latitude = 0;
            double longitude = 0;
            // Polls the GPS helper up to 100 times until both coordinates are non-zero. If no fix
            // comes, the last reading, often 0, is sent.
            if (gpsInfo.canGetLocation()) {
                boolean check = true;
                int i = 0;
                while (check) {
                    latitude = gpsInfo.getLatitude();
                    longitude = gpsInfo.getLongitude();

                    i++;

                    if (i == 100) {
                        break;
                    }

                    if (latitude != 0 && longitude != 0) {
                        check = false;
                    }
                }
            }
            BLEService.this.latitude = String.valueOf(latitude);
            BLEService.this.longitude = String.valueOf(longitude);


            // Turns the stored strings back into doubles for the geocoder lookup.
            double LATITUDE = Double.parseDouble(BLEService.this.latitude);
            double LONGITUDE = Double.parseDouble(BLEService.this.longitude);

            // Requests at most one address, using Korean locale text. Its first address line fills
            // all five address fields.
            Geocoder geocoder = new Geocoder(BLEService.this, Locale.KOREAN);
            List<Address> addresses = null;


            // Reset before the lookup, so a failed or empty lookup sends blank address fields.
            address = "";
            try {
                addresses = geocoder.getFromLocation(LATITUDE, LONGITUDE, 1);
                if (addresses != null && !addresses.isEmpty()) {
                    Address location = addresses.get(0);
                    address = location.getAddressLine(0);
                }
            } catch (IOException ie) {
                ie.printStackTrace();
            }
            // The 14-character yyyyMMddHHmmss stamp is sliced into two-digit fields. For example,
            // substring(2,4) gives the year without the century and substring(12,14) the seconds.
            String nowDate = DateUtils.getCurrentDate("yyyyMMddHHmmss");
            /**
             * deviceData web API 연동
             */
            Map<String, String> params = new HashMap<>();
            params.put("MEMBER_ID", "2");
            params.put("USER_ID", Preference.getInstance().getString("USER_ID"));
            params.put("PRODUCT_ID", "1");
            params.put("DEVICE_ID", Preference.getInstance().getString("DEVICE_ID"));
            params.put("DATA_TYPE", data_type);
            params.put("LATITUDE", latitude + "");
            params.put("LONGITUDE", longitude + "");
            params.put("ZIP_CODE", "");
            params.put("MAJOR_ADDRESS", address);
            params.put("MINOR_ADDRESS", address);
            params.put("AREA1", address);
            params.put("AREA2", address);
            params.put("AREA3", address);
            if (senderData != null) {
                // Tokens are joined high byte first, token 1 before token 0, then read as a signed
                // 16-bit value. For example, "12" and "a0" give 0x12A0, which is 4768, while "ff"
                // and "fe" give 0xFFFE, whose shortValue is -2.
                params.put("DATA_INDEX", Integer.toString(Integer.valueOf(senderData[1] + senderData[0], 16).shortValue()));
            }
            params.put("YY", nowDate.substring(2, 4));
            params.put("MM", nowDate.substring(4, 6));
            params.put("DD", nowDate.substring(6, 8));
            params.put("HH", nowDate.substring(8, 10));
            params.put("MI", nowDate.substring(10, 12));
            params.put("SS", nowDate.substring(12, 14));

            if (senderData != null) {
                // The nine sensor values use the same rule on token pairs 2 and 3 up to 18 and 19,
                // so a frame needs at least 20 bytes.
                params.put("AX", Integer.toString(Integer.valueOf(senderData[3] + senderData[2], 16).shortValue()));
            }

            if (senderData != null) {
                params.put("AY", Integer.toString(Integer.valueOf(senderData[5] + senderData[4], 16).shortValue()));
            }

            if (senderData != null) {
                params.put("AZ", Integer.toString(Integer.valueOf(senderData[7] + senderData[6], 16).shortValue()));
            }

            if (senderData != null) {
                params.put("GR", Integer.toString(Integer.valueOf(senderData[9] + senderData[8], 16).shortValue()));
            }

            if (senderData != null) {
                params.put("GP", Integer.toString(Integer.valueOf(senderData[11] + senderData[10], 16).shortValue()));
            }

            if (senderData != null) {
                params.put("GY", Integer.toString(Integer.valueOf(senderData[13] + senderData[12], 16).shortValue()));
            }

            if (senderData != null) {
                params.put("MX", Integer.toString(Integer.valueOf(senderData[15] + senderData[14], 16).shortValue()));
            }

            if (senderData != null) {
                params.put("MY", Integer.toString(Integer.valueOf(senderData[17] + senderData[16], 16).shortValue()));
            }

            if (senderData != null) {
                params.put("MZ", Integer.toString(Integer.valueOf(senderData[19] + senderData[18], 16).shortValue()));
            }

            params.put("IS_APPROVED", "Y");

            // Key "0" is passed through to onSuccess and errorResponse.
            sendRequest("0", "/api/deviceData/insert", params);
        } catch (Exception e) {
            // Fallback for any exception in the main path. The record is still posted, with zero
            // coordinates and blank address fields.
            double latitude = 0;
            double longitude = 0;

            BLEService.this.latitude = String.valueOf(latitude);
            BLEService.this.longitude = String.valueOf(longitude);

            String nowDate = DateUtils.getCurrentDate("yyyyMMddHHmmss");
            /**
             * deviceData web API 연동
             */
            Map<String, String> params = new HashMap<>();
            params.put("MEMBER_ID", "2");
            params.put("USER_ID", Preference.getInstance().getString("USER_ID"));
            params.put("PRODUCT_ID", "1");
            params.put("DEVICE_ID", Preference.getInstance().getString("DEVICE_ID"));
            params.put("DATA_TYPE", data_type);
            params.put("LATITUDE", latitude + "");
            params.put("LONGITUDE", longitude + "");
            params.put("ZIP_CODE", "");
            params.put("MAJOR_ADDRESS", "");
            params.put("MINOR_ADDRESS", "");
            params.put("AREA1", "");
            params.put("AREA2", "");
            params.put("AREA3", "");
            if (senderData != null) {
                params.put("DATA_INDEX", Integer.toString(Integer.valueOf(senderData[1] + senderData[0], 16).shortValue()));
            }
            params.put("YY", nowDate.substring(2, 4));
            params.put("MM", nowDate.substring(4, 6));
            params.put("DD", nowDate.substring(6, 8));
            params.put("HH", nowDate.substring(8, 10));
            params.put("MI", nowDate.substring(10, 12));
            params.put("SS", nowDate.substring(12, 14));

            if (senderData != null) {
                params.put("AX", Integer.toString(Integer.valueOf(senderData[3] + senderData[2], 16).shortValue()));
            }

            if (senderData != null) {
                params.put("AY", Integer.toString(Integer.valueOf(senderData[5] + senderData[4], 16).shortValue()));
            }

            if (senderData != null) {
                params.put("AZ", Integer.toString(Integer.valueOf(senderData[7] + senderData[6], 16).shortValue()));
            }

            if (senderData != null) {
                params.put("GR", Integer.toString(Integer.valueOf(senderData[9] + senderData[8], 16).shortValue()));
            }

            if (senderData != null) {
                params.put("GP", Integer.toString(Integer.valueOf(senderData[11] + senderData[10], 16).shortValue()));
            }

            if (senderData != null) {
                params.put("GY", Integer.toString(Integer.valueOf(senderData[13] + senderData[12], 16).shortValue()));
            }

            if (senderData != null) {
                params.put("MX", Integer.toString(Integer.valueOf(senderData[15] + senderData[14], 16).shortValue()));
            }

            if (senderData != null) {
                params.put("MY", Integer.toString(Integer.valueOf(senderData[17] + senderData[16], 16).shortValue()));
            }

            if (senderData != null) {
                params.put("MZ", Integer.toString(Integer.valueOf(senderData[19] + senderData[18], 16).shortValue()));
            }

            params.put("IS_APPROVED", "Y");

            sendRequest("0", "/api/deviceData/insert", params);
        }
    }

    /**
     * Buffers one BleData record per accepted sensor frame. When a call finds 180 records already
     * buffered, it posts them as one batch to /api/deviceData/insertOrUpdate and empties the list;
     * the frame that triggers the send is not recorded.
     */
    public void deviceDataArray(final String data_type) {
        try {
            // Below 180 records a new one is added. At 180 the else branch sends them.
            if (bleList.size() < 180) {
                double latitude = 0;
                double longitude = 0;
                if (gpsInfo.canGetLocation()) {
                    boolean check = true;
                    int i = 0;
                    while (check) {
                        i++;
                        latitude = gpsInfo.getLatitude();
                        longitude = gpsInfo.getLongitude();

                        if (i == 100) {
                            break;
                        }
                        if (latitude != 0 && longitude != 0) {
                            check = false;
                        }
                    }
                }

                BLEService.this.latitude = String.valueOf(latitude);
                BLEService.this.longitude = String.valueOf(longitude);


                double LATITUDE = Double.parseDouble(BLEService.this.latitude);
                double LONGITUDE = Double.parseDouble(BLEService.this.longitude);

                Geocoder geocoder = new Geocoder(BLEService.this, Locale.KOREAN);
                List<Address> addresses = null;


                // Reset so that a failed lookup stores blank address fields.
                address = "";
                try {
                    addresses = geocoder.getFromLocation(LATITUDE, LONGITUDE, 1);
                    if (addresses != null && !addresses.isEmpty()) {
                        Address location = addresses.get(0);
                        address = location.getAddressLine(0);
                    }
                } catch (IOException ie) {
                    ie.printStackTrace();
                }
                String nowDate = DateUtils.getCurrentDate("yyyyMMddHHmmss");
                /**
                 * deviceData web API 연동
                 */
                BleData bleData = new BleData();
                bleData.setMEMBER_ID("2");
                bleData.setUSER_ID(Preference.getInstance().getString("USER_ID"));
                bleData.setPRODUCT_ID("1");
                bleData.setDEVICE_ID(Preference.getInstance().getString("DEVICE_ID"));
                bleData.setDATA_TYPE(data_type);
                bleData.setLATITUDE(latitude + "");
                bleData.setLONGITUDE(longitude + "");
                bleData.setZIP_CODE("");
                bleData.setMAJOR_ADDRESS(address);
                bleData.setMINOR_ADDRESS(address);
                bleData.setAREA1(address);
                bleData.setAREA2(address);
                bleData.setAREA3(address);
                bleData.setDATA_INDEX(Integer.valueOf(senderData[1] + senderData[0], 16).shortValue());
                bleData.setYY(nowDate.substring(2, 4));
                bleData.setMM(nowDate.substring(4, 6));
                bleData.setDD(nowDate.substring(6, 8));
                bleData.setHH(nowDate.substring(8, 10));
                bleData.setMI(nowDate.substring(10, 12));
                bleData.setSS(nowDate.substring(12, 14));

                if (senderData != null) {
                    bleData.setAX(Integer.valueOf(senderData[3] + senderData[2], 16).shortValue());
                }

                if (senderData != null) {
                    bleData.setAY(Integer.valueOf(senderData[5] + senderData[4], 16).shortValue());
                }

                if (senderData != null) {
                    bleData.setAZ(Integer.valueOf(senderData[7] + senderData[6], 16).shortValue());
                }

                if (senderData != null) {
                    bleData.setGR(Integer.valueOf(senderData[9] + senderData[8], 16).shortValue());
                }

                if (senderData != null) {
                    bleData.setGP(Integer.valueOf(senderData[11] + senderData[10], 16).shortValue());
                }

                if (senderData != null) {
                    bleData.setGY(Integer.valueOf(senderData[13] + senderData[12], 16).shortValue());
                }

                if (senderData != null) {
                    bleData.setMX(Integer.valueOf(senderData[15] + senderData[14], 16).shortValue());
                }

                if (senderData != null) {
                    bleData.setMY(Integer.valueOf(senderData[17] + senderData[16], 16).shortValue());
                }

                if (senderData != null) {
                    bleData.setMZ(Integer.valueOf(senderData[19] + senderData[18], 16).shortValue());
                }

                bleData.setIS_APPROVED("Y");
                // Records stay in memory until the batch reaches 180.
                bleList.add(bleData);
            } else {
                // Gson turns the list into a JSON array wrapped as {DATA_LIST:[...]}. org.json
                // accepts the unquoted key.
                JSONObject batch = new JSONObject("{DATA_LIST:" + new Gson().toJson(bleList) + "}");
                // Emptied as soon as the batch is serialized, so new frames start the next batch
                // while the request is in flight.
                bleList.clear();
                volley.sendJsonObjectRequest("0", VolleyHelper.serverUrl() + "/api/deviceData/insertOrUpdate",
                        batch,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                IMLog.e("result = " + response);
                            }
                        }, new Response.ErrorListener() {

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Errors go to the shared Volley error handler with an empty key.
                                volley.errorResponse("", error);
                            }
                        });
            }
        } catch (Exception e) {
            // On any exception a fallback record with zero coordinates and blank address fields is
            // still buffered.
            IMLog.e("error = " + e.getMessage());
            double latitude = 0;
            double longitude = 0;

            BLEService.this.latitude = String.valueOf(latitude);
            BLEService.this.longitude = String.valueOf(longitude);

            String nowDate = DateUtils.getCurrentDate("yyyyMMddHHmmss");
            /**
             * deviceData web API 연동
             */
            BleData bleData = new BleData();
            bleData.setMEMBER_ID("2");
            bleData.setUSER_ID(Preference.getInstance().getString("USER_ID"));
            bleData.setPRODUCT_ID("1");
            bleData.setDEVICE_ID(Preference.getInstance().getString("DEVICE_ID"));
            bleData.setDATA_TYPE(data_type);
            bleData.setLATITUDE(latitude + "");
            bleData.setLONGITUDE(longitude + "");
            bleData.setZIP_CODE("");
            bleData.setMAJOR_ADDRESS("");
            bleData.setMINOR_ADDRESS("");
            bleData.setAREA1("");
            bleData.setAREA2("");
            bleData.setAREA3("");
            bleData.setDATA_INDEX(Integer.valueOf(senderData[1] + senderData[0], 16).shortValue());
            bleData.setYY(nowDate.substring(2, 4));
            bleData.setMM(nowDate.substring(4, 6));
            bleData.setDD(nowDate.substring(6, 8));
            bleData.setHH(nowDate.substring(8, 10));
            bleData.setMI(nowDate.substring(10, 12));
            bleData.setSS(nowDate.substring(12, 14));

            if (senderData != null) {
                bleData.setAX(Integer.valueOf(senderData[3] + senderData[2], 16).shortValue());
            }

            if (senderData != null) {
                bleData.setAY(Integer.valueOf(senderData[5] + senderData[4], 16).shortValue());
            }

            if (senderData != null) {
                bleData.setAZ(Integer.valueOf(senderData[7] + senderData[6], 16).shortValue());
            }

            if (senderData != null) {
                bleData.setGR(Integer.valueOf(senderData[9] + senderData[8], 16).shortValue());
            }

            if (senderData != null) {
                bleData.setGP(Integer.valueOf(senderData[11] + senderData[10], 16).shortValue());
            }

            if (senderData != null) {
                bleData.setGY(Integer.valueOf(senderData[13] + senderData[12], 16).shortValue());
            }

            if (senderData != null) {
                bleData.setMX(Integer.valueOf(senderData[15] + senderData[14], 16).shortValue());
            }

            if (senderData != null) {
                bleData.setMY(Integer.valueOf(senderData[17] + senderData[16], 16).shortValue());
            }

            if (senderData != null) {
                bleData.setMZ(Integer.valueOf(senderData[19] + senderData[18], 16).shortValue());
            }

            bleData.setIS_APPROVED("Y");
            bleList.add(bleData);
        }
    }

    /**
     * With 1, it posts a new history record whose connect and disconnect times are both now, and
     * it stores the insertId the server returns. With any other value, it updates the stored
     * record's disconnect time. Only fields down to the minute are sent.
     */
    public void bleHistory(int connected) {
        String nowDate = DateUtils.getCurrentDate("yyyyMMddHHmmss");
        try {
            Ble bleData = new Ble();
            List<Ble> bleDataList = new ArrayList<Ble>();
            bleData.setUSER_ID(Preference.getInstance().getString("USER_ID"));
            bleData.setDEVICE_ID(Preference.getInstance().getString("DEVICE_ID"));

            if (connected == 1) {
                bleData.setC_YY(nowDate.substring(2, 4));
                bleData.setC_MM(nowDate.substring(4, 6));
                bleData.setC_DD(nowDate.substring(6, 8));
                bleData.setC_HH(nowDate.substring(8, 10));
                bleData.setC_MI(nowDate.substring(10, 12));

                bleData.setD_YY(nowDate.substring(2, 4));
                bleData.setD_MM(nowDate.substring(4, 6));
                bleData.setD_DD(nowDate.substring(6, 8));
                bleData.setD_HH(nowDate.substring(8, 10));
                bleData.setD_MI(nowDate.substring(10, 12));

                bleData.setIS_APPROVED("Y");
                bleDataList.add(bleData);

                volley.sendJsonObjectRequest("0", VolleyHelper.serverUrl() + "/api/bleHistory/insertOrUpdate",
                        new JSONObject("{DATA_LIST:" + new Gson().toJson(bleDataList) + "}"),
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                IMLog.e("result = " + response);
                                try {
                                    int resCode = response.getInt("resCode");
                                    String resMsg = response.getString("resMsg");
                                    switch (resCode) {
                                        case 0: // 연결 이력 ID 저장
                                            JSONObject items = response.getJSONObject("items");
                                            // The stored insertId is the record that the next
                                            // disconnect update targets.
                                            Preference.getInstance().putString("BLE_HISTORY_ID", items.getString("insertId"));
                                            break;
                                        default:
                                            break;
                                    }
                                } catch (Exception e) {
                                    IMLog.e("error = " + e.getMessage());
                                }
                            }
                        }, new Response.ErrorListener() {

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                volley.errorResponse("0", error);
                            }
                        });
            } else {
                Map<String, String> params = new HashMap<>();
                // Uses whatever ID the latest successful insert stored. An update sent before that
                // response arrives carries the previously stored ID.
                params.put("BLE_HISTORY_ID", Preference.getInstance().getString("BLE_HISTORY_ID"));
                params.put("D_YY", nowDate.substring(2, 4));
                params.put("D_MM", nowDate.substring(4, 6));
                params.put("D_DD", nowDate.substring(6, 8));
                params.put("D_HH", nowDate.substring(8, 10));
                params.put("D_MI", nowDate.substring(10, 12));
                sendRequest("0", "/api/bleHistory/update", params);
            }
        } catch (Exception e) {
            IMLog.e("error = " + e.getMessage());
        }
    }

    /**
     * 요청 성공 응답 처리
     *
     * @param key
     * @param response
     */
    public void onSuccess(String key, String response) {
        // resCode and resMsg are parsed but not acted on. A body that is not JSON is only logged.
        IMLog.e("response = " + response);

        try {
            JSONObject object = new JSONObject(response);
            int resCode = object.getInt("resCode");
            String resMsg = object.getString("resMsg");
        } catch (Exception e) {
            IMLog.e("error = " + e.getMessage());
        }
    }

    /**
     * Prefixes the path with the server URL and sends params as a form request. The key is passed
     * to both the success and error handlers.
     */
    public void sendRequest(final String key, String _url, Map<String, String> params) {
        // 1. 요청 정의
        volley.sendRequest(key, VolleyHelper.serverUrl() + _url, params,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        onSuccess(key, response);
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        volley.errorResponse(key, error);
                    }
                });
    }

    public boolean isServiceRunningCheck() {
        // Checks whether this service's own class appears among the running services.
        return isServiceRunningCheck(BLEService.class.getName());
    }

    /**
     *서비스가 구동되었는지 확인
     *
     * @return
     */
    public boolean isServiceRunningCheck(String className) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            // The class name must match exactly. The first match returns true.
            if (className.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Package-private accessor that returns this instance.
     */
    BLEService getService() {
        return BLEService.this;
    }

}
