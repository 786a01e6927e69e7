/*
 * Robolectric tests of place tags. They cover creating a tag through the tag manager, tag editor
 * and map screens, showing its task count and its tasks, and deleting it. They also cover the
 * location watch service, which opens a task's reminder when a simulated network fix enters a
 * tag's area. Screens are chained by hand: startFor checks that a captured intent targets the
 * expected class before building that activity, and results are passed back with receiveResult,
 * because Robolectric does not route them between activities. openedReminder idles the main looper
 * and reads task_id from the next started activity, returning 0 when none started.
 */
package com.ralvavo.remindit.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.ralvavo.nlp.NlPhraseParser;
import com.ralvavo.nlp.Tag;
import com.ralvavo.remindit.AppTest;
import com.ralvavo.remindit.LocationWatchService;
import com.ralvavo.remindit.Model;
import com.ralvavo.remindit.R;
import com.ralvavo.remindit.Task;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLocationManager;

public class TagsTest extends AppTest {
	private Model model;

	@Before
	public void openModel() {
		model = Model.instance(RuntimeEnvironment.getApplication());
		model.loadData();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static <T extends Activity> T startFor(Class<T> cls, Intent intent) {
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/**
	 * A down and an up at the same point and time form one tap; the final 0 is the meta state.
	 */
	private static void tap(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void aTagIsMadePlacedCountedListedAndDeleted() {
		TagsManagerActivity manager = Robolectric.buildActivity(TagsManagerActivity.class).setup().get();
		GridView grid = (GridView) manager.findViewById(R.id.tags_manager_list);
		// Before any tag exists the grid already holds one tile, and clicking it starts the tag
		// editor for a result.
		assertEquals(1, grid.getCount());
		grid.getChildAt(0).performClick();

		Intent newTag = shadowOf(manager).getNextStartedActivityForResult().intent;
		TagActivity tagActivity = startFor(TagActivity.class, newTag);
		EditText name = (EditText) tagActivity.findViewById(R.id.tag_name);
		name.setText("Магазин");
		// With only a name, confirm stays disabled. The editor action derives the keywords
		// 'Магазин*' from the name.
		assertFalse(tagActivity.findViewById(R.id.tag_confirm_button).isEnabled());
		name.onEditorAction(EditorInfo.IME_NULL);
		assertEquals("Магазин*", text(tagActivity.getWindow().getDecorView(), R.id.tag_keywords));

		tagActivity.findViewById(R.id.tag_location_button).performClick();
		Intent map = shadowOf(tagActivity).getNextStartedActivityForResult().intent;
		assertEquals("Магазин", map.getStringExtra(TagMapActivity.INTENT_EXTRA_NAME));
		TagMapActivity mapActivity = startFor(TagMapActivity.class, map);
		View mapView = mapActivity.findViewById(R.id.tag_mapview);
		// Tapping the map's centre sets the place. The map's result is then handed to the editor
		// by hand, which is what lets confirm save the tag.
		tap(mapView, mapView.getWidth() / 2, mapView.getHeight() / 2);
		shadowOf(tagActivity).receiveResult(map, shadowOf(mapActivity).getResultCode(), shadowOf(mapActivity).getResultIntent());
		tagActivity.findViewById(R.id.tag_confirm_button).performClick();

		Tag tag = model.getTags().get(0);
		// No radius was picked on screen, yet the tag has radius 200.
		assertEquals(200, tag.getRadius());
		NlPhraseParser parser = new NlPhraseParser(model);
		// 'магазине' matches the prefix pattern 'магазин*', so the new task gets the tag.
		parser.setPhrase("купить хлеб в магазине");
		Task task = model.addTask(parser);
		// The editor's result is delivered and onResume is called so the manager reloads its
		// tiles. getView builds a fresh tile from current data.
		shadowOf(manager).receiveResult(newTag, Activity.RESULT_OK, null);
		manager.onResume();
		View tile = grid.getAdapter().getView(0, null, grid);
		assertEquals("Магазин", text(tile, R.id.tag_item_name_text));
		// '1 задача' is the singular count form for one task.
		assertEquals("1 задача", text(tile, R.id.tag_item_info1_text));
		assertEquals(manager.getString(R.string.tag_location_set), text(tile, R.id.tag_item_info2_text));

		grid.getAdapter().getView(0, null, grid).performClick();
		TagTasksActivity tagTasks = startFor(TagTasksActivity.class, shadowOf(manager).getNextStartedActivity());
		assertEquals("Магазин", text(tagTasks.getWindow().getDecorView(), R.id.tasks_list_header));
		assertTrue(tagTasks.tasksList.contains(task));

		final View row = grid.getChildAt(0);
		// The context menu item gets a hand-made AdapterContextMenuInfo for position 0, as a long
		// press would supply. Deleting the tag also strips it from the task.
		manager.onContextItemSelected(new RoboMenuItem(R.id.menu_delete_tag) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(row, 0, 0);
			}
		});
		assertTrue(model.getTags().isEmpty());
		assertTrue(task.getTags().isEmpty());
	}

	private static Location fix(double lat, double lng) {
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	private Tag placedShop() {
		Tag shop = new Tag();
		shop.setName("Магазин");
		shop.setKeywordsStr("магазин*");
		shop.setLatitude(55.75);
		shop.setLongitude(37.61);
		shop.setRadius(200);
		model.addTag(shop);
		return shop;
	}

	/**
	 * The service needs an enabled network provider before it starts; simulated fixes are
	 * delivered through this shadow.
	 */
	private ShadowLocationManager networkOn() {
		Context context = RuntimeEnvironment.getApplication();
		ShadowLocationManager shadow = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
		shadow.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		return shadow;
	}

	private static long openedReminder() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return opened == null ? 0 : opened.getLongExtra("task_id", 0);
	}

	@Test
	public void enteringATaggedPlaceOpensTheReminder() {
		Tag shop = placedShop();
		ShadowLocationManager location = networkOn();
		TaskActivity taskActivity = Robolectric.buildActivity(TaskActivity.class).setup().get();
		((EditText) taskActivity.findViewById(R.id.TaskEditText)).setText("напомни купить хлеб в магазине");
		// Saving tags the task, makes it a LOCATION reminder and starts LocationWatchService.
		// Robolectric does not run started services, so the service is built from the captured
		// intent and startCommand is called directly.
		taskActivity.findViewById(R.id.TaskConfirmButton).performClick();

		Task task = model.getTasks().get(0);
		assertTrue(task.containsTag(shop.getId()));
		assertEquals(Task.ReminderType.LOCATION, task.getReminderType());
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(LocationWatchService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(LocationWatchService.class, service).create().startCommand(0, 1);
		// This fix is 0.0005° north and east of the centre, roughly 60 m away, well inside radius
		// 200.
		location.simulateLocation(fix(55.7505, 37.6105));
		assertEquals(task.getId(), openedReminder());
	}

	@Test
	public void theReminderOpensOnEnteringNotWhileStaying() {
		Tag shop = placedShop();
		NlPhraseParser parser = new NlPhraseParser(model);
		parser.setPhrase("напомни в магазине купить хлеб");
		// Both tasks carry the tag and both are LOCATION reminders, but only the first is ever
		// opened on entry.
		Task now = model.addTask(parser);
		parser.setPhrase("в магазине завтра в 10 забрать заказ");
		Task tomorrow = model.addTask(parser);
		assertEquals(Task.ReminderType.LOCATION, tomorrow.getReminderType());
		ShadowLocationManager location = networkOn();
		Robolectric.buildService(LocationWatchService.class).create().startCommand(0, 1);

		location.simulateLocation(fix(55.7505, 37.6105));
		assertEquals(now.getId(), openedReminder());
		// The second read finds no further start, so one entry opens the reminder once.
		assertEquals(0, openedReminder());
		// This fix is still inside the area, about 130 m from the centre, and opens nothing while
		// the phone stays there.
		location.simulateLocation(fix(55.751, 37.611));
		assertEquals(0, openedReminder());
		// About 1.7 km away; this counts as leaving, since the next entry opens the reminder
		// again.
		location.simulateLocation(fix(55.76, 37.63));
		assertEquals(0, openedReminder());
		location.simulateLocation(fix(55.7505, 37.6105));
		assertEquals(now.getId(), openedReminder());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		// Confirms the entry fix lies inside the tag's area.
		assertTrue(shop.isPointInside(55.7505, 37.6105));
	}

	@Test
	public void theLocationTestMessageShowsItsText() {
		// The static start launches the message screen, which shows the given text and vibrates on
		// opening.
		TestLocationActivity.start(RuntimeEnvironment.getApplication(), "Вход в Магазин");
		TestLocationActivity activity = startFor(TestLocationActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertEquals("Вход в Магазин", text(activity.getWindow().getDecorView(), R.id.test_location_textview));
		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		assertTrue(shadowOf(vibrator).isVibrating());
	}
}
