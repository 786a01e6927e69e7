/*
 * When the user selects a ringtone type, resets the paired URI preference to the system default
 * for that type. "settings_ringtone_exact_time" writes "settings_ringtone_exact_time_uri", and
 * "settings_ringtone_approx_time" writes its own "_uri" key.
 */
package com.ralvavo.remindit.ui;

import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * ListPreference для выбора типа мелодии напоминания
 */
public class RingtoneTypePreference extends ListPreference {
    public RingtoneTypePreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        initialize();
    }

    public RingtoneTypePreference(Context context) {
        super(context);

        initialize();
    }

    private void initialize() {
        setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference,
                    Object newValue) {
                // Entry values must be integer strings; for example, "4" parses to 4,
                // RingtoneManager.TYPE_ALARM.
                int type = Integer.parseInt((String) newValue);
                if (getKey().equals("settings_ringtone_exact_time")) {
                    setDefaultRingtoneUri("settings_ringtone_exact_time_uri",
                            type);
                } else if (getKey().equals("settings_ringtone_approx_time")) {
                    setDefaultRingtoneUri(
                            "settings_ringtone_approx_time_uri", type);
                }
                // Returning true lets the new type be stored; this listener runs before that
                // store.
                return true;
            }
        });
    }

    /**
     * Сохраняет адрес мелодии по умолчанию для заданного типа мелодии.
     * 
     * @param ringtoneTypeUriKey
     *            Ключ для привязки адреса
     */
    private void setDefaultRingtoneUri(String ringtoneTypeUriKey,
            int defaultRingtoneType) {
        Uri defauldUri = RingtoneManager.getDefaultUri(defaultRingtoneType);
        // commit() writes synchronously, so the default URI is saved when the listener returns.
        getSharedPreferences().edit().putString(ringtoneTypeUriKey,
                defauldUri.toString()).commit();
    }
}
