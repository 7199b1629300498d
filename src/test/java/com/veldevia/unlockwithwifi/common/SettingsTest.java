/*
 * Tests the Preferences screen under Robolectric by opening it as a real activity, clicking items
 * through its list adapter and typing into dialog preferences. After each step it checks the
 * stored Prefs values, the dialogs shown and the service intents started. Most settings changes
 * are expected to start the service with command 9. nextCommand pops one started-service intent
 * per call, so tests that trigger several starts read them in order. Other tests cover warning
 * dialogs, items disabled for missing hardware or packages, the device admin wizard round trip
 * through activity results, and the mode that launches that wizard on open.
 */
package com.veldevia.unlockwithwifi.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.veldevia.unlockwithwifi.MainScreenTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * A mode of 0 leaves EXTRA_MODE out so the screen sees a plain launch; setup() drives the
	 * activity to resumed so the preference list is filled before any click.
	 */
	private Preferences open(int mode) {
		Intent i = new Intent(app, Preferences.class);
		if (mode != 0) {
			i.putExtra(Preferences.EXTRA_MODE, mode);
		}
		return Robolectric.buildActivity(Preferences.class, i).setup().get();
	}

	@SuppressWarnings("deprecation")
	private static Preference click(Preferences screen, String key) {
		Preference pref = screen.findPreference(key);
		ListView list = screen.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == pref) {
				list.performItemClick(null, i, 0);
				// Lets dialogs and listeners posted by the click run before the caller checks
				// state.
				shadowOf(Looper.getMainLooper()).idle();
				return pref;
			}
		}
		throw new AssertionError(key + " is not on screen");
	}

	/**
	 * Returns 0 when no service was started, which lets tests assert that an action sent nothing;
	 * each call consumes one queued intent.
	 */
	private static int nextCommand() {
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		return i == null ? 0 : i.getIntExtra("Command", 0);
	}

	private static String dialogMessage() {
		return ((TextView) ShadowAlertDialog.getLatestDialog().findViewById(R.id.message)).getText().toString();
	}

	/**
	 * Fills the dialog's EditText and presses OK so the value takes the preference's normal save
	 * path; "120" is then read back as the integer 120.
	 */
	private static void typeInto(Preference pref, String value) {
		((EditTextPreference) pref).getEditText().setText(value);
		((AlertDialog) ((DialogPreference) pref).getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void everySettingIsSavedAndTellsTheService() {
		Preferences screen = open(0);
		Prefs prefs = new Prefs(app);
		click(screen, Prefs.NOTIFICATIONS);
		assertTrue(prefs.getNotesOn());
		assertEquals(9, nextCommand());
		// Each of these checkboxes starts unchecked, so one click turns it on and saves true, and
		// each save is expected to send its own command 9.
		for (String key : new String[] {Prefs.WIFI_OFF_ON_DISCONNECT, Prefs.TURN_BT_ON, Prefs.TURN_BT_OFF,
				Prefs.TURN_SYNC_ON, Prefs.TURN_SYNC_OFF, Prefs.VIBRATE}) {
			click(screen, key);
			assertTrue(key, ((CheckBoxPreference) screen.findPreference(key)).isChecked());
			assertEquals(key, 9, nextCommand());
		}
		assertTrue(prefs.getWifiAuto() && prefs.getTurnBTOn() && prefs.getTurnBTOff()
				&& prefs.getTurnSyncOn() && prefs.getTurnSyncOff() && prefs.getVibeOn());

		typeInto(click(screen, Prefs.WIFI_TIMEOUT), "120");
		assertEquals(120, prefs.getWifiTimeout());
		assertEquals(9, nextCommand());
		// The command from enabling the delay is discarded so the next read belongs to the delay
		// time entry.
		click(screen, Prefs.LOCK_DELAY_ENABLED);
		nextCommand();
		typeInto(click(screen, Prefs.LOCK_DELAY_TIME), "30");
		assertEquals(30, prefs.getLockDelay());
		assertEquals(9, nextCommand());
	}

	@Test
	public void warningsForLockDelayAndNotifications() {
		Preferences screen = open(0);
		// Enabling the lock delay shows a warning but keeps the new value.
		click(screen, Prefs.LOCK_DELAY_ENABLED);
		assertEquals(app.getString(R.string.lock_delay_warning), dialogMessage());
		assertTrue(new Prefs(app).getDelayEnabled());

		// The first click turns notifications on; its dialog is dismissed so the message read
		// after the second click, which turns them off, belongs to that click.
		click(screen, Prefs.NOTIFICATIONS);
		ShadowAlertDialog.getLatestDialog().dismiss();
		click(screen, Prefs.NOTIFICATIONS);
		assertEquals(app.getString(R.string.notifications_warning), dialogMessage());
		assertFalse(new Prefs(app).getNotesOn());
	}

	@Test
	public void widgetLockerListNeedsWidgetLockerAndWarnsWithAdmin() {
		// With the required package absent, a stored choice is reset to DISABLE_WL_NEVER and the
		// list is disabled. After installing it with admin use on, choosing row 2 saves
		// DISABLE_WL_WHEN_UNLOCKED, shows a warning and sends command 9.
		new Prefs(app).setDisableWLWhen(Prefs.DISABLE_WL_WHEN_LOCKED);
		Preferences screen = open(0);
		assertFalse(screen.findPreference(Prefs.DISABLE_WL_WHEN).isEnabled());
		assertEquals(Prefs.DISABLE_WL_NEVER, new Prefs(app).getDisableWLWhen());

		MainScreenTest.installLauncherApp("com.teslacoilsw.widgetlocker");
		new Prefs(app).setUseAdmin(true);
		screen = open(0);
		Preference list = click(screen, Prefs.DISABLE_WL_WHEN);
		((AlertDialog) ((DialogPreference) list).getDialog()).getListView().performItemClick(null, 2, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Prefs.DISABLE_WL_WHEN_UNLOCKED, new Prefs(app).getDisableWLWhen());
		assertEquals(app.getString(R.string.wl_warning), dialogMessage());
		assertEquals(9, nextCommand());
	}

	@Test
	public void gpsCategoryIsGoneAndGpsChangesExplainWhy() {
		Preferences screen = open(0);
		// The GPS category is removed from the screen, so a separate CheckBoxPreference with the
		// GPS key is built to call onPreferenceChange directly. The change is refused, an
		// explanation is shown and no command is sent, and OK then opens a web page.
		assertNull(screen.findPreference(Prefs.CAT_GPS));
		CheckBoxPreference gps = new CheckBoxPreference(screen);
		gps.setKey(Prefs.TURN_GPS_ON);
		assertFalse(screen.onPreferenceChange(gps, Boolean.TRUE));
		assertEquals(app.getString(R.string.gps_explanation), dialogMessage());
		assertEquals(0, nextCommand());
		MainScreenTest.pressOk(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(shadowOf(screen).getNextStartedActivity().getDataString().contains("why-cant-unlock-with-wifi-turn-the-gps"));
	}

	@Test
	public void bluetoothItemsAreDisabledWithoutAnAdapter() {
		assertTrue(open(0).findPreference(Prefs.TURN_BT_ON).isEnabled());
		// Both the package feature flag and the shadow adapter are switched off, and the screen is
		// reopened so its setup reads the new state.
		shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH, false);
		org.robolectric.shadows.ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		Preferences screen = open(0);
		assertFalse(screen.findPreference(Prefs.TURN_BT_ON).isEnabled());
		assertFalse(screen.findPreference(Prefs.TURN_BT_OFF).isEnabled());
	}

	@Test
	public void adminWizardTicksTheBoxOnlyOnSuccess() {
		Preferences screen = open(0);
		// With no admin granted, USE_ADMIN starts disabled while PASSWORD is enabled; a change to
		// true is refused and DeviceAdminIntro is started for a result instead.
		assertFalse(screen.findPreference(Prefs.USE_ADMIN).isEnabled());
		assertTrue(screen.findPreference(Prefs.PASSWORD).isEnabled());

		assertFalse(screen.onPreferenceChange(screen.findPreference(Prefs.USE_ADMIN), Boolean.TRUE));
		ShadowActivity.IntentForResult wizard = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(DeviceAdminIntro.class.getName(), wizard.intent.getComponent().getClassName());
		// The for-result launch is also recorded among plain started activities; popping it here
		// leaves that queue empty for the check after the cancelled result.
		shadowOf(screen).getNextStartedActivity();
		shadowOf(screen).receiveResult(wizard.intent, Activity.RESULT_CANCELED, null);
		assertFalse(((CheckBoxPreference) screen.findPreference(Prefs.USE_ADMIN)).isChecked());
		assertNull(shadowOf(screen).getNextStartedActivity());

		// Only RESULT_OK ticks the box: it shows OneButtonScreen, sends command 17 and stores
		// use-admin as true.
		shadowOf(screen).receiveResult(wizard.intent, Activity.RESULT_OK, null);
		assertEquals(OneButtonScreen.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertEquals(17, nextCommand());
		assertTrue(new Prefs(app).getUseAdmin());

		// Turning admin off is accepted at once, disables PASSWORD and sends two commands in
		// order, 16 then 9.
		assertTrue(screen.onPreferenceChange(screen.findPreference(Prefs.USE_ADMIN), Boolean.FALSE));
		assertFalse(screen.findPreference(Prefs.PASSWORD).isEnabled());
		assertEquals(16, nextCommand());
		assertEquals(9, nextCommand());
	}

	@Test
	public void passwordAndAutoWifiEnablerItems() {
		Preferences screen = open(0);
		// PASSWORD opens SetPassword in MODE_PASSWORD for a result; a cancelled result sends
		// nothing and an OK one sends command 9.
		click(screen, Prefs.PASSWORD);
		ShadowActivity.IntentForResult setPassword = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(SetPassword.class.getName(), setPassword.intent.getComponent().getClassName());
		assertEquals(SetPassword.MODE_PASSWORD, setPassword.intent.getIntExtra("mode", 0));
		shadowOf(screen).receiveResult(setPassword.intent, Activity.RESULT_CANCELED, null);
		assertEquals(0, nextCommand());
		shadowOf(screen).receiveResult(setPassword.intent, Activity.RESULT_OK, null);
		assertEquals(9, nextCommand());

		// The auto Wi-Fi enabler item opens a store listing through a market URI.
		click(screen, Prefs.WIFI_ON);
		assertEquals("market://details?id=com.aebeinroth.wifihome", shadowOf(screen).getNextStartedActivity().getDataString());
	}

	@Test
	public void mode101StartsTheAdminWizardAtOnce() {
		// MODE_ENABLE_DEVICE_ADMIN clears a stored use-admin flag and starts the wizard during
		// creation; a plain open afterwards starts no wizard.
		new Prefs(app).setUseAdmin(true);
		Preferences screen = open(Preferences.MODE_ENABLE_DEVICE_ADMIN);
		assertFalse(new Prefs(app).getUseAdmin());
		ShadowActivity.IntentForResult wizard = shadowOf(screen).getNextStartedActivityForResult();
		assertNotNull(wizard);
		assertEquals(DeviceAdminIntro.class.getName(), wizard.intent.getComponent().getClassName());
		assertNull(shadowOf(open(0)).getNextStartedActivityForResult());
	}
}
