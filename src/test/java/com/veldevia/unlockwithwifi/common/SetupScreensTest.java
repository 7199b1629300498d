/*
 * Tests the setup and warning activities by launching each with a "mode" extra, reading its title,
 * message and buttons, and following the intent its next button starts. Device policy and package
 * state are set through Robolectric shadows. restrictingAppInstalled adds another active admin
 * with a minimum password length. storeInstalledJustNow installs a store app and sets a fresh
 * first-start time. Together these select the warning and refund paths. Service intents and their
 * integer Command extra are read from the shadow application to see when admin use is confirmed or
 * dropped.
 */
package com.veldevia.unlockwithwifi.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.veldevia.unlockwithwifi.MainScreenTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SetupScreensTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Shared by the helpers and tests, so shadow admin, password and encryption state set in one
	 * place is seen by the screens.
	 */
	private final DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);

	/**
	 * A mode of 0 omits the extra so the screen takes its default branch; setup() drives the
	 * activity to resumed so its views are filled in.
	 */
	private <T extends Activity> T open(Class<T> screen, int mode) {
		Intent i = new Intent(app, screen);
		if (mode != 0) {
			i.putExtra("mode", mode);
		}
		return Robolectric.buildActivity(screen, i).setup().get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Returns the activity the next button started, or null when the click started none, as
	 * happens for an unknown mode.
	 */
	private static Intent clickNext(Activity a) {
		a.findViewById(R.id.btn_next).performClick();
		return shadowOf(a).getNextStartedActivity();
	}

	/**
	 * A first-start time of now puts the screens inside the refund window; a later test moves it
	 * 16 minutes back (960000 ms) to fall outside.
	 */
	private void storeInstalledJustNow() {
		MainScreenTest.installStore();
		new HiddenPrefs(app).setFirstStartTimestamp(System.currentTimeMillis());
	}

	/**
	 * Registers another package with a label and makes one of its components an active admin that
	 * demands a minimum password length of 6. Screens are expected to name it as label then
	 * package, "Mail (com.example.mail)".
	 */
	private void restrictingAppInstalled() {
		ComponentName other = new ComponentName("com.example.mail", "com.example.mail.Admin");
		PackageInfo pkg = new PackageInfo();
		pkg.packageName = "com.example.mail";
		pkg.applicationInfo = new ApplicationInfo();
		pkg.applicationInfo.packageName = "com.example.mail";
		pkg.applicationInfo.nonLocalizedLabel = "Mail";
		shadowOf(app.getPackageManager()).installPackage(pkg);
		shadowOf(dpm).setActiveAdmin(other);
		dpm.setPasswordMinimumLength(other, 6);
	}

	@Test
	public void welcomeLeadsToDeviceAdminAndSavesTheBox() {
		// Welcome cannot be cancelled. Ticking don't-show-again and pressing next saves
		// ShowWelcome as false, finishes the screen and opens DeviceAdminIntro with mode 1.
		TwoButtonScreen welcome = open(TwoButtonScreen.class, TwoButtonScreen.MODE_WELCOME);
		assertEquals(app.getString(R.string.welcome_message_ics), text(welcome, R.id.message));
		assertFalse(welcome.findViewById(R.id.btn_cancel).isEnabled());
		CheckBox box = welcome.findViewById(R.id.cbox_dont_show_again);
		assertEquals(View.VISIBLE, box.getVisibility());
		box.setChecked(true);
		Intent next = clickNext(welcome);
		assertEquals(DeviceAdminIntro.class.getName(), next.getComponent().getClassName());
		assertEquals(1, next.getIntExtra("mode", 0));
		assertFalse(new HiddenPrefs(app).getShowWelcome());
		assertTrue(welcome.isFinishing());
	}

	@Test
	public void welcomeWarnsOfEncryptionBeforePasswordRules() {
		// Next from welcome branches on device state: a restricting admin alone leads to
		// MODE_PASSWORD_CONSTRICTED, but with storage encryption also active
		// MODE_ENCRYPTION_ENABLED wins, so encryption is checked first.
		restrictingAppInstalled();
		assertEquals(TwoButtonScreen.MODE_PASSWORD_CONSTRICTED,
				clickNext(open(TwoButtonScreen.class, TwoButtonScreen.MODE_WELCOME)).getIntExtra("mode", 0));
		shadowOf(dpm).setStorageEncryptionStatus(DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE);
		TwoButtonScreen welcome = open(TwoButtonScreen.class, TwoButtonScreen.MODE_WELCOME);
		welcome.findViewById(R.id.btn_cancel).performClick();
		assertTrue(new HiddenPrefs(app).getShowWelcome());
		assertEquals(TwoButtonScreen.MODE_ENCRYPTION_ENABLED, clickNext(welcome).getIntExtra("mode", 0));
	}

	@Test
	public void blankPasswordAndLockTypeChangedLeadToSettingsInMode101() {
		// Both modes share the device_admin_disabled title and send the user to Preferences with
		// mode 101, the mode that starts the admin wizard at once.
		for (int mode : new int[] {TwoButtonScreen.MODE_BLANK_PASSWORD, TwoButtonScreen.MODE_LOCK_TYPE_CHANGED}) {
			TwoButtonScreen s = open(TwoButtonScreen.class, mode);
			assertEquals(app.getString(R.string.device_admin_disabled), text(s, R.id.title));
			Intent next = clickNext(s);
			assertEquals(Preferences.class.getName(), next.getComponent().getClassName());
			assertEquals(101, next.getIntExtra("mode", 0));
		}
	}

	@Test
	public void warningsOfferARefundOnlyInsideTheWindow() {
		restrictingAppInstalled();
		// Outside the refund window the constricted warning continues to AddNetwork, while the
		// encryption and face unlock warnings disable next altogether.
		TwoButtonScreen s = open(TwoButtonScreen.class, TwoButtonScreen.MODE_PASSWORD_CONSTRICTED);
		assertTrue(text(s, R.id.message).contains("Mail (com.example.mail)"));
		assertEquals(AddNetwork.class.getName(), clickNext(s).getComponent().getClassName());
		s = open(TwoButtonScreen.class, TwoButtonScreen.MODE_ENCRYPTION_ENABLED);
		assertFalse(s.findViewById(R.id.btn_next).isEnabled());
		s = open(TwoButtonScreen.class, TwoButtonScreen.MODE_FACE_UNLOCK_WARNING);
		assertFalse(s.findViewById(R.id.btn_next).isEnabled());

		// Inside the window all three warnings relabel next as a refund button, end the message
		// with the refund text and open this app's store listing.
		storeInstalledJustNow();
		for (int mode : new int[] {TwoButtonScreen.MODE_PASSWORD_CONSTRICTED,
				TwoButtonScreen.MODE_ENCRYPTION_ENABLED, TwoButtonScreen.MODE_FACE_UNLOCK_WARNING}) {
			s = open(TwoButtonScreen.class, mode);
			assertEquals(app.getString(R.string.refund_button), text(s, R.id.btn_next));
			assertTrue(text(s, R.id.message).endsWith(app.getString(R.string.refund_possible)));
			assertEquals("market://details?id=com.veldevia.unlockwithwifi", clickNext(s).getDataString());
		}
		// Moved 960000 ms back, past the window, the face unlock warning returns to a disabled
		// next button.
		new HiddenPrefs(app).setFirstStartTimestamp(System.currentTimeMillis() - 16 * 60 * 1000);
		assertFalse(open(TwoButtonScreen.class, TwoButtonScreen.MODE_FACE_UNLOCK_WARNING)
				.findViewById(R.id.btn_next).isEnabled());
	}

	@Test
	public void upgradeAndUnknownModes() {
		// Upgrade mode offers a not-now cancel and a store link; an unrecognised mode such as 99
		// shows "Unknown Mode", and next only finishes without starting anything.
		TwoButtonScreen s = open(TwoButtonScreen.class, TwoButtonScreen.MODE_UPGRADE);
		assertEquals(app.getString(R.string.not_now), text(s, R.id.btn_cancel));
		assertEquals("market://details?id=com.veldevia.unlockwithwifi", clickNext(s).getDataString());
		s = open(TwoButtonScreen.class, 99);
		assertEquals("Unknown Mode", text(s, R.id.message));
		assertNull(clickNext(s));
		assertTrue(s.isFinishing());
	}

	@Test
	public void deviceAdminIntroAsksForTheAppsReceiver() {
		// The intro asks the system to add the app's AdminReceiver as device admin. A cancelled
		// result keeps the intro open and stores nothing. An OK result stores USE_ADMIN as true
		// and forwards to SetPassword with FLAG_ACTIVITY_FORWARD_RESULT, so SetPassword's result
		// goes to whoever started the intro, then finishes.
		DeviceAdminIntro intro = open(DeviceAdminIntro.class, 0);
		assertTrue(text(intro, R.id.message).startsWith(app.getString(R.string.device_admin_intro)));
		ShadowActivity.IntentForResult ask = askForAdmin(intro);
		ComponentName admin = ask.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN);
		assertEquals("com.veldevia.unlockwithwifi.AdminReceiver", admin.getClassName());

		shadowOf(intro).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
		assertFalse(intro.isFinishing());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(Prefs.USE_ADMIN, false));

		shadowOf(intro).receiveResult(ask.intent, Activity.RESULT_OK, null);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(Prefs.USE_ADMIN, false));
		Intent next = shadowOf(intro).getNextStartedActivity();
		assertEquals(SetPassword.class.getName(), next.getComponent().getClassName());
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
		assertTrue(intro.isFinishing());
	}

	/**
	 * Clicks next and returns the for-result launch after checking that it uses
	 * ACTION_ADD_DEVICE_ADMIN.
	 */
	private static ShadowActivity.IntentForResult askForAdmin(Activity intro) {
		intro.findViewById(R.id.btn_next).performClick();
		ShadowActivity.IntentForResult ask = shadowOf(intro).getNextStartedActivityForResult();
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.intent.getAction());
		return ask;
	}

	@Test
	public void deviceAdminIntroIcsTextWarnsOnRootedDevicesAndCancels() {
		// Build.TAGS is rewritten by reflection: release-keys gives the plain ICS text, test-keys
		// adds the root warning, and cancel then finishes with RESULT_CANCELED.
		ReflectionHelpers.setStaticField(Build.class, "TAGS", "release-keys");
		DeviceAdminIntro intro = open(DeviceAdminIntro.class, DeviceAdminIntro.MODE_ICS);
		assertEquals(app.getString(R.string.setup_screen_title), text(intro, R.id.title));
		assertFalse(text(intro, R.id.message).contains(app.getString(R.string.root_warning_ics)));
		ReflectionHelpers.setStaticField(Build.class, "TAGS", "test-keys");
		intro = open(DeviceAdminIntro.class, DeviceAdminIntro.MODE_ICS);
		assertTrue(text(intro, R.id.message).contains(app.getString(R.string.root_warning_ics)));
		intro.findViewById(R.id.btn_cancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(intro).getResultCode());
		assertTrue(intro.isFinishing());
	}

	/**
	 * Fills both password fields and presses next, so each call runs the screen's full validation.
	 */
	private static void type(Activity a, String p1, String p2) {
		((EditText) a.findViewById(R.id.password1)).setText(p1);
		((EditText) a.findViewById(R.id.password2)).setText(p2);
		a.findViewById(R.id.btn_next).performClick();
	}

	@Test
	public void setPasswordRejectsBadPasswords() {
		// Checks run in order: a 17-character password is too long, differing entries mismatch,
		// and empty entries are blank. Each error stays visible, the activity stays open and no
		// password is stored.
		SetPassword s = open(SetPassword.class, 0);
		type(s, "12345678901234567", "12345678901234567");
		assertEquals(app.getString(R.string.password_too_long), text(s, R.id.error_message));
		assertEquals(View.VISIBLE, s.findViewById(R.id.error_message).getVisibility());
		type(s, "abcd", "abce");
		assertEquals(app.getString(R.string.password_mismatch), text(s, R.id.error_message));
		type(s, "", "");
		assertEquals(app.getString(R.string.password_blank), text(s, R.id.error_message));
		assertFalse(s.isFinishing());
		assertEquals("", new Prefs(app).getPassword());
	}

	@Test
	public void wizardStoresAndSetsThePasswordThenAddsANetwork() {
		// With admin granted, wizard mode stores the password, passes it to the device policy
		// manager, sends command 17 and opens AddNetwork.
		MainScreenTest.grantAdmin();
		SetPassword s = open(SetPassword.class, SetPassword.MODE_WIZARD);
		type(s, "secret", "secret");
		assertEquals("secret", new Prefs(app).getPassword());
		// The stored password stays out of backups.
		assertEquals(0, app.getApplicationInfo().flags & ApplicationInfo.FLAG_ALLOW_BACKUP);
		assertEquals("secret", shadowOf(dpm).getLastSetPassword());
		assertEquals(17, shadowOf(app).getNextStartedService().getIntExtra("Command", 0));
		assertEquals(AddNetwork.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void passwordModeReturnsOkAndChangeDetectedRelaunches() {
		MainScreenTest.grantAdmin();
		// MODE_PASSWORD labels next as finish and returns RESULT_OK.
		SetPassword s = open(SetPassword.class, SetPassword.MODE_PASSWORD);
		assertEquals(app.getString(R.string.finish_button), text(s, R.id.btn_next));
		type(s, "secret", "secret");
		assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
		assertTrue(s.isFinishing());

		// MODE_CHANGE_DETECTED opens with a warning dialog and, after a new password, relaunches
		// the UnlockWithWiFi activity and finishes.
		s = open(SetPassword.class, SetPassword.MODE_CHANGE_DETECTED);
		TextView warning = ShadowAlertDialog.getLatestDialog().findViewById(R.id.message);
		assertEquals(app.getString(R.string.change_password_warning), warning.getText().toString());
		type(s, "other", "other");
		assertEquals("com.veldevia.unlockwithwifi.UnlockWithWiFi",
				shadowOf(s).getNextStartedActivity().getComponent().getClassName());
		assertTrue(s.isFinishing());
	}

	@Test
	public void policyMinimumLengthShowsErrorStateAndDropsAdmin() {
		// A minimum length from another admin puts the wizard into an error state at creation:
		// password fields hidden, next disabled, the restricting app named and command 18 sent.
		restrictingAppInstalled();
		SetPassword s = open(SetPassword.class, SetPassword.MODE_WIZARD);
		assertEquals(app.getString(R.string.error), text(s, R.id.title));
		assertEquals(View.GONE, s.findViewById(R.id.password_fields).getVisibility());
		assertFalse(s.findViewById(R.id.btn_next).isEnabled());
		assertTrue(text(s, R.id.message).contains("Mail (com.example.mail)"));
		assertEquals(18, shadowOf(app).getNextStartedService().getIntExtra("Command", 0));
	}

	@Test
	public void cancellingTheWizardDropsAdmin() {
		// Cancelling the wizard also sends command 18 and returns RESULT_CANCELED.
		SetPassword s = open(SetPassword.class, SetPassword.MODE_WIZARD);
		s.findViewById(R.id.btn_cancel).performClick();
		assertEquals(18, shadowOf(app).getNextStartedService().getIntExtra("Command", 0));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(s).getResultCode());
	}

	@Test
	public void oneButtonScreenModes() {
		// The outro hides its title and returns RESULT_OK on next.
		OneButtonScreen s = open(OneButtonScreen.class, OneButtonScreen.MODE_DEVICE_ADMIN_OUTRO);
		assertEquals(View.GONE, s.findViewById(R.id.title).getVisibility());
		clickNext(s);
		assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());

		restrictingAppInstalled();
		s = open(OneButtonScreen.class, OneButtonScreen.MODE_PASSWORD_CONSTRICTED);
		assertTrue(text(s, R.id.message).contains("Mail (com.example.mail)"));
		assertTrue(text(s, R.id.message).endsWith(app.getString(R.string.you_can_still_use_it)));

		// The disabled-admin screen returns RESULT_CANCELED while restarting the intro in mode 1;
		// an unknown mode such as 42 shows "Unknown Mode".
		s = open(OneButtonScreen.class, OneButtonScreen.MODE_DEVICE_ADMIN_DISABLED);
		Intent next = clickNext(s);
		assertEquals(DeviceAdminIntro.class.getName(), next.getComponent().getClassName());
		assertEquals(1, next.getIntExtra("mode", 0));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(s).getResultCode());

		s = open(OneButtonScreen.class, OneButtonScreen.MODE_FACE_UNLOCK_WARNING);
		assertEquals(app.getString(R.string.face_unlock_warning), text(s, R.id.message));
		assertEquals("Unknown Mode", text(open(OneButtonScreen.class, 42), R.id.message));
	}

	@Test
	public void getJarModeFollowsTheUnknownSourcesSetting() {
		// The message follows the secure INSTALL_NON_MARKET_APPS setting read when the screen is
		// created. A value of 0 asks the user to enable Unknown Sources, while 1 says they are
		// ready and relabels next as continue.
		Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0);
		OneButtonScreen s = open(OneButtonScreen.class, OneButtonScreen.MODE_GETJAR);
		assertTrue(text(s, R.id.message).contains("enable \"Unknown Sources\""));
		Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 1);
		s = open(OneButtonScreen.class, OneButtonScreen.MODE_GETJAR);
		assertTrue(text(s, R.id.message).startsWith("You're ready"));
		assertEquals(app.getString(R.string.continue_button), ((Button) s.findViewById(R.id.btn_next)).getText().toString());
	}
}
