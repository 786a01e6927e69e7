/*
 * Decides whether the device counts as a tablet from the screen size class, and fixes activity
 * orientation to match. Phones are locked to portrait, and tablets follow the user's rotation
 * setting.
 */
package com.ralvavo.remindit.ui;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

public class UIHelpers
{
    public static boolean isTablet(Context ctx)
    {
        Configuration config = ctx.getResources().getConfiguration();
        // screenLayout packs several flags, so the mask keeps only the size bits before they are
        // compared.
        int screenSize = config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE || screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    public static void setActivityOrientation(Activity activity)
    {
        if (isTablet(activity))
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        else
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
}
