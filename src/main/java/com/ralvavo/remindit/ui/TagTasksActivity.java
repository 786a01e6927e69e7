/*
 * Shows the not-done tasks of one tag, sorted by reminder date, under a header with the tag's
 * name. The tag id arrives as an intent extra and feeds both the header and each reload of the
 * list through getSortedTasks. A fling recognised by the gesture detector closes the screen, and
 * the options menu opens the shop, settings or help screens.
 */
package com.ralvavo.remindit.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.ralvavo.remindit.Model;
import com.ralvavo.remindit.R;
import com.ralvavo.remindit.Task;
import com.ralvavo.remindit.shop.ShopActivity;

import java.util.Calendar;
import java.util.List;

public class TagTasksActivity extends BaseTasksActivity
{
	public static final String INTENT_EXTRA_TAG_ID = "tag_id";

	private long tagId;
	private GestureDetector gestureDetector;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The two-argument onCreate of the base class is called instead of super.onCreate so this
		// screen gets its own layout, which must contain the header view used below.
		onCreate(savedInstanceState, R.layout.tag_tasks_list);

		// getExtras() must be non-null, so this activity has to be started with
		// INTENT_EXTRA_TAG_ID set, as TagsManagerActivity.startTagTasks does.
		tagId = getIntent().getExtras().getLong(INTENT_EXTRA_TAG_ID);

		TextView header = (TextView)findViewById(R.id.tasks_list_header);
		header.setVisibility(View.VISIBLE);
		header.setText(Model.instance().getTagById(tagId).getName());

		gestureDetector = new GestureDetector(new FlingGestureDetector(this, true, false));
	}

	@Override
	protected List<Task> getSortedTasks()
	{
		List<Task> tasks = Model.instance().getNotDoneTagTasks(tagId);
		Model.sortTasksByReminderDate(tasks);

		return tasks;
	}

	@Override
	protected Calendar getTaskCalendarForSorting(Task task)
	{
		// Returns null because the list is already ordered by Model.sortTasksByReminderDate in
		// getSortedTasks.
		return null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.tasks_manager, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.menu_shop:
				startActivity(new Intent(this, ShopActivity.class));
				break;
			case R.id.menu_settings:
				startActivity(new Intent(this, SettingsActivity.class));
				break;
			case R.id.menu_help:
				startActivity(new Intent(this, HelpActivity.class));
				break;
			default:
				return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		// Every touch goes through the detector before the views see it; when it reports a
		// gesture, the activity finishes and the event is consumed.
		if (gestureDetector.onTouchEvent(ev))
		{
			finish();
			return true;
		}
		else
			return super.dispatchTouchEvent(ev);
	}

}
