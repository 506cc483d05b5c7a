/*
 * Drives a firmware update of the paired Bluetooth device from one screen. onCreate reads the
 * stored MAC address and either shows an error alert or asks the server for the latest firmware
 * record (request type "0"). onSuccess stores that record in fw, asks the BLE service for the
 * device's version and arms a 12 second timeout. The GATT receiver compares the device's answer
 * with fw and, through MyHandler, either starts the update or shows a no-update alert.
 * START_DFU_SERVICE copies the bundled zip into the cache, and 200 ms later START_DFU_UPDATE
 * launches DfuService. mDfuProgressListener then drives the progress bar and, on completion, posts
 * an update-history record (request type "1").
 */
package com.zenrolio.rope.dfu;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
// the bus the DFU library (Nordic dfu 1.11.1) takes its actions on: AndroidX's, not the support library's
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrolio.rope.ApplicationClass;
import com.zenrolio.rope.MainActivity;
import com.zenrolio.rope.R;
import com.zenrolio.rope.activity.BaseActivity;
import com.zenrolio.rope.ble.BLEService;
import com.zenrolio.rope.data.FwInfo;
import com.zenrolio.rope.utils.DateUtils;
import com.zenrolio.rope.utils.IMLog;
import com.zenrolio.rope.utils.JsonUtils;
import com.zenrolio.rope.utils.Preference;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Relies on BaseActivity for sendRequest and for the onSuccess callback, which branches on the
 * request type string given to sendRequest.
 */
public class DfuActivity extends BaseActivity {

    //-------------------------------------------------------
    private static final String TAG = "DfuActivity";

    /**
     * mResumed gates the update and no-update dialogs. mCreated gates the error dialog, so that
     * one can also appear from onCreate before onResume. onPause clears both.
     */
    private boolean mResumed,mCreated;
    /**
     * Set when DFU finishes while the activity is paused, so that onResume can reset the
     * completion state later.
     */
    private boolean mDfuCompleted;
    private String mDfuError;
    /**
     * File URI of the cached firmware zip. initUpdateInfo sets it and startFwUpdate reads it, so
     * initUpdateInfo must run first.
     */
    private Uri mFileStreamUri;
    /**
     * Stays null unless initUpdateInfo assigns it. While null, no scope is passed to the
     * initiator.
     */
    private Integer mScope;
    /**
     * isGetFwVer becomes true once the device's version reply arrives, which stops
     * errorAlertRunnable from showing the error dialog. isBackKeyWhenShowAlert records a back
     * press inside the no-update dialog so that its dismiss listener leaves the screen.
     */
    private boolean isGetFwVer = false, isBackKeyWhenShowAlert = false;
    /**
     * Version string reported by the device, kept only to fill in the no-update message.
     */
    private String recvFwVer = "";
    /**
     * Filled from the first item of the server's version reply. Its FW_VERSION is compared with
     * the device's reply and later sent in the history insert.
     */
    private FwInfo fw = new FwInfo();
    /**
     * Taken from the "update" intent extra and defaults to "N". With "Y", the update starts
     * without a confirmation dialog, and onPause forgets the stored device and disconnects it.
     */
    private String updateGubun="N";
    private String Fwver="";
    /**
     * Version of the bundled image raw/v212, the only one this screen can flash, in the form the
     * device reports it.
     */
    private static final String bundledFwVer = "v2.1.2";
    private static final int localFwVer = 206;
    /**
     * Start of the running update, sent with its history record. startFwUpdate sets it; until then
     * it holds the time this screen was made.
     */
    private String fwUpdateStartTime = DateUtils.getDate("yyyyMMddHHmmss");

