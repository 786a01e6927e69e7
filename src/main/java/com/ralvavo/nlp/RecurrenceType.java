/*
 * Kinds of repetition a recurring time can have, from a period to a year.
 */
package com.ralvavo.nlp;

public enum RecurrenceType {
    PERIOD,
    DAY,
    WEEK,
    MONTH,
    YEAR,
}
