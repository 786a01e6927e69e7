/*
 * Robolectric tests that drive the reminder screen end to end. Each test adds a task from a
 * Russian phrase through the parser and model. fireAlarm then takes the alarm the model scheduled,
 * runs OnTaskAlarmReceiver on it and builds the TaskReminderActivity that the receiver started.
 * The tests check ringing, vibration, speech, postponing, finishing, the volume stream and repeats
 * against the live task and the shadow AlarmManager. openModel runs before each test to load the
 * model and to register the default alarm ringtone with the shadow media player, which only plays
 * sources it has media info for.
 */
package com.ralvavo.remindit.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.ralvavo.nlp.NlPhraseParser;
import com.ralvavo.remindit.AppTest;
import com.ralvavo.remindit.Model;
import com.ralvavo.remindit.OnTaskAlarmReceiver;
import com.ralvavo.remindit.R;
import com.ralvavo.remindit.Settings;
import com.ralvavo.remindit.Task;
import com.ralvavo.utils.TimeUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.Locale;

public class ReminderTest extends AppTest {
	private Context context;
	private Model model;

	@Before
	public void openModel() {
		context = RuntimeEnvironment.getApplication();
		model = Model.instance(context);
		model.loadData();
		// MediaInfo(1000, 0) describes a 1000 ms clip with no preparation delay. The following
		// statement sets the alarm stream volume to 5 before any screen opens.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
	}

	/**
	 * The returned Task is the model's own object, so later assertions on it see the changes the
	 * reminder screen makes.
	 */
	private Task addTask(String phrase) {
		NlPhraseParser parser = new NlPhraseParser(model);
		parser.setPhrase(phrase);
		return model.addTask(parser);
	}

