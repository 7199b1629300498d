/*
 * Runs the main screen of an app that keeps a list of saved Wi-Fi networks and starts or stops a
 * background unlock service. Saved networks sit in the "networks" shared preferences, keyed by
 * BSSID with the SSID as the value. The screen loads them into a list where a long press can
 * delete them, and each change is sent on to the service as an intent command. A toggle writes the
 * enabled flag to hidden preferences and turns the boot and Wi-Fi receivers on or off. The options
 * menu, the bug-report mail, the social buttons and a set of managed dialogs fill out the rest,
 * with first-start setup done in onCreate.
 */
package com.veldevia.unlockwithwifi.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Abstract base for the main activity. It also takes context-menu callbacks for the network list,
 * and its static helpers let other components change service state without an activity instance.
 */
public abstract class Main extends UWWActivity implements View.OnCreateContextMenuListener {
	
	/**
	 * Ids for the activity's managed dialogs. onCreateDialog switches on these values, so each one
	 * must stay unique.
	 */
	protected final static int DIALOG_ABOUT = 1;
	protected final static int DIALOG_SEND_EMAIL = 2;
	protected final static int DIALOG_INSTALL_SENDLOG = 3;
	protected final static int DIALOG_FREE_DISABLED = 4;
	protected final static int DIALOG_LIMITED = 5;
	protected final static int DIALOG_FACEBOOK = 6;
	protected static final int DIALOG_CHOOSE_WIRELESS = 7;
	protected static final int DIALOG_UNLICENSED = 8;
	protected static final int DIALOG_SUPPORT = 9;
	protected static final int DIALOG_FAQ = 10;
	protected static final int DIALOG_PROGRESS = 11;
	
	/**
	 * Package names of the trial and full builds. The trial name is used to reach the trial
	 * build's service and shut it down.
	 */
	public static final String PACKAGE_NAME_FREE = "com.veldevia.unlockwithwifitrial";
	public static final String PACKAGE_NAME_FULL = "com.veldevia.unlockwithwifi";

	/**
	 * Map keys for each list row. loadNetworksList pairs them with the ssid and bssid views in the
	 * row layout.
	 */
	protected static final String SSID = "ssid";
	protected static final String BSSID="bssid";
	
	/**
	 * Store page for the log-sending helper app, opened when that app is missing.
	 */
	protected static final String SENDLOG_URL = "market://details?id=org.l6n.sendlog";
	
	protected static final String UWW_MARKET_URL = "market://details?id=com.veldevia.unlockwithwifi";

	private static final String FACEBOOK_PACKAGE = "com.facebook.katana";

	public static final long FACEBOOK_PAGEID= 103684499725790L;
	
	private static final String FACEBOOK_PAGE_URI = "fb://profile/103684499725790";

    protected static final String URL_FACEBOOK = "http://touch.facebook.com/unlockwithwifi";

	private static final String TWITTER_PACKAGE = "com.twitter.android";

	protected static final String EULA_URL = "http://app.example/unlockwithwifi/eula";

	protected static final String HELP_URL = "http://app.example/unlockwithwifi/faq";

	private static final String URL_FAQ = "http://app.example/unlockwithwifi/faq";

	protected static final String SUPPORT_EMAIL = "support@app.example";

	private static final ArrayList<String> getjarCountries = new ArrayList<String>();

	static {
		getjarCountries.add("US");
		getjarCountries.add("CA");
		getjarCountries.add("UK");
		getjarCountries.add("DE");
		getjarCountries.add("FR");
		getjarCountries.add("IT");
		getjarCountries.add("ES");
	}

	/**
	 * Hidden preferences holding first-start data, the service-enabled flag and the show-FAQ flag.
	 * onCreate sets it up, and isServiceEnabled and showFaqDialog depend on it, so both must run
	 * only after onCreate. getBugReportString swaps in a new instance.
	 */
	HiddenPrefs hidden;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout has to be set before setupBtn and setSocialButtonsVis, because both look up
		// views in it.
		super.onCreate(savedInstanceState);
		logEvent("Activity Main");
		setContentView(R.layout.main);
		

		setupBtn(R.id.btn_start_add);
		setupBtn(R.id.btn_toggle);
		setSocialButtonsVis();
		
		//check for first start and show dialogs, etc.
		hidden = new HiddenPrefs(getApplicationContext());
		// Both flags are read before doFirstStart runs. doFirstStart clears the first-start flag,
		// so the firstStart used below still reflects this launch.
		boolean firstStart = hidden.getFirstStart();
		boolean showWelcome = hidden.getShowWelcome();
		
		// On first start the trial build may be disabled and defaults get written before any
		// screen is chosen below.
		if(firstStart) {
			doFirstStart();
		}

