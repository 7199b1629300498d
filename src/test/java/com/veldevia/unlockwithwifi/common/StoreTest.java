/*
 * Drives the app's store-choice, GetJar install and background download screens under Robolectric,
 * asserting what each screen shows and which activity, service or broadcast it starts. Network
 * tests first call serve, which starts the local StandInServer and points the JVM's proxy and TLS
 * settings at it; the app keeps its real URLs. runWakefulWork then plays the part of the system,
 * running the queued service and the main looper so broadcasts reach the open screen. The @After
 * method undoes serve's JVM-wide settings after every test.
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
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.commonsware.cwac.wakeful.WakefulIntentService;
import com.veldevia.unlockwithwifi.UnlockWithWiFi;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {

	/**
	 * The same Application backs every shadowOf(app) call, so started services and broadcasts
	 * queue there across all screens of one test.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private StandInServer server;
	/**
	 * Captured when the test instance is built, before serve swaps the factory, so stopServer can
	 * put the JVM default back.
	 */
	private final SSLSocketFactory systemTls = HttpsURLConnection.getDefaultSSLSocketFactory();

	/**
	 * Port 0 lets the OS pick free ports. Plain HTTP goes straight to the server, while HTTPS goes
	 * to its CONNECT tunnel port. The trusting factory makes the self-signed certificate pass the
	 * handshake.
	 */
	private void serve(Path table, String appId, String key) throws Exception {
		server = new StandInServer(0, table, appId, key).start();
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		System.setProperty("https.proxyHost", "localhost");
		System.setProperty("https.proxyPort", String.valueOf(server.tlsProxyPort()));
		HttpsURLConnection.setDefaultSSLSocketFactory(StandInServer.trustingContext().getSocketFactory());
	}

	/**
	 * System properties and the default socket factory are global to the JVM, so leaving them set
	 * would send later tests through a closed proxy.
	 */
	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		System.clearProperty("https.proxyHost");
		System.clearProperty("https.proxyPort");
		HttpsURLConnection.setDefaultSSLSocketFactory(systemTls);
	}

	/** Runs the service that sendWakefulWork started, as the system would, until its work is done. */
	private void runWakefulWork(Class<? extends IntentService> service) {
		// Pops the oldest queued start, so the assertion also checks that nothing else was started
		// before it.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(service.getName(), started.getComponent().getClassName());
		IntentService s = Robolectric.buildService(service, started).create().startCommand(0, 1).get();
		// startCommand only posts the intent to the IntentService's private worker looper, read
		// here by reflection. Idling that looper runs doWakefulWork, and idling the main looper
		// then delivers what the work broadcast.
		shadowOf((Looper) ReflectionHelpers.getField(s, "mServiceLooper")).idle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Expects at least one broadcast; an empty list makes get(-1) throw.
	 */
	private Intent lastBroadcast() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		return sent.get(sent.size() - 1);
	}

	/**
	 * Registers the package in the shadow package manager, so a lookup of the client by package
	 * name finds it.
	 */
	private void installGetJarClient() {
		PackageInfo getjar = new PackageInfo();
		getjar.packageName = "getjar.android.client";
		getjar.applicationInfo = new android.content.pm.ApplicationInfo();
		getjar.applicationInfo.packageName = "getjar.android.client";
		shadowOf(app.getPackageManager()).installPackage(getjar);
	}

	/** The shared screens run in the trial build too, where the full version is another app. */
	private void fullVersionAbsent() {
		app.getPackageManager().setComponentEnabledSetting(new ComponentName(app, UnlockWithWiFi.class),
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private GetJar openGetJar(String mode) {
		return Robolectric.buildActivity(GetJar.class, new Intent(app, GetJar.class).putExtra("mode", mode)).setup().get();
	}

	/**
	 * Both halves rely on getNextStartedActivity popping starts in order. Without a store the
	 * market icon only toasts; after installStore the market button opens the app's details page
	 * and closes the screen.
	 */
	@Test
	public void chooseAppStoreOffersGetJarAndTheMarket() {
		ChooseAppStore choose = Robolectric.buildActivity(ChooseAppStore.class).setup().get();
		assertEquals(app.getString(R.string.get_from_android_market), text(choose, R.id.message));
		choose.findViewById(R.id.marketIcon).performClick();
		assertEquals(app.getString(R.string.market_missing), ShadowToast.getTextOfLatestToast());
		choose.findViewById(R.id.getjarIcon).performClick();
		Intent getjar = shadowOf(choose).getNextStartedActivity();
		assertEquals(GetJar.class.getName(), getjar.getComponent().getClassName());
		assertEquals("mode_install_now", getjar.getStringExtra("mode"));

		com.veldevia.unlockwithwifi.MainScreenTest.installStore();
		choose = Robolectric.buildActivity(ChooseAppStore.class,
				new Intent(app, ChooseAppStore.class).putExtra("mode", "mode_upgrade_nag")).setup().get();
		assertEquals(app.getString(R.string.upgrade_nag), text(choose, R.id.message));
		choose.findViewById(R.id.btn_androidmarket).performClick();
		assertEquals("market://details?id=com.veldevia.unlockwithwifi", shadowOf(choose).getNextStartedActivity().getDataString());
		assertTrue(choose.isFinishing());
		choose.findViewById(R.id.btn_getjar).performClick();
		assertEquals(GetJar.class.getName(), shadowOf(choose).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void getJarLaunchesTheInstalledFullVersion() {
		// The full version is enabled by default here, so the screen offers to launch it and hides
		// the GetJar line.
		GetJar screen = openGetJar("mode_normal");
		assertEquals(app.getString(R.string.full_version_installed), text(screen, R.id.message));
		assertEquals(View.GONE, screen.findViewById(R.id.getjarLine).getVisibility());
		screen.findViewById(R.id.btn_next).performClick();
		assertEquals(UnlockWithWiFi.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void getJarAsksForUnknownSourcesThenInstalls() {
		fullVersionAbsent();
		// With unknown sources off, the screen must not start the download yet.
		Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0);
		GetJar screen = openGetJar("mode_install_now");
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(app.getString(R.string.enable_unknown_sources), text(screen, R.id.message));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.unknownSrcImage).getVisibility());
		screen.findViewById(R.id.btn_next).performClick();
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_SECURITY_SETTINGS, settings.intent.getAction());

		// The setting changes before receiveResult, so the screen's check on return sees it
		// enabled and starts DownloadGetJar.
		Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 1);
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
		assertEquals(DownloadGetJar.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void getJarInstallsThroughTheClientWhenItIsThere() {
		fullVersionAbsent();
		installGetJarClient();
		GetJar screen = openGetJar("mode_normal");
		assertEquals(View.VISIBLE, screen.findViewById(R.id.readyToDownload).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.message).getVisibility());
		// Set before the click, because the intent sent to the client takes its data from this
		// stored URL.
		new HiddenPrefs(app).setUwwApkUrl("http://crosspromo.getjar.com/files/UnlockWithWiFi.apk");
		screen.findViewById(R.id.btn_next).performClick();
		Intent viaClient = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals("getjar.android.client", viaClient.getPackage());
		assertEquals("http://crosspromo.getjar.com/files/UnlockWithWiFi.apk", viaClient.getDataString());
	}

	@Test
	public void downloadFetchesTheLinksAndGetJarThenOffersToInstallIt() throws Exception {
		// The default app id and key match what the app sends, so both the promo lookup and the
		// file download succeed.
		serve(Paths.get("stubs/ip-country.csv"), StandInServer.APP_ID, StandInServer.API_KEY);
		fullVersionAbsent();
		GetJar screen = openGetJar("mode_normal");
		assertEquals(View.VISIBLE, screen.findViewById(R.id.getjarLine).getVisibility());
		screen.findViewById(R.id.btn_next).performClick();
		// The button queued DownloadGetJar through sendWakefulWork; this runs it and delivers its
		// success broadcast to the screen.
		runWakefulWork(DownloadGetJar.class);

		HiddenPrefs hidden = new HiddenPrefs(app);
		assertEquals("https://crosspromo.getjar.com/files/GetJar.apk", hidden.getGetJarApkUrl());
		assertEquals("https://crosspromo.getjar.com/files/UnlockWithWiFi.apk", hidden.getUwwApkUrl());
		Intent done = lastBroadcast();
		assertEquals(DownloadGetJar.ACTION_GETJAR_DOWNLOAD_SUCCESS, done.getAction());
		File apk = new File(done.getStringExtra(DownloadGetJar.EXTRA_GETJAR_APK_FILE));
		assertEquals("GetJar.apk", apk.getName());
		// The body is exactly what the server's handle method returns for a listed file name,
		// which proves the file came from the /files/ path.
		assertEquals("stand-in package GetJar.apk", new String(Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8));

		// The screen reacts to the success broadcast by asking to install the saved file as an
		// APK.
		Intent install = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(Uri.fromFile(apk), install.getData());
	}

	@Test
	public void downloadSkipsGetJarWhenTheClientIsInstalled() throws Exception {
		serve(Paths.get("stubs/ip-country.csv"), StandInServer.APP_ID, StandInServer.API_KEY);
		fullVersionAbsent();
		installGetJarClient();
		GetJar screen = openGetJar("mode_normal");
		// Called directly rather than through the button; with the client present the service only
		// fetches the links.
		screen.installGetJar();
		runWakefulWork(DownloadGetJar.class);
		assertEquals(DownloadGetJar.ACTION_GETJAR_DOWNLOAD_URLS_ONLY_SUCCESS, lastBroadcast().getAction());
		Intent viaClient = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals("getjar.android.client", viaClient.getPackage());
		// The HTTPS link now comes from the server's promo reply, not from a value set by the
		// test.
		assertEquals("https://crosspromo.getjar.com/files/UnlockWithWiFi.apk", viaClient.getDataString());
	}

	@Test
	public void downloadFailuresEndInTheFailureDialog() throws Exception {
		serve(Paths.get("stubs/ip-country.csv"), StandInServer.APP_ID, StandInServer.API_KEY);
		// Stopping the server right after starting it leaves the proxy ports closed, so the
		// download's connection fails.
		server.stop();
		fullVersionAbsent();
		GetJar screen = openGetJar("mode_normal");
		screen.installGetJar();
		runWakefulWork(DownloadGetJar.class);
		assertEquals(DownloadGetJar.ACTION_GETJAR_DOWNLOAD_FAILURE, lastBroadcast().getAction());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.download_failed), shadowOf(dialog).getMessage().toString());

		// Replaces the server field; the first server is already stopped and the @After method
		// stops this one. The server now expects another app id, so the promo reply carries status
		// error.
		serve(Paths.get("stubs/ip-country.csv"), "another-app", StandInServer.API_KEY);
		// Clearing first means lastBroadcast can only return the second run's broadcast.
		shadowOf(app).clearBroadcastIntents();
		WakefulIntentService.sendWakefulWork(app, DownloadGetJar.class);
		runWakefulWork(DownloadGetJar.class);
		assertEquals(DownloadGetJar.ACTION_GETJAR_DOWNLOAD_FAILURE, lastBroadcast().getAction());
		// A rejected promo lookup leaves the stored GetJar URL empty.
		assertEquals("", new HiddenPrefs(app).getGetJarApkUrl());
	}

	@Test
	public void countryLookupStoresTheCallersCountry() throws Exception {
		serve(Paths.get("stubs/ip-country.csv"), StandInServer.APP_ID, StandInServer.API_KEY);
		// The server answers with the country of the connection's remote address, which is
		// loopback because it listens only there, and the test relies on the default table mapping
		// that address to US.
		WakefulIntentService.sendWakefulWork(app, GetCountry.class);
		runWakefulWork(GetCountry.class);
		assertEquals("US", new HiddenPrefs(app).getCountryCode());
	}

	@Test
	public void countryLookupStoresNothingForUnknownAddressesOrErrors() throws Exception {
		Path table = Files.createTempFile("countries", ".csv");
		// Loopback as a number is 2130706433, while this range runs from 3221225984 to 3221226239,
		// so no range matches, the server answers "-" and nothing is stored.
		Files.write(table, "192.0.2.0,192.0.2.255,DE\n".getBytes(StandardCharsets.UTF_8));
		serve(table, StandInServer.APP_ID, StandInServer.API_KEY);
		WakefulIntentService.sendWakefulWork(app, GetCountry.class);
		runWakefulWork(GetCountry.class);
		assertEquals("", new HiddenPrefs(app).getCountryCode());
		server.stop();

		// The wrong key makes the server answer with an ERROR status, which must also leave the
		// code empty.
		serve(Paths.get("stubs/ip-country.csv"), StandInServer.APP_ID, "another-key");
		WakefulIntentService.sendWakefulWork(app, GetCountry.class);
		runWakefulWork(GetCountry.class);
		assertEquals("", new HiddenPrefs(app).getCountryCode());
		Files.delete(table);
	}
}
