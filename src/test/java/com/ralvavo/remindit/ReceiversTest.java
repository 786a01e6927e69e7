/*
 * Tests the broadcast receivers the manifest declares. After boot, the alarms of unfinished tasks
 * must be set again and LocationWatchService started. The headset button must open quick task
 * entry only after its setting is switched on. deliver finds the receiver through the package
 * manager and calls onReceive directly, so the manifest's intent filters are part of what is
 * tested.
 */
package com.ralvavo.remindit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.ralvavo.remindit.ui.TaskActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ReceiversTest extends AppTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/* Delivers the broadcast to the receiver that the manifest names for it */
	private void deliver(Intent intent) throws Exception {
		// The first matching receiver is used. If the manifest declares none for the action,
		// get(0) throws and the test fails.
		String receiver = context.getPackageManager().queryBroadcastReceivers(intent, 0).get(0).activityInfo.name;
		((BroadcastReceiver) Class.forName(receiver).newInstance()).onReceive(context, intent);
	}

	/**
	 * Builds an exact-time task directly, without the phrase parser, so the stored reminder date
	 * is exactly the one given.
	 */
	private static Task task(String text, java.util.Date reminder, boolean done) {
		Task task = new Task();
		task.setText(text);
		task.setMainText(text);
		task.setReminderType(Task.ReminderType.EXACT_TIME);
		task.setReminderDate(reminder);
		task.setDone(done);
		return task;
	}

	@Test
	public void bootSetsTheAlarmsOfOpenTasksAgain() throws Exception {
		Database database = new Database(context);
		database.addTask(task("позвонить маме", date(2026, 12, 17, 10, 0), false));
		database.addTask(task("купить хлеб", date(2026, 12, 18, 10, 0), true));
		database.addTask(task("заказать такси", date(2026, 12, 19, 10, 0), false));
		database.close();

		deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));
		List<Long> alarms = new ArrayList<Long>();
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
			alarms.add(alarm.triggerAtTime);
		assertTrue(alarms.containsAll(Arrays.asList(date(2026, 12, 17, 10, 0).getTime(), date(2026, 12, 19, 10, 0).getTime())));
		// Exactly two alarms are expected, so the done task's reminder must not have been
		// scheduled.
		assertEquals(2, alarms.size());
		assertEquals(LocationWatchService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void theHeadsetButtonStartsVoiceEntryWhileTheSettingIsOn() throws Exception {
		Intent press = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
		deliver(press);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		// commit writes the preference synchronously, so it is stored before updateServiceState
		// runs and before the second press.
		Settings.getPrefs(context).edit().putBoolean("settings_media_button", true).commit();
		OnMediaButtonReceiver.updateServiceState(context);
		deliver(press);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(TaskActivity.class.getName(), started.getComponent().getClassName());
		assertTrue(started.getBooleanExtra(TaskActivity.INTENT_EXTRA_QUICK_TASK_ADDING, false));
	}
}
