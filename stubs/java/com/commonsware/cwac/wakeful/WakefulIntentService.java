/*
 * Stand-in for the CWAC wakeful intent service library, which no registry serves: a small working
 * replacement with only the members the app calls. sendWakefulWork takes a partial wake lock and
 * starts the service; the work runs on the IntentService's worker thread and the lock is released
 * when doWakefulWork returns.
 */
package com.commonsware.cwac.wakeful;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public abstract class WakefulIntentService extends IntentService {

	private static final String LOCK_NAME = "WakefulIntentService";
	private static PowerManager.WakeLock lock;

	public WakefulIntentService(String name) {
		super(name);
	}

	protected abstract void doWakefulWork(Intent intent);

	private static synchronized PowerManager.WakeLock getLock(Context context) {
		if (lock == null) {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME);
			lock.setReferenceCounted(true);
		}
		return lock;
	}

	public static void sendWakefulWork(Context context, Class<?> service) {
		getLock(context.getApplicationContext()).acquire();
		context.startService(new Intent(context, service));
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		try {
			doWakefulWork(intent);
		} finally {
			PowerManager.WakeLock l = getLock(getApplicationContext());
			if (l.isHeld()) {
				l.release();
			}
		}
	}
}
