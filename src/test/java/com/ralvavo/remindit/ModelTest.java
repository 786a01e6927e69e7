/*
 * Tests Model against the Robolectric application. Tasks are added or updated by parsing a phrase
 * with NlPhraseParser, and tags are added as built Tag objects. The checks cover the reminder
 * type, which tags a task carries, the postpone duration and the scheduled alarm. openModel gives
 * each test a model that is opened and loaded after the base class has reset the singleton and
 * pinned the clock.
 */
package com.ralvavo.remindit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.ralvavo.nlp.NlPhraseParser;
import com.ralvavo.nlp.Tag;
import com.ralvavo.utils.TimeUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ModelTest extends AppTest {
	private Model model;

	@Before
	public void openModel() {
		model = Model.instance(RuntimeEnvironment.getApplication());
		model.loadData();
	}

	private Tag addTag(String name, String keywords, int radius) {
		Tag tag = new Tag();
		tag.setName(name);
		tag.setKeywordsStr(keywords);
		tag.setRadius(radius);
		model.addTag(tag);
		return tag;
	}

	/**
	 * Each task comes from a parser built over the model, not from raw text, so tags added earlier
	 * can match the phrase.
	 */
	private Task addTask(String phrase) {
		NlPhraseParser parser = new NlPhraseParser(model);
		parser.setPhrase(phrase);
		return model.addTask(parser);
	}

	@Test
	public void aPlacedTagMakesALocationReminder() {
		Tag shop = addTag("Магазин", "магазин*", 200);
		Task task = addTask("напомни купить хлеб в магазине");
		assertEquals(Task.ReminderType.LOCATION, task.getReminderType());
		assertTrue(task.containsTag(shop.getId()));

		addTag("Работа", "работ*", 0);
		// A tag with radius 0 gives no location reminder. The expected type then depends on the
		// rest of the phrase, down to NONE for the bare keyword alone.
		assertEquals(Task.ReminderType.EXACT_TIME, addTask("напомни на работе позвонить").getReminderType());
		assertEquals(Task.ReminderType.APPROX_TIME, addTask("на работе завтра").getReminderType());
		assertEquals(Task.ReminderType.NONE, addTask("работа").getReminderType());
	}

	@Test
	public void aTagFollowsTheTasksWhoseTextNamesIt() {
		Task bread = addTask("купить хлеб");
		Task pharmacy = addTask("зайти в аптеку");
		// The tag is added after both tasks, so existing tasks are expected to be matched against
		// its keywords when it is added.
		Tag tag = addTag("Покупки", "хлеб", 0);
		assertTrue(bread.containsTag(tag.getId()));
		assertFalse(pharmacy.containsTag(tag.getId()));

		tag.setKeywordsStr("аптек*");
		model.updateTag(tag);
		assertFalse(bread.containsTag(tag.getId()));
		assertTrue(pharmacy.containsTag(tag.getId()));
		// Reading the task back through a fresh Database shows that the retagging was stored, not
		// only applied to the objects in memory.
		assertTrue(new Database(RuntimeEnvironment.getApplication()).getTaskById(pharmacy.getId()).containsTag(tag.getId()));
	}

	@Test
	public void theDefaultPostponeGrowsWithTheTaskAge() {
		Task task = addTask("напомни позвонить маме в 15");
		// The task was created at the pinned noon. Its expected default grows with age: 15 seconds
		// at once, 5 minutes at 30 minutes old, 15 minutes at eight hours, and 30 minutes at two
		// days.
		assertEquals(15 * TimeUtils.SECOND, model.getPostponedReminderDuration(task));
		TimeUtils.setNowDate(date(2026, 12, 16, 12, 30));
		assertEquals(5 * TimeUtils.MINUTE, model.getPostponedReminderDuration(task));
		TimeUtils.setNowDate(date(2026, 12, 16, 20, 0));
		assertEquals(15 * TimeUtils.MINUTE, model.getPostponedReminderDuration(task));
		TimeUtils.setNowDate(date(2026, 12, 18, 12, 0));
		assertEquals(30 * TimeUtils.MINUTE, model.getPostponedReminderDuration(task));
		assertEquals(30 * TimeUtils.MINUTE, model.getPostponedReminderDuration(addTask("позвонить маме завтра")));
		// A postpone duration set on the task is expected to take precedence over the age-based
		// default.
		task.setPostponedDuration(20 * TimeUtils.MINUTE);
		assertEquals(20 * TimeUtils.MINUTE, model.getPostponedReminderDuration(task));
	}

	@Test
	public void aTaskEditedToHaveNoReminderLosesItsAlarm() {
		Task task = addTask("купить кефир сегодня в 19");
		AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		assertEquals(date(2026, 12, 16, 19, 0).getTime(), shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);

		NlPhraseParser parser = new NlPhraseParser(model);
		parser.setPhrase("купить кефир");
		model.updateTask(task, parser);
		assertEquals(Task.ReminderType.NONE, task.getReminderType());
		// A null result means the earlier alarm was cancelled, not merely left in place.
		assertNull(shadowOf(alarms).peekNextScheduledAlarm());
	}
}
