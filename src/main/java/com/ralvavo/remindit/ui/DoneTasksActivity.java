/*
 * Lists the tasks marked done, most recent completion first, with sections by completion date from
 * the base class. It also adds an options item that deletes every done task.
 */
package com.ralvavo.remindit.ui;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.ralvavo.remindit.Model;
import com.ralvavo.remindit.R;
import com.ralvavo.remindit.Task;
import com.ralvavo.utils.TimeUtils;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * All tasks that are marked as done.
 */
public class DoneTasksActivity extends BaseTasksActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        onCreate(savedInstanceState, R.layout.tasks_list);
    }

    @Override
    protected List<Task> getSortedTasks() {
        List<Task> tasks = Model.instance().getDoneTasks();
        sortTasksByDoneDate(tasks);
        return tasks;
    }
    
    /**
     * Sorts by descending done time; a task with no done date counts as Long.MAX_VALUE and so
     * comes first. Example: done times 2,000 and 1,000 give timeDiff -1,000, so the 2,000 task
     * goes first.
     */
    private void sortTasksByDoneDate(List<Task> tasks) {
    	Collections.sort(tasks, new Comparator<Task>() {
			@Override
			public int compare(Task task1, Task task2) {
				long time1;
				if (task1.getDoneDate() != null) {
					time1 = task1.getDoneDate().getTime(); 
				} else {
					time1 = Long.MAX_VALUE;  
				}

				long time2;
				if (task2.getDoneDate() != null) {
					time2 = task2.getDoneDate().getTime(); 
				} else {
					time2 = Long.MAX_VALUE;
				}
				
				long timeDiff = time2 - time1;
				return timeDiff < 0 ? -1 : timeDiff > 0 ? 1 : 0;
			}
		});
    }

    @Override
    protected Calendar getTaskCalendarForSorting(Task task) {
        Calendar cal = TimeUtils.getCalendar();
        // The done date drives sectioning, so the week header here means completed within the last
        // seven days.
        cal.setTime(task.getDoneDate());
        
		return cal;
    }
    
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem deleteDoneTasks = menu.findItem(R.id.menu_delete_done_tasks);
		deleteDoneTasks.setVisible(true);
		// tasksList includes headers, so the item is enabled whenever anything is shown.
		deleteDoneTasks.setEnabled(tasksList.size() > 0);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_delete_done_tasks:
			Model.instance().deleteDoneTasks();
			// Clearing the adapter also empties the shared tasksList, so the screen goes blank
			// without a rebuild.
			getListViewAdapter().clear();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
