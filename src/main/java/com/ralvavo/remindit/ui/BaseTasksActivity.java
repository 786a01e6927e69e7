/*
 * Shows a sectioned task list whose contents come from subclasses. updateTaskLists asks
 * getSortedTasks for the ordered tasks and getTaskCalendarForSorting for each task's date, then
 * interleaves String headers with Task items in the shared tasksList that TasksAdapter renders.
 * The list is rebuilt in onCreate, on every onResume and after a calendar sync. Row clicks and the
 * context menu open TaskActivity or delete a task, and the options menu pulls Google Calendar
 * events to update or delete tasks that carry a sync id. The GoogleCalendar client is created on
 * first use, and its pending calls are cancelled in onPause.
 */
package com.ralvavo.remindit.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.Events;
import com.ralvavo.nlp.Tag;
import com.ralvavo.remindit.GoogleCalendar;
import com.ralvavo.remindit.Model;
import com.ralvavo.remindit.R;
import com.ralvavo.remindit.Settings;
import com.ralvavo.remindit.Task;
import com.ralvavo.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Base tasks list activity. 
 */
public abstract class BaseTasksActivity extends Activity {

	/**
	 * Id of the task to highlight, read from the launching intent; TasksAdapter compares each
	 * row's task id against it.
	 */
	protected long selectedTaskId;
    /**
     * Mixed list of String section headers and Task items in display order; the ArrayAdapter is
     * built on this same list, so removing or clearing through the adapter changes it too.
     */
    protected List<Object> tasksList = new ArrayList<Object>();
    
    public final static String INTENT_EXTRA_SELECTED_TASK_ID = "selected_task_id";
    
    private GoogleCalendar googleCalendar; 
    
    protected void onCreate(Bundle savedInstanceState, int layoutId) {
        super.onCreate(savedInstanceState);

        UIHelpers.setActivityOrientation(this);
        setContentView(layoutId);

        ListView listView = getListView();
        // The adapter must be attached before updateTaskLists runs, because updateTaskLists ends
        // by notifying this adapter.
        listView.setAdapter(new TasksAdapter(this, R.layout.task_list_item, tasksList));
        registerForContextMenu(listView);

        updateTaskLists();
        
        // select the task passed in the intent
        if (getIntent().getExtras() != null) {
        	selectedTaskId = getIntent().getExtras().getLong(INTENT_EXTRA_SELECTED_TASK_ID);
        	// indexOf runs over the list that includes headers, so the result is the task's
        	// adapter position; a task that is not in this list gives -1.
        	int index = tasksList.indexOf(Model.instance().getTaskById(selectedTaskId));
        	listView.setSelection(index);
        }
    }    
  
    protected ListView getListView() {
    	return (ListView) findViewById(R.id.tasks_list_listview);
    }
    
    protected TasksAdapter getListViewAdapter() {
        return (TasksAdapter) getListView().getAdapter();
    }
    
	/**
	 * Rebuilds tasksList from scratch. The section counter starts at -1, meaning no header yet,
	 * and is passed through each call so a header is added only when the next task moves into a
	 * later section.
	 */
	private void updateTaskLists() {
        tasksList.clear();
        List<Task> tasks = getSortedTasks();
        // we need it in order to update header only if section has changed
        int tasksSection = -1;
        
        // A single "now" is taken for the whole pass, so every task is classified against the same
        // instant.
        Calendar nowCal = TimeUtils.getCalendar();

        for (Task task : tasks) {
        	tasksSection = addTaskInListWithSections(task, tasksList, tasksSection, nowCal);
        }
        
        getListViewAdapter().notifyDataSetChanged();
    }

