/*
 * Replacement for the Calendar v3 JSON model of an event: the fields the app reads and writes.
 */
package com.google.api.services.calendar.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * Six fields only: the published model also has description, location, reminders and setters for
 * id and status.
 */
public final class Event extends GenericJson {
    @Key
    private String id;
    @Key
    private String status;
    @Key
    private String summary;
    @Key
    private Integer sequence;
    @Key
    private EventDateTime start;
    @Key
    private EventDateTime end;

    public String getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    public String getSummary() {
        return summary;
    }

    public Event setSummary(String summary) {
        this.summary = summary;
        return this;
    }

    public Integer getSequence() {
        return sequence;
    }

    public Event setSequence(Integer sequence) {
        this.sequence = sequence;
        return this;
    }

    public EventDateTime getStart() {
        return start;
    }

    public Event setStart(EventDateTime start) {
        this.start = start;
        return this;
    }

    public EventDateTime getEnd() {
        return end;
    }

    public Event setEnd(EventDateTime end) {
        this.end = end;
        return this;
    }
}
