/*
 * Runs a started service that keeps the device's lock screen off while it is connected to a saved
 * home Wi-Fi access point or Bluetooth device, and restores the lock away from home. Each start
 * intent carries an integer command that handleCommand routes to a handler. The handlers combine
 * settings loaded by readPrefs with live checks of screen, keyguard and network state, then call
 * lock or unlock. Locking uses either a keyguard lock held by the service or, in device-admin
 * mode, a password reset through DevicePolicyManager, and the result is kept in the unlocked flag.
 * Two alarms send WIFI_TIMEOUT and LOCK_DELAY commands back into the service so that locking can
 * wait. A foreground notification, cached in noteStatus, shows whether the device is locked or
 * unlocked.
 */
package com.veldevia.unlockwithwifi.common;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.apsalar.sdk.Apsalar;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;

/**
 * Implements OnKeyguardExitResult only so the service can be passed to exitKeyguardSecurely in
 * enableGuard. The callback's result is ignored.
 */
@SuppressLint("NewApi")
public class UnlockService extends Service implements KeyguardManager.OnKeyguardExitResult {

	/**
	 * Sent by suspendWL and resumeWL as service starts limited to one package. disableWLWhen
	 * ("locked" or "unlocked") chooses which one fires at each home or away transition.
	 */
	private static final String ACTION_WIDGETLOCKER_SUSPEND = "com.teslacoilsw.widgetlocker.SUSPEND";
	private static final String ACTION_WIDGETLOCKER_RESUME = "com.teslacoilsw.widgetlocker.RESUME";
	/**
	 * One of these two is broadcast as an ordered broadcast at each enabled startup, chosen by
	 * isTrialExpired.
	 */
	public static final String ACTION_TRIAL_AUTH_EXPIRED = "com.veldevia.intent.action.ACTION_TRIAL_AUTH_EXPIRED";
	public static final String ACTION_VALIDATE_TRIAL = "com.veldevia.intent.action.ACTION_VALIDATE_TRIAL";
	/**
	 * The two alarm actions keep the Wi-Fi grace alarm and the lock-delay alarm apart.
	 * PendingIntent matching ignores extras, so the action alone lets each stop method cancel only
	 * its own alarm.
	 */
	private static final String ACTION_WIFI_TIMER = UnlockService.class.getName() + ".ACTION_WIFI_TIMER";
	private static final String ACTION_LOCK_DELAY = UnlockService.class.getName() + ".ACTION_LOCK_DELAY";
	private static final String WIDGET_GPS = "3";
	/**
	 * Id of the ongoing locked/unlocked notification that startForeground posts. Warnings use
	 * NOTE_ID and errors use ERROR_NOTE_ID, so the three never replace one another.
	 */
	private static final int LOCK_NOTE_ID = 809;
	public static final String EXTRA_COMMAND = "Command";
	public static final String EXTRA_SSID = "SSID";
	public static final String EXTRA_BSSID = "BSSID";
	public static final String EXTRA_BT_ADDRESS = "BTAddress";
	/**
	 * Shared by every warning note, so a newer warning replaces the previous one in the tray.
	 */
	protected static final int NOTE_ID = 808; 
	private static final int ERROR_NOTE_ID = 810;
	/**
	 * Command codes carried in EXTRA_COMMAND. A missing extra reads as 0, which matches no case
	 * and falls through to the default branch.
	 */
	public static final int ENABLE_KEYGUARD = 1;
	public static final int DISABLE_KEYGUARD = 2;
	public static final int SCREEN_UNLOCKED = 3;
	public static final int SCREEN_ON = 4;
	public static final int WIFI_CONNECTED = 5;
	public static final int WIFI_DISCONNECTED = 6;
	public static final int SCREEN_OFF = 7;
	public static final int BOOT_COMPLETED = 8;
	public static final int PREFS_CHANGED = 9;
	public static final int STOP_SELF = 10;
	public static final int WIFI_DISABLED = 11;
	public static final int WIFI_TIMEOUT = 12;
	public static final int LOCK_DELAY = 13;
	public static final int NETWORKS_CHANGED = 14;
	public static final int DISABLE_SERVICE = 15;
	public static final int DEVICE_ADMIN_DISABLED = 16;
	public static final int DEVICE_ADMIN_ENABLED = 17;
	public static final int DISABLE_DEVICE_ADMIN = 18;
	public static final int SHOW_VALIDATION_FAILED_NOTE = 21;
	public static final int BT_CONNECTED = 22;
	public static final int BT_DISCONNECTED = 23;
	public static final int UNINSTALL = 24;
	public static final int ENABLE_SERVICE = 25;
	public static final int FREE_DISABLED = 26;
	protected static final int ICON_ERROR = android.R.drawable.stat_notify_error;
	protected static final int ICON_NAG = android.R.drawable.stat_notify_more;	
	
	// activity modes
	protected static final int ACTIVITY_FACE_UNLOCK = 1000;
	/**
	 * Progress codes that WatchLog publishes to onProgressUpdate when a matching logcat line
	 * appears.
	 */
	protected static final int ACTIVITY_LOCK_PATTERN = 1001;
	protected static final int ACTIVITY_LOCK_PASSWORD = 1002;
	protected static final int ACTIVITY_LOCK_GENERIC = 1003;
	
	// log messages
	protected static final String LOGCAT_FACE_UNLOCK = "Displayed com.android.facelock";
	/**
	 * Prefixes compared with startsWith against raw ActivityManager logcat lines.
	 */
	protected static final String LOGCAT_LOCK_PATTERN = "Displayed com.android.settings/.ChooseLockPattern";
	protected static final String LOGCAT_LOCK_PASSWORD = "Displayed com.android.settings/.ChooseLockPassword";
	protected static final String LOGCAT_LOCK_GENERIC = "Displayed com.android.settings/.ChooseLockGeneric";
	protected static final String LOGCAT_LOCK_GENERIC8 = "Displayed activity com.android.settings/.ChooseLockGeneric";
	
	/**
	 * Differs from both UNLOCKED and LOCKED, so the next showLockedNote or showUnlockedNote always
	 * posts its notification.
	 */
	public static final int LOCK_STATE_UNKNOWN = -100;
	
	/**
	 * Non-null exactly while this service holds the keyguard disabled. disableGuard sets it and
	 * enableGuard clears it.
	 */
	KeyguardManager.KeyguardLock keylock = null;
	protected PowerManager.WakeLock wakeLock;
	protected boolean useAdmin = false;
	protected String password = null;
	/**
	 * Last lock state shown in the notification. It is used to skip re-posting the same state.
	 */
	public int noteStatus = LOCK_STATE_UNKNOWN;
	public static final int UNLOCKED = 100;
	public static final int LOCKED = 101;
	protected boolean isEnabled = false;
	/**
	 * Both delays are in seconds and are added to the current time with Calendar.add. A value of 0
	 * or less skips the alarm and runs the handler at once.
	 */
	protected int wifiTimeout;
	protected int lockDelayTime;
	protected boolean wifiAuto;
	protected boolean notesOn;
	protected boolean vibeOn;
	protected boolean areReceiversRegistered = false;
	protected boolean isWifiAlarmSet = false;
	protected boolean isLockAlarmSet = false;
	protected boolean isDelayEnabled;
	/**
	 * BSSID of the most recent Wi-Fi connection. The disconnect and timeout handlers read it to
	 * decide whether the network that was lost was home, then clear it.
	 */
	protected String lastBSSID = null;
	protected WifiReceiver wifiReceiver;
	/**
	 * The service's own record of whether it has removed the lock. It is set from the results of
	 * lock and unlock, and is not read back from the system.
	 */
	protected boolean unlocked = false;
	protected boolean turnGPSOn;
	protected boolean turnGPSOff;
	protected boolean turnSyncOff;
	protected boolean turnSyncOn;
	protected boolean turnBTOn;
	protected boolean turnBTOff;
	protected boolean setSleepPolicy = true;
	protected String disableWLWhen;
	/**
	 * True when the lock delay is off. It changes how disconnects, screen unlocks and startup
	 * behave.
	 */
	protected boolean nonDelayLogic;
	protected WatchLog logWatcher;
	/**
	 * When both flags are set, getWifiDetails reports fixed connection values without querying
	 * WifiManager.
	 */
	public static boolean isTestMode = false;
	public static boolean isConnectedForTesting = false;
	/**
	 * Passed as the immediately argument of lock, adminLock and enableGuard. NO_RESET is false, so
	 * in those calls it means "not immediately".
	 */
	private static final boolean IMMEDIATELY = true;
	protected static final boolean NO_RESET = false;
	private static final boolean DELAYED = false;
	/**
	 * When true, handleDeviceAdminDisabled removes the admin and clears state instead of showing
	 * the warning note.
	 */
	boolean suppressDAWarning = false;
	
