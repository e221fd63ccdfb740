/*
 * Runs when the alarm fires. It marks the expiration in preferences, schedules the next interval
 * through Utilities.setAlarm, broadcasts the alarm event, then vibrates, plays the chosen sound
 * and optionally brings MainActivity to the front. releaseIntent completes the wakeful intent held
 * in mIntentToRelease, either after a 1.5-second delay here or when a "finishFilter" broadcast
 * reaches finishReceiver. The Handlers are created with the service on the main thread, so their
 * delayed runnables run there after onHandleIntent returns.
 */
package com.weltavo.paceme;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class WakefulServiceAlarmGoesOff extends IntentService {
    public static String TAG = "WakefulServiceAlarmGoesOff";
    public static final String BROADCAST_RECEIVER_ALARM_WENT_OFF = "com.weltavo.paceme.alarmwentoff";
    /**
     * Completed by releaseIntent, which catches any exception raised while completing it.
     */
    public static Intent mIntentToRelease;
    Intent bi = new Intent(BROADCAST_RECEIVER_ALARM_WENT_OFF);
    Context mContext;

    private Handler handlerIsComing = new Handler();
    /**
     * Clears the expiration flag that onHandleIntent set. It runs 1.5 seconds later, and only when
     * the main screen is not shown.
     */
    private Runnable runnableIsComing = new Runnable() {
        @Override
        public void run() {
            SharedPreferences myPreference = PreferenceManager.getDefaultSharedPreferences(mContext);
            myPreference.edit().putBoolean("coming_from_alarm_expiration", false).commit();
        }
    };

    private Handler handler = new Handler();
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            releaseIntent();
        }

    };
    /**
     * Any "finishFilter" broadcast received while this is registered completes the wakeful intent.
     */
    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        private String broadcastMessage;
        @Override
        public void onReceive(Context context, Intent intent) {
            releaseIntent();
        }
    };

    public WakefulServiceAlarmGoesOff() {
        super("WakefulServiceAlarmGoesOff");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Registered first, so a finish broadcast that arrives during the steps below is not
        // missed.
        registerReceiver(finishReceiver, new IntentFilter("finishFilter"));

        SharedPreferences myPreference = PreferenceManager.getDefaultSharedPreferences(this);
        // commit() writes synchronously, so the flag is stored before the broadcast and the
        // activity start that follow.
        myPreference.edit().putBoolean("coming_from_alarm_expiration", true).commit();

        Log.d(TAG, "onHandleIntent");
        mContext = this;

        //Automatically re-set the alarm for the next interval.
        Utilities.setAlarm(mContext, false);
        try{
            sendBroadcast(bi);
        }	//quiet all sendBroadcast errors here
        catch (Exception e){}

        //Vibrate the phone.
        if(myPreference.getBoolean("vibrate_preference", false)){
            Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(1500);
        }
        //play the sound.
        if(myPreference.getBoolean("sound_preference", false)){
            // The ringtone preference is stored as a string and parsed into the 1-based sound ID
            // that getStringUriBasedOnSoundID expects.
            int ringtoneValue = Integer.parseInt(myPreference.getString("ringtone_preference", "1"));
            Utilities.playSound(mContext, Uri.parse(Utilities.getStringUriBasedOnSoundID(this, ringtoneValue)));
        }	//Show the main screen
        boolean needToRelease = true;
        if(myPreference.getBoolean("wake_screen_preference", false)){
            needToRelease = false;
            Intent mainActivityIntent = new Intent(this, MainActivity.class);
            mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(mainActivityIntent);
        }
        else{
            //Clear the alarm expiration flag after a short delay
            handlerIsComing.postDelayed(runnableIsComing, 1500);
        }


        //If we did show the activity, let it handle the wakelock.  Otherwise, release the intent here.
        if(needToRelease){
            // releaseIntent runs now and again after 1.5 seconds. The second call's unregister and
            // completion exceptions are caught.
            handler.postDelayed(runnable, 1500);
            releaseIntent();
        }
    }
    /**
     * Each step has its own try, so a failed unregister, for instance when the receiver was
     * already removed, still lets the wakeful intent be completed.
     */
    public void releaseIntent(){
        try{
            unregisterReceiver(finishReceiver);
        }
        catch (Exception e){}
        try{
            AlarmReceiver.completeWakefulIntent(mIntentToRelease);
        }
        catch (Exception e){}
    }
}
