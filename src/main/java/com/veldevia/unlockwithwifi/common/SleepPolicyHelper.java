/*
 * Switches the WiFi sleep policy to WIFI_SLEEP_POLICY_NEVER and later puts back the policy that
 * was in force before, keeping that earlier value in HiddenPrefs between the two calls.
 * setSleepPolicy saves the current system value only when nothing is stored yet, so repeated calls
 * keep the first saved value. restoreSleepPolicy writes the saved value back and clears the slot.
 * The system value is read from Settings.Global on API 17 and later and from Settings.System
 * before that, and it is written only on earlier versions.
 */
package com.veldevia.unlockwithwifi.common;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

// Helper for working with the global WiFi sleep policy for Unlock With WiFi.
@SuppressLint("NewApi")
public class SleepPolicyHelper {

    /**
     * Example: with the system at WIFI_SLEEP_POLICY_DEFAULT and nothing stored, DEFAULT is saved
     * and NEVER is requested. Before API 17, a second call then finds NEVER and is skipped, so the
     * saved DEFAULT is kept.
     */
    public static void setSleepPolicy(Context context) {

        int systemSleepPolicy = getSystemSleepPolicy(context);
        int storedSleepPolicy = getStoredSleepPolicy(context);

        if (systemSleepPolicy != Settings.System.WIFI_SLEEP_POLICY_NEVER) {

            if (storedSleepPolicy < 0) {
                // nothing stored yet, so remember the current system policy
                setStoredSleepPolicy(context, systemSleepPolicy);
            }

            // On API 17 and later this returns false without writing anything, so the failure
            // branch is the one logged there.
            boolean success = setSystemSleepPolicy(context,
                    Settings.System.WIFI_SLEEP_POLICY_NEVER);

            if (success) {
                logI("Set system sleep policy to WIFI_SLEEP_POLICY_NEVER");
            } else {
                logD("Failed to set system sleep policy to WIFI_SLEEP_POLICY_NEVER");
            }

        } else {
            logV("setSleepPolicy(" + String.valueOf(storedSleepPolicy) + ") skipped");
        }

    }

    public static void restoreSleepPolicy(Context context) {

        int storedSleepPolicy = getStoredSleepPolicy(context);

        // stored policy is -1 if nothing has been stored, and there is
        // nothing to restore if the stored policy is already
        // WIFI_SLEEP_POLICY_NEVER.
        if (storedSleepPolicy < 0 ||
                storedSleepPolicy == Settings.System.WIFI_SLEEP_POLICY_NEVER) {
            logV("restoreSleepPolicy(" + String.valueOf(storedSleepPolicy) + ") skipped");

        } else {
            // The slot is cleared before the write, so it is emptied even when the write fails,
            // and the next setSleepPolicy saves a fresh system value.
            setStoredSleepPolicy(context, -1);
            boolean success = setSystemSleepPolicy(context, storedSleepPolicy);
            if (success) {
                logI("Restored system sleep policy to " + String.valueOf(storedSleepPolicy));
            } else {
                logD("Failed to restore system sleep policy to " + String.valueOf(storedSleepPolicy));
            }
        }
    }

    private static int getSystemSleepPolicy(Context context) {
        ContentResolver cr = context.getContentResolver();
        // The DEFAULT constant is returned when the setting has never been written.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ?
                Settings.Global.getInt(cr,
                        Settings.Global.WIFI_SLEEP_POLICY,
                        Settings.Global.WIFI_SLEEP_POLICY_DEFAULT)
                : Settings.System.getInt(cr, Settings.System.WIFI_SLEEP_POLICY,
                        Settings.System.WIFI_SLEEP_POLICY_DEFAULT);
    }

    private static boolean setSystemSleepPolicy(Context context, int sleepPolicy) {
        ContentResolver cr = context.getContentResolver();
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ?
                // the policy is not written on API 17 and later
                false : Settings.System.putInt(cr, Settings.System.WIFI_SLEEP_POLICY, sleepPolicy);
    }

    private static int getStoredSleepPolicy(Context context) {
        HiddenPrefs hidden = new HiddenPrefs(context.getApplicationContext());
        return hidden.getSleepPolicy();
    }

    private static boolean setStoredSleepPolicy(Context context, int sleepPolicy) {
        HiddenPrefs hidden = new HiddenPrefs(context.getApplicationContext());
        return hidden.setSleepPolicy(sleepPolicy);
    }

    // Logging Helper Methods
    protected static void logV(String s) {
        // Verbose lines are written only when Main.getVerbose() is true and carry the class name
        // as a prefix, while logD and logI below always log.
        if (Main.getVerbose()) {
            Log.v(UWWActivity.TAG, SleepPolicyHelper.class.getSimpleName() + "." + s);
        }
    }

    protected static void logD(String s) {
        Log.d(UWWActivity.TAG, s);
    }

    protected static void logI(String s) {
        Log.i(UWWActivity.TAG, s);
    }
}
