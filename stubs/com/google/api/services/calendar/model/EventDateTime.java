/*
 * Replacement for the Calendar v3 JSON model of an event's start or end time.
 */
package com.google.api.services.calendar.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.DateTime;
import com.google.api.client.util.Key;

public final class EventDateTime extends GenericJson {
    @Key
    private DateTime dateTime;

    public DateTime getDateTime() {
        return dateTime;
    }

    public EventDateTime setDateTime(DateTime dateTime) {
        this.dateTime = dateTime;
        return this;
    }
}
