/*
 * Draws the home-screen widget from the model's nearest task and keeps it current. The system
 * calls onUpdate with the ids to refresh, and the app calls update after tasks change. Both ask
 * the model for the nearest task and build the views through getWidgetViews, which chooses the
 * texts, theme colours and click targets. When a task exists, update also sets an alarm that
 * broadcasts the widget-update action, and AppWidgetProvider routes that broadcast back into
 * onUpdate.
 */
package com.ralvavo.remindit;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.ralvavo.remindit.ui.TaskActivity;
import com.ralvavo.remindit.ui.TasksManagerActivity;
import com.ralvavo.remindit.ui.WidgetConfigureActivity;
import com.ralvavo.utils.TimeUtils;

import java.util.Calendar;

public class WidgetProvider extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		// The nearest task is looked up once and drawn on every instance, but a new RemoteViews is
		// still built for each id.
		Model model = Model.instance(context);
		Task task = model.getNearestTask();

		for (int i = 0; i < appWidgetIds.length; i++) {
			RemoteViews views = getWidgetViews(context, task);
			appWidgetManager.updateAppWidget(appWidgetIds[i], views);
		}
	}

	/**
	 * Builds the whole widget for one task, or the empty state when task is null; callers push the
	 * result as it is. With no task, the null texts clear whatever an earlier update left in the
	 * text and info lines.
	 */
	private static RemoteViews getWidgetViews(Context context, Task task) {
		String taskHeader, taskText, taskInfo;
		if (task != null) {
			taskHeader = context.getString(R.string.nearest_reminder);
			taskText = task.getMainText();
			taskInfo = TimeUtils.getHumanReadableDateTimeForPresent(task
					.getReminderDate(), false);
		} else {
			taskHeader = context.getString(R.string.no_reminders);
			taskText = null;
			taskInfo = null;
		}

		Intent newTaskIntent = new Intent(context, TaskActivity.class);
		newTaskIntent.putExtra(TaskActivity.INTENT_EXTRA_QUICK_TASK_ADDING, true);
		// Both pending intents use request code 0 but target different activities, so the system
		// keeps them apart; FLAG_UPDATE_CURRENT refreshes the stored extras.
		PendingIntent newTaskPendingIntent = PendingIntent.getActivity(context,
				0, newTaskIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Intent nearestTaskIntent = new Intent(context, TasksManagerActivity.class);
		nearestTaskIntent.putExtra(TasksManagerActivity.INTENT_EXTRA_NEAREST_TASK_SELECTED, true);
		PendingIntent nearestTaskIntentPendingIntent = PendingIntent.getActivity(context, 0,
				nearestTaskIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.widget);

		int widgetTheme = Settings.getWidgetTheme(context);
		// Transparent themes pass resource 0, which removes the background; any theme value not
		// matched here falls back to the light drawable.
		if (widgetTheme == WidgetConfigureActivity.THEME_TRANSPARENT_LIGHT
				|| widgetTheme == WidgetConfigureActivity.THEME_TRANSPARENT_DARK) {
			views.setInt(R.id.widget_layout, "setBackgroundResource", 0);
		} else if (widgetTheme == WidgetConfigureActivity.THEME_DARK) {
			views.setInt(R.id.widget_layout, "setBackgroundResource",
					R.drawable.back_widget_dark);
		} else {
			views.setInt(R.id.widget_layout, "setBackgroundResource", R.drawable.back_widget);
		}

		// Text colour follows darkness, not transparency, so THEME_DARK and THEME_TRANSPARENT_DARK
		// share the grey text and the dark hint and separator.
		if (widgetTheme == WidgetConfigureActivity.THEME_DARK
				|| widgetTheme == WidgetConfigureActivity.THEME_TRANSPARENT_DARK) {
			views.setTextColor(R.id.widget_task_header, 0xFFE9E9E9);
			views.setTextColor(R.id.widget_task_text, 0xFFE9E9E9);
			views.setTextColor(R.id.widget_task_info, 0xFFE9E9E9);
			views.setInt(R.id.widget_hint, "setBackgroundResource",
					R.drawable.widget_textarrow_dark);
			views.setInt(R.id.widget_separator, "setBackgroundResource",
					R.drawable.table_line_dark);
		} else {
			// The layout's own look (styles WidgetTask*), set again over a dark theme's
			views.setTextColor(R.id.widget_task_header, 0xFF424242);
			views.setTextColor(R.id.widget_task_text, 0xFF212121);
			views.setTextColor(R.id.widget_task_info, 0xFF1565C0);
			views.setInt(R.id.widget_hint, "setBackgroundResource", R.drawable.widget_textarrow);
			views.setInt(R.id.widget_separator, "setBackgroundResource", R.drawable.table_line);
		}

		views.setTextViewText(R.id.widget_task_header, taskHeader);
		views.setTextViewText(R.id.widget_task_text, taskText);
		views.setTextViewText(R.id.widget_task_info, taskInfo);

		views.setOnClickPendingIntent(R.id.widget_button,
				newTaskPendingIntent);
		views.setOnClickPendingIntent(R.id.widget_task_header, nearestTaskIntentPendingIntent);

		// With a task, its text and info lines open it too and the hint arrow is hidden; without
		// one, the hint is shown and becomes the click target.
		if (task != null) {
			views.setOnClickPendingIntent(R.id.widget_task_text,
					nearestTaskIntentPendingIntent);
			views.setOnClickPendingIntent(R.id.widget_task_info,
					nearestTaskIntentPendingIntent);
			views.setViewVisibility(R.id.widget_hint, View.GONE);
		} else {
			views.setViewVisibility(R.id.widget_hint, View.VISIBLE);
			views.setOnClickPendingIntent(R.id.widget_hint, 
					nearestTaskIntentPendingIntent);
		}

		return views;
	}

	/**
	 * Refreshes every instance at once by addressing the provider's ComponentName instead of
	 * single ids, and re-arms the refresh alarm only while a task exists.
	 */
	public static void update(Context context, Model model) {

		Task task = model.getNearestTask();

		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(context);
		RemoteViews views = getWidgetViews(context, task);

		ComponentName thisWidget = new ComponentName(context,
				WidgetProvider.class);
		appWidgetManager.updateAppWidget(thisWidget, views);

		if (task != null) {

			// Schedule a widget refresh at the start of the next day
			Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			intent.setClass(context, WidgetProvider.class);
			// The broadcast carries the ids known now, which lets AppWidgetProvider dispatch it to
			// onUpdate.
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
					appWidgetManager.getAppWidgetIds(thisWidget));
			// Request code 0 with FLAG_UPDATE_CURRENT gives an equal PendingIntent on every call,
			// and AlarmManager.set replaces an alarm already set for it, so only one refresh stays
			// pending.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
					intent, PendingIntent.FLAG_UPDATE_CURRENT);

			Calendar cal = TimeUtils.getCalendarWithZeroTime();
			cal.add(Calendar.DATE, 1);
			AlarmManager alarmManager = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			// RTC fires by wall-clock time without waking the device; if the device is asleep, the
			// refresh runs when it next wakes.
			alarmManager.set(AlarmManager.RTC, cal.getTimeInMillis(),
					pendingIntent);
		}
	}

}
