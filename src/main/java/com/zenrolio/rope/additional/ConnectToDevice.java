/*
 * Lets the user search for, connect to and disconnect from a BLE device, keeping the chosen
 * address and name in Preference under MAC_Address and DEVICE_Name. A background thread only
 * redraws the list every 4 seconds from the shared static address and name lists. Each redraw of
 * the saved device's row reads the service's connection state and starts a connection when it is
 * DISCONNECTED. Search and disconnect show a progress indicator that a delayed runnable on handler
 * dismisses, while GATT broadcasts received between onResume and onPause dismiss it on connect and
 * leave the screen once services are discovered. Confirming a connection also looks the device up
 * on the server and registers it when that lookup cannot be read.
 */
package com.zenrolio.rope.additional;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrolio.rope.ApplicationClass;
import com.zenrolio.rope.BeaconService;
import com.zenrolio.rope.MainActivity;
import com.zenrolio.rope.R;
import com.zenrolio.rope.activity.BaseActivity;
import com.zenrolio.rope.ble.BLEService;
import com.zenrolio.rope.data.Device;
import com.zenrolio.rope.data.User;
import com.zenrolio.rope.dfu.DfuActivity;
import com.zenrolio.rope.utils.IMLog;
import com.zenrolio.rope.utils.Preference;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * State is shared through the fields below; each reClick flag blocks a second search or dialog
 * while one is pending and is cleared when that dialog closes or its timeout fires.
 */
public class ConnectToDevice extends BaseActivity {

    private TextView ptxtConn = null;

    /**
     * Addresses shown in the list; the adapter's row count comes from this list, and getView reads
     * listNameItems at the same position, so every add here needs a matching add there. Being
     * static, the contents outlive the activity and are cleared on each create and search.
     */
    public static ArrayList<String> listItems = new ArrayList<>();
    public static ArrayList<String> listNameItems = new ArrayList<>();
    /**
     * Cleared together with the other two lists on create and on each search.
     */
    public static ArrayList<String> listNameCheck = new ArrayList<>();

    /**
     * Replaced with a new adapter on every onCreate; the search thread and the click handlers all
     * refresh through this reference.
     */
    public static BeaconListAdapter beaconListAdapter;

    private ListView listView;
    private ProgressBar progress_bar;
    private Button btn_find_device;

    /**
     * Null on hardware without Bluetooth, which is why each enable call checks it first.
     */
    private BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    private BeaconSearchThead beaconThread;

    ApplicationClass applicationClass = null;
    private BLEService bleService;
    private User userInfo;
    private Device deviceInfo;

    /**
     * Set while a search is running and cleared only by runnable after its timeout, so the search
     * button ignores presses until then.
     */
    private boolean reClickSearch = false;
    /**
     * Both stop a row click from opening a second connect or disconnect dialog; each is cleared
     * when its dialog is answered, on a GATT broadcast, on pause and on a new search.
     */
    private boolean reClickConnect = false;
    private boolean reClickDisConnect = false;

    /**
     * Passed to BLEService.connect from getView; false after create and after each search, true
     * once the user confirms a connection in the row dialog.
     */
    private boolean check_connect = false;


    @Override
    protected void onStart() {
        super.onStart();

        // Turns Bluetooth on again each time the screen becomes visible, not only on create.
        if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.enable();
        }

        reClickConnect = false;
        reClickDisConnect = false;

        reClickSearch = false;

        // A stored value of 1 skips the automatic search once and is reset to 0, so the next start
        // searches again.
        if (Preference.getInstance().getInt("popupBle") != 1) {
            // Runs the search listener from onCreate, which stops the thread started there and
            // starts a fresh one; reClickSearch was cleared just above so its guard lets this call
            // through.
            btn_find_device.performClick();
        } else {
            Preference.getInstance().putInt("popupBle", 0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so GATT broadcasts are handled only while the
        // screen is in the foreground.
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
    }

    @Override
    protected void onPause() {
        super.onPause();

        unregisterReceiver(mGattUpdateReceiver);

        if (beaconThread != null) {
            // The loop checks this flag only after each 4-second sleep, so the old thread may
            // redraw once more before it ends.
            beaconThread.isPeerCheckThreadAlive = false;
            beaconThread = null;
        }

        dismissProgress();

        reClickConnect = false;
        reClickDisConnect = false;
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_version);
        Preference.getInstance().setContext(this);

        if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.enable();
        }

