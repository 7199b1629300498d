/*
 * Tests the app's broadcast receivers under Robolectric by checking which service start, and which
 * integer "Command" extra, each system broadcast produces. Each test sends an intent through the
 * application and drains the main looper so queued receivers run. It then takes the next
 * started-service intent from the shadow application, and a null result means the broadcast
 * started nothing. Tests first put the service into its enabled state through Main.enableService
 * or HiddenPrefs.
 */
package com.veldevia.unlockwithwifi.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.veldevia.unlockwithwifi.MainScreenTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Idles the main looper after sending so receivers handle the broadcast before the check;
	 * without it the delivery stays queued and no started service is recorded. Returns the next
	 * started-service intent, or null when the broadcast started none.
	 */
	private Intent broadcast(Intent intent) {
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedService();
	}

	@Test
	public void bootStartsTheServiceOnceEnabled() {
		Main.enableService(app);
		Intent started = broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(UnlockService.class.getName(), started.getComponent().getClassName());
		// Boot after enabling is expected to start UnlockService with command 8.
		assertEquals(8, started.getIntExtra("Command", 0));
	}

	@Test
	public void wifiReceiverTurnsEachBroadcastIntoItsCommand() {
		Main.enableService(app);
		// Gives the receiver connection details to copy into the service intent; the SSID is
		// expected back in quotes, Home becoming "Home".
		MainScreenTest.connectWifi("Home", "00:11:22:33:44:55");
		NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		Intent sent = broadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_NETWORK_INFO, connected));
		assertEquals(5, sent.getIntExtra("Command", 0));
		assertEquals("\"Home\"", sent.getStringExtra("SSID"));
		assertEquals("00:11:22:33:44:55", sent.getStringExtra("BSSID"));

		NetworkInfo connecting = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING);
		// A CONNECTING state is ignored and starts nothing, while DISCONNECTED maps to command 6.
		assertNull(broadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_NETWORK_INFO, connecting)));
		NetworkInfo lost = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
		assertEquals(6, broadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_NETWORK_INFO, lost)).getIntExtra("Command", 0));

		// A Wi-Fi state change while the adapter is still enabled starts nothing; after disabling
		// it the same broadcast yields command 11.
		assertNull(broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)));
		((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		assertEquals(11, broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)).getIntExtra("Command", 0));

		// An ACL connect carries the device address as BTAddress with command 22; a disconnect
		// sent with no device extra still gives command 23, with BTAddress empty rather than null.
		BluetoothDevice car = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:01");
		sent = broadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, car));
		assertEquals(22, sent.getIntExtra("Command", 0));
		assertEquals("AA:BB:CC:DD:EE:01", sent.getStringExtra("BTAddress"));
		sent = broadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
		assertEquals(23, sent.getIntExtra("Command", 0));
		assertEquals("", sent.getStringExtra("BTAddress"));
	}

	@Test
	public void screenBroadcastsReachTheServiceThroughItsOwnRegistration() {
		// The screen broadcasts are handled by a registration the running service makes itself, so
		// the service is started first and its own start intent is cleared before the broadcasts
		// are checked.
		new HiddenPrefs(app).setServiceEnabled(true);
		LockServiceTest.start(25);
		shadowOf(app).clearStartedServices();
		assertEquals(3, broadcast(new Intent(Intent.ACTION_USER_PRESENT)).getIntExtra("Command", 0));
		assertEquals(4, broadcast(new Intent(Intent.ACTION_SCREEN_ON)).getIntExtra("Command", 0));
		assertEquals(7, broadcast(new Intent(Intent.ACTION_SCREEN_OFF)).getIntExtra("Command", 0));
	}

	@Test
	public void adminReceiverWarnsAndReportsDisabling() {
		// Calls the admin receiver directly: the disable-request hook returns the warning text,
		// and a DISABLED intent passed to onReceive starts the service with command 16.
		com.veldevia.unlockwithwifi.AdminReceiver receiver = new com.veldevia.unlockwithwifi.AdminReceiver();
		assertEquals(app.getString(R.string.device_admin_disable_requested),
				receiver.onDisableRequested(app, new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLE_REQUESTED)));
		receiver.onReceive(app, new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED));
		assertEquals(16, shadowOf(app).getNextStartedService().getIntExtra("Command", 0));
	}
}
