/*
 * Shows and changes the device's motion sensor mode and sensitivity through the shared BLEService
 * that ApplicationClass holds. readSettings runs on each resume and on each services-discovered or
 * disconnect broadcast. It enables the controls only while connected and starts a read chain:
 * getMode, then one getSensitivity once the mode answer arrives, guarded by isSensitivityRead.
 * User changes call setMode or setSensitivity, and each set confirmation triggers a fresh read so
 * the screen shows what the device holds. Leaving goes back to MainActivity and sets the
 * left-behind alert preference back on.
 */
package com.zenrolio.rope;

import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrolio.rope.activity.BaseActivity;
import com.zenrolio.rope.ble.BLEService;
import com.zenrolio.rope.utils.IMLog;
import com.zenrolio.rope.utils.Preference;

/**
 * 디바이스 설정: 모션 센서 모드(on/off)와 감도
 *
 * The device answers getMode with tag "1", getSensitivity with "2", setMode with "9" and
 * setSensitivity with "10" (ACTION_DATA_AVAILABLE, value in EXTRA_DATA1). Only one GATT request
 * can be outstanding, so each request is sent after the previous answer has arrived.
 */
public class DeviceSettingActivity extends BaseActivity implements View.OnClickListener {

    // the value goes to the device as one byte
    private static final int SENSITIVITY_MIN = 0;
    /**
     * Upper bound for the plus button. Together with SENSITIVITY_MIN it keeps every value sent
     * within 0..127, so at 127 a further plus press sends nothing.
     */
    private static final int SENSITIVITY_MAX = 127;

    private BLEService bleService;
    private Switch switchMode;
    private TextView tvSensitivity;
    private TextView tvState;
    /**
     * -1 means no sensitivity answer has arrived yet. Both buttons compare against
     * SENSITIVITY_MIN, so neither sends anything until a tag "2" answer has set a real value.
     */
    private int sensitivity = -1;
    /**
     * Set true just before the first getSensitivity of a read chain. Later mode answers, such as
     * the one after a mode set, then refresh only the switch instead of queueing another
     * sensitivity read.
     */
    private boolean isSensitivityRead = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_setting);
        Preference.getInstance().setContext(this);

        bleService = ApplicationClass.getInstance().getBaseBLEService();

        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.device_btn_minus).setOnClickListener(this);
        findViewById(R.id.device_btn_plus).setOnClickListener(this);
        switchMode = findViewById(R.id.device_switch_mode);
        switchMode.setOnClickListener(this);
        tvSensitivity = findViewById(R.id.device_tv_sensitivity);
        tvState = findViewById(R.id.device_tv_state);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so broadcasts update views only while the
        // screen is in front. readSettings runs after registration so the answers it asks for are
        // not missed.
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        readSettings();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mGattUpdateReceiver);
    }

    private boolean isConnected() {
        // Reads the service's connection state field directly. A null service counts as
        // disconnected.
        return bleService != null && bleService.mConnectionState == BluetoothProfile.STATE_CONNECTED;
    }

    private void readSettings() {
        boolean connected = isConnected();
        // The state text is shown only while disconnected, and the switch and both buttons are
        // disabled then, so their clicks cannot reach bleService without a connection.
        tvState.setVisibility(connected ? View.GONE : View.VISIBLE);
        switchMode.setEnabled(connected);
        findViewById(R.id.device_btn_minus).setEnabled(connected);
        findViewById(R.id.device_btn_plus).setEnabled(connected);
        if (connected) {
            // Reset so the mode answer that follows starts the sensitivity read again.
            isSensitivityRead = false;
            bleService.getMode();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                onBackPressed();
                break;
            case R.id.device_switch_mode:
                // The switch has already toggled when the click arrives, so isChecked is the new
                // value. The device confirms with tag "9".
                bleService.setMode(switchMode.isChecked() ? 1 : 0);
                break;
            case R.id.device_btn_minus:
                // Example: at 0, minus sends nothing; at 5, it sends 4. The shown number changes
                // only after the device confirms and the reread answers.
                if (sensitivity > SENSITIVITY_MIN) {
                    bleService.setSensitivity(sensitivity - 1);
                }
                break;
            case R.id.device_btn_plus:
                // The lower check rules out the initial -1. At 126, plus sends 127; at 127, it
                // sends nothing.
                if (sensitivity >= SENSITIVITY_MIN && sensitivity < SENSITIVITY_MAX) {
                    bleService.setSensitivity(sensitivity + 1);
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // TabFragment3 turned the left-behind alert off while this screen is open
        Preference.getInstance().putBoolean("acha_check_gubun", true);

        Intent intent = new Intent(this, MainActivity.class);
        // Passes the flag through so MainActivity's moveTab returns to the settings tab when this
        // screen was opened from there.
        intent.putExtra("fromFragment3", getIntent().getBooleanExtra("fromFragment3", false));
        // CLEAR_TOP with SINGLE_TOP reuses the existing MainActivity, which receives the intent in
        // onNewIntent instead of being recreated.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BLEService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)
                    || BLEService.ACTION_GATT_DISCONNECTED.equals(action)) {
                // A new connection rereads both values; a disconnect disables the controls.
                readSettings();
            } else if (BLEService.ACTION_DATA_AVAILABLE.equals(action)) {
                String tag = intent.getStringExtra(BLEService.EXTRA_DATA2);
                String value = intent.getStringExtra(BLEService.EXTRA_DATA1);
                IMLog.e("device setting tag = " + tag + ", value = " + value);

                if ("1".equals(tag)) { // mode
                    // Any value other than "0" counts as mode on, including a missing value.
                    switchMode.setChecked(!"0".equals(value));
                    if (!isSensitivityRead) {
                        isSensitivityRead = true;
                        bleService.getSensitivity();
                    }
                } else if ("2".equals(tag)) { // sensitivity
                    // Stored so the plus and minus buttons step from the device's current value.
                    sensitivity = Integer.parseInt(value);
                    tvSensitivity.setText(value);
                } else if ("9".equals(tag)) { // mode set
                    Toast.makeText(DeviceSettingActivity.this, getString(R.string.device_setting_saved), Toast.LENGTH_SHORT).show();
                    // Reread so the switch shows the mode the device actually saved.
                    bleService.getMode();
                } else if ("10".equals(tag)) { // sensitivity set
                    Toast.makeText(DeviceSettingActivity.this, getString(R.string.device_setting_saved), Toast.LENGTH_SHORT).show();
                    bleService.getSensitivity();
                }
            }
        }
    };

    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BLEService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BLEService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(BLEService.ACTION_DATA_AVAILABLE);
        return intentFilter;
    }
}