    /**
     * Appends any section header the task needs, then the task, and returns the updated section: 0
     * expired, 1 today, 2 within a week, 3 more than a week, 4 without date. Sections only move
     * forward, which relies on the tasks being sorted by the same date. Example: the previous task
     * was in section 1 and this undone task is due in three days, not today; timeDiff is
     * 259,200,000 ms, under 604,800,000, so the week header is added and 2 is returned.
     */
    private int addTaskInListWithSections(Task task, List<Object> tasksList, int section, Calendar nowCal) {
		Calendar cal = getTaskCalendarForSorting(task);
		
		// A null calendar, or a section that has already reached 4, adds the task with no header.
		if (cal != null && section < 4) {
			// add section headers
			boolean today = cal.get(Calendar.YEAR) == nowCal.get(Calendar.YEAR) &&
                          cal.get(Calendar.MONTH) == nowCal.get(Calendar.MONTH) &&
                          cal.get(Calendar.DAY_OF_MONTH) == nowCal.get(Calendar.DAY_OF_MONTH);
				
			long timeDiff;
			// Done tasks measure how long ago their date was, and undone tasks how far ahead it
			// is, so a positive difference means past for done lists and future for undone lists.
			if (task.isDone()) {
				timeDiff = nowCal.getTimeInMillis() - cal.getTimeInMillis();
			} else {
			    timeDiff = cal.getTimeInMillis() - nowCal.getTimeInMillis();
			}
			// Seven days is 604,800,000 ms, which fits in an int before it is widened for the
			// comparison.
			boolean week = timeDiff >= 0 && timeDiff <= 7 * 24 * 60 * 60 * 1000;

			// add section header								   
			if (section <= -1 && timeDiff < 0 && !today) {
				// The expired header applies only before any other header. Earlier times of the
				// current day fall under the today header instead, because the today check wins.
				tasksList.add(getString(R.string.tasks_expired));
				section = 0;
			}
			if (section <= 0 && today) {
            	tasksList.add(getString(R.string.tasks_today));
            	section = 1;
            }
			if (section <= 1 && !today && week) {
				tasksList.add(getString(R.string.tasks_week));
				section = 2;
			}
			// Long.MAX_VALUE is the undated marker from subclasses. It is excluded here so that
			// undated tasks get only the without-date header.
			if (section <= 2 && !today && !week && timeDiff > 0 && cal.getTimeInMillis() != Long.MAX_VALUE) {
				if (task.isDone()) {
					tasksList.add(getString(R.string.tasks_more_than_week_before));
				} else {
					tasksList.add(getString(R.string.tasks_more_than_week));
				}
				section = 3;
			}
			if (section <= 3 && cal.getTimeInMillis() == Long.MAX_VALUE) {
				tasksList.add(getString(R.string.tasks_without_date));
				section = 4;
			}
		}

        // The task is appended whether or not a header was added.
        tasksList.add(task);
        return section;
	}
    
    /**
     * Get calendar for task for proper sorting. Can return null.
     */
    protected abstract Calendar getTaskCalendarForSorting(Task task);
    
    /**
     * Get sorted list of tasks.
     */
    protected abstract List<Task> getSortedTasks();
    
