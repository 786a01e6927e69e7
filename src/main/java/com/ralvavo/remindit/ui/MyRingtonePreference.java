/*
 * A ringtone picker preference that takes its default value and its listed ringtone type from
 * Settings, chosen by which of two keys it is bound to. Any other key keeps the stock
 * RingtonePreference behaviour.
 */
package com.ralvavo.remindit.ui;

import android.content.Context;
import android.preference.RingtonePreference;
import android.util.AttributeSet;

import com.ralvavo.remindit.Settings;

public class MyRingtonePreference extends RingtonePreference {
    public MyRingtonePreference(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);

        initialize();
    }

    public MyRingtonePreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        initialize();
    }

    public MyRingtonePreference(Context context) {
        super(context);

        initialize();
    }

    private void initialize() {
        // Runs from every constructor, so the default URI string from Settings is set before the
        // preference is shown.
        if (getKey().equals("settings_ringtone_exact_time_uri")) {
            setDefaultValue(Settings.getRingtoneExactTimeUri(getContext())
                    .toString());
        } else if (getKey().equals("settings_ringtone_approx_time_uri")) {
            setDefaultValue(Settings.getRingtoneApproxTimeUri(getContext())
                    .toString());
        }
    }

    @Override
    protected void onClick() {
        // The type is reread on each click, before super.onClick opens the picker, so a type just
        // changed in RingtoneTypePreference applies to the next pick.
        if (getKey().equals("settings_ringtone_exact_time_uri")) {
            int type = Settings.getRingtoneExactTime(getContext());
            setRingtoneType(type);
        } else if (getKey().equals("settings_ringtone_approx_time_uri")) {
            int type = Settings.getRingtoneApproxTime(getContext());
            setRingtoneType(type);
        }

        super.onClick();
    }
}