    private TextView mTextComplete,mTextDesc,mTextError;
    private Button btnErrorOK;
    private Button btnOK;
    private LinearLayout linearLayout_Normal;
    private LinearLayout linearLayout_Error;
    private ImageButton btnBack;
    private ProgressBar mProgressBar;
    /**
     * Non-null while the update dialog is up. showAlertUpdate returns early if it is set, which
     * stops repeated SHOW_UPDATE_ALERT messages from stacking dialogs. Both dialog buttons clear
     * it.
     */
    private AlertDialog.Builder alert;

    // 핸들러 메시지 종류
    private static final int START_DFU_SERVICE = 0;
    /**
     * Message codes handled by handleMessage. Each one is sent through myHandler, usually with a
     * delay.
     */
    private static final int START_DFU_UPDATE = 1;
    private static final int SHOW_UPDATE_ALERT = 2;
    private static final int SHOW_NO_UPDATE_ALERT= 3;
    private static final int SHOW_UPDATE_ALERT2 = 4;
    /**
     * Holds the activity only weakly, so delayed messages (up to 5 s) do not keep a finished
     * activity in memory.
     */
    private MyHandler myHandler = new MyHandler(this);


    //-------------------------------------------------------

    /*
    * file to rawResource copy start (.zip)
    * */
    private void copyRawResource(int resource_id, File file_out){
        // Copies the raw resource in 1 KB chunks. An IOException is logged and shown as a toast,
        // then the method returns normally without telling the caller.
        try {
            InputStream is = getResources().openRawResource(resource_id);
            FileOutputStream fos = new FileOutputStream(file_out);

            byte[] buffer = new byte[1024];
            int count = 0;

            try {
                // read returns -1 at the end of the stream, which ends the loop. Each chunk is
                // written with its real byte count, so the last partial buffer is not padded.
                while ((count = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, count);
                }
            } finally {
                // The finally block closes both streams even when a read or write throws.
                is.close();
                fos.close();
            }
        } catch (IOException e) {
            IMLog.e("error = " + e.getMessage());
            Toast.makeText(DfuActivity.this, e.getMessage(),Toast.LENGTH_SHORT).show();
        }
    }
    /*
    * file to rawResource copy finish
    * */


