/*
 * Hosts three tabs, all tasks, tags and done tasks, and each tab runs its own child activity inside
 * this activity group. onCreate first loads the shared model, then picks the task to pre-select
 * from the launch extras and passes that id to both task tabs. The options menu opens the shop, settings and
 * help screens, and the calendar sync item is shown only when its conditions hold. Every touch
 * goes through a fling detector, and a recognised fling closes the screen. Pausing refreshes the
 * home-screen widget from the model.
 */
package com.ralvavo.remindit.ui;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.ralvavo.remindit.Model;
import com.ralvavo.remindit.R;
import com.ralvavo.remindit.Settings;
import com.ralvavo.remindit.Task;
import com.ralvavo.remindit.Testing;
import com.ralvavo.remindit.WidgetProvider;
import com.ralvavo.remindit.shop.ShopActivity;
import com.ralvavo.remindit.shop.ShopDatabase;

public class TasksManagerActivity extends ActivityGroup
{
    private static final String TAB_ALL = "all";
    private static final String TAB_TAGS = "tags";
    private static final String TAB_DONE = "done";

    /**
     * Built at the end of onCreate and fed every touch in dispatchTouchEvent, so it must exist
     * before any touch arrives.
     */
    private GestureDetector gestureDetector;

    public static final String INTENT_EXTRA_SELECTED_TASK_ID = "selected_task_id";
    public static final String INTENT_EXTRA_NEAREST_TASK_SELECTED = "nearest_task_selected";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        UIHelpers.setActivityOrientation(this);

        Model model = Model.instance(this);
        // Loaded before any tab starts, so the child activities and the nearest-task lookup below
        // see current data.
        model.loadData();

        Long selectedTaskId = null;
        if (getIntent().getExtras() != null)
        {
            // Bundle.getLong returns 0 when the key is absent, so whenever the intent has any
            // extras the id becomes 0 rather than staying null.
            selectedTaskId = getIntent().getExtras().getLong(INTENT_EXTRA_SELECTED_TASK_ID);

            // When this flag is set, the nearest task replaces the explicit id. If the model has
            // no nearest task, the id from the extras is kept.
            if (getIntent().getExtras().getBoolean(INTENT_EXTRA_NEAREST_TASK_SELECTED))
            {
                Task nearestTask = model.getNearestTask();
                if (nearestTask != null)
                    selectedTaskId = nearestTask.getId();
            }
        }

        setContentView(R.layout.tasks_manager);

        TabHost th = (TabHost) findViewById(R.id.task_manager_tabhost);
        // Tabs whose content is an Intent need the local activity manager passed to setup before
        // addTab is called.
        th.setup(this.getLocalActivityManager());

        Intent allTasksIntent = new Intent(this, AllTasksActivity.class);
        // Both tabs get the same id, and each child activity receives it under this class's key.
        if (selectedTaskId != null)
            allTasksIntent.putExtra(INTENT_EXTRA_SELECTED_TASK_ID, selectedTaskId);
        th.addTab(th.newTabSpec(TAB_ALL).setIndicator(createTabItem(R.string.tab_all_tasks)).setContent(allTasksIntent));

        th.addTab(th.newTabSpec(TAB_TAGS).setIndicator(createTabItem(R.string.tab_tags)).setContent(new Intent(this, TagsManagerActivity.class)));

        Intent doneTasksIntent = new Intent(this, DoneTasksActivity.class);
        if (selectedTaskId != null)
            doneTasksIntent.putExtra(INTENT_EXTRA_SELECTED_TASK_ID, selectedTaskId);
        th.addTab(th.newTabSpec(TAB_DONE).setIndicator(createTabItem(R.string.tab_done_tasks)).setContent(doneTasksIntent));

        gestureDetector = new GestureDetector(new FlingGestureDetector(this, true, false));
    }

    private View createTabItem(int resId)
    {
        LayoutInflater inflater = LayoutInflater.from(this);
        View tabView = inflater.inflate(R.layout.tab_item, null);
        TextView tabItemTextView = (TextView) tabView.findViewById(R.id.tab_item_text);
        tabItemTextView.setText(getString(resId));

        return tabView;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Uses the no-argument accessor and relies on the instance that onCreate already obtained
        // with a context.
        WidgetProvider.update(this, Model.instance());
    }

    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.tasks_manager, menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem = menu.findItem(R.id.menu_sync_google_calendar);
        if (menuItem != null)
        {
            String accountName = Settings.getGoogleCalendarAccountName(this);
            // Visible only when a calendar account name is stored and either the sync product has
            // been bought or the user is a beta tester. Any one of these missing hides the item.
            boolean visible = accountName != null &&
                (ShopDatabase.isProductBought(this, "google_calendar_sync") || Testing.isBetaTester(this));
            menuItem.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean processed = true;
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
            // Items not handled here go to the superclass, and its return value is reported.
            processed = super.onOptionsItemSelected(item);
        }
        return processed;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        boolean processed = false;
        // This runs before the event reaches the tabs' views. A recognised fling finishes the
        // activity and consumes the event, so no child sees it.
        if (gestureDetector.onTouchEvent(ev))
        {
            finish();
            processed = true;
        }
        else
            processed = super.dispatchTouchEvent(ev);

        return processed;
    }
}
