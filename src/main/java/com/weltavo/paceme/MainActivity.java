/*
 * Drives one countdown screen. A button toggles an alarm scheduled through Utilities, and a
 * CountDownTimer rebuilt from the stored expiry time repaints a text clock and an optional
 * circular bar on every tick. Alarm expiry reaches the activity either as a broadcast while it is
 * resumed or as a preference flag read in onResume, and both paths trigger a short background
 * flash. Receivers are registered in onResume and removed in onPause, while keyguard and screen-on
 * handling follow the always-on setting. When no alarm runs and the trial is over, the button
 * opens a purchase flow instead.
 */
package com.weltavo.paceme;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.app.backup.BackupManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ShareActionProvider;
import android.widget.TextView;

import com.devadvance.circularseekbar.CircularSeekBar;
import com.util.IabHelper;
import com.util.IabResult;
import com.util.Purchase;

import java.util.concurrent.TimeUnit;

@SuppressLint("InlinedApi")
public class MainActivity extends Activity
{

	CircularSeekBar	mSeekbar;
	RelativeLayout	mRelativeLayoutMain;
	TextView		mTextViewInstructions;
	TextView		mTextViewTimer;
	Button			mButtonStartStop;
	MainActivity	mMainActivity;
	Context			mContext;
	IabHelper mHelper;
	/**
	 * Read from a boolean resource in onCreate; when it is false, the seek bar is hidden and never
	 * given progress.
	 */
	boolean mShowCircle;
	private AlarmManager	alarmMgr;
	private PendingIntent	alarmIntent;
	private static final String TAG = "MainActivity";
	private ShareActionProvider		mShareActionProvider;
	MainActivity mainActivity;
	/**
	 * Static so other classes can ask whether this screen is visible; it is true from onStart
	 * until onStop.
	 */
	public static boolean isInForeground = false;

	/**
	 * Created on first need and then reused, so disable and reenable act on the same lock.
	 */
	KeyguardManager.KeyguardLock mKeyguardLock;

	/**
	 * Consumes the expiry flag. The flag is cleared with commit before flashing, so one expiry
	 * flashes once, and the countdown is rebuilt in both branches. Returns true only when the flag
	 * was set.
	 */
	public boolean checkIfComingFromAlarmExpirationAndHandleIfSo()
	{
		boolean handled = false;
		SharedPreferences myPreference = PreferenceManager.getDefaultSharedPreferences(this);
		boolean isComingFromExpiredTimer = myPreference.getBoolean(MyApplication.PREFERENCE_KEY_COMING_FROM_ALARM_EXPIRATION, false);
		if (isComingFromExpiredTimer)
		{
			Log.d(TAG, "going to flash");
			//go to flash screen and reset preference
			myPreference.edit().putBoolean(MyApplication.PREFERENCE_KEY_COMING_FROM_ALARM_EXPIRATION, false).commit();
			timerWentOff();
			setCountDownTimer();
			handled = true;
		}
		else
		{
			setCountDownTimer();
		}
		return handled;
	}

