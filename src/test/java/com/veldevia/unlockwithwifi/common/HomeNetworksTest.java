/*
 * Robolectric tests of the screens that pick home networks: AddNetwork for WiFi, Bluetooth for
 * paired devices, and ChooseWireless that opens one of them. WiFi is staged through
 * MainScreenTest.connectWifi, and the results are read back from the "networks" preferences, which
 * map an address to a display name. A successful save turns the service flag on, sends the service
 * command 14 and ends the screen with result code 2, which is the code ChooseWireless waits for.
 */
package com.veldevia.unlockwithwifi.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.veldevia.unlockwithwifi.MainScreenTest;

import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeNetworksTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Mode 0 is MODE_PRIVATE; this is the same store the screens write and the service reads.
	 */
	private final SharedPreferences networks = app.getSharedPreferences("networks", 0);

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * The mode extra selects how AddNetwork treats the current connection.
	 */
	private AddNetwork openAddNetwork(int mode) {
		return Robolectric.buildActivity(AddNetwork.class, new Intent(app, AddNetwork.class).putExtra("mode", mode))
				.setup().get();
	}

	/**
	 * connectWifi is given the name bare, yet the screen shows and stores it in quotes, under the
	 * access-point address as key.
	 */
	@Test
	public void addNetworkStoresTheCurrentConnection() {
		MainScreenTest.connectWifi("Home", "00:11:22:33:44:55");
		AddNetwork add = openAddNetwork(AddNetwork.MODE_NORMAL);
		assertEquals(app.getString(R.string.connected_to), text(add, R.id.message));
		assertEquals("\"Home\"", text(add, R.id.ssid));
		assertEquals("00:11:22:33:44:55", text(add, R.id.bssid));
		assertEquals(View.GONE, add.findViewById(R.id.wifi_buttons).getVisibility());
		assertTrue(add.findViewById(R.id.btn_add).isEnabled());

		// Saving also sets the service flag, sends command 14 and finishes with result code 2.
		add.findViewById(R.id.btn_add).performClick();
		assertEquals("\"Home\"", networks.getString("00:11:22:33:44:55", null));
		assertTrue(new HiddenPrefs(app).getServiceEnabled());
		assertEquals(14, shadowOf(app).getNextStartedService().getIntExtra("Command", 0));
		assertEquals(2, shadowOf(add).getResultCode());
		assertTrue(add.isFinishing());
	}

	/**
	 * The same address already stored shows "already added" and disables Add; the same name on
	 * another address in multi-router mode shows the second message and allows Add.
	 */
	@Test
	public void addNetworkShowsAlreadyAddedAndMultiRouterStates() {
		MainScreenTest.connectWifi("Home", "00:11:22:33:44:55");
		networks.edit().putString("00:11:22:33:44:55", "\"Home\"").commit();
		AddNetwork add = openAddNetwork(AddNetwork.MODE_NORMAL);
		assertEquals(app.getString(R.string.already_added), text(add, R.id.message));
		assertFalse(add.findViewById(R.id.btn_add).isEnabled());

		MainScreenTest.connectWifi("Home", "00:11:22:33:44:66");
		add = openAddNetwork(AddNetwork.MODE_MULTI_ROUTER);
		assertEquals(app.getString(R.string.multi_router_message), text(add, R.id.message2));
		assertTrue(add.findViewById(R.id.btn_add).isEnabled());
	}

	/**
	 * With no connection the WiFi buttons appear, the network row is hidden and Add is off;
	 * Refresh re-reads the connection.
	 */
	@Test
	public void addNetworkWithoutConnectionOffersWifiSettings() {
		MainScreenTest.connectWifi(null, null);
		AddNetwork add = openAddNetwork(AddNetwork.MODE_NORMAL);
		assertEquals(app.getString(R.string.not_connected), text(add, R.id.message));
		assertEquals(View.VISIBLE, add.findViewById(R.id.wifi_buttons).getVisibility());
		assertEquals(View.GONE, add.findViewById(R.id.wifi_item).getVisibility());
		assertFalse(add.findViewById(R.id.btn_add).isEnabled());
		add.findViewById(R.id.btn_wifi).performClick();
		assertEquals("android.settings.WIFI_SETTINGS", shadowOf(add).getNextStartedActivity().getAction());

		MainScreenTest.connectWifi("Home", "00:11:22:33:44:55");
		add.findViewById(R.id.btn_refresh).performClick();
		assertEquals(app.getString(R.string.connected_to), text(add, R.id.message));

		// Dropping the connection before Add shows a toast and stores nothing, so the click checks
		// the connection again instead of trusting what the screen shows.
		MainScreenTest.connectWifi(null, null);
		add.findViewById(R.id.btn_add).performClick();
		assertEquals("Connect to your home WiFi first", ShadowToast.getTextOfLatestToast());
		assertTrue(networks.getAll().isEmpty());
	}

	/**
	 * Next does nothing until a radio button is chosen; a cancelled result from Bluetooth keeps
	 * ChooseWireless open, while result code 2 from AddNetwork closes it.
	 */
	@Test
	public void chooseWirelessOpensTheChosenScreenAndClosesWhenItFinishes() {
		ChooseWireless choose = Robolectric.buildActivity(ChooseWireless.class).setup().get();
		choose.findViewById(R.id.btn_next).performClick();
		assertNull(shadowOf(choose).getNextStartedActivityForResult());

		choose.findViewById(R.id.radio_bluetooth).performClick();
		choose.findViewById(R.id.btn_next).performClick();
		ShadowActivity.IntentForResult bt = shadowOf(choose).getNextStartedActivityForResult();
		assertEquals(Bluetooth.class.getName(), bt.intent.getComponent().getClassName());
		shadowOf(choose).receiveResult(bt.intent, Activity.RESULT_CANCELED, null);
		assertFalse(choose.isFinishing());

		choose.findViewById(R.id.radio_wifi).performClick();
		choose.findViewById(R.id.btn_next).performClick();
		ShadowActivity.IntentForResult wifi = shadowOf(choose).getNextStartedActivityForResult();
		assertEquals(AddNetwork.class.getName(), wifi.intent.getComponent().getClassName());
		shadowOf(choose).receiveResult(wifi.intent, 2, null);
		assertTrue(choose.isFinishing());

		choose = Robolectric.buildActivity(ChooseWireless.class).setup().get();
		choose.findViewById(R.id.btn_cancel).performClick();
		assertTrue(choose.isFinishing());
	}

	/**
	 * The car has a name and is not stored; the watch has an empty name and a wearable class, and
	 * is already stored as "Wearable Device", which is also what its row shows.
	 */
	@Test
	public void bluetoothSavesTickedDevicesAndRemovesUnticked() {
		BluetoothDevice car = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:01");
		shadowOf(car).setName("Car");
		BluetoothDevice watch = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:02");
		shadowOf(watch).setName("");
		shadowOf(watch).setBluetoothClass(new BluetoothClass(BluetoothClass.Device.Major.WEARABLE));
		Set<BluetoothDevice> paired = new LinkedHashSet<>();
		paired.add(car);
		paired.add(watch);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(paired);
		networks.edit().putString("AA:BB:CC:DD:EE:02", "Wearable Device").commit();

		Bluetooth screen = Robolectric.buildActivity(Bluetooth.class).setup().get();
		ListView list = screen.findViewById(R.id.device_list);
		assertEquals(2, list.getCount());
		View carRow = list.getChildAt(0);
		View watchRow = list.getChildAt(1);
		assertEquals("Car", ((TextView) carRow.findViewById(R.id.device_name)).getText().toString());
		assertEquals("Wearable Device", ((TextView) watchRow.findViewById(R.id.device_name)).getText().toString());
		// Each check box starts ticked only when its address is already stored.
		assertFalse(((CheckBox) carRow.findViewById(R.id.itemCheckBox)).isChecked());
		assertTrue(((CheckBox) watchRow.findViewById(R.id.itemCheckBox)).isChecked());

		((CheckBox) carRow.findViewById(R.id.itemCheckBox)).setChecked(true);
		((CheckBox) watchRow.findViewById(R.id.itemCheckBox)).setChecked(false);
		// Saving stores ticked devices under their shown name and removes unticked ones.
		screen.findViewById(R.id.btn_add).performClick();
		assertEquals("Car", networks.getString("AA:BB:CC:DD:EE:01", null));
		assertFalse(networks.contains("AA:BB:CC:DD:EE:02"));
		assertTrue(new HiddenPrefs(app).getServiceEnabled());
		assertEquals(14, shadowOf(app).getNextStartedService().getIntExtra("Command", 0));
		assertEquals(2, shadowOf(screen).getResultCode());

		// More paired devices than the screen shows: a saved device off screen stays saved.
		for (int i = 10; i < 40; i++) {
			BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:" + i);
			shadowOf(device).setName("Device " + i);
			paired.add(device);
		}
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(paired);
		networks.edit().putString("AA:BB:CC:DD:EE:39", "Far").commit();
		Bluetooth longList = Robolectric.buildActivity(Bluetooth.class).setup().get();
		ListView rows = longList.findViewById(R.id.device_list);
		// This confirms a stored device has no row on screen; the save must still keep it, along
		// with the car ticked earlier.
		assertTrue(rows.getChildCount() < rows.getCount());
		longList.findViewById(R.id.btn_add).performClick();
		assertTrue(networks.contains("AA:BB:CC:DD:EE:39"));
		assertTrue(networks.contains("AA:BB:CC:DD:EE:01"));
	}
}
