/*
 * Tests the home-screen widget through Robolectric's AppWidgetManager shadow. Before each test a
 * WidgetProvider widget is placed and the model is loaded. Tasks are added through the phrase
 * parser. The tests read and click the widget's views, and run the configure activity to switch
 * themes. The ProviderUpdates shadow makes an update addressed to a provider reach every widget id
 * of that provider.
 */
package com.ralvavo.remindit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralvavo.nlp.NlPhraseParser;
import com.ralvavo.remindit.ui.TaskActivity;
import com.ralvavo.remindit.ui.TasksManagerActivity;
import com.ralvavo.remindit.ui.WidgetConfigureActivity;

import org.junit.Before;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Registers the ProviderUpdates shadow for this class's tests only.
 */
@Config(shadows = WidgetTest.ProviderUpdates.class)
public class WidgetTest extends AppTest {
	/** The home screen's part: an update for the provider reaches each of its widgets */
	@Implements(AppWidgetManager.class)
	public static class ProviderUpdates extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// Forwards to the per-id overload with every id the shadow holds for the provider.
			// With no widget placed, the update reaches nothing.
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}


	private final Context context = RuntimeEnvironment.getApplication();
	private Model model;
	private ShadowAppWidgetManager widgets;
	private int widgetId;

	@Before
	public void placeWidget() {
		model = Model.instance(context);
		model.loadData();
		widgets = shadowOf(AppWidgetManager.getInstance(context));
		// The id of the placed widget. text, clicked and chooseTheme all read their views through
		// it.
		widgetId = widgets.createWidget(WidgetProvider.class, R.layout.widget);
	}

	private void addTask(String phrase) {
		NlPhraseParser parser = new NlPhraseParser(model);
		parser.setPhrase(phrase);
		model.addTask(parser);
	}

	private String text(int id) {
		return ((TextView) widgets.getViewFor(widgetId).findViewById(id)).getText().toString();
	}

	private Intent clicked(int id) {
		widgets.getViewFor(widgetId).findViewById(id).performClick();
		// Returns the next activity the application started, or null if the click started none.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private Activity configure() {
		Intent configure = new Intent(context, WidgetConfigureActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		return Robolectric.buildActivity(WidgetConfigureActivity.class, configure).setup().get();
	}

	/* Chooses the theme on the configure screen and returns the widget as the home screen shows it */
	private View chooseTheme(Activity configure, int theme) {
		((Spinner) configure.findViewById(R.id.widget_theme_spinner)).setSelection(theme);
		// Pressing OK applies the chosen theme. The test later checks that it is stored and that
		// the activity result is set. The returned view is the widget's current one.
		configure.findViewById(R.id.widget_ok).performClick();
		return widgets.getViewFor(widgetId);
	}

	@Test
	public void theWidgetShowsTheNearestReminderAndOpensTheApp() {
		WidgetProvider.update(context, model);
		assertEquals(context.getString(R.string.no_reminders), text(R.id.widget_task_header));
		assertEquals(View.VISIBLE, widgets.getViewFor(widgetId).findViewById(R.id.widget_hint).getVisibility());

		// The pinned day is a Wednesday, so the Friday task is added first but lies later. The
		// next-day task is expected on the widget, so the nearest reminder is chosen by time, not
		// by order of adding.
		addTask("в пятницу в 9 сдать отчёт");
		addTask("напомни позвонить маме завтра в 10");
		WidgetProvider.update(context, model);
		assertEquals(context.getString(R.string.nearest_reminder), text(R.id.widget_task_header));
		assertEquals("напомни позвонить маме", text(R.id.widget_task_text));
		assertEquals("завтра в 10:00", text(R.id.widget_task_info));
		assertEquals(View.GONE, widgets.getViewFor(widgetId).findViewById(R.id.widget_hint).getVisibility());
		List<Long> alarms = new ArrayList<Long>();
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
			alarms.add(alarm.triggerAtTime);
		// An alarm at the coming midnight is expected among the scheduled ones, alongside the
		// reminder alarms.
		assertTrue(alarms.contains(date(2026, 12, 17, 0, 0).getTime()));

		Intent add = clicked(R.id.widget_button);
		assertEquals(TaskActivity.class.getName(), add.getComponent().getClassName());
		assertTrue(add.getBooleanExtra(TaskActivity.INTENT_EXTRA_QUICK_TASK_ADDING, false));
		Intent list = clicked(R.id.widget_task_text);
		assertEquals(TasksManagerActivity.class.getName(), list.getComponent().getClassName());
		assertTrue(list.getBooleanExtra(TasksManagerActivity.INTENT_EXTRA_NEAREST_TASK_SELECTED, false));
	}

	@Test
	public void theConfiguredThemeColoursTheWidget() {
		addTask("напомни позвонить маме завтра в 10");
		Activity activity = configure();
		// Recreating the views on every update makes each theme's look appear from scratch rather
		// than on top of the previous views.
		widgets.setAlwaysRecreateViewsDuringUpdate(true);
		int[] backgrounds = new int[4];
		int[] colours = new int[4];
		for (int theme = 0; theme < 4; theme++) {
			View widget = chooseTheme(activity, theme);
			// Records 1 when a background is drawn and 0 when there is none, so the four themes
			// can be compared as one string.
			backgrounds[theme] = widget.findViewById(R.id.widget_layout).getBackground() == null ? 0 : 1;
			colours[theme] = ((TextView) widget.findViewById(R.id.widget_task_text)).getCurrentTextColor();
		}
		// The last theme chosen in the loop, index 3, is the one expected in the settings.
		assertEquals(WidgetConfigureActivity.THEME_TRANSPARENT_DARK, Settings.getWidgetTheme(context));
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("[1, 1, 0, 0]", Arrays.toString(backgrounds));
		// Only themes 1 and 3 are expected to draw the task text in 0xFFE9E9E9. Themes 0 and 2 use
		// another colour.
		assertEquals("[false, true, false, true]", Arrays.toString(new boolean[] {
				colours[0] == 0xFFE9E9E9, colours[1] == 0xFFE9E9E9, colours[2] == 0xFFE9E9E9, colours[3] == 0xFFE9E9E9 }));
	}

	@Test
	public void aPlacedWidgetTakesBackALightTheme() {
		addTask("напомни позвонить маме завтра в 10");
		Activity activity = configure();
		List<String> looks = new ArrayList<String>();
		// Switching from a dark theme to a light one and back, without forced view recreation,
		// checks that a placed widget follows the last choice.
		for (int theme : new int[] { 1, 0, 3, 2 }) {
			View widget = chooseTheme(activity, theme);
			Drawable background = widget.findViewById(R.id.widget_layout).getBackground();
			// Each entry joins the background's resource id (0 when there is none) with the text
			// colour in hex.
			looks.add((background == null ? 0 : shadowOf(background).getCreatedFromResId()) + " "
					+ Integer.toHexString(((TextView) widget.findViewById(R.id.widget_task_text)).getCurrentTextColor()));
		}
		assertEquals(Arrays.asList(R.drawable.back_widget_dark + " ffe9e9e9", R.drawable.back_widget + " ff212121",
				"0 ffe9e9e9", "0 ff212121"), looks);
	}
}
