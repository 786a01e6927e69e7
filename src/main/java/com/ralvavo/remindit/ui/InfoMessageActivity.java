/*
 * Displays a header, an HTML file from the app assets and a single button, all chosen by the
 * caller through intent extras. The static start method packs those extras, and onCreate reads
 * them back under the same keys. The button only finishes the activity.
 */
package com.ralvavo.remindit.ui;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.ralvavo.remindit.R;

public class InfoMessageActivity extends Activity {
    private static final String INTENT_EXTRA_HEADER = "TITLE";
    private static final String INTENT_EXTRA_INFO_FILE = "INFO_FILE";
    private static final String INTENT_EXTRA_BUTTON_TEXT = "BUTTON_TEXT";

    public static void start(Context context, String header, String infoFile,
            String buttonText) {
        Intent intent = new Intent(context, InfoMessageActivity.class);
        intent.putExtra(INTENT_EXTRA_HEADER, header);
        intent.putExtra(INTENT_EXTRA_INFO_FILE, infoFile);
        intent.putExtra(INTENT_EXTRA_BUTTON_TEXT, buttonText);
        // Request code 0 with FLAG_UPDATE_CURRENT means a matching existing PendingIntent gets
        // these extras, and the intent is sent at once rather than kept.
        PendingIntent pi = PendingIntent.getActivity(context, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            pi.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled PendingIntent is only logged, and the activity does not open.
            Log.w(InfoMessageActivity.class.getName(), e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UIHelpers.setActivityOrientation(this);

        setContentView(R.layout.info_message);
        // Set header
        TextView headerTextView = (TextView) findViewById(R.id.info_header);
        // Expects the extras bundle to be present, as start() always supplies it.
        headerTextView.setText(getIntent().getExtras().getString(
                INTENT_EXTRA_HEADER));

        // Set content
        WebView wv = (WebView) findViewById(R.id.info_webview);
        wv.setBackgroundColor(Color.TRANSPARENT);
        wv.loadUrl("file:///android_asset/" + getIntent().getExtras().getString(
                INTENT_EXTRA_INFO_FILE));

        // Set button
        Button button = (Button) findViewById(R.id.info_button);
        button.setText(getIntent().getExtras().getString(
                INTENT_EXTRA_BUTTON_TEXT));
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                InfoMessageActivity.this.finish();
            }
        });
    }
}
