/*
 * Robolectric tests of the task entry screen TaskActivity. Typed, spoken and edited phrases are
 * parsed live into the info line. Confirming saves the task, or updates it when editing, schedules
 * its alarm and, for a new task, opens the task list with that task's id. type sets the phrase,
 * info reads the parsed summary, save confirms and returns the task by the id the list intent
 * carries, and pickDate and pickTime drive the dialogs and idle the main looper so their callbacks
 * run. Expected dates assume a current time of 12:00 unless a test moves it with
 * TimeUtils.setNowDate.
 */
package com.ralvavo.remindit.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ralvavo.nlp.NlPhraseParser;
import com.ralvavo.nlp.Tag;
import com.ralvavo.remindit.AppTest;
import com.ralvavo.remindit.Model;
import com.ralvavo.remindit.R;
import com.ralvavo.remindit.Settings;
import com.ralvavo.remindit.Task;
import com.ralvavo.utils.TimeUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

public class TaskActivityTest extends AppTest {
	private static TaskActivity start(Intent intent) {
		return Robolectric.buildActivity(TaskActivity.class, intent).setup().get();
	}

	/**
	 * setText alone triggers the live parse; no editor action is needed.
	 */
	private static void type(Activity activity, String phrase) {
		((EditText) activity.findViewById(R.id.TaskEditText)).setText(phrase);
	}

	private static String info(Activity activity) {
		return ((TextView) activity.findViewById(R.id.textview_task_time)).getText().toString();
	}

	/* Saves the new task and returns it as the list receives it */
	private static Task save(Activity activity) {
		activity.findViewById(R.id.TaskConfirmButton).performClick();
		// getLongExtra returns 0 when the extra is missing, and the lookup then finds no task.
		long id = shadowOf(activity).getNextStartedActivity().getLongExtra(TasksManagerActivity.INTENT_EXTRA_SELECTED_TASK_ID, 0);
		return Model.instance().getTaskById(id);
	}

	private static void pickDate(Activity activity, int month, int day) {
		activity.findViewById(R.id.task_date).performClick();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Months are passed 1-based and converted to the dialog's 0-based month; the year is
		// fixed.
		dialog.updateDate(2027, month - 1, day);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void pickTime(Activity activity, int hours, int minutes) {
		activity.findViewById(R.id.task_time).performClick();
		TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateTime(hours, minutes);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * getNextScheduledAlarm removes the alarm it returns from the shadow's list.
	 */
	private static ShadowAlarmManager.ScheduledAlarm nextAlarm() {
		Context context = RuntimeEnvironment.getApplication();
		return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
	}

	@Test
	public void typedPhraseIsParsedAndSavedWithItsAlarm() {
		TaskActivity activity = start(new Intent(RuntimeEnvironment.getApplication(), TaskActivity.class));
		// Confirm is disabled while the phrase is empty.
		assertFalse(activity.findViewById(R.id.TaskConfirmButton).isEnabled());

		type(activity, "напомни позвонить маме завтра в 10");
		String info = ((TextView) activity.findViewById(R.id.textview_task_time)).getText().toString();
		// 'завтра в 10' is summarised as 'Напомню завтра 10:00' as soon as it is typed.
		assertEquals("Напомню завтра 10:00", info);
		activity.findViewById(R.id.TaskConfirmButton).performClick();

		Task task = Model.instance().getTasks().get(0);
		// The main text drops the time part but keeps the trigger word 'напомни'.
		assertEquals("напомни позвонить маме", task.getMainText());
		assertEquals(date(2026, 12, 17, 10, 0), task.getReminderDate());
		assertEquals(task.getReminderDate().getTime(), nextAlarm().triggerAtTime);
		Intent list = shadowOf(activity).getNextStartedActivity();
		assertEquals(TasksManagerActivity.class.getName(), list.getComponent().getClassName());
		assertEquals(task.getId(), list.getLongExtra(TasksManagerActivity.INTENT_EXTRA_SELECTED_TASK_ID, 0));
		// The entry field is emptied after saving, ready for the next task.
		assertEquals("", ((EditText) activity.findViewById(R.id.TaskEditText)).getText().toString());
	}

	@Test
	public void quickAddSavesWhatTheRecognizerHeard() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TaskActivity.class);
		intent.putExtra(TaskActivity.INTENT_EXTRA_QUICK_TASK_ADDING, true);
		TaskActivity activity = start(intent);

		// Quick adding starts Russian speech recognition as soon as the screen opens, with no tap.
		Intent recognizer = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognizer.getAction());
		assertEquals("ru", recognizer.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
		Intent result = new Intent();
		// Only the first result is used. 'через 15 минут' from 12:00 gives 12:15, and the rest of
		// the phrase becomes the text; the task is saved without pressing confirm.
		result.putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
				new ArrayList<String>(Arrays.asList("через 15 минут проверить духовку", "через 50 минут")));
		shadowOf(activity).receiveResult(recognizer, Activity.RESULT_OK, result);

