/*
 * Pairs a useDefault flag with a list of EventReminder overrides in one JSON object. Both fields
 * are object references, so null stays distinct from false or from an empty list, and setters
 * return this for chaining.
 */
package com.google.api.services.calendar.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

import java.util.List;

public final class EventReminders
  extends GenericJson
{
  @Key
  private List<EventReminder> overrides;
  @Key
  private Boolean useDefault;
  
  public List<EventReminder> getOverrides()
  {
    return this.overrides;
  }
  
  public EventReminders setOverrides(List<EventReminder> overrides)
  {
    this.overrides = overrides;
    return this;
  }
  
  public Boolean getUseDefault()
  {
    return this.useDefault;
  }
  
  public EventReminders setUseDefault(Boolean useDefault)
  {
    this.useDefault = useDefault;
    return this;
  }
}
