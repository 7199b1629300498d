/*
 * Hosts the settings screen. onCreate inflates the preference tree, registers this activity as the
 * change or click listener on each item that needs handling, and removes or disables items the
 * device or vendor cannot use. onResume recomputes the enabled state of the admin and password
 * items every time the screen comes back. onPreferenceChange accepts or vetoes each edit, raises
 * warning dialogs through showDialog and onCreateDialog, and sends an integer command to
 * UnlockService through notifyService. Enabling the device admin takes two steps: the checkbox
 * change is refused and a wizard is started for a result, and only a successful result in
 * onActivityResult ticks the box and notifies the service.
 */
package com.veldevia.unlockwithwifi.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.util.List;

/**
 * The activity is its own listener for both value changes and clicks, so every registered
 * preference ends up in onPreferenceChange or onPreferenceClick, and both of those branch on the
 * preference key.
 */
public class Preferences 
	extends PreferenceActivity 
	implements Preference.OnPreferenceChangeListener,
			Preference.OnPreferenceClickListener{

	// Modes
	public static final String EXTRA_MODE = "mode";
	/**
	 * onCreate compares the mode field against MODE_ENABLE_DEVICE_ADMIN, and only that value makes
	 * it start the admin wizard straight away.
	 */
	public static final int MODE_NORMAL = 100;
	public static final int MODE_ENABLE_DEVICE_ADMIN = 101;

	// Dialogs
	protected static final int DIALOG_LOCK_DELAY = 1;
	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog. Each dialog's buttons call
	 * removeDialog with the same id, so the next showDialog builds a new dialog instead of reusing
	 * a cached one.
	 */
	protected static final int DIALOG_GPS = 2;
	protected static final int DIALOG_UNLOCK_WITH_BT = 3;
	protected static final int DIALOG_WL = 4;
	protected static final int DIALOG_NOTIFICATIONS = 5;
	protected static final int DIALOG_LIMITED = 6;
	
	// Activity request codes
	protected static final int RESULT_ENABLE = 0;
	/**
	 * Request codes for startActivityForResult. onActivityResult switches on them, so they must
	 * stay distinct from each other.
	 */
	protected static final int RESULT_PASSWORD_SET = 2;
	
	protected static final String AUTO_WIFI_ENABLER_URL = "market://details?id=com.aebeinroth.wifihome";
	
	
	protected int mode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		logV("onCreate()");
		super.onCreate(savedInstanceState);
		
		mode = getIntent().getIntExtra(EXTRA_MODE, MODE_NORMAL);

		// Load the preferences from an XML resource
		addPreferencesFromResource(R.xml.preferences);

		// Each lookup below assumes the key exists in R.xml.preferences. A missing key returns
		// null, and the listener registration that follows would then throw NullPointerException.
		PreferenceScreen ps = getPreferenceScreen();

		// Retrieve the list items that need extra processing
        Preference wifiAuto = ps.findPreference(Prefs.WIFI_OFF_ON_DISCONNECT);
        Preference wifiTimeout = ps.findPreference(Prefs.WIFI_TIMEOUT);
        Preference notes = ps.findPreference(Prefs.NOTIFICATIONS);
        Preference vibe = ps.findPreference(Prefs.VIBRATE);
        Preference ringtone = ps.findPreference(Prefs.RINGTONE);
        Preference lockDelayEnabled = ps.findPreference(Prefs.LOCK_DELAY_ENABLED);
        Preference lockDelayTime = ps.findPreference(Prefs.LOCK_DELAY_TIME);
        Preference turnGPSOn = ps.findPreference(Prefs.TURN_GPS_ON);
        Preference turnGPSOff = ps.findPreference(Prefs.TURN_GPS_OFF);
        Preference useAdmin = ps.findPreference(Prefs.USE_ADMIN);
        Preference password = ps.findPreference(Prefs.PASSWORD);
        Preference turnBTOn = ps.findPreference(Prefs.TURN_BT_ON);
        Preference turnBTOff = ps.findPreference(Prefs.TURN_BT_OFF);
        Preference turnSyncOn = ps.findPreference(Prefs.TURN_SYNC_ON);
        Preference turnSyncOff = ps.findPreference(Prefs.TURN_SYNC_OFF);
        Preference wifiOn = ps.findPreference(Prefs.WIFI_ON);
        Preference disableWLWhen = ps.findPreference(Prefs.DISABLE_WL_WHEN);
        ps.findPreference(Prefs.HIDE_BUTTONS);
        
        // Make sure we get notified when the state of these changes
        wifiAuto.setOnPreferenceChangeListener(this);
        wifiTimeout.setOnPreferenceChangeListener(this);
        notes.setOnPreferenceChangeListener(this);
        vibe.setOnPreferenceChangeListener(this);
        ringtone.setOnPreferenceChangeListener(this);
        lockDelayEnabled.setOnPreferenceChangeListener(this);
        lockDelayTime.setOnPreferenceChangeListener(this);
        turnGPSOn.setOnPreferenceChangeListener(this);
        turnGPSOff.setOnPreferenceChangeListener(this);
        useAdmin.setOnPreferenceChangeListener(this);
        // PASSWORD and WIFI_ON behave as buttons rather than stored values, so they get click
        // listeners instead of change listeners, and onPreferenceClick handles them.
        password.setOnPreferenceClickListener(this);
        turnBTOn.setOnPreferenceChangeListener(this);
        turnBTOff.setOnPreferenceChangeListener(this);
        turnSyncOn.setOnPreferenceChangeListener(this);
        turnSyncOff.setOnPreferenceChangeListener(this);
        wifiOn.setOnPreferenceClickListener(this);
        disableWLWhen.setOnPreferenceChangeListener(this);
        
        // Remove the GPS category for API level 14 and up
		if(Build.VERSION.SDK_INT >= 14) removePref(ps, Prefs.CAT_GPS);
        
        // Disable GPS settings if the device doesn't have GPS
        else if(!hasGPS()){
        	// This branch runs only below API 14 when no GPS provider is listed. The GPS category
        	// is still on screen in that case, so its two items are greyed out instead of removed.
        	turnGPSOn.setEnabled(false);
        	turnGPSOn.setSummary(R.string.option_disabled);
        	turnGPSOff.setEnabled(false);
        	turnGPSOff.setSummary(R.string.option_disabled);
        }
        
        // Disable bluetooth settings if the device has no bluetooth
        if(!hasBluetooth()){
        	// hasBluetooth returns false when there is no default adapter or when
        	// Utils.isKindleFire() reports true. In either case both Bluetooth items stay visible
        	// but cannot be changed.
        	turnBTOn.setEnabled(false);
        	turnBTOn.setSummary(R.string.option_disabled);
        	turnBTOff.setEnabled(false);
        	turnBTOff.setSummary(R.string.option_disabled);
        }
        
        // Disable widget locker settings if it isn't installed
        if(!hasWL()){
        	disableWLWhen.setEnabled(false);
        	// Besides greying out the list, this stores DISABLE_WL_NEVER, so a choice made earlier
        	// while the package was installed is not left in the store. setDisableWLWhen accepts
        	// this constant without throwing.
        	Prefs prefs = new Prefs(this);
        	prefs.setDisableWLWhen(Prefs.DISABLE_WL_NEVER);
        }
        
        // Launch the device administrator wizard
        if(mode == MODE_ENABLE_DEVICE_ADMIN){
			// The box is cleared first. It is ticked again only when onActivityResult receives
			// RESULT_OK for RESULT_ENABLE.
			setUseAdminChecked(false);
        	launchDeviceAdminWizard();
        }
		
        // Remove the Auto Wifi Enabler link and the UI category if using Amazon
		if(Main.getAppVendor() == UWWActivity.AppVendor.AMAZON) {
			PreferenceGroup wifiCat = (PreferenceGroup) ps.findPreference(Prefs.CAT_WIFI);
			removePref(wifiCat, Prefs.WIFI_ON);
			
			// uiCategory must exist in the XML. removePref calls findPreference on it, so a null
			// category throws there before its key is ever read.
			PreferenceGroup uiCategory = (PreferenceGroup) findPreference(Prefs.CAT_UI);
			removePref(uiCategory, Prefs.HIDE_BUTTONS);
			// The child is removed first and then the whole category is removed from the root
			// screen, using the key read back from the group.
			removePref(ps, uiCategory.getKey());
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

        // This runs on every return to the screen, including after the admin wizard finishes, so
        // the password item follows the current admin state each time.
        PreferenceScreen ps = getPreferenceScreen();
        Preference useAdmin = ps.findPreference(Prefs.USE_ADMIN);
		Preference password = ps.findPreference(Prefs.PASSWORD);
		
		// Device admin is forced on, so the password can always be set
		if(Utils.shouldForceDeviceAdmin()){
			useAdmin.setEnabled(false);
			useAdmin.setSummary(R.string.device_admin_pref_ics);
			password.setEnabled(true);
		} 
		
		// Disable the feature if Eclair or below
		else if(Build.VERSION.SDK_INT < 8){
			useAdmin.setEnabled(false);
			useAdmin.setSummary(R.string.disabled_eclair);
			password.setEnabled(false);
		} 
		
		else{
			// Here the admin checkbox keeps its enabled state, and the password can be edited only
			// while Utils.isAdminEnabled reports the device admin as active.
			password.setEnabled(Utils.isAdminEnabled(this));
		}
	}

	/**
	 * Removes the preference given its key.
	 * @param group
	 * @param prefName
	 * @return true if the preference existed and was removed
	 */
	private boolean removePref(PreferenceGroup group, String prefName){
		// findPreference searches nested groups recursively, but removePreference only removes
		// direct children of the group. A key found deeper in the tree therefore returns false and
		// stays on screen.
		Preference pref = group.findPreference(prefName);
		return (pref != null) ? group.removePreference(pref) : false;
	}

	
	/**
	 * Returns true only when the settings package declares a receiver with the exact class name
	 * below and that receiver is exported. The loop stops at the first match.
	 */
	private boolean canToggleGPS() {
	    boolean result = false;
	    final PackageManager pacman = getPackageManager();
	    
	    PackageInfo pacInfo = null;

	    try {
	        // Only receivers are requested. A NameNotFoundException means the settings package is
	        // absent, and the method then returns false straight away.
	        pacInfo = pacman.getPackageInfo("com.android.settings", PackageManager.GET_RECEIVERS);
	    } catch (PackageManager.NameNotFoundException e) {
	        e.printStackTrace();
	        return false; //package not found
	    }
	    
	    if(pacInfo != null){
	        for(ActivityInfo actInfo : pacInfo.receivers){
	            //test if receiver is exported. if so, we can toggle GPS.
	            if(actInfo.name.equals(
	            		"com.android.settings.widget.SettingsAppWidgetProvider") && actInfo.exported){
	                // A receiver with the right name that is not exported is skipped, so in that
	                // case the result stays false.
	                result = true;
	                break;
	            }
	        }
	    }
	    
	    return result;
	}
	
	
	/**
	 * Checks if Widget Locker is installed
	 * @return whether WL is installed
	 */
	private boolean hasWL(){
		// A launch intent is used as the install test, so an installed package with no launcher
		// activity is treated as missing.
		PackageManager pacman = getPackageManager();
		Intent intent = pacman.getLaunchIntentForPackage("com.teslacoilsw.widgetlocker");
		return intent != null;
	}
	
	
	@Override
	public void onDestroy(){
		logV("onDestroy()");
		super.onDestroy();
	}
	
	private void logV(String s){
		// The message is prefixed with the runtime class's simple name, so a subclass logs under
		// its own name. Nothing is logged unless Main.getVerbose() returns true.
		if(Main.getVerbose()) Log.v("UnlockWithWiFi", this.getClass().getSimpleName() + "." + s);
	}
	
	/**
	 * Updates the service with a command.
	 * @param cmd
	 */
	private void notifyService(int cmd){
		// The command integer travels in the EXTRA_COMMAND extra. startService delivers repeated
		// calls to the single running UnlockService instance instead of creating new ones.
		Intent i = new Intent(this, UnlockService.class);
		i.putExtra(UnlockService.EXTRA_COMMAND, cmd);
		startService(i);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String key = preference.getKey();
		logV("onPreferenceChange(" + key + ", " + newValue.toString() + ")");
		
		// Show the delay warning if the lock delay is being enabled
		if(key.equals(Prefs.LOCK_DELAY_ENABLED) && (Boolean) newValue){
			// showDialog does not veto the change. Execution continues, the method still returns
			// true, and the value is saved while the warning is shown.
			showDialog(DIALOG_LOCK_DELAY);
		}
		
		// Enabling and disabling take different paths. Enabling hands the checkbox over to the
		// wizard result and returns early. Disabling is accepted at once and falls through to the
		// shared notifyService(PREFS_CHANGED), so the service receives DEVICE_ADMIN_DISABLED and
		// then PREFS_CHANGED.
		if(key.equals(Prefs.USE_ADMIN)){
			
			// Launch the device admin wizard if the admin is being enabled
			if((Boolean) newValue == true){
				launchDeviceAdminWizard();
				
				// Don't check the preference here; it is checked once the
				// wizard returns a successful result.
				return false; 
			}
			
			else{
				
				// Disable the password field
				getPreferenceManager().findPreference(Prefs.PASSWORD).setEnabled(false);
				
				// Tell the service that the admin setting changed
				notifyService(UnlockService.DEVICE_ADMIN_DISABLED);
			}
			
		}
		
		// This applies to unchecking as well as checking, so when toggling is unavailable neither
		// GPS box can change. Returning false keeps the stored value and skips the
		// notifyService(PREFS_CHANGED) below.
		if((key.equals(Prefs.TURN_GPS_ON) || key.equals(Prefs.TURN_GPS_OFF)) && !canToggleGPS()){
			showDialog(DIALOG_GPS);
			return false;
		}
		
		// Warn if WidgetLocker is to be disabled when unlocked while the
		// device admin is in use.
		if(key.equals(Prefs.DISABLE_WL_WHEN)){
			// The warning is advisory and the new list value is still accepted. The admin state is
			// read from the on-screen checkbox through isUseAdminChecked.
			if(isUseAdminChecked() &&
					newValue.toString().equals(Prefs.DISABLE_WL_WHEN_UNLOCKED)){
				showDialog(DIALOG_WL);
			}
		}
		
		// Display a warning when notifications are being turned off
		if(key.equals(Prefs.NOTIFICATIONS) && ((Boolean) newValue) == false){
			// Like the lock delay warning, this does not block the change; the value is saved
			// after the dialog appears.
			showDialog(DIALOG_NOTIFICATIONS);
		}
		
		// Notify the service that a setting has changed
		notifyService(UnlockService.PREFS_CHANGED);
		
		// Returning true lets the preference framework persist newValue. The framework writes the
		// value after this listener returns, so the service intent above is sent before the new
		// value is stored.
		return true;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		String key = preference.getKey();
		
		if(key.equals(Prefs.PASSWORD)){
			// The result comes back in onActivityResult as RESULT_PASSWORD_SET, and only RESULT_OK
			// there sends a command to the service.
			Intent i = new Intent(this, SetPassword.class);
			i.putExtra(SetPassword.EXTRA_MODE, SetPassword.MODE_PASSWORD);
			startActivityForResult(i, RESULT_PASSWORD_SET);
			return true;
		}
        
        // Goto Auto Wifi Enabler in Market
        else if(key.equals(Prefs.WIFI_ON)){
        	gotoAutoWifiEnabler();
        	return true;
        }
		
		// Only PASSWORD and WIFI_ON are registered for clicks in onCreate. This return is reached
		// only if some other preference is given this listener; false then leaves the default
		// click handling in place.
		return false;
	}

	/**
	 * Opens Auto Wifi Enabler in the market app.
	 */
    protected void gotoAutoWifiEnabler(){
		logV("gotoAutoWifiEnabler()");
    	// Opens ACTION_VIEW on the store URI in AUTO_WIFI_ENABLER_URL. If no app handles that URI,
    	// startActivity throws ActivityNotFoundException. The AMAZON branch of onCreate removes
    	// the WIFI_ON item, so this is not reachable there.
    	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
        		AUTO_WIFI_ENABLER_URL));
        startActivity(intent);
    }
	
	@Override
	protected Dialog onCreateDialog(int id){
		// The framework calls this the first time showDialog sees an id, and again after
		// removeDialog has discarded that id. Ids without a case return null, and no dialog
		// appears.
		Dialog dialog = null;
		switch(id){
			case DIALOG_LOCK_DELAY:
				dialog = showLockDelayWarning();
				break;
				
			case DIALOG_GPS:
				dialog = showGPSExplanation();
				break;
				
			case DIALOG_WL:
				dialog = showWLWarning();
				break;
				
			case DIALOG_NOTIFICATIONS:
				dialog = showNotesWarning();
				break;
		}
		return dialog;
	}
	
	/**
	 * All the warning builders follow one pattern: inflate R.layout.dialog, put a string resource
	 * into its message view, and show an alert whose buttons discard the cached dialog.
	 */
	private Dialog showNotesWarning() {
		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog, null, false);
		TextView text = (TextView) view.findViewById(R.id.message);
		String msg = getString(R.string.notifications_warning);
		text.setText(msg);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(android.R.string.dialog_alert_title)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setView(view)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// removeDialog dismisses and forgets the dialog, so the next
					// showDialog(DIALOG_NOTIFICATIONS) calls onCreateDialog again and builds a
					// fresh one.
					removeDialog(DIALOG_NOTIFICATIONS);
				}
			});
		
		builder.create();
		// show() builds, displays and returns a dialog, so the dialog is already visible by the
		// time onCreateDialog hands it to the framework.
		return builder.show();
	}

	/**
	 * Raised from onPreferenceChange when LOCK_DELAY_ENABLED changes to true.
	 */
	private Dialog showLockDelayWarning(){
		
		// Inflate the view
		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog, null, false);
		TextView text = (TextView) view.findViewById(R.id.message);
		String about = getString(R.string.lock_delay_warning);
		text.setText(about);
		
		// Build the alert dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(android.R.string.dialog_alert_title)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setView(view)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					removeDialog(DIALOG_LOCK_DELAY);
				}
			});
				
		builder.create();
		return builder.show();
	}
	
	/**
	 * Unlike the other warnings, this one has no title. OK discards the dialog and opens the
	 * explanation page, while Cancel only discards it.
	 */
	private Dialog showGPSExplanation(){
		
		// Inflate the view
		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog, null, false);
		TextView text = (TextView) view.findViewById(R.id.message);
		String about = getString(R.string.gps_explanation);
		text.setText(about);
		
		// Build the alert dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_info)
			.setView(view)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					removeDialog(DIALOG_GPS);
					goToGPSExplanation();
				}
			})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					removeDialog(DIALOG_GPS);
				}
			});
				
		builder.create();
		return builder.show();
	}
	
	/**
	 * Raised when DISABLE_WL_WHEN becomes DISABLE_WL_WHEN_UNLOCKED while the admin checkbox is
	 * ticked.
	 */
	private Dialog showWLWarning(){
		
		// Inflate the view
		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog, null, false);
		TextView text = (TextView) view.findViewById(R.id.message);
		String about = getString(R.string.wl_warning);
		text.setText(about);
		
		// Build the alert dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(android.R.string.dialog_alert_title)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setView(view)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					removeDialog(DIALOG_WL);
				}
			});
				
		builder.create();
		return builder.show();
	}
	
	private void goToGPSExplanation() {
		logV("goToGPSExplanation()");
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(
				"http://developer.example/posts/why-cant-unlock-with-wifi-turn-the-gps-onoff-on-some-devices"));
		// FLAG_ACTIVITY_NEW_TASK starts the viewer in a separate task rather than on top of this
		// activity's stack.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}
	
	/**
	 * Launches the wizard for enabling the device administrator.
	 */
	private void launchDeviceAdminWizard(){
		// Both onCreate and onPreferenceChange start the wizard with RESULT_ENABLE, so every path
		// ends up in the same case of onActivityResult.
		Intent i = new Intent(this, DeviceAdminIntro.class);
		startActivityForResult(i, RESULT_ENABLE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode){
		    case RESULT_ENABLE:
				if(resultCode == Activity.RESULT_OK) {
					// On success, three things happen: the last wizard screen opens, the service
					// receives DEVICE_ADMIN_ENABLED, and setChecked(true) stores USE_ADMIN.
					// setChecked does not call onPreferenceChange, so no PREFS_CHANGED follows. A
					// cancelled wizard leaves the box cleared.
					launchDeviceAdminOutro();
					// Tell the service that the admin was enabled
					notifyService(UnlockService.DEVICE_ADMIN_ENABLED);
					setUseAdminChecked(true);
				}
				break;
	
			case RESULT_PASSWORD_SET:
				// Only a password screen that returns RESULT_OK triggers the service command.
				if(resultCode == Activity.RESULT_OK){
					// Tell the service that the preferences changed
					notifyService(UnlockService.PREFS_CHANGED);
				}
				
			default: super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Sets the checkbox for the USE_ADMIN preference.
	 * @param checked
	 */
	private void setUseAdminChecked(boolean checked){
        // The cast assumes USE_ADMIN is a CheckBoxPreference in the XML; any other type throws
        // ClassCastException. setChecked also saves the value to the shared preferences.
        CheckBoxPreference useAdmin = (CheckBoxPreference) getPreferenceScreen()
        		.findPreference(Prefs.USE_ADMIN);
        useAdmin.setChecked(checked);
	}
	
	/**
	 * Gets the state of the Use Admin checkbox.
	 * @return is the checkbox checked
	 */
	private boolean isUseAdminChecked(){
        CheckBoxPreference useAdmin = (CheckBoxPreference) getPreferenceScreen()
        		.findPreference(Prefs.USE_ADMIN);
        return useAdmin.isChecked();
	}
	
	/**
	 * Starts the final screen of the device admin wizard.
	 */
	private void launchDeviceAdminOutro(){
		Intent i = new Intent(this, OneButtonScreen.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivity(i);
	}
	
	/**
	 * Checks if the device has GPS.
	 * @return has GPS
	 */
	private boolean hasGPS(){
		// getAllProviders lists providers whether or not they are enabled, so a device whose GPS
		// is switched off still counts as having GPS.
		LocationManager locMan = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		List<String> providers = locMan.getAllProviders();
		for(String s : providers){
			if(s.equals(LocationManager.GPS_PROVIDER)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Checks if the device has Bluetooth.
	 * @return has BT
	 */
	private boolean hasBluetooth(){
		if(Utils.isKindleFire()) return false;
		
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// A null default adapter means the platform reports no Bluetooth hardware.
		if (mBluetoothAdapter == null) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Displays the dialog about the preferences limited in the free version.
	 * @return the dialog
	 */
	protected Dialog showLimitedDialog(){
		// Built like the warnings, but with the app icon and a different title. OK discards the
		// dialog and opens the store listing through Main.goToAndroidMarket using the application
		// context; Cancel only discards it.
		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog, null, false);
		TextView text = (TextView) view.findViewById(R.id.message);
		String msg = getString(R.string.free_limited_prefs);
		text.setText(msg);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.buy_full)
			.setIcon(R.drawable.icon)
			.setView(view)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					removeDialog(DIALOG_LIMITED);
					Main.goToAndroidMarket(getApplicationContext());
				}
			})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					removeDialog(DIALOG_LIMITED);
				}
			});
		builder.create();
		return builder.show();
	}

	
	
}
