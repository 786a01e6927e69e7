package com.ralvavo.remindit;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

import com.ralvavo.remindit.ui.TaskActivity;

/**
 * Headset button: while settings_media_button is on, a press starts voice task entry.
 */
public class OnMediaButtonReceiver extends BroadcastReceiver {
	public static void updateServiceState(Context context) {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		ComponentName receiver = new ComponentName(context, OnMediaButtonReceiver.class);
		if (Settings.isMediaButton(context))
			audioManager.registerMediaButtonEventReceiver(receiver);
		else
			audioManager.unregisterMediaButtonEventReceiver(receiver);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		if (Settings.isMediaButton(context) && event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
			Intent taskIntent = new Intent(context, TaskActivity.class);
			taskIntent.putExtra(TaskActivity.INTENT_EXTRA_QUICK_TASK_ADDING, true);
			taskIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(taskIntent);
		}
	}
}
