/*
 * Turns system broadcasts about Wi-Fi network and radio state, screen on/off, user unlock and
 * Bluetooth ACL links into start requests for UnlockService, each tagged with an EXTRA_COMMAND
 * code. onReceive holds a partial wake lock while it dispatches on the action string to one
 * private handler per action. The handlers build an explicit Intent, add identifying extras for
 * Wi-Fi connect and Bluetooth events, and call startService. Any exception is caught and only
 * logged when verbose logging is on.
 */
package com.veldevia.unlockwithwifi.common;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.util.Log;

/*
 * The code in WifiReceiver just packages up an Intent for UnlockService
 * to act on.
 */

public class WifiReceiver extends BroadcastReceiver {
	public static final String                   ACTION_ALARM = "com.veldevia.unlockwithwifi.ACTION_ALARM";

	public WifiReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// The partial wake lock keeps the CPU running until the service requests are issued; the
		// finally block releases it even when a handler throws.
		PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "UnlockWithWiFi");
		wakeLock.acquire();
		try {
			String action = intent.getAction();

			// An action matching none of these branches falls through, and no command is sent.
			if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				// Wifi state changed (connected/disconnected)
				NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				// If EXTRA_NETWORK_INFO is missing, getState throws, the catch below logs it, and
				// no command is sent.
				NetworkInfo.State netState = info.getState();

				receiveNetworkChange(context, netState);

			} else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
				// Wifi enabled or disabled
				receiveWifiChange(context);

			} else if (action.equals(Intent.ACTION_USER_PRESENT)) {
				receiveUnlock(context);

			} else if (action.equals(Intent.ACTION_SCREEN_ON)) {
				receiveScreenOn(context);

			} else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
				receiveScreenOff(context);
			} else if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
				receiveBTConnected(context, intent);
			} else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
				receiveBTDisconnected(context, intent);
			}

		} catch (Exception err) {
			// getMessage can be null, in which case logV logs the text "null" after the class-name
			// prefix.
			logV(err.getMessage());
		} finally {
			wakeLock.release();
		}
	}

	private void receiveBTConnected(Context context, Intent intent) {
		// Bluetooth connected.
		String deviceId = getBTAddress(intent);
		Intent i = new Intent(context, UnlockService.class);
		i.putExtra(UnlockService.EXTRA_COMMAND, UnlockService.BT_CONNECTED);
		i.putExtra(UnlockService.EXTRA_BT_ADDRESS, deviceId);
		context.startService(i);
	}

	private void receiveBTDisconnected(Context context, Intent intent) {
		// Bluetooth disconnected.
		String deviceId = getBTAddress(intent);
		Intent i = new Intent(context, UnlockService.class);
		i.putExtra(UnlockService.EXTRA_COMMAND, UnlockService.BT_DISCONNECTED);
		i.putExtra(UnlockService.EXTRA_BT_ADDRESS, deviceId);
		context.startService(i);
	}

	/**
	 * Returns an empty string rather than null when the broadcast has no device extra, so
	 * EXTRA_BT_ADDRESS always carries a string.
	 */
	private String getBTAddress(Intent intent) {
		BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		if (device != null) {
			return device.getAddress();
		} else {
			return "";
		}
	}
	
	private void receiveWifiChange(Context context) {
		WifiManager man = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// The state comes from WifiManager's current value, not from the broadcast's extras.
		int state = man.getWifiState();
		// Only WIFI_STATE_DISABLED produces a command; enabled, enabling, disabling and unknown
		// states are ignored.
		switch (state) {
		case WifiManager.WIFI_STATE_DISABLED:
			Intent i = new Intent(context, UnlockService.class);
			i.putExtra(UnlockService.EXTRA_COMMAND, UnlockService.WIFI_DISABLED);
			context.startService(i);
			break;
		}
	}

	private void receiveUnlock(Context context) {
		// Device unlocked by user
		Intent i = new Intent(context, UnlockService.class);
		i.putExtra(UnlockService.EXTRA_COMMAND, UnlockService.SCREEN_UNLOCKED);
		context.startService(i);
	}

	private void receiveNetworkChange(Context context, NetworkInfo.State netState) {
		// States other than CONNECTED and DISCONNECTED, such as CONNECTING, send nothing.
		if (netState == NetworkInfo.State.CONNECTED) {
			WifiManager man = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			// SSID and BSSID are read from the current connection through WifiManager rather than
			// from the broadcast intent.
			WifiInfo info = man.getConnectionInfo();
			String ssid = info.getSSID();
			String bssid = info.getBSSID();
			Intent i = new Intent(context, UnlockService.class);
			i.putExtra(UnlockService.EXTRA_COMMAND, UnlockService.WIFI_CONNECTED);
			i.putExtra(UnlockService.EXTRA_SSID, ssid);
			i.putExtra(UnlockService.EXTRA_BSSID, bssid);
			context.startService(i);
		} else if (netState == NetworkInfo.State.DISCONNECTED) {
			Intent i = new Intent(context, UnlockService.class);
			i.putExtra(UnlockService.EXTRA_COMMAND, UnlockService.WIFI_DISCONNECTED);
			context.startService(i);
		}
	}

	private void receiveScreenOn(Context context) {
		// Device screen turned on
		Intent i = new Intent(context, UnlockService.class);
		i.putExtra(UnlockService.EXTRA_COMMAND, UnlockService.SCREEN_ON);
		context.startService(i);
	}

	private void receiveScreenOff(Context context) {
		// Device screen turned off
		Intent i = new Intent(context, UnlockService.class);
		i.putExtra(UnlockService.EXTRA_COMMAND, UnlockService.SCREEN_OFF);
		context.startService(i);
	}

	protected static void logV(String message) {
		// The message is logged under the "UnlockWithWiFi" tag with a "WifiReceiver." prefix, and
		// only when Main.getVerbose() is true.
		if (Main.getVerbose()) {
			Log.v("UnlockWithWiFi", WifiReceiver.class.getSimpleName() + "." + message);
		}
	}
}
