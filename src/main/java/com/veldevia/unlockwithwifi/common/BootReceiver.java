/*
 * Starts UnlockService with its BOOT_COMPLETED command once the device has finished booting;
 * every other broadcast action is ignored.
 */
package com.veldevia.unlockwithwifi.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives the android.intent.action.BOOT_COMPLETED action and starts the
 * UnlockService.
 */
public class BootReceiver extends BroadcastReceiver
{
	// Called when the BOOT_COMPLETED action is received.
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
			receiveBoot(context);
		}
	}

	/**
	 * Runs on the broadcast thread and only hands the work to the service through startService.
	 */
	private void receiveBoot(Context context) {
		Log.v("UnlockWithWiFi", getClass().getSimpleName() + ".receiveBoot()"); 
		// start the service after boot
		Intent i = new Intent(context, UnlockService.class);
		i.putExtra(UnlockService.EXTRA_COMMAND, UnlockService.BOOT_COMPLETED);
		context.startService(i);
	}
}
