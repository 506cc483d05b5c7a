/*
 * Starts the background services when a broadcast arrives, but only if a device MAC address has
 * been saved. On Android O and later it starts RestartService as a foreground service; on older
 * releases it starts BeaconService and BLEService directly.
 */
package com.zenrolio.rope;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.zenrolio.rope.ble.BLEService;
import com.zenrolio.rope.utils.Preference;

public class BootReceiver extends BroadcastReceiver {

	private static final String TAG = "BootReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {

		// With no saved MAC there is no device to watch, so nothing is started.
		if (TextUtils.isEmpty(Preference.getInstance().getString("MAC_Address"))) {
			Log.e(TAG, "Services does not started.");
			return;
		}

		Log.e(TAG, "Services started.");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			context.startForegroundService(new Intent(context, RestartService.class));
		}else{
			context.startService(new Intent(context, BeaconService.class)); // 비콘 서비스 시작
			context.startService(new Intent(context, BLEService.class)); // BLE 서비스 시작
		}

	}

}
