/*
 * Stand-in for the Apsalar analytics SDK, which no registry serves: events are only written to
 * the log, nothing is sent anywhere.
 */
package com.apsalar.sdk;

import android.util.Log;

public final class Apsalar {

	private Apsalar() {
	}

	public static void event(String name) {
		Log.i("Apsalar", "event: " + name);
	}
}
