/*
 * Stand-in for the SpeechKit recognizer: start() reports recording begin and done, then the text
 * of system property "speechkit.said" as the only result, or a connection error (code 1) when
 * nothing was said.
 */
package com.nuance.nmdp.speechkit;

public class Recognizer {
    public interface Listener {
        void onRecordingBegin(Recognizer recognizer);

        void onRecordingDone(Recognizer recognizer);

        void onResults(Recognizer recognizer, Recognition results);

        void onError(Recognizer recognizer, SpeechError error);
    }

    private final SpeechKit kit;
    private final Listener listener;

    Recognizer(SpeechKit kit, Listener listener) {
        this.kit = kit;
        this.listener = listener;
    }

    public void start() {
        final String said = System.getProperty("speechkit.said");
        kit.post(new Runnable() {
            public void run() {
                listener.onRecordingBegin(Recognizer.this);
                listener.onRecordingDone(Recognizer.this);
                if (said == null || said.isEmpty()) {
                    listener.onError(Recognizer.this, new SpeechError(SpeechError.CONNECTION, "no connection to the speech server"));
                } else {
                    listener.onResults(Recognizer.this, new Recognition(said));
                }
            }
        });
    }
}
