/*
 * Shows a full-screen reminder for one task and alerts the user by speech, sound and vibration
 * until the task is finished, postponed or the alert is silenced. The static start and repeat
 * methods wake the screen and launch the activity. onCreate loads the task, wires the controls and
 * calls startReminder, which picks voice or sound and schedules a repeat alarm. A repeat intent
 * that reaches a running instance arrives through onNewIntent and replays the alert. Postponement
 * comes from a preset dialog, typed text or speech recognition; all three are parsed into either
 * an absolute date or a duration, and handlePostpone saves the result. The media player is static
 * and shared by every instance, with an owner field so that each instance stops only its own
 * sound.
 */
package com.ralvavo.remindit.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ralvavo.nlp.NlPhraseParser;
import com.ralvavo.remindit.DragonMobile;
import com.ralvavo.remindit.Model;
import com.ralvavo.remindit.R;
import com.ralvavo.remindit.Settings;
import com.ralvavo.remindit.Task;
import com.ralvavo.remindit.Testing;
import com.ralvavo.remindit.VoiceReminder;
import com.ralvavo.remindit.WidgetProvider;
import com.ralvavo.remindit.shop.ShopDatabase;
import com.ralvavo.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class TaskReminderActivity extends Activity
{
    /**
     * Timeout for the screen wake lock in wakeupDevice; the lock is acquired with a timeout, so it
     * releases itself after 15 s.
     */
    private static final long MIN_WAKEUP_TIME = 15000;
    /**
     * While a phone call is active, startReminder reposts itself at this interval, so the alert is
     * retried every 5 s until the line is idle.
     */
    private static final long ACTIVE_CALL_DELAY = 5000;
    /**
     * Delay handed to Model.repeatAlarm: 5 * 60 * 1000 = 300000 ms between repeats.
     */
    private static final long REPEATS_DELAY = 5 * 60 * 1000;
    /**
     * repeatsCount starts at 0 and onNewIntent raises it before replaying, so repeats are
     * scheduled at counts 0 and 1 but not at 2. An instance that stays open therefore alerts at
     * most three times.
     */
    private static final long MAX_REPEATS_COUNT = 2;
    /**
     * Upper bound for one sound: playSound posts stopSoundRunnable with this delay, so a looping
     * ringtone stops after 60 s.
     */
    private static final long MAX_SOUND_DURATION = 60 * 1000;
    
    /**
     * Id passed to showDialog. It shares the value 1 with the request code below, but dialog ids
     * and activity request codes are separate numbering spaces.
     */
    private static final int DIALOG_POSTPONE = 1;
    
    private static final int VOICE_RECOGNITION_REQUEST_CODE = 1;
    
    /**
     * Extra key that both start and repeat fill and onCreate reads.
     */
    private static final String INTENT_EXTRA_TASK_ID = "task_id";
    
    /**
     * One handler for every instance; it carries the call retry, the sound auto-stop and the
     * text-to-speech init callback.
     */
    private static Handler handler = new Handler();
    /**
     * Static so that a new instance, or the auto-stop timer, can stop a sound started by another
     * instance.
     */
    private static MediaPlayer mediaPlayer;
    /**
     * onStop stops the sound only when this field equals the stopping instance, so a newer
     * reminder's sound survives an older screen closing.
     */
    private static Activity mediaPlayerOwnerActivity; // activity for which we started mediaPlayer
    /**
     * Posted by playSound and removed in stopSoundStatic. Because it is static, it stops whatever
     * player is current when it fires.
     */
    private static Runnable stopSoundRunnable = new Runnable()
    {
        public void run()
        {
            Log.i(getClass().getName(), "Sound auto stop");
            stopSoundStatic();
        }
    };
    
    /**
     * Set in onCreate. If the lookup fails or the task is already done, the activity finishes
     * before any method below can use it.
     */
    private Task task;
    /**
     * False until the manual item of the postpone dialog is chosen. While false, a touch on the
     * postpone field opens the dialog instead of the keyboard.
     */
    private boolean postponeManualMode;
    /**
     * setPostponedDateText sets at most one of these two fields and clears the other. When neither
     * is set, getPostponedDuration falls back to the model's default for the task.
     */
    private Date postponedDate;
    private long postponedDuration; // if postpone by duration rather than by date
    private long repeatsCount;
    /**
     * Alarm returned by the last scheduleReminderRepeating call. Key presses, touches and onStop
     * cancel it; handlePostpone clears it so onStop leaves the new schedule alone.
     */
    private PendingIntent repeatPendingIntent;
    /**
     * Created lazily by startNativeVoice, reused for later repeats and shut down in onStop.
     */
    private TextToSpeech textToSpeech;
    
    /**
     * Holds the last Nuance dialog, whether it is speaking or recognising; onStop dismisses it.
     */
    private DragonMobileDialog dragonMobileDialog;
    
    /**
     * Posted by startReminder while a call is active and removed in onStop, so the retry loop ends
     * when the screen is left.
     */
    private Runnable delayedReminderRunnable = new Runnable()
    {
        public void run()
        {
            startReminder();
        }
    };
    
    /** Starts reminder activity */
    public static void start(Context context, long taskId)
    {
        // Turns the screen on before the activity is launched.
        wakeupDevice(context);
        
        Intent intent = new Intent(context, TaskReminderActivity.class);
        intent.putExtra(INTENT_EXTRA_TASK_ID, taskId);
        // PendingIntent matching ignores extras. This per-task data URI keeps tasks apart, so
        // FLAG_UPDATE_CURRENT does not overwrite another pending task's id with this one.
        Uri uri = new Uri.Builder().scheme("task").appendPath(String.valueOf(taskId)).build();
        intent.setData(uri);
        PendingIntent sender = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        try
        {
            sender.send();
        } 
        catch (PendingIntent.CanceledException e)
        {
            // do nothing
        }
    }
    
    /** Starts reminder activity for reminder repeating */
    public static void repeat(Context context, long taskId)
    {
        wakeupDevice(context);
        
        Intent intent = new Intent(context, TaskReminderActivity.class);
        intent.putExtra(INTENT_EXTRA_TASK_ID, taskId);
        // With SINGLE_TOP, a reminder screen already on top receives the intent in onNewIntent and
        // counts a repeat. If it is not on top, a new instance starts with repeatsCount at 0.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent sender = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        try
        {
            sender.send();
        } 
        catch (PendingIntent.CanceledException e)
        {
            Log.w(TaskReminderActivity.class.getName(), e);
        }
    }
    
    private static void wakeupDevice(Context context)
    {
        // wakeup screen
        PowerManager pm = (PowerManager) context.getSystemService(POWER_SERVICE);
        // Acts only when the screen is off. ACQUIRE_CAUSES_WAKEUP makes the bright lock switch the
        // display on, and the timed acquire lets it lapse after MIN_WAKEUP_TIME.
        if (!pm.isScreenOn())
            pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, 
                TaskReminderActivity.class.getName()).acquire(MIN_WAKEUP_TIME);
    }
    
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        UIHelpers.setActivityOrientation(this);
        
        // for turn screen on on start
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | 
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        
        // Later calls in this class use Model.instance() without a context.
        final Model model = Model.instance(this);
        final long taskId = getIntent().getExtras().getLong(INTENT_EXTRA_TASK_ID);
        
        Log.i(getClass().getName(), "onCreate, task id " + taskId);
        
        this.task = model.getTaskById(taskId);
        // A deleted or already finished task needs no alert, so the screen closes before any
        // layout or sound.
        if (task == null)
        {
            finish();
            return;
        }
        // probably done in some other place
        if (task.isDone())
        {
            finish();
            return;
        }
        
        setContentView(R.layout.reminder);
        
        TextView taskText = (TextView) findViewById(R.id.reminder_task_text);
        taskText.setText(task.getMainText());
        
        EditText postponeEdit = (EditText) findViewById(R.id.reminder_postpone_edittext);
        // accept postpone date text
        postponeEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // The soft keyboard reports DONE or an unspecified action with a null event. A
                // hardware Enter key sends an event, and only its key-down is accepted, so one
                // press is not handled twice.
                if ((actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_UNSPECIFIED)
                    && ((event == null) || (event.getAction() == KeyEvent.ACTION_DOWN)))
                {
                    acceptPostponedDateTextAndCloseVirtualKeyboard();
                    handled = true;
                }
                return handled;
            }
        });
        // Every touch stops the sound. Before manual mode, the touch is consumed and the preset
        // dialog opens, so the field gets no focus or keyboard. After manual mode is chosen,
        // returning false lets normal editing proceed.
        postponeEdit.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                boolean consumed = false;
                stopSound();
                if (!postponeManualMode)
                {
                    showDialog(DIALOG_POSTPONE);
                    consumed = true;
                }
                return consumed;
            }
        });
        // Neither postpone field is set yet, so this shows the default duration, e.g. "in" plus
        // the model's duration.
        updatePostponedDateUI();
        
        ImageButton changePostponeButton = (ImageButton) findViewById(R.id.reminder_postpone_voice_button);
        changePostponeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                stopSound();
                startSpeechRecognition();
            }
        });
        
        Button postponeButton = (Button) findViewById(R.id.reminder_postpone_button);
        postponeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                handlePostpone();
            }
        });
        
        Button finishButton = (Button) findViewById(R.id.reminder_finish_button);
        finishButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                // Marking the task done and saving comes before finish. The repeat alarm is still
                // set, so onStop cancels it.
                task.setDone(true);
                model.updateTask(task);
                
                stopSound();
                // exit activity
                finish();
            }
        });
        
        // will be needed on start reminder
        DragonMobile.init(getApplicationContext());
        
        // From the start, the volume keys adjust the stream the reminder will use. startSound may
        // set it again with the same result.
        setVolumeControlStream(getTaskReminderStreamType());
        
        startReminder();
    }
    
    private void handlePostpone()
    {
        // Picks up text typed into the field but never confirmed with the keyboard action.
        acceptPostponedDateTextAndCloseVirtualKeyboard();
        // With an absolute date, that date becomes the reminder date. Otherwise the reminder date
        // is now plus the duration and the duration is stored too; for example, 10 minutes chosen
        // at 12:00 gives 12:10 and 600000 ms.
        task.setReminderDate(getPostponedDate());
        if (postponedDate == null)
            task.setPostponedDuration(getPostponedDuration());
        Model.instance(this).updateTask(task);
        
        stopSound();
        // exit activity (schedule reminder on new reminder date)
        repeatPendingIntent = null; // needed in order to not cancel just scheduled reminder on onStop
        finish();
    }

    protected void onDestroy()
    {
        // Refreshes the widget, since this screen may have marked the task done or moved its
        // reminder.
        WidgetProvider.update(this, Model.instance());
        DragonMobile.disconnect();
        
        super.onDestroy();
    }
    
    /**
     * Leaving the screen tears down every active alert source: Nuance speech, text-to-speech, the
     * call retry loop, this instance's sound and the pending repeat.
     */
    protected void onStop()
    {
        Log.i(TaskReminderActivity.class.getName(), "onStop");
        
        DragonMobile.disconnect();
        if (dragonMobileDialog != null)
        {
            dragonMobileDialog.dismiss();
            dragonMobileDialog = null;
        }
        
        if (textToSpeech != null)
        {
            textToSpeech.shutdown();
            textToSpeech = null;
        }
        
        handler.removeCallbacks(delayedReminderRunnable);
        // Another reminder instance may own the shared player by now; its sound must keep playing.
        if (mediaPlayerOwnerActivity == this)
            stopSound();
        cancelReminderRepeating();
        
        super.onStop();
    }
    
    private Date getPostponedDate()
    {
        // Without a date, the target is computed at call time; for example, a 15-minute duration
        // gives now + 900000 ms.
        return postponedDate != null ? postponedDate : new Date(TimeUtils.getNow().getTime() + getPostponedDuration());
    }

    private long getPostponedDuration()
    {
        // A relative parse that yields zero or a negative span falls back to the model's default
        // here.
        return postponedDuration > 0 ? postponedDuration : Model.instance().getPostponedReminderDuration(task);
    }

    private void updatePostponedDateUI()
    {
        EditText postponeEdit = (EditText) findViewById(R.id.reminder_postpone_edittext);
        // An absolute date is shown as "until" plus the date; a duration is shown as "in" plus the
        // duration with one unit.
        if (postponedDate != null)
            postponeEdit.setText(getString(R.string.until_time) + " " 
                    + TimeUtils.getHumanReadableDateTimeForPresent(postponedDate, false));
        else
            postponeEdit.setText(getString(R.string.in_time) + " " 
                    + TimeUtils.getHumanReadableDuration(getPostponedDuration(), 1));
    }
    
    private void startReminder()
    {
        // Any state other than idle, ringing or off-hook, counts as active. No repeat alarm is
        // scheduled until an attempt actually alerts.
        if (isCallActive(this))
        {
            // delayed reminder if call is now active
            Log.i(getClass().getName(), "Call is active, delay sound reminders");
            handler.postDelayed(delayedReminderRunnable, ACTIVE_CALL_DELAY);
        }
        else
        {
            // Because && binds tighter than ||, voice is used when voice reminders are on and the
            // engine is native, or the engine is Nuance with a network and DragonMobile not
            // already started. In every other case the sound and vibration play directly.
            if (Settings.isVoiceReminder(this) && 
                 (Settings.getVoiceGeneration(this).equals(Settings.NATIVE_TTS) 
                    || Settings.getVoiceGeneration(this).equals(Settings.NUANCE_TTS) && isOnline() && !DragonMobile.isStarted()))
                startVoice();
            else
            {
                startSound();
                startVibro();
            }
                
            // Scheduled on both paths, since the voice path also ends in sound and vibration
            // through onVoiceFinished.
            scheduleReminderRepeating();
        }
    }
    
    private void startSound()
    {
        Log.i(TaskReminderActivity.class.getName(), "Start sound reminder");
        
        // Reminder types other than the two cases keep 0 and null, so nothing plays for them.
        int ringtoneType = 0;
        Uri ringtoneUri = null;
        switch (task.getReminderType())
        {
        case EXACT_TIME:
            ringtoneType = Settings.getRingtoneExactTime(this);
            ringtoneUri = Settings.getRingtoneExactTimeUri(this);
            break;
            
        case APPROX_TIME:
            ringtoneType = Settings.getRingtoneApproxTime(this);
            ringtoneUri = Settings.getRingtoneApproxTimeUri(this);
            break;
        }
        
        int streamType = getStreamType(ringtoneType);
        // Needs a ringtone type, a stream and a non-empty URI; anything less only logs a warning.
        if (ringtoneType != 0 && streamType != 0 && ringtoneUri != null && ringtoneUri.toString().length() > 0)
        {
            setVolumeControlStream(streamType);
            playSound(ringtoneUri, streamType);
        }
        else
            Log.w(getClass().getName(), "Can't play sound");
    }
    
    /**
     * Alarm, notification and ringtone types play on the stream of the same kind; any other value
     * plays on the music stream.
     */
    private int getStreamType(int ringtoneType)
    {
        int streamType;
        switch (ringtoneType)
        {
        case RingtoneManager.TYPE_ALARM:
            streamType = AudioManager.STREAM_ALARM;
            break;
            
        case RingtoneManager.TYPE_NOTIFICATION:
            streamType = AudioManager.STREAM_NOTIFICATION;
            break;
        
        case RingtoneManager.TYPE_RINGTONE:
            streamType = AudioManager.STREAM_RING;
            break;
            
        default:
            streamType = AudioManager.STREAM_MUSIC;
            break;
        }
        
        return streamType;
    }
    
    private void startVibro()
    {
        if (Settings.isVibroReminder(this))
        {
            // start vibro
            Vibrator vibro = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            // The first value is a delay, so the pattern is three 300 ms buzzes separated by 300
            // ms pauses, about 1.8 s in all; -1 plays it once.
            vibro.vibrate(new long[] { 300, 300, 300, 300, 300, 300 }, -1);
        }
    }
    
    private void startVoice()
    {
        if (Settings.getVoiceGeneration(this).equals(Settings.NATIVE_TTS))
            startNativeVoice();
        else
            startNuanceVoice();
    }
        
    private void startNativeVoice()
    {
        Log.i(TaskReminderActivity.class.getName(), "Start native voice reminder");
        
        // The engine survives between repeats within one instance, so later alerts skip
        // initialisation.
        if (this.textToSpeech == null)
        {
            // create instance
            this.textToSpeech = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
                public void onInit(final int status)
                {
                    // Moves the init result onto the shared handler before the instance fields are
                    // touched.
                    handler.post(new Runnable() {
                        public void run()
                        {
                            if (status == TextToSpeech.SUCCESS)
                                onNativeVoiceInitialized();
                            else
                            {
                                Log.w(getClass().getName(), "TextToSpeech init status " + status);
                                // Clearing the field makes the next startNativeVoice build a fresh
                                // engine. onVoiceFinished still plays the sound.
                                textToSpeech = null; // not initialized
                                onVoiceFinished();
                            }
                        }
                    });
                }
            });
        }
        else
            onNativeVoiceInitialized();
    }
    
    private void onNativeVoiceInitialized()
    {
        if (textToSpeech != null)
        {
            Locale russLanguage = new Locale("ru");
            // Any of the three available results means the Russian locale can be set; anything
            // else skips speech and goes straight to sound.
            int result = textToSpeech.isLanguageAvailable(russLanguage);
            if (result == TextToSpeech.LANG_AVAILABLE 
                || result == TextToSpeech.LANG_COUNTRY_AVAILABLE || result == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE)
            {
                textToSpeech.setLanguage(russLanguage);
                
                // The completion listener fires only for utterances that carry an utterance id,
                // which is why the params below include one. Completion leads to sound and
                // vibration.
                textToSpeech.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
                    public void onUtteranceCompleted(String utteranceId)
                    {
                        onVoiceFinished();
                    }
                });
                
                HashMap<String, String> params = new HashMap<String, String>();
                // set volume
                params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(getTaskReminderStreamType()));
                // utterance completed callback
                params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "end of speech");
                String text = VoiceReminder.getReminderText(task.getText(), task.getMainText(), getVoiceReminderName(), false);
                // QUEUE_FLUSH drops any utterance still queued from an earlier alert.
                textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, params);
            }
            else
            {
                Log.w(TaskReminderActivity.class.getName(), "TextToSpeech doesn't support Russian: " + result);
                onVoiceFinished();
            }
        }
        else
            onVoiceFinished();
    }
    
    private void startNuanceVoice()
    {
        Log.i(TaskReminderActivity.class.getName(), "Start nuance voice reminder");
        
        // Both the speak-finished and the error callbacks lead to onVoiceFinished, so sound and
        // vibration follow even when remote speech fails.
        this.dragonMobileDialog = new DragonMobileDialog(this, new DragonMobileDialog.DialogListener() {
            public void onSpeakFinished()
            {
                onVoiceFinished();
            }
            
            public void onRecognitionFinished(ArrayList<String> matches)
            {
                // do nothing
            }
            
            public void onError(String errorMessage, int errorCode)
            {
                onVoiceFinished();
            }
        }, getString(R.string.voice_reminder));
        
        // Same text builder as the native path, with the last flag true here and false there; the
        // result goes to the dialog as its markup string.
        String markupString = VoiceReminder.getReminderText(task.getText(), task.getMainText(), getVoiceReminderName(), true);
        int volumeStream = getTaskReminderStreamType(); 
        this.dragonMobileDialog.startSpeaking(markupString, volumeStream);
    }

    private String getVoiceReminderName()
    {
        String name;
        // The custom name is used only after the product is bought or for a beta tester; otherwise
        // the standard name setting is used.
        if (ShopDatabase.isProductBought(this, "voice_reminder_customizing")
                || Testing.isBetaTester(this))
            name = Settings.getVoiceReminderCustomName(this);
        else
            name = Settings.getVoiceReminderName(this);
        return name;
    }
    
    /**
     * Maps the task's ringtone setting to a stream the same way startSound does, e.g. an alarm
     * ringtone gives the alarm stream. It is used for volume keys and speech.
     */
    private int getTaskReminderStreamType()
    {
        int streamType;
        switch (task.getReminderType())
        {
        case EXACT_TIME:
            streamType = getStreamType(Settings.getRingtoneExactTime(this));
            break;
            
        case APPROX_TIME:
            streamType = getStreamType(Settings.getRingtoneApproxTime(this));
            break;

        default:
            streamType = AudioManager.STREAM_MUSIC;
            break;
        }
        
        return streamType;
    }
    
    /**
     * Runs after speech ends or fails, so a voice reminder is always followed by the normal sound
     * and vibration.
     */
    private void onVoiceFinished()
    {
        startSound();
        startVibro();
    }
    
    private void playSound(Uri uri, int streamType)
    {
        // Stops any current player, whichever instance owns it, so at most one reminder sound
        // plays.
        stopSound();
        
        try 
        {
            // start reminder sound
            mediaPlayerOwnerActivity = this;
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(this, uri);
            AudioManager manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // At zero volume the player is created but never prepared; it stays in the field until
            // the next stop releases it.
            if (manager.getStreamVolume(streamType) != 0)
            {
                Log.i(getClass().getName(), "Start sound player");
                mediaPlayer.setAudioStreamType(streamType); 
                // Notification sounds play once; other types loop until stopped or until the 60 s
                // auto-stop.
                mediaPlayer.setLooping(streamType != AudioManager.STREAM_NOTIFICATION);        
                mediaPlayer.prepare();
                mediaPlayer.start();
                handler.postDelayed(stopSoundRunnable, MAX_SOUND_DURATION);
            }
            else
                Log.w(TaskReminderActivity.class.getName(), "Don't play sound because volume is zero");
        } 
        catch (Exception e) 
        {
            Log.w(TaskReminderActivity.class.getName(), e);
        }
    }
    
    private static void stopSoundStatic()
    {
        if (mediaPlayer != null)
        {
            // Cancels the pending auto-stop, so it cannot later cut short a player started
            // afterwards.
            handler.removeCallbacks(stopSoundRunnable);
            // A player left unprepared (zero volume, failed setup) can't be stopped, only released
            if (mediaPlayer.isPlaying())
                mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            mediaPlayerOwnerActivity = null;
        }
    }
    
    private void stopSound()
    {
        stopSoundStatic();
        
        // Stops speech but keeps the engine for reuse. Vibration and a Nuance dialog are not
        // stopped here.
        if (textToSpeech != null)
            textToSpeech.stop();
    }
    
    private void scheduleReminderRepeating()
    {
        // Example: counts 0 and 1 schedule a repeat; at 2 none is scheduled.
        if (repeatsCount < MAX_REPEATS_COUNT)
            repeatPendingIntent = Model.instance().repeatAlarm(task, REPEATS_DELAY);
    }
    
    private void cancelReminderRepeating()
    {
        if (repeatPendingIntent != null)
            repeatPendingIntent.cancel();
    }
    
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        
        Log.i(getClass().getName(), "onNewIntent, repeatsCount " + repeatsCount);
        
        // The count rises before the replay, so the check in scheduleReminderRepeating sees the
        // current repeat.
        repeatsCount++;
        startReminder();
    }
    
    private void startSpeechRecognition()
    {
        // Both recognisers are reached over the network. Offline, only an error dialog appears and
        // the postponement stays as it was.
        if (isOnline())
        {
            if (Settings.getSpeechRecognition(this).equals(Settings.NUANCE_SPEECH_RECOGNITION))
                startNuanceSpeechRecognition();
            else
                startGoogleSpeechRecognition();
        }
        else
            ErrorDialog.show(this, getString(R.string.task_no_internet_error));
    }
        
    private void startGoogleSpeechRecognition()
    {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ru");        
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.reminder_recognition_hint));
        try 
        {
            // When no recogniser activity is installed, the launch throws a RuntimeException,
            // which this catch turns into an error dialog.
            startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
        }     
        catch (RuntimeException e)
        {
            ErrorDialog.show(this, getString(R.string.task_no_recognition_error));
            Log.w(getClass().getName(), e);
        }
    }
    
    private void startNuanceSpeechRecognition()
    {
        this.dragonMobileDialog = new DragonMobileDialog(this, new DragonMobileDialog.DialogListener() {
            public void onSpeakFinished()
            {
                // do nothing
            }
            
            public void onRecognitionFinished(ArrayList<String> matches)
            {
                // Nuance results go through the same path as Google's, so both update the
                // postponement the same way.
                applyVoiceRecognitionResults(matches);
            }
            
            public void onError(String errorMessage, int errorCode)
            {
                ErrorDialog.show(TaskReminderActivity.this, errorMessage);
            }
        }, getString(R.string.reminder_recognition_hint));
        this.dragonMobileDialog.startRecognition();        
    }
    
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        // A cancelled or failed recognition leaves the postponement unchanged.
        if (requestCode == VOICE_RECOGNITION_REQUEST_CODE && resultCode == RESULT_OK) 
        {
            ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            applyVoiceRecognitionResults(matches);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void applyVoiceRecognitionResults(ArrayList<String> matches)
    {
        // Only the top match is parsed; an empty list changes nothing.
        if (matches.size() > 0)
            setPostponedDateText(matches.get(0));
            
    }

    private void acceptPostponedDateTextAndCloseVirtualKeyboard()
    {
        EditText edit = (EditText) findViewById(R.id.reminder_postpone_edittext);
        InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard before parsing, whether the text is accepted or not.
        mgr.hideSoftInputFromWindow(edit.getWindowToken(), 0);
        
        setPostponedDateText(edit.getText().toString());
    }

    private void setPostponedDateText(String text)
    {
        NlPhraseParser parser = new NlPhraseParser(Model.instance());
        parser.setTimePeriodPriority(true);
        parser.setPhrase(text);
        // Unparseable text leaves both fields and the displayed text as they were, so the earlier
        // choice or the default still applies.
        if (parser.getDate() != null)
        {
            if (parser.isDateRelative())
            {
                // A relative phrase is kept as a span, so handlePostpone measures it from the
                // moment of confirmation. For example, a parse giving now + 30 min stores 1800000
                // ms.
                postponedDuration = parser.getDate().getTime() - TimeUtils.getNow().getTime();
                postponedDate = null;
            }
            else
            {
                // Absolute dates are kept as is. The duration is cleared, so handlePostpone stores
                // no postponed duration for them.
                postponedDate = parser.getDate();
                postponedDuration = 0;
            }
            updatePostponedDateUI();
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
        boolean result;
        
        // Volume keys pass through without silencing, so the user can change the loudness of a
        // playing reminder.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
            result = super.onKeyDown(keyCode, event);
        else
        {
            stopSound();
            cancelReminderRepeating();
            
            // Consuming Back keeps the screen open, so the task must be finished or postponed; the
            // sound and repeat are already stopped.
            if (keyCode == KeyEvent.KEYCODE_BACK)
                result = true; // so back doesn't exit screen
            else
                result = super.onKeyDown(keyCode, event);
        }
        
        return result;
    } 

    public boolean onTouchEvent(MotionEvent event) 
    {
        // Reached for touches that no view consumed, such as taps on empty parts of the screen;
        // they silence the alert and cancel the repeat.
        stopSound();
        cancelReminderRepeating();
        return super.onTouchEvent(event);
    }
    
    public boolean isOnline()
    {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A connection still being set up counts as online.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }
    
    public boolean isCallActive(Context context)
    {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Ringing and off-hook both count as an active call.
        return telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE;
    }
    
    protected Dialog onCreateDialog(int id) 
    {
        Dialog dialog;
        if(id == DIALOG_POSTPONE) 
        {
            // The manual entry must stay last, since the click handler detects it as index length
            // - 1.
            final CharSequence[] items = { 
                 getString(R.string.reminder_postpone_variant1),
                 getString(R.string.reminder_postpone_variant2),
                 getString(R.string.reminder_postpone_variant3),
                 getString(R.string.reminder_postpone_variant4),
                 getString(R.string.reminder_postpone_variant5),
                 getString(R.string.reminder_postpone_manual)
            };
            
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.reminder_postpone_title));
            // No item is preselected, so every tap is a real choice.
            builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item)
                {
                    // Switches the postpone field to normal editing and opens the keyboard;
                    // nothing is saved until the user confirms.
                    if (item == items.length - 1) // manual postpone date entry
                    {
                        dialog.dismiss();
                        postponeManualMode = true;
                        InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        mgr.toggleSoftInput(0, 0);
                    }
                    else
                    {
                        // Preset text is parsed like typed text, and the choice takes effect at
                        // once. If parsing fails, handlePostpone uses the earlier choice or the
                        // default.
                        setPostponedDateText(items[item].toString());
                        dialog.dismiss();
                        handlePostpone();
                    }
                }
            });
            // showDialog keeps the dialog built here and shows the same instance on later calls
            // with this id.
            dialog = builder.create();
        }
        else
            dialog = super.onCreateDialog(id);
            
        return dialog;
    }
}
