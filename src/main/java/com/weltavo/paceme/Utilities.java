/*
 * Reads the countdown stored as an "h:m:s" string under time_preference, schedules it as an
 * elapsed-realtime wakeup alarm, and handles the notification, sound and toast side effects around
 * that alarm. The existence of the alarm's broadcast PendingIntent is what isAlarmScheduled and
 * showNotificationIfNeeded treat as "alarm running", and cancelAlarm removes it. One static
 * MediaPlayer is shared by playSound and releaseMediaPlayer. The default shared preferences hold
 * every flag these methods read or write.
 */
package com.weltavo.paceme;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

/**
 * Static helpers shared by the alarm service and the settings screen. The alarm's PendingIntent is
 * matched by its action string plus MyApplication.ALARM_REQUEST_CODE, so isAlarmScheduled,
 * cancelAlarm and setAlarm must all use the same pair.
 */
public class Utilities {
	public final static String TAG = "Utilities";
	/**
	 * Only one player lives at a time: playSound releases the previous one before it creates a new
	 * one, and releaseMediaPlayer clears it.
	 */
	private static MediaPlayer mMediaPlayer;

	/**
	 * FLAG_NO_CREATE makes getBroadcast return null instead of creating an intent, so this reports
	 * whether a matching PendingIntent exists. After cancelAlarm cancels it, this returns false
	 * until setAlarm creates it again.
	 */
	public static boolean isAlarmScheduled(Context c){
		Intent alarmIntent = new Intent("com.weltavo.paceme.AlarmReceiver.AlarmScheduled");
		PendingIntent sender = PendingIntent.getBroadcast(c, MyApplication.ALARM_REQUEST_CODE, alarmIntent, PendingIntent.FLAG_NO_CREATE);
		if(sender != null){
			return true;
		}
		return false;
	}
	public static void cancelAlarm(Context c){
		AlarmManager alarmMgr = (AlarmManager)c.getSystemService(Context.ALARM_SERVICE);
		Intent alarmIntent = new Intent("com.weltavo.paceme.AlarmReceiver.AlarmScheduled");
		// FLAG_UPDATE_CURRENT creates the PendingIntent if none exists, so the cancel steps below
		// also run when nothing was scheduled.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(c, MyApplication.ALARM_REQUEST_CODE, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		alarmMgr.cancel(pendingIntent);
		// Cancelling the PendingIntent itself, and not only the alarm, is what makes
		// isAlarmScheduled report false afterwards.
		pendingIntent.cancel();	
		// The ongoing notification only applies while an alarm runs, so it is removed together
		// with the alarm.
		cancelNotification(c);
        //in case we're coming from alarm to setAlarm.  Cancel that right here and now.
        SharedPreferences myPreference = PreferenceManager.getDefaultSharedPreferences(c);
        myPreference.edit().putBoolean("coming_from_alarm_expiration", false).commit();
	}
	public static void setAlarm(Context c, boolean firstTime){
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor edit = settings.edit();
        // Parsing expects exactly three colon-separated integers. A missing piece throws
        // ArrayIndexOutOfBoundsException and a non-number throws NumberFormatException, and
        // neither is caught here.
        String time = PreferenceManager.getDefaultSharedPreferences(c).getString("time_preference", "0:1:30");
        String[] pieces = time.split(":");
        int hours = Integer.parseInt(pieces[0]);
        int minutes = Integer.parseInt(pieces[1]);
        int seconds = Integer.parseInt(pieces[2]);
        // Example: the default "0:1:30" gives 0 + 60 + 30 = 90 seconds, so the alarm fires 90000
        // ms from now.
        int totalSeconds = (hours*60*60) + (minutes*60) + seconds;

		//store the time when the alarm will expire.
        edit.putLong("nextAlarm", SystemClock.elapsedRealtime() + (totalSeconds*1000));
        edit.apply();

		AlarmManager alarmMgr = (AlarmManager)c.getSystemService(Context.ALARM_SERVICE);
		Intent alarmIntent = new Intent("com.weltavo.paceme.AlarmReceiver.AlarmScheduled");
		PendingIntent pendingIntent = PendingIntent.getBroadcast(c, MyApplication.ALARM_REQUEST_CODE, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		// From KitKat on, set() may be batched and delivered late, so setWindow with a zero-length
		// window asks for delivery at the given time. ELAPSED_REALTIME_WAKEUP wakes the device if
		// it is asleep.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			alarmMgr.setWindow(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + (totalSeconds * 1000), 0, pendingIntent);
		}
		else {
			alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + (totalSeconds * 1000), pendingIntent);
		}

