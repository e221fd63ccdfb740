/*
 * Sets shared preference defaults when the process starts and, on the first run only, records the
 * install time; the constants are the preference keys, codes and default duration used by the
 * other classes.
 */
package com.weltavo.paceme;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Date;

public class MyApplication extends Application
{

	public static final int ALARM_REQUEST_CODE = 2;
	public static final int NOTIFICATION_ID = 1;

	public static final String PREFERENCE_KEY_WAKE_SCREEN_PREFERENCE = "wake_screen_preference";
	public static final String PREFERENCE_KEY_VIBRATE_PREFERENCE = "vibrate_preference";
	public static final String PREFERENCE_KEY_SOUND_PREFERENCE = "sound_preference";
	public static final String PREFERENCE_KEY_RINGTONE_PREFERENCE = "ringtone_preference";
	public static final String PREFERENCE_KEY_TIME_PREFERENCE = "time_preference";
	public static final String PREFERENCE_KEY_ALWAYS_ON_PREFERENCE = "always_on_preference";

	public static final String PREFERENCE_KEY_NEXT_ALARM = "nextAlarm";
	public static final String PREFERENCE_KEY_COMING_FROM_ALARM_EXPIRATION = "coming_from_alarm_expiration";

	public static final String PREFERENCE_KEY_IS_FIRST_TIME_RUNNING_APP_PREFERENCE = "first_time_preference";
	public static final String PREFERENCE_KEY_INSTALL_DATE_PREFERENCE = "install_date_preference";
	public static final String PREFERENCE_KEY_HAS_UNLOCKED_FULL_VERSION_PREFERENCE = "unlocked_full_version_preference";
	/**
	 * MainActivity parses this as hours:minutes:seconds, so the default is one minute thirty
	 * seconds.
	 */
	public static final String defaultTimePreference = "0:1:30";

	@Override
	public void onCreate()
	{
		super.onCreate();
		// With false, defaults are applied only if they were never applied before, so later user
		// changes survive restarts.
		PreferenceManager.setDefaultValues(this, R.xml.settings, false);

		// Record the install date on the first run
		SharedPreferences defaultPrefence = PreferenceManager.getDefaultSharedPreferences(this);
		// A missing key counts as a first run; it is written as false below, so the install time
		// is stored once.
		boolean firstTimeRunning = defaultPrefence.getBoolean(PREFERENCE_KEY_IS_FIRST_TIME_RUNNING_APP_PREFERENCE, true);
		if (firstTimeRunning)
		{
			Date install = new Date(System.currentTimeMillis());
			SharedPreferences.Editor edit = defaultPrefence.edit();
			// Stored as wall-clock milliseconds since the epoch.
			edit.putLong(PREFERENCE_KEY_INSTALL_DATE_PREFERENCE, install.getTime());
			edit.commit();
			// Committed separately after the date, so if the process stops between the two
			// commits, the next start records the date again.
			defaultPrefence.edit().putBoolean(PREFERENCE_KEY_IS_FIRST_TIME_RUNNING_APP_PREFERENCE, false).commit();
		}
	}
}
