/*
 * Handles a cancel broadcast by cancelling the alarm through Utilities and then sending the
 * AlarmCancelled action, which MainActivity listens for while resumed so it can reset its display.
 * The outgoing intent is built once for each receiver instance.
 */
package com.weltavo.paceme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CancelReceiver extends BroadcastReceiver
{

	public static final String BROADCAST_RECEIVER_ALARM_NEED_TO_CANCEL_INTENT_FILTER = "com.weltavo.paceme.CancelReceiver.NeedToCancelAlarm";
	public static final String BROADCAST_RECEIVER_ALARM_CANCEL_INTENT_FILTER = "com.weltavo.paceme.CancelReceiver.AlarmCancelled";

	Intent bi = new Intent(CancelReceiver.BROADCAST_RECEIVER_ALARM_CANCEL_INTENT_FILTER);
	public static String TAG = "CancelReceiver";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.d(TAG, "onReceive");
		Utilities.cancelAlarm(context);
		context.sendBroadcast(bi);
	}

}
