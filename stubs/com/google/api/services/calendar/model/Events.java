/*
 * Replacement for the Calendar v3 JSON model of an events list page.
 */
package com.google.api.services.calendar.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

import java.util.List;

public final class Events extends GenericJson {
    @Key
    private List<Event> items;

    public List<Event> getItems() {
        return items;
    }
}
