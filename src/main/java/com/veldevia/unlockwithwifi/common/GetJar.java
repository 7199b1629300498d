/*
 * Guides the user to install the full app through the GetJar client. It checks whether
 * unknown-source installs are allowed and whether the client and the full app are present, and
 * shows the matching message. Installing either starts the DownloadGetJar service and waits for
 * its ordered broadcasts, or opens the stored app link inside the client. A downloaded client APK
 * goes to the system package installer. The installer, the client and the settings screen each
 * report back through onActivityResult, which moves on to the next step. The receiver field also
 * marks whether a download result is still wanted.
 */
package com.veldevia.unlockwithwifi.common;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.apsalar.sdk.Apsalar;
import com.commonsware.cwac.wakeful.WakefulIntentService;

import java.io.File;

public class GetJar extends UWWActivity {
	
	/**
	 * Intent extra choosing whether onCreate starts installing at once (MODE_INSTALL_NOW) or waits
	 * for the button.
	 */
	protected static final String EXTRA_MODE = "mode";
	protected static final String MODE_NORMAL = "mode_normal";
	protected static final String MODE_INSTALL_NOW = "mode_install_now";

	private static final String GETJAR_PACKAGE_NAME = "getjar.android.client";
	
	/**
	 * Request codes that tell onActivityResult which launched screen is returning.
	 */
	private static final int REQUEST_CODE_INSTALL_GETJAR = 0;
	private static final int REQUEST_CODE_INSTALL_UWW = 1;
	private static final int REQUEST_CODE_UNKNOWN_SOURCES = 2;

	private String mode;
	
	ProgressDialog loadingDialog;
	DownloadGetJarReceiver downloadGetJarReceiver;
	
	/**
	 * Cached INSTALL_NON_MARKET_APPS value, where 1 means allowed. Reads default to 1, so an
	 * absent setting counts as allowed.
	 */
	int allowedNonMarketApp = 0;
	
	Uri getjarUri = null;
	Uri uwwUri = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		logV("onCreate()");
		
		mode = getExtra(EXTRA_MODE, MODE_NORMAL);

		setContentView(R.layout.getjar);

		setupBtn(R.id.btn_next);
		
