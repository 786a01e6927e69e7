/*
 * Named parts of the day and meals, plus the current moment.
 */
package com.ralvavo.nlp;

public enum TimeReference {
    NOW,
    MORNING,
    AFTERNOON,
    EVENING,
    NIGHT,
    BREAKFAST,
    LUNCH,
    DINNER
}