    @Override
    public void onBackPressed(){
        // Any DFU in progress is aborted first. MainActivity is then restarted on a cleared task,
        // and the fromFragment3 flag it was opened with is passed back (false if it was absent).
        abortFwUpdate();
        startActivity(
                (new Intent(this, MainActivity.class)).putExtra("fromFragment3", getIntent().getBooleanExtra("fromFragment3", false))
                        .addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
    }

    private void abortFwUpdate(){
        // Sends the abort action as a local broadcast on DfuService.BROADCAST_ACTION. The same
        // call is also made after a successful completion, not only on leaving the screen.
        Intent intent = new Intent(DfuService.BROADCAST_ACTION);
        intent.putExtra(DfuService.EXTRA_ACTION, DfuService.ACTION_ABORT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Reached only through START_DFU_UPDATE, which runs 200 ms after initUpdateInfo has set
     * mFileStreamUri and mScope.
     */
    private void startFwUpdate(){
        mTextDesc.setText(getString(R.string.sw_updating_desc));
        fwUpdateStartTime = DateUtils.getDate("yyyyMMddHHmmss");

        final int currentApiVersion = android.os.Build.VERSION.SDK_INT;
        String value = String.valueOf(12);

        try {
            final int major = Integer.parseInt(value);
        } catch (final NumberFormatException e) {
        }

        // Targets the MAC address stored in Preference. The initiator does not keep the bond, does
        // not force DFU, and enables the buttonless service in secure DFU.
        String mac = Preference.getInstance().getString("MAC_Address");
        final DfuServiceInitiator starter = new DfuServiceInitiator(mac)
                .setKeepBond(false)
                .setForceDfu(false)
                .setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);
        // Notifications are turned off, and the on-screen progress views report progress instead.
        starter.setDisableNotification(true);

        // The zip is passed by URI. The second argument is null, so no separate file path is
        // supplied.
        starter.setZip(mFileStreamUri, null);

        if (mScope != null) {
            starter.setScope(mScope);
        }

        // The initiator's notification channel must exist on Android O and later before the
        // service starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            // create the notification channel used by the DFU service
            DfuServiceInitiator.createDfuNotificationChannel(this);

        starter.start(this, DfuService.class);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dfu);

        // Preference needs its context before the "update" extra is handled and before the MAC
        // lookup below.
        Preference.getInstance().setContext(this);

        if(getIntent().getStringExtra("update") !=null)
            updateGubun= getIntent().getStringExtra("update");

        // The listener is registered here and removed in onDestroy rather than in onPause, so DFU
        // events still arrive while the activity is paused. That is why onDfuCompleted checks
        // mResumed.
        DfuServiceListenerHelper.registerProgressListener(this, mDfuProgressListener);

        mCreated=true;

        linearLayout_Normal = findViewById(R.id.linear_Nprmal);
        linearLayout_Error = findViewById(R.id.linear_Error);

        mProgressBar = (ProgressBar) findViewById(R.id.progressbar_file);
        mTextDesc = (TextView) findViewById(R.id.tvDesc);
        mTextComplete = (TextView) findViewById(R.id.tvComplete);
        mTextError = (TextView) findViewById(R.id.tvError);

        btnErrorOK = (Button) findViewById(R.id.btnErrorOK);
        // The error OK button, the completion OK button and the back arrow all go through
        // onBackPressed, so each one aborts DFU and returns to MainActivity.
        btnErrorOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        btnOK = findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mTextDesc.setText( getString(R.string.wait_until_fw_check) + "\n\n"+ getString(R.string.notice_fw_update_desc));
        String mac = Preference.getInstance().getString("MAC_Address");
        // With no stored MAC address there is no device to update, so the error alert is shown and
        // the server is never queried.
        if(mac.equals(""))
            showAlertError();
        else
            getFwVersion();
    }

    @Override
    protected void onResume() {
        super.onResume();

        //-------------------- receiver 등록은 여기서 한다 ----------------------------
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());

        mResumed = true;
        // Either flag makes the reset happen. It cancels the notification and clears the saved
        // completion state.
        if (mDfuCompleted || mDfuError != null) {
            final NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.cancel(DfuService.NOTIFICATION_ID);
            mDfuCompleted = false;
            mDfuError = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        //------------------ receiver 등록을 해지하는 명령 ---------------------------------
        unregisterReceiver(mGattUpdateReceiver);

        mResumed = false;
        // Clearing mCreated as well stops a pending showAlertError from showing a dialog after the
        // activity has been paused.
        mCreated=false;

        // In direct-update mode, leaving the screen forgets the stored address and device name. If
        // the BLE service is connected, it is disconnected with false as the argument.
        if(updateGubun.equals("Y")){
            Preference.getInstance().putString("MAC_Address", "");
            Preference.getInstance().putString("DEVICE_Name","");
            if(ApplicationClass.getInstance().getBaseBLEService().mConnectionState == BluetoothProfile.STATE_CONNECTED)
                ApplicationClass.getInstance().getBaseBLEService().disconnect(false);
        }
        // Cancels the 12 s version timeout. Messages already queued in myHandler are kept, and the
        // alert methods drop them through the mResumed check instead.
        myHandler.removeCallbacks(errorAlertRunnable);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DfuServiceListenerHelper.unregisterProgressListener(this, mDfuProgressListener);
    }

    /**
     * Showing the completion views also posts the update-history record for the firmware in fw.
     */
    private void showCompleteUI(){
        mTextComplete.setVisibility(View.VISIBLE);
        btnOK.setVisibility(View.VISIBLE);

        getFwVersionInsert();
    }

    private void showProgressUI(){
        mTextDesc.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressUI(){
        mTextDesc.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * Swaps the normal layout for the error layout. Its OK button then leads back through
     * onBackPressed.
     */
    private void showErrorUI(){
        linearLayout_Normal.setVisibility(View.GONE);
        linearLayout_Error.setVisibility(View.VISIBLE);
    }

    private void showAlertUpdate(){
        // A dialog is never created while the activity is paused. The message is simply dropped.
        if(!mResumed) //onPause 상태에서는 dialog 처리 실행안함
            return;

        if (alert != null){
            return;
        }
        alert = new AlertDialog.Builder(this);
        alert.setTitle(getString(R.string.noti_update_msg));
        String fw = this.fw.getFW_VERSION();//버전 가져오기
        alert.setMessage( String.format(Locale.getDefault(), getString(R.string.exist_new_fw_ver), fw));
        alert.setPositiveButton(getString(R.string.update), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alert = null;

                // Both dialog buttons clear alert before acting, so a later SHOW_UPDATE_ALERT can
                // build a new dialog.
                myHandler.sendEmptyMessage(START_DFU_SERVICE);
            }
        });
        alert.setNegativeButton(getString(R.string.later), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alert = null;

                onBackPressed();
            }
        });

