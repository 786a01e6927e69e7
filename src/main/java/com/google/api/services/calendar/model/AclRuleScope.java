/*
 * Holds the type and value strings of a JSON object. GenericJson maps each @Key field to the JSON
 * key of the same name, and each setter returns this so calls can be chained.
 */
package com.google.api.services.calendar.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class AclRuleScope
  extends GenericJson
{
  @Key
  private String type;
  @Key
  private String value;
  
  public String getType()
  {
    return this.type;
  }
  
  public AclRuleScope setType(String type)
  {
    this.type = type;
    return this;
  }
  
  public String getValue()
  {
    return this.value;
  }
  
  public AclRuleScope setValue(String value)
  {
    this.value = value;
    return this;
  }
}