		// Read before the auto-start check, so install-now mode proceeds only when unknown sources
		// are allowed. Otherwise showMessage asks the user to enable them.
		allowedNonMarketApp = Settings.Secure.getInt(getContentResolver(), android.provider.Settings.Secure.INSTALL_NON_MARKET_APPS, 1);
		if (mode.equals(MODE_INSTALL_NOW) && allowedNonMarketApp == 1) {
			beginInstallation();
		}

	}
	
	@Override
	protected void onDestroy() {
		// Unregistering here keeps the receiver from outliving the activity.
		unregisterGetJarReceiver();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-read on every resume because the user may have changed the setting in the system
		// screen meanwhile.
		allowedNonMarketApp = Settings.Secure.getInt(getContentResolver(), android.provider.Settings.Secure.INSTALL_NON_MARKET_APPS, 1);
		showMessage();
	}

	@Override
	public void onClick(View v) {
		// Order of choices: launch the installed full app, else send the user to enable unknown
		// sources, else start installing.
		if (v.getId() == R.id.btn_next) {
			if (isUWWInstalled())
			{
				startUWWFull();
				finish();
			}
			else if (allowedNonMarketApp <= 0)
			{
				openApplicationSettings();
			}
			else {
				beginInstallation();
			}
		}
	}
	
	private void beginInstallation()
	{
		if (isUWWInstalled()) {
			// don't install twice.
			return;
		}
		
		// If the client exists but the stored app link is blank, the download service still runs.
		// Because the client is installed, the service only refreshes the links and answers
		// URLS_ONLY_SUCCESS.
		if (isGetJarInstalled())
		{
			HiddenPrefs hidden = new HiddenPrefs(getApplicationContext());
			String uwwApkUrl = hidden.getUwwApkUrl();
			if (uwwApkUrl.trim().length() <= 0)
			{
				installGetJar();
			}
			else {
				installUww(uwwApkUrl);
			}
		}
		else {
			installGetJar();
		}
	}
	
	private void openApplicationSettings()
	{
		Apsalar.event("Activity Application Settings");
		
		Intent intent = new Intent();
	    // From API 14 the security settings screen is opened, otherwise the application settings
	    // screen; its return is handled under REQUEST_CODE_UNKNOWN_SOURCES.
	    if (android.os.Build.VERSION.SDK_INT >= 14)
	    {
	    	intent.setAction(Settings.ACTION_SECURITY_SETTINGS);
	    }
	    else {
	    	intent.setAction(Settings.ACTION_APPLICATION_SETTINGS);
	    }
		startActivityForResult(intent, REQUEST_CODE_UNKNOWN_SOURCES);
	}
	
	private void startUWWFull()
	{
		  // Reached only after isUWWInstalled returned true.
		  Intent intent = getPackageManager().getLaunchIntentForPackage(Main.PACKAGE_NAME_FULL);
		  intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		  startActivity(intent);
	}
	
	private void installUww(String uwwApkUrl) {
		
		uwwUri = Uri.parse(uwwApkUrl); 
		
		if (loadingDialog != null)
		{
			loadingDialog.dismiss();
		}
		// Indeterminate progress dialog that the user cannot cancel. It is dismissed in
		// onActivityResult when the client returns.
		loadingDialog = ProgressDialog.show(this, getString(R.string.loading_dialog), getString(R.string.please_wait), true);

		Intent i = new Intent(Intent.ACTION_VIEW, uwwUri);
		// Limiting the VIEW intent to the client package makes the client, not a browser, open the
		// link. If no such activity exists, the exception produces an error dialog.
		i.setPackage(GETJAR_PACKAGE_NAME);
		try {
			startActivityForResult(i, REQUEST_CODE_INSTALL_UWW); 
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
			showGenericDialog(R.string.error);
		}
	}
	
	private void showMessage() {
		TextView msg = (TextView) findViewById(R.id.message);
		View readyToDownload = findViewById(R.id.readyToDownload);
		View getjarLine = findViewById(R.id.getjarLine);
		View unknownSrc = findViewById(R.id.unknownSrcImage);

		// Uses the same order of checks as onClick, so the text shown matches what the button will
		// do.
		if (isUWWInstalled())
		{
			msg.setText(R.string.full_version_installed);
			msg.setVisibility(View.VISIBLE);
			readyToDownload.setVisibility(View.GONE);
			getjarLine.setVisibility(View.GONE);
			unknownSrc.setVisibility(View.GONE);
		}
		else if (allowedNonMarketApp <= 0) {
			msg.setText(R.string.enable_unknown_sources);
			msg.setVisibility(View.VISIBLE);
			unknownSrc.setVisibility(View.VISIBLE);
			readyToDownload.setVisibility(View.GONE);
			getjarLine.setVisibility(View.GONE);
		}
		else if (isGetJarInstalled())
		{
			msg.setVisibility(View.GONE);
			readyToDownload.setVisibility(View.VISIBLE);
			getjarLine.setVisibility(View.GONE);
			unknownSrc.setVisibility(View.GONE);
		}
		else {
			msg.setVisibility(View.GONE);
			readyToDownload.setVisibility(View.GONE);
			getjarLine.setVisibility(View.VISIBLE);
			unknownSrc.setVisibility(View.GONE);
		}
	}

	private boolean isGetJarInstalled() {
		try{
			getPackageManager().getApplicationInfo(GETJAR_PACKAGE_NAME, 0);
			return true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}
	
	private boolean isUWWInstalled() {
		return Utils.isFullVersionInstalled(this);
	}

	public void installGetJar() {

		try {

			if (loadingDialog != null)
			{
				loadingDialog.dismiss();
			}
			// This dialog can be cancelled. Cancelling unregisters the receiver, so the
			// still-running service's result is not delivered here.
			loadingDialog = ProgressDialog.show(GetJar.this, getString(R.string.loading_dialog), getString(R.string.please_wait), true, true, new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface arg0) {
					unregisterGetJarReceiver();
				}});
			
			// The receiver is registered before the service starts, so no result broadcast can
			// arrive unheard.
			registerGetJarReceiver();
			WakefulIntentService.sendWakefulWork(GetJar.this, DownloadGetJar.class);


		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
			showGenericDialog(R.string.download_failed);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any progress dialog ends when a launched screen returns, whatever its result code.
		if (loadingDialog != null)
		{
			loadingDialog.dismiss();
		}
		switch (requestCode) {
		case REQUEST_CODE_INSTALL_GETJAR:
			
			// Installation is verified with the package manager instead of the installer's result
			// code. On success the app link is opened in the client right away.
			if (isGetJarInstalled()) {
				Apsalar.event("GetJar Installed");
				
				HiddenPrefs hidden = new HiddenPrefs(getApplicationContext());
				String uwwApkUrl = hidden.getUwwApkUrl();
				if (uwwApkUrl != null && uwwApkUrl.length() > 0)
				{
					installUww(uwwApkUrl);
				}
			}
			break;	
			
		case REQUEST_CODE_INSTALL_UWW:
			if (isUWWInstalled())
			{
				Apsalar.event("UWW Installed from GetJar");
			}
			break;
		case REQUEST_CODE_UNKNOWN_SOURCES:
			// Re-read here because onActivityResult runs before onResume refreshes the value.
			allowedNonMarketApp = Settings.Secure.getInt(getContentResolver(), android.provider.Settings.Secure.INSTALL_NON_MARKET_APPS, 1);
			if (allowedNonMarketApp == 1)
			{
				beginInstallation();
			}
			break;
		}

	}
	
	private void registerGetJarReceiver() {
		IntentFilter filter = new IntentFilter(DownloadGetJar.ACTION_GETJAR_DOWNLOAD_FAILURE);
		filter.addAction(DownloadGetJar.ACTION_GETJAR_DOWNLOAD_SUCCESS);
		filter.addAction(DownloadGetJar.ACTION_GETJAR_DOWNLOAD_URLS_ONLY_SUCCESS);
		// Priority 1 puts this receiver ahead of default-priority receivers of the ordered
		// broadcast, so abortBroadcast can keep them from seeing a success.
		filter.setPriority(1);
		// Drops any earlier receiver first, so repeated taps never leave two registered.
		unregisterGetJarReceiver();
		downloadGetJarReceiver = new DownloadGetJarReceiver();
		registerReceiver(downloadGetJarReceiver, filter);
	}

	private void unregisterGetJarReceiver() {
		if (downloadGetJarReceiver != null)
		{
			try {
				unregisterReceiver(downloadGetJarReceiver);
				// Cleared only after a successful unregister. onReceive checks this null field to
				// ignore late deliveries.
				downloadGetJarReceiver = null;
			}
			catch (IllegalArgumentException e)
			{
				Log.e(TAG, e.getMessage());
			}
		}
	}

	private class DownloadGetJarReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			// Dismissed before the null check, so the spinner ends even for a result that is then
			// ignored.
			if (loadingDialog != null)
			{
				loadingDialog.dismiss();
			}
			
			// A null field means the wait was cancelled or the activity is being torn down, so the
			// result is dropped.
			if (downloadGetJarReceiver == null)
			{
				return;
			}
			
			if (intent.getAction().equals(DownloadGetJar.ACTION_GETJAR_DOWNLOAD_SUCCESS))
			{
				// Consumes the ordered success broadcast so lower-priority receivers do not act on
				// it too.
				abortBroadcast();
				String getJarApkFile = intent.getExtras().getString(DownloadGetJar.EXTRA_GETJAR_APK_FILE);
	
				Intent i = new Intent(Intent.ACTION_VIEW);
				// The APK MIME type with a file URI hands the downloaded file to the system
				// package installer.
				i.setDataAndType(Uri.fromFile(new File(getJarApkFile)), "application/vnd.android.package-archive");
	
				startActivityForResult(i, REQUEST_CODE_INSTALL_GETJAR);
			}
			else if (intent.getAction().equals(DownloadGetJar.ACTION_GETJAR_DOWNLOAD_URLS_ONLY_SUCCESS))
			{
				HiddenPrefs hidden = new HiddenPrefs(getApplicationContext());
				String uwwApkUrl = hidden.getUwwApkUrl();
				// trim().length() rejects the blank link stored when the reply had no AppLink.
				if (uwwApkUrl.trim().length() > 0)
				{
					installUww(uwwApkUrl);
				}
				else {
					showDialog(context, R.string.download_failed);
				}
			}
			else {
				showDialog(context, R.string.download_failed);
			}
			
		}
		
		/**
		 * Builds the alert from the broadcast's context, with one OK button that only dismisses
		 * it.
		 */
		private void showDialog(Context context, int msg) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(context);
			dialog.setMessage(msg);
			dialog.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			dialog.show();
		}
	
	}
}
