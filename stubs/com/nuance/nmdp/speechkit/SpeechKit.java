/*
 * Stand-in for the Nuance SpeechKit client (a speech server that can't be had here): it keeps no
 * connection; recognizers answer with what the run says the user said (system property
 * "speechkit.said"), and vocalizers report begin and done at once.
 */
package com.nuance.nmdp.speechkit;

import android.content.Context;
import android.os.Handler;

public class SpeechKit {
    private Handler handler;
    private boolean cancelled;

    public static SpeechKit initialize(Context context, String appId, String server, int port, boolean ssl, byte[] appKey) {
        return new SpeechKit();
    }

    public void connect() {
    }

    public void release() {
        cancelCurrent();
    }

    public Recognizer createRecognizer(String type, int endOfSpeech, String language, Recognizer.Listener listener, Handler handler) {
        this.handler = handler;
        cancelled = false;
        return new Recognizer(this, listener);
    }

    public Vocalizer createVocalizerWithLanguage(String language, Vocalizer.Listener listener, Handler handler) {
        this.handler = handler;
        cancelled = false;
        return new Vocalizer(this, listener);
    }

    public void cancelCurrent() {
        cancelled = true;
    }

    /** Runs the callback on the listener's handler unless the session was cancelled meanwhile. */
    void post(final Runnable callback) {
        handler.post(new Runnable() {
            public void run() {
                if (!cancelled) {
                    callback.run();
                }
            }
        });
    }
}
