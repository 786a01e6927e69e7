/*
 * Stand-in for SpeechKit's error: a code (1 connection, 5 cancelled), a detail and no suggestion.
 */
package com.nuance.nmdp.speechkit;

public class SpeechError {
    static final int CONNECTION = 1;

    private final int errorCode;
    private final String errorDetail;

    SpeechError(int errorCode, String errorDetail) {
        this.errorCode = errorCode;
        this.errorDetail = errorDetail;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorDetail() {
        return errorDetail;
    }

    public String getSuggestion() {
        return null;
    }
}
