/*
 * Base for parsed phrase elements. It keeps the source text, set by package code through
 * setOriginalStr, and a mark flag. Subclasses override setParameter and getValueStr, and toString
 * prints the element as "text"=ClassName(value).
 */
package com.ralvavo.nlp;

public class NlElement
  implements Cloneable
{
  private boolean isMarked;
  private String originalStr;
  
  void setOriginalStr(String value)
  {
    this.originalStr = value;
  }
  
  public String getOriginalStr()
  {
    return this.originalStr;
  }
  
  public void setParameter(String paramName, Object paramObject) {}
  
  protected final Integer getParameterInt(Object paramObject)
  {
    // Long is narrowed with intValue and an NlNumber's value is cast to int. A non-numeric String
    // throws NumberFormatException, and any other type gives null.
    return paramObject instanceof String ? Integer.valueOf((String)paramObject) : (paramObject instanceof Integer) ? (Integer)paramObject : (paramObject instanceof Long) ? Integer.valueOf(((Long)paramObject).intValue()) : (paramObject instanceof NlNumber) ? Integer.valueOf((int)((NlNumber)paramObject).getValue()) : null;
  }
  
  public String getValueStr()
  {
    return this.originalStr;
  }
  
  public Object clone()
  {
    Object copy = null;
    try
    {
      // Object.clone makes a shallow copy. The class implements Cloneable, so the catch is not
      // reached.
      copy = super.clone();
    }
    catch (CloneNotSupportedException e)
    {
      assert (false);
    }
    return copy;
  }
  
  public String toString()
  {
    return "\"" + getOriginalStr() + "\"=" + getClass().getSimpleName() + "(" + getValueStr() + ")";
  }
  
  public void setMarked(boolean value)
  {
    this.isMarked = value;
  }
  
  public boolean isMarked()
  {
    return this.isMarked;
  }
}