        Log.d(TAG, "setAlarm");
	}

    /**
     * Uses the same parsing and preconditions as setAlarm but returns milliseconds. Example:
     * "1:0:0" gives 1*1000*60*60 = 3600000 ms. Each product is computed in int before it is added
     * to the long, and the 9-hour picker maximum (32400000 ms) fits in an int.
     */
    public static long getCountDownTime(Context c){
        String time = PreferenceManager.getDefaultSharedPreferences(c).getString("time_preference", "0:1:30");
        String[] pieces = time.split(":");
        int hours = Integer.parseInt(pieces[0]);
        int minutes = Integer.parseInt(pieces[1]);
        int seconds = Integer.parseInt(pieces[2]);

        long countDownTime = (hours*1000*60*60);
        countDownTime += (minutes*1000*60);
        countDownTime += (seconds*1000);

       return countDownTime;
    }


    /**
     * soundID is 1-based, so ID 1 picks the first label in arrayRingtoneLabels. The lowercased
     * label is used as the raw resource name in the returned URI.
     */
    public static String getStringUriBasedOnSoundID(Context c, int soundID){
        String[] soundFileNames = c.getResources().getStringArray(R.array.arrayRingtoneLabels);
		String fileName = soundFileNames[soundID -1].toLowerCase();
        return "android.resource://com.weltavo.paceme/raw/"+fileName;
	}

	/**
	 * Releasing any earlier player first stops a sound that is still playing and keeps the static
	 * field pointing at a single player.
	 */
	public static void playSound(final Context c, Uri alert){
        if( mMediaPlayer != null ){
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mMediaPlayer = new MediaPlayer();

		try{
            //set notification stream, then check if it's zero, if so show a toast instead of playing
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);

            AudioManager am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
            if(am.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0) {
                // The player created above keeps the notification stream. Any failure here is
                // caught below and the sound is silently skipped.
                mMediaPlayer.setDataSource(c, alert);
                // prepare() is synchronous, so start() only runs once the data source is loaded,
                // and the calling thread blocks for that time.
                mMediaPlayer.prepare();
                mMediaPlayer.start();
            }
            else{
                // The toast is posted to the main looper because the alarm service calls this
                // method from its worker thread.
                showToastInUiThread(c, R.string.volume_off, Toast.LENGTH_SHORT);
            }
        }
		catch(Exception e){}
	}

    /**
     * Renders the drawable at its intrinsic size into a new ARGB_8888 bitmap. Drawables with no
     * intrinsic size report -1, and Bitmap.createBitmap throws IllegalArgumentException for that.
     */
    public static Bitmap getBitmap(int drawableRes, final Context c) {

        Drawable drawable = c.getResources().getDrawable(drawableRes);
        Canvas canvas = new Canvas();

        Bitmap bitmap = Bitmap.createBitmap(
                drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);
        // Bounds must be set before draw, or the drawable draws into an empty rectangle.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);

        return bitmap;
    }
    /**
     * Lets any thread show a toast: the Runnable is posted to the main looper, and the string
     * resource is resolved there when it runs.
     */
    public static void showToastInUiThread(final Context ctx, final int stringRes, final int duration){
        Handler mainThread = new Handler(Looper.getMainLooper());
        mainThread.post(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(ctx, ctx.getResources().getString(stringRes), duration).show();
            }
        });
    }
    public static boolean hasUnlockedFullVersion(Context c){
        SharedPreferences myPreference= PreferenceManager.getDefaultSharedPreferences(c);
        boolean unlocked = myPreference.getBoolean("unlocked_full_version_preference", false);
        return unlocked;
    }
    /**
     * commit() writes synchronously, so hasUnlockedFullVersion sees true as soon as this returns.
     */
    public static void setHasUnlockedFullVersionTrue(Context c){
        SharedPreferences myPreference= PreferenceManager.getDefaultSharedPreferences(c);
        myPreference.edit().putBoolean("unlocked_full_version_preference", true).commit();
    }
    /**
     * Returns false on every call, whatever the stored preferences hold.
     */
    public static boolean isTrialOver(){
            return false;
    }
    /**
     * Does nothing unless isAlarmScheduled finds the alarm's PendingIntent. The notification is
     * ongoing and not auto-cancelled, so tapping or swiping does not remove it; only
     * cancelNotification does, and cancelAlarm calls it.
     */
    public static void showNotificationIfNeeded(Context context){
        if(Utilities.isAlarmScheduled(context)){
            //Show notification so user can return
            Intent stopIntent = new Intent("com.weltavo.paceme.CancelReceiver.NeedToCancelAlarm");
            // The Stop action sends a broadcast with the cancel action string. Request code 0 and
            // flags 0 mean a later call gets the same PendingIntent back.
            PendingIntent pStopIntent = PendingIntent.getBroadcast(context, 0, stopIntent, 0);
            // Build notification
            Intent returnIntent = new Intent(context, MainActivity.class);
            // Tapping the notification body opens MainActivity.
            PendingIntent pReturnIntent = PendingIntent.getActivity(context, 0, returnIntent, 0);

            Notification n  = new Notification.Builder(context)
                    .setContentTitle(context.getResources().getString(R.string.app_active))
                    .setContentText(context.getResources().getString(R.string.touch_to_return))
                    .setSmallIcon(R.drawable.notification_icon)
                    .setContentIntent(pReturnIntent)
                    .setAutoCancel(false)
                    .setOngoing(true)
                    .addAction(R.drawable.ic_action_stop, context.getResources().getString(R.string.stop), pStopIntent)
                    .build();

            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // The id must match cancelNotification, or the notification cannot be removed.
            notificationManager.notify(MyApplication.NOTIFICATION_ID, n);
        }
    }
    public static void cancelNotification(Context context){
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(MyApplication.NOTIFICATION_ID);
    }
    /**
     * Returns false when always_on_preference has never been set.
     */
    public static boolean shouldAlwaysStayOn(Context c){
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("always_on_preference", false);
    }
    /**
     * When no player exists, the NullPointerException is caught, so this can be called at any
     * time. playSound creates a fresh player afterwards.
     */
    public static void releaseMediaPlayer(){
        try {
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        catch(Exception e){}
    }

}
