/*
 * Drives MainActivity under Robolectric through whole interval cycles: a saved "h:m:s" interval,
 * the start button, the alarm that the shadow AlarmManager fires as the paused clock is stepped,
 * AlarmReceiver's service run by hand, and the screen, sound, vibration, notification and wake
 * lock that follow. The tests share the default preferences, the shadow alarm list, every
 * MediaPlayer the service creates and the controller of the last launched activity. Order matters:
 * useInterval comes before launch, launch before the click, and alarmGoesOff registers the sound
 * before idling because the service plays it.
 */
package com.weltavo.paceme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.backup.BackupManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.util.IabResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest
{

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
	/**
	 * Filled by the create listener set in alarmGoesOff; the last entry is the player of the
	 * latest alarm.
	 */
	private final List<MediaPlayer> players = new ArrayList<>();
	/**
	 * Kept from launch() so tests can pause and resume that same activity; null until launch()
	 * runs.
	 */
	private ActivityController<MainActivity> controller;

	/**
	 * Casts the view to TextView, so it also reads Buttons; an id with no view gives a
	 * NullPointerException from getText.
	 */
	static String text(Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Lets the clock run in small steps, so that the frames that free the queue keep coming. */
	static void idle(long millis)
	{
		// For example, idle(25) steps 10, 10 and 5 ms; zero or negative millis run no step.
		for (long step = 0; step < millis; step += 10)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(10, millis - step)));
		}
	}

	@Before
	public void setUp()
	{
		// The clock moves only when a test lets it, not with each frame that the views ask for.
		ShadowChoreographer.setPaused(true);
		// The host starts with the notification volume at 0; a user's phone has it on.
		app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
	}

	private MainActivity launch()
	{
		// setup() runs create, start and resume, so the views and menu exist and the activity is
		// on screen.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		return controller.get();
	}

	/** Saves the interval; alarms then fire as the clock passes them. */
	private void useInterval(String interval)
	{
		prefs.edit().putString(MyApplication.PREFERENCE_KEY_TIME_PREFERENCE, interval).commit();
		ShadowAlarmManager.setAutoSchedule(true);
	}

	private long startedAt;

	private MainActivity launchAndStart(String interval)
	{
		useInterval(interval);
		MainActivity activity = launch();
		// Read before the click; with the clock paused no time passes in between, so the alarm is
		// due exactly at startedAt plus the interval.
		startedAt = SystemClock.elapsedRealtime();
		activity.findViewById(R.id.buttonStartStop).performClick();
		return activity;
	}

	/** Lets the clock pass the alarm, then runs the service that AlarmReceiver started. */
	private void alarmGoesOff(long millis)
	{
		// Records each player the service creates, so the test can inspect it after the service
		// returns.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// Sound 1 is the default ringtone; MediaInfo gives it a 300 ms length and no preparation
		// delay, which ShadowMediaPlayer needs before it accepts that data source.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(Utilities.getStringUriBasedOnSoundID(app, 1))),
		new ShadowMediaPlayer.MediaInfo(300, 0));
		// The extra 20 ms carries the clock past the trigger time, so the alarm fires and
		// AlarmReceiver records the service start; 5000 idles to 5020 ms.
		idle(millis + 20);
		// Robolectric only records started services, so the service is built and its
		// onHandleIntent called directly on this thread.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(WakefulServiceAlarmGoesOff.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(WakefulServiceAlarmGoesOff.class, started).create().get().onHandleIntent(started);
	}

	/**
	 * Assumes the layout's background is a ColorDrawable, whose colour the flashes change.
	 */
	private int background(MainActivity activity)
	{
		return ((ColorDrawable) activity.findViewById(R.id.layoutMain).getBackground()).getColor();
	}

	@Test
	public void launchSetsTheDefaultsAndShowsTheInterval()
	{
		// Checked before launch(): the defaults already exist once the application is created, so
		// MainActivity is not what writes them.
		assertEquals("1", prefs.getString(MyApplication.PREFERENCE_KEY_RINGTONE_PREFERENCE, null));
		assertTrue(prefs.getBoolean(MyApplication.PREFERENCE_KEY_VIBRATE_PREFERENCE, false));
		assertTrue(prefs.contains(MyApplication.PREFERENCE_KEY_INSTALL_DATE_PREFERENCE));

		MainActivity activity = launch();
		assertEquals(app.getString(R.string.instruction_start), text(activity, R.id.textInstructions));
		// The default interval is 0:1:30; with no hours the timer leaves them out.
		assertEquals("1:30", text(activity, R.id.timer));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.circularSeekBar1).getVisibility());
	}

	@Test
	public void startSetsTheAlarmAndCountsDown()
	{
		MainActivity activity = launchAndStart("0:1:30");

		assertTrue(Utilities.isAlarmScheduled(app));
		// 0:1:30 is 90 s, so the scheduled alarm and the saved next-alarm time are both startedAt
		// + 90000 ms.
		assertEquals(startedAt + 90000, alarms.peekNextScheduledAlarm().triggerAtTime);
		assertEquals(startedAt + 90000, prefs.getLong(MyApplication.PREFERENCE_KEY_NEXT_ALARM, 0));
		assertEquals(app.getString(R.string.instruction_stop), text(activity, R.id.textInstructions));
		// After 10.5 s the timer shows 1:20 for the 79.5 s left, so a partly elapsed second still
		// counts.
		idle(10500);
		assertEquals("1:20", text(activity, R.id.timer));
	}

	@Test
	public void stopCancelsTheAlarmAndResetsTheTimer()
	{
		MainActivity activity = launchAndStart("0:1:30");
		idle(10000);
		activity.findViewById(R.id.buttonStartStop).performClick();

		assertFalse(Utilities.isAlarmScheduled(app));
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		// Five more seconds after the stop must still show 1:30, so the countdown does not keep
		// running.
		idle(5000);
		assertEquals("1:30", text(activity, R.id.timer));
		assertEquals(app.getString(R.string.instruction_start), text(activity, R.id.textInstructions));
	}

	@Test
	public void alarmGoingOffRearmsVibratesPlaysTheSoundAndReleasesTheWakeLock()
	{
		launchAndStart("0:0:5");
		alarmGoesOff(5000);
		// The newest wake lock once the service has run; on this path it must already be released.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		long now = SystemClock.elapsedRealtime();
		ShadowMediaPlayer player = shadowOf(players.get(players.size() - 1));

		// The service re-arms from the moment it runs: now + 5000 for a 5 s interval, not the old
		// trigger time plus 5000, which is 20 ms earlier.
		assertEquals(now + 5000, alarms.peekNextScheduledAlarm().triggerAtTime);
		assertEquals(1500, shadowOf((Vibrator) app.getSystemService(Vibrator.class)).getMilliseconds());
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		assertEquals(AudioManager.STREAM_NOTIFICATION, player.getTheAudioStreamType());
		List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		assertEquals(WakefulServiceAlarmGoesOff.BROADCAST_RECEIVER_ALARM_WENT_OFF, broadcasts.get(broadcasts.size() - 1).getAction());
		assertFalse(lock.isHeld());
		// After 1.5 s, the vibration's length, the coming-from-expiration flag is false and no
		// activity was started, since wake-screen was not turned on.
		idle(1500);
		assertFalse(prefs.getBoolean(MyApplication.PREFERENCE_KEY_COMING_FROM_ALARM_EXPIRATION, true));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void mainScreenFlashesTwiceAndCountsTheNextInterval()
	{
		MainActivity activity = launchAndStart("0:0:5");
		alarmGoesOff(5000);
		int flash = app.getColor(R.color.flash_color);
		int light = app.getColor(R.color.background_holo_light);

		// Each check falls mid-phase, 250, 750, 1250 and 1750 ms after the alarm: flash, light,
		// flash, light.
		idle(250);
		assertEquals(flash, background(activity));
		idle(500);
		assertEquals(light, background(activity));
		idle(500);
		assertEquals(flash, background(activity));
		idle(500);
		assertEquals(light, background(activity));
		// 1750 ms into the new 5 s interval, 3.25 s remain, shown as 0:04.
		assertEquals("0:04", text(activity, R.id.timer));
	}

	@Test
	public void leavingPostsTheNotificationWhoseStopCancelsTheAlarm() throws Exception
	{
		launchAndStart("0:1:30");
		NotificationManager manager = app.getSystemService(NotificationManager.class);
		// Pausing posts notification 1 while the timer runs, and resuming removes it.
		controller.pause();
		assertNotNull(shadowOf(manager).getNotification(1));
		controller.resume();
		assertNull(shadowOf(manager).getNotification(1));

		controller.pause();
		Notification notification = shadowOf(manager).getNotification(1);
		assertEquals(MainActivity.class.getName(),
		shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		// The first action stops the timer; its broadcast is delivered only as the main looper
		// runs, hence the 20 ms idle before the checks.
		notification.actions[0].actionIntent.send();
		idle(20);
		assertFalse(Utilities.isAlarmScheduled(app));
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertNull(shadowOf(manager).getNotification(1));
	}

	@Test
	public void intervalIsReadAsHoursMinutesSeconds()
	{
		prefs.edit().putString(MyApplication.PREFERENCE_KEY_TIME_PREFERENCE, "1:2:3").commit();
		// 1:2:3 is 3600 + 120 + 3 = 3723 s, i.e. 3723000 ms; the screen pads minutes and seconds
		// to 1:02:03.
		assertEquals(3723000, Utilities.getCountDownTime(app));
		assertEquals("1:02:03", text(launch(), R.id.timer));
		long now = SystemClock.elapsedRealtime();
		Utilities.setAlarm(app, true);
		assertEquals(now + 3723000, alarms.peekNextScheduledAlarm().triggerAtTime);

		prefs.edit().putString(MyApplication.PREFERENCE_KEY_TIME_PREFERENCE, "0:0:30").commit();
		// Cancelled before the second launch, so the fresh screen shows the new interval, 0:30,
		// with no timer running.
		Utilities.cancelAlarm(app);
		assertEquals("0:30", text(launch(), R.id.timer));
	}

	@Test
	public void soundIdsAreOneBasedAndNameTheRawSounds()
	{
		String[] labels = app.getResources().getStringArray(R.array.arrayRingtoneLabels);
		String[] values = app.getResources().getStringArray(R.array.arrayRingtoneValues);
		// Sound ids start at 1: id n names the raw resource that is label n-1 in lower case, and
		// the stored value for that label is the string of n.
		for (int id = 1; id <= labels.length; id++)
		{
			String name = Uri.parse(Utilities.getStringUriBasedOnSoundID(app, id)).getLastPathSegment();
			assertEquals(labels[id - 1].toLowerCase(), name);
			// getIdentifier gives 0 when no raw resource has that name.
			assertTrue(app.getResources().getIdentifier(name, "raw", app.getPackageName()) != 0);
			assertEquals(String.valueOf(id), values[id - 1]);
		}
	}

	@Test
	public void wakeScreenShowsTheMainScreenWhichReleasesTheWakeLock()
	{
		// With wake-screen on, the service starts MainActivity and the wake lock stays held until
		// that activity has run.
		prefs.edit().putBoolean(MyApplication.PREFERENCE_KEY_WAKE_SCREEN_PREFERENCE, true).commit();
		useInterval("0:0:5");
		Utilities.setAlarm(app, true);
		alarmGoesOff(5000);
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		Intent shown = shadowOf(app).getNextStartedActivity();

		assertEquals(MainActivity.class.getName(), shown.getComponent().getClassName());
		// 1.5 s later the flag is still set and the lock still held; only the shown activity
		// clears them.
		idle(1500);
		assertTrue(prefs.getBoolean(MyApplication.PREFERENCE_KEY_COMING_FROM_ALARM_EXPIRATION, false));
		assertTrue(lock.isHeld());
		Robolectric.buildActivity(MainActivity.class, shown).setup();
		// Once the activity built from the shown intent has run for 1.6 s, the flag is cleared and
		// the lock released.
		idle(1600);
		assertFalse(prefs.getBoolean(MyApplication.PREFERENCE_KEY_COMING_FROM_ALARM_EXPIRATION, true));
		assertFalse(lock.isHeld());
	}

	@Test
	public void silentNotificationVolumeShowsAToastInsteadOfTheSound()
	{
		// Volume 0 replaces the 5 set in setUp.
		app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0);
		useInterval("0:0:5");
		Utilities.setAlarm(app, true);
		alarmGoesOff(5000);
		idle(20);

		assertEquals(app.getString(R.string.volume_off), ShadowToast.getTextOfLatestToast());
		// Checks every player created, since a started one would mean the sound played despite the
		// muted stream.
		for (MediaPlayer player : players)
		{
			assertFalse(shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED);
		}
	}

	@Test
	public void alwaysOnKeepsTheScreenOn()
	{
		MainActivity activity = launch();
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		prefs.edit().putBoolean(MyApplication.PREFERENCE_KEY_ALWAYS_ON_PREFERENCE, true).commit();
		// The flag appears only after a pause and resume, so the preference is read when the
		// activity resumes.
		controller.pause().resume();
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
	}

	@Test
	public void launchTellsTheBackupServiceThatThePreferencesChanged()
	{
		launch();
		// launch() alone must mark data as changed; the manifest names BackupHelper as agent, and
		// its PREFS_FILE must be the default preferences file, so the settings are what gets
		// backed up.
		assertTrue(shadowOf(new BackupManager(app)).isDataChanged());
		assertEquals(BackupHelper.class.getName(), app.getApplicationInfo().backupAgentName);
		assertEquals(PreferenceManager.getDefaultSharedPreferencesName(app), BackupHelper.PREFS_FILE);
	}

	@Test
	public void purchaseStartsTheTimerOnlyWhenTheItemIsAlreadyOwned()
	{
		MainActivity activity = launch();
		// The result goes to the activity first; the stub helper claims no result, and the
		// listener is then called directly with two responses.
		activity.onActivityResult(MainActivity.REQUEST_CODE, Activity.RESULT_OK, new Intent());
		// Response 3 is IabHelper's billing-unavailable value and must not start the timer; 7,
		// already owned, must start it.
		activity.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(3), null);
		assertFalse(Utilities.isAlarmScheduled(app));
		activity.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(7), null);
		assertTrue(Utilities.isAlarmScheduled(app));
	}

}
