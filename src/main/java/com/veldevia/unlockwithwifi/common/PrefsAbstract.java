/*
 * Holds the SharedPreferences handle that subclasses assign, and turns every stored entry except
 * the password into key = value lines for the log.
 */
package com.veldevia.unlockwithwifi.common;

import android.content.SharedPreferences;
import android.util.Log;

import java.util.Map;

public abstract class PrefsAbstract {

	/**
	 * The subclass constructor must assign this before toString or printPrefsToLog is called.
	 */
	protected SharedPreferences mPrefs;

	/**
	 * Writes the String representation of the preferences to the log.
	 */
	protected void printPrefsToLog(){
		Log.v("UnlockWithWiFi", toString());
	}
	
	/**
	 * Turns the shared preferences in to a String representation. The password
	 * is omitted from the String.
	 */
	@Override
	public String toString(){
		Map<String, ?> prefs = mPrefs.getAll();
		StringBuilder builder = new StringBuilder();
		for(String key : prefs.keySet()){
			if(!key.equals(Prefs.PASSWORD)){
				// Lines follow the iteration order of the map returned by getAll, so their order
				// is not fixed.
				builder.append(key).append(" = ").append(prefs.get(key).toString()).append("\n");
			}
		}
		return builder.toString();
	}
	
}
