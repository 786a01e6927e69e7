/*
 * Stores tasks, tags and usage statistics in a local SQLite database through SQLiteOpenHelper, and
 * keeps lazily loaded in-memory lists of tags and tasks. getTags and getTasks fill those lists on
 * their first call; after that the add and delete methods change both the table and the loaded
 * list, and lookups by id search only the list. A task keeps its tags as a comma-separated id
 * string that is turned back into Tag objects through getTagById. Statistics rows are JSON
 * strings, written only while stats are enabled.
 */
package com.ralvavo.remindit;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.ralvavo.nlp.Tag;
import com.ralvavo.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class Database extends SQLiteOpenHelper {
    public Database(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Creates the schema at the current version, so a fresh install already has syncId and
     * postponedDuration and never runs the ALTER statements in onUpgrade. A column added here also
     * needs an ALTER step in onUpgrade and a higher DATABASE_VERSION, or existing installs will
     * not get it.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        String createTagsSql = "CREATE TABLE " + TAGS_TABLE + " (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "statId TEXT, " +
                "name TEXT, " +
                "lat REAL, " +
                "lng REAL, " +
                "radius INTEGER, " +
                "keywordsStr TEXT, " +
                "mainText TEXT)";
        db.execSQL(createTagsSql);

        String createTasksSql = "CREATE TABLE " + TASKS_TABLE + " (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "statId TEXT, " +
                "text TEXT, " +
                "reminderDate INTEGER, " +
                "tagIds TEXT, " +
                "creationDate INTEGER, " +
                "isDone BOOLEAN, " +
                "reminderDuration INTEGER, " +
                "reminderType INTEGER, " +
                "doneDate INTEGER, " +
                "mainText TEXT, " +
                "syncId TEXT, " +
                "postponedDuration INTEGER)";
        db.execSQL(createTasksSql);

        String createStatsSql = "CREATE TABLE " + STATS_TABLE + " (" +
                "id TEXT, " +
                "data TEXT)";
        db.execSQL(createStatsSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each step runs for every older version it covers, so an upgrade from 1 to 3 runs both
        // ALTERs in order, and one from 2 to 3 runs only the second.
        if (oldVersion <= 1 && newVersion > 1) {
            String addSyncIdSql = "ALTER TABLE " + TASKS_TABLE + " ADD COLUMN syncId TEXT";
            db.execSQL(addSyncIdSql);
        }
        if (oldVersion <= 2 && newVersion > 2) {
            String addPostponedDurationSql = "ALTER TABLE " + TASKS_TABLE + " ADD COLUMN postponedDuration INTEGER";
            db.execSQL(addPostponedDurationSql);
        }
    }

    /**
     * Tags load first so that setTaskTagIds, called while tasks are built, finds them in the tag
     * cache and attaches the cached Tag objects instead of copies read by separate queries.
     */
    public void loadAll() {
        getTags();
        getTasks();
    }

    public void addTask(Task task) {
        // A new stat id is assigned on every insert, before the row values are built, so the
        // stored row carries it.
        task.setStatId(getUniqStatId());
        long id = getWritableDatabase().insert(TASKS_TABLE, null, getContentValues(task));
        task.setId(id);
        // Prepends to match the creationDate DESC order of the loaded list; when nothing is loaded
        // yet, the next getTasks reads the new row from the table.
        if (tasks != null) tasks.add(0, task);
    }
    
    public void updateTask(Task task) {
        // Writes only the row and leaves the loaded list as it is.
        getWritableDatabase().update(TASKS_TABLE, getContentValues(task), "id=" + task.getId(), null);
    }
    
    public void deleteTask(Task task) {
        getWritableDatabase().delete(TASKS_TABLE, "id=" + task.getId(), null);
        if (tasks != null) tasks.remove(task);
    }

    public void deleteDoneTasks() {
        getWritableDatabase().delete(TASKS_TABLE, "isDone=1", null);
        if (tasks != null) {
            // The index advances only when nothing was removed, because a removal shifts the next
            // task into slot i.
            for (int i = 0; i < tasks.size(); ) {
                if (tasks.get(i).isDone()) {
                    tasks.remove(i);
                } else {
                    ++i;
                }
            }
        }
    }

    private ContentValues getContentValues(Task task) {
        ContentValues cv = new ContentValues();
        cv.put("statId", task.getStatId());
        cv.put("text", task.getText());
        // A missing date is stored as -1, and createTaskFromCursor turns -1 back into no date;
        // doneDate follows the same rule.
        if (task.getReminderDate() != null) {
            cv.put("reminderDate", task.getReminderDate().getTime());
        } else {
            cv.put("reminderDate", -1);
        }
        cv.put("tagIds", getTaskTagIds(task));
        cv.put("creationDate", task.getCreationDate().getTime());
        // Read back with getInt, where nonzero means done; the isDone=1 and isDone=0 selections
        // elsewhere in this class rely on the same encoding.
        cv.put("isDone", task.isDone());
        cv.put("reminderDuration", task.getReminderDuration());
        // Stored as the enum ordinal and read back by indexing ReminderType.values(), so
        // reordering or inserting constants in that enum changes the meaning of existing rows.
        cv.put("reminderType", task.getReminderType().ordinal());
        if (task.getDoneDate() != null) {
            cv.put("doneDate", task.getDoneDate().getTime());
        } else {
            cv.put("doneDate", -1);
        }
        cv.put("mainText", task.getMainText());
        cv.put("syncId", task.getSyncId());
        cv.put("postponedDuration", task.getPostponedDuration());
        return cv;
    }

    private String getTaskTagIds(Task task) {
        // Example: tags with ids 3 and 7 give "3,7" once the trailing comma is dropped, and a task
        // with no tags gives an empty string.
        StringBuffer sb = new StringBuffer();
        for (Tag tag : task.getTags()) {
            sb.append(tag.getId());
            sb.append(",");
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    private void setTaskTagIds(Task task, String tagIds) {
        // An empty string splits into one empty element, which the length check skips; ids whose
        // tag no longer exists make getTagById return null and are dropped.
        if (tagIds != null) {
            String[] tagIdsArr = tagIds.split(",");
            for (String tagId : tagIdsArr) {
                if (tagId.length() > 0) {
                    Tag tag = getTagById(Long.parseLong(tagId));
                    if (tag != null) task.addTag(tag);
                }
            }
        }
    }
    
    /**
     * Loads every task once, newest creationDate first, and returns the same list object on later
     * calls, so callers see the adds and deletes made through this class.
     */
    public List<Task> getTasks() {
        if (tasks == null) {
            Cursor cursor = null;
            try {
                cursor = queryTasks(null);
                tasks = new ArrayList<Task>(cursor.getCount());
                while (cursor.moveToNext()) {
                    Task task = createTaskFromCursor(cursor);
                    tasks.add(task);
                }
            } finally {
                // Closing in finally releases the cursor even when building a task throws.
                if (cursor != null) cursor.close();
            }
        }
        return tasks;
    }
    
    /**
     * Always reads the table and returns a new list, bypassing the cache, and includes only tasks
     * not marked done.
     */
    public List<Task> getTasksWithLocationReminder() {
        Cursor cursor = null;
        try {
            // reminderType 3 is the location reminder
            cursor = queryTasks("isDone=0 AND reminderType=3");
            List<Task> tasks = new ArrayList<Task>(cursor.getCount());
            while (cursor.moveToNext()) {
                Task task = createTaskFromCursor(cursor);
                tasks.add(task);
            }
            return tasks;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Once tasks are loaded only the list is searched, so a row that is not in the list is not
     * found; before loading, the row is read and built as a separate Task object.
     */
    public Task getTaskById(long taskId) {
        if (tasks != null) {
            for (Task task : tasks) {
                if (task.getId() == taskId) return task;
            }
            return null;
        } else {
            Cursor cursor = null;
            try {
                cursor = queryTasks("id=" + taskId);
                if (!cursor.moveToNext()) {
                    return null;
                } else {
                    return createTaskFromCursor(cursor);
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        }
    }

    /**
     * The column order here is what the numeric indexes in createTaskFromCursor assume; adding or
     * moving a column means changing both places.
     */
    private Cursor queryTasks(String selection, String orderBy) {
        return getReadableDatabase().query(
            TASKS_TABLE,
            new String[]{
                "id",
                "statId",
                "text",
                "reminderDate",
                "tagIds",
                "creationDate",
                "isDone",
                "reminderDuration",
                "reminderType",
                "doneDate",
                "mainText",
                "syncId",
                "postponedDuration"
            },
            selection,
            null,
            null,
            null,
            orderBy);
    }
    
    private Cursor queryTasks(String selection) {
        return queryTasks(selection, "creationDate DESC");
    }
    
    private Task createTaskFromCursor(Cursor cursor) {
        Task task = new Task();
        task.setId(cursor.getLong(0));
        task.setStatId(cursor.getString(1));
        task.setText(cursor.getString(2));
        long reminderDate = cursor.getLong(3);
        if (reminderDate != -1) {
            task.setReminderDate(new Date(reminderDate));
        }
        setTaskTagIds(task, cursor.getString(4));
        task.setCreationDate(new Date(cursor.getLong(5)));
        task.setDone(cursor.getInt(6) == 0 ? false : true);
        task.setReminderDuration(cursor.getLong(7));
        task.setReminderType(Task.ReminderType.values()[cursor.getInt(8)]);
        long doneDate = cursor.getLong(9);
        if (doneDate != -1) {
            task.setDoneDate(new Date(doneDate));
        }
        task.setMainText(cursor.getString(10));
        task.setSyncId(cursor.getString(11));
        task.setPostponedDuration(cursor.getLong(12));
        return task;
    }
    
    /**
     * Returns the undone task whose reminder is the earliest one not before now; tasks without a
     * reminder are stored with -1 and so never match. Example: reminders at now plus 5 minutes and
     * now plus one hour yield the first.
     */
    public Task getNearestTask() {
        Cursor cursor = null;
        try {
            cursor = queryTasks("isDone=0 and reminderDate >= " + TimeUtils.getNow().getTime(), "reminderDate ASC");
            if (cursor.getCount() <= 0) return null;
            // The count check above guarantees that this move lands on a row.
            cursor.moveToNext();
            return createTaskFromCursor(cursor);
        } finally {
            if (cursor != null) cursor.close();
        }
    }
    
    public void addTag(Tag tag) {
        tag.setStatId(getUniqStatId());
        long id = getWritableDatabase().insert(TAGS_TABLE, null, getContentValues(tag));
        tag.setId(id);
        // Appended, because the tag list is read without an ORDER BY.
        if (tags != null) tags.add(tag);
    }
    
    public void updateTag(Tag tag) {
        getWritableDatabase().update(TAGS_TABLE, getContentValues(tag), "id=" + tag.getId(), null);
    }
    
    /**
     * Every loaded task drops the tag and has its row rewritten, even tasks that never had it, so
     * their tagIds strings stop naming the deleted id. When tasks are not loaded, stale ids stay
     * in the table, and setTaskTagIds drops them later when getTagById returns null.
     */
    public void deleteTag(Tag tag) {
        getWritableDatabase().delete(TAGS_TABLE, "id=" + tag.getId(), null);
        if (tags != null) tags.remove(tag);
        if (tasks != null) {
            for (Task task : tasks) {
                task.removeTag(tag);
                updateTask(task);
            }
        }
    }

    /**
     * Mirrors getTaskById: only the cached list is searched once tags are loaded, and before that
     * a separate Tag is built from the table.
     */
    public Tag getTagById(long tagId) {
        if (tags != null) {
            for (Tag tag : tags) {
                if (tag.getId() == tagId) return tag;
            }
            return null;
        } else {
            Cursor cursor = null;
            try {
                cursor = queryTags("id=" + tagId);
                if (!cursor.moveToNext()) {
                    return null;
                } else {
                    return createTagFromCursor(cursor);
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        }
    }

    private ContentValues getContentValues(Tag tag) {
        ContentValues cv = new ContentValues();
        cv.put("statId", tag.getStatId());
        cv.put("name", tag.getName());
        cv.put("lat", tag.getLatitude());
        cv.put("lng", tag.getLongitude());
        cv.put("radius", tag.getRadius());
        cv.put("keywordsStr", tag.getKeywordsStr());
        return cv;
    }
    
    private Cursor queryTags(String selection) {
        return getReadableDatabase().query(
            TAGS_TABLE,
            new String[]{
                "id",
                "statId",
                "name",
                "lat",
                "lng",
                "radius",
                "keywordsStr"
            },
            selection,
            null,
            null,
            null,
            null);
    }
    
    /**
     * Indexes follow the projection order in queryTags.
     */
    private Tag createTagFromCursor(Cursor cursor) {
        Tag tag = new Tag(cursor.getLong(0));
        tag.setStatId(cursor.getString(1));
        tag.setName(cursor.getString(2));
        tag.setLatitude(cursor.getDouble(3));
        tag.setLongitude(cursor.getDouble(4));
        tag.setRadius(cursor.getInt(5));
        tag.setKeywordsStr(cursor.getString(6));
        return tag;
    }
    
    /**
     * Loaded once in table order and cached; later calls return the same list object.
     */
    public List<Tag> getTags() {
        if (tags == null) {
            Cursor cursor = null;
            try {
                cursor = queryTags(null);
                tags = new ArrayList<Tag>(cursor.getCount());
                while (cursor.moveToNext()) {
                    tags.add(createTagFromCursor(cursor));
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        }
        return tags;
    }
    
    /**
     * Stats start disabled, so addStat writes nothing until this is called with true.
     */
    public void setStatsEnabled(boolean value) {
        statsEnabled = value;
    }
    
    /**
     * The current time in milliseconds followed by the digits of a random long; for example, a
     * time of 1000 and a random value of 42 give "100042". The result is not checked against ids
     * already stored.
     */
    private String getUniqStatId() {
        return TimeUtils.getNow().getTime() + String.valueOf(Math.abs(rand.nextLong()));
    }
    
    public void addTaskStat(Task task, JSONObject statData) {
        addStat(task.getStatId(), "task", statData);
    }

    public void addTagStat(Tag tag, JSONObject statData) {
        addStat(tag.getStatId(), "tag", statData);
    }

    /**
     * Each row wraps the caller's data under the keys id, ot and d; a JSONException is logged and
     * no row is written.
     */
    private void addStat(String statId, String objType, JSONObject statData) {
        if (statsEnabled) {
            try {
                JSONObject statDataEx = new JSONObject();
                statDataEx.put("id", statId);
                statDataEx.put("ot", objType);
                statDataEx.put("d", statData);

                ContentValues cv = new ContentValues();
                cv.put("id", statId);
                cv.put("data", statDataEx.toString());
                getWritableDatabase().insert(STATS_TABLE, null, cv);
            } catch (JSONException e) {
                Log.w(getClass().getName(), e);
            }
        }
    }
    
    /**
     * A row that fails to parse ends the loop, so rows after it are not returned but those read
     * before it are; the returned list is never null.
     */
    public List<JSONObject> getStats() {
        List<JSONObject> stats = new LinkedList<JSONObject>();
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().query(STATS_TABLE, new String[]{"data"}, null, null, null, null, null);
            while (cursor.moveToNext()) {
                String statData = cursor.getString(0);
                stats.add(new JSONObject(statData));
            }
        } catch (JSONException e) {
            Log.w(getClass().getName(), e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return stats;
    }
    
    /**
     * Deletes every stats row, whether or not stats are enabled.
     */
    public void clearStats() {
        getWritableDatabase().delete(STATS_TABLE, null, null);
    }
    
    /**
     * Null until getTags or getTasks first loads them; while null, lookups by id query the table
     * and changes skip the list.
     */
    private List<Tag> tags;
    private List<Task> tasks;

    private boolean statsEnabled;
    
    private static final String DATABASE_NAME = "remindit";
    private static final String TAGS_TABLE = "tags";
    private static final String TASKS_TABLE = "tasks";
    private static final String STATS_TABLE = "stats";
    /**
     * One Random shared by all instances, used only for stat ids.
     */
    private static Random rand = new Random();
    /**
     * Raising this makes existing installs run onUpgrade with their stored version as oldVersion.
     */
    private static final int DATABASE_VERSION = 3;
}
