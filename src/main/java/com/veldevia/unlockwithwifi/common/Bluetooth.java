/*
 * Lists paired Bluetooth devices, each with a checkbox, and saves the checked ones into the same
 * "networks" preferences used for WiFi. Entries are keyed by hardware address, with the device
 * name as the value. loadBTList builds deviceMap with one map per bonded device and binds it
 * through SimpleAdapter; BTItemBinder ticks the boxes of addresses already stored and keeps each
 * tick in deviceMap, since the list holds rows only for the devices on screen. On add,
 * saveSelectedDevices reads the ticks from deviceMap, stores every checked device and
 * removes every unchecked one. The service is then enabled and notified, and the activity returns
 * RESULT_FINISHED so ChooseWireless closes as well.
 */
package com.veldevia.unlockwithwifi.common;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Set;

/**
 * Activity for choosing paired Bluetooth devices to treat as home networks.
 */
public class Bluetooth extends UWWActivity
{
	protected static final String DEVICE_NAME = "device_name";
	protected static final String HARDWARE_ADDRESS = "hardware_address";
	
	private static final String ITEM_CHECK_BOX = "itemCheckBox";
	
	SimpleAdapter adapter;
	LinkedList<HashMap<String, String>> deviceMap;
	/**
	 * Fetched lazily and cached by isHomeNetwork only; addNetwork and removeNetwork look the
	 * preferences up themselves.
	 */
	SharedPreferences networks;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		logV("onCreate()");
		
		setContentView(R.layout.bluetooth);
		setupBtn(R.id.btn_back);
		setupBtn(R.id.btn_add);
		setupBtn(R.id.btn_wifi);
		setupBtn(R.id.btn_refresh);
		
