/*
 * First step of a setup wizard, where the user picks WiFi or Bluetooth and next opens AddNetwork
 * or Bluetooth for a result. Those screens return RESULT_FINISHED after saving, which makes this
 * step finish too. Backing out of them returns here instead. The Bluetooth radio is disabled below
 * API level 14.
 */
package com.veldevia.unlockwithwifi.common;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

/**
 * Activity to choose the type of wireless connection, WiFi or Bluetooth.
 */
public class ChooseWireless extends UWWActivity
{
	public static final int REQUEST_WIZARD = 1;
	public static final int RESULT_FINISHED = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		logV("onCreate()");

		setContentView(R.layout.choose_wireless);
		setupBtn(R.id.btn_cancel);
		setupBtn(R.id.btn_next);
		
		if (Build.VERSION.SDK_INT < 14) {
			// Bluetooth option requires API level 14+
			RadioButton btRadio = (RadioButton)findViewById(R.id.radio_bluetooth);
			btRadio.setEnabled(false);
			TextView msg2 = (TextView)findViewById(R.id.message2);
			msg2.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.btn_cancel) {
    		finish();
    	} 
		// With neither radio checked, next does nothing.
		if (v.getId() == R.id.btn_next) {
			RadioGroup radios = (RadioGroup)findViewById(R.id.radio_choose_wireless);
			if (radios.getCheckedRadioButtonId() == R.id.radio_wifi) {
				Intent i = new Intent(this, AddNetwork.class);
				startActivityForResult(i, REQUEST_WIZARD);
			} else if (radios.getCheckedRadioButtonId() == R.id.radio_bluetooth) {
				Intent i = new Intent(this, Bluetooth.class);
				startActivityForResult(i, REQUEST_WIZARD);
			}
    	}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_WIZARD) {
			if (resultCode == RESULT_FINISHED) {
				finish();
			}
		}
	}
}