	/**
	 * peekNextScheduledAlarm reads without removing, so repeated fireAlarm calls keep seeing
	 * whatever alarm is still scheduled first.
	 */
	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
	}

	/*
	 * Delivers the task's pending alarm to the receiver that the manifest names for it, as the
	 * system would, and returns the screen it opens
	 */
	private ActivityController<TaskReminderActivity> fireAlarm() {
		// This throws a NullPointerException if no alarm is scheduled, because
		// peekNextScheduledAlarm then returns null.
		Intent alarm = shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent();
		ResolveInfo receiver = context.getPackageManager().queryBroadcastReceivers(alarm, 0).get(0);
		assertEquals(OnTaskAlarmReceiver.class.getName(), receiver.activityInfo.name);
		new OnTaskAlarmReceiver().onReceive(context, alarm);
		// getNextStartedActivity removes the intent it returns, so each fireAlarm consumes exactly
		// the start its own receiver call made; setup then runs the screen through onCreate to
		// onResume.
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return Robolectric.buildActivity(TaskReminderActivity.class, opened).setup();
	}

	/**
	 * Reads the static mediaPlayer field by reflection; get(null) works only because the field is
	 * static. After the task is finished, the field is expected to be null.
	 */
	private static MediaPlayer mediaPlayer() throws Exception {
		Field field = TaskReminderActivity.class.getDeclaredField("mediaPlayer");
		field.setAccessible(true);
		return (MediaPlayer) field.get(null);
	}

	/**
	 * The Done action lets the screen handle the phrase as it would from the keyboard, before the
	 * postpone button is clicked.
	 */
	private static void typePostpone(TaskReminderActivity activity, String phrase) {
		EditText edit = (EditText) activity.findViewById(R.id.reminder_postpone_edittext);
		edit.setText(phrase);
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
	}

	@Test
	public void anAlarmOpensTheReminderWhichRingsAndIsPostponedThenFinished() throws Exception {
		Task task = addTask("напомни позвонить маме в 12:01");
		TaskReminderActivity activity = fireAlarm().get();
		// The shown text is the phrase with its time part 'в 12:01' cut off.
		assertEquals("напомни позвонить маме", ((TextView) activity.findViewById(R.id.reminder_task_text)).getText().toString());
		assertTrue(mediaPlayer().isPlaying());
		assertEquals(DataSource.toDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)), shadowOf(mediaPlayer()).getDataSource());
		assertTrue(shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

		// 'через 10 минут' (in 10 minutes) counts from the current time of 12:00, giving 12:10,
		// not from the 12:01 reminder time.
		typePostpone(activity, "через 10 минут");
		activity.findViewById(R.id.reminder_postpone_button).performClick();
		assertEquals(date(2026, 12, 16, 12, 10), task.getReminderDate());
		// Postponing reschedules the alarm at exactly the new reminder time and closes the screen.
		assertEquals(task.getReminderDate().getTime(), alarms().peekNextScheduledAlarm().triggerAtTime);
		assertTrue(activity.isFinishing());

		// A second fireAlarm delivers the rescheduled alarm to a fresh screen.
		activity = fireAlarm().get();
		activity.findViewById(R.id.reminder_finish_button).performClick();
		// Finishing marks the task done, leaves no alarm scheduled and clears the static player.
		assertTrue(task.isDone());
		assertNull(alarms().peekNextScheduledAlarm());
		assertNull(mediaPlayer());
	}

	@Test
	public void theNativeVoiceSpeaksTheTask() {
		// commit writes synchronously, so the screen built next reads the voice settings.
		Settings.getPrefs(context).edit().putBoolean("settings_voice_reminder", true).putString("settings_tts", Settings.NATIVE_TTS).commit();
		ShadowTextToSpeech.addLanguageAvailability(new Locale("ru"));
		addTask("напомни позвонить маме в 12:01");
		fireAlarm();
		// The shadow engine never calls onInit itself. The looper is idled, SUCCESS is reported by
		// hand, and the looper is idled again so the queued speech runs.
		shadowOf(Looper.getMainLooper()).idle();
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		shadowOf(Looper.getMainLooper()).idle();
		// Only the tail is checked, so any words spoken before the task text are not constrained.
		assertTrue(shadowOf(tts).getLastSpokenText().endsWith("позвонить маме"));
	}

	@Test
	public void aPostponePhraseIsADurationFromNowOrADate() {
		Task task = addTask("напомни позвонить маме в 12:01");
		TaskReminderActivity activity = fireAlarm().get();
		// On Done, 'завтра в 9' (tomorrow at 9) is rewritten as the until_time string followed by
		// the normalised 'завтра в 09:00'.
		typePostpone(activity, "завтра в 9");
		assertEquals(activity.getString(R.string.until_time) + " завтра в 09:00",
				((EditText) activity.findViewById(R.id.reminder_postpone_edittext)).getText().toString());
		activity.findViewById(R.id.reminder_postpone_button).performClick();
		// A date phrase sets the reminder to 9:00 the next day and stores no postponed duration.
		assertEquals(date(2026, 12, 17, 9, 0), task.getReminderDate());
		assertEquals(0, task.getPostponedDuration());

		activity = fireAlarm().get();
		typePostpone(activity, "через 20 минут");
		// Now moves to 9:05 after typing but before the click, so the duration counts from the
		// click: 9:05 plus 20 minutes gives 9:25, and 20 minutes is stored.
		TimeUtils.setNowDate(date(2026, 12, 17, 9, 5));
		activity.findViewById(R.id.reminder_postpone_button).performClick();
		assertEquals(date(2026, 12, 17, 9, 25), task.getReminderDate());
		assertEquals(20 * TimeUtils.MINUTE, task.getPostponedDuration());
	}

	@Test
	public void theStreamFollowsTheRingtoneTypeOfTheReminderKind() {
		// The exact-time task ('в 12:01') plays on the alarm stream. The day-only task ('завтра')
		// follows settings_ringtone_approx_time: '1' gives STREAM_RING and '2' gives
		// STREAM_NOTIFICATION.
		Settings.getPrefs(context).edit().putString("settings_ringtone_approx_time", "1").commit();
		addTask("напомни позвонить маме в 12:01");
		assertEquals(AudioManager.STREAM_ALARM, fireAlarm().get().getVolumeControlStream());
		// Deleting the first task removes its earlier alarm, so the next fireAlarm reaches the
		// second task.
		model.deleteTask(model.getTasks().get(0));
		addTask("позвонить маме завтра");
		assertEquals(AudioManager.STREAM_RING, fireAlarm().get().getVolumeControlStream());
		Settings.getPrefs(context).edit().putString("settings_ringtone_approx_time", "2").commit();
		// Another screen for the same task reads the changed setting when it opens.
		assertEquals(AudioManager.STREAM_NOTIFICATION, fireAlarm().get().getVolumeControlStream());
	}

	@Test
	public void aReminderRepeatsTwiceAtMost() {
		addTask("напомни позвонить маме в 12:01");
		ActivityController<TaskReminderActivity> controller = fireAlarm();
		// Opening the screen schedules a repeat for 12:05.
		assertEquals(date(2026, 12, 16, 12, 5).getTime(), alarms().peekNextScheduledAlarm().triggerAtTime);
		for (int repeat = 1; repeat <= 2; repeat++) {
			// Each repeat moves now to its due time (12:05, then 12:10) and delivers a new intent
			// to the already open activity, as the system would.
			TimeUtils.setNowDate(date(2026, 12, 16, 12, 5 * repeat));
			controller.newIntent(new Intent(context, TaskReminderActivity.class));
		}
		// The first repeat schedules the second; the second schedules none
		assertEquals(date(2026, 12, 16, 12, 10).getTime(), alarms().peekNextScheduledAlarm().triggerAtTime);
		assertFalse(controller.get().isFinishing());
	}
}
