/*
 * Configuration screen shown when a home-screen widget is placed. It reads the widget id from the
 * launch extras and fills a theme spinner from a resource array. It sets a cancelled result up
 * front, so leaving the screen any other way discards the widget. Pressing OK saves the chosen
 * theme, refreshes the widgets and returns OK with the same id.
 */
package com.ralvavo.remindit.ui;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.ralvavo.remindit.Model;
import com.ralvavo.remindit.R;
import com.ralvavo.remindit.Settings;
import com.ralvavo.remindit.WidgetProvider;

public class WidgetConfigureActivity extends Activity
{
    /**
     * Theme codes. confirm stores the spinner position itself, so position 0 to 3 is the value
     * saved.
     */
    public static final int THEME_LIGHT = 0;
    public static final int THEME_DARK = 1;
    public static final int THEME_TRANSPARENT_LIGHT = 2;
    public static final int THEME_TRANSPARENT_DARK = 3;
    
    /**
     * Stays 0 when the intent has no extras, and becomes INVALID_APPWIDGET_ID when extras exist
     * but lack the id.
     */
    private int widgetId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        UIHelpers.setActivityOrientation(this);
        
        setContentView(R.layout.widget_configure);

        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            widgetId = extras.getInt(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        Button okButton = (Button)findViewById(R.id.widget_ok);
        okButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                confirm();
            }
        });

        Spinner themeSpinner = (Spinner) findViewById(R.id.widget_theme_spinner);
        ArrayAdapter<CharSequence> themeAdapter = ArrayAdapter.createFromResource(
            this, R.array.widget_theme_array, android.R.layout.simple_spinner_item);
        themeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        themeSpinner.setAdapter(themeAdapter);
        
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // Set before the user acts, so Back or any exit other than confirm reports cancellation to
        // the widget host.
        setResult(RESULT_CANCELED, resultValue);
    }

    private void confirm()
    {
        Spinner widgetThemeSpinner = (Spinner) findViewById(R.id.widget_theme_spinner);
        
        // Saved through Settings without the widget id, as a single theme value.
        Settings.setWidgetTheme(this, widgetThemeSpinner.getSelectedItemPosition());
        
        WidgetProvider.update(this, Model.instance(this));

        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        setResult(RESULT_OK, resultValue);
        finish();
    }
}