        applicationClass = ApplicationClass.getInstance();
        userInfo = applicationClass.getUserInfo();
        bleService = applicationClass.getBaseBLEService();

        // Dereferences the service at once, so ApplicationClass must already hold it when this
        // screen opens.
        IMLog.d("connectState:" + bleService.mConnectionState);

        btn_find_device = (Button)findViewById(R.id.btn_find_device);
        ImageButton btn_back = (ImageButton)findViewById(R.id.ic_back);
        progress_bar = (ProgressBar)findViewById(R.id.progress_bar);
        listView = (ListView) findViewById(R.id.lv);

        beaconListAdapter = new BeaconListAdapter();
        listView.setAdapter(beaconListAdapter);

        progress_bar.setVisibility(View.INVISIBLE);

        beaconThread = new BeaconSearchThead();

        // The lists are static and may still hold rows from an earlier visit, so they are emptied
        // before the saved device is added.
        listItems.clear();
        listNameItems.clear();
        listNameCheck.clear();
        String addr = Preference.getInstance().getString("MAC_Address");

        // Show the saved device first
        if (!TextUtils.isEmpty(addr)) {
            listItems.add(addr);

            String name = Preference.getInstance().getString("DEVICE_Name");
            // Added even when null or empty so both lists keep the same length; getView then shows
            // the address label for that row.
            listNameItems.add(name);
        }

        beaconListAdapter.notifyDataSetChanged();

        // The flag must be set before start, or run() would see false and exit immediately.
        beaconThread.isPeerCheckThreadAlive = true;
        beaconThread.start();

        // Removing first keeps only one timeout pending; after 12000 ms runnable hides the
        // progress and clears reClickSearch.
        handler.removeCallbacks(runnable);
        showProgress(getString(R.string.searching));
        handler.postDelayed(runnable, 12000);

        check_connect = false;

