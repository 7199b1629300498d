package com.veldevia.unlockwithwifi.common;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Screen for choosing and saving a device password.
 *
 * Interacts with
 * - UnlockService to lock with device admin and to disable device admin.
 * - AddNetwork when MODE_WIZARD, to start the add network screen.
 *
 */
@TargetApi(8)
public class SetPassword extends UWWActivity {
	
	/** Dialog for DIALOG_CHANGE */
	protected static final int DIALOG_CHANGE = 10;
	/** extra for setting mode (see MODE_* fields below) */
	protected static String EXTRA_MODE = "mode";
	/** In MODE_WIZARD, user is setting a password for the first time.
	 * Cancelling disables device admin. When the user successfully finishes the process,
	 * the AddNetwork activity is started if device admin is forced.
	 */
	protected static int MODE_WIZARD = 1;
	/**
	 * In MODE_PASSWORD, a user is manually changing their password.
	 * The next button reads "finish".
	 */
	protected static int MODE_PASSWORD = 2;
	/** In MODE_CHANGE_DETECTED, user is setting a password in response
	 * to the password having been cleared from beneath them. */
	protected static int MODE_CHANGE_DETECTED = 3;
	/** Mode to default to if no mode extra is found. */
	protected static int MODE_DEFAULT = MODE_WIZARD;
	
	protected int mode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logV("onCreate()");
		setContentView(R.layout.set_password);
		
		this.setupBtn(R.id.btn_cancel);
		this.setupBtn(R.id.btn_next);
		
		mode = this.getExtra(EXTRA_MODE, MODE_DEFAULT);
		if (mode == MODE_PASSWORD) {
			Button btnNext = (Button) this.findViewById(R.id.btn_next);
			btnNext.setText(R.string.finish_button);
		}
		
		if (mode == MODE_CHANGE_DETECTED) {
			showDialog(DIALOG_CHANGE);
		}
	}
	
	/**
	 * Show the right message depending on whether a password is allowed or not.
	 *
	 * Also, if a password is not allowed, show an error state.
	 *
	 */
	private void showMessage() {
		TextView msg = (TextView) findViewById(R.id.message);
		DevicePolicyManager dpm =  (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
		int minLength = dpm.
				getPasswordMinimumLength(null);
		
		if (minLength <= 0) {
			msg.setText(htmlUnescape(R.string.set_password_intro));
		} else {
			/* Password not allowed, show error state */
			
			String restrictiveApps = Utils.getAppsRestrictingPassword(getApplicationContext());
			
			if (restrictiveApps.length() > 0) {
				msg.setText(getString(R.string.password_restricted) + " " +
						getString(R.string.password_restricted_app) + "\n\n" +
						restrictiveApps);
			} else {
				msg.setText(R.string.password_restricted);
			}
			setErrorState();
			disableDeviceAdmin();
		}
	}
	
	/**
	 * Sets the visible state of this activity to reflect an error.
	 */
	private void setErrorState() {
		int color = Color.RED;
		TextView title = (TextView) this.findViewById(R.id.title);
		title.setText(R.string.error);
		title.setTextColor(color);
		
		this.findViewById(R.id.password_fields).setVisibility(View.GONE);
		
		Button btnNext = (Button) this.findViewById(R.id.btn_next);
		btnNext.setEnabled(false);

	}
	

	@Override
	protected void onResume() {
		super.onResume();
		showMessage();
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_cancel) {
			if(mode == MODE_WIZARD) disableDeviceAdmin();
			setResult(RESULT_CANCELED);
			finish();
		} else if (v.getId() == R.id.btn_next) {
			trySetPassword();
		}
	}
	
	/**
	 * Attempt to set the password.
	 *
	 * Shows an error if the password is invalid.
	 * If valid, calls DevicePolicyManager.resetPassword
	 * 
	 */
	private void trySetPassword() {
		
		
		logV("trySetPassword()");

		EditText pass1 = (EditText) findViewById(R.id.password1);
		EditText pass2 = (EditText) findViewById(R.id.password2);
		
		String pass1Text = pass1.getText().toString();
		String pass2Text = pass2.getText().toString();
		
		// max password length is 16
		if (pass1Text.length() > 16 || pass2Text.length() > 16) {
			showPasswordError(R.string.password_too_long);

		} else if (!pass1Text.equals(pass2Text)) {
			showPasswordError(R.string.password_mismatch);
			
		} else if (pass1Text.length() <= 0) {
			showPasswordError(R.string.password_blank);			
		} else {
			// write password to prefs
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
			sharedPrefs.edit().putString("password", pass1Text).commit();
			
			DevicePolicyManager dpm =  (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
			boolean result = dpm.resetPassword(pass1Text, DevicePolicyManager.RESET_PASSWORD_REQUIRE_ENTRY);
			
			if (result) {
				
				// lock with device admin
				if (Utils.shouldForceDeviceAdmin()) {
					Intent i = new Intent(this, UnlockService.class);
					i.putExtra(UnlockService.EXTRA_COMMAND, UnlockService.DEVICE_ADMIN_ENABLED);
					startService(i);
				}
				
				logI("Password set");
				next();
			} else {
				showPasswordError(R.string.set_password_failed);
			}
			

		}

	}
	
	/** Show a "password invalid" error with the given error message */
	private void showPasswordError(int input) {
		TextView errorMsg = (TextView) findViewById(R.id.error_message);
		errorMsg.setText(input);
		errorMsg.setVisibility(View.VISIBLE);
		
		/* hide the software keyboard */
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE); 
		imm.hideSoftInputFromWindow(errorMsg.getWindowToken(), 0); 

		/* Scroll the screen to the bottom to show the error message */
		final ScrollView scollView = (ScrollView) findViewById(R.id.scroll_view);
		scollView.scrollTo(0, scollView.getBottom());
	}
	
	/**
	 * Disable device admin
	 */
	private void disableDeviceAdmin() {
		Intent i = new Intent(this, UnlockService.class);
		i.putExtra(UnlockService.EXTRA_COMMAND, UnlockService.DISABLE_DEVICE_ADMIN);
		startService(i);
	}
	
	/**
	 * If we've just completed password setup, move on to next activity/state  
	 */
	protected void next() {
		if (Utils.shouldForceDeviceAdmin() && mode == MODE_WIZARD) {
			openAddNetwork();
		} else if (mode == MODE_CHANGE_DETECTED) {
			startActivity(getPackageManager().
					getLaunchIntentForPackage(this.getPackageName()));
			finish();
			
		} else {
			setResult(RESULT_OK);
			finish();
		}
	}

	/**
	 * Opens the "Add Network" activity
	 */
	private void openAddNetwork() {
		Intent i = new Intent(this, AddNetwork.class);

		startActivity(i);
	}
	
	/**
	 * {@inheritDoc}
	 *
	 * Shows the relevant dialog for the given id.
	 *
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		
		/* dialog 10 is the password change warning */
		case DIALOG_CHANGE:
			dialog = showChangeWarning();
			break;
		default:
			dialog = null;
		}
		return dialog;
	}
	
	protected Dialog showChangeWarning() {
		LayoutInflater factory = getLayoutInflater();
		View view = factory.inflate(R.layout.dialog, null, false);
		
		TextView text = (TextView) view.findViewById(R.id.message);
		String msg = getString(R.string.change_password_warning);					
		text.setText(msg);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.
			setTitle(R.string.warning).
			setIcon(android.R.drawable.ic_dialog_alert).
			setView(view).
			setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					removeDialog(DIALOG_CHANGE); //remove this dialog
				}
			});
		builder.create();
		return builder.show();
	}

}
