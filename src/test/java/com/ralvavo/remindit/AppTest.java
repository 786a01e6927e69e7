/*
 * Abstract base for the Robolectric tests. Before each test it clears static singletons by
 * reflection and pins the clock. After each test it closes any model that was opened and unpins
 * the clock.
 */
package com.ralvavo.remindit;

import com.ralvavo.remindit.ui.SettingsActivity;
import com.ralvavo.utils.TimeUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;

/**
 * Base of the app's tests: a fresh app state each test, with the clock pinned to Wednesday
 * 16.12.2026 12:00.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	@Before
	public void resetApp() throws Exception {
		// Clearing these statics makes every test start as a fresh process would, so state from
		// one test cannot leak into the next.
		setStatic(Model.class, "instance", null);
		setStatic(SettingsActivity.class, "isInitialized", false);
		setStatic(DragonMobile.class, "appContext", null);
		TimeUtils.setNowDate(date(2026, 12, 16, 12, 0));
	}

	@After
	public void closeApp() throws Exception {
		if (Model.instance() != null)
			Model.instance().close();
		TimeUtils.setNowDate(null);
	}

	public static Date date(int year, int month, int day, int hours, int minutes) {
		Calendar cal = Calendar.getInstance();
		cal.clear();
		// Calendar months count from zero, so a month of 12 becomes index 11. clear() first zeroes
		// the seconds and milliseconds, so equal arguments always give equal times.
		cal.set(year, month - 1, day, hours, minutes);
		return cal.getTime();
	}

	private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