        btn_find_device.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores presses until runnable clears the flag, so a search can't restart while
                // one is running.
                if (!reClickSearch) {
                    reClickSearch = true;

                    showProgress(getString(R.string.searching));

                    // Stops and drops the running thread so that exactly one redraw loop is left
                    // after the restart below.
                    if (beaconThread != null) {
                        beaconThread.isPeerCheckThreadAlive = false;
                        beaconThread = null;
                    }

                    listItems.clear();
                    listNameItems.clear();
                    listNameCheck.clear();
                    String addr = Preference.getInstance().getString("MAC_Address");

                    // Show the saved device first
                    if (!TextUtils.isEmpty(addr)) {
                        listItems.add(addr);

                        String name = Preference.getInstance().getString("DEVICE_Name");
                        listNameItems.add(name);
                    }

                    beaconListAdapter.notifyDataSetChanged();

                    // Always true here since the block above nulls the field, so every search gets
                    // a new thread.
                    if (beaconThread == null) {
                        beaconThread = new BeaconSearchThead();
                        beaconThread.isPeerCheckThreadAlive = true;
                        beaconThread.start();
                    }

                    reClickConnect = false;
                    reClickDisConnect = false;

                    check_connect = false;

                    // Restarts the 12000 ms timeout from this press, dropping any pending one.
                    handler.removeCallbacks(runnable);
                    handler.postDelayed(runnable, 12000);
                }
            }
        });

        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Stored before returning to MainActivity; the value is only written here.
        Preference.getInstance().putBoolean("acha_check_gubun", true);

        Intent intent = new Intent(ConnectToDevice.this, MainActivity.class);
        // Forwards the caller's fromFragment3 extra, defaulting to false when it was absent.
        intent.putExtra("fromFragment3", getIntent().getBooleanExtra("fromFragment3", false));
        // With CLEAR_TOP and SINGLE_TOP an existing MainActivity below in the stack is brought
        // back and the screens above it are closed, instead of a new copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        ConnectToDevice.this.finish();

    }

    /**
     * Asks whether to update the device's firmware and opens DfuActivity with fromFragment3 set to
     * true and update set to Y.
     */
    public void goFw() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ConnectToDevice.this);
        builder.setMessage(getString(R.string.ask_connect_to_device_update));
        // Not cancelable and with only a positive button, so the dialog closes only through the
        // update choice.
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.update), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(ConnectToDevice.this, DfuActivity.class);
                intent.putExtra("fromFragment3", true);
                intent.putExtra("update", "Y");
                startActivity(intent);
            }
        });
        builder.show();
    }

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BLEService.ACTION_GATT_CONNECTED.equals(action)) {
                IMLog.e("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<>ACTION_GATT_CONNECTED<>>>>>>>>>>>>>>>>>>>>>>>>>");

                // The connection came up, so the row may be clicked again and the connecting
                // progress is hidden.
                reClickConnect = false;

                dismissProgress();

                // A missing or empty stored name leads to the firmware update prompt.
                if (Preference.getInstance().getString("DEVICE_Name") == null ||
                        Preference.getInstance().getString("DEVICE_Name").equals("")) {

                    goFw();
                }
            } else if (BLEService.ACTION_GATT_DISCONNECTED.equals(action)) {
                IMLog.e("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<>ACTION_GATT_DISCONNECTED<>>>>>>>>>>>>>>>>>>>>>>>>>");

                // Re-enables the disconnect dialog once the service reports the link down.
                reClickDisConnect = false;
            } else if (BLEService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                IMLog.e("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<>ACTION_GATT_SERVICES_DISCOVERED<>>>>>>>>>>>>>>>>>>>>>>>>>");

                // Discovery ends the flow: this leaves the screen and returns to MainActivity the
                // same way the back button does.
                onBackPressed();

            } else if (BLEService.ACTION_DATA_AVAILABLE.equals(action)) {
                String extraData2 = intent.getStringExtra(BLEService.EXTRA_DATA2);

                if (extraData2.equals("11")) {

                }

            }
        }
    };

    /**
     * Lists the four actions the receiver checks, so no other broadcast reaches it.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BLEService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(BLEService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BLEService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(BLEService.ACTION_DATA_AVAILABLE);

        return intentFilter;
    }

    /**
     * Created while the activity is built on the main thread, so posted runnables run there too.
     */
    private Handler handler = new Handler();
    // Ends the search (or disconnect) progress after its timeout
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissProgress();

                    reClickSearch = false;
                }
            });
        }
    };

    /**
     * Posted 1000 ms after getView starts the services; it connects only if BLEService is running
     * by then and otherwise does nothing until a later redraw retries.
     */
    private Runnable runnableConnect = new Runnable() {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isServiceRunningCheck()) {
                        ApplicationClass.getInstance().getBaseBLEService().connect(true);
                    }
                }
            });
        }
    };

    // Refreshes the device list every 4 seconds while alive
    private class BeaconSearchThead extends Thread {

        /**
         * Set by the activity to start and stop the loop; it isn't reset inside run().
         */
        boolean isPeerCheckThreadAlive = false;

        @Override
        public void run() {
            // Each pass asks the main thread to redraw, then sleeps 4000 ms; an interrupt is only
            // printed and the loop continues while the flag holds.
            while (isPeerCheckThreadAlive) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        beaconListAdapter.notifyDataSetChanged();
                    }
                });

                try {
                    Thread.sleep(4000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Registers the selected device on the server with fixed product, member, model and firmware
     * values plus the stored user id and MAC address; onSuccess calls it when the lookup in
     * deviceSelect can't be read.
     */
    public void deviceInput() {
        Calendar cal = Calendar.getInstance();
        // Gives a 14-digit local timestamp, year through seconds with no separators, used as
        // LAST_COMM_TIME.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        String date = dateFormat.format(cal.getTime());

        Map<String, String> param = new HashMap<>();

        param.put("PRODUCT_ID", "1");
        param.put("MEMBER_ID", "2");

        param.put("USER_ID", Preference.getInstance().getString("USER_ID"));

        // Read from Preference, which the connect dialog writes just before deviceSelect can lead
        // here.
        param.put("MAC_ADDR", Preference.getInstance().getString("MAC_Address"));
        param.put("MODEL_NAME", "S-1");
        param.put("SERIAL_NO", "");

        param.put("DEVICE_EUI", "");
        param.put("DEVICE_APP_KEY", "");
        param.put("APP_EUI", "");
        param.put("APP_EUI", "");

        param.put("LAST_COMM_TIME", date);
        param.put("DELIVERY_STATUS", "U");

        param.put("FW_ID", "1");
        param.put("FW_VERSION", "v2.0.6");
        param.put("FW_UPDATE_HISTORY_ID", "U");

        param.put("STATUS", "U");
        param.put("IS_ACCIDENT", "N");
        param.put("IS_APPROVED", "Y");

        // The id "1" is the one onSuccess checks to store insertId as DEVICE_ID.
        sendRequest("1", "/api/device/insert", param);
    }

    /**
     * Looks up the device row for the stored user id and MAC address; the response is handled
     * under id "2" in onSuccess.
     */
    public void deviceSelect() {
        try {
            // Both conditions are joined with and, results are ordered by USER_ID ascending and
            // capped at 10 from offset 0; the values are pasted into the JSON text as they are.
            String queryString = "{\"CONDITION_ARRAY_LIST\":[{\"clause\":\"and\", \"name\":\"USER_ID\", \"operator\":\"=\", \"value\":\""
                    + Preference.getInstance().getString("USER_ID")
                    + "\"},{\"clause\":\"and\", \"name\":\"MAC_ADDR\", \"operator\":\"=\", \"value\":\""
                    + Preference.getInstance().getString("MAC_Address")
                    + "\"}],"
                    + "\"ORDERBY_ARRAY_LIST\":[{\"name\":\"USER_ID\", \"operator\":\"asc\"}],"
                    + "\"LIMIT\":"
                    + "{\"start\":0, \"size\":10}}";

            JSONObject json = new JSONObject(queryString);
            sendJsonObjectRequest("2", "/api/device/findById", json);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Handles server replies by the id passed with each request, reading resCode and resMsg first;
     * a resCode of 0 means success.
     */
    @Override
    public void onSuccess(String requestID, String response) {

        try {
            JSONObject json = new JSONObject(response);

            // getInt and getString throw when a key is missing, which sends every request id to
            // the catch below.
            int resCode = json.getInt("resCode");
            String resMsg = json.getString("resMsg");

            if(requestID.equals("1")) {

                if (resCode == 0) {
                    JSONObject item = json.getJSONObject("item");
                    // Stores the new row id so later code can find the registered device.
                    Preference.getInstance().putString("DEVICE_ID", item.getString("insertId"));

                } else {
                    Toast.makeText(this, resMsg, Toast.LENGTH_SHORT).show();
                }
            } else if(requestID.equals("2")) {
                if (resCode == 0) {
                    // On success the item's fields become a Device shared through ApplicationClass
                    // and DEVICE_ID; a missing field throws and leads to registration in the
                    // catch.
                    JSONObject item = json.getJSONObject("item");

                    deviceInfo = new Device();
                    deviceInfo.setDEVICE_ID(item.getString("DEVICE_ID"));
                    deviceInfo.setPRODUCT_ID(item.getString("PRODUCT_ID"));
                    deviceInfo.setMEMBER_ID(item.getString("MEMBER_ID"));
                    deviceInfo.setUSER_ID(item.getString("USER_ID"));
                    deviceInfo.setMAC_ADDR(item.getString("MAC_ADDR"));
                    deviceInfo.setMODEL_NAME(item.getString("MODEL_NAME"));
                    deviceInfo.setSERIAL_NO(item.getString("SERIAL_NO"));
                    deviceInfo.setDEVICE_EUI(item.getString("DEVICE_EUI"));
                    deviceInfo.setDEVICE_APP_KEY(item.getString("DEVICE_APP_KEY"));
                    deviceInfo.setAPP_EUI(item.getString("APP_EUI"));
                    deviceInfo.setLAST_COMM_TIME(item.getString("LAST_COMM_TIME"));
                    deviceInfo.setDELIVERY_STATUS(item.getString("DELIVERY_STATUS"));

                    deviceInfo.setFW_ID(item.getString("FW_ID"));
                    deviceInfo.setFW_VERSION(item.getString("FW_VERSION"));
                    deviceInfo.setFW_UPDATE_HISTORY_ID(item.getString("FW_UPDATE_HISTORY_ID"));
                    deviceInfo.setSTATUS(item.getString("STATUS"));
                    deviceInfo.setIS_ACCIDENT(item.getString("IS_ACCIDENT"));
                    deviceInfo.setIS_APPROVED(item.getString("IS_APPROVED"));

                    ApplicationClass.getInstance().setDeviceInfo(deviceInfo);

                    Preference.getInstance().putString("DEVICE_ID", deviceInfo.getDEVICE_ID());

                } else {
                    // A non-zero resCode only shows the message; no registration follows.
                    Toast.makeText(this, resMsg, Toast.LENGTH_SHORT).show();
                }
            } else if(requestID.equals("3")) {

            } else {
                IMLog.e("resMsg = " + resMsg);
                Toast.makeText(this, resMsg, Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
            // Only the lookup falls back: if reply "2" is {"resCode":0,"resMsg":"ok"} with no
            // item, getJSONObject throws and deviceInput sends an insert under id "1".
            IMLog.e("error = " + e.getMessage());
            if(requestID.equals("2")) {
                deviceInput();
            }
        }

    }

    /**
     * Binds the static address and name lists to rows and drives both connecting and disconnecting
     * from row clicks.
     */
    public class BeaconListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return listItems.size();
        }

        @Override
        public Object getItem(int position) {
            return listItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            final ViewHolder holder;
            // Reuses a recycled row and its holder when one is passed in, inflating only for new
            // rows.
            if (view == null) {
                holder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                view = inflater.inflate(R.layout.lay_beacon_list, null);
                holder.txtAddr = (TextView) view.findViewById(R.id.mac_addr);
                holder.txtConn = (TextView) view.findViewById(R.id.connect_state);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // A stored name is shown as is; a null or empty name shows the fixed label with the
            // row's address in parentheses.
            if (listNameItems.get(position) != null && !listNameItems.get(position).equals("")) {
                holder.txtAddr.setText(listNameItems.get(position));
            } else {
                holder.txtAddr.setText("ZENROLIO (" + listItems.get(position) + ")");
            }

            // Only the row whose address matches the saved MAC_Address shows a state or triggers a
            // connection.
            if (listItems.get(position).equals(Preference.getInstance().getString("MAC_Address"))) {
                if (applicationClass.getBaseBLEService().mConnectionState == BluetoothProfile.STATE_CONNECTED) {
                    holder.txtConn.setText(getString(R.string.connected));
                } else {
                    holder.txtConn.setText("");
                }
                // The thread redraws every 4 seconds, so this attempt repeats on each redraw while
                // the service reports DISCONNECTED.
                if (applicationClass.getBaseBLEService().mConnectionState == BluetoothProfile.STATE_DISCONNECTED) {

                    // If BLEService isn't running both services are started and runnableConnect
                    // connects after 1000 ms; removing it first keeps a single pending attempt.
                    if (!isServiceRunningCheck()) {
                        startService(new Intent(ConnectToDevice.this, BeaconService.class));
                        startService(new Intent(ConnectToDevice.this, BLEService.class));

                        handler.removeCallbacks(runnableConnect);
                        handler.postDelayed(runnableConnect, 1000);
                    } else {
                        // The service is up, so the connection starts here with check_connect,
                        // which is true after the user has confirmed a row.
                        applicationClass.getBaseBLEService().connect(check_connect);
                    }
                }
            } else {
                holder.txtConn.setText("");
            }

            // Set on every bind so the listener uses this position and holder even when the view
            // is recycled for another row.
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // An empty state text means not connected and offers connect; the connected
                    // text offers disconnect; any other text does nothing.
                    if (holder.txtConn.getText().equals("")) {
                        if (!reClickConnect) {
                            reClickConnect = true;

                            AlertDialog.Builder builder = new AlertDialog.Builder(ConnectToDevice.this);
                            builder.setMessage(getString(R.string.ask_connect_to_device));
                            builder.setPositiveButton(getString(R.string.connect), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // Both branches do the same steps. The "ZENROLIO" label
                                    // appears when the row has no stored name, but the outcome is
                                    // the same either way.
                                    if (holder.txtAddr.getText().toString().contains("ZENROLIO")) {
                                        ptxtConn = holder.txtConn;
                                        showProgress("디바이스 연결중");
                                        // The row is marked connected before the link exists, so
                                        // until the next list refresh a click on it offers
                                        // disconnect even if the connection never comes up.
                                        holder.txtConn.setText(getString(R.string.connected));

                                        // Saving the address makes this row the one getView
                                        // reconnects on later redraws.
                                        Preference.getInstance().putString("MAC_Address", listItems.get(position));
                                        Preference.getInstance().putString("DEVICE_Name", listNameItems.get(position));

                                        // Drops an existing link first so the saved address can be
                                        // connected on its own.
                                        if (applicationClass.getBaseBLEService().mConnectionState == BluetoothProfile.STATE_CONNECTED) {
                                            applicationClass.getBaseBLEService().disconnect(false);
                                        }

                                        // No connect call is made here; getView's branch for the
                                        // saved address issues it on a later redraw once the
                                        // service reports DISCONNECTED.
                                        deviceSelect();

                                        Toast.makeText(ConnectToDevice.this, Preference.getInstance().getString("MAC_Address") + "\n" + getString(R.string.connected_msg), Toast.LENGTH_SHORT).show();

                                        reClickConnect = false;

                                        check_connect = true;
                                    } else {
                                        ptxtConn = holder.txtConn;
                                        showProgress("디바이스 연결중");
                                        holder.txtConn.setText(getString(R.string.connected));

                                        Preference.getInstance().putString("MAC_Address", listItems.get(position));
                                        Preference.getInstance().putString("DEVICE_Name", listNameItems.get(position));

                                        if (applicationClass.getBaseBLEService().mConnectionState == BluetoothProfile.STATE_CONNECTED) {
                                            applicationClass.getBaseBLEService().disconnect(false);
                                        }

                                        deviceSelect();

                                        Toast.makeText(ConnectToDevice.this, Preference.getInstance().getString("MAC_Address") + "\n" + getString(R.string.connected_msg), Toast.LENGTH_SHORT).show();

                                        reClickConnect = false;

                                        check_connect = true;
                                    }

                                }
                            });
                            builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Cancelling frees the guard so the row can be clicked again.
                                    dialog.cancel();

                                    reClickConnect = false;
                                }
                            });
                            builder.show();
                        }
                    } else {
                        // Compared with the localized connected string, the same one getView and
                        // the connect dialog set.
                        if (holder.txtConn.getText().toString().equals(getString(R.string.connected))) {
                            if (!reClickDisConnect) {
                                reClickDisConnect = true;

                                AlertDialog.Builder builder = new AlertDialog.Builder(ConnectToDevice.this);
                                builder.setMessage(getString(R.string.disconnect_to_device));
                                builder.setPositiveButton(getString(R.string.disconnect), new DialogInterface.OnClickListener() {
                                    @Override
                                    @SuppressLint("SetTextI18n")
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Nothing else hides this progress, so runnable does after
                                        // 6000 ms, and it also clears reClickSearch.
                                        showProgress(getString(R.string.device_connect_nul));
                                        handler.postDelayed(runnable, 6000);
                                        // With the saved address empty, getView's saved-address
                                        // branch matches no row with an address, which stops its
                                        // automatic reconnects.
                                        Preference.getInstance().putString("MAC_Address", "");
                                        Preference.getInstance().putString("DEVICE_Name", "");

                                        if (applicationClass.getBaseBLEService().mConnectionState == BluetoothProfile.STATE_CONNECTED) {
                                            applicationClass.getBaseBLEService().disconnect(false);
                                        }

                                        Toast.makeText(ConnectToDevice.this, getString(R.string.disconnected_desc), Toast.LENGTH_SHORT).show();
                                        holder.txtConn.setText("");

                                        reClickDisConnect = false;
                                    }
                                });
                                builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();

                                        reClickDisConnect = false;
                                    }
                                });
                                builder.show();
                            }
                        }
                    }
                }
            });

            return view;
        }
    }

    /**
     * Caches a row's two text views so a recycled view needs no further lookups.
     */
    public class ViewHolder {
        public TextView txtAddr;
        public TextView txtConn;
    }

    /**
     * Returns true when a service with BLEService's class name is in the system's running services
     * list.
     */
    public boolean isServiceRunningCheck() {
        String ps = BLEService.class.getName();
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE puts no cap on how many running services are returned and checked.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (ps.equals(service.service.getClassName())) {
                return true;
            }
        }

        return false;
    }
}
