/*
 * Central model that joins task and tag storage with alarm scheduling and usage statistics. A
 * single static instance owns a Database. Its statistics recording follows the data opt-in setting
 * and is refreshed whenever shared preferences change. Task changes are written to the database
 * and then set or cancel an AlarmManager broadcast keyed by a task: URI. Tag changes are written,
 * recorded as statistics, and then re-applied to every task by matching the tag against the task's
 * stored text.
 */
package com.ralvavo.remindit;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.ralvavo.nlp.AiCommand;
import com.ralvavo.nlp.NlPhraseParser;
import com.ralvavo.nlp.Personality;
import com.ralvavo.nlp.Tag;
import com.ralvavo.nlp.TagDataProvider;
import com.ralvavo.nlp.TimeReference;
import com.ralvavo.utils.TimeUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Model implements TagDataProvider, SharedPreferences.OnSharedPreferenceChangeListener {
	private Context context;
	private Database database;
	
	public static final String ACTION_TASK_ALARM = Model.class.getPackage().getName() + ".ACTION_TASK_ALARM";
	public static final String EXTRA_REPEAT = "repeat";
	
	/**
	 * Set by the constructor, so whichever Model was built last is the one that instance()
	 * returns.
	 */
	private static Model instance;
	
	public Model(Context context) {
		assert instance == null;
		instance = this;
		
		this.context = context;
		database = new Database(context);
		database.setStatsEnabled(Settings.isDataOptIn(context));
		// Registering here makes onSharedPreferenceChanged keep the database's stats flag in step
		// with the opt-in setting.
		Settings.getPrefs(context).registerOnSharedPreferenceChangeListener(this);
	}
	
	public static Model instance() {
		return instance;
	}
	
	/**
	 * Creates the model lazily on first use; later calls ignore the context and return the
	 * existing instance.
	 */
	public static Model instance(Context context) {
		if (instance != null) {
			return instance;
		} else {
			instance = new Model(context);
			return instance;
		}
	}
	
	public void loadData() {
		database.loadAll();
	}
	
	public void close() {
		database.close();
	}
	
	public Task addTask(NlPhraseParser taskParser) {
		Task task = new Task();
		updateTaskFromPhrase(task, taskParser);
		addTask(task);
		
		return task;
	}
	
	public void addTask(Task task) {
		// Only new tasks (id 0) may be added. The alarm is set after the database write because
		// the alarm intent is built from task.getId().
		assert task.getId() == 0;
		database.addTask(task);
		setAlarm(task);
	}
	
	public void updateTask(Task task, NlPhraseParser taskParser) {
		updateTaskFromPhrase(task, taskParser);
		updateTask(task);
	}
	
	public void updateTask(Task task) {
		updateTask(task, true);
	}
	
	public void updateTask(Task task, boolean updateAlarm) {
		database.updateTask(task);
		if (updateAlarm) {
			// Done tasks and tasks without a date have their alarm cancelled instead.
			if (!task.isDone() && task.getReminderDate() != null) {
				setAlarm(task);
			} else {
				cancelAlarm(task);
			}
		}
	}
	
	public void updateTaskFromPhrase(Task task, NlPhraseParser nlp) {
		task.setText(nlp.getPhrase());
		task.setTags(nlp.getTags());
		
		task.setMainText(nlp.getMainText());
		
		// A reminder is kept when the command asks for one or any date was parsed. The type is
		// chosen in this order: LOCATION if any tag has a positive radius, then EXACT_TIME when
		// the duration is 0, else APPROX_TIME.
		if ((nlp.getCommand() == AiCommand.WAKE_UP || nlp.getCommand() == AiCommand.REMIND)
				|| nlp.getDate() != null) {
			boolean isLocationReminder = false;
			
			for (Tag tag : nlp.getTags()) {
				if (tag.getRadius() > 0) {
					isLocationReminder = true;
					break;
				}
			}
			
			if (isLocationReminder) {
				task.setReminderType(Task.ReminderType.LOCATION);
			} else if (nlp.getDuration() == 0) {
				task.setReminderType(Task.ReminderType.EXACT_TIME);
			} else {
				task.setReminderType(Task.ReminderType.APPROX_TIME);
			}
	
			task.setReminderDate(nlp.getDate());
			task.setReminderDuration(nlp.getDuration());
			
			// Гарантируем, что у нас есть текст задачи
			if (task.getMainText() == null || task.getMainText().length() == 0) {
				// Reminders always need visible text, so an empty main text gets the default
				// string.
				task.setMainText(context.getString(R.string.default_task_main_text));
			}
		} else {
			// Phrases without a reminder command or date clear any earlier reminder.
			task.resetReminder();
		}
	}
	
	public List<Task> getTasks() {
		return database.getTasks();
	}
	
	public List<Task> getNotDoneTasks() {
		List<Task> tasks = getTasks();
		List<Task> notDoneTasks = new ArrayList<Task>();
		
		for (Task task : tasks) { 
			if (!task.isDone()) {
				notDoneTasks.add(task);
			}
		}
		
		return notDoneTasks;
	}
	
	public List<Task> getDoneTasks() {
		List<Task> tasks = getTasks();
		List<Task> doneTasks = new ArrayList<Task>();
		
		for (Task task : tasks) { 
			if (task.isDone()) {
				doneTasks.add(task);
			}
		}
		
		return doneTasks;
	}
	
	public List<Task> getNotDoneTagTasks(long tagId) {
		List<Task> tasks = getTasks();
		List<Task> filteredTasks = new ArrayList<Task>();
		
		for (Task task : tasks) { 
			if (task.containsTag(tagId) && !task.isDone()) {
				filteredTasks.add(task);
			}
		}
		
		return filteredTasks;
	}
	
	public static void sortTasksByReminderDate(List<Task> tasksArray) {
		// Сортируем по дате напоминания, задачи без даты - в конце
		Collections.sort(tasksArray, new Comparator<Task>() {
			@Override 
			public int compare(Task lhs, Task rhs) {
				// Tasks without a date sort last as Long.MAX_VALUE. Only the sign of the
				// difference is returned, since casting a long to int could flip it.
				long lhsRemindDate = (lhs.getReminderDate() != null ? lhs.getReminderDate().getTime() : Long.MAX_VALUE);
				long rhsRemindDate = (rhs.getReminderDate() != null ? rhs.getReminderDate().getTime() : Long.MAX_VALUE);
				long diff = lhsRemindDate - rhsRemindDate;
				return (diff < 0) ? -1 : ((diff > 0) ? 1 : 0);
			}
		});
	}
	
	public Task getTaskById(long id) {
		return database.getTaskById(id);
	}
	
	public void deleteTask(Task task) {
		cancelAlarm(task);
		database.deleteTask(task);
	}
	
	public void deleteDoneTasks() {
		database.deleteDoneTasks();
	}	
	
	private PendingIntent createAlarmPendingIntent(Task task, boolean repeat) {
		Intent intent = new Intent(ACTION_TASK_ALARM);
		// All alarms share request code 0, so the task:<id> data URI is what keeps one task's
		// PendingIntent distinct from another's. Extras such as EXTRA_REPEAT are not part of that
		// match, so FLAG_UPDATE_CURRENT just replaces them.
		Uri taskUri = new Uri.Builder().scheme("task").appendPath(String.valueOf(task.getId())).build();
		intent.setData(taskUri);
		if (repeat) {
			intent.putExtra(EXTRA_REPEAT, true);
		}
		
		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	public void setAlarm(Task task) {
		Date reminderDate = task.getReminderDate();
		if (reminderDate != null) {
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// RTC_WAKEUP fires at the wall-clock reminder time even when the device sleeps;
			// setting the same intent again replaces the earlier alarm.
			alarmManager.set(AlarmManager.RTC_WAKEUP, reminderDate.getTime(), createAlarmPendingIntent(task, false)); 
		}
	}
	
	public PendingIntent repeatAlarm(Task task, long duration) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pendingIntent = createAlarmPendingIntent(task, true);
		// Fires duration milliseconds from now and carries EXTRA_REPEAT. The returned intent lets
		// the caller cancel it.
		alarmManager.set(AlarmManager.RTC_WAKEUP, TimeUtils.getNow().getTime() + duration, pendingIntent);
		return pendingIntent;
	}
	
	private void cancelAlarm(Task task) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Because extras do not affect matching, this also cancels an alarm set by repeatAlarm for
		// the same task.
		alarmManager.cancel(createAlarmPendingIntent(task, false));
	}

	@Override
	public List<Tag> getTags() {
		return database.getTags();
	}

	@Override
	public void addTag(Tag tag) {
		assert tag.getId() == 0;
		database.addTag(tag);
		
		addTagStat(tag);
		applyTagToTasks(tag);
	}
	
	@Override
	public void updateTag(Tag tag) {
		database.updateTag(tag);
		
		addTagStat(tag);
		applyTagToTasks(tag);
	}
	
	private void applyTagToTasks(Tag tag) {
		// Keeps each task's tag set consistent with its text: the tag is removed where the text no
		// longer matches and added where it now does. Each change goes through updateTask, which
		// also resets the alarm.
		List<Task> tasks = getTasks();
		for (Task task : tasks) {
			boolean containsTag = task.containsTag(tag.getId());
			boolean phraseContainsTag = NlPhraseParser.isPhraseContainsTag(task.getText(), tag);
			if (containsTag && !phraseContainsTag) {
				task.removeTag(tag);
				updateTask(task);
			} else if (!containsTag && phraseContainsTag) {
				task.addTag(tag);
				updateTask(task);
			}
		}
	}

	@Override
	public void deleteTag(Tag tag) {
		database.deleteTag(tag);
	}

	@Override
	public Tag getTagById(long id) {
		return database.getTagById(id);
	}
	
	/**
	 * An explicit postponement wins. Otherwise time-range tasks that are not location reminders
	 * get 30 minutes, and the rest scale with the task's age. Example: a task created 10 minutes
	 * ago has an age of 600,000 ms, which is at most 3,600,000, giving 5 minutes.
	 */
	public long getPostponedReminderDuration(Task task) {
		long reminmderDuration = 0;
		
		if (task.getPostponedDuration() > 0) {
			reminmderDuration = task.getPostponedDuration();
		} else {
			long nowTime = TimeUtils.getNow().getTime();
			long age = nowTime - task.getCreationDate().getTime();
			
			if (task.getReminderDuration() > 0 && task.getReminderType() != Task.ReminderType.LOCATION) {
				reminmderDuration = 30 * 60 * 1000; // 30 минут - в дефолтном случае
			} else {
				if (age <= 60 * 1000) { // (0 + его величина) минута
					reminmderDuration = 15 * 1000; // 15 сек.
				} else if (age <= 60 * 60 * 1000) { // (1 + его величина) час
					reminmderDuration = 5 * 60 * 1000; // 5 минут
				} else if (age <= 3600 * 24 * 1000) { // (1 + его величина) день
					reminmderDuration = 15 * 60 * 1000; // 15 минут
				} else {
					reminmderDuration = 30 * 60 * 1000; // 30 минут - в дефолтном случае
				}
			}
		}
		return reminmderDuration;
	}
	
	// Stats
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Re-read on every preference change, whatever the key, so the stats flag always matches
		// the current opt-in value.
		database.setStatsEnabled(Settings.isDataOptIn(context));
	}
	
	// Создаем статистику для добавления
	private JSONObject createStatObj() throws JSONException {
		JSONObject statData = new JSONObject();
		// Every stats record starts from this object holding only the app version.
		statData.put("av", getAppVersion());
		return statData;
	}
	
	private String getFormattedStatDate(Date date) {
		// A new formatter on each call uses the default locale and time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		return sdf.format(date);
	}
	
	public String getAppVersion() {
		String appVersion = null;
		try {
			// Stays null if the package info lookup fails; the failure is only logged.
			appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.w(getClass().getName(), e);
		}
		return appVersion;
	}
	
	public void addTaskStat(Task task, String parsedText, Date parsingDate) {
		try {
			// A stats record is written only when both the parsed text and parse time are known;
			// JSON errors are logged rather than thrown.
			if (parsedText != null && parsingDate != null) {
				JSONObject statData = createStatObj();
				statData.put("cn", task.getId()); // смотреть задачи по номеру
				statData.put("t", task.getMainText());
				if (task.getReminderDate() != null) {
					statData.put("rd", getFormattedStatDate(task.getReminderDate()));
				}
				statData.put("pt", parsedText);
				statData.put("pd", getFormattedStatDate(parsingDate));
				statData.put("pc", createPersonalityObj());
				
				database.addTaskStat(task, statData);
			}
		} catch (JSONException e) {
			Log.w(getClass().getName(), e);
		}
	}
	
	private JSONObject createPersonalityObj() throws JSONException {
		JSONObject obj = new JSONObject();
		// Records the user's configured morning, afternoon, evening and night times in readable
		// form.
		obj.put("mr", TimeUtils.getHumanReadableTime(Personality.getTime(TimeReference.MORNING)));
		obj.put("af", TimeUtils.getHumanReadableTime(Personality.getTime(TimeReference.AFTERNOON)));
		obj.put("ev", TimeUtils.getHumanReadableTime(Personality.getTime(TimeReference.EVENING)));
		obj.put("ng", TimeUtils.getHumanReadableTime(Personality.getTime(TimeReference.NIGHT)));
		return obj;
	}
	
	private void addTagStat(Tag tag) {
		try {
			// Called on every tag add or update, so each tag edit yields another record.
			JSONObject statData = createStatObj();
			statData.put("nm", tag.getName());
			statData.put("kw", tag.getKeywordsStr());
			
			database.addTagStat(tag, statData);
		} catch (JSONException e) {
			Log.w(getClass().getName(), e);
		}
	}

	public Task getNearestTask() {
		return database.getNearestTask();
	}
}
