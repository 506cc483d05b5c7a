/*
 * Starts BeaconService and BLEService after boot. A service started with startForegroundService
 * must call startForeground within the time Android allows. So it posts a notification, starts
 * both services, then removes the notification and stops itself. START_NOT_STICKY keeps the system
 * from restarting it afterwards.
 */
package com.zenrolio.rope;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.zenrolio.rope.ble.BLEService;
import com.zenrolio.rope.init_page.SplashActivity;
import com.zenrolio.rope.utils.IMLog;

/**
 * 부팅 후(API 26 이상) BootReceiver 가 startForegroundService 로 시작함.
 * 포그라운드로 올린 뒤 비콘/BLE 서비스를 시작하고 스스로 종료함.
 */
public class RestartService extends Service {

    private static final String TAG = "RestartService";
    private static final int SERVICE_NOTIFICATION_ID = 10;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        IMLog.e(TAG, "onStartCommand");

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "default");
        mBuilder.setSmallIcon(R.drawable.ic_stat_notify01_baton);
        mBuilder.setContentTitle(getString(R.string.app_name));
        mBuilder.setContentText(getString(R.string.status_message_3));
        // Tapping the notification opens SplashActivity; FLAG_IMMUTABLE keeps the PendingIntent
        // from being altered.
        mBuilder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, SplashActivity.class), PendingIntent.FLAG_IMMUTABLE));
        // Android 8.0 부터는 채널이 필요함 (BLEService 와 같은 채널)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Creating a channel whose id already exists does not fail, so this can run on every
            // start.
            mNotifyMgr.createNotificationChannel(new NotificationChannel("default", "기본 채널", NotificationManager.IMPORTANCE_DEFAULT));
        }
        // Called before the other services are started, so the foreground requirement is met
        // first.
        startForeground(SERVICE_NOTIFICATION_ID, mBuilder.build());

        startService(new Intent(this, BeaconService.class)); // 비콘 서비스 시작
        startService(new Intent(this, BLEService.class)); // BLE 서비스 시작

        // true also removes the notification, which is only needed for the moment this service
        // runs.
        stopForeground(true);
        stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