		Task task = Model.instance().getTasks().get(0);
		assertEquals("проверить духовку", task.getMainText());
		assertEquals(date(2026, 12, 16, 12, 15), task.getReminderDate());
	}

	@Test
	public void editedTaskKeepsItsIdAndTakesTheNewPhrase() {
		Model model = Model.instance(RuntimeEnvironment.getApplication());
		NlPhraseParser parser = new NlPhraseParser(model);
		parser.setPhrase("купить хлеб завтра в 9");
		Task task = model.addTask(parser);

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TaskActivity.class);
		intent.putExtra(TaskActivity.INTENT_EXTRA_TASK_ID, task.getId());
		TaskActivity activity = start(intent);
		// Editing shows the edit header and the stored phrase as typed.
		assertEquals(activity.getString(R.string.task_edit_header), ((TextView) activity.findViewById(R.id.task_header)).getText());
		assertEquals("купить хлеб завтра в 9", ((EditText) activity.findViewById(R.id.TaskEditText)).getText().toString());

		// Deleting the time strips 'в 9' and hides the button. It stays hidden for the duration
		// phrase 'через 2 часа'.
		activity.findViewById(R.id.button_delete_task_time).performClick();
		assertEquals("купить хлеб завтра", ((EditText) activity.findViewById(R.id.TaskEditText)).getText().toString());
		assertEquals(View.GONE, activity.findViewById(R.id.button_delete_task_time).getVisibility());
		type(activity, "купить хлеб через 2 часа");
		assertEquals(View.GONE, activity.findViewById(R.id.button_delete_task_time).getVisibility());
		type(activity, "купить молоко в пятницу в 18");
		activity.findViewById(R.id.TaskConfirmButton).performClick();

		// The edit replaces the task in place: there is still one task, with the same id. 'в
		// пятницу в 18' resolves to 18:00 two days after the current day.
		assertEquals(1, model.getTasks().size());
		Task edited = model.getTaskById(task.getId());
		assertEquals("купить молоко", edited.getMainText());
		assertEquals(date(2026, 12, 18, 18, 0), edited.getReminderDate());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void theNuanceEngineFillsThePhraseOrReportsTheLostConnection() {
		// Selects the alternate recognition engine.
		Settings.getPrefs(RuntimeEnvironment.getApplication()).edit()
				.putString("settings_speech_recognition", Settings.NUANCE_SPEECH_RECOGNITION).commit();
		TaskActivity activity = start(new Intent(RuntimeEnvironment.getApplication(), TaskActivity.class));
		activity.findViewById(R.id.TaskVoiceInputButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// With no phrase supplied, the first press fails with connection_error; trim ignores
		// surrounding whitespace in the message.
		assertEquals(activity.getString(R.string.connection_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().trim());

		// The system property gives the engine the phrase it reports as heard. finally clears it
		// even if the click throws, so it cannot leak into later tests.
		System.setProperty("speechkit.said", "купить хлеб завтра");
		try {
			activity.findViewById(R.id.TaskVoiceInputButton).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			System.clearProperty("speechkit.said");
		}
		assertEquals("купить хлеб завтра", ((EditText) activity.findViewById(R.id.TaskEditText)).getText().toString());
	}

	@Test
	public void pickedDateAndTimeAreSavedAsPicked() {
		// Now is 14:25, which decides whether a picked time lands today or the next day.
		TimeUtils.setNowDate(date(2026, 12, 16, 14, 25));
		Settings.getPrefs(RuntimeEnvironment.getApplication()).edit().putBoolean("settings_manual_time_input", true).commit();
		TaskActivity activity = start(new Intent(RuntimeEnvironment.getApplication(), TaskActivity.class));

		type(activity, "забрать куртку из химчистки в 19:45");
		// A picked date keeps the typed time of 19:45.
		pickDate(activity, 4, 2);
		assertEquals("Напомню 02 апреля 2027 19:45", info(activity));
		assertEquals(date(2027, 4, 2, 19, 45), save(activity).getReminderDate());
		// With no time typed, the picked date gets 13:00.
		type(activity, "забрать куртку из химчистки");
		pickDate(activity, 4, 2);
		assertEquals(date(2027, 4, 2, 13, 0), save(activity).getReminderDate());

		// The picked 8:05 is already past at 14:25, so it goes to the next day, while 19:45 is
		// still ahead and stays today.
		type(activity, "забрать куртку");
		pickTime(activity, 8, 5);
		assertEquals(date(2026, 12, 17, 8, 5), save(activity).getReminderDate());
		type(activity, "забрать куртку");
		pickTime(activity, 19, 45);
		assertEquals(date(2026, 12, 16, 19, 45), save(activity).getReminderDate());
		// The picked 8:05 replaces the typed 10:00, and the task lands the next day at 8:05.
		type(activity, "забрать куртку завтра в 10");
		pickTime(activity, 8, 5);
		assertEquals(date(2026, 12, 17, 8, 5), save(activity).getReminderDate());
	}

	@Test
	public void aPlaceReminderIsPromisedOnlyWhereItIsSet() {
		// This tag has a name, keywords and a radius but no coordinates.
		Tag shop = new Tag();
		shop.setName("Магазин");
		shop.setKeywordsStr("магазин*");
		shop.setRadius(200);
		Model.instance(RuntimeEnvironment.getApplication()).addTag(shop);
		TaskActivity activity = start(new Intent(RuntimeEnvironment.getApplication(), TaskActivity.class));

		type(activity, "купить хлеб в магазине");
		// Without 'напомни' the task is only tagged: the info line names the tag and the saved
		// type is NONE.
		assertEquals(activity.getString(R.string.task_tag_caption) + " Магазин", info(activity));
		assertEquals(Task.ReminderType.NONE, save(activity).getReminderType());

		// With 'напомни' the info line starts with the location reminder caption and the saved
		// type is LOCATION.
		type(activity, "напомни купить молоко в магазине");
		assertTrue(info(activity).startsWith(activity.getString(R.string.task_loc_reminder_caption)));
		assertEquals(Task.ReminderType.LOCATION, save(activity).getReminderType());
	}
}
