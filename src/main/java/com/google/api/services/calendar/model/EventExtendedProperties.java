/*
 * Holds two string-to-string maps of a JSON object, shared and private. Each map is replaced as a
 * whole by its setter, which returns this for chaining.
 */
package com.google.api.services.calendar.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

import java.util.Map;

public final class EventExtendedProperties
  extends GenericJson
{
  @Key("private")
  private Map<String, String> calendarPrivate;
  @Key
  private Map<String, String> shared;
  
  public Map<String, String> getShared()
  {
    return this.shared;
  }
  
  public EventExtendedProperties setShared(Map<String, String> shared)
  {
    this.shared = shared;
    return this;
  }
  
  public Map<String, String> getCalendarPrivate()
  {
    return this.calendarPrivate;
  }
  
  public EventExtendedProperties setCalendarPrivate(Map<String, String> calendarPrivate)
  {
    this.calendarPrivate = calendarPrivate;
    return this;
  }
}