		loadBTList();
	}
	
	private void loadBTList()
	{
		// Rebuilt from the bonded set on each call; with no paired devices the list stays empty
		// and the android.R.id.empty view is shown.
		deviceMap = new LinkedList<HashMap<String, String>>();
		BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> devices  = ba.getBondedDevices();
		for (BluetoothDevice device : devices) {
			String name = Utils.getBluetoothDeviceName(device);
			HashMap<String, String> map = new HashMap<String, String>();
			// Stored as the text "true" or "false" because SimpleAdapter passes string data;
			// BTItemBinder parses it back into the checkbox state.
			map.put(ITEM_CHECK_BOX, String.valueOf(isHomeNetwork(device.getAddress())));
			map.put(DEVICE_NAME, name);
			map.put(HARDWARE_ADDRESS, device.getAddress());
			deviceMap.add(map);
		}
		ListView view = (ListView) findViewById(R.id.device_list);
		// Selection lives in each row's checkbox, not in the ListView's own checked-item state.
		view.setChoiceMode(ListView.CHOICE_MODE_NONE);
		TextView emptyMsg = (TextView) findViewById(android.R.id.empty);
		view.setEmptyView(emptyMsg);
		String[] from = new String[]{ITEM_CHECK_BOX, DEVICE_NAME, HARDWARE_ADDRESS};
		int[] to = new int[] {R.id.itemCheckBox, R.id.device_name, R.id.hardware_address};
		adapter = new SimpleAdapter(this, deviceMap, R.layout.bluetooth_item, from, to);
		adapter.setViewBinder(new BTItemBinder());
		view.setAdapter(adapter);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.btn_back) {
    		finish();
    	} else if (v.getId() == R.id.btn_add) {
    		setBTDevices();
			this.setResult(ChooseWireless.RESULT_FINISHED);
			finish();
    	} else if (v.getId() == R.id.btn_wifi) {
    		startActivity(new Intent("android.settings.WIFI_SETTINGS"));
    	}
	}
	
	private void setBTDevices()
	{
		saveSelectedDevices();
		Main.enableService(this);
		Main.notifyServiceOfNetworkChange(this);
	}
	
	private void saveSelectedDevices()
	{
		logV("saveSelectedDevices()");
		// We'll be sending in a collection of Bluetooth devices.
		// First, let's create the collection. For each item in the Devices list,
		// if the checkbox for that item is checked, add the hardware address of 
		// that item to the list.
		
		ArrayList<String> checkedHardwareAddresses = new ArrayList<String>();
		
		for (HashMap<String, String> item : deviceMap) {
			if (Boolean.valueOf(item.get(ITEM_CHECK_BOX))) {
				checkedHardwareAddresses.add(item.get(HARDWARE_ADDRESS));
			}
		}
		
		// For each item, if checked, add network; else remove.
		for (HashMap<String, String> currentItem : deviceMap) {
			// Every listed device ends up either stored or removed, so unchecking a saved device
			// deletes it. Stored entries for devices that are not currently paired are never
			// touched.
			if (checkedHardwareAddresses.contains(currentItem.get(HARDWARE_ADDRESS))) {
				addNetwork(currentItem.get(DEVICE_NAME),
						currentItem.get(HARDWARE_ADDRESS));
			} else {
				removeNetwork(currentItem.get(HARDWARE_ADDRESS));
			}
		}
	}
	
	private boolean addNetwork(String ssid, String bssid)
	{
		boolean result = false;
		logV("addNetwork(" + ssid + ", " + bssid + ")");
		
		SharedPreferences networks = getSharedPreferences("networks", Context.MODE_PRIVATE);
		// Only a new address sends the NETWORKS_CHANGED service start and returns true; an existing
		// one just has its stored name rewritten.
		if (!networks.contains(bssid)) {
			// added a new network
			networks.edit().putString(bssid, ssid).commit();
			// notify service
			Intent i = new Intent(this, UnlockService.class);
			i.putExtra(UnlockService.EXTRA_COMMAND, UnlockService.NETWORKS_CHANGED);
			this.startService(i);
			result = true;
		} else {
			// updated an existing network (or it was exactly the same)
			networks.edit().putString(bssid, ssid).commit();
		}
		
		return result;
	}
	
	private void removeNetwork(String bssid)
	{
		// A null address is skipped, so nothing is removed in that case.
		if (bssid != null) {
			SharedPreferences networks = getSharedPreferences("networks", Context.MODE_PRIVATE);
			networks.edit().remove(bssid).commit();
		}
	}
	
	private boolean isHomeNetwork(String bssid)
	{
		boolean result = false;
		if (bssid != null) {
			if (networks == null) {
				networks = getSharedPreferences("networks", Context.MODE_PRIVATE);
			}
			result = networks.contains(bssid);
		}
		
		return result;
	}
	
	private class BTItemBinder implements SimpleAdapter.ViewBinder, CompoundButton.OnCheckedChangeListener
	{
		@Override
		public boolean setViewValue(View view, Object data, String textRepresentation)
		{
			boolean result = false;
			// Only checkboxes are bound here; returning false for the text views lets
			// SimpleAdapter fill them with its default text binding.
			if (view instanceof CheckBox) {
				CheckBox cbox = (CheckBox)view;
				// Boolean.valueOf yields true only for "true" in any case, so any other text,
				// including null, leaves the box unchecked.
				// The listener is set after the state, so binding a reused row writes nothing.
				cbox.setOnCheckedChangeListener(null);
				cbox.setChecked(Boolean.valueOf(textRepresentation));
				cbox.setOnCheckedChangeListener(this);
				result = true;
			}
			return result;
		}

		@Override
		public void onCheckedChanged(CompoundButton box, boolean isChecked)
		{
			TextView address = (TextView)((View) box.getParent()).findViewById(R.id.hardware_address);
			for (HashMap<String, String> item : deviceMap) {
				if (item.get(HARDWARE_ADDRESS).equals(address.getText().toString())) {
					item.put(ITEM_CHECK_BOX, String.valueOf(isChecked));
				}
			}
		}
		
	}
}
