/*
 * Explains device administration and asks the system to grant it to the app's AdminReceiver. The
 * mode extra picks the standard text or the MODE_ICS text; the ICS text retitles the screen and
 * adds a warning when Root reports the device rooted. Next opens the system add-device-admin
 * screen. On RESULT_OK the "use_admin" default preference is set true and SetPassword opens,
 * inheriting this activity's result target. Cancel returns RESULT_CANCELED, while a refused grant
 * leaves this screen open for another try.
 */
package com.veldevia.unlockwithwifi.common;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Explains device administration and prompts the user to enable it.
 */
public class DeviceAdminIntro extends UWWActivity
{
	/**
	 * Two HTML breaks; the text goes through Html.fromHtml, so this renders as a blank line
	 * between paragraphs.
	 */
	private static final String NEW_LINE = "<br/><br/>";
	/**
	 * Used as the request code for the admin prompt, not as a result value; onActivityResult
	 * switches on it.
	 */
	private static final int RESULT_ENABLE = 0;
	
	public static final String EXTRA_MODE = "mode";
	public static final int MODE_DEVICE_ADMIN = 0;
	public static final int MODE_ICS = 1;
	
	int mode;
	int patternEnabled = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		logV("onCreate()");
		
		setContentView(R.layout.device_admin_intro);
		mode = getExtra(EXTRA_MODE, MODE_DEVICE_ADMIN);
		
		setupBtn(R.id.btn_cancel);
		setupBtn(R.id.btn_next);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		showMessage();
	}
	
	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.btn_cancel) {
			setResult(RESULT_CANCELED);
			finish();
    	} else if (v.getId() == R.id.btn_next) {
    		promptEnableDeviceAdmin();
    	}
	}

	private void showMessage()
	{
		TextView msg = (TextView) findViewById(R.id.message);
		String msgText = "";
		if (mode == MODE_ICS) {
			((TextView) findViewById(R.id.title)).setText(R.string.setup_screen_title);
			msgText += getString(R.string.device_admin_intro_ics) + NEW_LINE;
			if (Root.isDeviceRooted()) {
				msgText += getString(R.string.root_warning_ics) + NEW_LINE;
			}		
			msg.setText(Html.fromHtml(msgText));
			
			Button btnNext = (Button) findViewById(R.id.btn_next);
			btnNext.setText(R.string.i_understand);

		} else {
			msgText += getString(R.string.device_admin_intro) + NEW_LINE;
			msg.setText(Html.fromHtml(msgText + getString(R.string.device_admin_next_screen)));
			
			Button btnNext = (Button) findViewById(R.id.btn_next);
			btnNext.setText(R.string.i_understand);
		}
	}
	
	private void promptEnableDeviceAdmin()
	{
		logV("promptEnableDeviceAdmin()");
		// Named from the package name plus the simple class name, so it always points at a class
		// called AdminReceiver directly under the application package.
		ComponentName mAdminReceiver = new ComponentName(getPackageName(), getPackageName() + "." + AdminReceiver.class.getSimpleName());
		Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mAdminReceiver);
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.device_admin_explanation));
        
        startActivityForResult(intent, RESULT_ENABLE);
	}	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode) {
            // Matches the request code passed to startActivityForResult in
            // promptEnableDeviceAdmin.
            case RESULT_ENABLE: {
                if (resultCode == Activity.RESULT_OK) {
                    Log.i("UnlockWithWiFi", "Device Administration enabled.");
                    // now we have admin privs, so we can use them 
                    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
                    sharedPrefs.edit().putBoolean("use_admin", true).commit();
                    next();
                } else {
                	Log.i("UnlockWithWiFi", "Enable Device Administration FAILED.");
                }
                // Returning here keeps the handled request away from super.onActivityResult; only
                // other request codes reach it.
                return;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);

	}
	
	private void goToFaceUnlockWarning()
	{
		Intent i = new Intent(this, TwoButtonScreen.class);
		i.putExtra(TwoButtonScreen.EXTRA_MODE, TwoButtonScreen.MODE_FACE_UNLOCK_WARNING);
		startActivity(i);
		finish();
	}
	
	private void next()
	{
		Intent i = new Intent(this, SetPassword.class);
		// FORWARD_RESULT hands this activity's result target to SetPassword, and the finish()
		// below removes this screen. NO_HISTORY drops SetPassword from the back stack once the
		// user leaves it.
		i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
				| Intent.FLAG_ACTIVITY_FORWARD_RESULT);
		startActivity(i);
		finish();
	}
	
}
