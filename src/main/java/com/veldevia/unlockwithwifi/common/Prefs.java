/*
 * Wraps the app's default SharedPreferences in typed getters and setters keyed by the string
 * constants below. Every getter returns the matching *_DEFAULT when its key is absent. The two
 * numeric settings are stored as strings and parsed back, falling back to the default on bad text.
 * Setters write with commit(), so the value is on disk when they return.
 */
package com.veldevia.unlockwithwifi.common;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;

public class Prefs extends PrefsAbstract{
	
	// Keys
	public static final String WIFI_ON = "wifi_on";
	public static final String HIDE_BUTTONS = "hide_buttons";
	public static final String WIFI_OFF_ON_DISCONNECT = "wifi_off_on_disconnect";
	public static final String WIFI_TIMEOUT = "wifi_timeout";
	public static final String RINGTONE = "ringtone";
	public static final String NOTIFICATIONS = "notifications";
	public static final String VIBRATE = "vibrate";
	public static final String UNLOCK_WITH_BT = "unlock_with_bt";
	public static final String USE_ADMIN = "use_admin";
	public static final String HIDE_KEYGUARD = "hide_keyguard";
	public static final String TURN_BT_ON = "turn_bt_on";
	public static final String TURN_BT_OFF = "turn_bt_off";
	public static final String TURN_SYNC_ON = "turn_sync_on";
	public static final String TURN_SYNC_OFF = "turn_sync_off";
	public static final String LOCK_DELAY_ENABLED = "enable_lock_delay";
	public static final String LOCK_DELAY_TIME = "lock_delay_time";
	public static final String TURN_GPS_ON = "turn_gps_on";
	public static final String TURN_GPS_OFF = "turn_gps_off";
	public static final String DISABLE_WL_WHEN = "disable_wl_when";
	public static final String PASSWORD = "password";
	
	// Categories
	public static final String CAT_UI = "ui_prefs";
	public static final String CAT_GPS = "gps_prefs";
	public static final String CAT_WIFI = "wifi_settings";
	
	// Defaults
	public static final String RINGTONE_DEFAULT = "";
	public static final boolean NOTIFICATIONS_DEFAULT = false;
	public static final int WIFI_TIMEOUT_DEFAULT = 60;
	public static final boolean VIBRATE_DEFAULT = false;
	public static final boolean WIFI_OFF_ON_DISCONNECT_DEFAULT = false;
	public static final boolean USE_ADMIN_DEFAULT = false;
	/**
	 * Computed once, when the Prefs class is initialised, from Main.getAppVendor(). It is true
	 * only for the AMAZON vendor.
	 */
	public static final boolean HIDE_BUTTONS_DEFAULT = Main.getAppVendor() == UWWActivity.AppVendor.AMAZON;
	public static final boolean HIDE_KEYGUARD_DEFAULT = false;
	public static final boolean TURN_BT_OFF_DEFAULT = false;
	public static final boolean TURN_BT_ON_DEFAULT = false;
	public static final boolean TURN_GPS_OFF_DEFAULT = false;
	public static final boolean TURN_GPS_ON_DEFAULT = false;
	public static final boolean TURN_SYNC_OFF_DEFAULT = false;
	public static final boolean TURN_SYNC_ON_DEFAULT = false;
	public static final boolean LOCK_DELAY_ENABLED_DEFAULT = false;
	public static final int LOCK_DELAY_TIME_DEFAULT = 5;
	/**
	 * The qualified reference to DISABLE_WL_NEVER, which is declared further down, is allowed
	 * because both are compile-time constants. The value is "never".
	 */
	public static final String DISABLE_WL_WHEN_DEFAULT = Prefs.DISABLE_WL_NEVER;
	public static final String PASSWORD_DEFAULT = "";
	
	// Constants
	public static final String DISABLE_WL_WHEN_LOCKED = "locked";
	public static final String DISABLE_WL_WHEN_UNLOCKED = "unlocked";
	public static final String DISABLE_WL_NEVER = "never";
	
