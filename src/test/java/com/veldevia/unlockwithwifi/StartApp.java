/*
 * Launches whatever activity the app's launch intent names, prints its class and title, walks its
 * view tree printing each visible text view, and names the next activity it opened, if any. It
 * asserts nothing.
 */
package com.veldevia.unlockwithwifi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Starts the app as the launcher does and prints what the screen shows. Run it with
 * mvn -q test -Dtest=StartApp (its name keeps it out of the normal test run).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> launcher =
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();
		System.out.println("Screen: " + screen.getClass().getName() + " (" + screen.getTitle() + ")");
		print(screen.findViewById(android.R.id.content), "  ");
		Intent next = Shadows.shadowOf(screen).getNextStartedActivity();
		if (next != null) {
			System.out.println("Then opened: " + next.getComponent().getClassName());
		}
	}

	/**
	 * A view that is not VISIBLE is skipped together with its children; the indent never grows, so
	 * the output is flat.
	 */
	private static void print(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			System.out.println(indent + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
		} else if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				print(g.getChildAt(i), indent);
			}
		}
	}
}
