/*
 * Qualifiers for a time expression, such as previous, this, next, in or every.
 */
package com.ralvavo.nlp;

public enum TimeModificator {
    NONE,
    PREVIOUS,
    THIS,
    NEXT,
    IN,
    EVERY
}
