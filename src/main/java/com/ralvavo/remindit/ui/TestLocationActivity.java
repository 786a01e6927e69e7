/*
 * Shows a piece of text passed in the launch intent, lighting the screen and appearing over the
 * lock screen, then vibrates for 500 ms. The static start method builds the intent and fires it
 * through a PendingIntent, so any Context can trigger it.
 */
package com.ralvavo.remindit.ui;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.WindowManager;
import android.widget.TextView;

import com.ralvavo.remindit.R;

public class TestLocationActivity extends Activity
{
    public final static String INTENT_EXTRA_INFO = "info";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        UIHelpers.setActivityOrientation(this);

        // These flags let the text appear even when the device is locked and the screen is off.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        setContentView(R.layout.test_location);

        // Requires the intent to carry extras. start always supplies the info extra, and a launch
        // without extras fails here.
        String info = getIntent().getExtras().getString(INTENT_EXTRA_INFO);

        TextView textView = (TextView) findViewById(R.id.test_location_textview);
        textView.setText(info);

        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(500);
    }

    public static void start(Context ctx, String info)
    {
        Intent intent = new Intent(ctx, TestLocationActivity.class);
        intent.putExtra(INTENT_EXTRA_INFO, info);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every call and
        // replaces its extra with the newest info.
        PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        try
        {
            // If the PendingIntent has been cancelled, the exception is swallowed and nothing is
            // shown.
            pendingIntent.send();
        }
        catch (PendingIntent.CanceledException e)
        {
        }
    }
}