	/**
	 * Addresses of connected Bluetooth devices that are saved as home. A non-empty set counts as
	 * being home and blocks the Wi-Fi disconnect handlers.
	 */
	protected HashSet<String> connectedBTDevices = new HashSet<String>();

	@Override
	public IBinder onBind(Intent intent) {
		// No binding is offered, so all interaction goes through startService intents.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		logV("onCreate()");

		// isEnabled is read once here. Later commands are ignored (apart from admin removal and
		// uninstall) unless the service is recreated.
		HiddenPrefs hidden = new HiddenPrefs(getApplicationContext());
		isEnabled = hidden.getServiceEnabled();

		try {
			// Loading the class here runs its static initialisation on the thread that calls
			// onCreate, before any WatchLog task is created.
			Class.forName("android.os.AsyncTask");
		} catch(ClassNotFoundException e) {
			e.printStackTrace();
		}
		
		doStartup();
	}
	
	/**
	 * Only when enabled: sends the trial broadcast, warns about restrictive admins, loads
	 * settings, registers receivers, reconciles admin mode, and then sets the lock from current
	 * Wi-Fi state. When disabled it stops at once.
	 */
	private void doStartup() {

		logV("doStartup()");

		if (isEnabled) {

			logI(getClass().getSimpleName() + " starting up");

			if (isTrialExpired()) {
				Intent i = new Intent(ACTION_TRIAL_AUTH_EXPIRED);
				sendOrderedBroadcast(i, null);
			} else { 
				Intent i = new Intent(ACTION_VALIDATE_TRIAL);
				sendOrderedBroadcast(i, null);
			}

			checkForOtherDeviceAdmins();

			readPrefs();

			// Receivers are registered only after readPrefs has set nonDelayLogic, so readPrefs'
			// own re-registration does not run on this first pass.
			registerRecievers();

			// In admin mode a stored password is required. With one, the device is locked through
			// the admin. Without one, admin mode is dropped and the user is told.
			if (useAdmin) {
				if (isAdminEnabled()) {
					Prefs prefs = new Prefs(getApplicationContext());
					String pass = prefs.getPassword();
					if (pass.length() > 0) {
						// Locks immediately when the screen is off or the current password tests
						// blank. With the screen on and a real password set, it only resets the
						// password.
						adminLock(isPasswordBlank() || !isScreenOn());
					} else {
						useAdmin = false;
						disableDeviceAdmin();
						showBlankPasswordNote(R.string.blank_password_alert);
						logEvent("Service Startup - Blank Password");
					}
				} else {
					Prefs prefs = new Prefs(getApplicationContext());
					// Admin use was requested but the admin is not active, so the saved preference
					// is turned off.
					prefs.setUseAdmin(false);
				}
				// Log watching exists only on SDK levels below 16 and only in admin mode.
				if (useAdmin && Build.VERSION.SDK_INT < 16) {
					startWatchingLog();
				}
			} else if (Build.VERSION.SDK_INT < 14 && isAdminEnabled()) {
				// On SDK levels below 14, an active admin that is not in use is removed, without
				// resetting the password.
				disableDeviceAdmin(NO_RESET);
			}

			if (isConnectedToWifi()) {
				handleWifiConnected();
			} else {
				showLockedNote();
				// Away from home without delay logic, the keyguard is removed at startup if it is
				// not showing. Locking is then left to the screen events and the delay alarm.
				if (!isKeyguardShowing() && !nonDelayLogic) {
					unlock();
				}
			}
		} else {
			logD(getClass().getSimpleName() + " started while disabled. Exiting.");
			stopSelf();
		}
	}

