/*
 * Shows a one-message screen whose title, text, button label and click behaviour all depend on an
 * integer mode from the launching intent. onCreate reads the mode once, inflates the layout and
 * wires the single button. onResume then rebuilds the text through showMessage, so the screen
 * reflects settings the user may have changed elsewhere. Every click on the button finishes the
 * screen.
 */
package com.veldevia.unlockwithwifi.common;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class OneButtonScreen extends UWWActivity {

	/**
	 * Intent extra key under which callers pass one of the MODE_ values.
	 */
	protected static String EXTRA_MODE = "mode";

	protected static int MODE_DEVICE_ADMIN_OUTRO = 1;
	protected static int MODE_PASSWORD_CONSTRICTED = 2;
	protected static int MODE_DEVICE_ADMIN_DISABLED = 3;
	protected static int MODE_FACE_UNLOCK_WARNING = 4;
	protected static int MODE_GETJAR = 5;

	/**
	 * Fallback handed to getExtra, so a launch without the extra shows the device-admin outro.
	 */
	protected static int MODE_DEFAULT = MODE_DEVICE_ADMIN_OUTRO;

	/**
	 * Set only in onCreate, and read by showMessage and onClick.
	 */
	int mode;

	/**
	 * Holds the INSTALL_NON_MARKET_APPS setting. It is refreshed only in MODE_GETJAR, where 0
	 * means installs from unknown sources are off.
	 */
	int allowedNonMarketApp = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		logV("onCreate()");

		// get args

		mode = getExtra(EXTRA_MODE, MODE_DEFAULT);

		// set up ui

		setContentView(R.layout.one_button_screen);
		setupBtn(R.id.btn_next);

	}

	@Override
	protected void onResume() {
		super.onResume();

		if (mode == MODE_GETJAR) {
			// Read on every resume rather than in onCreate, so a user who enables the option in
			// system settings and returns sees the updated message. A missing setting counts as 1,
			// which is treated as allowed.
			allowedNonMarketApp = Settings.Secure.getInt(getContentResolver(), android.provider.Settings.Secure.INSTALL_NON_MARKET_APPS, 1);
		}

		showMessage();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_next) {
			// Only the outro reports RESULT_OK. Every other mode finishes with the activity's
			// default result.
			if (mode == MODE_DEVICE_ADMIN_OUTRO) {
				setResult(RESULT_OK);
			}
			else if (mode == MODE_DEVICE_ADMIN_DISABLED) {
				// re-enable device admin
				Intent i = new Intent(this, DeviceAdminIntro.class);
				// Relaunches the device-admin intro in its ICS mode so the user can turn device
				// admin back on.
				i.putExtra(DeviceAdminIntro.EXTRA_MODE, DeviceAdminIntro.MODE_ICS);
				startActivity(i);
			}
			finish();
		}
	}

	/**
	 * Looks up views from the layout set in onCreate, so it must not run before setContentView.
	 */
	protected void showMessage() {
		// setup screen

		TextView title = (TextView) findViewById(R.id.title);
		TextView msg = (TextView) findViewById(R.id.message);
		Button btn = (Button) findViewById(R.id.btn_next);

		String msgText;
		if (mode == MODE_DEVICE_ADMIN_OUTRO) {
			title.setVisibility(View.GONE);
			msg.setText(Html.fromHtml(getString(R.string.device_admin_outro)));
			btn.setText(R.string.finish_button);
		} else if (mode == MODE_PASSWORD_CONSTRICTED) {
			title.setText(R.string.warning);
			title.setTextColor(Color.RED);
			msgText = getString(R.string.password_restricted);

			String restrictiveApps = Utils.getAppsRestrictingPassword(getApplicationContext());
			// The restricting apps are appended after a blank line, and only when the returned
			// list is non-empty.
			if (restrictiveApps.length() > 0) {
				msgText += " " + getString(R.string.password_restricted_app) + "\n\n" + restrictiveApps;
			}

			msgText += getString(R.string.you_can_still_use_it);
			msg.setText(msgText);
			btn.setText(android.R.string.ok);
		} else if (mode == MODE_DEVICE_ADMIN_DISABLED) {
			title.setText(R.string.warning);
			title.setTextColor(Color.RED);
			msgText = getString(R.string.device_admin_disabled_warning);
			msg.setText(msgText);
			btn.setText(android.R.string.ok);
		} else if (mode == MODE_FACE_UNLOCK_WARNING) {
			title.setText(R.string.warning);
			title.setTextColor(Color.RED);
			msgText = getString(R.string.face_unlock_warning);
			msg.setText(msgText);
			btn.setText(android.R.string.ok);
		} else if (mode == MODE_GETJAR) {
			// Any value of 0 or below shows the prompt to enable unknown sources instead of the
			// ready message.
			if (allowedNonMarketApp <= 0) {
				msg.setText("To get the full version of Unlock With WiFi, please enable \"Unknown Sources\" in your settings.");
			} else {
				msg.setText("You're ready to download the full version of Unlock With WiFi for free!\n\nBrought to you by GetJar, the world's largest free app store.");
			}

			btn.setText(R.string.continue_button);
		} else {
			// Reached for any mode outside 1 to 5, which shows a generic error.
			title.setText(R.string.error);
			title.setTextColor(Color.RED);
			msg.setText("Unknown Mode");
			btn.setText(android.R.string.ok);
		}
	}
}
