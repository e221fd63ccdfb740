/*
 * Turns each alarm broadcast into a run of the alarm service, keeping the started intent in one
 * static slot that each later alarm overwrites.
 */
package com.weltavo.paceme;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

/**
 * Receives the alarm's broadcast and starts WakefulServiceAlarmGoesOff while holding a wake lock.
 * The service releases it through mIntentToRelease.
 */
public class AlarmReceiver extends WakefulBroadcastReceiver
{

	public static String TAG = "AlarmReceiver";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.d(TAG, "onReceive");
		Intent service = new Intent(context, WakefulServiceAlarmGoesOff.class);
		// Stores this very object, so the wake-lock id that startWakefulService adds to it is
		// there at release.
		WakefulServiceAlarmGoesOff.mIntentToRelease = service;
		startWakefulService(context, service);
	}

}
