/*
 * Lists the tasks that are not done, ordered by reminder date, for the sectioned list built in the
 * base class.
 */
package com.ralvavo.remindit.ui;

import android.os.Bundle;

import com.ralvavo.remindit.Model;
import com.ralvavo.remindit.R;
import com.ralvavo.remindit.Task;
import com.ralvavo.utils.TimeUtils;

import java.util.Calendar;
import java.util.List;

/**
 * All tasks that are not done.
 */
public class AllTasksActivity extends BaseTasksActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        onCreate(savedInstanceState, R.layout.tasks_list);
    }

    @Override
    protected List<Task> getSortedTasks() {
        List<Task> tasks = Model.instance().getNotDoneTasks();
        // The list must be sorted before it is returned, because the base class adds a header only
        // when the section moves forward.
        Model.sortTasksByReminderDate(tasks);
        return tasks;
    }

    @Override
    protected Calendar getTaskCalendarForSorting(Task task) {
        Calendar cal = TimeUtils.getCalendar();
        if (task.getReminderDate() != null) { // tasks without date should go last in list
            cal.setTime(task.getReminderDate());
        } else {
            // The base class checks for Long.MAX_VALUE to put a task under the without-date header
            // rather than a dated section.
            cal.setTimeInMillis(Long.MAX_VALUE);
        }
        return cal;
    }
}
