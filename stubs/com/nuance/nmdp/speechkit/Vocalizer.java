/*
 * Stand-in for the SpeechKit vocalizer: speaking reports begin and then done without error; no
 * sound is made.
 */
package com.nuance.nmdp.speechkit;

public class Vocalizer {
    public interface Listener {
        void onSpeakingBegin(Vocalizer vocalizer, String text, Object context);

        void onSpeakingDone(Vocalizer vocalizer, String text, SpeechError error, Object context);
    }

    private final SpeechKit kit;
    private final Listener listener;

    Vocalizer(SpeechKit kit, Listener listener) {
        this.kit = kit;
        this.listener = listener;
    }

    public void speakMarkupString(final String text, final Object context) {
        kit.post(new Runnable() {
            public void run() {
                listener.onSpeakingBegin(Vocalizer.this, text, context);
                listener.onSpeakingDone(Vocalizer.this, text, null, context);
            }
        });
    }
}
