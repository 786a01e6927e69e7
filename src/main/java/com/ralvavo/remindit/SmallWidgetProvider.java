/*
 * Home-screen widget with one button that opens TaskActivity in quick-add mode. onUpdate gives
 * every widget id the same views, built by getWidgetViews.
 */
package com.ralvavo.remindit;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.ralvavo.remindit.ui.TaskActivity;

public class SmallWidgetProvider extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		for (int i = 0; i < appWidgetIds.length; i++) {
			RemoteViews views = getWidgetViews(context);
			appWidgetManager.updateAppWidget(appWidgetIds[i], views);
		}
	}

	static private RemoteViews getWidgetViews(Context context) {
		Intent newTaskIntent = new Intent(context, TaskActivity.class);
		newTaskIntent.putExtra(TaskActivity.INTENT_EXTRA_QUICK_TASK_ADDING, true);
		// Request code 0 with FLAG_UPDATE_CURRENT means all widgets share one PendingIntent, and
		// each build refreshes its extras.
		PendingIntent newTaskPendingIntent = PendingIntent.getActivity(context, 0, newTaskIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.small_widget);
		views.setOnClickPendingIntent(R.id.widget_button, newTaskPendingIntent);

		return views;
	}
}
