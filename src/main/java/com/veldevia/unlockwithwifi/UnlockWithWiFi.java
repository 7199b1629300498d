package com.veldevia.unlockwithwifi;

import com.veldevia.unlockwithwifi.common.Main;

/**
 * The launcher activity: the main screen of the full version.
 */
public class UnlockWithWiFi extends Main {
}
