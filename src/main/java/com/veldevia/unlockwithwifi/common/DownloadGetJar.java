/*
 * Runs in the background under a wake lock. It first asks a cross-promotion endpoint for two
 * download links and stores them in HiddenPrefs. Then, unless the GetJar client package is already
 * installed, it streams the client APK into the public Downloads folder. Outcomes go out as
 * ordered broadcasts carrying one of the three action strings below. GetJar listens with a
 * priority receiver, so it can act on a result and abort the success broadcast. The stored app
 * link is read later by GetJar, not here.
 */
package com.veldevia.unlockwithwifi.common;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.webkit.WebView;

import com.commonsware.cwac.wakeful.WakefulIntentService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadGetJar extends WakefulIntentService {
	static final String TAG = "UnlockWithWiFi";
	/**
	 * Endpoint queried by fetchDownloadUrls. Its JSON reply supplies both the client APK link and
	 * the app's own link, which GetJar later opens inside the client.
	 */
	private static final String urlStr = "https://crosspromo.getjar.com/sdk/gold?appId=YOUR_GETJAR_APP_ID";
	/**
	 * A fixed file name, so each download overwrites the APK left by the previous run in the same
	 * folder.
	 */
	private static final String GET_JAR_APK_FILE_NAME = "GetJar.apk";
	
	/**
	 * Sent with sendOrderedBroadcast. Ordered delivery lets a higher-priority receiver consume the
	 * success result with abortBroadcast.
	 */
	public static final String ACTION_GETJAR_DOWNLOAD_SUCCESS = "com.exampledev.unlockwithwififree.intent.action.ACTION_GETJAR_DOWNLOAD_SUCCESS";
	public static final String ACTION_GETJAR_DOWNLOAD_URLS_ONLY_SUCCESS = "com.exampledev.unlockwithwififree.intent.action.ACTION_GETJAR_DOWNLOAD_URLS_ONLY_SUCCESS";
	public static final String ACTION_GETJAR_DOWNLOAD_FAILURE = "com.exampledev.unlockwithwififree.intent.action.ACTION_GETJAR_DOWNLOAD_FAILURE";
	/**
	 * Extra holding the absolute path of the written APK, set only on the success broadcast.
	 */
	public static final String EXTRA_GETJAR_APK_FILE = "getjar_apk_file";
	public static final String EXTRA_GETJAR_URL = "getjar_url";

	public DownloadGetJar() {
		// The name is required by the IntentService base for its worker thread; the shared log tag
		// is reused for it.
		super(TAG);
	}

	@Override
	protected void doWakefulWork(Intent intent) {

		// The links are refreshed on every run. A false return from network, parse or status
		// errors goes straight to the failure broadcast in the else branch.
		if (fetchDownloadUrls()) {

			HiddenPrefs hidden = new HiddenPrefs(this);
			// Read after fetchDownloadUrls, so it holds the client link that call just stored.
			String apkurl = hidden.getGetJarApkUrl();
			// With the client already present only the links were needed. The caller is told to go
			// on with the stored app link, and nothing is downloaded.
			if (isGetJarInstalled()) {
				Log.v(TAG,"Skipping GetJar download since it's already installed.");
				Intent i = new Intent(ACTION_GETJAR_DOWNLOAD_URLS_ONLY_SUCCESS);
				sendOrderedBroadcast(i, null);
				return;
			}

    		HttpURLConnection c;
    		File dir = null;
    		File outputFile = null;
    		FileOutputStream fos = null;
    		InputStream input = null;

    		// Do some prep work before doing the download.
    		// We want to avoid opening a network connection if we are going to fail before downloading.
    		//
			if (android.os.Build.VERSION.SDK_INT > 7){
			      // API levels above 7 have the public Downloads helper; older ones build the same
			      // path by hand under external storage.
			      dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			}
			else{
				dir = new File(Environment.getExternalStorageDirectory().toString() + "/Download/");
			}
			
			// An existing folder must be writable. A missing one is created together with any
			// missing parents, and failure to create it ends the run.
			if(dir.exists()) 
			{
				if (!dir.canWrite())
				{
					Log.e(TAG, "Could not write to download directory.");
					reportFailure();
					return;
				}
			}
			else {
				if (!dir.mkdirs())
				{
					Log.e(TAG, "Could not create download directory.");
					reportFailure();
					return;
				}
			}
			
    		try {
        		// A malformed stored link makes the URL constructor throw. That is caught below
        		// and reported like any other connection failure.
        		URL url = new URL(apkurl);
        		c = (HttpURLConnection) url.openConnection();
        		c.setRequestMethod("GET");
        		c.setDoOutput(false);
        		c.connect();
  		     	
	
            } catch (Exception e) {
            	Log.e(TAG, e.getMessage());
            	reportFailure();
        		return;
            }
			
			// The file is opened, and so truncated, only after the connection succeeded. A failed
			// connect therefore leaves an earlier APK in place.
			outputFile = new File(dir,GET_JAR_APK_FILE_NAME);
			try {
				fos = new FileOutputStream(outputFile);
				
			} catch (FileNotFoundException e) {
				Log.e(TAG, e.getMessage());
				c.disconnect();
				reportFailure();
				return;
			}

            //Get Input Stream
            try {
				// For error HTTP statuses getInputStream throws IOException, which routes them to
				// this failure path.
				input = c.getInputStream();
			} catch (IOException e2) {
				Log.e(TAG, e2.getMessage());
				c.disconnect();
				try {
					fos.close();
				} catch (IOException e) {
					Log.e(TAG, e2.getMessage());
				}
				reportFailure();
				return;
			}
            
            //Read input stream into buffer in a loop
            //Write out to the output file
            int len = 0;
            // Copies in 1024-byte chunks until read returns -1 at end of stream.
            byte[] buffer = new byte[1024];
            try {

				while ((len = input.read(buffer)) != -1) {

					fos.write(buffer, 0, len);
				}
			} catch (IOException e) {
				
				Log.e(TAG, e.getMessage());

				c.disconnect();

				try {
					fos.close();
				} catch (IOException e1) {
					Log.e(TAG, e.getMessage());
				}
				
				try {
					input.close();
				} catch (IOException e1) {
					Log.e(TAG, e.getMessage());
				}
				
				reportFailure();
				
				return;
			} 
            
            //Close file and input stream
            try {

            	// A failed close counts as a failed download, so success is broadcast only after
            	// the output stream closed without error.
            	c.disconnect();
            	fos.close();
				input.close();
				
			} catch (IOException e) {

				reportFailure();
				return;
			}
            
            Intent i = new Intent(ACTION_GETJAR_DOWNLOAD_SUCCESS);
            // The absolute path lets the receiver build a file URI for the package installer.
            i.putExtra(EXTRA_GETJAR_APK_FILE, outputFile.getAbsolutePath());
            sendOrderedBroadcast(i, null);

		}
		else {
			Log.e(TAG, "Unable to download GetJar due to blank URL.");
			reportFailure();
		}
  
	}
	
	/**
	 * Failure carries no extras, so receivers cannot tell which step failed.
	 */
	private void reportFailure()
	{
    	Intent i = new Intent(ACTION_GETJAR_DOWNLOAD_FAILURE);
        sendOrderedBroadcast(i, null);
	}

	/**
	 * Returns true only when the reply parses as JSON with status ok and a data object; only then
	 * are both links written to HiddenPrefs. Any I/O, JSON or status problem returns false without
	 * touching the stored links.
	 */
	private boolean fetchDownloadUrls()
	{
		// The request carries the device's WebView user-agent string, so the endpoint sees the
		// same agent the browser engine would send.
		String userAgent = new android.webkit.WebView(this).getSettings().getUserAgentString();
		URL url = null;

        try {
        	url = new URL(urlStr);		 
        } catch (MalformedURLException e) {
        	Log.e(TAG, e.getMessage());
        	return false;
        }
         
        HttpURLConnection urlConnection = null;
         
        try {
        	urlConnection = (HttpURLConnection) url.openConnection();
        } catch (IOException e) {
        	Log.e(TAG, e.getMessage());
        	return false;
        }
         
        urlConnection.setDoOutput(false);
        urlConnection.setRequestProperty("User-Agent", userAgent);
         
        StringBuffer response = new StringBuffer();
         
        BufferedReader in = null;
         
        try {	
        	in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()), 8192); 
        } catch (IOException e) {
        	Log.e(TAG, e.getMessage());
        	return false;
        }
         
        String strLine = null;
        
        try {         
			// Lines are joined without separators. JSON treats newlines as whitespace, so the
			// parse is unaffected.
			while ((strLine = in.readLine()) != null) {
				response.append(strLine);
			}
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
			urlConnection.disconnect();
			return false;
		}

        try {
			in.close();
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
		    return false;
		}
		urlConnection.disconnect();
        
		JSONObject jsonObj;
		try {
			jsonObj = new JSONObject(response.toString());
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
			return false;
		}
        // optString gives an empty string when status is absent, so a reply without it takes the
        // error branch. The comparison ignores case, so "OK" also passes.
        if (jsonObj.optString("status").equalsIgnoreCase("ok")) {         
             
            JSONObject data;
			try {
				// Unlike the optString calls, getJSONObject throws when data is missing or not an
				// object, which ends the fetch with false.
				data = jsonObj.getJSONObject("data");
			} catch (JSONException e) {
				Log.e(TAG, e.getMessage());
				return false;
			}
            
            // A missing key is stored as an empty string, so readers must check the links for
            // blankness; GetJar does this with trim().length().
            final String getJarClientUrl = data.optString("GetjarClientAppLink");
            final String uwwUrl = data.optString("AppLink");
             
            HiddenPrefs hidden = new HiddenPrefs(this);
            hidden.setGetJarApkUrl(getJarClientUrl);
            hidden.setUwwApkUrl(uwwUrl);
 
            Log.v(TAG, "Fetched URLs for GetJar download.");
            return true;
            
        } else {
        	// Logs the server's status, or "Status unknown" when absent, followed by any error
        	// text.
        	Log.e(TAG, "Failed to fetch GetJar download URLs. " + jsonObj.optString("status", "Status unknown") + ": " + jsonObj.optString ("error", ""));
            return false;
        }
        
	}
	
	/**
	 * getApplicationInfo throws NameNotFoundException for an absent package, and that is mapped to
	 * false.
	 */
	private boolean isGetJarInstalled() {
		try{
			getPackageManager().getApplicationInfo("getjar.android.client", 0);
			return true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}
	
}
