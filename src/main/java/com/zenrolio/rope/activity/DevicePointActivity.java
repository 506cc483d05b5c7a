package com.zenrolio.rope.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zenrolio.rope.R;
import com.zenrolio.rope.ble.BLEService;

/**
 * 안전운전: what the device reports about the driving while this screen is open: the number of
 * warnings (tag "7") and SOS signals (tag "4", "b000" is the normal state), the latest sensor
 * values (tag "3") and the initial position acceleration (tag "5").
 */
public class DevicePointActivity extends BaseActivity {

    private static final String[] SENSOR_NAMES = {"AX", "AY", "AZ", "GR", "GP", "GY", "MX", "MY", "MZ"};

    private TextView tvWarning;
    private TextView tvSos;
    private TextView tvSensor;
    private TextView tvAccel;
    private int warningCount = 0;
    private int sosCount = 0;
    private String lastSos = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_point);

        tvWarning = findViewById(R.id.point_tv_warning);
        tvSos = findViewById(R.id.point_tv_sos);
        tvSensor = findViewById(R.id.point_tv_sensor);
        tvAccel = findViewById(R.id.point_tv_accel);
        tvWarning.setText(String.valueOf(warningCount));
        tvSos.setText(String.valueOf(sosCount));

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(mDataReceiver, new IntentFilter(BLEService.ACTION_DATA_AVAILABLE));
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mDataReceiver);
    }

    /**
     * "Sensor data = a0 01 00 ..." : the values are little-endian shorts from byte 2 on, read as
     * BLEService reads them for the server.
     */
    private String sensorText(String data) {
        String[] b = data.replace("Sensor data = ", "").split(" ");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < SENSOR_NAMES.length && 2 * i + 3 < b.length; i++) {
            if (i > 0) sb.append(i % 3 == 0 ? "\n" : "   ");
            sb.append(SENSOR_NAMES[i]).append(' ')
                    .append(Integer.valueOf(b[2 * i + 3] + b[2 * i + 2], 16).shortValue());
        }
        return sb.toString();
    }

    private final BroadcastReceiver mDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String tag = intent.getStringExtra(BLEService.EXTRA_DATA2);
            String value = intent.getStringExtra(BLEService.EXTRA_DATA1);
            if ("7".equals(tag)) {
                warningCount++;
                tvWarning.setText(String.valueOf(warningCount));
            } else if ("4".equals(tag)) {
                // the device repeats its state, so a signal counts once until it changes
                if (!"b000".equals(value) && !value.equals(lastSos)) {
                    sosCount++;
                    tvSos.setText(String.valueOf(sosCount));
                }
                lastSos = value;
            } else if ("3".equals(tag)) {
                tvSensor.setText(sensorText(value));
            } else if ("5".equals(tag)) {
                tvAccel.setText(value.replace("Responseinitialpositionacceldata = ", ""));
            }
        }
    };
}
