package com.ralvavo.remindit;

import com.ralvavo.nlp.Tag;
import com.ralvavo.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A task: the phrase as typed, its main text, tags and reminder. Stored by Database.
 */
public class Task {
	/** Stored by ordinal: keep the order */
	public enum ReminderType { NONE, EXACT_TIME, APPROX_TIME, LOCATION }

	private long id;
	private String statId;
	private String text;
	private String mainText;
	private Date reminderDate;
	private long reminderDuration;
	private ReminderType reminderType = ReminderType.NONE;
	private List<Tag> tags = new ArrayList<Tag>();
	private Date creationDate = TimeUtils.getNow();
	private boolean isDone;
	private Date doneDate;
	private String syncId;
	private long postponedDuration;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getStatId() {
		return statId;
	}

	public void setStatId(String statId) {
		this.statId = statId;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getMainText() {
		return mainText;
	}

	public void setMainText(String mainText) {
		this.mainText = mainText;
	}

	public Date getReminderDate() {
		return reminderDate;
	}

	public void setReminderDate(Date reminderDate) {
		this.reminderDate = reminderDate;
	}

	public long getReminderDuration() {
		return reminderDuration;
	}

	public void setReminderDuration(long reminderDuration) {
		this.reminderDuration = reminderDuration;
	}

	public ReminderType getReminderType() {
		return reminderType;
	}

	public void setReminderType(ReminderType reminderType) {
		this.reminderType = reminderType;
	}

	public void resetReminder() {
		reminderType = ReminderType.NONE;
		reminderDate = null;
		reminderDuration = 0;
		postponedDuration = 0;
	}

	/* True if the reminder fires at its date, not at a place */
	public boolean isReminderTimeDependent() {
		return reminderDate != null && (reminderType == ReminderType.EXACT_TIME || reminderType == ReminderType.APPROX_TIME);
	}

	public List<Tag> getTags() {
		return tags;
	}

	/* Keeps a copy: the parser reuses its list for the next phrase */
	public void setTags(List<Tag> tags) {
		this.tags = new ArrayList<Tag>(tags);
	}

	public boolean containsTag(long tagId) {
		for (Tag tag : tags) {
			if (tag.getId() == tagId) {
				return true;
			}
		}
		return false;
	}

	public void addTag(Tag tag) {
		if (!containsTag(tag.getId())) {
			tags.add(tag);
		}
	}

	public void removeTag(Tag tag) {
		for (int i = 0; i < tags.size(); i++) {
			if (tags.get(i).getId() == tag.getId()) {
				tags.remove(i);
				return;
			}
		}
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	public boolean isDone() {
		return isDone;
	}

	/* A task marked done gets its done date now; a task made open again loses it */
	public void setDone(boolean isDone) {
		this.isDone = isDone;
		doneDate = isDone ? TimeUtils.getNow() : null;
	}

	public Date getDoneDate() {
		return doneDate;
	}

	public void setDoneDate(Date doneDate) {
		this.doneDate = doneDate;
	}

	public String getSyncId() {
		return syncId;
	}

	public void setSyncId(String syncId) {
		this.syncId = syncId;
	}

	public long getPostponedDuration() {
		return postponedDuration;
	}

	public void setPostponedDuration(long postponedDuration) {
		this.postponedDuration = postponedDuration;
	}
}
