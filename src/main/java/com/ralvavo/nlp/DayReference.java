/*
 * Day words NlDate resolves; NlDate throws on the last four, holiday through anniversary.
 */
package com.ralvavo.nlp;

public enum DayReference
{
  YESTERDAY,  TODAY,  TOMORROW,  DAY_AFTER_TOMORROW,  MONDAY,  TUESDAY,  WEDNESDAY,  THURSDAY,  FRIDAY,  SATURDAY,  SUNDAY,  LEGAL_HOLIDAY,  RELIGION_HOLIDAY,  BIRTHDAY,  ANNIVERSARY;
}