        alert.show();


    }
    /**
     * Like showAlertUpdate but with only an update button and no check on the alert field, so
     * repeated calls can stack dialogs.
     */
    private void showAlertUpdate2(){
        if(!mResumed) //onPause 상태에서는 dialog 처리 실행안함
            return;

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getString(R.string.noti_update_msg));
        String fw = this.fw.getFW_VERSION();
        alert.setMessage( String.format(Locale.getDefault(), getString(R.string.exist_new_fw_ver), fw));
        alert.setPositiveButton(getString(R.string.update), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                myHandler.sendEmptyMessage(START_DFU_SERVICE);
            }
        });
        alert.show();
    }

    private void showAlertNoUpdate(){
        if(!mResumed) //onPause 상태에서는 dialog 처리 실행안함
            return;

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getString(R.string.noti_update_msg));
        alert.setMessage( String.format(Locale.getDefault(), getString(R.string.no_fw_ver), recvFwVer));
        alert.setPositiveButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                onBackPressed();
            }
        });
        // The key listener returns false, so the dialog still handles the back key and closes
        // itself. The flag only tells the dismiss listener to leave the screen as well.
        alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if(KeyEvent.KEYCODE_BACK == keyCode)
                    isBackKeyWhenShowAlert = true;
                return false;
            }
        });
        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                Log.i(TAG, "onDismiss");
                // A dismissal without a back press, such as a touch outside the dialog, leaves the
                // activity open.
                if(isBackKeyWhenShowAlert){
                    onBackPressed();
                }

            }
        });
        alert.show();
    }

    private void showAlertError(){
        // Checks mCreated instead of mResumed, because this dialog can be shown straight from
        // onCreate when no MAC address is stored.
        if(!mCreated)
            return;

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getString(R.string.noti_update_msg));
        alert.setMessage( getString(R.string.retry_after_check));
        alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                onBackPressed();
            }
        });
        // Every way of closing the dialog ends in onBackPressed, once: the OK button's click also
        // dismisses it, and the screen is finishing by then.
        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (!isFinishing())
                    onBackPressed();
            }
        });
        alert.show();
    }

    private void initUpdateInfo(){
        // A DFU service that is still running is stopped before a new update is set up.
        if(isDfuServiceRunning())
            stopService(new Intent(DfuActivity.this, DfuService.class));

        mProgressBar.setVisibility(View.VISIBLE);

        // The bundled zip is copied into the cache only when that file is missing. An existing
        // file is reused without checking its contents.
        File file = new File(getCacheDir()+"/" + "v212" +  ".zip");
        if (!file.exists()) {
            copyRawResource(R.raw.v212, file);
        }
        String filename =  file.getAbsolutePath();
        mFileStreamUri = Uri.fromFile(file);

        final String deviceAddress = Preference.getInstance().getString("MAC_Address");;
        // getFileExtensionFromUrl("v212.zip") returns "zip", which matches "(?i)ZIP" because the
        // check ignores case. Since the name is a constant, mScope is always set here.
        final String filenameAndExtension =  MimeTypeMap.getFileExtensionFromUrl("v212.zip");

        if (filenameAndExtension.matches("(?i)ZIP")) {
            // application-only scope
            mScope = DfuServiceInitiator.SCOPE_APPLICATION;
        }
    }

    private void showToast(final String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns true if DFU Service is running
     *
     * @return true if service is running
     */
    private boolean isDfuServiceRunning() {
        // getRunningServices is called with Integer.MAX_VALUE as its limit, and the entries are
        // matched against DfuService by class name.
        final ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (final ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (DfuService.class.getName().equals(service.service.getClassName()))
                return true;
        }
        return false;
    }

    /**
     * The connect, start and enable-DFU stages only make the bar indeterminate and set the
     * updating text. onProgressChanged switches it to determinate and shows the percent.
     * Validation and disconnect make it indeterminate again.
     */
    private final DfuProgressListener mDfuProgressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onDeviceConnecting(String deviceAddress) {
            mProgressBar.setIndeterminate(true);
            mTextDesc.setText(getString(R.string.sw_updating_desc));
        }

        @Override
        public void onDfuProcessStarting(String deviceAddress) {
            mProgressBar.setIndeterminate(true);
            mTextDesc.setText(getString(R.string.sw_updating_desc));
        }

        @Override
        public void onEnablingDfuMode(String deviceAddress) {
            mProgressBar.setIndeterminate(true);
            mTextDesc.setText(getString(R.string.sw_updating_desc));
        }

        @Override
        public void onProgressChanged(String deviceAddress, int percent,
                                      float speed, float avgSpeed, int currentPart, int partsTotal) {
            mProgressBar.setIndeterminate(false);
            mProgressBar.setProgress(percent);
        }

        @Override
        public void onFirmwareValidating(String deviceAddress) {
            mProgressBar.setIndeterminate(true);
        }

        @Override
        public void onDeviceDisconnecting(String deviceAddress) {
            mProgressBar.setIndeterminate(true);
        }

        @Override
        public void onDfuCompleted(String deviceAddress) {
            mTextDesc.setText(getString(R.string.finish_update));
            // When the activity is visible, the DFU notification is cancelled after 200 ms. Otherwise
            // mDfuCompleted records the completion so onResume can handle it.
            if (mResumed) {
                // cancel the notification after a short delay
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        final NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                        nm.cancel(DfuService.NOTIFICATION_ID);
                    }
                }, 200);
            } else {
                // Save that the DFU process has finished
                mDfuCompleted = true;
            }

            // An abort broadcast is sent even after success, before the UI switches to the
            // completion views.
            abortFwUpdate();

            // The completion views are changed inside runOnUiThread.
            DfuActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideProgressUI();
                    showCompleteUI();
                }
            });
        }

        @Override
        public void onDfuAborted(String deviceAddress) {
            // cancel the notification after a short delay
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    final NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    nm.cancel(DfuService.NOTIFICATION_ID);
                }
            }, 200);
        }

        @Override
        public void onError(String deviceAddress, int error, int errorType, final String message) {
            // All error codes and messages are ignored, and the same error layout is shown for
            // every failure.
            showErrorUI();
        }
    };
    //---------------------------------------------------------
    // 펌웨어 버전 응답이 없으면 에러 팝업 표시
    private Runnable errorAlertRunnable = new Runnable() {
        @Override
        public void run() {
            if(!isGetFwVer)
                showAlertError();
        }
    };

    /**
     * START_DFU_SERVICE prepares the file and scope first and then schedules START_DFU_UPDATE 200
     * ms later. This way startFwUpdate always sees mFileStreamUri already set.
     */
    private void handleMessage(Message message) {
        int nStatus = message.what;
        switch (nStatus) {
            case START_DFU_SERVICE:
                initUpdateInfo();
                myHandler.sendEmptyMessageDelayed(START_DFU_UPDATE, 200);
                break;
            case START_DFU_UPDATE:
                startFwUpdate();

                break;
            case SHOW_UPDATE_ALERT:
                showAlertUpdate();
                break;
            case SHOW_UPDATE_ALERT2:
                showAlertUpdate2();
                break;
            case SHOW_NO_UPDATE_ALERT:
                showAlertNoUpdate();
                break;
            default:
                break;
        }
    }

    private static class MyHandler extends Handler {
        private final WeakReference<DfuActivity> mActivity;

        public MyHandler(DfuActivity activity) {
            mActivity = new WeakReference<DfuActivity>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            // If the activity has already been garbage-collected, the message is dropped.
            DfuActivity activity = mActivity.get();
            if (activity != null) {
                activity.handleMessage(message);
            }
        }
    }


    // -------------------------------------------------------- receiver 관련 명령------------------
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // A connect event resets the application-wide check_count to 0.
            if (BLEService.ACTION_GATT_CONNECTED.equals(action)) {

                IMLog.e("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<>ACTION_GATT_CONNECTED<>>>>>>>>>>>>>>>>>>>>>>>>>");

                ApplicationClass.getInstance().check_count = 0;

            } else if (BLEService.ACTION_GATT_DISCONNECTED.equals(action)) {

                IMLog.e("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<>ACTION_GATT_DISCONNECTED<>>>>>>>>>>>>>>>>>>>>>>>>>");

                // A disconnect raises check_count only from 0 to 1, so repeated disconnects
                // without a reconnect never push it past 1.
                if(ApplicationClass.getInstance().check_count == 0)
                    ApplicationClass.getInstance().check_count++;

            } else if (BLEService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {

                IMLog.e("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<>ACTION_GATT_SERVICES_DISCOVERED<>>>>>>>>>>>>>>>>>>>>>>>>>");
            } else if (BLEService.ACTION_DATA_AVAILABLE.equals(action)) {

                IMLog.e("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<>ACTION_DATA_AVAILABLE<>>>>>>>>>>>>>>>>>>>>>>>>>");

                final String strTag = intent.getStringExtra(BLEService.EXTRA_DATA2);
                // Only data tagged "8" is treated as the firmware version reply. Other tags are
                // ignored, and the 12 s timeout keeps running.
                if (strTag.equals("8")) {
                    isGetFwVer = true;
                    myHandler.removeCallbacks(errorAlertRunnable);

                    // A device whose version differs from the server's takes the update path only
                    // while it is older than the bundled image, so a device at or above it is
                    // neither downgraded nor flashed again. Every branch waits 5000 ms before acting.
                    String deviceFwVer = intent.getStringExtra(BLEService.EXTRA_DATA1);
                    if (!deviceFwVer.equals(fw.getFW_VERSION()) && fwNumber(deviceFwVer) < fwNumber(bundledFwVer)) {
                        if(updateGubun.equals("Y"))
                            myHandler.sendEmptyMessageDelayed(START_DFU_SERVICE, 5000);
                        else
                            myHandler.sendEmptyMessageDelayed(SHOW_UPDATE_ALERT, 5000);
                    }else {
                        recvFwVer = deviceFwVer;

                        myHandler.sendEmptyMessageDelayed(SHOW_NO_UPDATE_ALERT, 5000);
                    }
                }
            }
        }
    };

    /**
     * Lists the four GATT actions that the receiver checks by exact string.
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
     * A version as the device reports it ("v2.1.2") as one number in the same order.
     */
    private static int fwNumber(String ver) {
        String[] part = ver.substring(1).split("\\.");
        return (Integer.parseInt(part[0]) * 256 + Integer.parseInt(part[1])) * 256 + Integer.parseInt(part[2]);
    }

    private void getFwVersion() {
        String reqURL = "/api/fw/getLastFwVersion";//reqType=0
        Map<String, String> reqMap = new HashMap<>();

        // Sends no parameters. The reply comes back to onSuccess as reqType "0".
        sendRequest("0", reqURL, reqMap);
    }

    private void getFwVersionInsert() {
        String reqURL = "/api/fwUpdateHistory/insert";//reqType=1
        Map<String, String> reqMap = new HashMap<>();

        reqMap.put("DEVICE_ID", Preference.getInstance().getString("DEVICE_ID"));
        reqMap.put("FW_ID", fw.getFW_ID());
        reqMap.put("FW_VERSION", fw.getFW_VERSION());
        reqMap.put("FW_UPDATE_STATUS", "R");
        // The start time is the one startFwUpdate took, the end time is now, after completion. The
        // status sent is "R".
        reqMap.put("FW_UPDATE_START_TIME", fwUpdateStartTime);
        reqMap.put("FW_UPDATE_END_TIME", DateUtils.getDate("yyyyMMddHHmmss")); //현재일시(yyyyMMddHHmmss)

        sendRequest("1", reqURL, reqMap);
    }

    @Override
    public void onSuccess(String reqType, String jsonStr) {
        try {
            // Every reply needs resCode and resMsg. If either is missing, an exception is thrown
            // and the catch block shows it as a toast.
            JSONObject jsonObj = new JSONObject(jsonStr);
            int resCode = jsonObj.getInt("resCode");
            String resMsg = jsonObj.getString("resMsg");


            if (reqType.equals("0")) {
                if (resCode == 0) {

                    JSONArray items = jsonObj.getJSONArray("items");
                    // Only the first item is used. An empty items array throws and ends up in the
                    // catch block.
                    JSONObject item = items.getJSONObject(0);

                    //펌웨어 버전관리 정보 설정
                    this.fw.setFW_ID(JsonUtils.getString(item, "FW_ID"));
                    this.fw.setFW_NAME(JsonUtils.getString(item, "FW_NAME"));
                    this.fw.setFW_DESC(JsonUtils.getString(item, "FW_DESC"));
                    this.fw.setIMAGE_PATH(JsonUtils.getString(item, "IMAGE_PATH"));
                    this.fw.setFW_VERSION(JsonUtils.getString(item, "FW_VERSION"));
                    this.fw.setMANUFACTURE(JsonUtils.getString(item, "MANUFACTURE"));
                    this.fw.setMANUFACTURE_DATE(JsonUtils.getString(item, "MANUFACTURE_DATE"));
                    this.fw.setTEL_NO(JsonUtils.getString(item, "TEL_NO"));
                    this.fw.setEMAIL(JsonUtils.getString(item, "EMAIL"));
                    this.fw.setIS_APPROVED(JsonUtils.getString(item, "IS_APPROVED"));

                    // The progress views are shown, the device is asked for its version, and the
                    // 12 s timeout is armed. The timeout is what reports a device that never
                    // answers.
                    showProgressUI();
                    ApplicationClass.getInstance().getBaseBLEService().getFwVer();
                    myHandler.postDelayed(errorAlertRunnable, 12000);
                } else {
                    //API 실행 실패
                    Toast.makeText(DfuActivity.this, resMsg, Toast.LENGTH_SHORT).show();
                }
            } else if (reqType.equals("1")) { //Insert API
                // A non-zero resCode on the insert reply is logged and shown as a toast. A zero
                // resCode needs no action.
                if (resCode != 0) {
                    //API 실행 실패
                    IMLog.e("resMsg = " + resMsg);
                    Toast.makeText(DfuActivity.this, resMsg, Toast.LENGTH_SHORT).show();
                }
            }

        } catch (Exception e) {
            // A parse or field error in any reply is shown as a toast, and the activity stays on
            // its current screen.
            IMLog.e("error = " + e.getMessage());
            Toast.makeText(DfuActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }



}
