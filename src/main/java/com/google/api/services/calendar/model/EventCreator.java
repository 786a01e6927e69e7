/*
 * Holds a display name and an email address as strings in a JSON object. Each @Key field is
 * serialized under its own name, and setters return this, so calls chain as in new
 * EventCreator().setEmail(a).setDisplayName(b).
 */
package com.google.api.services.calendar.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class EventCreator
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
  
  public EventCreator setDisplayName(String displayName)
  {
    this.displayName = displayName;
    return this;
  }
  
  public String getEmail()
  {
    return this.email;
  }
  
  public EventCreator setEmail(String email)
  {
    this.email = email;
    return this;
  }
}
