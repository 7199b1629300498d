/*
 * Offers two places to get the app, GetJar and Android Market, each reachable by either a button
 * or an icon. The mode extra switches the message to the upgrade nag text. In that mode every
 * logged event also gets a " - Nag" suffix, so the two ways of reaching this screen are counted
 * apart. Choosing the market hands off to Main.goToAndroidMarket and closes this screen. Choosing
 * GetJar opens GetJar in MODE_INSTALL_NOW and leaves this screen on the back stack.
 */
package com.veldevia.unlockwithwifi.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

public class ChooseAppStore extends UWWActivity
{
	protected static final String MODE_UPGRADE_NAG = "mode_upgrade_nag";
	
	protected static final String EXTRA_MODE = "mode";
	protected static final String MODE_NORMAL = "mode_normal";
	
	private String mode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.choose_app_store);
		// Compared with equals against MODE_UPGRADE_NAG; the default MODE_NORMAL or any other
		// value behaves as the normal mode.
		mode = getExtra(EXTRA_MODE, MODE_NORMAL);
		if (mode.equals(MODE_UPGRADE_NAG)) {
			TextView msg = (TextView) findViewById(R.id.message);
			msg.setText(R.string.upgrade_nag);
			logEvent("Activity ChooseAppStore - Nag");
		} else {
			logEvent("Activity ChooseAppStore");
		}
		setupBtn(R.id.btn_getjar);
		setupBtn(R.id.btn_androidmarket);
		
		ImageButton getjarIcon = (ImageButton) findViewById(R.id.getjarIcon);		
		// The icons share this activity's onClick with the buttons, which maps each icon to the
		// same action as its button.
		getjarIcon.setOnClickListener(this);
		ImageButton marketIcon = (ImageButton) findViewById(R.id.marketIcon);		
		marketIcon.setOnClickListener(this);		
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
		if (v.getId() == R.id.btn_getjar) {
			chooseGetJar();
		} else if (v.getId() == R.id.getjarIcon) {
			chooseGetJar();
		} else if (v.getId() == R.id.btn_androidmarket) {
			chooseAndroidMarket();
		} else if (v.getId() == R.id.marketIcon) {
			chooseAndroidMarket();
		}
	}
	
	private void showMessage()
	{
	}
	
	private void chooseAndroidMarket()
	{
		if (mode.equals(MODE_UPGRADE_NAG)) {
			logEvent("Choose Android Market - Nag");
		} else {
			logEvent("Choose Android Market");
		}
		Main.goToAndroidMarket(this);
		finish();
	}
	
	private void chooseGetJar()
	{
		if (mode.equals(MODE_UPGRADE_NAG)) {
			logEvent("Choose GetJar - Nag");
		} else {
			logEvent("Choose GetJar");
		}
		Intent i = new Intent(this, GetJar.class);
		i.putExtra(GetJar.EXTRA_MODE, GetJar.MODE_INSTALL_NOW);
		startActivity(i);
	}
	
}
