package com.norrador.smartervegas_android.framework.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norrador.smartervegas_android.framework.services.LocationService;

/**
 * Runs after a device restart; the false argument is passed through to LocationService.start
 * unchanged.
 */
public class BootBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// the user restarted the device. start the location service if necessary
		LocationService.start(false);
	}
}
