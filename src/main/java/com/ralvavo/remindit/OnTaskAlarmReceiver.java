/*
 * Turns a fired task alarm into a reminder screen, choosing the repeat path when the intent
 * carries the repeat flag.
 */
package com.ralvavo.remindit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ralvavo.remindit.ui.TaskReminderActivity;

public class OnTaskAlarmReceiver extends BroadcastReceiver 
{
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		// The id is the data URI's last segment, so a URI ending in /42 gives 42; a non-numeric
		// segment makes parseLong throw.
		long taskId = Long.parseLong(intent.getData().getLastPathSegment());
		Log.i(getClass().getName(), "onReceive, task id " + taskId);
		// Extras may be absent; only the repeat flag marks a repeated reminder
		if (intent.getExtras() != null &&
			intent.getExtras().getBoolean(Model.EXTRA_REPEAT))
			TaskReminderActivity.repeat(context, taskId);
		else
		{
			TaskReminderActivity.start(context, taskId);
		}
	}
}
