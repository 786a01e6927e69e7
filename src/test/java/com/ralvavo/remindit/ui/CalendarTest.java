/*
 * Tests Google Calendar sync against a local CalendarServer whose root URL is passed through the
 * calendar.rootUrl system property. signIn starts the server, runs AsyncTask work inline, adds an
 * account with a matching auth token and marks the sync product as bought, so each test starts
 * able to sync. stopServer then stops the server and clears the property. The tests drive the real
 * settings, task editor and task list screens, let the main looper drain with settle, and then
 * inspect the server's events or the dialogs shown.
 */
package com.ralvavo.remindit.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.api.client.util.DateTime;
import com.ralvavo.calendarserver.CalendarServer;
import com.ralvavo.remindit.AppTest;
import com.ralvavo.remindit.Model;
import com.ralvavo.remindit.R;
import com.ralvavo.remindit.Settings;
import com.ralvavo.remindit.Task;
import com.ralvavo.remindit.shop.ShopDatabase;
import com.ralvavo.utils.TimeUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Date;

public class CalendarTest extends AppTest {
	private static final Account ACCOUNT = new Account("user@gmail.com", "com.google");
	/**
	 * The auth token type under which the account's token is stored. The same value is used again
	 * when the token is replaced.
	 */
	private static final String TOKEN_TYPE = "oauth2:https://www.googleapis.com/auth/calendar";

	private final Context context = RuntimeEnvironment.getApplication();
	private CalendarServer server;
	private Model model;

	@Before
	public void signIn() throws Exception {
		// The server and the account receive the same token, so calls from the app carry the token
		// the server expects.
		server = new CalendarServer("token1");
		System.setProperty("calendar.rootUrl", server.getRootUrl());
		// Running AsyncTask work on the calling thread keeps the background steps of sign-in and
		// sync inside the test's own flow.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		shadowOf(AccountManager.get(context)).addAccount(ACCOUNT);
		AccountManager.get(context).setAuthToken(ACCOUNT, TOKEN_TYPE, "token1");
		// The purchase is made here, by the test alone
		ShopDatabase.setProductBought(context, ShopDatabase.GOOGLE_CALENDAR_SYNC, true);
		model = Model.instance(context);
		model.loadData();
	}

	@After
	public void stopServer() {
		server.stop();
		System.clearProperty("calendar.rootUrl");
	}

	/**
	 * Idles the main looper a fixed five times, because one pass can post more work, such as a
	 * callback that then shows a dialog.
	 */
	private static void settle() {
		for (int i = 0; i < 5; i++)
			shadowOf(Looper.getMainLooper()).idle();
	}

	private Task save(Intent intent, String phrase) {
		TaskActivity activity = Robolectric.buildActivity(TaskActivity.class, intent).setup().get();
		CheckBox calendar = (CheckBox) activity.findViewById(R.id.checkbox_task_calendar);
		// The calendar checkbox must be visible and checked by default once an account and the
		// purchase are in place.
		assertTrue(calendar.getVisibility() == View.VISIBLE && calendar.isChecked());
		((EditText) activity.findViewById(R.id.TaskEditText)).setText(phrase);
		activity.findViewById(R.id.TaskConfirmButton).performClick();
		settle();
		// The saved task is taken as the first in the model's list, so these tests depend on the
		// newest task coming first.
		return model.getTasks().get(0);
	}

	private static long time(JSONObject event, String field) throws Exception {
		return DateTime.parseRfc3339(event.getJSONObject(field).getString("dateTime")).getValue();
	}

