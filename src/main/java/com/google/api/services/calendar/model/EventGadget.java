/*
 * Holds eight JSON fields: six strings, two Integer sizes and a string map of preferences. @Key
 * maps each field to the key of its own name. Getters and setters do no checking or conversion.
 * Setters return this, so a whole object can be built in one chain, and any field left unset stays
 * null.
 */
package com.google.api.services.calendar.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

import java.util.Map;

public final class EventGadget
  extends GenericJson
{
  @Key
  private String display;
  /**
   * Height and width are boxed Integers so that null can mean "no size given", where an int field
   * would read as 0.
   */
  @Key
  private Integer height;
  @Key
  private String iconLink;
  @Key
  private String link;
  /**
   * The setter stores the caller's map itself, so later changes to that map show through
   * getPreferences.
   */
  @Key
  private Map<String, String> preferences;
  @Key
  private String title;
  @Key
  private String type;
  @Key
  private Integer width;
  
  public Map<String, String> getPreferences()
  {
    return this.preferences;
  }
  
  public EventGadget setPreferences(Map<String, String> preferences)
  {
    this.preferences = preferences;
    return this;
  }
  
  public String getTitle()
  {
    return this.title;
  }
  
  public EventGadget setTitle(String title)
  {
    this.title = title;
    return this;
  }
  
  public Integer getHeight()
  {
    return this.height;
  }
  
  public EventGadget setHeight(Integer height)
  {
    this.height = height;
    return this;
  }
  
  public Integer getWidth()
  {
    return this.width;
  }
  
  public EventGadget setWidth(Integer width)
  {
    this.width = width;
    return this;
  }
  
  public String getLink()
  {
    return this.link;
  }
  
  public EventGadget setLink(String link)
  {
    this.link = link;
    return this;
  }
  
  public String getType()
  {
    return this.type;
  }
  
  public EventGadget setType(String type)
  {
    this.type = type;
    return this;
  }
  
  public String getDisplay()
  {
    return this.display;
  }
  
  public EventGadget setDisplay(String display)
  {
    this.display = display;
    return this;
  }
  
  public String getIconLink()
  {
    return this.iconLink;
  }
  
  public EventGadget setIconLink(String iconLink)
  {
    this.iconLink = iconLink;
    return this;
  }
}
