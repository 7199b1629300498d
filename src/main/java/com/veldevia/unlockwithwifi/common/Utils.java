package com.veldevia.unlockwithwifi.common;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class defines some static, utility methods use by various
 * parts of Unlock With WiFi.
 */
public final class Utils {

    private static final String TAG = "UnlockWithWiFi";

    /**
     * @param context
     * @return true if Unlock With WiFi is a device administrator
     * or false if it is not.
     */
    @TargetApi(8)
    public static boolean isAdminEnabled(Context context) {
        boolean isAdmin = false;
        try {
            if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
                // The receiver class is expected in the app's own package under AdminReceiver's
                // simple name.
                ComponentName mAdminReceiver = new ComponentName(context.getPackageName(),
                        context.getPackageName() + "."
                                + AdminReceiver.class.getSimpleName());

                DevicePolicyManager mDPM = (DevicePolicyManager)
                        context.getSystemService(Context.DEVICE_POLICY_SERVICE);

                isAdmin = mDPM.isAdminActive(mAdminReceiver);
            }
        } catch (Exception e) {
            // Any failure is logged and reported as not an admin.
            Log.e(TAG, e.toString());
        }
        return isAdmin;
    }

    /**
     * Returns a readable name of the first active device admin
     * that imposes a minimum password length.
     *
     * @param context
     * @return a string naming the restrictive app, or an empty
     * string if none is found.
     */
    @TargetApi(8)
    public static String getAppsRestrictingPassword(Context context) {

        String restrictiveApps = "";

        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            if (dpm == null) {
                Log.w(TAG, "Unable to get DevicePolicyManager");
                return "";
            }

            List<ComponentName> activeDeviceAdmins = dpm.getActiveAdmins();
            if (activeDeviceAdmins == null) {
                Log.w(TAG, "Unable to get active admins");
                return "";
            }

            // Only the first admin with a positive minimum length is named because of the break,
            // so the comma branch never adds a second one.
            for (ComponentName deviceAdmin : activeDeviceAdmins) {
                int myMinLength = dpm.getPasswordMinimumLength(deviceAdmin);
                if (myMinLength > 0) {
                    String packageName = deviceAdmin.getPackageName();

                    PackageManager pm = context.getPackageManager();

                    String appNameStr = null;
                    ApplicationInfo ai;
                    try {
                        ai = pm.getApplicationInfo(packageName, 0);
                    } catch (final PackageManager.NameNotFoundException e) {
                        ai = null;
                    }
                    // Falls back to the package name alone when the label cannot be found.
                    appNameStr = (String) (ai != null ? pm.getApplicationLabel(ai) : null);

                    if (restrictiveApps.length() > 0)
                        restrictiveApps = restrictiveApps + ", ";

                    if (appNameStr != null) {
                        restrictiveApps = restrictiveApps + appNameStr + " (" + packageName + ")\n\n";
                    } else {
                        restrictiveApps = restrictiveApps + packageName + "\n\n";
                    }
                    break;
                }
            }
        }
        return restrictiveApps;
    }

    /**
     * Return formatted kernel (linux) version.
     *
     * @return formatted kernel version
     */
    public static String getFormattedKernelVersion() {
        String procVersionStr;

        try {
            BufferedReader reader =
                    new BufferedReader(new FileReader("/proc/version"), 256);
            try {
                // Only the first line of /proc/version is parsed.
                procVersionStr = reader.readLine();

            } finally {
                reader.close();
            }

            final String PROC_VERSION_REGEX =
                    "\\w+\\s+"
                            + /* ignore: Linux */
                            "\\w+\\s+"
                            + /* ignore: version */
                            "([^\\s]+)\\s+"
                            + /* group 1: 2.6.22-omap1-gdd9babda */
                            "\\(([^\\s@]+(?:@[^\\s.]+)?)[^)]*\\)\\s+"
                            + /* group 2: (user@host) (gcc ..) */
                            "\\([^)]+\\)\\s+"
                            + /* ignore: (gcc ..) */
                            "([^\\s]+)\\s+"
                            + /* group 3: #1 */
                            "(?:PREEMPT\\s+)?" + "(.+)"; /* group 4: date */

            Pattern p = Pattern.compile(PROC_VERSION_REGEX);
            // If the file was empty, readLine returns null and the matcher throws, which the
            // IOException handler does not catch.
            Matcher m = p.matcher(procVersionStr);

            if (!m.matches()) {
                Log.e(TAG, "Regex did not match on /proc/version: " + procVersionStr);
                return "Unavailable";

            } else if (m.groupCount() < 4) {
                Log.e(TAG, "Regex match on /proc/version only returned " + m.groupCount() + " groups");
                return "Unavailable";

            } else {
                // Joins the release, user@host and build number, each followed by a space; the
                // date in group 4 is left out.
                return (new StringBuilder(m.group(1)).append(" ").append(
                        m.group(2)).append(" ").append(m.group(3)).append(" ")
                ).toString();
            }
        } catch (IOException e) {
            Log.e(TAG, "IO Exception when getting kernel version for Device Info screen", e);
            return "Unavailable";
        }
    }

    /**
     * @return the Bluetooth Device Name
     */
    public static String getBluetoothDeviceName(BluetoothDevice device) {
        String deviceName;
        if (device == null) {
            deviceName = "Unknown Device";
        } else {
            deviceName = device.getName();
            if (deviceName == null || deviceName.length() == 0) {
                // A device with no name is labelled from its major class, e.g. "Phone Device" or
                // "Unnamed Device".
                switch (device.getBluetoothClass().getMajorDeviceClass()) {
                    case BluetoothClass.Device.Major.AUDIO_VIDEO:
                        deviceName = "Audio-Video";
                        break;
                    case BluetoothClass.Device.Major.COMPUTER:
                        deviceName = "Computer";
                        break;
                    case BluetoothClass.Device.Major.HEALTH:
                        deviceName = "Health";
                        break;
                    case BluetoothClass.Device.Major.IMAGING:
                        deviceName = "Imaging";
                        break;
                    case BluetoothClass.Device.Major.MISC:
                        deviceName = "Misc";
                        break;
                    case BluetoothClass.Device.Major.NETWORKING:
                        deviceName = "Networking";
                        break;
                    case BluetoothClass.Device.Major.PERIPHERAL:
                        deviceName = "Peripheral";
                        break;
                    case BluetoothClass.Device.Major.PHONE:
                        deviceName = "Phone";
                        break;
                    case BluetoothClass.Device.Major.TOY:
                        deviceName = "Toy";
                        break;
                    case BluetoothClass.Device.Major.WEARABLE:
                        deviceName = "Wearable";
                        break;
                    default:
                        deviceName = "Unnamed";
                        break;
                }
                deviceName += " Device";
            }
        }
        return deviceName;
    }


    /**
     * @param context
     * @return true if the full version of Unlock With WiFi is installed or
     * false if it is not
     */
    public static boolean isFullVersionInstalled(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(
                "com.veldevia.unlockwithwifi");
        return (intent != null);
    }

     /**
     * @return true if the device requires DEVICE ADMIN to be enabled for
     * UNLOCK WITH WIFI to work: devices running ICS+ and the KINDLE FIRE.
     */
    public static boolean shouldForceDeviceAdmin() {
        // Any release from Ice Cream Sandwich on needs device admin, and older ones only on the
        // Kindle Fire.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) ? true :
                isKindleFire();
    }

    public static boolean isKindleFire() {
        return Build.MANUFACTURER.equalsIgnoreCase("Amazon") && Build.MODEL.equalsIgnoreCase("Kindle Fire");
    }

    /**
     * @param context
     * @return true if DEVICE ENCRYPTION is ENABLED or being activated,
     * false if it is not
     */
    @SuppressLint("NewApi")
    public static boolean isEncryptionEnabled(Context context) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Checked by API level first so getStorageEncryptionStatus is called only on Honeycomb and
        // later.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB &&
                (dpm.getStorageEncryptionStatus() == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVATING ||
                        dpm.getStorageEncryptionStatus() == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE));
    }

    /**
     * @param context
     * @return true if a refund is considered possible
     */
    public static boolean isRefundPossible(Context context) {
        // We will consider a refund possible in the first
        // 15 mins after the first start if the phone has a market
        // app for handling the generic market intent.

        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.veldevia.unlockwithwifi"));
        // MATCH_DEFAULT_ONLY limits the check to activities that can handle the intent as a
        // default.
        List<ResolveInfo> marketPackages = context.getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);

        HiddenPrefs hidden = new HiddenPrefs(context);
        long timeSinceInstall = System.currentTimeMillis() - hidden.getFirstStartTimestamp();


        // The window is 15 * 60 * 1000 = 900000 ms, measured from the stored first start time.
        return (marketPackages.size() >= 1 && timeSinceInstall < (15 * 60 * 1000));
    }

    /**
     * @param context
     * @return the details of the current WiFi network connection
     */
    public static WifiDetails getWifiDetails(Context context) {
        WifiManager man = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = man.getConnectionInfo();

        WifiDetails wd = new WifiDetails();
        // The values come from the current connection as reported by WifiManager, whatever their
        // state.
        wd.setSsid(info.getSSID());
        wd.setBssid(info.getBSSID());
        wd.setIpAddress(info.getIpAddress());
        wd.setWifiEnabled(man.isWifiEnabled());

        return wd;
    }

}
