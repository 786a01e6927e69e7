/*
 * Shows a modal dialog, even over the lock screen, while DragonMobile recognizes speech or speaks
 * text, and passes the outcome to a DialogListener. Callers use startRecognition or startSpeaking.
 * Each one starts the engine with this dialog as the callback object and then shows the dialog.
 * The SpeechKit callbacks update the progress text and end by dismissing the dialog. For speaking,
 * the music stream volume is matched to another stream for the duration and restored in onStop,
 * and a 30-second timer fails the request if playback has not begun by then.
 */
package com.ralvavo.remindit.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.ralvavo.remindit.DragonMobile;
import com.ralvavo.remindit.R;
import com.nuance.nmdp.speechkit.Recognition;
import com.nuance.nmdp.speechkit.Recognizer;
import com.nuance.nmdp.speechkit.SpeechError;
import com.nuance.nmdp.speechkit.Vocalizer;

import java.util.ArrayList;

public class DragonMobileDialog extends Dialog implements Recognizer.Listener,
        Vocalizer.Listener {
    /**
     * 30*1000 milliseconds, i.e. 30 seconds, measured from the end of startSpeaking until
     * onSpeakingBegin removes the timer.
     */
    private static final long MAX_SPEAKING_TIME = 30 * 1000;

    // Коды ошибок SpeechKit
    private static final int ERROR_CODE_CONNECTION = 1;
    private static final int ERROR_CODE_CANCELED = 5;

    /**
     * Implemented by the caller; every one of these is invoked just before the dialog dismisses
     * itself.
     */
    public interface DialogListener {
        void onSpeakFinished();

        void onRecognitionFinished(ArrayList<String> result);

        void onError(String error, int errorCode);
    }

    private DialogListener dialogListener;

    /**
     * Created with the dialog, so it posts to the looper of the thread that constructs it; it is
     * used only for the speaking timeout.
     */
    private Handler handler = new Handler();

    /**
     * -1 means no volume has been saved, so onStop skips the restore; startSpeaking overwrites it
     * with the current music volume.
     */
    private int originalVolume = -1;

    /**
     * Если озвучивание не началось за MAX_SPEAKING_TIME, считаем, что возникла
     * проблема соединения, и прекращаем работу с ошибкой.
     */
    private Runnable longConnectionForSpeaking = new Runnable() {
        public void run() {
            DragonMobile.stop();

            String errorMessage = getContext().getString(
                    R.string.too_long_connection_error);

            // Error code 0 is reported here, which differs from the SpeechKit codes 1 and 5 tested
            // in the callbacks.
            dialogListener.onError(errorMessage, 0);
            Log.w(getClass().getName(), errorMessage);

            dismiss();
        }
    };

    private String title;

    public DragonMobileDialog(Activity activity, DialogListener dialogListener,
            String title) {
        super(activity, R.style.DialogTheme);

        this.dialogListener = dialogListener;
        this.title = title;

        setOwnerActivity(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // необходимо для показа поверх экрана блокировки
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        setContentView(R.layout.dragon_mobile_dialog);

        // по нажатию на кнопку отмены прекращаем обработку команды
        Button cancelButton = (Button) findViewById(R.id.cancel_button);
        // Stops the engine first, then cancel() closes the dialog, which also runs onStop.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DragonMobile.stop();
                cancel();
            }
        });

        TextView headerText = (TextView) findViewById(R.id.header_text);
        headerText.setText(title);
    }

    // Начать распознавание
    public void startRecognition() {
        // The engine is started before show(). The layout is inflated in onCreate during the first
        // show, and the progress-text callbacks rely on that layout.
        DragonMobile.startRecognizer(this);

        this.show();
    }

    // Начать озвучивание
    public void startSpeaking(String markupText, int audioType) {
        AudioManager audioManager = (AudioManager) getContext()
                .getSystemService(Context.AUDIO_SERVICE);

        // Запоминаю исходное значение громкости
        originalVolume = audioManager
                .getStreamVolume(AudioManager.STREAM_MUSIC);
        // The chosen stream's level is scaled to the music range with integer division. For
        // example, ring at 2 of 7 with a music max of 15 gives 2*15/7 = 4, which the ring/alarm
        // branch below doubles to 8.
        int originalVolumeOfType = audioManager.getStreamVolume(audioType);
        int volumeOfTypeMax = audioManager.getStreamMaxVolume(audioType);
        int volumeMax = audioManager
                .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // в соответствии с текущей громкостью устанавливаем ту же относительную
        // громкость медиаплееру
        int newVolume = (originalVolumeOfType) * volumeMax / volumeOfTypeMax;

        // Для потоков будильника и звонка громкость удваивается
        if (audioType == AudioManager.STREAM_ALARM
                || audioType == AudioManager.STREAM_RING) {
            newVolume *= 2;
        }

        // Устанавливаю на уровень громкости сигналов напоминания.
        audioManager
                .setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0);

        // The volume is set before the vocalizer starts, so playback begins at the adjusted level.
        DragonMobile.startVocalizer(this, getContext(), markupText);

        this.show();
        // The timer is posted after show(). If onSpeakingBegin does not remove it,
        // longConnectionForSpeaking fires after 30 seconds.
        handler.postDelayed(longConnectionForSpeaking, MAX_SPEAKING_TIME);
    }

    protected void onStop() {
        // Runs whenever the dialog closes, by dismiss or cancel, so the engine is stopped, the
        // saved volume restored and a pending timeout removed, whichever path closed it.
        DragonMobile.stop();

        if (originalVolume != -1) {
            // Восстанавливаю прошлую громкость
            AudioManager audioManager = (AudioManager) getContext()
                    .getSystemService(Context.AUDIO_SERVICE);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                    originalVolume, 0);
        }
        handler.removeCallbacks(longConnectionForSpeaking);

        super.onStop();
    }

    public void onError(Recognizer recognizer, SpeechError error) {
        // A cancellation returns early, without notifying the listener and without dismissing.
        if (error.getErrorCode() == ERROR_CODE_CANCELED) {
            // Отмена — сообщение об ошибке не показываем
            return;
        }

        StringBuffer errorMessage = new StringBuffer();
        if (error.getErrorCode() == ERROR_CODE_CONNECTION) {
            errorMessage.append(getContext()
                    .getString(R.string.connection_error));
        } else {
            errorMessage.append(getContext().getString(
                    R.string.recognition_error));
        }

        // SpeechKit's suggestion, when present, is appended after a space to the localized
        // message.
        if (error.getSuggestion() != null) {
            errorMessage.append(" ");
            errorMessage.append(error.getSuggestion());
        }

        dialogListener.onError(errorMessage.toString(), error.getErrorCode());
        // The detailed error text goes only to the log, not to the listener.
        Log.w(getClass().getName(), error.getErrorDetail());

        dismiss();
    }

    public void onRecordingBegin(Recognizer recognizer) {
        TextView progressText = (TextView) findViewById(R.id.progress_text);
        progressText.setText(R.string.voice_recognition_recording);
    }

    public void onRecordingDone(Recognizer recognizer) {
        TextView progressText = (TextView) findViewById(R.id.progress_text);
        progressText.setText(R.string.voice_recognition_processing);
    }

    public void onResults(Recognizer recognizer, Recognition results) {
        // Copies every result text in index order; with zero results the listener gets an empty
        // list.
        ArrayList<String> textResults = new ArrayList<String>(results
                .getResultCount());

        for (int i = 0; i < results.getResultCount(); i++) {
            textResults.add(results.getResult(i).getText());
        }

        dialogListener.onRecognitionFinished(textResults);
        dismiss();
    }

    public void onSpeakingBegin(Vocalizer vocalizer, String text, Object context) {
        // Playback has started, so the connection timeout no longer applies.
        handler.removeCallbacks(longConnectionForSpeaking);

        TextView progressText = (TextView) findViewById(R.id.progress_text);
        progressText.setText(R.string.voice_speaking_playing);
    }

    public void onSpeakingDone(Vocalizer vocalizer, String text,
            SpeechError error, Object context) {
        if (error != null) {
            // A cancelled vocalization skips the listener but still reaches dismiss below.
            if (error.getErrorCode() == ERROR_CODE_CANCELED) {
                // Отмена — сообщение об ошибке не показываем
            } else {
                StringBuffer errorMessage = new StringBuffer();
                // Unlike recognition, other codes get no generic message here, so the text holds
                // only the suggestion or is empty.
                if (error.getErrorCode() == ERROR_CODE_CONNECTION) {
                    errorMessage.append(getContext().getString(
                            R.string.connection_error));
                }

                if (error.getSuggestion() != null) {
                    errorMessage.append(" ");
                    errorMessage.append(error.getSuggestion());
                }

                dialogListener.onError(errorMessage.toString(), error
                        .getErrorCode());
                Log.w(getClass().getName(), error.getErrorDetail());
            }
        } else {
            dialogListener.onSpeakFinished();
        }

        // Reached on every branch: success, error or cancellation.
        dismiss();
    }
}
