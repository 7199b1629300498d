/*
 * Receives device-admin lifecycle callbacks from the system. Most of them only log, but onDisabled
 * starts UnlockService with its DEVICE_ADMIN_DISABLED command so the service hears that admin
 * rights were removed.
 * onDisableRequested returns the string shown to the user before disabling.
 */
package com.veldevia.unlockwithwifi.common;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Extends {@link DeviceAdminReceiver}.
 */
public abstract class AdminReceiver extends DeviceAdminReceiver
{
	@Override
	public void onEnabled(Context context, Intent intent)
	{
		logV("onEnabled()");
	}

	@Override
	public CharSequence onDisableRequested(Context context, Intent intent)
	{
		logV("onDisableRequested()");
        return context.getString(R.string.device_admin_disable_requested);
	}

	@Override
	public void onDisabled(Context context, Intent intent)
	{
		logV("onDisabled()");
		Intent i = new Intent(context, UnlockService.class);
		i.putExtra(UnlockService.EXTRA_COMMAND, UnlockService.DEVICE_ADMIN_DISABLED);
		context.startService(i);
	}

	@Override
	public void onPasswordChanged(Context context, Intent intent)
	{
		logV("onPasswordChanged()");
	}

	protected void logV(String s)
	{
		// Logs only when Main.getVerbose() is on, prefixed with the concrete subclass's simple
		// name.
		if (Main.getVerbose()) Log.v("UnlockWithWiFi", getClass().getSimpleName() + "." + s);
	}

}
