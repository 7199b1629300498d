/*
 * Looks up the device's country from its IP address via a web service and stores it in HiddenPrefs
 * as a two-letter uppercase code. The whole response is read, parsed as JSON and checked for an ok
 * statusCode. Every failure is only logged, and the previously stored code stays unchanged. No
 * broadcast or result is returned to the caller, so other code can only see the outcome by reading
 * HiddenPrefs later.
 */
package com.veldevia.unlockwithwifi.common;

import android.content.Intent;
import android.util.Log;

import com.commonsware.cwac.wakeful.WakefulIntentService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses a web service to get the user's country based on the IP address.
 */
public class GetCountry extends WakefulIntentService {
	private static final String TAG = "UnlockWithWiFi";
	private static final String urlStr = "http://api.ipinfodb.com/v3/ip-country/?key=YOUR_IPINFODB_API_KEY&format=json";
	protected static final String COUNTRIES_FILE = "countries";

	public GetCountry() {
		super(TAG);
	}

	@Override
	protected void doWakefulWork(Intent intent) {

		URL url = null;
        try {
        	url = new URL(urlStr);		 
        } catch (MalformedURLException e) {
        	Log.e(TAG, e.getMessage());
        	return;
        }
         
        HttpURLConnection urlConnection = null;
         
        try {
        	urlConnection = (HttpURLConnection) url.openConnection();
        } catch (IOException e) {
        	Log.e(TAG, e.getMessage());
        	return;
        }
         
        // A plain GET with no request body. Unlike DownloadGetJar, no custom user agent is set.
        urlConnection.setDoOutput(false);
        StringBuffer response = new StringBuffer();
         
        BufferedReader in = null;
         
        try {	
        	in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()), 8192); 
        } catch (IOException e) {
        	Log.e(TAG, e.getMessage());
        	return;
        }
         
        String strLine = null;
        
        try {         
			// Lines are joined without separators; JSON parsing is unaffected because newlines are
			// only whitespace.
			while ((strLine = in.readLine()) != null) {
				response.append(strLine);
			}
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
			urlConnection.disconnect();
			return;
		}

        try {
			in.close();
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
		    return;
		}
		urlConnection.disconnect();
        
		JSONObject jsonObj;
		try {
			jsonObj = new JSONObject(response.toString());
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
			return;
		}
        // The check ignores case, so "OK" and "ok" both pass. A missing statusCode gives an empty
        // string from optString and falls to the last branch.
        if (jsonObj.optString("statusCode").equalsIgnoreCase("ok")) {
			// store the country code
			String source = jsonObj.optString("countryCode");
			// Uses the US locale so locale-specific case rules cannot change the letters. For
			// example, " gb " becomes "GB".
			source = source.trim().toUpperCase(Locale.US);
			// Only a result of exactly two letters is stored. Anything else, including an empty
			// value, leaves the previous code in place.
			if (source.length() == 2) {
				HiddenPrefs hidden = new HiddenPrefs(this);
				hidden.setCountryCode(source);
				Log.i(TAG, "Country is " + source);
			} else {
				Log.w(TAG, "Country could not be determined");
			}
        } else if (jsonObj.optString("statusCode").length() > 0) {
        	Log.e(TAG, "Country service returned error code. " + jsonObj.optString("statusCode") + ": " +  jsonObj.optString("statusMessage"));
        } else {
        	Log.e(TAG, "Country service returned unreadable reponse.");
        }
     
	}

}
