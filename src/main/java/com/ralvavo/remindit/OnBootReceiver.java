package com.ralvavo.remindit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public class OnBootReceiver extends BroadcastReceiver
{	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		// Alarms do not survive a reboot, so every task that is not done gets its alarm set again
		// here.
		Model model = new Model(context);
		
		// Set all alarms
		List<Task> tasks = model.getNotDoneTasks();
		// An empty list sets no alarms.
		for (Task task : tasks)
			model.setAlarm(task);
		
		// Enable location watch, if needed 
		LocationWatchService.start(context);
		
		// Enable media button, if needed
		OnMediaButtonReceiver.updateServiceState(context);
	}
}