    /**
     * Opens TaskActivity for the given id; the list is rebuilt by onResume when the user returns.
     */
    private void editTask(long taskId) {
        Intent intent = new Intent(this, TaskActivity.class);
        intent.putExtra(TaskActivity.INTENT_EXTRA_TASK_ID, taskId);
        startActivity(intent);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Only task rows carry a Task tag, so a long press on a header shows no menu.
        Task task = (Task) info.targetView.getTag();
        if (task != null) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.task_context, menu);
            menu.setHeaderTitle(getString(R.string.task) + " \"" + task.getMainText() + "\"");
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // Rebuilding here picks up edits made in TaskActivity, as well as changes in done state.
        updateTaskLists();
    }

    @Override
    protected void onPause() {
        // Cancels requests still pending on the client, but only if the client was ever created.
        if (googleCalendar != null) {
            googleCalendar.cancelAll();
        }
        super.onPause();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        if (info != null && info.targetView != null) {
            ListView listView = (ListView)info.targetView.getParent();
            // The adapter is taken from the row's parent list view rather than from
            // getListViewAdapter.
            TasksAdapter tasksAdapter = (TasksAdapter) listView.getAdapter();
            Task task = (Task) info.targetView.getTag();
            switch (item.getItemId()) {
                case R.id.menu_edit_task:
                    editTask(task.getId());
                    return true;
                case R.id.menu_delete_task:
                    // The local task is deleted at once. The calendar event delete runs
                    // asynchronously and only reports a failure in a dialog.
                    deleteTask(task);
                    // Removing through the adapter also drops the task from tasksList, so the row
                    // disappears without a full rebuild.
                    tasksAdapter.remove(task);
                    listView.invalidateViews();
                    return true;
                case R.id.menu_close:
                	closeContextMenu();
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_sync_google_calendar:
			syncWithGoogleCalendar();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

    /**
     * Deletes the remote event only when an account is set and the task has a sync id. The model
     * delete happens in every case and does not wait for the callback.
     */
    private void deleteTask(Task task) {
    	if (Settings.getGoogleCalendarAccountName(this) != null && task.getSyncId() != null) {
            getGoogleCalendar().deleteEvent(task.getSyncId(), new GoogleCalendar.ResultCallback() {
                @Override
                public void onSuccess(Object result) {
                }
                @Override
                public void onException(Exception e) {
                    Log.w(getClass().getName(), e);
                    ErrorDialog.show(BaseTasksActivity.this, getString(R.string.deleting_google_calendar_event_error));
                }	
                @Override
                public void onCancel() {
                }
            });
    	}
        
    	Model.instance().deleteTask(task);
    }
    
    /**
     * Fetches events from a lookback time and applies them to local tasks that have a sync id:
     * cancelled events delete the task, and confirmed events overwrite the text and reminder date
     * when they differ. Tasks without a sync id are never touched.
     */
    private void syncWithGoogleCalendar() {
    	final Model model = Model.instance(this);
    	final List<Task> syncTasks;
    	{
    		List<Task> allTasks = model.getTasks();
    		List<Task> tasks = new LinkedList<Task>();
    		for (Task task : allTasks) {
    			if (task.getSyncId() != null) {
    				tasks.add(task);
    			}
    		}
    		syncTasks = tasks;
    	}
    	
		// With no synced tasks there is nothing to match, so no request is made.
		if (syncTasks.size() == 0) {
			showGoogleCalendarSyncResultsDialog(getString(R.string.sync_google_calendar_nothing));
			return;
		}

		long lastSyncTime = Settings.getGoogleCalendarLastSyncTime(this);
		
		if (lastSyncTime == 0) { // there is no last sync time remember for device, find tasks creation time
			for (Task task : syncTasks) { // pick earliest creation date to start search from
				// Example: with no stored sync time and creation times 5,000 and 3,000, the start
				// time becomes 3,000, the earliest.
				if (lastSyncTime == 0 || task.getCreationDate().getTime() < lastSyncTime) {
					lastSyncTime = task.getCreationDate().getTime();
				}
			}
		}
		
		// Moves the start time one hour earlier, so events around the previous start are fetched
		// again.
		if (lastSyncTime > 0) {
			// start one hour earlier
			lastSyncTime -= 60 * 60 * 1000;
		}
		
		// look back no further than three weeks
		if (lastSyncTime < TimeUtils.getNow().getTime() - 3 * 7 * 24 * 60 * 60 * 1000) {
			// Three weeks is 1,814,400,000 ms, which still fits in an int. Example: a start time
			// one month ago is raised to exactly three weeks before now.
			lastSyncTime = TimeUtils.getNow().getTime() - 3 * 7 * 24 * 60 * 60 * 1000;
		}
    	
    	// The callback runs after the request completes; the model and the synced task list are
    	// captured as finals for it.
    	getGoogleCalendar().getEvents(lastSyncTime, new GoogleCalendar.ResultCallback() {
			@Override
			public void onSuccess(Object result) {
				int updatedTasksCount = 0;
				int deletedTaskscount = 0;

				try {
					Events events = (Events)result;
					// A null result or a null item list is treated as no changes, and both counts
					// stay 0.
					if (events != null && events.getItems() != null) {
						for (Event ev : events.getItems()) {
							String eventId = ev.getId();
							// Linear scan of the synced tasks for this event's id; each break
							// stops the scan after the first match.
							for (Task task : syncTasks) {
								if (eventId.equals(task.getSyncId())) {
									if (ev.getStatus().equals("cancelled")) {
										model.deleteTask(task);
										deletedTaskscount++;
										break;
									}
									if (ev.getStatus().equals("confirmed")) {
										String taskText = ev.getSummary();
										Date taskDate;
										// A start without a dateTime, such as an all-day event,
										// leaves the task undated.
										if (ev.getStart().getDateTime() != null) {
											taskDate = new Date(ev.getStart().getDateTime().getValue());
										} else {
											taskDate = null;
										}
										// Updates only when the summary changed, a date appeared
										// or disappeared, or the two times are more than 1000 ms
										// apart. Example: reminder 10,000 and event 10,800 differ
										// by 800 ms and count as equal.
										if (!task.getMainText().equals(taskText) || 
												(task.getReminderDate() == null && taskDate != null) || 
												(task.getReminderDate() != null && taskDate == null) ||
												(task.getReminderDate() != null && taskDate != null && 
														Math.abs(task.getReminderDate().getTime() - taskDate.getTime()) > 1000 )) {
											task.setMainText(ev.getSummary());
											if (taskDate != null) {
												// The full text appends a readable date and time to
												// the event summary.
												task.setText(ev.getSummary() + " в календаре " + TimeUtils.getHumanReadableDate(taskDate, true) + " " + TimeUtils.getHumanReadableTime(taskDate.getTime()));
											} else {
												task.setText(ev.getSummary());
											}
											task.setReminderDate(taskDate);
											model.updateTask(task);
											
											updatedTasksCount++;
										}
										break;
									}
								}
							}
						}
					}
					// The last sync time is saved only if the loop finishes without throwing. The
					// finally block still rebuilds the list and shows the counts either way.
					Settings.setGoogleCalendarLastSyncTime(BaseTasksActivity.this);
				} finally {
					updateTaskLists();
					showGoogleCalendarSyncResultsDialog(
							getString(R.string.sync_google_calendar_updated) + " " + updatedTasksCount + ". " + 
							getString(R.string.sync_google_calendar_deleted) + " " + deletedTaskscount + ". ");
				}
			}
			@Override
			public void onException(Exception e) {
				Log.w(getClass().getName(), e);
				ErrorDialog.show(BaseTasksActivity.this, getString(R.string.sync_google_calendar_events_error));
			}
			@Override
			public void onCancel() {
			}
		});

	}
    
    /**
     * Shows a one-button dialog owned by this activity; OK only dismisses it.
     */
    private void showGoogleCalendarSyncResultsDialog(String message) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(BaseTasksActivity.this);
		builder.setTitle(getString(R.string.google_calendar_title));
		builder.setMessage(message);
		builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.setOwnerActivity(BaseTasksActivity.this);
		dialog.show();
    }
    
    private GoogleCalendar getGoogleCalendar() {
    	if (googleCalendar == null) {
    		// The account name is read once, when this instance is created.
    		googleCalendar = new GoogleCalendar(this, Settings.getGoogleCalendarAccountName(this));
    	}
    	return googleCalendar;
    }
    
    /**
     * Renders the two kinds of items in tasksList: Task rows from task_list_item and String
     * headers from task_list_header.
     */
    protected class TasksAdapter extends ArrayAdapter<Object> {

        public TasksAdapter(Context context, int textViewResourceId, List<Object> objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (getItem(position) instanceof Task) {
                // its task
                if (v == null || v.getId() != R.id.task_list_item) {
                    LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.task_list_item, null);
                }

                final Task task = (Task)getItem(position);
                
                // Highlights the task passed in the launching intent.
                if (task.getId() == selectedTaskId) {
                	v.setBackgroundColor(getResources().getColor(R.color.TasksListSelectedItemColor));
                } else {
                	v.setBackgroundColor(getResources().getColor(R.color.TasksListItemColor));
                }
                
                final View finalView = v;
                
                CheckBox doneCheckbox = (CheckBox)v.findViewById(R.id.task_list_item_done_checkbox);
                doneCheckbox.setChecked(task.isDone());
                doneCheckbox.setOnClickListener(new View.OnClickListener() {
                	@Override
                	public void onClick(View v) {
                        // do not update alarm if we mark done task that has reminder in past
                        boolean updateAlarm = true;
                        // Done state is read before it is flipped, so this case covers un-marking
                        // a done task whose reminder time has already passed.
                        if (task.isDone() && task.getReminderDate() != null && task.getReminderDate().getTime() <= TimeUtils.getNow().getTime()) {
                            updateAlarm = false;
                        }
                        task.setDone(!task.isDone());
                        Model.instance().updateTask(task, updateAlarm);
                        // Only this row is redrawn; the task moves to another section or list on
                        // the next rebuild.
                        updateView(finalView, task);
                	}
                });
                
                ImageView calendarIcon = (ImageView) v.findViewById(R.id.sync_icon);
                if (task.getSyncId() != null) {
                	calendarIcon.setVisibility(View.VISIBLE);
                } else {
                	calendarIcon.setVisibility(View.GONE);
                }
                
                v.setOnClickListener(new View.OnClickListener() {
                	@Override
                	public void onClick(View v) {
                		editTask(task.getId());
                	}
                });

                // The context menu handlers read this tag to find the row's task.
                v.setTag(task);

                // the item has no own context menu listener; the list view's context menu is used
                v.setOnCreateContextMenuListener(null);

                updateView(v, task);
            } else {
                // its section header in tasks list
                if (v == null || v.getId() != R.id.task_list_header) {
                    LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.task_list_header, null);
                }

                String section = (String)getItem(position);

                TextView textView = (TextView)v.findViewById(R.id.task_list_header_textview);
                textView.setText(section);
            }
            return v;
        }

        /**
         * Each branch sets both strike-through and color, so a recycled row never keeps the
         * previous task's style.
         */
        private void updateView(View v, Task task) {
            TextView textView;
            TextView infoTextView;
            textView = (TextView)v.findViewById(R.id.task_list_item_textview);
            infoTextView = (TextView)v.findViewById(R.id.task_list_item_info_textview);

            textView.setText(task.getMainText());
            infoTextView.setText(getTaskInfo(task));
            
            if (task.isDone()) {
                textView.setPaintFlags(textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                infoTextView.setPaintFlags(infoTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                textView.setTextColor(getResources().getColor(R.color.TaskDoneTextColor));
                infoTextView.setTextColor(getResources().getColor(R.color.TaskDoneTextColor));
            } else {
                textView.setPaintFlags(textView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                infoTextView.setPaintFlags(infoTextView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                textView.setTextColor(getResources().getColor(R.color.TaskTextColor));
                infoTextView.setTextColor(getResources().getColor(R.color.TaskTextColor));
            }
        }
        
        /**
         * Joins the done date or the reminder date, then the tag names, each followed by ", ", and
         * trims the trailing separator. Example: an undone task with no time-dependent reminder
         * and the tags work and home builds "work, home, ", which is trimmed to "work, home"; with
         * no parts the result is an empty string.
         */
        private String getTaskInfo(Task task) {
            StringBuffer info = new StringBuffer(); 
            if (task.isDone()) {
                if (task.getDoneDate() != null) {
                    info.append(getString(R.string.task_completed) + " " + TimeUtils.getHumanReadableDateTimeForPresent(task.getDoneDate(), false));
                    info.append(", ");
                }
            } else if (task.isReminderTimeDependent()) {
                info.append(TimeUtils.getHumanReadableDateTimeForPresent(task.getReminderDate(), false));
                info.append(", ");
            }
            
            for (Tag tag : task.getTags()) {
                info.append(tag.getName());
                info.append(", ");
            }
            
            if (info.length() > 0) {
            	info.delete(info.length() - 2, info.length());
            }
            
            return info.toString();
        }
    }
}