		// At most one follow-up appears, in priority order: welcome screen, then device-admin
		// setup when it is required but not granted, then the FAQ dialog. The FAQ shows only on a
		// later launch, never on the very first one.
		if(showWelcome) {
			openWelcome();
		} else if(Utils.shouldForceDeviceAdmin() && !Utils.isAdminEnabled(this)) {
			openSetup();
		} else if(!firstStart && hidden.getShowFaq()) {
			showDialog(DIALOG_FAQ);
		}
	}

	private void openWelcome() {
		Intent i = new Intent(this, TwoButtonScreen.class);
		// NO_HISTORY keeps the welcome screen out of the back stack, so Back returns here instead
		// of to it.
		i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		i.putExtra(TwoButtonScreen.EXTRA_MODE, TwoButtonScreen.MODE_WELCOME);
		startActivity(i);
	}

	/**
	 * Opens the device-admin intro. Every path that needs admin rights and finds it off ends up
	 * here.
	 */
	private void openSetup() {
		Intent i = new Intent(this, DeviceAdminIntro.class);
		i.putExtra(DeviceAdminIntro.EXTRA_MODE, DeviceAdminIntro.MODE_ICS);
		startActivity(i);
	}

	/**
	 * One-time setup. It tries to disable the trial build, turns notes on by default, then records
	 * that first start is done along with its time, version name and build number. Clearing the
	 * flag is what keeps this from running again on the next launch.
	 */
	protected void doFirstStart() {
		logI("First start");
		logEvent("First Start");
		
		// The dialog appears only when the trial service was found and sent the disable command.
		if(disableFreeVersion()) {
			showDialog(DIALOG_FREE_DISABLED);
		} 
		
		Prefs prefs = new Prefs(getApplicationContext());
		prefs.setNotesOn(true);

		// The version name is "" if package info cannot be read, and the build number falls back
		// to 0 in the same case.
		hidden.setFirstStart(false);
		hidden.setFirstStartTimestamp(System.currentTimeMillis());
		hidden.setFirstVersion(getVersionName());
		hidden.setFirstBuild(getBuildNum());
	}


	/**
	 * Also called from onResume, so changes to the hide-buttons preference show up when returning
	 * from settings. Click listeners are attached only when the buttons are visible.
	 */
	private void setSocialButtonsVis() {
		Prefs prefs = new Prefs(this);
		View socialBtns = findViewById(R.id.social_buttons); 
		if (prefs.getHideButtons()) {
			socialBtns.setVisibility(View.GONE);
		} else {
			socialBtns.setVisibility(View.VISIBLE);
			setListener(R.id.btn_facebook);
			setListener(R.id.btn_tweet);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	/**
	 * Each resume brings the UI back in step with stored state: it rebuilds the network list and
	 * the toggle, then starts or stops the service to match the stored flag.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		logV("onResume()");
		
		// Removes the progress dialog shown by like() and tweet() before they launch an outside
		// activity, so it is gone once the user comes back.
		removeDialog(DIALOG_PROGRESS);
		
		//show or hide social buttons
		setSocialButtonsVis();
		
		//load networks list
		loadNetworksList();

		//check service state
		setButtonState();
		
		// Starting or stopping here keeps the running service in line with the saved flag, even if
		// it changed somewhere else.
		if (isServiceEnabled())
			startUnlockService();
		else
			stopUnlockService();
	}




	/**
	 * The toggle shows the stored flag rather than whether the service is actually running.
	 */
	private void setButtonState() {
		ToggleButton btnToggle = (ToggleButton) findViewById(R.id.btn_toggle);
		btnToggle.setChecked(isServiceEnabled());
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	
	
	/**
	 * Builds one row per saved network. It reads every entry of the "networks" preferences and
	 * maps the key to BSSID and the value's string form to SSID. For example, an entry
	 * "00:11:22:33:44:55" -> "Home" gives a row that shows Home above that address. If reading the
	 * preferences fails, the method returns early and the current list is left as it is.
	 */
	protected void loadNetworksList() {
		String[] from = new String[]{SSID,BSSID};
		int[] to = new int[]{R.id.ssid, R.id.bssid};
		
		List<HashMap<String,String>> fillMaps = new ArrayList<HashMap<String,String>>();
		
		
		// Mode 0 is private mode. deleteNetwork and getBugReportString read the same file by the
		// same name.
		SharedPreferences networks = getSharedPreferences("networks",0);
		Map<String,?> netMap;
		// getAll can fail on a corrupt preferences file. The error is logged and the list is not
		// rebuilt.
		try {
			netMap = networks.getAll();
		} catch (Exception e1) {
			logE(e1.getLocalizedMessage());
			return;
		}
		
		Set<String> networkBssidKeys = netMap.keySet();
		Iterator<String> itr = networkBssidKeys.iterator();
		while (itr.hasNext()) {
			try {
				// Each entry is wrapped on its own, so a bad entry, such as a null value that
				// fails in toString, is logged and skipped while the rest still load.
				String key = itr.next();
				
				//example bssid xx:xx:xx:xx:xx == ssid name
				HashMap<String, String> map = new HashMap<String,String>();
				map.put(SSID, netMap.get(key).toString());
				map.put(BSSID, key);
				fillMaps.add(map);
			} catch (Exception e) {
				logE(e.getLocalizedMessage());
			}
		}
		
		// The context-menu listener set on this list is what lets a long press reach
		// onContextItemSelected.
		ListView view = (ListView) findViewById(R.id.networks_list);
		//for context menu
		view.setOnCreateContextMenuListener(this);
		
		TextView emptyMsg = (TextView) findViewById(android.R.id.empty);
		// The empty-view text appears in place of the list when no networks are saved.
		view.setEmptyView(emptyMsg);
		
		// The adapter fills each wifi_item row by copying the SSID and BSSID map values into the
		// matching TextViews. onContextItemSelected later reads the BSSID back out of that view.
		SimpleAdapter adapter = new SimpleAdapter(this, fillMaps, R.layout.wifi_item, from, to);
		view.setAdapter(adapter);
		// A plain tap only shows a hint, because actions on a network are reached by a long press.
		view.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				Toast.makeText(v.getContext(), getString(R.string.long_press_hint), Toast.LENGTH_SHORT).show();
			}
		});
	}



	/**
	 * Receives clicks from the buttons.
	 */
	@Override
	public void onClick(View view) {
		
		// Sends each button click to its action by view id. Clicks from views with other ids are
		// ignored.
		if (view.getId()==R.id.btn_start_add) {
			openAddNetwork();
			
		} else if (view.getId() == R.id.btn_toggle) {
			// Turning off clears the flag, disables the receivers and stops the service. Turning
			// on follows the same steps in the other direction.
			if (this.isServiceEnabled()) { 
				disableService();
				stopUnlockService();
			} else {
				// When device admin is required and not granted, setup opens and the method
				// returns without enabling anything. The toggle then shows its true state again on
				// the next onResume.
				if(Utils.shouldForceDeviceAdmin()) {
					if(!Utils.isAdminEnabled(this)) {
						openSetup();
						return;
					}
				}
				
				enableService();
				startUnlockService();
			}
		} else if (view.getId() == R.id.btn_facebook) {
			like();
		} else if (view.getId() == R.id.btn_tweet) {
			tweet();
		}
	}




	/**
	 * Adding a network needs device admin only when Utils says it must be forced. Otherwise the
	 * network chooser opens straight away.
	 */
	protected void openAddNetwork() {
		if(Utils.shouldForceDeviceAdmin()) {
			if(Utils.isAdminEnabled(this)) {
				openAddNetworkIfShould();
			} else {
				openSetup();
			}
		} else {
			openAddNetworkIfShould();
		}
	}

	private void openAddNetworkIfShould() {
			Intent i = new Intent(this, ChooseWireless.class);
			startActivity(i);
	}

	/**
	 * The AMAZON vendor gets the limited dialog, and every other vendor goes straight to the store
	 * page.
	 */
	private void getFullVersion() {
		switch (APP_VENDOR) {
		case AMAZON:
			showDialog(DIALOG_LIMITED);
			break;
		default:
			//just goto market
			goToAndroidMarket();
			break;
		}
	}

	/*******************
	 * MENU OPTIONS 
	 *******************/

	protected void openSettings() {
		Intent i = new Intent(this, Preferences.class);
		startActivity(i);
	}

	/**
	 * Creates the options menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		// The report item is removed for the AMAZON vendor, and the buy-full item is removed for
		// every vendor.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.options_menu,menu);
		if(APP_VENDOR == AppVendor.AMAZON) {
			menu.removeItem(R.id.options_report);
		}
		menu.removeItem(R.id.options_buy_full);
		return true;
	}

	/** 
	 * Handles options menu selections.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each handled item returns true. Items not handled here go to the superclass.
		if (item.getItemId() == R.id.options_report) {
			if(APP_VENDOR != AppVendor.AMAZON && !isSendLogInstalled()) {
				//if not installed
				removeDialog(DIALOG_INSTALL_SENDLOG);
				showDialog(DIALOG_INSTALL_SENDLOG);
			} else {
				//if installed
				removeDialog(DIALOG_SEND_EMAIL);
				showDialog(DIALOG_SEND_EMAIL);
			}
		} //end send email
		else if (item.getItemId() == R.id.options_settings) {
			openSettings();
		} //end settings
		else if (item.getItemId() == R.id.options_about) {
			removeDialog(DIALOG_ABOUT);
			showDialog(DIALOG_ABOUT);
		} //end about
		else if (item.getItemId() == R.id.options_help) {
			openHelp();
		} // end help
		else if (item.getItemId() == R.id.options_eula) {
			goToEULA();
		} // end EULA
		else if (item.getItemId() == R.id.options_uninstall) {
			uninstall();
		} //end uninstall
		else if (item.getItemId() == R.id.options_buy_full) {
			getFullVersion();
		} //end buy full
		else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	protected void uninstall() {
		//turn off service so it doesn't restart
		Intent i = new Intent(this, UnlockService.class);
		// The service is first told to uninstall, so it shuts itself down and won't restart. Only
		// then is the system uninstall screen opened for this package.
		i.putExtra(UnlockService.EXTRA_COMMAND, UnlockService.UNINSTALL);
		startService(i);
		// start uninstall
		Uri packageURI = Uri.parse("package:"+
				getPackageName()); 
		// ACTION_DELETE with a "package:" URI asks the system to uninstall the named package, with
		// the user confirming.
		Intent uninstallIntent =
				new Intent(Intent.ACTION_DELETE, packageURI);
		startActivity(uninstallIntent);  
	}

	protected void openHelp() {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(HELP_URL));
		startActivity(i);
	}




	/*******************
	 * SETTINGS 
	 * 
	 *******************/

	protected boolean isServiceEnabled() {
		// Reads the stored flag and does not check whether the service is running. It relies on
		// hidden already being set by onCreate.
		return hidden.getServiceEnabled();
	}

	/**
	 * Sends the ENABLE_SERVICE command. startService can be called again while the service runs
	 * and just delivers the command once more.
	 */
	protected void startUnlockService() {
		logV("startUnlockService()");
		Intent i = new Intent(this, UnlockService.class);
		i.putExtra(UnlockService.EXTRA_COMMAND, UnlockService.ENABLE_SERVICE);
		startService(i);
		
	}

	public void enableService() {
		logV("enableService()");
		enableService(this);
	}
	
	/**
	 * Static, so code without this activity can enable the service. It writes the flag first, then
	 * enables the boot and Wi-Fi receivers so the system delivers their broadcasts again.
	 */
	protected static void enableService(Context context) {
		HiddenPrefs hidden = new HiddenPrefs(context.getApplicationContext());
		hidden.setServiceEnabled(true);
		PackageManager pacman = context.getPackageManager();
		// DONT_KILL_APP stops the package manager from killing this app's process while the
		// component state changes.
		pacman.setComponentEnabledSetting(
				new ComponentName(context,
						BootReceiver.class),
						PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
						PackageManager.DONT_KILL_APP);
		pacman.setComponentEnabledSetting(
				new ComponentName(context,
						WifiReceiver.class),
						PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
						PackageManager.DONT_KILL_APP);
	}
	
	/**
	 * Stops the service without changing the stored flag. Callers that want it to stay off also
	 * call disableService.
	 */
	protected void stopUnlockService() {
		logV("stopUnlockService()");
		Intent i = new Intent(this, UnlockService.class);
		stopService(i);
	}
	
	protected void disableService() {
		logV("disableService()");
		disableService(this);
	}

	/**
	 * Mirror of enableService. It clears the flag and disables both receivers, so neither boot nor
	 * Wi-Fi broadcasts restart the service.
	 */
	protected static void disableService(Context context) {
		HiddenPrefs hidden = new HiddenPrefs(context.getApplicationContext());
		hidden.setServiceEnabled(false);
		PackageManager pacman = context.getPackageManager();
		pacman.setComponentEnabledSetting(
				new ComponentName(context,
						BootReceiver.class),
						PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
						PackageManager.DONT_KILL_APP);
		pacman.setComponentEnabledSetting(
				new ComponentName(context,
						WifiReceiver.class),
						PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
						PackageManager.DONT_KILL_APP);
	}	

	/************************
	 * REPORTING/LOGCAT FUNCTIONS 
	 *************************/

	protected boolean isSendLogInstalled() {
		/** Determines if Sendlog is installed or not.  */
		PackageManager pacman = getPackageManager();
		String pkgname = "org.l6n.sendlog";
		// A non-null launch intent counts as installed. Packages that have no launcher activity
		// count as not installed.
		Intent intent = pacman.getLaunchIntentForPackage(pkgname);
		if (intent!=null) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Uses the same launch-intent test as isSendLogInstalled.
	 */
	protected boolean isTwitterInstalled() {
		PackageManager pacman = getPackageManager();
		Intent intent = pacman.getLaunchIntentForPackage(TWITTER_PACKAGE);
		if (intent!=null) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Same launch-intent test, but any exception from the package manager also reports false.
	 */
	private boolean isFacebookInstalled() {
		try {
			PackageManager pacman = getPackageManager();
			Intent intent = pacman.getLaunchIntentForPackage(FACEBOOK_PACKAGE);
			if (intent!=null) {
				return true;
			} else {
				return false;
			}
		} catch(Exception e) {
			return false;
		}
	}

	/**
	 * Starts the log-sending app with this app's version in the subject and a logcat filter extra.
	 * If this package's own info can't be read, it shows an error toast. If the log app is
	 * missing, it shows the install dialog and also opens that app's store page.
	 */
	@SuppressWarnings("deprecation")
	protected void sendLog() {
		logV("sendLog()");
		PackageManager pacman = getPackageManager();
		PackageInfo info =null;
		try {
			info = pacman.getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			logE(e.getMessage());
		}
		if (info !=null) {
			String pkgname = "org.l6n.sendlog";
			Intent intent = pacman.getLaunchIntentForPackage(pkgname);
			// The bug report goes only to the verbose log here. It is not added to the intent.
			if (intent!=null) {
				// call sendlog
				logV(this.getBugReportString());
				intent.setType("5|com.google.android.gm.ComposeActivityGmail|support@app.example");
				intent.putExtra(Intent.EXTRA_SUBJECT, "UnlockWithWiFi Log v" + info.versionName);
				intent.putExtra("filter", "UnlockWithWiFi:V *:I");
				startActivity(intent);

			} else {
				showDialog(DIALOG_INSTALL_SENDLOG);
				Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(SENDLOG_URL));
				startActivity(marketIntent);
			}
		} else {
			Toast.makeText(this, getString(R.string.error),Toast.LENGTH_LONG).show();
		}
	}


	/**
	 * Sends the report as an email through a chooser. The body is a prompt to describe the
	 * problem, a divider line built from the "do not modify" string, then the device and settings
	 * report. The subject carries the version name, and if package info fails the user gets an
	 * error toast instead.
	 */
	private void sendEmail() {
		PackageManager pacman = getPackageManager();
		PackageInfo info =null;
		try {
			info = pacman.getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			logE(e.getMessage());
		}
		if (info !=null) {
			String describeProblem = getString(R.string.describe_problem);
			String doNotModifyBelow = getString(R.string.do_not_modify_below);
			String bugReportString = getBugReportString();
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("plain/text");
			intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{SUPPORT_EMAIL});
			intent.putExtra(Intent.EXTRA_SUBJECT, "UnlockWithWiFi v" + info.versionName);
			intent.putExtra(Intent.EXTRA_TEXT,describeProblem + "\n\n\n--------- " + doNotModifyBelow + " ---------\n" + bugReportString);
			startActivity(Intent.createChooser(intent, getString(R.string.choose_email_program)));

		} else {
			Toast.makeText(this, getString(R.string.error),Toast.LENGTH_LONG).show();
		}
	}



	/**
	 * Builds a plain-text report with one "name: value" line per field. It covers build details,
	 * kernel version, hidden and visible preference dumps, device-admin state, apps that restrict
	 * passwords, saved-network count and vendor. As a side effect it replaces the shared hidden
	 * field with a new instance.
	 */
	private String getBugReportString() {
		StringBuilder b = new StringBuilder();
		b.append("make: ");
		b.append(Build.MANUFACTURER);
		b.append("\n");
		b.append("model: ");
		b.append(Build.MODEL);
		b.append("\n");
		b.append("device: ");
		b.append(Build.DEVICE);
		b.append("\n");
		b.append("product: ");
		b.append(Build.PRODUCT);
		b.append("\n");
		b.append("android_version: ");
		b.append(Build.VERSION.RELEASE);
		b.append("\n");
		b.append("build_number: ");
		b.append(Build.DISPLAY);
		b.append("\n");
		b.append("kernel_version: ");
		b.append(Utils.getFormattedKernelVersion());
		b.append("\n");

		// The hidden and visible preference objects add their own text through toString. Any line
		// breaks come from those classes.
		hidden = new HiddenPrefs(this);
		b.append(hidden.toString());
		
		boolean adminEnabled = Utils.isAdminEnabled(this.getApplicationContext());
		b.append("device_admin_enabled = " + String.valueOf(adminEnabled)).append("\n");
		
		b.append("apps_restricting_password = ");
		try {
			// If the lookup fails, the message goes into the report in place of the value. The
			// finally block ends the line either way.
			b.append(Utils.getAppsRestrictingPassword(getApplicationContext()));
		} catch(Exception e) {
			b.append("Exception occured: ").append(e.getMessage());
		} finally {
			b.append("\n");
		}
		Prefs prefs = new Prefs(this);
		b.append(prefs.toString());
		
		SharedPreferences networks = getSharedPreferences("networks", 0);
		// Only the number of saved networks is reported, never their names or addresses.
		b.append("network_count = ").append(String.valueOf(networks.getAll().size())).append("\n");
		
		b.append("app_vendor = ");
		b.append(APP_VENDOR);
		b.append("\n");
		return b.toString();
	}

	/**
	 * Returns "" when package info can't be read. A null versionName turns into the text "null"
	 * through String.valueOf.
	 */
	protected String getVersionName() {
		PackageManager pacman = getPackageManager();
		PackageInfo info =null;
		try {
			info = pacman.getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			logE(e.getMessage());
		}
		// The guard covers the NameNotFoundException path, where info stays null.
		return info != null ? String.valueOf(info.versionName) : "";
	}
	
	/**
	 * Returns 0 when any exception occurs. doFirstStart then stores that 0 as the first build
	 * number.
	 */
	private int getBuildNum() {
		int i = 0;
		try {
			i = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (Exception e) {
			logD("Failed to get first build, because of exception getting build number: " + e.getLocalizedMessage());
		}
		return i;
	}

	/**
	 * Opens the store page with no checks. When no activity can handle the URI, startActivity
	 * throws.
	 */
	private void showSendLogInMarket() {
		/** Sends the user to the market to install SendLog. 
		 * Assumes isSendLogInstalled() returned false and nothing checked for here.*/
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=org.l6n.sendlog"));
		startActivity(intent);
	}




	/*******************
	 * CONTEXT MENU
	 *******************/

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.networks_context_menu, menu);
	}



	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The cast holds because the only view that registers for context menus is the AdapterView
		// built in loadNetworksList.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		//This is used for both "get the bssid" and  for "get the selected network"
		TextView bssidView = (TextView) info.targetView.findViewById(R.id.bssid);
		// The row's bssid TextView holds the preferences key, so its text is what gets deleted.
		String bssid = (String) bssidView.getText();


		// Cancel consumes the event and does nothing else. Items not handled here go to the
		// superclass.
		if (item.getItemId() == R.id.context_delete) {
			deleteNetwork(bssid);
			return true;
		} else if (item.getItemId() == R.id.context_cancel) {
			return true;
		} else {
			return super.onContextItemSelected(item);
		}


	}


	/*******************
	 * MANAGE NETWORK LIST
	 *******************/
	
	protected void deleteNetwork(String bssid) {
		// Does nothing for an unknown key. On a match it commits the removal synchronously,
		// rebuilds the list, then tells the service the networks changed.
		SharedPreferences networks = getSharedPreferences("networks",0);
		if (networks.contains(bssid)) {
			networks.edit().remove(bssid).commit();
			loadNetworksList();
			notifyServiceOfNetworkChange();
			return;
		}
	}
	
	/** Notifies the service that a network has changed. */
	public void notifyServiceOfNetworkChange() {
		notifyServiceOfNetworkChange(this);
	}
	
	/**
	 * Static, so other components can tell the service after they edit the network list.
	 */
	protected static void notifyServiceOfNetworkChange(Context context) {
		Intent i = new Intent(context, UnlockService.class);
		i.putExtra(UnlockService.EXTRA_COMMAND, UnlockService.NETWORKS_CHANGED);
		context.startService(i);
	}
	
	/*******************
	 * DIALOGS AND OTHER POPUPS
	 *******************/
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Builds a managed dialog for each id. The framework caches the result until removeDialog
		// is called, which is why the button handlers remove their own id. Ids that have no case
		// here return null.
		Dialog dialog = null;
		switch (id) {
		case DIALOG_ABOUT:
			dialog = showAbout();
			break;
		case DIALOG_SEND_EMAIL:
			dialog = showSendEmailDialog();
			break;
		case DIALOG_INSTALL_SENDLOG:
			dialog = showInstallSendLogDialog();
			break;
		case DIALOG_FREE_DISABLED:
			dialog = showFreeDisabledDialog();
			break;
			// On cancel the app shuts down: it disables the service and finishes the activity.
			case DIALOG_UNLICENSED:
				dialog = showUnlicensedDialog();
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	
					@Override
					public void onCancel(DialogInterface dialog) {
						shutDown();
					}});
				break;
			case DIALOG_FACEBOOK:
				dialog = showFacebookDialog();
				break;
			// An indeterminate progress dialog stays up until onResume removes it.
			case DIALOG_PROGRESS:
				dialog = ProgressDialog.show(this, null, getString(R.string.loading_dialog), true);
				break;
			case DIALOG_FAQ:
				dialog = showFaqDialog();
				break;
				
		}
		return dialog;
	}
	

	/**
	 * The message joins the app name, version name and about text, each separated by a single
	 * space. OK removes the dialog from the cache.
	 */
	protected Dialog showAbout() {
		View view = getLayoutInflater().inflate(R.layout.dialog, null, false);
		TextView text = (TextView) view.findViewById(R.id.message);
		String about = new StringBuilder(getString(R.string.app_name)).append(" ").append(getVersionName()).append(" ").append(
				getString(R.string.about_text)).toString();
		text.setText(about);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.about)
		.setIcon(R.drawable.icon)
		.setView(view)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int id) {
				removeDialog(DIALOG_ABOUT);
			}});
		// The dialog is already showing when it is returned, because show() is called before
		// onCreateDialog hands it back.
		builder.create();
		return builder.show();
	}
	
	/**
	 * OK sends the report: through the log app if it is installed, otherwise by email. Both
	 * buttons remove the dialog.
	 */
	protected Dialog showSendEmailDialog() {
		View view = getLayoutInflater().inflate(R.layout.dialog, null, false);
		TextView text = (TextView) view.findViewById(R.id.message);
		text.setText(R.string.send_email_instructions);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.send_email_dialog_title)
		.setView(view)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int id) {
				removeDialog(DIALOG_SEND_EMAIL);
				// isSendLogInstalled is checked again at click time, so a log app installed since
				// the menu check is still picked up.
				if(isSendLogInstalled()) {
					sendLog(); 
				} else {
					sendEmail();
				}
			}})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					removeDialog(DIALOG_SEND_EMAIL);
				}
			});
		builder.create();
		return builder.show();
	}
	
	/**
	 * OK opens the store page for the log app. Both buttons remove the dialog.
	 */
	protected Dialog showInstallSendLogDialog() {
		View view = getLayoutInflater().inflate(R.layout.dialog, null, false);
		TextView text = (TextView) view.findViewById(R.id.message);
		text.setText(R.string.install_sendlog);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_info)
		.setTitle(R.string.install_sendlog_dialog_title)
		.setView(view).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
			
			@Override
			public void onClick(DialogInterface dialog, int id) {
				removeDialog(DIALOG_INSTALL_SENDLOG);
				showSendLogInMarket();
			}})
			
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					removeDialog(DIALOG_INSTALL_SENDLOG);
				}
			});
		builder.create();
		return builder.show();

	}
	
	/**
	 * Opens the full build's store page only when some activity can handle it, and otherwise shows
	 * a toast. NEW_TASK is added because the context may not be an activity.
	 */
	protected static void goToFullVersion(Context context) {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(UWW_MARKET_URL));
		List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(i,PackageManager.MATCH_DEFAULT_ONLY);
		if (list.size() >=1) {
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		} else {
			Toast.makeText(context, R.string.market_missing, Toast.LENGTH_LONG).show();
		}
	}
	
	protected void goToEULA() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(EULA_URL));
		startActivity(intent);
	}

	
	/**
	 * Tells the user the trial build was disabled. OK just removes it from the cache.
	 */
	protected Dialog showFreeDisabledDialog() {
		View view = getLayoutInflater().inflate(R.layout.dialog, null, false);
		TextView text = (TextView) view.findViewById(R.id.message);
		String msg = getString(R.string.disabled_free);
		text.setText(msg);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(android.R.string.dialog_alert_title)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setView(view)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int id) {
				removeDialog(DIALOG_FREE_DISABLED);

			}});
		builder.create();
		return builder.show();
	}

	/**
	 * Returns true only when the trial build's service exists and was sent the disable command. If
	 * the trial build is missing, the lookup exception is logged and false is returned.
	 */
	private boolean disableFreeVersion() {
		logV("disableFreeVersion()");
		Intent i;
		try {
			// getDisableFreeIntent throws when the trial package or its service is not installed.
			// That exception is the only path that returns false.
			i = getDisableFreeIntent();
		} catch (PackageManager.NameNotFoundException e) {
			// free version not installed.
			logE(e.getLocalizedMessage());
			return false;
		}
		startDisableFreeVersion(i);
		return true;
	}
	
	
	/**
	 * Logs the attempt, then sets the "source" extra to the vendor's string form before starting
	 * the service. This replaces the value getDisableFreeIntent stored under the same key.
	 */
	protected void startDisableFreeVersion(Intent i) {
		logEvent("Attempt Disable Free - " + APP_VENDOR.toString());
		i.putExtra("source", APP_VENDOR.toString());
		startService(i);
	}

	/**
	 * Builds an explicit intent to the trial build's service and adds the DISABLE_SERVICE command.
	 */
	private Intent getDisableFreeIntent() throws PackageManager.NameNotFoundException {
		PackageManager pacman = getPackageManager();
		ComponentName freeService;
		freeService = new ComponentName(PACKAGE_NAME_FREE,
						"com.veldevia.unlockwithwifi.common.UnlockService");
		// throws if the free version is not installed
		pacman.getServiceInfo(freeService, 0);
		// getServiceInfo above throws NameNotFoundException when no such service exists, so
		// reaching this point means the target is present.
		Intent i = new Intent();
		i.setComponent(freeService);
		i.putExtra(UnlockService.EXTRA_COMMAND, UnlockService.DISABLE_SERVICE);
		
		i.putExtra("source", APP_VENDOR);
		return i;
	}

	/**
	 * OK removes the dialog and then runs like().
	 */
	protected Dialog showFacebookDialog() {
		View view = getLayoutInflater().inflate(R.layout.dialog, null, false);
		TextView text = (TextView) view.findViewById(R.id.message);
		String msg = getString(R.string.facebook_dialog);
		text.setText(msg);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_info)
		.setView(view)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int id) {
				removeDialog(DIALOG_FACEBOOK);
				like();
			}});
		builder.create();
		return builder.show();
	}
	
	/**
	 * Opens the page in the installed app through its profile URI, or otherwise in the browser.
	 * The progress dialog stays up until onResume removes it. A failed launch is logged, and the
	 * dialog remains until the next resume.
	 */
	protected void like() {
		logEvent("Facebook Like");
		final String url;
		if(isFacebookInstalled()) {
			url = FACEBOOK_PAGE_URI;
		} else {
			url = URL_FACEBOOK;
		}
		showDialog(DIALOG_PROGRESS);
		try {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
		} catch(Exception e) {
			logE(e.getMessage());
		}
	}

	/**
	 * Web intent template whose two placeholders take the URL-encoded tweet text and link.
	 */
	private static final String URL_TWEET = "https://twitter.com/intent/tweet?text=%s&url=%s";
	private static final String URL_TWEET_FALLBACK = "https://twitter.com/intent/tweet?text=Check%20out%20this%20Android%20app%2C%20Unlock%20With%20WiFi&url=https%3A%2F%2Fmarket.android.com%2Fdetails%3Fid%3Dcom.veldevia.unlockwithwifi";
	
	protected static final String UWW_TWEET_URL = "https://market.android.com/details?id=com.veldevia.unlockwithwifi";
	
	/**
	 * With the app installed, it sends plain text aimed at that package. Without it, it opens the
	 * web intent URL. In both cases the progress dialog goes up before launch, and any launch
	 * failure is only logged.
	 */
	protected void tweet() {
		logEvent("Tweet");
		Intent i = new Intent();
		if(isTwitterInstalled()) {
			i.setPackage(TWITTER_PACKAGE);
			i.setAction(Intent.ACTION_SEND);
			final String full = new StringBuilder(getString(R.string.tweet)).append(" ")
					.append(UWW_TWEET_URL).toString();
			i.putExtra(Intent.EXTRA_TEXT, full);
			i.setType("text/plain");
		} else {
			// The prebuilt fallback URL is used if encoding throws, so the web path always has a
			// URL to open.
			String fullUrl = URL_TWEET_FALLBACK;
			try {
				final String tweet = URLEncoder.encode(getString(R.string.tweet), "UTF-8");
				final String tweetLink = URLEncoder.encode(UWW_TWEET_URL, "UTF-8");
				// Locale.US keeps String.format from applying any locale-specific formatting to
				// the text.
				fullUrl = String.format(Locale.US, URL_TWEET, tweet, tweetLink);
			} catch(Exception e) {}
			i.setAction(Intent.ACTION_VIEW);
			i.setData(Uri.parse(fullUrl));
		}
		// NEW_TASK goes on both intent forms, because they launch activities in other apps.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		showDialog(DIALOG_PROGRESS);
		try {
			startActivity(i);
		} catch(Exception e) {
			logE(e.getMessage());
		}
	}

	
	protected void goToAndroidMarket() {
		logEvent("Buy Full Version - Option");
		goToAndroidMarket(this);
	}
	
	/**
	 * Checks for a handler with queryIntentActivities before launching, so a device without a
	 * store shows the market_missing toast instead of throwing.
	 */
	protected static void goToAndroidMarket(Context context) {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(UWW_MARKET_URL));
		List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(i,PackageManager.MATCH_DEFAULT_ONLY);
		if (list.size() >=1) {
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		} else {
			Toast.makeText(context, R.string.market_missing, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Offers the full build. OK logs the choice and opens the store page, and both buttons remove
	 * the dialog from the cache.
	 */
	protected Dialog showLimitedDialog() {
		logEvent("View Upgrade Dialog");
		View view = getLayoutInflater().inflate(R.layout.dialog, null, false);
		TextView text = (TextView) view.findViewById(R.id.message);
		String msg = getString(R.string.free_limited);
		text.setText(msg);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.buy_full)
		.setIcon(R.drawable.icon)
		.setView(view)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int id) {
				removeDialog(DIALOG_LIMITED);
				logEvent("Buy Full Version - Dialog");
				goToAndroidMarket();
			}})
		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int id) {
				removeDialog(DIALOG_LIMITED);
			}});
		builder.create();
		return builder.show();
	}
	/**
	 * OK removes the dialog and opens the help page in a browser.
	 */
	protected Dialog showSupportDialog() {
		View view = getLayoutInflater().inflate(R.layout.dialog, null, false);
		TextView text = (TextView) view.findViewById(R.id.message);
		text.setText(R.string.no_support);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.help)
		.setIcon(R.drawable.icon)
		.setView(view)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int id) {
				removeDialog(DIALOG_SUPPORT);
				openHelp();
			}});
		builder.create();
		return builder.show();
	}

	protected static String getPackageName(Context context) {
		return context.getPackageName();
	}
	
	protected Dialog showUnlicensedDialog() {
		return null;
	}
	
	/**
	 * Clears the enabled flag and disables the receivers before finishing. It does not send a stop
	 * command to a running service.
	 */
	protected void shutDown() {
		disableService();
		this.finish();
	}
	
	/**
	 * Clears the show-FAQ flag as soon as the dialog is built, so it appears at most once even if
	 * the user cancels. OK opens the help page.
	 */
	protected Dialog showFaqDialog() {
		logEvent("Show FAQ Dialog");
		hidden.setShowFaq(false);
		View view = getLayoutInflater().inflate(R.layout.dialog, null, false);
		TextView text = (TextView) view.findViewById(R.id.message);
		String msg = getString(R.string.faq_dialog);
		text.setText(msg);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.icon)
		.setView(view)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int id) {
				removeDialog(DIALOG_FAQ);
				logEvent("Accept FAQ Dialog");
				openHelp();
			}})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int id) {
					removeDialog(DIALOG_FAQ);
				}});
		builder.create();
		return builder.show();
	}

	/**
	 * Static accessors that let code without an activity read the vendor, verbose and analytics
	 * settings.
	 */
	public static AppVendor getAppVendor() {
		return APP_VENDOR;
	}

	public static boolean getVerbose() {
		return VERBOSE;
	}

	public static boolean getUseAnalytics() {
		return USE_ANALYTICS;
	}
	
}
