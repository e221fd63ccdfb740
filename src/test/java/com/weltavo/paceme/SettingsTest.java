/*
 * Opens SettingsActivity the way a user does, from MainActivity's settings menu item, and checks
 * its six preferences and the interval dialog's three number pickers. The helpers chain:
 * openSettings builds the activity from the intent the menu started, openIntervalDialog clicks
 * list item 0 and takes the newest dialog, choose sets hours, minutes and seconds and presses OK,
 * and interval reads back the saved string, which is stored unpadded as h:m:s.
 */
package com.weltavo.paceme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.NumberPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	private SettingsActivity openSettings()
	{
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.action_settings);
		// Robolectric records the started intent instead of starting the activity, so the settings
		// screen is built from it.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		// Runs what the new screen posted to the main looper before its list is clicked.
		shadowOf(Looper.getMainLooper()).idle();
		return settings;
	}

	private AlertDialog openIntervalDialog()
	{
		// Position 0 must be the interval preference for the cast to AlertDialog to hold.
		openSettings().getListView().performItemClick(null, 0, 0);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private NumberPicker picker(AlertDialog dialog, int id)
	{
		return dialog.findViewById(id);
	}

	private void choose(AlertDialog dialog, int hours, int minutes, int seconds)
	{
		picker(dialog, R.id.number_picker_hours).setValue(hours);
		picker(dialog, R.id.number_picker_minutes).setValue(minutes);
		picker(dialog, R.id.number_picker_seconds).setValue(seconds);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the save and any toast happen before the test reads them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String interval()
	{
		// Falls back to the default interval when none is saved, so a refused choice still reads
		// 0:1:30.
		return prefs.getString(MyApplication.PREFERENCE_KEY_TIME_PREFERENCE, MyApplication.defaultTimePreference);
	}

	@Test
	public void menuOpensTheSettingsWithTheSixPreferences()
	{
		PreferenceScreen screen = openSettings().getPreferenceScreen();
		String[] keys = {MyApplication.PREFERENCE_KEY_TIME_PREFERENCE, MyApplication.PREFERENCE_KEY_VIBRATE_PREFERENCE,
		MyApplication.PREFERENCE_KEY_SOUND_PREFERENCE, MyApplication.PREFERENCE_KEY_RINGTONE_PREFERENCE,
		MyApplication.PREFERENCE_KEY_WAKE_SCREEN_PREFERENCE, MyApplication.PREFERENCE_KEY_ALWAYS_ON_PREFERENCE};
		// An exact count: an extra preference fails the test as well as a missing one.
		assertEquals(keys.length, screen.getPreferenceCount());
		for (String key : keys)
		{
			assertNotNull(key, screen.findPreference(key));
		}
	}

	@Test
	public void intervalDialogSavesHoursMinutesSecondsForTheMainScreen()
	{
		choose(openIntervalDialog(), 0, 2, 15);
		assertEquals("0:2:15", interval());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// With zero hours the main screen shows only 2:15.
		assertEquals("2:15", MainScreenTest.text(main, R.id.timer));
	}

	@Test
	public void pickersOpenOnTheSavedIntervalWithinTheirRanges()
	{
		AlertDialog dialog = openIntervalDialog();
		// Rows are id, min, max and start value; the start values 0, 1 and 30 are the default
		// 0:1:30.
		int[][] expected = {{R.id.number_picker_hours, 0, 9, 0}, {R.id.number_picker_minutes, 0, 59, 1},
		{R.id.number_picker_seconds, 0, 30, 30}};
		for (int[] e : expected)
		{
			NumberPicker picker = picker(dialog, e[0]);
			assertEquals(e[1], picker.getMinValue());
			assertEquals(e[2], picker.getMaxValue());
			assertEquals(e[3], picker.getValue());
		}
	}

	@Test
	public void intervalUnderFiveSecondsIsRefused()
	{
		// Four seconds is refused with a toast and the saved interval stays the default; five, the
		// smallest allowed, is saved as 0:0:5.
		choose(openIntervalDialog(), 0, 0, 4);
		assertEquals(app.getString(R.string.time_too_small), ShadowToast.getTextOfLatestToast());
		assertEquals("0:1:30", interval());

		choose(openIntervalDialog(), 0, 0, 5);
		assertEquals("0:0:5", interval());
	}

	@Test
	public void changingTheIntervalCancelsARunningTimerAndKeepingItDoesNot()
	{
		Utilities.setAlarm(app, true);
		// Choosing the interval already saved keeps the running alarm; a different one cancels it
		// and says so with a toast.
		choose(openIntervalDialog(), 0, 1, 30);
		assertTrue(Utilities.isAlarmScheduled(app));

		choose(openIntervalDialog(), 0, 1, 0);
		assertFalse(Utilities.isAlarmScheduled(app));
		assertEquals(app.getString(R.string.time_changed_timer_cancelled), ShadowToast.getTextOfLatestToast());
	}

}
