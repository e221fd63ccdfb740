/*
 * Finds the activity to start through the package manager's launch intent, so it follows the
 * manifest instead of naming MainActivity, and reads the views through MainScreenTest.text.
 */
package com.weltavo.paceme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start under Robolectric, its host here (see the README): Robolectric creates the
 * application from the manifest, MainActivity is started from the launcher intent as Android
 * would, and what the main screen shows is printed. It asserts nothing and is kept out of the
 * normal test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{

	@Test
	public void start() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		// Null when the manifest declares no launcher activity, which then fails on the next line.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// asSubclass throws ClassCastException if the launcher class is not an Activity.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		System.out.println("Main screen of " + activity.getTitle());
		// text casts each view to TextView, so these three ids must be TextViews or subclasses
		// such as Button.
		System.out.println("  instruction: " + MainScreenTest.text(activity, R.id.textInstructions));
		System.out.println("  timer:       " + MainScreenTest.text(activity, R.id.timer));
		System.out.println("  button:      " + MainScreenTest.text(activity, R.id.buttonStartStop));
	}

}
