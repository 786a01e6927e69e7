/*
 * A runner rather than an assertion test. It launches the app's launcher activity under
 * Robolectric, types the phrase system property into the task field, presses confirm and reports
 * what follows. It prints the next scheduled alarm and opens the activity that the first screen
 * started, if any. When that screen holds a TabHost, it also opens the current tab's activity. For
 * each shown screen it prints the visible texts and draws the view at 480 by 800 into a numbered
 * PNG under target.
 */
package com.ralvavo.remindit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.FileOutputStream;

/**
 * The start (README): does the host's part under Robolectric. Launches the launcher activity,
 * types the phrase of -Dphrase, presses save, and for each screen prints its texts and writes
 * target/screen-N.png. Left out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	/**
	 * Number of screens shown so far. It numbers both the printed headings and the PNG file names,
	 * starting at 1.
	 */
	private int screens;

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The activity class is read from the launch intent, so the run follows whichever activity
		// the manifest marks as the launcher.
		Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		((EditText) activity.findViewById(R.id.TaskEditText)).setText(System.getProperty("phrase", ""));
		show(activity);
		activity.findViewById(R.id.TaskConfirmButton).performClick();

		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		System.out.println("alarm: " + (alarm != null ? new java.util.Date(alarm.triggerAtTime) : "none"));
		Intent next = shadowOf(activity).getNextStartedActivity();
		if (next != null) {
			Activity opened = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			show(opened);
			// An ActivityGroup's tab content is started by the host too
			TabHost tabs = findTabHost(opened.getWindow().getDecorView());
			if (tabs != null) {
				// Only the current tab's content intent is started, so other tabs are neither
				// shown nor captured.
				Intent tab = shadowOf(shadowOf(tabs).getCurrentTabSpec()).getContentAsIntent();
				show(Robolectric.buildActivity(Class.forName(tab.getComponent().getClassName()).asSubclass(Activity.class), tab).setup().get());
			}
		}
	}

	/**
	 * Depth-first search that returns the first TabHost in child order, or null when the tree
	 * holds none.
	 */
	private static TabHost findTabHost(View view) {
		if (view instanceof TabHost)
			return (TabHost) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TabHost found = findTabHost(((ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	private void show(Activity activity) throws Exception {
		screens++;
		System.out.println("== screen " + screens + ": " + activity.getClass().getSimpleName());
		View root = activity.getWindow().getDecorView();
		printTexts(root);
		// Measuring and laying out at exactly the bitmap's size makes the drawing fill it edge to
		// edge.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// FileOutputStream throws if the target directory does not exist.
		try (FileOutputStream out = new FileOutputStream("target/screen-" + screens + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static void printTexts(View view) {
		// A view that is not visible skips its whole subtree, so texts inside hidden containers
		// are not printed.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
