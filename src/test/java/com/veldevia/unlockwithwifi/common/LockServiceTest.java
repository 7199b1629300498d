/*
 * Robolectric tests of UnlockService that stage WiFi, Bluetooth, screen and admin state, then
 * deliver numbered commands as the "Command" extra through onStartCommand. start creates the
 * service with a first command and send delivers later ones to the same instance. The outcome is
 * read from isUnlocked, the keyguard lock held in keylock, the foreground notification's ticker,
 * the password last set on the policy manager, and the alarms scheduled. The @Before method
 * enables the service, turns notes on and stores HOME, so every test begins with one home network.
 */
package com.veldevia.unlockwithwifi.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.veldevia.unlockwithwifi.MainScreenTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class LockServiceTest {

	/**
	 * Stored as the one home network before each test; connecting to this address counts as being
	 * at home.
	 */
	static final String HOME = "00:11:22:33:44:55";
	private final Application app = RuntimeEnvironment.getApplication();
	private final DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);

	/**
	 * Notes are on so each state change shows up as a foreground notification the tests can read.
	 */
	@Before
	public void enabledWithNotes() {
		new HiddenPrefs(app).setServiceEnabled(true);
		new Prefs(app).setNotesOn(true);
		app.getSharedPreferences("networks", 0).edit().putString(HOME, "\"Home\"").commit();
	}

	/**
	 * Booleans go in with putBoolean and anything else is cast to String, so a value of any other
	 * type would throw ClassCastException.
	 */
	private static void set(String key, Object value) {
		android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(
				RuntimeEnvironment.getApplication()).edit();
		if (value instanceof Boolean) {
			e.putBoolean(key, (Boolean) value);
		} else {
			e.putString(key, (String) value);
		}
		e.commit();
	}

	/**
	 * Tests flip this before sending screen commands so the service sees the same state the
	 * command reports.
	 */
	private static void screenOn(boolean on) {
		shadowOf((PowerManager) RuntimeEnvironment.getApplication().getSystemService(Context.POWER_SERVICE))
				.setIsInteractive(on);
	}

	/**
	 * Creates the service and delivers the first command with start id 1.
	 */
	static UnlockService start(int command) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), UnlockService.class).putExtra("Command", command);
		return Robolectric.buildService(UnlockService.class, i).create().startCommand(0, 1).get();
	}

	static void send(UnlockService service, int command) {
		// Later commands reuse the running instance with start id 2; only the first start needs to
		// differ.
		service.onStartCommand(new Intent(service, UnlockService.class).putExtra("Command", command), 0, 2);
	}

	/**
	 * A null keylock counts as not held, as does a lock whose shadow still reports it enabled.
	 */
	private static boolean keyguardHeldOff(UnlockService service) {
		return service.keylock != null && !shadowOf(service.keylock).isEnabled();
	}

	/**
	 * Returns null when no foreground notification has been posted.
	 */
	private static String foregroundNote(UnlockService service) {
		Notification n = shadowOf(service).getLastForegroundNotification();
		return n == null ? null : n.tickerText.toString();
	}

	/**
	 * Reads the notification posted under the given id, for messages outside the foreground one.
	 */
	private Notification note(int id) {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	/**
	 * Grants admin, switches admin mode on and stores the password in the default preferences.
	 */
	private void adminWithPassword(String password) {
		MainScreenTest.grantAdmin();
		set(Prefs.USE_ADMIN, true);
		set(Prefs.PASSWORD, password);
	}

	/**
	 * Starting with command 25 while on HOME unlocks by holding the keyguard off and shows the
	 * unlocked note.
	 */
	@Test
	public void startupAtHomeHoldsTheKeyguardOff() {
		MainScreenTest.connectWifi("Home", HOME);
		UnlockService service = start(25);
		assertTrue(service.isUnlocked());
		assertTrue(keyguardHeldOff(service));
		assertEquals(app.getString(R.string.device_unlocked), foregroundNote(service));
	}

	@Test
	public void startupAwayShowsLocked() {
		MainScreenTest.connectWifi("Cafe", "66:55:44:33:22:11");
		UnlockService service = start(25);
		assertFalse(service.isUnlocked());
		assertEquals(app.getString(R.string.device_locked), foregroundNote(service));
	}

	/**
	 * In admin mode, starting away sets the stored password; reaching home clears it to empty and
	 * unlocks without holding any keyguard lock.
	 */
	@Test
	public void startupInAdminModeLocksWithTheStoredPasswordThenClearsItAtHome() {
		adminWithPassword("secret");
		MainScreenTest.connectWifi(null, null);
		UnlockService away = start(25);
		assertEquals("secret", shadowOf(dpm).getLastSetPassword());
		assertFalse(away.isUnlocked());

		MainScreenTest.connectWifi("Home", HOME);
		send(away, UnlockService.WIFI_CONNECTED);
		assertEquals("", shadowOf(dpm).getLastSetPassword());
		assertTrue(away.isUnlocked());
		assertNull(away.keylock);
	}

	/**
	 * An empty stored password makes startup drop admin and post the blank-password alert under
	 * NOTE_ID.
	 */
	@Test
	public void startupWithABlankStoredPasswordDropsAdmin() {
		adminWithPassword("");
		start(25);
		assertFalse(Utils.isAdminEnabled(app));
		assertEquals(app.getString(R.string.blank_password_alert), note(UnlockService.NOTE_ID).tickerText.toString());
	}

	/**
	 * With the flag off the service stops itself and does not unlock even at home, yet
	 * DISABLE_DEVICE_ADMIN is still carried out.
	 */
	@Test
	public void disabledServiceStopsItselfAndHonoursOnlyAdminCommands() {
		new HiddenPrefs(app).setServiceEnabled(false);
		MainScreenTest.connectWifi("Home", HOME);
		UnlockService service = start(UnlockService.WIFI_CONNECTED);
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertFalse(service.isUnlocked());

		MainScreenTest.grantAdmin();
		send(service, UnlockService.DISABLE_DEVICE_ADMIN);
		assertFalse(Utils.isAdminEnabled(app));
	}

	/**
	 * Arrives home with Bluetooth on and sync off, expecting the home actions to turn Bluetooth
	 * off, turn sync on and start a service by action.
	 */
	@Test
	public void homeNetworkRunsTheHomeActions() {
		set(Prefs.TURN_BT_OFF, true);
		set(Prefs.TURN_SYNC_ON, true);
		set(Prefs.DISABLE_WL_WHEN, Prefs.DISABLE_WL_WHEN_UNLOCKED);
		set(Prefs.TURN_GPS_OFF, true);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED, null);
		BluetoothAdapter.getDefaultAdapter().enable();
		ContentResolver.setMasterSyncAutomatically(false);
		MainScreenTest.connectWifi(null, null);
		UnlockService service = start(25);
		// Clears the starts made during startup so the next pop is the one the home arrival made.
		shadowOf(app).clearStartedServices();

		MainScreenTest.connectWifi("Home", HOME);
		send(service, UnlockService.WIFI_CONNECTED);
		assertTrue(keyguardHeldOff(service));
		assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
		assertTrue(ContentResolver.getMasterSyncAutomatically());
		assertEquals("com.teslacoilsw.widgetlocker.SUSPEND", shadowOf(app).getNextStartedService().getAction());
	}

	/**
	 * A network that is not home locks at once while the screen is off and releases the keyguard
	 * lock.
	 */
	@Test
	public void foreignNetworkLocksWhileTheScreenIsOff() {
		MainScreenTest.connectWifi("Home", HOME);
		UnlockService service = start(25);
		screenOn(false);
		MainScreenTest.connectWifi("Cafe", "66:55:44:33:22:11");
		send(service, UnlockService.WIFI_CONNECTED);
		assertFalse(service.isUnlocked());
		assertNull(service.keylock);
		assertEquals(app.getString(R.string.device_locked), foregroundNote(service));
	}

	/**
	 * The home name on an unknown access-point address stays locked and posts a note that opens
	 * AddNetwork in mode 1.
	 */
	@Test
	public void homeNameOnANewRouterOffersToAddIt() {
		MainScreenTest.connectWifi("Home", "00:11:22:33:44:66");
		UnlockService service = start(25);
		assertFalse(service.isUnlocked());
		Notification n = note(UnlockService.NOTE_ID);
		assertEquals(app.getString(R.string.multi_router_notification), n.tickerText.toString());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(AddNetwork.class.getName(), open.getComponent().getClassName());
		assertEquals(1, open.getIntExtra("mode", 0));
	}

	/**
	 * Leaving home with the screen on locks at once and runs the leaving actions: WiFi off,
	 * Bluetooth on, sync off and a started service.
	 */
	@Test
	public void leavingHomeWithTheScreenOnLocksAndRunsTheLeavingActions() {
		set(Prefs.WIFI_OFF_ON_DISCONNECT, true);
		set(Prefs.TURN_BT_ON, true);
		set(Prefs.TURN_SYNC_OFF, true);
		set(Prefs.DISABLE_WL_WHEN, Prefs.DISABLE_WL_WHEN_LOCKED);
		MainScreenTest.connectWifi("Home", HOME);
		UnlockService service = start(25);
		shadowOf(app).clearStartedServices();
		// Sync is turned on after startup so that the leaving action can be seen turning it off.
		ContentResolver.setMasterSyncAutomatically(true);

		MainScreenTest.connectWifi(null, null);
		send(service, UnlockService.WIFI_DISCONNECTED);
		assertFalse(service.isUnlocked());
		assertEquals(app.getString(R.string.device_locked), foregroundNote(service));
		assertFalse(((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());
		assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
		assertFalse(ContentResolver.getMasterSyncAutomatically());
		assertEquals("com.teslacoilsw.widgetlocker.SUSPEND", shadowOf(app).getNextStartedService().getAction());
	}

	/**
	 * Leaving with the screen off does not lock; it schedules a WIFI_TIMEOUT alarm more than 50
	 * seconds ahead, and that command then locks.
	 */
	@Test
	public void leavingHomeWithTheScreenOffWaitsForTheWifiTimer() {
		MainScreenTest.connectWifi("Home", HOME);
		UnlockService service = start(25);
		screenOn(false);
		MainScreenTest.connectWifi(null, null);
		send(service, UnlockService.WIFI_DISCONNECTED);
		assertTrue(service.isUnlocked());
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm timer = alarms.getNextScheduledAlarm();
		assertEquals(UnlockService.WIFI_TIMEOUT, shadowOf(timer.operation).getSavedIntent().getIntExtra("Command", 0));
		assertTrue(timer.triggerAtTime > System.currentTimeMillis() + 50 * 1000);

		send(service, UnlockService.WIFI_TIMEOUT);
		assertFalse(service.isUnlocked());
	}

	/**
	 * WiFi being switched off locks at once and releases the keyguard lock.
	 */
	@Test
	public void wifiTurnedOffLocks() {
		MainScreenTest.connectWifi("Home", HOME);
		UnlockService service = start(25);
		send(service, UnlockService.WIFI_DISABLED);
		assertFalse(service.isUnlocked());
		assertNull(service.keylock);
	}

	/**
	 * Lock delay is on with a value of 30, stored as a string; starting with no WiFi is still
	 * unlocked because the lock waits.
	 */
	@Test
	public void lockDelayHoldsTheLockUntilItsAlarm() {
		set(Prefs.LOCK_DELAY_ENABLED, true);
		set(Prefs.LOCK_DELAY_TIME, "30");
		MainScreenTest.connectWifi(null, null);
		UnlockService service = start(25);
		assertTrue(service.isUnlocked());

		screenOn(false);
		// Screen off schedules a LOCK_DELAY alarm; screen on before it fires cancels the alarm and
		// keeps the phone unlocked.
		send(service, UnlockService.SCREEN_OFF);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm delay = alarms.peekNextScheduledAlarm();
		assertEquals(UnlockService.LOCK_DELAY, shadowOf(delay.operation).getSavedIntent().getIntExtra("Command", 0));
		screenOn(true);
		send(service, UnlockService.SCREEN_ON);
		assertTrue(service.isUnlocked());
		assertTrue(alarms.getScheduledAlarms().isEmpty());

		screenOn(false);
		send(service, UnlockService.SCREEN_OFF);
		// A second screen off followed by the LOCK_DELAY command itself finally locks.
		send(service, UnlockService.LOCK_DELAY);
		assertFalse(service.isUnlocked());
	}

	/**
	 * With the delay on, turning the screen on away from home locks, and SCREEN_UNLOCKED once home
	 * unlocks again.
	 */
	@Test
	public void screenOnAwayLocksAndUserPresentAtHomeUnlocks() {
		set(Prefs.LOCK_DELAY_ENABLED, true);
		MainScreenTest.connectWifi(null, null);
		UnlockService service = start(25);
		assertTrue(service.isUnlocked());
		send(service, UnlockService.SCREEN_ON);
		assertFalse(service.isUnlocked());

		MainScreenTest.connectWifi("Home", HOME);
		send(service, UnlockService.SCREEN_UNLOCKED);
		assertTrue(service.isUnlocked());
		assertEquals(app.getString(R.string.device_unlocked), foregroundNote(service));
	}

	/**
	 * NETWORKS_CHANGED re-reads the store, so the newly stored address becomes home and unlocks.
	 */
	@Test
	public void settingsAndNetworkCommands() {
		MainScreenTest.connectWifi("Home", "00:11:22:33:44:66");
		UnlockService service = start(25);
		assertFalse(service.isUnlocked());
		app.getSharedPreferences("networks", 0).edit().putString("00:11:22:33:44:66", "\"Home\"").commit();
		send(service, UnlockService.NETWORKS_CHANGED);
		assertTrue(service.isUnlocked());

		// With notes off, PREFS_CHANGED takes the service out of the foreground.
		new Prefs(app).setNotesOn(false);
		send(service, UnlockService.PREFS_CHANGED);
		assertTrue(shadowOf(service).isForegroundStopped());

		// After BOOT_COMPLETED the service reports locked; the validation note is posted under id
		// 810, and STOP_SELF stops the service.
		send(service, UnlockService.BOOT_COMPLETED);
		assertFalse(service.isUnlocked());
		send(service, UnlockService.SHOW_VALIDATION_FAILED_NOTE);
		assertEquals(app.getString(R.string.unlicensed_notification), note(810).tickerText.toString());
		send(service, UnlockService.STOP_SELF);
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	/**
	 * In admin mode at home the password stays empty through startup and DEVICE_ADMIN_ENABLED.
	 */
	@Test
	public void deviceAdminCommands() {
		adminWithPassword("secret");
		MainScreenTest.connectWifi("Home", HOME);
		UnlockService service = start(25);
		assertEquals("", shadowOf(dpm).getLastSetPassword());
		send(service, UnlockService.DEVICE_ADMIN_ENABLED);
		assertEquals("", shadowOf(dpm).getLastSetPassword());

		// Losing admin posts a warning that opens OneButtonScreen.
		send(service, UnlockService.DEVICE_ADMIN_DISABLED);
		Notification n = note(UnlockService.NOTE_ID);
		assertEquals(app.getString(R.string.device_admin_disabled_warning), n.tickerText.toString());
		assertEquals(OneButtonScreen.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

		// UNINSTALL restores the stored password, removes admin and turns admin mode off.
		send(service, UnlockService.UNINSTALL);
		assertEquals("secret", shadowOf(dpm).getLastSetPassword());
		assertFalse(Utils.isAdminEnabled(app));
		assertFalse(new Prefs(app).getUseAdmin());
	}

	/**
	 * Command 15 with a source extra, the same number the main screen's first start sends to the
	 * trial package, turns the service flag off and stops the service.
	 */
	@Test
	public void fullVersionDisablesTheService() {
		MainScreenTest.connectWifi("Home", HOME);
		UnlockService service = start(25);
		service.onStartCommand(new Intent(app, UnlockService.class).putExtra("Command", 15)
				.putExtra("source", "GOOGLE"), 0, 2);
		assertFalse(new HiddenPrefs(app).getServiceEnabled());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	/**
	 * Command 22 carries a device address in "BTAddress"; an unknown address leaves the phone
	 * locked, a stored one unlocks it.
	 */
	@Test
	public void homeBluetoothDeviceCountsAsHome() {
		app.getSharedPreferences("networks", 0).edit().putString("AA:BB:CC:DD:EE:01", "Car").commit();
		MainScreenTest.connectWifi(null, null);
		UnlockService service = start(25);
		Intent stranger = new Intent(app, UnlockService.class).putExtra("Command", 22).putExtra("BTAddress", "AA:BB:CC:DD:EE:09");
		service.onStartCommand(stranger, 0, 2);
		assertFalse(service.isUnlocked());

		service.onStartCommand(new Intent(stranger).putExtra("BTAddress", "AA:BB:CC:DD:EE:01"), 0, 3);
		assertTrue(service.isUnlocked());
		assertEquals(app.getString(R.string.device_unlocked), foregroundNote(service));
		// Unlike the same command away from home over WiFi, SCREEN_ON does not relock while a home
		// device is connected.
		send(service, UnlockService.SCREEN_ON);
		assertTrue(service.isUnlocked());
	}

	/**
	 * Two home devices connect with command 22; disconnecting a stranger and one of them with
	 * command 23 keeps the phone unlocked and WiFi on.
	 */
	@Test
	public void bluetoothDisconnectLocksOnlyWhenHomeIsLeft() {
		set(Prefs.WIFI_OFF_ON_DISCONNECT, true);
		app.getSharedPreferences("networks", 0).edit().putString("AA:BB:CC:DD:EE:01", "Car")
				.putString("AA:BB:CC:DD:EE:02", "Watch").commit();
		MainScreenTest.connectWifi("Home", HOME);
		UnlockService service = start(25);
		Intent bt = new Intent(app, UnlockService.class).putExtra("Command", 22);
		service.onStartCommand(new Intent(bt).putExtra("BTAddress", "AA:BB:CC:DD:EE:01"), 0, 2);
		service.onStartCommand(new Intent(bt).putExtra("BTAddress", "AA:BB:CC:DD:EE:02"), 0, 3);
		bt.putExtra("Command", 23);
		service.onStartCommand(new Intent(bt).putExtra("BTAddress", "AA:BB:CC:DD:EE:09"), 0, 4);
		service.onStartCommand(new Intent(bt).putExtra("BTAddress", "AA:BB:CC:DD:EE:01"), 0, 5);
		assertTrue(service.isUnlocked());
		assertEquals(app.getString(R.string.device_unlocked), foregroundNote(service));
		assertTrue(((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());

		// Losing WiFi does not lock while the second home device is still connected; only its
		// disconnect locks.
		MainScreenTest.connectWifi(null, null);
		send(service, UnlockService.WIFI_DISCONNECTED);
		send(service, UnlockService.WIFI_DISABLED);
		assertTrue(service.isUnlocked());
		service.onStartCommand(new Intent(bt).putExtra("BTAddress", "AA:BB:CC:DD:EE:02"), 0, 6);
		assertFalse(service.isUnlocked());
		assertEquals(app.getString(R.string.device_locked), foregroundNote(service));
	}

	/**
	 * On a foreign network, BOOT_COMPLETED and NETWORKS_CHANGED leave the phone locked with no
	 * keyguard lock held, and UNINSTALL keeps it that way.
	 */
	@Test
	public void keyguardLockWithNothingHeldCountsAsLocked() {
		MainScreenTest.connectWifi("Cafe", "66:55:44:33:22:11");
		UnlockService service = start(25);
		send(service, UnlockService.BOOT_COMPLETED);
		send(service, UnlockService.NETWORKS_CHANGED);
		assertFalse(service.isUnlocked());
		assertEquals(app.getString(R.string.device_locked), foregroundNote(service));
		send(service, UnlockService.UNINSTALL);
		assertNull(service.keylock);
	}

	/**
	 * After DISABLE_DEVICE_ADMIN, leaving home locks through the keyguard path and posts nothing
	 * under id 810.
	 */
	@Test
	public void disableDeviceAdminLeavesAdminMode() {
		adminWithPassword("secret");
		MainScreenTest.connectWifi("Home", HOME);
		UnlockService service = start(25);
		send(service, UnlockService.DISABLE_DEVICE_ADMIN);
		MainScreenTest.connectWifi(null, null);
		send(service, UnlockService.WIFI_DISCONNECTED);
		assertFalse(service.isUnlocked());
		assertEquals(app.getString(R.string.device_locked), foregroundNote(service));
		assertNull(note(810));
	}
}
