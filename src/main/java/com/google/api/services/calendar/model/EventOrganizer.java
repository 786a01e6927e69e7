/*
 * Holds an organizer's display name and email as two JSON strings mapped by @Key. Setters return
 * this, so both can be set in one chained expression.
 */
package com.google.api.services.calendar.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class EventOrganizer
  extends GenericJson
{
  @Key
  private String displayName;
  @Key
  private String email;
  
  public String getDisplayName()
  {
    return this.displayName;
  }
  
  public EventOrganizer setDisplayName(String displayName)
  {
    this.displayName = displayName;
    return this;
  }
  
  public String getEmail()
  {
    return this.email;
  }
  
  public EventOrganizer setEmail(String email)
  {
    this.email = email;
    return this;
  }
}
