/*
 * Parsed element for a plain word, printed as its original text.
 */
package com.ralvavo.nlp;

public class NlWord extends NlElement {
    public NlWord(String word) {
        setOriginalStr(word);
    }
    @Override
    public String toString() {
        return getOriginalStr();
    }
}
