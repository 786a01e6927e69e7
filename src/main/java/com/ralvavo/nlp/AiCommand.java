/*
 * The four command kinds an NlCommand can carry.
 */
package com.ralvavo.nlp;

public enum AiCommand
{
  REMEMBER,  REMIND,  WAKE_UP,  SYNC_CALENDAR;
}
