package com.weltavo.paceme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest
{

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	static String text(MainActivity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void launchSetsTheDefaultsAndShowsTheInterval()
	{
		assertEquals("1", prefs.getString(MyApplication.PREFERENCE_KEY_RINGTONE_PREFERENCE, null));
		assertTrue(prefs.getBoolean(MyApplication.PREFERENCE_KEY_VIBRATE_PREFERENCE, false));
		assertTrue(prefs.contains(MyApplication.PREFERENCE_KEY_INSTALL_DATE_PREFERENCE));

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(app.getString(R.string.instruction_start), text(activity, R.id.textInstructions));
		assertEquals("1:30", text(activity, R.id.timer));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.circularSeekBar1).getVisibility());
	}

}
