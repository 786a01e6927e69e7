/*
 * Month words; NlDate's month parameter indexes them, so 0 is CURRENT.
 */
package com.ralvavo.nlp;

public enum MonthReference
{
  CURRENT,  JANUARY,  FEBRUARY,  MARCH,  APRIL,  MAY,  JUNE,  JULY,  AUGUST,  SEPTEMBER,  OCTOBER,  NOVEMBER,  DECEMBER;
}