	private static String sync(AllTasksActivity activity) {
		// Resetting first ensures that the dialog read afterwards is the one this sync showed, not
		// one left over.
		ShadowAlertDialog.reset();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_sync_google_calendar));
		settle();
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void eventsFollowTheTasksOfTheChosenAccount() throws Exception {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		Preference account = settings.findPreference("settings_google_calendar_account");
		account.getOnPreferenceClickListener().onPreferenceClick(account);
		settle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		settle();
		assertEquals(ACCOUNT.name, Settings.getGoogleCalendarAccountName(context));
		Dialog progress = ShadowDialog.getLatestDialog();
		// The progress dialog must exist and already be dismissed, which shows that sign-in ran to
		// its end within settle.
		assertTrue(progress instanceof ProgressDialog && !progress.isShowing());

		Task task = save(new Intent(context, TaskActivity.class), "напомни позвонить маме завтра в 10");
		JSONObject event = server.getEvent(task.getSyncId());
		assertEquals("напомни позвонить маме", event.getString("summary"));
		assertEquals(date(2026, 12, 17, 10, 0).getTime(), time(event, "start"));
		// A 10:00 reminder gives an event from 10:00 to 11:00, so the end is expected one hour
		// after the start.
		assertEquals(date(2026, 12, 17, 11, 0).getTime(), time(event, "end"));

		save(new Intent(context, TaskActivity.class).putExtra(TaskActivity.INTENT_EXTRA_TASK_ID, task.getId()), "напомни позвонить маме завтра в 12");
		event = server.getEvent(task.getSyncId());
		// Editing is expected to update the same event, found by the task's sync id, setting its
		// sequence to 1 and moving both times by two hours.
		assertEquals(1, event.getInt("sequence"));
		assertEquals(date(2026, 12, 17, 12, 0).getTime(), time(event, "start"));
		assertEquals(date(2026, 12, 17, 13, 0).getTime(), time(event, "end"));

		save(new Intent(context, TaskActivity.class), "купить хлеб");
		// A task without a reminder time gets no event, so its sync id stays null.
		assertNull(model.getTasks().get(0).getSyncId());

		AllTasksActivity list = Robolectric.buildActivity(AllTasksActivity.class).setup().get();
		TaskListsTest.contextMenu(list, task, R.id.menu_delete_task);
		settle();
		// Deleting from the list is expected to leave the event on the server with status
		// cancelled and to remove the task from the model.
		assertEquals("cancelled", server.getEvent(task.getSyncId()).getString("status"));
		assertNull(model.getTaskById(task.getId()));
	}

	@Test
	public void syncTakesEditsAndDeletionsSinceAnHourBeforeTheFirstTask() throws Exception {
		Settings.setGoogleCalendarAccountName(context, ACCOUNT.name);
		Task edited = save(new Intent(context, TaskActivity.class), "напомни позвонить маме завтра в 10");
		Task deleted = save(new Intent(context, TaskActivity.class), "напомни купить хлеб завтра в 18");
		Task kept = save(new Intent(context, TaskActivity.class), "напомни забрать посылку завтра в 19");
		Date newStart = date(2026, 12, 17, 15, 0);
		server.editEvent(edited.getSyncId(), new JSONObject().put("summary", "позвонить папе")
				.put("start", new JSONObject().put("dateTime", new DateTime(newStart).toStringRfc3339())));
		server.deleteEvent(deleted.getSyncId());

		AllTasksActivity list = Robolectric.buildActivity(AllTasksActivity.class).setup().get();
		assertEquals("Изменено задач: 1. Удалено задач: 1. ", sync(list));
		assertEquals("позвонить папе", edited.getMainText());
		assertEquals(newStart, edited.getReminderDate());
		assertNull(model.getTaskById(deleted.getId()));
		assertEquals("напомни забрать посылку", kept.getMainText());
		// The first sync asks for changes since one hour before the first task. The tasks were
		// made at the pinned noon, so this is 11:00 that day.
		assertEquals(date(2026, 12, 16, 11, 0).getTime(), DateTime.parseRfc3339(server.getLastUpdatedMin()).getValue());
	}

	@Test
	public void aLaterSyncLooksBackThreeWeeksAtMostAndLogsInAgainAfterA401() throws Exception {
		Settings.setGoogleCalendarAccountName(context, ACCOUNT.name);
		save(new Intent(context, TaskActivity.class), "напомни позвонить маме завтра в 10");
		AllTasksActivity list = Robolectric.buildActivity(AllTasksActivity.class).setup().get();
		sync(list);

		// The clock moves about seven weeks ahead and the token changes on both sides, so the sync
		// must obtain the new token and still succeed.
		TimeUtils.setNowDate(date(2027, 2, 1, 12, 0));
		server.setToken("token2");
		AccountManager.get(context).setAuthToken(ACCOUNT, TOKEN_TYPE, "token2");
		assertEquals("Изменено задач: 0. Удалено задач: 0. ", sync(list));
		// The look-back is capped at three weeks: 21 days before the new noon, not the time of the
		// earlier sync.
		assertEquals(date(2027, 1, 11, 12, 0).getTime(), DateTime.parseRfc3339(server.getLastUpdatedMin()).getValue());
	}

	@Test
	public void aFailedLoginKeepsTheAccountAndOffClearsIt() {
		Settings.setGoogleCalendarAccountName(context, ACCOUNT.name);
		shadowOf(AccountManager.get(context)).addAccount(new Account("other@gmail.com", "com.google"));
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		Preference account = settings.findPreference("settings_google_calendar_account");
		account.getOnPreferenceClickListener().onPreferenceClick(account);
		settle();
		// Item 2 is the second account, which has no auth token, so the choice fails with the
		// error dialog and the earlier account name is kept.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		settle();
		assertEquals(settings.getString(R.string.choosing_google_account_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(ACCOUNT.name, Settings.getGoogleCalendarAccountName(context));

		account.getOnPreferenceClickListener().onPreferenceClick(account);
		settle();
		// Item 0 switches sync off and clears the stored account name.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertNull(Settings.getGoogleCalendarAccountName(context));
	}

	@Test
	public void theSyncItemShowsWithAnAccountAndThePurchase() {
		TasksManagerActivity manager = Robolectric.buildActivity(TasksManagerActivity.class).setup().get();
		RoboMenu menu = new RoboMenu(context);
		manager.getMenuInflater().inflate(R.menu.tasks_manager, menu);
		// onPrepareOptionsMenu is called again after each change, so the item's visibility
		// reflects the current account and purchase.
		manager.onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.menu_sync_google_calendar).isVisible());
		Settings.setGoogleCalendarAccountName(context, ACCOUNT.name);
		manager.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.menu_sync_google_calendar).isVisible());
		// Unmarking the purchase hides the item even with an account set, so both conditions are
		// needed.
		ShopDatabase.setProductBought(context, ShopDatabase.GOOGLE_CALENDAR_SYNC, false);
		manager.onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.menu_sync_google_calendar).isVisible());
	}
}