	/**
	 * Every instance reads the same default preferences file of the context's package, so separate
	 * Prefs objects see each other's committed writes.
	 */
	public Prefs(Context context) {
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public boolean getWifiAuto() {
		return mPrefs.getBoolean(WIFI_OFF_ON_DISCONNECT, WIFI_OFF_ON_DISCONNECT_DEFAULT);
	}

	/**
	 * Example: a stored "120" returns 120. A stored "abc" throws NumberFormatException, which is
	 * caught and logged, and 60 is returned. A missing key parses the default string "60".
	 */
	public int getWifiTimeout() {
		int timeout = WIFI_TIMEOUT_DEFAULT;
		try{
			timeout = Integer.parseInt(mPrefs.getString(WIFI_TIMEOUT, 
					String.valueOf(WIFI_TIMEOUT_DEFAULT)));
		} catch(NumberFormatException e){
			e.printStackTrace();
		}
		return timeout;
	}

	public void setWifiTimeout(int value) {
		// Stored as a string so that getWifiTimeout's parseInt can read it back.
		mPrefs.edit().putString(Prefs.WIFI_TIMEOUT, String.valueOf(value)).commit();
	}

	public boolean getNotesOn() {
		return mPrefs.getBoolean(NOTIFICATIONS, NOTIFICATIONS_DEFAULT);
	}
	
	/**
	 * The Boolean is unboxed for putBoolean, so a null argument throws NullPointerException.
	 * setDelayEnabled behaves the same way.
	 */
	public void setNotesOn(Boolean value) {
		mPrefs.edit().putBoolean(NOTIFICATIONS, value).commit();
	}
	
	public boolean getVibeOn() {
		return mPrefs.getBoolean(VIBRATE, VIBRATE_DEFAULT);
	}

	public Uri getRingtoneUri() {
		String ringtone = mPrefs.getString(RINGTONE, RINGTONE_DEFAULT);
		return Uri.parse(ringtone);
	}
	
	public boolean getDelayEnabled(){
		return mPrefs.getBoolean(LOCK_DELAY_ENABLED, LOCK_DELAY_ENABLED_DEFAULT);
	}
	
	public void setDelayEnabled(Boolean value) {
		mPrefs.edit().putBoolean(Prefs.LOCK_DELAY_ENABLED, value).commit();
	}
	
	/**
	 * Uses the same parse-with-fallback as getWifiTimeout. Both a missing key and unparsable text
	 * give 5, and the text case logs its stack trace.
	 */
	public int getLockDelay() {
		int delay = LOCK_DELAY_TIME_DEFAULT;
		try{
			
			// This will crash if previously saved as an int
			delay = Integer.parseInt(mPrefs.getString(LOCK_DELAY_TIME, 
					String.valueOf(LOCK_DELAY_TIME_DEFAULT)));
		} catch(NumberFormatException e){
			e.printStackTrace();
		}
		return delay;
	}
	
	public boolean getTurnGPSOn() {
		return mPrefs.getBoolean(TURN_GPS_ON, TURN_GPS_ON_DEFAULT);
	}
	
	public boolean getTurnGPSOff() {
		return mPrefs.getBoolean(TURN_GPS_OFF, TURN_GPS_OFF_DEFAULT);
	}
	
	public String getDisableWLWhen() {
		return mPrefs.getString(DISABLE_WL_WHEN, DISABLE_WL_WHEN_DEFAULT);
	}
	
	/**
	 * Any value outside the three constants is rejected before writing, so a value written through
	 * here is always one of them. A null value throws NullPointerException at the first equals
	 * call.
	 */
	public void setDisableWLWhen(String value) {
		if(!(value.equals(Prefs.DISABLE_WL_WHEN_LOCKED) ||
				value.equals(Prefs.DISABLE_WL_WHEN_UNLOCKED) ||
				value.equals(Prefs.DISABLE_WL_NEVER))){
			throw new IllegalArgumentException(value + " is not a valid value for the WidgetLocker preference");
		} else{
			mPrefs.edit().putString(Prefs.DISABLE_WL_WHEN, value).commit();
		}
	}
	
	public boolean getHideButtons(){
		return mPrefs.getBoolean(HIDE_BUTTONS, HIDE_BUTTONS_DEFAULT);
	}
	
	public boolean getUseAdmin() {
		return mPrefs.getBoolean(USE_ADMIN, USE_ADMIN_DEFAULT);
	}
	
	public void setUseAdmin(boolean value) {
		// Writes the same key the USE_ADMIN checkbox saves to, so the checkbox shows this value
		// the next time the settings screen is built.
		mPrefs.edit().putBoolean(Prefs.USE_ADMIN, value).commit();
	}
	
	public String getPassword() {
		return mPrefs.getString(PASSWORD, PASSWORD_DEFAULT);
	}
	
	public boolean getHideKeyguard() {
		return mPrefs.getBoolean(HIDE_KEYGUARD, HIDE_KEYGUARD_DEFAULT);
	}
	
	public boolean getTurnBTOn() {
		return mPrefs.getBoolean(TURN_BT_ON, TURN_BT_ON_DEFAULT);
	}
	
	public boolean getTurnBTOff() {
		return mPrefs.getBoolean(TURN_BT_OFF, TURN_BT_OFF_DEFAULT);
	}
	
	public boolean getTurnSyncOn() {
		return mPrefs.getBoolean(TURN_SYNC_ON, TURN_SYNC_ON_DEFAULT);
	}
	
	public boolean getTurnSyncOff() {
		return mPrefs.getBoolean(TURN_SYNC_OFF, TURN_SYNC_OFF_DEFAULT);
	}

}
