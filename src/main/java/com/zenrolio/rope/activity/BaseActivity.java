/*
 * Supplies shared behaviour for the app's screens: network calls through VolleyHelper,
 * phone-number lookup, a status-bar notification and two kinds of progress dialog. A subclass
 * calls sendRequest or sendJsonObjectRequest with a code and a path. The reply comes back on a
 * listener and is handed to onSuccess or onError with the same code, which subclasses override to
 * tell their calls apart. onCreate must run first, because it builds the volley helper and reads
 * the debuggable flag that the request methods use. showIconOnStatusBar sets the notification
 * manager field, and hideIconOnStatusBar reads it.
 */
package com.zenrolio.rope.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zenrolio.rope.ApplicationClass;
import com.zenrolio.rope.MainActivity;
import com.zenrolio.rope.R;
import com.zenrolio.rope.http.VolleyHelper;
import com.zenrolio.rope.utils.IMLog;
import com.zenrolio.rope.utils.Preference;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import org.json.JSONObject;

/**
 * 부모 엑티비티 클래스
 */

public class BaseActivity extends AppCompatActivity{

    /**
     * Created in onCreate and null until then, so requests can only be sent after onCreate has
     * run.
     */
    public VolleyHelper volley;
    /**
     * Used only by showProgress and dismissProgress. A non-null value means that dialog is
     * showing, and it is reset to null on dismiss.
     */
    public ProgressDialog progressDialog = null;
    /**
     * The spinner dialog from showProgressDialog. It is kept apart from progressDialog, so the two
     * pairs of show and dismiss methods do not affect each other.
     */
    private AlertDialog dialog;

