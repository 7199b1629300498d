package com.veldevia.unlockwithwifi;

/**
 * The app's device-admin receiver; Utils and UnlockService name it by this package and class.
 */
public class AdminReceiver extends com.veldevia.unlockwithwifi.common.AdminReceiver {
}
