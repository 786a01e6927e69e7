/*
 * Replacement for the Calendar v3 JSON model of one reminder override, named by EventReminders;
 * the app reads none of its fields.
 */
package com.google.api.services.calendar.model;

import com.google.api.client.json.GenericJson;

public final class EventReminder extends GenericJson {
}
