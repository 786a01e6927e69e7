/*
 * Positions relative to a time span: before, begin, middle, end and after.
 */
package com.ralvavo.nlp;

public enum TimeOffset {
    BEFORE,
    BEGIN,
    MIDDLE,
    END,
    AFTER
}