	/**
	 * Passing a null admin to the getters reads the combined policy of all admins. A positive
	 * minimum length and a positive quality together mean another admin requires a password.
	 */
	private void checkForOtherDeviceAdmins() {
		if (Build.VERSION.SDK_INT > 7) {
			DevicePolicyManager mDPM = (DevicePolicyManager)getSystemService(Context.DEVICE_POLICY_SERVICE);
			if (mDPM.getPasswordMinimumLength(null) > 0 && mDPM.getPasswordQuality(null) > 0) {
				Intent i = new Intent(this, OneButtonScreen.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
				i.putExtra(OneButtonScreen.EXTRA_MODE, OneButtonScreen.MODE_PASSWORD_CONSTRICTED);
				showNote(R.string.warning_notification, android.R.drawable.stat_notify_error, i, Notification.FLAG_AUTO_CANCEL, NOTE_ID);
				logEvent("Service Startup - Password Constricted");
			}
		}	
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			logV("onDestroy()");

			// onStartCommand releases and nulls its lock on every path, so this only releases one
			// that is still held when the service is destroyed.
			if (wakeLock != null) {
				wakeLock.release();
			}

			// areReceiversRegistered is set only by an enabled startup, so a service that exited
			// while disabled skips the lock and cleanup.
			if (areReceiversRegistered) {
				prepareForShutDown();
			}

			logI(getClass().getSimpleName() + " has stopped");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Re-locks before stopping so the device is not left without its lock. It then restores the
	 * sleep policy, drops the receivers and resumes the package controlled by resumeWL.
	 */
	private void prepareForShutDown() {

		logV("prepareForShutDown()");

		if (logWatcher != null) {
			logWatcher.cancel(false);
		}

		cancelNote(LOCK_NOTE_ID);

		// Uses lock(false), so the lock is restored without calling lockNow or
		// exitKeyguardSecurely.
		if (isUnlocked()) {
			lock(false);
		}

		if (setSleepPolicy) {
			SleepPolicyHelper.restoreSleepPolicy(this);
		}

		unregisterRecievers();

		if (disableWLWhen.equals("locked")) {
			resumeWL();
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		logD("onLowMemory()");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// A new partial wake lock is taken for each command, so the CPU stays awake while
		// handleCommand runs even if the command came from a wake-up alarm.
		wakeLock = ((PowerManager)getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "UnlockWithWiFi");
		wakeLock.acquire();

		try {
			handleCommand(intent);
		} catch (Exception err) {
			logE(err.getMessage());
			// START_STICKY lets the system restart the service. A restart can deliver a null
			// intent, which handleCommand reads as command 0 and only logs.
			return START_STICKY;
		} finally {
			wakeLock.release();
			wakeLock = null;
		}

		return START_STICKY;
	}

	/**
	 * Synchronized on the service, the same monitor as lock and unlock. This keeps commands and
	 * lock changes from interleaving.
	 */
	private synchronized void handleCommand(Intent intent) {
		logV("handleCommand()");

		int command = 0;
		if (intent != null) {
			command = intent.getIntExtra(EXTRA_COMMAND, 0);
		}

		if (isEnabled) {

			switch (command) {

			case BT_CONNECTED:
				// Only a Bluetooth address saved in the networks preferences is tracked. Unknown
				// devices are ignored.
				if (isBSSIDHome(intent.getStringExtra(EXTRA_BT_ADDRESS))) {
					connectedBTDevices.add(intent.getStringExtra(EXTRA_BT_ADDRESS));
					doConnectedToHome();
				}
				break;
			case BT_DISCONNECTED:
				// remove returns true only for a tracked address. The device is treated as leaving
				// home only when no other home Wi-Fi or Bluetooth link remains.
				if (connectedBTDevices.remove(intent.getStringExtra(EXTRA_BT_ADDRESS)) && !isConnectedToHome()) {
					handleWifiDisconnected();
				}
				break;
			case SHOW_VALIDATION_FAILED_NOTE:
				showErrorNote(R.string.unlicensed_notification);
				break;
			case ENABLE_KEYGUARD:
				enableGuard(NO_RESET);
				break;
			case DISABLE_KEYGUARD:
				disableGuard();
				break;
			case SCREEN_UNLOCKED:
				handleScreenUnlocked();
				break;
			case SCREEN_ON:
				handleScreenOn();
				break;
			case WIFI_CONNECTED:
				handleWifiConnected();
				break;
			case WIFI_DISCONNECTED:
				// A connected home Bluetooth device keeps the phone at home.
				if (connectedBTDevices.isEmpty()) {
					handleWifiDisconnected();
				}
				break;
			case SCREEN_OFF:
				handleScreenOff();
				break;
			case BOOT_COMPLETED:
				handleBootCompleted();
				break;
			case PREFS_CHANGED:
				handlePrefsChanged();
				break;
			case WIFI_DISABLED:
				if (connectedBTDevices.isEmpty()) {
					handleWifiDisabled();
				}
				break;
			case WIFI_TIMEOUT:
				handleWifiTimeout();
				break;
			case LOCK_DELAY:
				handleLockDelayAlarm();
				break;
			case NETWORKS_CHANGED:
				handleNetworksChanged();
				break;
			case DISABLE_SERVICE:
				String source = intent.getExtras().getString("source");			
				disableSelf(source);
				break;
			case DEVICE_ADMIN_DISABLED:
				handleDeviceAdminDisabled();
				break;
			case DEVICE_ADMIN_ENABLED:
				handleDeviceAdminEnabled();
				break;
			case DISABLE_DEVICE_ADMIN:
				// useAdmin is cleared after removal so later lock and unlock calls use the
				// keyguard path.
				disableDeviceAdmin(NO_RESET);
				useAdmin = false;
				break;
			case STOP_SELF:
				stopSelf();
				break;
			case UNINSTALL:
				handleUninstall();
				break;

			default:
				logV("handleCommand(default)");
				break;
			}

		} else {
			// While disabled, only admin removal and uninstall are honoured. Every other command
			// just ends in stopSelf.
			switch (command) {
			case DISABLE_DEVICE_ADMIN:
				disableDeviceAdmin(NO_RESET);
				break;
			case UNINSTALL:
				handleUninstall();
				break;
			default:
				break;
			}
			stopSelf();
		}
	}

	private void handleBootCompleted() {
		// Locks immediately at boot. Wi-Fi connect events can then unlock again.
		lock(IMMEDIATELY);
	}

	/**
	 * Clears admin state, with the warning suppressed, before disabling the service through Main.
	 * stopSelf runs whether or not the service was enabled.
	 */
	protected void disableSelf(String source) {
		if (isEnabled) {
			suppressDAWarning = true;
			logEvent("Upgrade.TrialDisabled");
			logI(getString(R.string.app_name) + " disabled by full version");
			if (isAdminEnabled()) {
				handleDeviceAdminDisabled();
			}
			Main.disableService(this);
		}
		stopSelf();
	}

	/**
	 * Loads every setting into fields, sets the other package's suspend state to match the current
	 * home status, clears admin mode when it cannot work, refreshes the notification, and
	 * re-registers receivers when the delay mode changes.
	 */
	private void readPrefs() {
		logV("readPrefs()");

		//-- Initialize settings
		Prefs prefs = new Prefs(getApplicationContext());

		wifiAuto = prefs.getWifiAuto();
		wifiTimeout = prefs.getWifiTimeout();
		notesOn = prefs.getNotesOn();
		vibeOn = prefs.getVibeOn();
		isDelayEnabled = prefs.getDelayEnabled();
		lockDelayTime = prefs.getLockDelay();
		turnGPSOn = prefs.getTurnGPSOn();
		turnGPSOff = prefs.getTurnGPSOff();
		useAdmin = prefs.getUseAdmin();
		password = prefs.getPassword();
		turnBTOn = prefs.getTurnBTOn();
		turnBTOff = prefs.getTurnBTOff();
		turnSyncOn = prefs.getTurnSyncOn();
		turnSyncOff = prefs.getTurnSyncOff();
		disableWLWhen = prefs.getDisableWLWhen();

		// Both branches call one of suspendWL or resumeWL. For example, with "locked" and no home
		// network, suspendWL runs.
		if (isConnectedToHome()) {
			if (disableWLWhen.equals("unlocked")) {
				suspendWL();
			} else {
				resumeWL();
			}
		} else {
			if (disableWLWhen.equals("locked")) {
				suspendWL();
			} else {
				resumeWL();
			}
		}

		// DevicePolicyManager arrived in SDK level 8, so admin mode is forced off below it.
		if (Build.VERSION.SDK_INT < 8)
			useAdmin = false;

		if (useAdmin && !isAdminEnabled()) {
			useAdmin = false;
		}	

		noteLockStatus();

		// The receivers are re-registered only when the delay mode has changed and they are
		// already registered.
		boolean currentAltLogic = nonDelayLogic;
		nonDelayLogic = (!isDelayEnabled);		
		if (nonDelayLogic  != currentAltLogic && areReceiversRegistered) {
			unregisterRecievers();
			registerRecievers();
		}
	}

	/**
	 * After the admin becomes active, settings are reloaded. The password is cleared if the device
	 * is home, then the keyguard state is restored with enableGuard. NO_RESET is false, so this is
	 * not immediate.
	 */
	private void handleDeviceAdminEnabled() {
		logV("handleDeviceAdminEnabled()");
		if (isAdminEnabled()) {
			readPrefs();
			if (isConnectedToHome()) {
				adminUnlock();
			}
			enableGuard(NO_RESET);
			if (Build.VERSION.SDK_INT < 16) {
				startWatchingLog();
			}
		}
	}

	private void handleDeviceAdminDisabled() {
		logV("handleDeviceAdminDisabled()");

		// When Utils.shouldForceDeviceAdmin is true and the warning is not suppressed, only the
		// warning is shown and nothing is changed.
		if (Utils.shouldForceDeviceAdmin() && !suppressDAWarning) {
			showDADisabledNote(R.string.device_admin_disabled_warning);
		} else {
			useAdmin = false;
			if (isAdminEnabled()) {
				if (isUnlocked()) {
					// Locks through the admin while it is still active, because once the admin is
					// removed the password can no longer be reset.
					adminLock(NO_RESET);
				}
				disableDeviceAdmin();
			}
			if (isUnlocked()) {
				disableGuard();
			}
		}
	}

	/**
	 * Sets suppressDAWarning first, so admin-disabled events that follow do not show the warning.
	 * The device is then locked through the admin before the admin is removed.
	 */
	private void handleUninstall() {
		suppressDAWarning = true;

		if (isAdminEnabled()) {
			if (isUnlocked()) {
				adminLock(NO_RESET);
			}

			disableDeviceAdmin(NO_RESET);
			useAdmin = false;
		}

		if (isUnlocked()) {
			disableGuard();
		}
	}

	/**
	 * The unlocked flag is set to false here because admin mode is being abandoned. A blank
	 * password leaves nothing for the admin to lock with.
	 */
	private void handleBlankPasswordDetected() {
		logEvent("Device Admin - Blank Password Detected");
		disableDeviceAdmin(NO_RESET);
		unlocked = false;
		showLockedNote();
		useAdmin = false;
	}

	private void disableDeviceAdmin() {
		disableDeviceAdmin(true);
	}

	/**
	 * When resetPassword is true, the stored password is restored and required before the admin is
	 * removed. The removal, pref clearing and field reset are skipped below SDK 8 or when no admin
	 * is active.
	 */
	private void disableDeviceAdmin(boolean resetPassword) {

		logV("disableDeviceAdmin()");

		if (Build.VERSION.SDK_INT >= 8 && Utils.isAdminEnabled(this)) {
			try {
				Prefs prefs = new Prefs(this);

				DevicePolicyManager mDPM = (DevicePolicyManager)getSystemService(Context.DEVICE_POLICY_SERVICE);

				if (resetPassword) {
					mDPM.resetPassword(prefs.getPassword(), DevicePolicyManager.RESET_PASSWORD_REQUIRE_ENTRY);
				}
				
				// Removes the admin under the app package's component name and, on the next line,
				// under the receiver class's own package. The two names can differ.
				ComponentName comp = new ComponentName(getPackageName(), getPackageName() + "." + AdminReceiver.class.getSimpleName());
				mDPM.removeActiveAdmin(comp);
				
				//-- also remove the admin registered under the receiver class's own package
				ComponentName comp1 = new ComponentName(AdminReceiver.class.getPackage().getName(), AdminReceiver.class.getName());
				mDPM.removeActiveAdmin(comp1);
					
				// use_admin and password are written in two separate commits to the default
				// preferences that Prefs also reads.
				SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
				sharedPrefs.edit().putBoolean("use_admin", false).commit();
				sharedPrefs.edit().putString("password", "").commit();

				password = null;

				logI("Device Administration disabled.");

			} catch (Exception e) {				
				logE(e.getMessage());
			}
		}
	}

	/**
	 * Compares old and new notification and delay settings around readPrefs to react only to
	 * changes.
	 */
	public void handlePrefsChanged() {
		logV("handlePrefsChanged()");
		//-- Re-initialize settings
		boolean wasNotesOn = notesOn;
		boolean wasDelayEnabled = isDelayEnabled;

		readPrefs();

		if (notesOn) {
			if (!wasNotesOn) {
				noteLockStatus();
			}
		} else {
			// Removes the foreground notification and resets noteStatus. Turning notes back on
			// later then posts a fresh state, because UNKNOWN matches neither LOCKED nor UNLOCKED.
			stopForeground(true);
			noteStatus = LOCK_STATE_UNKNOWN;
		}
		
		// When the delay has just been switched on, the keyguard is removed at once. Screen-off
		// events and the delay alarm then take over locking.
		if (!wasDelayEnabled && isDelayEnabled) {
			unlock();
		}
	}

	/**
	 * Runs after the saved network list changes, so a network saved while connected takes effect
	 * without waiting for a reconnect.
	 */
	private void handleNetworksChanged() {
		logV("handleNetworksChanged()");
		if (isConnectedToHome()) {
			doConnectedToHome();
		} else {
			noteLockStatus();
		}
	}

	public void handleWifiDisabled() {
		logV("handleWifiDisabled()");

		// Without delay logic, the device locks now. It locks immediately only if the screen is
		// off. With delay logic, only the note changes and locking waits for the screen events.
		if (nonDelayLogic) {
			if (lock(!isScreenOn())) {
				showLockedNote();
			}
		} else {
			showLockedNote();
		}

		// Away-from-home actions run only when the network just lost was a saved home BSSID.
		if (isBSSIDHome(lastBSSID)) {
			doLeavingHome();
		}

		lastBSSID = null;
	}

	public void handleWifiDisconnected() {
		logV("handleWifiDisconnected()");

		// With the screen on, the disconnect is handled now. With the screen off and the device
		// unlocked, a grace alarm is started so a brief drop does not lock the device.
		if (isScreenOn()) {
			if (nonDelayLogic) {
				if (lock(NO_RESET)) {
					showLockedNote();
				}
			} else {
				showLockedNote();
			}

			if (isBSSIDHome(lastBSSID)) {
				doLeavingHome();
			}

			lastBSSID = null;
		} else if (isUnlocked()) {
			// An alarm that is already pending is not restarted, so repeated disconnects do not
			// push the deadline back.
			if (!isWifiAlarmSet) {
				startWifiTimer();
			}
		}
	}

	public void handleWifiConnected() {
		logV("handleWifiConnected()");

		WifiDetails wifi = getWifiDetails();
		// lastBSSID is recorded whether or not the network is home, so a later disconnect knows
		// what was lost.
		lastBSSID = wifi.getBssid();

		boolean isHome = isBSSIDHome(wifi.getBssid());

		if (isHome) {
			doConnectedToHome();
		} else {
			stopWifiTimer();

			// On a network that is not home, an unlocked device is locked only if the screen is
			// off. With the screen on it stays unlocked but is shown as locked.
			if (isUnlocked()) {
				if (!isScreenOn()) {
					lock();
				}
				showLockedNote();
			}

			if (setSleepPolicy) {
				SleepPolicyHelper.restoreSleepPolicy(this);
			}
			
			// The SSID matches a saved network but this BSSID is not saved. The multi-router note
			// invites the user to add this access point.
			if (isSSIDHome(wifi.getSsid())) {
				showMultiRouterNote(R.string.multi_router_notification);
			}
		}
	}

	/**
	 * Cancels any pending grace alarm, applies the home sleep policy, removes the lock when it
	 * can, and then applies the home radio and sync settings.
	 */
	private void doConnectedToHome() {
		logV("doConnectedToHome()");
		stopWifiTimer();

		if (setSleepPolicy) {
			SleepPolicyHelper.setSleepPolicy(this);
		}

		// When the screen is off or the keyguard is up, only the note and the other package's
		// state change. unlock is called only while the screen is on with no keyguard.
		if (!isScreenOn() || isKeyguardShowing()) {
			// A keyguard already showing with a real password cannot be passed over, so the device
			// is shown as locked.
			if (isKeyguardShowing() && !isPasswordBlank()) {
				showLockedNote();
			} else {
				showUnlockedNote();
				if (disableWLWhen.equals("locked")) {
					resumeWL();
				}
				if (disableWLWhen.equals("unlocked")) {
					suspendWL();
				}
			}
		} else {
			// The note and the other package change only if unlock succeeds. For example,
			// disableGuard refuses on the device type that Utils.isKindleFire detects.
			if (unlock()) {
				showUnlockedNote();

				if (disableWLWhen.equals("locked")) {
					resumeWL();
				}
				if (disableWLWhen.equals("unlocked")) {
					suspendWL();
				}
			}
		}		

		if (turnGPSOff) {
			turnGPSOff();
		}
		if (turnBTOff) {
			turnBluetoothOff();
		}
		if (turnSyncOn) {
			enableSync();
		}
	}

	public void handleWifiTimeout() {
		logV("handleWifiTimeout()");

		// The flag is cleared first, so screen handlers see that no grace alarm is pending.
		isWifiAlarmSet = false;

		if (lock(!isScreenOn())) {
			showLockedNote();
		}

		if (isBSSIDHome(lastBSSID)) {
			doLeavingHome();
		}
		lastBSSID = null;
	}

	/**
	 * Undoes the home state: the sleep policy is restored, the other package's suspend state is
	 * flipped, and Wi-Fi, GPS, Bluetooth and sync change according to the settings.
	 */
	private void doLeavingHome() {
		logV("doLeavingHome()");

		if (setSleepPolicy) {
			SleepPolicyHelper.restoreSleepPolicy(this);
		}

		if (disableWLWhen.equals("locked")) {
			suspendWL();
		}

		if (disableWLWhen.equals("unlocked")) {
			resumeWL();
		}

		if (wifiAuto) {
			disableWifi();
		}

		if (turnGPSOn) {
			turnGPSOn();
		}

		if (turnBTOn) {
			turnBluetoothOn();
		}
		if (turnSyncOff) {
			disableSync();
		}
	}

	private void disableWifi() {
		logV("disableWifi()");

		WifiManager wifiMan = (WifiManager)getSystemService(Context.WIFI_SERVICE);

		if (wifiMan.setWifiEnabled(false)) {
			logI("WiFi disabled");
		}
	}

	protected void startWifiTimer() {
		logV("startWifiTimer()");

		if (wifiTimeout > 0) {
			Intent intent = new Intent(this, UnlockService.class);
			intent.setAction(ACTION_WIFI_TIMER);
			intent.putExtra(EXTRA_COMMAND, WIFI_TIMEOUT);

			// Request code 0 with FLAG_UPDATE_CURRENT yields one PendingIntent per action.
			// AlarmManager.set with it replaces any earlier Wi-Fi alarm instead of adding another.
			PendingIntent pintent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			Calendar cal = Calendar.getInstance();
			// For example, wifiTimeout 120 sets an RTC_WAKEUP alarm two minutes from now, which
			// wakes the device and delivers WIFI_TIMEOUT.
			cal.add(Calendar.SECOND, wifiTimeout);

			AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
			am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pintent);

			isWifiAlarmSet = true;
		} else {
			handleWifiTimeout();
		}
	}

	private void stopWifiTimer() {
		logV("stopWifiTimer() isWifiAlarmSet=" + String.valueOf(isWifiAlarmSet));

		// No extras are set, but the intent still matches the one built in startWifiTimer because
		// matching compares the action and component, not extras.
		Intent intent = new Intent(UnlockService.this, UnlockService.class);
		intent.setAction(ACTION_WIFI_TIMER);

		PendingIntent pintent = PendingIntent.getService(UnlockService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		am.cancel(pintent);

		isWifiAlarmSet = false;
	}

	/**
	 * Shows nothing while the keyguard is on screen. Otherwise an unlocked device shows as
	 * unlocked when delay logic is off or the device is home, and as locked in all other cases.
	 */
	private void noteLockStatus() {

		if (notesOn && !isKeyguardShowing()) {
			if (isUnlocked()) {
				if (nonDelayLogic) {
					showUnlockedNote();
				} else if(isConnectedToHome()){
					showUnlockedNote();
				} else {
					showLockedNote();
				}
			} else {
				showLockedNote();
			}
		}
	}

	private boolean lock() {
		// The no-argument form always locks immediately.
		return lock(true);
	}

	/**
	 * Any pending WiFi timeout is cancelled first, because a timeout firing after a lock would
	 * lock again. The unlocked flag is the inverse of the lock call's success, so a failed lock (a
	 * refused password reset in admin mode) leaves the device counted as unlocked.
	 */
	private synchronized boolean lock(boolean immediately) {

		boolean result = false;

		logV("lock(" + String.valueOf(immediately) + ")");

		stopWifiTimer();

		if (useAdmin) { 
			unlocked = !adminLock(immediately);
		} else {
			unlocked = !enableGuard(immediately);
		}

		result = (!unlocked);

		return result;
	}

	/**
	 * Returns true only when the stored password was restored through the admin. The device is
	 * then locked at once if asked. Every other path shows a note and returns false.
	 */
	private boolean adminLock(boolean immediately) {

		boolean success = true;

		logV("adminLock() immediately=" + String.valueOf(immediately));

		try {
			if (isAdminEnabled()) {	
				DevicePolicyManager mDPM = (DevicePolicyManager)getSystemService(Context.DEVICE_POLICY_SERVICE);

				Prefs prefs = new Prefs(getApplicationContext());

				// The password is re-read from Prefs each time, so a change made elsewhere is used
				// without a readPrefs call.
				password = prefs.getPassword();

				if (password != null && password.length() > 0) {
					
					// RESET_PASSWORD_REQUIRE_ENTRY makes the restored password required at the
					// next unlock.
					if (mDPM.resetPassword(password, DevicePolicyManager.RESET_PASSWORD_REQUIRE_ENTRY)) {
						if (immediately) {
							mDPM.lockNow();
						}
					} else {
						showErrorNote(R.string.admin_lock_failure);
						success = false;
					}

				} else {				
					// An empty stored password cannot lock anything, so admin mode is turned off
					// before the note is shown.
					handleBlankPasswordDetected();
					showBlankPasswordNote(R.string.blank_password_no_lock);							
					success = false;
				} 

			} else {
				showErrorNote(R.string.admin_lock_failure);
				success = false;
			}

		} catch (Exception e) {
			logE("adminLock() exception: " + e.getMessage());
			showErrorNote(R.string.admin_lock_failure);
			success = false;
		}

		return success;
	}

	/**
	 * Returns true when the keyguard is on: a keyguard lock held by this service is re-enabled, and
	 * with no held lock nothing holds the keyguard off, so it is already on.
	 */
	private boolean enableGuard(boolean immediately) {

		boolean reenabled;

		logV("enableGuard() immediately=" + String.valueOf(immediately));

		KeyguardManager keyman = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);

		// With immediately true, exitKeyguardSecurely is called before the held lock is released.
		// Its result goes to onKeyguardExitResult, which ignores it.
		if (immediately) {
			keyman.exitKeyguardSecurely(this);
		}

		if (keylock == null) {
			logW("enableGuard(); keylock == null, keyguard already enabled");
			reenabled = true;
		} else {
			keylock.reenableKeyguard();
			keylock = null;
			reenabled = true;
		}

		return reenabled;
	} 

	/**
	 * Stores the result in unlocked, so a failed unlock leaves the device counted as locked.
	 */
	private synchronized boolean unlock() {
		logV("unlock()");

		if (useAdmin) { 
			unlocked = adminUnlock();
		} else {
			unlocked = disableGuard();
		}

		return unlocked;
	}

	/**
	 * Clears the device password through the admin. It fails with a specific note when encryption
	 * is on, when the quality read back is still above zero, or when the reset is refused.
	 */
	private boolean adminUnlock() {

		boolean success;

		logV("adminUnlock()");

		try {
			if (isAdminEnabled()) {

				// An encrypted device is not unlocked through the admin.
				if (Utils.isEncryptionEnabled(getApplicationContext())) {
					showEncryptionEnableNote(R.string.admin_unlock_failure);
					success = false;
				} else {

					DevicePolicyManager mDPM = (DevicePolicyManager)getSystemService(Context.DEVICE_POLICY_SERVICE);

					ComponentName component = new ComponentName(getPackageName(), getPackageName() + "." + AdminReceiver.class.getSimpleName());
					// Lowers this admin's quality requirement first, because an empty password
					// cannot be set while a quality is required.
					mDPM.setPasswordQuality(component, DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);

					// If the quality read back is still above zero after lowering it, the reset is
					// not attempted.
					int passwordQuality = mDPM.getPasswordQuality(component); 
					if (passwordQuality > 0) {
						showPasswordRestrictedNote(R.string.admin_unlock_failure);
						success = false;
					} else {
						// An empty password with flags 0 removes the password without requiring
						// entry.
						success = mDPM.resetPassword("", 0);
						if (!success) {
							showPasswordRestrictedNote(R.string.admin_unlock_failure);
						}
					}
				} 

			} else {
				showDADisabledNote(R.string.device_admin_disabled_warning);
				success = false;
			}
		} catch (Exception e) {
			logE("adminUnlock() exception: " + e.getMessage());
			if (Utils.isEncryptionEnabled(getApplicationContext())) {
				showEncryptionEnableNote(R.string.admin_unlock_failure);
			} else if (e.getMessage().trim().equals("password cannot be empty")) {
				showPasswordRestrictedNote(R.string.admin_unlock_failure);
			} else {
				showErrorNote(R.string.admin_unlock_failure);
			}
			success = false;
		}
		return success;
	}

	/**
	 * Idempotent: a second call finds keylock set and only reports success. Only the device
	 * detected by Utils.isKindleFire returns false.
	 */
	private boolean disableGuard() {

		boolean guardDisabled;

		//-- The guard is never disabled on a Kindle Fire.
		if (Utils.isKindleFire()) {
			logV("disableGuard() skipped on Kindle Fire");
			guardDisabled = false;
		} else {

			if (keylock == null) {
				logV("disableGuard(); Disabling guard");
				keylock = ((KeyguardManager)getSystemService(KEYGUARD_SERVICE)).newKeyguardLock("UnlockWithWiFi");
				keylock.disableKeyguard();
			} else {
				logV("disableGuard(); Guard already disabled");
			}

			guardDisabled = true;
		}

		return guardDisabled;
	}

	private void suspendWL() {
		logV("suspendWL()");
		Intent i = new Intent(ACTION_WIDGETLOCKER_SUSPEND);
		i.setPackage("com.teslacoilsw.widgetlocker");
		startService(i);
	}

	private void resumeWL() {
		logV("resumeWL()");
		Intent i = new Intent(ACTION_WIDGETLOCKER_RESUME);
		i.setPackage("com.teslacoilsw.widgetlocker");
		startService(i);
	}

	/**
	 * With delay logic, the keyguard is removed after any user unlock. Without it, the keyguard is
	 * removed only at home and only after the unlocked note.
	 */
	public void handleScreenUnlocked() {
		logV("handleScreenUnlocked()");

		if (!nonDelayLogic) {
			unlock();
		}

		// The home check runs after the unlock with delay logic, so the note and the other
		// package's state change only at home.
		if (isConnectedToHome() && !isTrialExpired()) {
			showUnlockedNote();

			if (nonDelayLogic) {
				unlock();
			}

			if (disableWLWhen.equals("locked")) {
				resumeWL();
			}
			if (disableWLWhen.equals("unlocked")) {
				suspendWL();
			}
		}
	}

	public void handleScreenOn() {

		logV("handleScreenOn()");

		// Turning the screen on while a lock-delay alarm is pending cancels it, so the device
		// stays unlocked.
		if (isLockAlarmSet) {
			stopLockDelayTimer();
		} else if (isUnlocked() && !isConnectedToHome()) {

			// The device is not locked during an off-hook call, and not while a Wi-Fi grace alarm
			// is still counting down.
			TelephonyManager telMan = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			if (telMan.getCallState() != TelephonyManager.CALL_STATE_OFFHOOK) {
				if (!isWifiAlarmSet) {
					lock();
					showLockedNote();
				}
			}
		}

		// Restarts the log watcher on each screen-on, because screen-off cancels it.
		if (useAdmin && Build.VERSION.SDK_INT < 16) {
			startWatchingLog();
		}
	}

	private void startWatchingLog() {
		try {
			// A new task starts only when none exists or the last one was cancelled. An AsyncTask
			// instance cannot be executed twice.
			if (logWatcher == null || logWatcher.isCancelled()) {			
				logV("startWatchingLog");
				logWatcher = new WatchLog();
				logWatcher.execute();
			}
		} catch (Exception e) {
			logW("Failed to start log watcher: " + e.getMessage());
			logWatcher = null;
		}
	}

	private void stopWatchingLog() {
		if (logWatcher != null) {
			logV("stopWatchingLog");
			logWatcher.cancel(false);
		}
	}

	public void handleScreenOff() {

		logV("handleScreenOff()");

		boolean connectedToHome = isConnectedToHome();

		// A delayed lock starts only when the delay is on, no grace alarm is pending, the device
		// is away and it is unlocked. For example, with the device unlocked away from home, it
		// locks lockDelayTime seconds after screen-off.
		if (isDelayEnabled && !isWifiAlarmSet && !connectedToHome && isUnlocked()) {

			if (disableWLWhen.equals("locked")) {
				resumeWL();
			}

			startLockDelayTimer();
		}

		// Stops the log watcher whenever the screen goes off, in every mode.
		stopWatchingLog();
	}

	public void handleLockDelayAlarm() {
		logV("handleLockDelayAlarm()");

		if (disableWLWhen.equals("locked")) {
			suspendWL();
		}

		// Rechecks all three conditions when the alarm fires, because the device may have come
		// home or the screen may be on again.
		if (isUnlocked() && !isConnectedToHome() && !isScreenOn()) {
			lock();
		}		

		isLockAlarmSet = false;
	}

	private void startLockDelayTimer() {

		logV("startLockDelayTimer()");

		if (lockDelayTime > 0) {

			Intent intent = new Intent(this, UnlockService.class);
			intent.setAction(ACTION_LOCK_DELAY);
			intent.putExtra(EXTRA_COMMAND, LOCK_DELAY);

			PendingIntent pintent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);				

			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.SECOND, lockDelayTime);

			AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
			// Any earlier lock-delay alarm is cancelled before a new one is set for lockDelayTime
			// seconds from now.
			am.cancel(pintent);
			am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pintent);

			isLockAlarmSet = true;
		} else {
			handleLockDelayAlarm();
		}
	}

	private void stopLockDelayTimer() {			

		logV("stopLockDelayTimer() isLockAlarmSet=" + String.valueOf(isLockAlarmSet));

		Intent intent = new Intent(UnlockService.this, UnlockService.class);
		intent.setAction(ACTION_LOCK_DELAY);

		// Matches the intent from startLockDelayTimer by action and component, so the missing
		// extra does not matter for the cancel.
		PendingIntent pintent = PendingIntent.getService(UnlockService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		am.cancel(pintent);

		isLockAlarmSet = false;
	}

	private void turnGPSOn() {	
		logV("turnGPSOn()");

		String provider = Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
		// The settings widget broadcast toggles GPS, so it is sent only when the current state
		// differs; a null provider list means GPS is off.
		if(provider == null || !provider.toLowerCase(Locale.US).contains("gps")){

			final Intent intent = new Intent(); 
			intent.setClassName("com.android.settings", "com.android.settings.widget.SettingsAppWidgetProvider"); 
			intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
			intent.setData(Uri.parse(WIDGET_GPS));
			sendBroadcast(intent);

			logI("GPS turned on");
		}
	}

	/**
	 * Uses the same toggle broadcast as turnGPSOn, sent only while the allowed providers include
	 * gps. Sending it in the other state would turn GPS on.
	 */
	private void turnGPSOff() {			
		logV("turnGPSOff()");

		String provider = Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
		if(provider != null && provider.toLowerCase(Locale.US).contains("gps")){

			final Intent intent = new Intent(); 
			intent.setClassName("com.android.settings", "com.android.settings.widget.SettingsAppWidgetProvider"); 
			intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
			intent.setData(Uri.parse(WIDGET_GPS));
			sendBroadcast(intent);

			logI("GPS turned off");
		}
	}

	private void turnBluetoothOn() {

		logV("turnBluetoothOn()");

		// getDefaultAdapter returns null on a device without Bluetooth, so nothing happens there.
		BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
		if (bt != null) {
			if (!bt.isEnabled()) {
				if (bt.enable()) {
					logI("Bluetooth turned on");
				} else {
					logW("Failed to enable BT");
				}
			}
		}
	}

	private void turnBluetoothOff() {
		logV("turnBluetoothOff()");

		BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
		if (bt != null) {
			if (bt.isEnabled()) {
				if (bt.disable()) {
					logI("Bluetooth turned off");
				} else {
					logW("Failed to disable BT");
				}
			}
		}
	}

	/**
	 * Changes the global automatic sync setting for all accounts.
	 */
	private void enableSync() {
		logV("enableSync()");
		ContentResolver.setMasterSyncAutomatically(true);
	}

	private void disableSync() {
		logV("disableSync()");
		ContentResolver.setMasterSyncAutomatically(false);
	}

	@Override
	public void onKeyguardExitResult(boolean success) {
		//-- ignored
	}

	private boolean isAdminEnabled() {
		return (Utils.isAdminEnabled(getApplicationContext()));
	}

	/**
	 * inKeyguardRestrictedInputMode is true while the keyguard is on screen, whether or not it is
	 * secure.
	 */
	public boolean isKeyguardShowing() {	
		KeyguardManager keyman = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);
		boolean kgShowing = keyman.inKeyguardRestrictedInputMode();
		logV("isKeyguardShowing() = " + String.valueOf(kgShowing));
		return kgShowing;
	} 

	public boolean isUnlocked() {
		return unlocked;
	}

	protected boolean isScreenOn() {
		PowerManager powman = (PowerManager)getSystemService(Context.POWER_SERVICE);
		boolean screenOn = powman.isScreenOn();

		logV("isScreenOn() = " + String.valueOf(screenOn));
		return screenOn;
	}

	private boolean isConnectedToWifi() {

		WifiDetails wifi = getWifiDetails();

		// An IP address of 0 means no address is assigned, so a Wi-Fi link that is still
		// associating does not count as connected.
		return (wifi.isWifiEnabled() &&
				wifi.getSsid() != null &&
				wifi.getBssid() != null &&
				wifi.getIpAddress() != 0 );	
	}

	/**
	 * Uses the same test as isConnectedToWifi plus a home BSSID, and records that BSSID as
	 * lastBSSID as a side effect. A connected home Bluetooth device also counts as home.
	 */
	private boolean isConnectedToHome() {

		boolean connected;

		WifiDetails wifi = getWifiDetails();

		if (	wifi.isWifiEnabled() &&
				wifi.getSsid() != null &&
				wifi.getBssid() != null &&
				wifi.getIpAddress() != 0 &&
				isBSSIDHome(wifi.getBssid())
				) {
			logV("isConnectedToHome(wifi) = true");
			lastBSSID = wifi.getBssid();
			connected = true;
		} else if (!connectedBTDevices.isEmpty()) {
			connected = true;
		} else {
			logV("isConnectedToHome() = false");
			connected = false;
		}	
		return connected;
	}

	/**
	 * Saved networks live in the "networks" preferences, keyed by BSSID or Bluetooth address. Only
	 * key membership is checked.
	 */
	protected boolean isBSSIDHome(String bssid) {
		boolean result = false;

		if (bssid != null) {
			SharedPreferences networks = getSharedPreferences("networks", 0);
			result = networks.contains(bssid);
		}
		return result;
	}
	
	/**
	 * Scans every saved value for an exact string match. A null SSID returns false.
	 */
	protected boolean isSSIDHome(String ssid) {
		boolean result = false;
		if (ssid != null) {
			SharedPreferences networks = getSharedPreferences("networks", 0);
			for (Object value : networks.getAll().values()) {
				if (value.toString().equals(ssid)) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	public WifiDetails getWifiDetails() {
		return getWifiDetails(getApplicationContext());
	}

	/**
	 * Static so it can be called with any Context. It combines WifiInfo fields with the
	 * connectivity state of the Wi-Fi network type.
	 */
	public static WifiDetails getWifiDetails(Context context) {	
		WifiManager man  = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = man.getConnectionInfo();
		WifiDetails wd = new WifiDetails();

		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		boolean isWifiConnected = netInfo.isConnected()
				&& netInfo.getType() == ConnectivityManager.TYPE_WIFI;

		// Both test flags must be set before the fixed values replace the live readings.
		if (isTestMode && isConnectedForTesting) {
			
			//-- home
			wd.setSsid("\"TestNetwork\"");
			wd.setBssid("00:00:5e:00:53:01");

			wd.setIpAddress(19216812);
			wd.setWifiEnabled(true);
			wd.setIsConnected(true);
		} else {
			wd.setSsid(info.getSSID());
			wd.setBssid(info.getBSSID());
			wd.setIpAddress(info.getIpAddress());
			wd.setWifiEnabled(man.isWifiEnabled());
			wd.setIsConnected(isWifiConnected);
		}
		return wd;
	}

	private void registerRecievers() {

		logV("registerRecievers()");

		// Guarded by the flag so a second call cannot register a second receiver. One receiver
		// handles screen, user-present and Wi-Fi state actions.
		if (!areReceiversRegistered) {
			try {
				IntentFilter filter = new IntentFilter(Intent.ACTION_USER_PRESENT);
				filter.addAction(Intent.ACTION_SCREEN_ON);
				filter.addAction(Intent.ACTION_SCREEN_OFF);
				filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);

				wifiReceiver = new WifiReceiver();
				registerReceiver(wifiReceiver, filter);

				areReceiversRegistered = true;
			} catch (Exception e) {
				e.printStackTrace();
				logD("Exception in registerRecievers(). Recievers probably already registered.");
			}
		}
	}

	private void unregisterRecievers() {

		logV("unregisterRecievers()");

		if (areReceiversRegistered) {
			try {
				unregisterReceiver(wifiReceiver);
			} catch (Exception e) {
				e.printStackTrace();
				logD("Exception in unregisterRecievers(). Recievers probably not registered.");
			}
			// The flag is cleared even when unregistering throws, so the next register call
			// creates a new receiver.
			areReceiversRegistered = false;
		}
	}

	private Intent getLaunchIntent() {
		return getPackageManager().getLaunchIntentForPackage(getPackageName());
	}

	/**
	 * Posts only when the cached state changes. The state is recorded even with notes off, so
	 * turning notes on later still compares correctly.
	 */
	private void showLockedNote() {
		if (noteStatus != LOCKED) {
			if (notesOn) {
				startForeground(LOCK_NOTE_ID, getLockedNote());
			}
			noteStatus = LOCKED;
		}
	}

	private Notification getLockedNote() {
		Intent noteIntent = getLaunchIntent();
		return getNote(R.string.device_locked, R.drawable.ic_status_locked, noteIntent, Notification.FLAG_ONGOING_EVENT);
	}

	private void showUnlockedNote() {
		if (noteStatus != UNLOCKED) {
			if (notesOn) {
				startForeground(LOCK_NOTE_ID, getUnlockedNote());
			}
			noteStatus = UNLOCKED;
		}
	}

	private Notification getUnlockedNote() {
		Intent noteIntent = getLaunchIntent();
		return getNote(R.string.device_unlocked, R.drawable.ic_status_unlocked, noteIntent, Notification.FLAG_ONGOING_EVENT);
	}

	/**
	 * Errors use their own id and auto-cancel. Tapping one opens the app's launch activity.
	 */
	private void showErrorNote(int msgID) {	
		Intent noteIntent = getLaunchIntent();
		showNote(msgID, android.R.drawable.stat_notify_error, noteIntent, Notification.FLAG_AUTO_CANCEL, ERROR_NOTE_ID);
	}

	private void showPasswordRestrictedNote(int msgID) {	
		Intent noteIntent = new Intent(this, TwoButtonScreen.class);
		noteIntent.putExtra(TwoButtonScreen.EXTRA_MODE, TwoButtonScreen.MODE_PASSWORD_CONSTRICTED);
		showNote(msgID, android.R.drawable.stat_notify_error, noteIntent, Notification.FLAG_AUTO_CANCEL, NOTE_ID);
	}

	private void showMultiRouterNote(int msgID) {
		Intent noteIntent = new Intent(this, AddNetwork.class);
		noteIntent.putExtra(AddNetwork.EXTRA_MODE, AddNetwork.MODE_MULTI_ROUTER);
		showNote(msgID, android.R.drawable.stat_notify_more, noteIntent, Notification.FLAG_AUTO_CANCEL, NOTE_ID);
	}

	private void showEncryptionEnableNote(int msgID) {
		Intent noteIntent = new Intent(this, TwoButtonScreen.class);
		noteIntent.putExtra(TwoButtonScreen.EXTRA_MODE, TwoButtonScreen.MODE_ENCRYPTION_ENABLED);
		showNote(msgID, android.R.drawable.stat_notify_error, noteIntent, Notification.FLAG_AUTO_CANCEL, NOTE_ID);
	}

	private void showDADisabledNote(int msgID) {	
		Intent noteIntent = new Intent(this, OneButtonScreen.class);
		noteIntent.putExtra(OneButtonScreen.EXTRA_MODE, OneButtonScreen.MODE_DEVICE_ADMIN_DISABLED);
		showNote(msgID, android.R.drawable.stat_notify_error, noteIntent, Notification.FLAG_AUTO_CANCEL, NOTE_ID);
	}

	private void showBlankPasswordNote(int msgID) {	
		Intent noteIntent = new Intent(this, TwoButtonScreen.class);
		noteIntent.putExtra(TwoButtonScreen.EXTRA_MODE, TwoButtonScreen.MODE_BLANK_PASSWORD);
		showNote(msgID, android.R.drawable.stat_notify_error, noteIntent, Notification.FLAG_AUTO_CANCEL, NOTE_ID);
	}

	private void showNote(int stringID, int iconID, Intent noteIntent, int noteFlags, int noteID) {
		showNote(noteID, getNote(stringID, iconID, noteIntent, noteFlags));
	}

	/**
	 * Reads tickerText, which getNote sets through the Notification constructor, so a Notification
	 * built elsewhere without ticker text would throw here.
	 */
	private void showNote(int noteID, Notification notification) {

		String note = notification.tickerText.toString();

		logI(note);

		NotificationManager man = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancelling the id before notify makes the note post anew instead of silently updating an
		// existing one.
		man.cancel(noteID);
		man.notify(noteID, notification); 
	}

	/**
	 * Builds a notification whose tap opens noteIntent. The vibration setting and the chosen
	 * ringtone from Prefs are applied each time.
	 */
	private Notification getNote(int stringID, int iconID, Intent noteIntent, int noteFlags) {

		String note = getString(stringID);

		Notification notification = new Notification(iconID, note, System.currentTimeMillis());

		// The flags are added to the caller's intent object, so NEW_TASK lets it start from a
		// service and CLEAR_TOP reuses an existing copy of the activity.
		noteIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Request code 0 with FLAG_UPDATE_CURRENT means intents that compare equal share one
		// PendingIntent, and the newest extras replace the older ones.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, noteIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		notification.setLatestEventInfo(getApplicationContext(), getString(R.string.app_name), note, contentIntent);		

		if (vibeOn) {
			notification.defaults = Notification.DEFAULT_VIBRATE;
		}

		Prefs prefs = new Prefs(getApplicationContext());		
		notification.sound = prefs.getRingtoneUri();

		// Assignment replaces every flag, so only the caller's flag, such as ongoing or
		// auto-cancel, applies.
		notification.flags = noteFlags;

		return notification;
	} 

	private void cancelNote(int noteID) {

		NotificationManager man = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		man.cancel(noteID);
	} 

	private void showSetPasswordActivity() {
		Intent i = new Intent(this, SetPassword.class);
		i.putExtra(SetPassword.EXTRA_MODE, SetPassword.MODE_CHANGE_DETECTED);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}

	private void showFaceUnlockWarning() {
		Intent i = new Intent(this, OneButtonScreen.class);
		i.putExtra(OneButtonScreen.EXTRA_MODE, OneButtonScreen.MODE_FACE_UNLOCK_WARNING);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}

	/**
	 * Verbose logs appear only when Main.getVerbose is true, and are prefixed with the runtime
	 * class name.
	 */
	protected void logV(String s) {
		if (Main.getVerbose()) {
			Log.v("UnlockWithWiFi", getClass().getSimpleName() + "." + s);
		}
	}

	protected void logD(String s) {		
		Log.d("UnlockWithWiFi", s);
	}

	protected void logI(String s) {		
		Log.i("UnlockWithWiFi", s);
	}

	protected void logW(String s) {		
		Log.w("UnlockWithWiFi", s);
	}

	protected void logE(String s) {		
		Log.e("UnlockWithWiFi", s);
	}

	/**
	 * Events are sent only when Main.getUseAnalytics allows it.
	 */
	protected void logEvent(String event) {
		if (Main.getUseAnalytics()) {
			//-- Use the Apsalar singleton for one off event tracking
			Apsalar.event(event);
		}
	}

	private boolean isTrialExpired() {
		
		logV("isTrialExpired()");
		
		new HiddenPrefs(getApplicationContext());

		return false;
	}

	private long timeElasped(long periodStart) {
		return System.currentTimeMillis() - periodStart;
	}

	protected boolean isFullVersionInstalled() {
		return Utils.isFullVersionInstalled(this);
	}

	@TargetApi(8)
	protected boolean isPasswordBlank() {

		boolean result = false;

		// Returns true when the active password fails a minimum "something" quality, meaning no
		// password is set. It is false when the admin is inactive or any call throws.
		DevicePolicyManager dpm = (DevicePolicyManager)getSystemService(Context.DEVICE_POLICY_SERVICE);
		ComponentName component = new ComponentName(getPackageName(), getPackageName() + "." + AdminReceiver.class.getSimpleName());

		if (dpm.isAdminActive(component)) {
			try {
				// Raises this admin's quality briefly so isActivePasswordSufficient tests for any
				// password, then lowers it back to unspecified.
				dpm.setPasswordQuality(component, DevicePolicyManager.PASSWORD_QUALITY_SOMETHING);
				if (dpm.isActivePasswordSufficient()) {
					result = false;
				} else {
					result = true;
				}
				dpm.setPasswordQuality(component, DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
			} catch (Exception e) {}
		}

		logV("isPasswordBlank() = " + result);
		return result;
	}

	/**
	 * Background task that follows ActivityManager logcat output and reports when screens for face
	 * unlock, lock password or lock pattern are displayed. It only runs while the screen is on.
	 */
	private class WatchLog extends AsyncTask<Void, Integer, Void> {

		Process mLogcatProc = null;
		BufferedReader reader = null;
		boolean isHoldingPeriodOver = false;

		@Override
		protected Void doInBackground(Void... params) {

			long started = System.currentTimeMillis();

			try {
				// logcat filtered to ActivityManager at info level in raw format, with stderr
				// merged, yields bare "Displayed ..." lines that can be matched with startsWith.
				mLogcatProc = new ProcessBuilder().command("logcat", "-s", "-v", "raw", "ActivityManager:I").redirectErrorStream(true).start();				
				reader = new BufferedReader(new InputStreamReader(mLogcatProc.getInputStream()));

				// cancel(false) does not interrupt readLine, so cancellation is seen only after
				// the next line arrives or the stream ends.
				while (!isCancelled()) {
					String line = reader.readLine();
					if (line == null) {
						break;
					}

					// Lines in the first 5000 ms are ignored. This includes those already in the
					// log buffer when logcat starts, so old screens are not reported.
					if (checkTime(started)) {
						if (line.startsWith("Displayed ")) {
							if (line.startsWith(LOGCAT_FACE_UNLOCK)) {
								logV("facelock");
								publishProgress(ACTIVITY_FACE_UNLOCK);
								// Sleeping 5000 ms after a match keeps one screen from being
								// reported many times. Lines logged meanwhile wait in the pipe.
								Thread.sleep(5000);
							} else if (line.startsWith(LOGCAT_LOCK_PASSWORD)) {
								logV("lock password");
								publishProgress(ACTIVITY_LOCK_PASSWORD);
								Thread.sleep(5000);
							} else if (line.startsWith(LOGCAT_LOCK_PATTERN)) {
								logV("lock pattern");
								publishProgress(ACTIVITY_LOCK_PATTERN);
								Thread.sleep(5000);
							} 
						}
					}
				}

				// On a normal end of stream the process is left as is. Cleanup runs here only for
				// cancellation, and onCancelled also calls cleanUp.
				if (isCancelled()) {
					cleanUp();
				}

				return null;
			} catch (Exception e) {
				e.printStackTrace();
				logD(e.getMessage());
				cleanUp();
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			if (values.length >= 1) {
				switch(values[0]) {
				case ACTIVITY_FACE_UNLOCK:					
					showFaceUnlockWarning();
					break;
				case ACTIVITY_LOCK_GENERIC:					
					showSetPasswordActivity();
					break;
				case ACTIVITY_LOCK_PASSWORD:					
					showSetPasswordActivity();
					break;
				case ACTIVITY_LOCK_PATTERN:					
					showSetPasswordActivity();
					break;
				}
			}
		}

		/**
		 * Returns false until more than 5000 ms have passed since started, then latches true for
		 * the rest of the task's life.
		 */
		private boolean checkTime(long started) {
			boolean allowed = true;
			if (!isHoldingPeriodOver) {
				if ((System.currentTimeMillis() - started) > 5000) {
					isHoldingPeriodOver = true;
				} else {
					allowed = false;
				}
			}
			return allowed;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			cleanUp();
		}

		/**
		 * Safe to call twice: it closes the reader, ignoring errors, and then destroys the logcat
		 * process if one was started.
		 */
		private void cleanUp() {

			logV("WatchLog.cleanUp()");

			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
					//-- ignored
				}
			}
			if (mLogcatProc != null) {
				mLogcatProc.destroy();
			}
		}
	}
}
