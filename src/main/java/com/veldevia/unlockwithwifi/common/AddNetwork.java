/*
 * Lets the user register the WiFi access point they are currently connected to as a home network.
 * It is stored in the private "networks" preferences, keyed by BSSID with the SSID as the value.
 * On resume and on refresh, showMessage reads the current connection from UnlockService. It then
 * shows that network with the add button enabled or disabled, or shows the WiFi settings buttons
 * when nothing is connected. Pressing add runs setWifi, which reads the connection again, stores
 * it, enables and notifies the service, and finishes with ChooseWireless.RESULT_FINISHED.
 */
package com.veldevia.unlockwithwifi.common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Activity for adding the currently connected WiFi network to the list of home networks.
 */
public class AddNetwork extends UWWActivity
{
	public static final String EXTRA_MODE = "mode";
	public static final int MODE_NORMAL = 0;
	public static final int MODE_MULTI_ROUTER = 1;
	
	/**
	 * Read from the launching intent and defaults to MODE_NORMAL; only MODE_MULTI_ROUTER changes
	 * anything, by swapping the secondary message text in showMessage.
	 */
	private int mode;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		logV("onCreate()");
		logEvent("Activity AddNetwork");
		
		mode = getExtra(EXTRA_MODE, MODE_NORMAL);

		setContentView(R.layout.add_network);
		setupBtn(R.id.btn_back);
		setupBtn(R.id.btn_add);
		setupBtn(R.id.btn_wifi);
		setupBtn(R.id.btn_refresh);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Refreshing on every resume picks up a connection the user made in the system WiFi
		// settings opened by btn_wifi.
		showMessage();
	}
	
	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.btn_back) {
    		finish();
    	} else if (v.getId() == R.id.btn_add) {
			setWifi();
			// RESULT_FINISHED is what ChooseWireless waits for to finish itself, so the whole
			// wizard closes; it is sent even when setWifi found no connection.
			this.setResult(ChooseWireless.RESULT_FINISHED);
			finish();
    	} else if (v.getId() == R.id.btn_wifi) {
    		startActivity(new Intent("android.settings.WIFI_SETTINGS"));
    	} else if (v.getId() == R.id.btn_refresh) {
    		showMessage();
    	}
	}
	
	protected void showMessage()
	{
		logV("showMessage()");
		TextView msg = (TextView) findViewById(R.id.message);
				
		// display the wifi item
		WifiDetails wifi = UnlockService.getWifiDetails(getApplicationContext());
		if (wifi.isConnected()) {
			SharedPreferences networks = getSharedPreferences("networks", Context.MODE_PRIVATE);			
			RelativeLayout wifiView = (RelativeLayout) findViewById(R.id.wifi_item);
			wifiView.setBackgroundResource(R.drawable.rounded_corners);
			wifiView.setVisibility(View.VISIBLE);
			TextView ssidView = (TextView) wifiView.findViewById(R.id.ssid);
			ssidView.setText(wifi.getSsid());
			TextView bssidView = (TextView) wifiView.findViewById(R.id.bssid);
			bssidView.setText(wifi.getBssid());
			LinearLayout wifiBtns = (LinearLayout) findViewById(R.id.wifi_buttons);
			wifiBtns.setVisibility(View.GONE);
			
			Button btnAdd = (Button) findViewById(R.id.btn_add);
			// Membership is by BSSID, so another access point broadcasting the same SSID counts as
			// new and can still be added.
			if (networks.contains(wifi.getBssid())) {
				msg.setText(R.string.already_added);		
				btnAdd.setEnabled(false);
			} else {
				msg.setText(R.string.connected_to);
				TextView msg2 = (TextView) findViewById(R.id.message2);
				msg2.setVisibility(View.VISIBLE);
				if (mode == MODE_MULTI_ROUTER) {
					msg2.setText(R.string.multi_router_message);
				}
				btnAdd.setEnabled(true);
			}
		} else {
	    	msg.setText(R.string.not_connected);
	    	
	    	LinearLayout wifiBtns = (LinearLayout) findViewById(R.id.wifi_buttons);
			wifiBtns.setVisibility(View.VISIBLE);
			
	    	Button btnAdd = (Button) findViewById(R.id.btn_add);
	    	btnAdd.setEnabled(false);
			
			RelativeLayout wifiView = (RelativeLayout) findViewById(R.id.wifi_item);
			wifiView.setVisibility(View.GONE);
		}
	}
	
	protected void setWifi()
	{
		// The connection is checked again instead of trusting what the screen showed, since it may
		// have dropped since showMessage ran; the service is enabled and notified only when a
		// network was actually stored.
		if (attemptSetWifi()) {
			Main.enableService(this);
			Main.notifyServiceOfNetworkChange(this);
		} else {
			Toast.makeText(this, "Connect to your home WiFi first", Toast.LENGTH_LONG).show();
		}
	}
	
	protected boolean attemptSetWifi()
	{
		boolean result = false;
		logV("attemptSetWifi()");
		WifiDetails wifi = UnlockService.getWifiDetails(getApplicationContext());
		if (wifi.isConnected()) {
			addNetwork(wifi.getSsid(), wifi.getBssid());
			toast(R.string.add_success);
			result = true;
		}
		return result;		
	}

	/**
	 * Add the wireless network to the list of home networks.
	 */
	protected boolean addNetwork(String ssid, String bssid)
	{
		boolean result = false;
		logV("addNetwork(" + ssid + ", " + bssid + ")");
		
		SharedPreferences networks = getSharedPreferences("networks", Context.MODE_PRIVATE);
		// Only a BSSID not yet stored triggers the NETWORKS_CHANGED service start and the
		// "Add Network" event, and only then is true returned; both branches write, so an existing
		// entry gets its SSID refreshed.
		if (!networks.contains(bssid)) {
			// added a new network
			networks.edit().putString(bssid, ssid).commit();
			// notify service
			Intent i = new Intent(this, UnlockService.class);
			i.putExtra(UnlockService.EXTRA_COMMAND, UnlockService.NETWORKS_CHANGED);
			this.startService(i);
			logEvent("Add Network");
			result = true;
		} else {
			// updated an existing network (or it was exactly the same)
			networks.edit().putString(bssid, ssid).commit();
		}
		
		return result;
	}
}