	/**
	 * The format is picked from the configured duration, not from the time left, so a 0:1:30
	 * setting shows m:ss even under one minute; for example, 75000 ms gives 1:15.
	 */
	public void updateTextViewTimer(long millisUntilFinished)
	{
		// Adding one second to account for lower precision calculations
		if (Utilities.isAlarmScheduled(this))
		{
			// While running, the extra second turns a tick of 74200 ms into 75200, so the clock
			// shows 1:15 rather than 1:14 at the start of that second.
			millisUntilFinished = millisUntilFinished + 1000;
		}
		long defaultTime = Utilities.getCountDownTime(this);
		// Equality only happens when exactly the full duration is passed in, as reset does, and
		// the bar then shows full progress.
		if (defaultTime == millisUntilFinished)
		{
			if (mShowCircle)
			{
				mSeekbar.setProgress((int) defaultTime);
			}
		}
		else
		{
			if (mShowCircle)
			{
				// The cast binds before the subtraction, and removing the second added above keeps
				// the bar on the raw remaining time.
				mSeekbar.setProgress((int) millisUntilFinished - 1000);
			}
		}

		// Expects an H:M:S string; fewer than three parts or a non-numeric part throws here.
		String[] timeSplit = PreferenceManager.getDefaultSharedPreferences(this).getString("time_preference", MyApplication.defaultTimePreference)
		.split(":");
		int hours = Integer.parseInt(timeSplit[0]);
		int minutes = Integer.parseInt(timeSplit[1]);
		int seconds = Integer.parseInt(timeSplit[2]);

		if (hours > 0)
		{
			// Minutes and seconds are reduced by the whole larger units already shown; for
			// example, 3725000 ms gives 1:02:05.
			mTextViewTimer.setText(String.format(
			"%01d:%02d:%02d",
			TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
			TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)
			- TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS
			.toHours(millisUntilFinished)),
			TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished)
			- TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS
			.toMinutes(millisUntilFinished))));
		}
		else
		{
			if (minutes > 0)
			{
				mTextViewTimer.setText(String
				.format("%01d:%02d",
				TimeUnit.MILLISECONDS
				.toMinutes(millisUntilFinished)
				- TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS
				.toHours(millisUntilFinished)),
				TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished)
				- TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS
				.toMinutes(millisUntilFinished))));
			}
			else
			{

				// Durations of seconds only always show a leading 0; for example, 45000 ms gives
				// 0:45.
				mTextViewTimer.setText(String.format(
				"0:%02d",
				TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished)
				- TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS
				.toMinutes(millisUntilFinished))));
			}
		}

	}

	static final String ITEM_SKU = "unlock_full_version";
	public static final int REQUEST_CODE = 10001;

	/**
	 * Stops the countdown, cancels a scheduled alarm and redraws the full duration. The second
	 * check runs after the cancel, so once the alarm reports unscheduled, the display and timer
	 * are cleared again; setUpButton then refreshes the text and timer.
	 */
	public void reset()
	{
		if (Utilities.isAlarmScheduled(this))
		{
			updateTextViewTimer(Utilities.getCountDownTime(this));
			if (countDownTimer != null)
				countDownTimer.cancel();
			Utilities.cancelAlarm(this);

		}
		if (!Utilities.isAlarmScheduled(this))
		{
			updateTextViewTimer(Utilities.getCountDownTime(this));
			if (countDownTimer != null)
				countDownTimer.cancel();
		}
		setUpButton();
	}

	/**
	 * Leaves the alarm untouched and draws the full duration only when idle, because otherwise the
	 * running timer owns the display.
	 */
	public void updateGuiOnly()
	{
		setUpButton();
		if (!Utilities.isAlarmScheduled(mContext))
		{
			updateTextViewTimer(Utilities.getCountDownTime(mContext));
		}

	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		isInForeground = true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Asks the backup service to schedule a backup pass.
		BackupManager bm = new BackupManager(getApplicationContext());
		bm.dataChanged();
		mHelper = new IabHelper(this);
		mMainActivity = this;
		mContext = this;

		// Lets this screen show over the lock screen, dismiss it and switch the display on, so an
		// expiring alarm that brings the activity forward is seen at once.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
		| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
		| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
		WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
		| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
		| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		setContentView(R.layout.activity_main);
		mSeekbar = findViewById(R.id.circularSeekBar1);
		// The bar only displays progress; dragging is disabled.
		mSeekbar.setEnabled(false);

		mShowCircle = getResources().getBoolean(R.bool.showCircle);
		if (!mShowCircle)
		{
			mSeekbar.setVisibility(View.GONE);
		}

		mSeekbar.setCircleProgressColor(this.getResources().getColor(R.color.progress_bar_color));
		mSeekbar.setPointerColor(this.getResources().getColor(R.color.progress_bar_color));
		mSeekbar.setPointerHaloColor(this.getResources().getColor(android.R.color.transparent));
		mSeekbar.setCircleColor(this.getResources().getColor(R.color.seekbar_track));

		mTextViewInstructions = findViewById(R.id.textInstructions);
		mTextViewTimer = findViewById(R.id.timer);
		mButtonStartStop = findViewById(R.id.buttonStartStop);
		mRelativeLayoutMain = findViewById(R.id.layoutMain);

		mButtonStartStop.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A running alarm is stopped, and an idle one starts unless the trial is over, in
				// which case the purchase flow opens. Calling setUpButton before and after keeps
				// the instruction text in step with the new state.
				setUpButton();
				if (Utilities.isAlarmScheduled(mContext))
				{
					stopHer();
				}
				else if (!Utilities.isAlarmScheduled(mContext) && Utilities.isTrialOver())
				{
					mHelper.launchPurchaseFlow(mMainActivity, ITEM_SKU, REQUEST_CODE,
					mPurchaseFinishedListener, "mypurchasetoken");
				}
				else if (!Utilities.isAlarmScheduled(mContext) && !Utilities.isTrialOver())
				{
					startHerUp();
				}
				setUpButton();
			}
		});

		setUpButton();
		setCountDownTimer();
		updateGuiOnly();

	}

	public void stopHer()
	{
		reset();
	}

	/**
	 * Clears any running alarm and timer first so a restart never leaves two schedules, then
	 * schedules the alarm, disables the keyguard when always-on is set, and starts a timer from
	 * the new stored expiry.
	 */
	public void startHerUp()
	{
		stopHer();
		Utilities.setAlarm(mContext, true);
		if (Utilities.shouldAlwaysStayOn(mContext))
		{
			acquireReleaseLockAndKeyGuard();
		}
		setCountDownTimer();
	}

	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
	{
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase)
		{
			// A failed purchase still starts the alarm when the response code is 7, and any other
			// failure does nothing; a successful purchase of the unlock SKU starts it too.
			if (result.isFailure())
			{
				if (result.getResponse() == 7)
				{
					startHerUp();
				}
				return;
			}
			if (purchase.getSku().equals(ITEM_SKU))
			{
				startHerUp();
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The purchase helper sees the result first, and only results it does not claim reach the
		// default handling.
		if (!mHelper.handleActivityResult(requestCode, resultCode, data))
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onResume()
	{
		// A short dim wake lock with ACQUIRE_CAUSES_WAKEUP turns the screen on while resume work
		// runs; it is released at the end of this method, and a failure there is ignored.
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
		| PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
		wakeLock.acquire();

		super.onResume();
		Utilities.cancelNotification(mContext);
		// The maximum is the configured duration in ms, so the progress values from
		// updateTextViewTimer map straight onto the bar.
		mSeekbar.setMax((int) Utilities.getCountDownTime(this));
		acquireReleaseLockAndKeyGuard();
		// Both receivers exist only while the activity is resumed, because onPause removes them.
		registerReceiver(broadCastReceiverTimerOff, new IntentFilter("com.weltavo.paceme.alarmwentoff"));
		registerReceiver(brNotificationCancelFromNotification, new IntentFilter(CancelReceiver.BROADCAST_RECEIVER_ALARM_CANCEL_INTENT_FILTER));
		updateGuiOnly();
		Log.i(TAG, "onResumeeee");
		Log.i(TAG, "Registered broacast receiver in onResue");
		// Runs after the receivers are registered and the display is refreshed, so an expiry that
		// happened while paused is flashed now.
		checkIfComingFromAlarmExpirationAndHandleIfSo();
		// The keyguard was disabled above without a condition, so it is re-enabled here when
		// always-on is off; keep-screen-on follows the same setting.
		if (!Utilities.shouldAlwaysStayOn(mContext))
		{
			releaseWakeLockAndKeyGuard();
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		else
		{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		try
		{
			wakeLock.release();
		}
		catch (Exception e)
		{
		}

	}

	public void acquireReleaseLockAndKeyGuard()
	{
		Log.d(TAG, "acquireReleaseLockAndKeyGuard");
		try
		{
			// Exceptions from the keyguard service are swallowed, leaving the keyguard as it was.
			if (mKeyguardLock == null)
			{
				KeyguardManager km = ((KeyguardManager) this.getSystemService(Context.KEYGUARD_SERVICE));
				mKeyguardLock = km.newKeyguardLock("MyKeyguardLock");
			}
			mKeyguardLock.disableKeyguard();
		}
		catch (Exception e)
		{
		}
	}

	public void releaseWakeLockAndKeyGuard()
	{
		Log.d(TAG, "releaseWakeLockAndKeyGuard");
		try
		{
			// If no lock has been created yet, this call throws and the exception is discarded, so
			// nothing changes.
			mKeyguardLock.reenableKeyguard();
		}
		catch (Exception e)
		{
		}
	}

	@Override
	public void onPause()
	{
		try
		{
			// Each unregister is guarded on its own, so a missing registration for one receiver
			// does not stop the other from being removed.
			unregisterReceiver(brNotificationCancelFromNotification);
		}
		catch (Exception e)
		{
		}
		try
		{
			unregisterReceiver(broadCastReceiverTimerOff);
		}
		catch (Exception e)
		{
		}
		Log.d(TAG, "onPause");

		// Runs while leaving the foreground; onResume cancels the notification again.
		Utilities.showNotificationIfNeeded(mContext);
		releaseWakeLockAndKeyGuard();
		super.onPause();

	}
	
	@Override
	public void onStop() {
		isInForeground = false;
		super.onStop();
		Log.d(TAG, "onStop");
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// The helper is disposed once and the reference dropped.
		if (mHelper != null)
			mHelper.dispose();
		mHelper = null;
		Utilities.releaseMediaPlayer();
	}

	// Updates the timer display from the countdown broadcast.
	private void updateGUI(Intent intent)
	{
		// A broadcast without extras leaves the display unchanged, and a missing countdown extra
		// shows 0.
		if (intent.getExtras() != null)
		{
			long millisUntilFinished = intent.getLongExtra("countdown", 0);
			updateTextViewTimer(millisUntilFinished);
			Log.i(TAG, "Countdown seconds remaining: " + millisUntilFinished / 1000);
		}
	}

	/**
	 * Registered for the alarm-went-off action in onResume; it redraws from the broadcast and then
	 * checks the expiry flag to decide whether to flash.
	 */
	private BroadcastReceiver broadCastReceiverTimerOff = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Log.d(TAG, "onreceive timer went off");
			updateGUI(intent);
			checkIfComingFromAlarmExpirationAndHandleIfSo();

		}

	};

	public Object expireLock = new Object();

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	private void setShareIntent(Intent shareIntent)
	{
		if (mShareActionProvider != null)
		{
			mShareActionProvider.setShareIntent(shareIntent);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean superResult;

		int id = item.getItemId();

		if (id == R.id.action_settings)
		{
			Intent i = new Intent(MainActivity.this, SettingsActivity.class);
			startActivity(i);
			superResult = true;
		}
		else
		{
			superResult = super.onOptionsItemSelected(item);
		}
		return superResult;
	}

	/**
	 * Resets when the cancel receiver reports the alarm cancelled, keeping this screen in step
	 * with a cancel made outside it.
	 */
	private BroadcastReceiver brNotificationCancelFromNotification = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			reset();
		}
	};
	private Handler	handler	= new Handler();

	/**
	 * Starts a chain of posts on the main-thread handler, 500 ms apart: flash, plain, flash,
	 * plain, about 1.5 s in all.
	 */
	public void timerWentOff()
	{
		mRelativeLayoutMain.setBackgroundColor(getResources().getColor(R.color.flash_color));
		handler.postDelayed(runnableFlashOff, 500);
	}

	private Runnable	runnableFlashOff	= new Runnable()
	{
		public void run()
		{
			mRelativeLayoutMain.setBackgroundColor(getResources().getColor(R.color.background_holo_light));
			handler.postDelayed(runnableFlashOn, 500);

		}
	};

	private Runnable	runnableFlashOn	= new Runnable()
	{
		public void run()
		{
			mRelativeLayoutMain.setBackgroundColor(getResources().getColor(R.color.flash_color));
			handler.postDelayed(runnableFlashDone, 500);

		}
	};

	public static final String INTENT_FILTER_FINISH = "finishFilter";
	private Runnable			runnableFlashDone	= new Runnable()
	{
		public void run()
		{
			mRelativeLayoutMain.setBackgroundColor(getResources().getColor(R.color.background_holo_light));
			// Sent after the last flash step, so listeners hear it only once the flashing ends.
			final Intent bi = new Intent(INTENT_FILTER_FINISH);
			mMainActivity.sendBroadcast(bi);
		}
	};
	CountDownTimer countDownTimer;

	/**
	 * Rebuilds the countdown from the stored expiry, an elapsedRealtime value; for example, a
	 * stored 100000 with the clock at 40000 gives 60000 ms. Any previous timer is cancelled first,
	 * and no new one is made while no alarm is scheduled.
	 */
	public void setCountDownTimer()
	{
		SharedPreferences myPreference = PreferenceManager.getDefaultSharedPreferences(mContext);
		long scheduledExpiration = myPreference.getLong(MyApplication.PREFERENCE_KEY_NEXT_ALARM, 0);
		long millis = scheduledExpiration - SystemClock.elapsedRealtime();
		if (countDownTimer != null)
		{
			countDownTimer.cancel();
		}
		if (Utilities.isAlarmScheduled(mContext))
		{
			// The 1 ms interval asks for ticks as often as the main thread can deliver them, and
			// each tick repaints the text and the bar.
			countDownTimer = new CountDownTimer(millis, 1)
			{
				public void onTick(long millisUntilFinished)
				{
					updateTextViewTimer(millisUntilFinished);
				}

				public void onFinish()
				{
				}
			}.start();
			countDownTimer.start();
		}
	}

	/**
	 * Each call also rebuilds the countdown, so it replaces any running timer.
	 */
	public void setUpButton()
	{
		if (Utilities.isAlarmScheduled(mContext))
		{
			mTextViewInstructions.setText(getResources().getString(R.string.instruction_stop));
		}
		else
		{
			mTextViewInstructions.setText(getResources().getString(R.string.instruction_start));
		}
		setCountDownTimer();
	}

	

}
