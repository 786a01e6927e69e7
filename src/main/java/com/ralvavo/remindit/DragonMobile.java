/*
 * Wraps one shared SpeechKit instance, used for speech recognition and speech output in Russian,
 * behind static methods. init must run first to store a Context in a static field, and the
 * SpeechKit object is created lazily on the first connect or start call. The isStarted flag lets
 * only one recognizer or vocalizer run at a time: the start methods set it and return null when it
 * is already set, and only stop clears it. disconnect releases the kit only while nothing is
 * started.
 */
package com.ralvavo.remindit;

import android.content.Context;
import android.os.Handler;

import com.nuance.nmdp.speechkit.Recognizer;
import com.nuance.nmdp.speechkit.SpeechKit;
import com.nuance.nmdp.speechkit.Vocalizer;

public class DragonMobile {
    
    public static void init(Context context) {
        // Only the first non-null context is kept; later calls change nothing, including the
        // started flag.
        if (appContext == null && context != null) {
            appContext = context;
            isStarted = false;
        }
    }
    
    private static SpeechKit getSpeechKit() {
        // disconnect clears this field, so the next call builds a new instance.
        if (speechKit == null) {
            speechKit = SpeechKit.initialize(appContext, APP_ID, SERVER, PORT, SSL, APP_KEY);
        }
        return speechKit;
    }

    public static void connect() {
        assert appContext != null;
        getSpeechKit().connect();
    }
    
    public static void disconnect() {
        // Skipped while a session is started, so an active recognizer or vocalizer keeps its kit.
        if (speechKit != null && !isStarted) {
            speechKit.release();
            speechKit = null;
        }
    }
    
    public static Recognizer startRecognizer(Recognizer.Listener listener) {
        assert appContext != null;
        Recognizer recognizer = null;
        
        // When a session is already running, nothing is created and null is returned, so callers
        // must check the result.
        if (!isStarted) {
            isStarted = true;
            recognizer = getSpeechKit().createRecognizer("dictation", 1, "ru_RU", listener, handler);
            recognizer.start();
        }
        return recognizer;
    }

    public static Vocalizer startVocalizer(Vocalizer.Listener listener, Context context, String markupText) {
        assert appContext != null;
        Vocalizer vocalizer = null;

        if (!isStarted) {
            isStarted = true;
            vocalizer = getSpeechKit().createVocalizerWithLanguage("ru_RU", listener, handler);
            vocalizer.speakMarkupString(markupText, context);
        }
        return vocalizer;
    }
    
    public static boolean isStarted() {
        return isStarted;
    }

    /**
     * Clears the flag even when no kit exists, and this is the only place in this class that
     * clears it, so a finished session needs stop before another start can succeed.
     */
    public static void stop() {
        if (speechKit != null) {
            speechKit.cancelCurrent();
        }
        isStarted = false;
    }
    
    public static final String SERVER = "gh.nmdp.nuancemobility.net";
    public static final int PORT = 443;
    public static final boolean SSL = false;
    public static final String APP_ID = "YOUR_APP_ID";
    // Placeholder for the application key issued by the speech service
    static public final byte APP_KEY[] = new byte[64];

    private static Context appContext;
    /**
     * A Handler built with no arguments binds to the Looper of the thread that first loads this
     * class; it is passed to SpeechKit with every recognizer and vocalizer.
     */
    private static Handler handler = new Handler();
    private static boolean isStarted;
    
    private static SpeechKit speechKit;
}
