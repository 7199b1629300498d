/*
 * Robolectric tests of the launcher screen that drive it through clicks, menus and dialogs and
 * check which activities, services, preferences and dialogs result. The static helpers also serve
 * the other test classes, which call connectWifi, grantAdmin and pastFirstStart to stage the
 * phone. Each test stages preferences, admin state and installed apps first, then calls launch(),
 * because the screen reads that state while it is created. nextService pops the oldest recorded
 * service start, so tests call it once before an action to discard an earlier start and check only
 * what that action sends.
 */
package com.veldevia.unlockwithwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.veldevia.unlockwithwifi.common.BootReceiver;
import com.veldevia.unlockwithwifi.common.ChooseWireless;
import com.veldevia.unlockwithwifi.common.DeviceAdminIntro;
import com.veldevia.unlockwithwifi.common.HiddenPrefs;
import com.veldevia.unlockwithwifi.common.Preferences;
import com.veldevia.unlockwithwifi.common.Prefs;
import com.veldevia.unlockwithwifi.common.TwoButtonScreen;
import com.veldevia.unlockwithwifi.common.UnlockService;
import com.veldevia.unlockwithwifi.common.WifiReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/**
	 * Robolectric resets the application and its preferences between tests, so each test begins as
	 * a first launch unless it calls pastFirstStart.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Registers a fake activity named after the package with MAIN and LAUNCHER filters, so a query
	 * for that package's launch intent finds it; the tests use it to make another app look
	 * installed.
	 */
	public static void installLauncherApp(String pkg) {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		shadowOf(pm).addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(pm).addIntentFilterForActivity(main, filter);
	}

	/** Installs a store app that opens this app's store page. */
	public static void installStore() {
		// Only the package and class names are filled in; the info is registered for a VIEW intent
		// on this app's store-page URI, so only resolving that intent finds it.
		android.content.pm.ResolveInfo store = new android.content.pm.ResolveInfo();
		store.activityInfo = new android.content.pm.ActivityInfo();
		store.activityInfo.packageName = "com.android.vending";
		store.activityInfo.name = "Store";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(
				Intent.ACTION_VIEW, android.net.Uri.parse("market://details?id=com.veldevia.unlockwithwifi")), store);
	}

	/**
	 * Makes the shadow policy manager report this app's AdminReceiver as an active device admin;
	 * tests call it between launches to move from the setup path to the normal one.
	 */
	public static void grantAdmin() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
				.setActiveAdmin(new ComponentName(app, AdminReceiver.class));
	}

	/** Connects the phone to the given Wi-Fi network, or disconnects it when ssid is null. */
	public static void connectWifi(String ssid, String bssid) {
		Application app = RuntimeEnvironment.getApplication();
		// With a null ssid the info is left blank, which is how the disconnected state is staged.
		android.net.wifi.WifiInfo info = org.robolectric.shadows.ShadowWifiInfo.newInstance();
		if (ssid != null) {
			shadowOf(info).setSSID(ssid);
			shadowOf(info).setBSSID(bssid);
			try {
				// Gives the connection a non-zero address; getByAddress only fails on an array of
				// the wrong length, so four bytes cannot throw and the catch just rethrows as an
				// AssertionError.
				shadowOf(info).setInetAddress(java.net.InetAddress.getByAddress(new byte[] {10, 0, 0, 2}));
			} catch (java.net.UnknownHostException e) {
				throw new AssertionError(e);
			}
		}
		android.net.wifi.WifiManager wifi = (android.net.wifi.WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// WiFi is switched on even when disconnecting, so the staged state is "on but not
		// connected" rather than "off".
		wifi.setWifiEnabled(true);
		shadowOf(wifi).setConnectionInfo(info);
		// The connectivity manager is set to the same connected or disconnected state as the
		// WifiInfo, so code reading either source sees one answer.
		android.net.NetworkInfo.State state = ssid != null
				? android.net.NetworkInfo.State.CONNECTED : android.net.NetworkInfo.State.DISCONNECTED;
		shadowOf((android.net.ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
				android.net.ConnectivityManager.TYPE_WIFI, org.robolectric.shadows.ShadowNetworkInfo.newInstance(null,
						android.net.ConnectivityManager.TYPE_WIFI, 0, true, state));
	}

	/**
	 * Clears the first-start, welcome and FAQ flags so a launch skips the welcome screen and the
	 * FAQ dialog.
	 */
	public static void pastFirstStart() {
		HiddenPrefs hidden = new HiddenPrefs(RuntimeEnvironment.getApplication());
		hidden.setFirstStart(false);
		hidden.setShowWelcome(false);
		hidden.setShowFaq(false);
	}

	/**
	 * Builds the activity from the app's own launch intent and runs it through create, start and
	 * resume; each call makes a new instance, so state carries over between launches only through
	 * preferences and shadows.
	 */
	private Activity launch() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return Robolectric.buildActivity(UnlockWithWiFi.class, launch).setup().get();
	}

	/**
	 * Returns null when no start is left in the queue.
	 */
	private static Intent nextService() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
	}

	/**
	 * Idling the main looper runs the work the click posted, such as starting an activity, before
	 * the caller asserts on it.
	 */
	public static void pressOk(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/**
	 * Reads the message view of the most recent dialog by the app's own message id.
	 */
	private static TextView dialogMessage() {
		return (TextView) ShadowAlertDialog.getLatestDialog().findViewById(R.id.message);
	}

	/**
	 * A first launch records the first-start time, version and build, turns notes on and opens the
	 * welcome screen without showing any dialog.
	 */
	@Test
	public void firstStartRecordsItAndOpensWelcome() {
		Activity main = launch();
		assertNotNull(main.findViewById(R.id.networks_list));
		assertNotNull(main.findViewById(R.id.btn_toggle));
		assertNotNull(main.findViewById(R.id.btn_start_add));
		HiddenPrefs hidden = new HiddenPrefs(app);
		assertFalse(hidden.getFirstStart());
		assertTrue(hidden.getFirstStartTimestamp() > 0);
		assertEquals("1.0", hidden.getFirstVersion());
		assertEquals(1, hidden.getFirstBuild());
		assertTrue(new Prefs(app).getNotesOn());
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(TwoButtonScreen.class.getName(), next.getComponent().getClassName());
		assertEquals(TwoButtonScreen.MODE_WELCOME, next.getIntExtra(TwoButtonScreen.EXTRA_MODE, -1));
		assertNull(ShadowAlertDialog.getLatestDialog());
	}

	/**
	 * When the trial package's UnlockService exists, the first start sends it a Command extra and
	 * shows the disabled-free message.
	 */
	@Test
	public void firstStartDisablesTheTrialPackage() {
		ComponentName trial = new ComponentName("com.veldevia.unlockwithwifitrial",
				"com.veldevia.unlockwithwifi.common.UnlockService");
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(trial);
		launch();
		Intent sent = nextService();
		assertEquals(trial, sent.getComponent());
		assertEquals(15, sent.getIntExtra("Command", 0));
		assertEquals(app.getString(R.string.disabled_free), dialogMessage().getText().toString());
	}

	/**
	 * With the first-start and welcome flags cleared but no admin, launch opens DeviceAdminIntro
	 * in mode 1; with admin it shows the FAQ dialog once.
	 */
	@Test
	public void laterStartsOpenSetupThenTheFaqOnce() {
		HiddenPrefs hidden = new HiddenPrefs(app);
		hidden.setFirstStart(false);
		hidden.setShowWelcome(false);
		Activity main = launch();
		Intent setup = shadowOf(main).getNextStartedActivity();
		assertEquals(DeviceAdminIntro.class.getName(), setup.getComponent().getClassName());
		assertEquals(1, setup.getIntExtra("mode", 0));

		// Admin is granted before the second launch because the check happens while the screen is
		// created.
		grantAdmin();
		main = launch();
		assertNull(shadowOf(main).getNextStartedActivity());
		AlertDialog faq = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.faq_dialog), dialogMessage().getText().toString());
		pressOk(faq);
		assertEquals("http://app.example/unlockwithwifi/faq",
				shadowOf(main).getNextStartedActivity().getDataString());
		assertFalse(hidden.getShowFaq());

		// The third launch must not show the FAQ again, so the latest dialog is still the very
		// same object.
		launch();
		assertSame(faq, ShadowAlertDialog.getLatestAlertDialog());
	}

	/**
	 * Stored networks are keyed by access-point address with the quoted name as value; a tap only
	 * shows a hint, and deletion goes through the context menu.
	 */
	@Test
	public void networkListShowsRowsAndDeletesByContextMenu() {
		pastFirstStart();
		grantAdmin();
		app.getSharedPreferences("networks", 0).edit().putString("00:11:22:33:44:55", "\"Home\"").commit();
		Activity main = launch();
		ListView list = main.findViewById(R.id.networks_list);
		assertEquals(1, list.getCount());
		View row = list.getChildAt(0);
		assertEquals("\"Home\"", ((TextView) row.findViewById(R.id.ssid)).getText().toString());
		assertEquals("00:11:22:33:44:55", ((TextView) row.findViewById(R.id.bssid)).getText().toString());
		list.performItemClick(row, 0, 0);
		assertEquals(app.getString(R.string.long_press_hint), ShadowToast.getTextOfLatestToast());

		RoboMenu menu = new RoboMenu(main);
		// The view passed is the list and the menu info is null, which is enough for the screen to
		// add its delete and cancel items.
		main.onCreateContextMenu(contextMenu(menu), list, null);
		assertNotNull(menu.findItem(R.id.context_delete));
		// Discards an earlier service start so the null check after Cancel sees only what Cancel
		// sent.
		nextService();
		assertTrue(main.onContextItemSelected(itemFor(R.id.context_cancel, row)));
		assertEquals(1, list.getCount());
		assertNull(nextService());

		// Delete removes the stored entry and the row, sends the service a command and shows the
		// empty view.
		assertTrue(main.onContextItemSelected(itemFor(R.id.context_delete, row)));
		assertFalse(app.getSharedPreferences("networks", 0).contains("00:11:22:33:44:55"));
		assertEquals(0, list.getCount());
		assertEquals(14, nextService().getIntExtra("Command", 0));
		assertEquals(View.VISIBLE, main.findViewById(android.R.id.empty).getVisibility());
	}

	/**
	 * Forwards each call by reflection to the RoboMenu; that works for methods ContextMenu
	 * inherits from Menu, while a method declared only on ContextMenu would throw, since a
	 * RoboMenu is not a ContextMenu.
	 */
	private static ContextMenu contextMenu(RoboMenu menu) {
		return (ContextMenu) java.lang.reflect.Proxy.newProxyInstance(ContextMenu.class.getClassLoader(),
				new Class<?>[] {ContextMenu.class}, (p, m, a) -> m.invoke(menu, a));
	}

	/**
	 * The screen reads the chosen row from an AdapterContextMenuInfo, so the item returns one for
	 * the given row at position 0 with id 0.
	 */
	private RoboMenuItem itemFor(int id, final View row) {
		RoboMenuItem item = new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(row, 0, 0);
			}
		};
		return item;
	}

	/**
	 * Without admin the toggle only opens DeviceAdminIntro and leaves the service flag off.
	 */
	@Test
	public void toggleStartsAndStopsTheServiceOnceAdminIsOn() {
		pastFirstStart();
		Activity main = launch();
		main.findViewById(R.id.btn_toggle).performClick();
		assertEquals(DeviceAdminIntro.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertFalse(new HiddenPrefs(app).getServiceEnabled());

		grantAdmin();
		// Discards an earlier start so the next pop is the one the toggle sends.
		nextService();
		// With admin, one click sets the flag, enables both receivers and starts UnlockService
		// with command 25; a second click reverses the flag, disables the WiFi receiver and stops
		// the service.
		main.findViewById(R.id.btn_toggle).performClick();
		assertTrue(new HiddenPrefs(app).getServiceEnabled());
		PackageManager pm = app.getPackageManager();
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				pm.getComponentEnabledSetting(new ComponentName(app, BootReceiver.class)));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				pm.getComponentEnabledSetting(new ComponentName(app, WifiReceiver.class)));
		Intent start = nextService();
		assertEquals(UnlockService.class.getName(), start.getComponent().getClassName());
		assertEquals(25, start.getIntExtra("Command", 0));

		main.findViewById(R.id.btn_toggle).performClick();
		assertFalse(new HiddenPrefs(app).getServiceEnabled());
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				pm.getComponentEnabledSetting(new ComponentName(app, WifiReceiver.class)));
		assertEquals(UnlockService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	/**
	 * Each resume reconciles the service with the stored flag: true at create starts it, false at
	 * the next resume stops it.
	 */
	@Test
	public void resumeBringsTheServiceInLineWithTheFlag() {
		pastFirstStart();
		new HiddenPrefs(app).setServiceEnabled(true);
		ActivityController<UnlockWithWiFi> c = Robolectric.buildActivity(UnlockWithWiFi.class).setup();
		assertEquals(25, nextService().getIntExtra("Command", 0));
		new HiddenPrefs(app).setServiceEnabled(false);
		c.pause().resume();
		assertNotNull(shadowOf(app).getNextStoppedService());
	}

	/**
	 * The add button opens ChooseWireless only once admin is granted; before that it opens
	 * DeviceAdminIntro.
	 */
	@Test
	public void addButtonOpensChooseWirelessOnlyWithAdmin() {
		pastFirstStart();
		Activity main = launch();
		main.findViewById(R.id.btn_start_add).performClick();
		assertEquals(DeviceAdminIntro.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		grantAdmin();
		main.findViewById(R.id.btn_start_add).performClick();
		assertEquals(ChooseWireless.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Without the social apps both buttons open web addresses; once the two packages look
	 * installed, Like opens a profile URI and Tweet sends an ACTION_SEND aimed at that package
	 * with the store link at the end of the text.
	 */
	@Test
	public void likeAndTweetUseTheAppsOrTheWeb() {
		pastFirstStart();
		grantAdmin();
		Activity main = launch();
		main.findViewById(R.id.btn_facebook).performClick();
		assertEquals("http://touch.facebook.com/unlockwithwifi", shadowOf(main).getNextStartedActivity().getDataString());
		main.findViewById(R.id.btn_tweet).performClick();
		Intent web = shadowOf(main).getNextStartedActivity();
		assertTrue(web.getDataString().startsWith("https://twitter.com/intent/tweet?text=Check+out"));

		installLauncherApp("com.facebook.katana");
		installLauncherApp("com.twitter.android");
		main.findViewById(R.id.btn_facebook).performClick();
		assertEquals("fb://profile/103684499725790", shadowOf(main).getNextStartedActivity().getDataString());
		main.findViewById(R.id.btn_tweet).performClick();
		Intent send = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("com.twitter.android", send.getPackage());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.veldevia.unlockwithwifi"));
	}

	/**
	 * HIDE_BUTTONS is read from the default shared preferences, and setting it hides the whole
	 * social_buttons container.
	 */
	@Test
	public void hideButtonsSettingHidesTheSocialButtons() {
		pastFirstStart();
		android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean(Prefs.HIDE_BUTTONS, true).commit();
		assertEquals(View.GONE, launch().findViewById(R.id.social_buttons).getVisibility());
	}

	/**
	 * This build shows no buy-full item but does show uninstall; each remaining item opens its
	 * page or dialog.
	 */
	@Test
	public void optionsMenuOpensEachPage() {
		pastFirstStart();
		grantAdmin();
		Activity main = launch();
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		assertNull(menu.findItem(R.id.options_buy_full));
		assertNotNull(menu.findItem(R.id.options_uninstall));

		shadowOf(main).clickMenuItem(R.id.options_settings);
		assertEquals(Preferences.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		shadowOf(main).clickMenuItem(R.id.options_help);
		assertEquals("http://app.example/unlockwithwifi/faq", shadowOf(main).getNextStartedActivity().getDataString());
		shadowOf(main).clickMenuItem(R.id.options_eula);
		assertEquals("http://app.example/unlockwithwifi/eula", shadowOf(main).getNextStartedActivity().getDataString());
		shadowOf(main).clickMenuItem(R.id.options_about);
		// The about message is the app name, the version and the about text joined by spaces.
		assertEquals("Unlock With WiFi 1.0 " + app.getString(R.string.about_text), dialogMessage().getText().toString());

		// Discards an earlier start so the uninstall check sees the command sent just before the
		// delete screen opens.
		nextService();
		shadowOf(main).clickMenuItem(R.id.options_uninstall);
		assertEquals(24, nextService().getIntExtra("Command", 0));
		Intent delete = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, delete.getAction());
		assertEquals("package:com.veldevia.unlockwithwifi", delete.getDataString());
	}

	/**
	 * Without the log app installed, Report offers to install it and OK opens its store page; once
	 * installed, OK launches it with a subject holding the version.
	 */
	@Test
	public void reportOffersSendLogOrAnEmail() {
		pastFirstStart();
		grantAdmin();
		app.getSharedPreferences("networks", 0).edit().putString("00:11:22:33:44:55", "\"Home\"").commit();
		Activity main = launch();
		shadowOf(main).clickMenuItem(R.id.options_report);
		assertEquals(app.getString(R.string.install_sendlog), dialogMessage().getText().toString());
		pressOk(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("market://details?id=org.l6n.sendlog", shadowOf(main).getNextStartedActivity().getDataString());

		installLauncherApp("org.l6n.sendlog");
		shadowOf(main).clickMenuItem(R.id.options_report);
		assertEquals(app.getString(R.string.send_email_instructions), dialogMessage().getText().toString());
		pressOk(ShadowAlertDialog.getLatestAlertDialog());
		Intent sendLog = shadowOf(main).getNextStartedActivity();
		assertEquals("org.l6n.sendlog", sendLog.getComponent().getPackageName());
		assertEquals("UnlockWithWiFi Log v1.0", sendLog.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void reportWithoutSendLogSendsTheBugReportByEmail() {
		pastFirstStart();
		grantAdmin();
		Activity main = launch();
		// Opens dialog 2 directly rather than through the menu.
		main.showDialog(2);
		pressOk(ShadowAlertDialog.getLatestAlertDialog());
		Intent chooser = shadowOf(main).getNextStartedActivity();
		// The email intent sits inside a chooser as its EXTRA_INTENT, so it has to be unwrapped
		// before checking.
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("UnlockWithWiFi v1.0", email.getStringExtra(Intent.EXTRA_SUBJECT));
		String text = email.getStringExtra(Intent.EXTRA_TEXT);
		// The body reports admin state and how many networks are stored; none were stored here,
		// hence the count of 0.
		assertTrue(text.contains("device_admin_enabled = true"));
		assertTrue(text.contains("network_count = 0"));
	}
}
