/*
 * Drives the task list screens from end to end under Robolectric. Tasks are created through the
 * natural-language parser into the application's Model. The all-tasks and done-tasks activities
 * are then started, and their rows are clicked or long-pressed as a user would. Assertions read
 * back the activities' tasksList (section header strings mixed with Task objects), the text and
 * background of row views, the Model, and the alarms the AlarmManager shadow holds for each task.
 * The expected texts hold for a clock reading Wednesday 16.12.2026 at 12:00, which is why Friday's
 * meeting falls on 18.12.2026.
 */
package com.ralvavo.remindit.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.ralvavo.nlp.NlPhraseParser;
import com.ralvavo.remindit.AppTest;
import com.ralvavo.remindit.Model;
import com.ralvavo.remindit.R;
import com.ralvavo.remindit.Task;
import com.ralvavo.utils.TimeUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TaskListsTest extends AppTest {
	private Model model;

	@Before
	public void openModel() {
		// Every test works on the application's Model instance and loads its data before any task
		// is added.
		model = Model.instance(RuntimeEnvironment.getApplication());
		model.loadData();
	}

	/**
	 * Builds a task the way the app does from typed text: the parser takes the phrase and the
	 * Model builds the task from it. For example, "в 15 позвонить" yields the title "позвонить"
	 * with a 15:00 reminder.
	 */
	private Task addTask(String phrase) {
		NlPhraseParser parser = new NlPhraseParser(model);
		parser.setPhrase(phrase);
		return model.addTask(parser);
	}

	private static <T extends BaseTasksActivity> T start(Class<T> cls, Intent intent) {
		// setup() takes the activity through create, start, resume and visible, so its list is
		// laid out and row() can find child views.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	private static Intent intent(Class<?> cls) {
		return new Intent(RuntimeEnvironment.getApplication(), cls);
	}

	/* Alarm times set for the task */
	private static List<Long> alarms(Task task) {
		AlarmManager alarmManager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		List<Long> times = new ArrayList<Long>();
		// Keeps the trigger time of each scheduled alarm whose pending intent's data URI ends in
		// this task's id. An empty list means no alarm is pending for the task.
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms())
			if (shadowOf(alarm.operation).getSavedIntent().getData().getLastPathSegment().equals(String.valueOf(task.getId())))
				times.add(alarm.triggerAtTime);
		return times;
	}

	private static View row(BaseTasksActivity activity, Object item) {
		ListView listView = activity.getListView();
		// tasksList counts header strings as well as tasks, and the ListView has child views only
		// for visible rows, so the adapter index is shifted by the first visible position. An item
		// scrolled out of view gives null.
		return listView.getChildAt(activity.tasksList.indexOf(item) - listView.getFirstVisiblePosition());
	}

	static void contextMenu(BaseTasksActivity activity, Task task, int itemId) {
		final View row = row(activity, task);
		// Fakes a long-press menu choice whose target view is the task's row, with position and id
		// left at 0.
		activity.onContextItemSelected(new RoboMenuItem(itemId) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(row, 0, 0);
			}
		});
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void tasksAreListedTickedAndDeleted() {
		Task today = addTask("позвонить маме в 15");
		Task week = addTask("встреча в пятницу в 10");
		Task undated = addTask("купить хлеб");

		Intent manager = intent(TasksManagerActivity.class).putExtra(TasksManagerActivity.INTENT_EXTRA_SELECTED_TASK_ID, week.getId());
		TasksManagerActivity managerActivity = Robolectric.buildActivity(TasksManagerActivity.class, manager).setup().get();
		TabHost tabHost = (TabHost) managerActivity.findViewById(R.id.task_manager_tabhost);
		// Starts the list from the intent held by the manager's "all" tab rather than from a fresh
		// intent, so what the manager put there reaches the list. The highlighted row asserted
		// below relies on this.
		Intent allTab = shadowOf(shadowOf(tabHost).getSpecByTag("all")).getContentAsIntent();
		AllTasksActivity all = start(AllTasksActivity.class, allTab);
		// Sections come in a fixed order, each followed by its tasks: the 15:00 call is under
		// "Сегодня", Friday's meeting under "На неделе" and the dateless task under "Без даты".
		assertEquals(Arrays.asList("Сегодня", today, "На неделе", week, "Без даты", undated), all.tasksList);
		assertEquals("18.12.2026 в 10:00", text(row(all, week), R.id.task_list_item_info_textview));
		assertEquals(all.getResources().getColor(R.color.TasksListSelectedItemColor),
				((android.graphics.drawable.ColorDrawable) row(all, week).getBackground()).getColor());

		// Ticking done must also cancel the task's pending alarm.
		row(all, today).findViewById(R.id.task_list_item_done_checkbox).performClick();
		assertTrue(today.isDone());
		assertTrue(alarms(today).isEmpty());
		// Deleting from the context menu removes the task from the Model and cancels its alarm as
		// well.
		contextMenu(all, week, R.id.menu_delete_task);
		assertNull(model.getTaskById(week.getId()));
		assertTrue(alarms(week).isEmpty());

		// Only the ticked task is listed, and it is filed under today because it was ticked at the
		// clock's 12:00.
		DoneTasksActivity done = start(DoneTasksActivity.class, intent(DoneTasksActivity.class));
		assertEquals(Arrays.asList("Сегодня", today), done.tasksList);
		assertEquals("выполнено сегодня в 12:00", text(row(done, today), R.id.task_list_item_info_textview));
		// Clearing done tasks empties the list and leaves only the undated task, since the week
		// task was already deleted.
		done.onOptionsItemSelected(new RoboMenuItem(R.id.menu_delete_done_tasks));
		assertTrue(done.tasksList.isEmpty());
		assertEquals(Arrays.asList(undated), model.getTasks());
	}

	@Test
	public void theListShowsATaskAddedWhileItWasAway() {
		addTask("купить хлеб");
		ActivityController<AllTasksActivity> controller = Robolectric.buildActivity(AllTasksActivity.class, intent(AllTasksActivity.class)).setup();
		controller.pause();
		Task task = addTask("в 15 позвонить");
		// Resuming after a task was added while paused must refresh the list without recreating
		// the activity.
		controller.resume();
		// A key on the list before its next layout lays it out at once
		controller.get().getListView().onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
		// Runs the work posted to the main thread so the refreshed rows exist before they are
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("позвонить", text(row(controller.get(), task), R.id.task_list_item_textview));
	}

	@Test
	public void sectionsFollowTheReminderOrDoneDate() {
		Task expired = addTask("позвонить");
		// A reminder at 18:00 on the day before the clock's date makes this task overdue.
		// updateTask stores the change.
		expired.setReminderDate(date(2026, 12, 15, 18, 0));
		model.updateTask(expired);
		Task later = addTask("25 декабря в 10 концерт");
		Task week = addTask("в пятницу в 10 встреча");
		Task today = addTask("в 15 позвонить");
		AllTasksActivity all = start(AllTasksActivity.class, intent(AllTasksActivity.class));
		// The order follows the section, not the order of adding: overdue, today, this week,
		// later.
		assertEquals(Arrays.asList("Просроченные", expired, "Сегодня", today, "На неделе", week, "Позже", later), all.tasksList);

		// setDone stamps the done date from the current clock, so moving the clock first records
		// later as done on 1 December and week as done on 14 December.
		TimeUtils.setNowDate(date(2026, 12, 1, 12, 0));
		later.setDone(true);
		TimeUtils.setNowDate(date(2026, 12, 14, 12, 0));
		week.setDone(true);
		TimeUtils.setNowDate(date(2026, 12, 16, 12, 0));
		DoneTasksActivity done = start(DoneTasksActivity.class, intent(DoneTasksActivity.class));
		// Done sections follow the done date, not the reminder. 14 December is two days before 16
		// December, so it falls within the week. 1 December is fifteen days back, past a week,
		// even though later's reminder is still ahead.
		assertEquals(Arrays.asList("На неделе", week, "Больше недели назад", later), done.tasksList);
	}

	@Test
	public void theDoneCheckboxSetsTheAlarmOnlyForAReminderStillAhead() {
		Task ahead = addTask("в 15 позвонить");
		Task passed = addTask("в 15 забрать посылку");
		AllTasksActivity all = start(AllTasksActivity.class, intent(AllTasksActivity.class));
		// Ticking either task in the all-tasks list cancels its 15:00 alarm.
		row(all, ahead).findViewById(R.id.task_list_item_done_checkbox).performClick();
		row(all, passed).findViewById(R.id.task_list_item_done_checkbox).performClick();
		assertTrue(alarms(ahead).isEmpty());
		assertTrue(alarms(passed).isEmpty());

		DoneTasksActivity done = start(DoneTasksActivity.class, intent(DoneTasksActivity.class));
		// Unticking at 12:00 re-arms the 15:00 alarm. Unticking after the clock moves to 16:00
		// sets no alarm, because that reminder has passed.
		row(done, ahead).findViewById(R.id.task_list_item_done_checkbox).performClick();
		TimeUtils.setNowDate(date(2026, 12, 16, 16, 0));
		row(done, passed).findViewById(R.id.task_list_item_done_checkbox).performClick();
		assertEquals(Arrays.asList(date(2026, 12, 16, 15, 0).getTime()), alarms(ahead));
		assertTrue(alarms(passed).isEmpty());
		// The passed task is still unticked even though it got no alarm.
		assertFalse(passed.isDone());
	}
}
