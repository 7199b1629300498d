package com.veldevia.unlockwithwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Test
	public void launcherIntentOpensMainScreen() {
		android.content.Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertNotNull(launch);
		Activity main = Robolectric.buildActivity(UnlockWithWiFi.class, launch).setup().get();
		assertNotNull(main.findViewById(R.id.networks_list));
		assertEquals(View.VISIBLE, main.findViewById(R.id.btn_toggle).getVisibility());
		assertNotNull(main.findViewById(R.id.btn_start_add));
		assertEquals(0, ((ListView) main.findViewById(R.id.networks_list)).getCount());
	}
}
