/*
 * Wraps the app's private "settings" preferences file in typed getter and setter pairs, one pair
 * per key constant declared below. The constructor opens the file into the inherited mPrefs field,
 * and every accessor reads or writes that same file. Each getter supplies its own default for a
 * key that was never stored. Each setter writes only its key and commits it at once, so changing
 * two settings takes two separate writes rather than one atomic update.
 */
package com.veldevia.unlockwithwifi.common;

import android.content.Context;

public final class HiddenPrefs extends PrefsAbstract {
	public static final String HIDDEN_FILE = "settings";
	public static final String NETWORKS_FILE = "networks";
	public static final String IS_FIRST_START = "first_start";
	public static final String FIRST_START_TIMESTAMP = "first_start_timestamp";
	public static final String ENABLE_SERVICE = "enable_service";
	public static final String SHOW_WELCOME = "show_welcome";
	public static final String SHOW_FAQ = "show_faq";
	public static final String SLEEP_POLICY = "sleep_policy";
	public static final String SHOW_RETRY_VALIDATION = "show_retry_validation";
	public static final String FIRST_BUILD = "first_build";
	public static final String FIRST_VERSION = "first_version";
	public static final String COUNTRY_CODE = "country_code";
	public static final String GETJAR_APK_URL = "getjar_apk_url";
	public static final String UWW_APK_URL = "uww_apk_url";
	public static final String TRIAL_EXPIRED = "trial_expired";
	public static final String RATE_PERIOD_START = "rate_period_start";
	public static final String RATE_SHOWN = "rate_shown";

	public HiddenPrefs(Context context) {
		// MODE_PRIVATE keeps the file readable only by this app. The accessors all dereference
		// mPrefs, so they depend on this assignment having run.
		mPrefs = context.getSharedPreferences(HIDDEN_FILE, Context.MODE_PRIVATE);
	}

	public boolean getServiceEnabled() { return mPrefs.getBoolean(ENABLE_SERVICE, false); }
	/**
	 * commit() writes synchronously on the calling thread and returns false if the write could not
	 * be stored, which is the value every setter here passes back.
	 */
	public boolean setServiceEnabled(boolean b) { return mPrefs.edit().putBoolean(ENABLE_SERVICE, b).commit(); }

	/**
	 * A default of -1 lets callers tell a policy that was never saved apart from any stored value.
	 */
	public int getSleepPolicy() { return mPrefs.getInt(SLEEP_POLICY, -1); }
	public boolean setSleepPolicy(int policy) { return mPrefs.edit().putInt(SLEEP_POLICY, policy).commit(); }

	/**
	 * Defaults to true, so a fresh install reads as a first start until false is committed.
	 */
	public boolean getFirstStart() { return mPrefs.getBoolean(IS_FIRST_START, true); }
	public boolean setFirstStart(boolean b) { return mPrefs.edit().putBoolean(IS_FIRST_START, b).commit(); }

	/**
	 * Reads 0 when no timestamp has been recorded.
	 */
	public long getFirstStartTimestamp() { return mPrefs.getLong(FIRST_START_TIMESTAMP, 0); }
	public boolean setFirstStartTimestamp(long b) { return mPrefs.edit().putLong(FIRST_START_TIMESTAMP, b).commit(); }

	public boolean getShowWelcome() { return mPrefs.getBoolean(SHOW_WELCOME, true); }
	public boolean setShowWelcome(boolean b) { return mPrefs.edit().putBoolean(SHOW_WELCOME, b).commit(); }

	public boolean getShowRetryValidation() { return mPrefs.getBoolean(SHOW_RETRY_VALIDATION, false); }
	public boolean setShowRetryValidation(boolean b) { return mPrefs.edit().putBoolean(SHOW_RETRY_VALIDATION, b).commit(); }

	/**
	 * Reads 0 when no build number has been stored.
	 */
	public int getFirstBuild() { return mPrefs.getInt(FIRST_BUILD, 0); }
	public boolean setFirstBuild(int i) { return mPrefs.edit().putInt(FIRST_BUILD, i).commit(); }

	/**
	 * Absent string keys read as an empty string rather than null, so callers can check length
	 * without a null test.
	 */
	public String getFirstVersion() { return mPrefs.getString(FIRST_VERSION, ""); }
	public boolean setFirstVersion(String v) { return mPrefs.edit().putString(FIRST_VERSION, v).commit(); }

	public String getCountryCode() { return mPrefs.getString(COUNTRY_CODE, ""); }
	public boolean setCountryCode(String code) { return mPrefs.edit().putString(COUNTRY_CODE, code).commit(); }

	public String getGetJarApkUrl() { return mPrefs.getString(GETJAR_APK_URL, ""); }
	public boolean setGetJarApkUrl(String apkUrl) { return mPrefs.edit().putString(GETJAR_APK_URL, apkUrl).commit(); }

	public String getUwwApkUrl() { return mPrefs.getString(UWW_APK_URL, ""); }
	public boolean setUwwApkUrl(String apkUrl) { return mPrefs.edit().putString(UWW_APK_URL, apkUrl).commit(); }

	public boolean getShowFaq() { return mPrefs.getBoolean(SHOW_FAQ, true); }
	public boolean setShowFaq(boolean b) { return mPrefs.edit().putBoolean(SHOW_FAQ, b).commit(); }

	public boolean getTrialExpired() { return mPrefs.getBoolean(TRIAL_EXPIRED, false); }
	public boolean setTrialExpired(boolean b) { return mPrefs.edit().putBoolean(TRIAL_EXPIRED, b).commit(); }

	/**
	 * A default of -1 marks that no rate period has started, since a stored 0 would be a real
	 * value.
	 */
	public long getRatePeriodStart() { return mPrefs.getLong(RATE_PERIOD_START, -1); }
	public boolean setRatePeriodStart(long b) { return mPrefs.edit().putLong(RATE_PERIOD_START, b).commit(); }

	public boolean getRateShown() { return mPrefs.getBoolean(RATE_SHOWN, false); }
	public boolean setRateShown(boolean b) { return mPrefs.edit().putBoolean(RATE_SHOWN, b).commit(); }
}
