/*
 * Builds the preferences screen from R.xml.settings and wires its behavior. Features tied to a
 * shop purchase either work or open a purchase prompt: the Google Calendar account choice and the
 * custom voice reminder name. Choosing the native speech engine checks whether Russian voice data
 * is installed. Dialogs are built on demand in onCreateDialog by integer id and shown with
 * showDialog. The static init writes defaults once per process, including the four time-of-day
 * preferences stored as "h:m" strings, and initPersonality converts those strings to milliseconds
 * for Personality; onPause repeats that conversion so edits take effect when the screen is left.
 */
package com.ralvavo.remindit.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.speech.tts.TextToSpeech;
import android.text.InputFilter;
import android.text.InputType;

import com.ralvavo.nlp.Personality;
import com.ralvavo.nlp.TimeReference;
import com.ralvavo.remindit.GoogleCalendar;
import com.ralvavo.remindit.OnMediaButtonReceiver;
import com.ralvavo.remindit.R;
import com.ralvavo.remindit.Settings;
import com.ralvavo.remindit.Testing;
import com.ralvavo.remindit.shop.ShopActivity;
import com.ralvavo.remindit.shop.ShopDatabase;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SettingsActivity extends PreferenceActivity {

	/**
	 * Dialog ids passed to showDialog and dispatched in onCreateDialog; each must be distinct.
	 */
	private static final int GOOGLE_ACCOUNT_DIALOG = 1;
	private static final int SHOP_PROMPT_DIALOG = 2;
	private static final int TTS_WARNING_DIALOG = 3;
	/**
	 * Preference keys that must match the keys declared in R.xml.settings, since findPreference
	 * returns null for an unknown key and the casts and calls in onCreate would then fail.
	 */
	private static final String GOOGLE_CALENDAR_ACCOUNT = "settings_google_calendar_account";
	private static final String VOICE_REMINDER_NAME = "settings_voice_reminder_name";
	private static final String VOICE_REMINDER_CUSTOM_NAME = "settings_voice_reminder_custom_name";
	private static final String VOICE_REMINDER_SCREEN = "settings_voice_reminder_screen";
	private static final String GOOGLE_CALENDAR_SYNC_MODE = "settings_google_calendar_sync_mode";
	private static final String GOOGLE_CALENDAR_EVENT_DURATION = "settings_google_calendar_event_duration";
	private static final String TTS = "settings_tts";

	/**
	 * The time-of-day references whose clock times are stored as preferences;
	 * setDefaultTimeReferences and initPersonality both iterate over exactly these four.
	 */
	private static final TimeReference[] TIME_REFERENCES = { TimeReference.MORNING, TimeReference.AFTERNOON,
			TimeReference.EVENING, TimeReference.NIGHT };

	/**
	 * Static, so init applies defaults only once per process no matter how many contexts call it.
	 */
	private static boolean isInitialized;
	/**
	 * Engine created only to probe language support after the user picks the native engine;
	 * checkTTS and onDestroy shut it down and clear it.
	 */
	private TextToSpeech textToSpeech;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		UIHelpers.setActivityOrientation(this);

		addPreferencesFromResource(R.xml.settings);

		Preference googleCalendarAccountPreference = findPreference(GOOGLE_CALENDAR_ACCOUNT);

		// The account preference is clickable either way; owning the google_calendar_sync product
		// or being a beta tester decides whether a click opens the account chooser or the shop
		// prompt.
		if (ShopDatabase.isProductBought(this, "google_calendar_sync") || Testing.isBetaTester(this))
			googleCalendarAccountPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					showDialog(GOOGLE_ACCOUNT_DIALOG);
					return true;
				}
			});
		else
			googleCalendarAccountPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					showDialog(SHOP_PROMPT_DIALOG);
					return true;
				}
			});

		// Sets the summary and enabled state from the stored account before the screen is shown.
		updateGoogleCalendarPreferences();

		boolean isVoiceReminderCustomizingBought = ShopDatabase.isProductBought(this,
				"voice_reminder_customizing")
				|| Testing.isBetaTester(this);

		PreferenceScreen voiceReminderScreen = (PreferenceScreen) findPreference(VOICE_REMINDER_SCREEN);
		Preference voiceReminderName = findPreference(VOICE_REMINDER_NAME);
		Preference voiceReminderCustomName = findPreference(VOICE_REMINDER_CUSTOM_NAME);

		// Only one of the two name preferences stays on the screen: buyers get the custom name
		// preference, everyone else keeps the list.
		if (isVoiceReminderCustomizingBought) {
			voiceReminderScreen.removePreference(voiceReminderName);
		} else {
			voiceReminderScreen.removePreference(voiceReminderCustomName);

			// Picking the "custom" entry without the purchase opens the shop prompt and returns
			// false, which rejects the change so the stored value stays as it was; any other entry
			// is accepted.
			voiceReminderName.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					boolean result = true;
					String customName = "custom";
					if (((String) newValue).equals(customName)) {
						showDialog(SHOP_PROMPT_DIALOG);
						result = false;
					}
					return result;
				}
			});
		}

		Preference ttsPreference = findPreference(TTS);
		ttsPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Any earlier probe engine is shut down before a new one replaces it, so repeated
				// selections do not leave engines running.
				if (((String) newValue).equals(Settings.NATIVE_TTS)) {
					if (textToSpeech != null)
						textToSpeech.shutdown();
					textToSpeech = new TextToSpeech(SettingsActivity.this, new TextToSpeech.OnInitListener() {
						@Override
						public void onInit(int status) {
							Handler handler = new Handler();
							// checkTTS is run through the message queue
							handler.post(new Runnable() {
								@Override
								public void run() {
									checkTTS();
								}
							});
						}
					});
				}
				// Returns true in every case, so the selection is saved even when the warning
				// dialog appears.
				return true;
			}
		});

		// Numeric keyboard plus a three-character limit, so values above 999 cannot be typed.
		EditTextPreference googleCalendarEventDurationPreference = (EditTextPreference) findPreference(GOOGLE_CALENDAR_EVENT_DURATION);
		googleCalendarEventDurationPreference.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
		googleCalendarEventDurationPreference.getEditText().setFilters(
				new InputFilter[] { new InputFilter.LengthFilter(3) });
	}

	/**
	 * Any of the three AVAILABLE results counts as support for the Russian locale; anything else
	 * shows the warning. The engine is released either way, and nothing happens if onDestroy
	 * already cleared it.
	 */
	private void checkTTS() {
		if (textToSpeech != null) {
			int langAvail = textToSpeech.isLanguageAvailable(new Locale("ru"));
			if (langAvail != TextToSpeech.LANG_AVAILABLE && langAvail != TextToSpeech.LANG_COUNTRY_AVAILABLE
					&& langAvail != TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE) {
				showDialog(TTS_WARNING_DIALOG);
			}
			textToSpeech.shutdown();
			textToSpeech = null;
		}
	}

	/**
	 * Shows the chosen account name as the summary, or the default hint when none is stored; sync
	 * mode and event duration are enabled only when an account is set and the account preference
	 * itself is enabled.
	 */
	private void updateGoogleCalendarPreferences() {
		String accountName = Settings.getGoogleCalendarAccountName(this);

		Preference googleCalendarAccountPreference = findPreference(GOOGLE_CALENDAR_ACCOUNT);
		if (accountName != null)
			googleCalendarAccountPreference.setSummary(accountName);
		else
			googleCalendarAccountPreference.setSummary(getString(R.string.settings_google_calendar_account_summary));

		Preference googleCalendarSyncModePreference = findPreference(GOOGLE_CALENDAR_SYNC_MODE);
		googleCalendarSyncModePreference.setEnabled(googleCalendarAccountPreference.isEnabled() && accountName != null);

		Preference googleCalendarEventDurationPreference = findPreference(GOOGLE_CALENDAR_EVENT_DURATION);
		googleCalendarEventDurationPreference.setEnabled(googleCalendarAccountPreference.isEnabled()
				&& accountName != null);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Re-reads the time-of-day preferences into Personality each time the screen is left, so
		// edited times take effect without a restart.
		initPersonality(this);
	}

	@Override
	protected void onDestroy() {
		// Releases a probe engine whose init callback has not yet run checkTTS.
		if (textToSpeech != null) {
			textToSpeech.shutdown();
			textToSpeech = null;
		}
		OnMediaButtonReceiver.updateServiceState(this);
		super.onDestroy();
	}

	public static void init(Context context) {
		// Order matters: XML defaults are applied first, then missing time-of-day keys are filled,
		// and only then are they parsed into Personality. With readAgain false, setDefaultValues
		// does nothing if defaults were applied before.
		if (!isInitialized) {
			PreferenceManager.setDefaultValues(context, R.xml.settings, false);
			setDefaultTimeReferences(context);
			initPersonality(context);
			isInitialized = true;
		}
	}

	/**
	 * Parses each stored "h:m" string into milliseconds, e.g. "7:30" gives 7*3,600,000 + 30*60,000
	 * = 27,000,000. Keys with no stored value are left out of the map rather than defaulted here.
	 * A value without a colon or with non-numeric parts throws.
	 */
	private static void initPersonality(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Map<TimeReference, Long> timeRefs = new HashMap<TimeReference, Long>();
		for (TimeReference timeRef : TIME_REFERENCES) {
			String timeStr = prefs.getString(getTimeReferenceKey(timeRef), null);
			if (timeStr != null) {
				String[] parsedTime = timeStr.split(":");
				int hours = Integer.parseInt(parsedTime[0]);
				int minutes = Integer.parseInt(parsedTime[1]);
				long time = 1000L * 60 * 60 * hours + 1000L * 60 * minutes;
				timeRefs.put(timeRef, time);
			}
		}
		Personality.init(timeRefs);
	}

	/**
	 * Writes Personality's default for each time reference whose key is absent, turning
	 * milliseconds back into "h:m" without zero padding: 27,000,000 gives "7:30", and 8 h 5 min
	 * gives "8:5", which initPersonality still parses. Existing values are never overwritten, and
	 * commit writes synchronously.
	 */
	private static void setDefaultTimeReferences(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		for (TimeReference timeRef : TIME_REFERENCES) {
			String key = getTimeReferenceKey(timeRef);
			long time = Personality.getDefaultTime(timeRef);
			if (!prefs.contains(key)) {
				int hours = (int) (time / (1000L * 60 * 60));
				int minutes = (int) ((time - hours * (1000L * 60 * 60)) / (1000L * 60));
				editor.putString(key, hours + ":" + minutes);
			}
		}
		editor.commit();
	}

	/**
	 * Builds keys such as personality_MORNING_time from the enum constant name, so renaming a
	 * constant orphans its stored time.
	 */
	private static String getTimeReferenceKey(TimeReference timeRef) {
		return "personality_" + timeRef.name() + "_time";
	}

	/**
	 * The activity calls this the first time each id is shown and reuses the built dialog for
	 * later showDialog calls, so the account list reflects the accounts present when it was first
	 * built.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		if (id == GOOGLE_ACCOUNT_DIALOG) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.settings_google_calendar_account_title));
			final Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
			// Slot 0 is the off entry, shifting accounts by one: with two accounts, names has
			// three items and tapping item 2 selects accounts[1].
			String[] names = new String[accounts.length + 1];
			names[0] = getString(R.string.google_calendar_off);
			for (int i = 0; i < accounts.length; i++)
				names[i + 1] = accounts[i].name;
			builder.setItems(names, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (which == 0) {
						// Choosing off clears the stored account at once. Choosing an account
						// stores it only after login succeeds, and a failed login shows an error
						// while keeping the previous account.
						Settings.setGoogleCalendarAccountName(SettingsActivity.this, null);
						updateGoogleCalendarPreferences();
					} else {
						final String accountName = accounts[which - 1].name;
						GoogleCalendar gcal = new GoogleCalendar(SettingsActivity.this, accountName);
						gcal.login(new GoogleCalendar.ResultCallback() {
							@Override
							public void onSuccess(Object result) {
								Settings.setGoogleCalendarAccountName(SettingsActivity.this, accountName);
								updateGoogleCalendarPreferences();
							}

							@Override
							public void onException(Exception e) {
								ErrorDialog.show(SettingsActivity.this, getString(R.string.choosing_google_account_error));
							}

							@Override
							public void onCancel() {
							}
						});
					}
				}
			});

			dialog = builder.create();
		} else if (id == SHOP_PROMPT_DIALOG) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.shop_product_prompt));
			builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					startActivity(new Intent(SettingsActivity.this, ShopActivity.class));
				}
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});

			dialog = builder.create();
		} else if (id == TTS_WARNING_DIALOG) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.no_tts_warning)
					.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			dialog = builder.create();
		} else {
			// Unknown ids fall through to the framework.
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}
}
