/*
 * A plain holder for one reading of the WiFi state: network name, access-point address, IP address
 * as an int, and whether WiFi is on and connected. Each field has a getter and a setter, and
 * nothing is checked, copied or derived.
 */
package com.veldevia.unlockwithwifi.common;

/**
 * Holds the details of the current WiFi connection, as read from WifiManager by
 * Utils.getWifiDetails and UnlockService.getWifiDetails.
 */
public class WifiDetails {

	private String ssid;
	private String bssid;
	private int ipAddress;
	private boolean wifiEnabled;
	private boolean isConnected;

	public String getSsid() { return ssid; }
	public void setSsid(String ssid) { this.ssid = ssid; }

	public String getBssid() { return bssid; }
	public void setBssid(String bssid) { this.bssid = bssid; }

	public int getIpAddress() { return ipAddress; }
	public void setIpAddress(int ipAddress) { this.ipAddress = ipAddress; }

	public boolean isWifiEnabled() { return wifiEnabled; }
	public void setWifiEnabled(boolean wifiEnabled) { this.wifiEnabled = wifiEnabled; }

	public boolean isConnected() { return isConnected; }
	public void setIsConnected(boolean isConnected) { this.isConnected = isConnected; }
}
