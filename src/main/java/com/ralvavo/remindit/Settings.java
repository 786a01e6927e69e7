/*
 * Static accessors over the app's default SharedPreferences, each reading or writing one key with
 * a fixed default. Several numeric settings are stored as strings and parsed when read. Setters
 * use commit, which writes synchronously and returns whether it succeeded.
 */
package com.ralvavo.remindit;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.ralvavo.remindit.ui.WidgetConfigureActivity;
import com.ralvavo.utils.TimeUtils;

public class Settings {
	public static String GOOGLE_SPEECH_RECOGNITION = "google";
	public static String NUANCE_SPEECH_RECOGNITION = "nuance";
	public static String NATIVE_TTS = "native";
	public static String NUANCE_TTS = "nuance";

	public static String GOOGLE_CALENDAR_SYNC_MODE_ALL = "all";
	public static String GOOGLE_CALENDAR_SYNC_MODE_KEYWORD = "keyword";

	public static SharedPreferences getPrefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Returns false regardless of context or stored preferences; ServerService.start checks this
	 * before launching the upload.
	 */
	public static boolean isDataOptIn(Context context) {
		return false;
	}

	public static boolean isMediaButton(Context context) {
		return getPrefs(context).getBoolean("settings_media_button", false);
	}

	public static int getRingtoneExactTime(Context context) {
		// The stored string is parsed as a RingtoneManager type; the default 4 equals TYPE_ALARM.
		// A non-numeric stored value makes parseInt throw.
		return Integer.parseInt(getPrefs(context).getString("settings_ringtone_exact_time", "4"));
	}

	public static int getRingtoneApproxTime(Context context) {
		// The default 2 equals RingtoneManager.TYPE_NOTIFICATION.
		return Integer.parseInt(getPrefs(context).getString("settings_ringtone_approx_time", "2"));
	}

	public static Uri getRingtoneExactTimeUri(Context context) {
		String uriStr = getPrefs(context).getString("settings_ringtone_exact_time_uri", null);
		// A stored ringtone URI takes precedence; otherwise the system default for the configured
		// ringtone type is used.
		return uriStr != null ? Uri.parse(uriStr) : RingtoneManager.getDefaultUri(getRingtoneExactTime(context));
	}

	public static Uri getRingtoneApproxTimeUri(Context context) {
		String uriStr = getPrefs(context).getString("settings_ringtone_approx_time_uri", null);
		return uriStr != null ? Uri.parse(uriStr) : RingtoneManager.getDefaultUri(getRingtoneApproxTime(context));
	}

	public static boolean isVibroReminder(Context context) {
		return getPrefs(context).getBoolean("settings_vibro_reminder", true);
	}

	public static String getSpeechRecognition(Context context) {
		return getPrefs(context).getString("settings_speech_recognition", GOOGLE_SPEECH_RECOGNITION);
	}

	public static boolean isVoiceReminder(Context context) {
		return getPrefs(context).getBoolean("settings_voice_reminder", false);
	}

	public static String getVoiceReminderName(Context context) {
		String name = getPrefs(context).getString("settings_voice_reminder_name", "");

		// Only these two exact values are returned; anything else, including the empty default,
		// yields an empty string.
		if (!(name.equals("Хозяин") || name.equals("Хозяйка")))
			name = "";

		return name;
	}

	public static String getVoiceReminderCustomName(Context context) {
		return getPrefs(context).getString("settings_voice_reminder_custom_name", "");
	}

	public static int incAppStartsCount(Context context) {
		// Adds one to the stored count and saves it, so the first call returns 1 and later calls
		// return 2, 3 and so on.
		int startsCount = getPrefs(context).getInt("app_starts_count", 0) + 1;
		getPrefs(context).edit().putInt("app_starts_count", startsCount).commit();

		return startsCount;
	}

	public static int getAppStartsCount(Context context) {
		return getPrefs(context).getInt("app_starts_count", 0);
	}

	public static String getLastAppVesrion(Context context) {
		return getPrefs(context).getString("last_app_version", "1.0");
	}

	public static void setLastAppVesrion(Context context, String appVersion) {
		getPrefs(context).edit().putString("last_app_version", appVersion).commit();
	}

	public static String getGoogleCalendarSyncMode(Context context) {
		return getPrefs(context).getString("settings_google_calendar_sync_mode", GOOGLE_CALENDAR_SYNC_MODE_ALL);
	}

	public static String getGoogleCalendarAccountName(Context context) {
		return getPrefs(context).getString("settings_google_calendar_account", null);
	}

	public static void setGoogleCalendarAccountName(Context context, String accountName) {
		getPrefs(context).edit().putString("settings_google_calendar_account", accountName).commit();
	}

	public static long getGoogleCalendarLastSyncTime(Context context) {
		return getPrefs(context).getLong("last_google_calendar_sync_time", 0);
	}

	/**
	 * Stores the current time from TimeUtils.getNow in milliseconds, which
	 * getGoogleCalendarLastSyncTime reads back.
	 */
	public static void setGoogleCalendarLastSyncTime(Context context) {
		getPrefs(context).edit().putLong("last_google_calendar_sync_time", TimeUtils.getNow().getTime()).commit();
	}

	public static long getGoogleCalendarEventDuration(Context context) {
		long duration = 0;
		try {
			// Stored minutes are converted to milliseconds: "15" gives 15*60*1000 = 900,000. A
			// non-numeric value leaves the duration at 0.
			duration = Long.valueOf(getPrefs(context).getString("settings_google_calendar_event_duration", "0")) * 60 * 1000;
		} catch (NumberFormatException e) {
		}

		return duration;
	}

	public static String getVoiceGeneration(Context context) {
		return getPrefs(context).getString("settings_tts", NUANCE_TTS);
	}

	public static boolean setWidgetTheme(Context context, int theme) {
		return getPrefs(context).edit().putInt("widget_theme", theme).commit();
	}

	public static int getWidgetTheme(Context context) {
		// The default theme comes from WidgetConfigureActivity.THEME_LIGHT.
		return getPrefs(context).getInt("widget_theme", WidgetConfigureActivity.THEME_LIGHT);
	}

	public static boolean isManualTimeInput(Context context) {
		return getPrefs(context).getBoolean("settings_manual_time_input", false);
	}
}
