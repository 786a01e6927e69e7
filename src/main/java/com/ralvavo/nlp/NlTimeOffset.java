/*
 * Parsed element that carries the TimeOffset position given to its constructor.
 */
package com.ralvavo.nlp;

public class NlTimeOffset extends NlElement {
    public NlTimeOffset(TimeOffset offset) {
        this.offset = offset;
    }
    private TimeOffset offset;
    public TimeOffset getOffset() {
        return offset;
    }
}