    /**
     * Request code passed to requestPermissions in getMyPhoneNumber, used to match the result of
     * the phone-state permission request.
     */
    public final int PERMISSIONS_READ_PHONE_STATE = 999;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_DEBUGGABLE is one bit of flags, so masking with it gives nonzero only for a
        // debuggable build.
        isDebugBuild = (0 != ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)));
        volley = new VolleyHelper(this);
        getHashKey();

        // Each activity that is created replaces the context held by these shared objects, so they
        // point at the most recently created screen.
        Preference.getInstance().setContext(this);
        ApplicationClass.getInstance().setmContext(this);
    }

    /**
     * Set in onCreate. When it is false, the request methods show no spinner.
     */
    private boolean isDebugBuild;
    /**
     * Default handler. Subclasses override it and branch on api_name, which is the code given to
     * sendRequest.
     */
    public void onSuccess(String api_name, String result){
        IMLog.d("base onSuccess code:"+api_name);
    }

    public void onError(String api_name, VolleyError error){
        IMLog.d("base code:"+api_name+", error:"+error);
    }

    /**
     * The code is handed to the helper and echoed back to onSuccess or onError, so one activity
     * can run several calls through the same callbacks. api_url is a path appended to
     * VolleyHelper.serverUrl(), for example "/api/user/setTempPassword".
     */
    public void sendRequest(final String code, final String api_url, final Map<String, String> params){
        // showProgressDialog replaces any spinner already open, so overlapping calls leave a
        // single dialog, and the first reply to arrive dismisses it.
        if (isDebugBuild) showProgressDialog();
        volley.sendRequest(code, VolleyHelper.serverUrl() + api_url, params, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        IMLog.e("response = " + response);
                        if (isDebugBuild) dismissProgressDialog();
                        onSuccess(code, response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (isDebugBuild) dismissProgressDialog();
                        onError(code, error);
                    }
                });
    }

    /**
     * Same flow as sendRequest, but it posts a JSON body. The JSON reply is turned back into a
     * string, so onSuccess has one signature for both kinds of request.
     */
    public void sendJsonObjectRequest(final String code, final String api_url, JSONObject params){
        if (isDebugBuild) showProgressDialog();
        volley.sendJsonObjectRequest(code, VolleyHelper.serverUrl() + api_url, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (isDebugBuild) dismissProgressDialog();
                onSuccess(code, response.toString());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (isDebugBuild) dismissProgressDialog();
                onError(code, error);
            }
        });
    }

    /**
     * Logs the Base64 SHA digest of every signing certificate of the package named below, one
     * block per signature. A missing package or algorithm is only printed, so onCreate goes on.
     */
    private void getHashKey(){
        PackageInfo info;
        try {
            info = getPackageManager().getPackageInfo("com.zenrolio.rope", PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md;
                // In Java the name "SHA" selects the SHA-1 digest.
                md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String key_hash = Base64.encodeToString(md.digest(), Base64.DEFAULT);
                IMLog.e("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<key_hash>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
                IMLog.e("key_hash = " + key_hash);
                IMLog.e("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<key_hash>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the device's line number. On Android 6.0 and later without the permission, it
     * returns the text of R.string.hint_number. When the telephony call gives null, it returns an
     * empty string.
     */
    public String getMyPhoneNumber(){
        String number = getString(R.string.hint_number);
        // Above LOLLIPOP_MR1 (API 22), READ_PHONE_STATE is a runtime permission and is checked
        // before use.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                // The request is sent only when no rationale is due; otherwise nothing is asked.
                // Either way this call returns the hint text, not the number, so a caller needs
                // another call after the grant.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.READ_PHONE_STATE)) {

                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE},
                            PERMISSIONS_READ_PHONE_STATE);
                }
            } else {
                number = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
            }
        } else  {
            number = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
        }
        // getLine1Number can return null, and this step makes callers always receive a non-null
        // string.
        if (number == null) number = "";
        return number;
    }

    public void hideKeyboard(EditText e){
        ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(e.getWindowToken(), 0);
    }

    /**
     * With one fixed ID, each new notification replaces the previous one, and hideIconOnStatusBar
     * removes whichever is showing.
     */
    private static final int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;
    public void showIconOnStatusBar(String title, String message){
        mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        if (null == mNotificationManager)
            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder = null;
        // From API 26 a notification belongs to a channel. The channel is created on first use
        // with high importance and vibration, then looked up and reused on later calls.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { //26
            if (mNotificationManager.getNotificationChannel(channelId) == null) {
                NotificationChannel mChannel = new NotificationChannel(
                        channelId, channelDescription, NotificationManager.IMPORTANCE_HIGH);
                mChannel.enableVibration(true);
                mChannel.setShowBadge(false);
                // The pattern gives off, on and off durations in milliseconds: wait 100, vibrate
                // 1000, wait 100.
                mChannel.setVibrationPattern(new long[]{100, 1000, 100});
                mNotificationManager.createNotificationChannel(mChannel);
            }
            builder = new NotificationCompat.Builder(this, channelId);
            Intent intent = new Intent(this, MainActivity.class);
            // With CLEAR_TOP and SINGLE_TOP, tapping the notification brings an existing
            // MainActivity to the front and removes the activities above it, instead of starting a
            // new copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent mPendingIntent = PendingIntent.getActivity(this,0, intent,0);
            builder.setContentTitle(title)
                    .setSmallIcon(R.drawable.ic_stat_notify01_baton)
                    .setContentText(message)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setNumber(0)
                    .setContentIntent(mPendingIntent)
                    .setVibrate(new long[]{100, 1000, 100});

        }else {

            // Below API 26 there are no channels, so PRIORITY_HIGH is set on the notification
            // itself instead.
            builder = new NotificationCompat.Builder(this, channelId);

            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent mPendingIntent = PendingIntent.getActivity(this,0, intent,0);
            builder.setContentTitle(title)
                    .setSmallIcon(R.drawable.ic_stat_notify01_baton)
                    .setContentText(message)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setNumber(0)
                    .setContentIntent(mPendingIntent)
                    .setVibrate(new long[]{100, 1000, 100})
                    .setPriority(Notification.PRIORITY_HIGH);
        }

        Notification mNoti = builder.build();

        mNotificationManager.notify(NOTIFICATION_ID, mNoti);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Does nothing until showIconOnStatusBar has run in this activity, since only that method sets
     * the manager.
     */
    public void hideIconOnStatusBar(){
        if(null != mNotificationManager)
            mNotificationManager.cancel(NOTIFICATION_ID);
    }

    /**
     * Does nothing if a dialog from this method is already open, so the first message stays. Pair
     * each call with dismissProgress.
     */
    protected void showProgress(String message) {
        if (progressDialog == null) {
            progressDialog=new ProgressDialog(this);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }
    protected void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Builds a non-cancelable spinner: a centred indeterminate ProgressBar inside a padded
     * LinearLayout, shown in an AlertDialog. The dialog's window is then set to wrap its content
     * and given a transparent background.
     */
    public void showProgressDialog(){
        if(dialog != null) dismissProgressDialog();
        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setPadding(30, 30, 30, 30);
        ll.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams llParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llParam.gravity = Gravity.CENTER;
        ll.setLayoutParams(llParam);

        ProgressBar progressBar = new ProgressBar(this);
        progressBar.setIndeterminate(true);
        progressBar.setPadding(30, 30, 30, 30);
        progressBar.setLayoutParams(llParam);
        llParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llParam.gravity = Gravity.CENTER;
        ll.addView(progressBar);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setView(ll);

        dialog = builder.create();
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(dialog.getWindow().getAttributes());
            layoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
            layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setAttributes(layoutParams);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }
    /**
     * Does nothing when no spinner is open, so every reply path can call it.
     */
    public void dismissProgressDialog(){
        if (dialog != null){
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Channel ID and name used by showIconOnStatusBar on API 26 and later. The ID is what the
     * lookup there matches, so an existing channel is found instead of being created again.
     */
    private String channelId = "default_channel_id";
    private String channelDescription = "Default Channel";
}
