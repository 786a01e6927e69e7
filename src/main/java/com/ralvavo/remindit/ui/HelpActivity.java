/*
 * Shows the bundled help page in a transparent WebView and passes the application label and
 * version name to it as URL query parameters.
 */
package com.ralvavo.remindit.ui;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebView;

import com.ralvavo.remindit.R;

public class HelpActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        UIHelpers.setActivityOrientation(this);
        setContentView(R.layout.help);

        WebView wv = (WebView) findViewById(R.id.help_webview);
        wv.setBackgroundColor(Color.TRANSPARENT);
        // JavaScript is enabled for the loaded asset page.
        wv.getSettings().setJavaScriptEnabled(true);
        String appName = "?";
        String appVersion = "?";
        // If the package lookup throws, both values stay "?" and the page still loads.
        try
        {
            PackageInfo pi = getPackageManager().getPackageInfo(
                    getPackageName(), 0);
            appName = getPackageManager().getApplicationLabel(pi.applicationInfo)
                    .toString();
            appVersion = pi.versionName;
        }
        catch (Exception e)
        {
            // ignore
        }

        // TODO убрать эту строку с локалью
        String url = "file:///android_asset/help.html?app_name=" + appName
                + "&app_version=" + "Версия" + " " + appVersion;
        wv.loadUrl(url);
    }
}
