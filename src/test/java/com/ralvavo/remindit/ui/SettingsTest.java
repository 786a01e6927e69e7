/*
 * Robolectric tests of the settings and help screens. SettingsActivity.init writes default
 * preferences, and the built activity must expose each listed preference. Listeners attached to
 * some preferences reset ringtones, gate options behind a purchase prompt or warn when the
 * platform voice lacks Russian. Results are read through Settings, the shadow alert dialog and the
 * shadow WebView. latestDialogMessage idles the main looper first, so any dialog posted to the
 * main thread has been shown.
 */
package com.ralvavo.remindit.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.RingtoneManager;
import android.os.Looper;
import android.preference.Preference;
import android.speech.tts.TextToSpeech;
import android.webkit.WebView;

import com.ralvavo.nlp.NlPhraseParser;
import com.ralvavo.remindit.AppTest;
import com.ralvavo.remindit.R;
import com.ralvavo.remindit.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

public class SettingsTest extends AppTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * This throws if no alert dialog has been shown, because getLatestAlertDialog then returns
	 * null.
	 */
	private static String latestDialogMessage() {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void theSettingsOpenWithDefaultsAndFeedTheParser() {
		// Defaults are stored as strings: ringtone type '4' for exact-time reminders, and morning
		// as '7:0', hour:minute without zero padding.
		SettingsActivity.init(context);
		assertEquals("4", Settings.getPrefs(context).getString("settings_ringtone_exact_time", null));
		assertEquals("7:0", Settings.getPrefs(context).getString("personality_MORNING_time", null));

		ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
		SettingsActivity activity = controller.get();
		for (String key : new String[] { "settings_media_button", "settings_ringtone_exact_time", "settings_ringtone_exact_time_uri",
				"settings_ringtone_approx_time", "settings_ringtone_approx_time_uri", "settings_vibro_reminder", "settings_speech_recognition",
				"settings_voice_reminder", "settings_tts", "settings_voice_reminder_screen", "settings_voice_reminder_name",
				"settings_manual_time_input", "settings_google_calendar_account", "settings_google_calendar_sync_mode",
				"settings_google_calendar_event_duration", "personality_MORNING_time", "personality_AFTERNOON_time",
				"personality_EVENING_time", "personality_NIGHT_time" })
			assertNotNull(key, activity.findPreference(key));
		// The custom voice name key is absent from the screen, unlike every key listed above.
		assertNull(activity.findPreference("settings_voice_reminder_custom_name"));

		// The morning time is changed directly in preferences and the activity is paused. A parser
		// built without a model then resolves 'завтра утром' (tomorrow morning) to 8:30, so the
		// test relies on pausing to hand the new value to the parser.
		Settings.getPrefs(context).edit().putString("personality_MORNING_time", "8:30").commit();
		controller.pause();
		NlPhraseParser parser = new NlPhraseParser(null);
		parser.setPhrase("завтра утром");
		assertEquals(date(2026, 12, 17, 8, 30), parser.getDate());
	}

	@Test
	public void aNewRingtoneTypeResetsItsRingtone() {
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		Preference type = activity.findPreference("settings_ringtone_approx_time");
		// Choosing type '4' for approximate-time reminders resets their ringtone URI to the
		// default alarm ringtone.
		type.getOnPreferenceChangeListener().onPreferenceChange(type, "4");
		assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM), Settings.getRingtoneApproxTimeUri(context));
	}

	@Test
	public void purchasesGateTheCustomNameAndTheCalendarAccount() {
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		Preference name = activity.findPreference("settings_voice_reminder_name");
		// The listener returns false, so the preference framework does not store 'custom', and the
		// purchase prompt is shown instead.
		assertFalse(name.getOnPreferenceChangeListener().onPreferenceChange(name, "custom"));
		assertEquals(activity.getString(R.string.shop_product_prompt), latestDialogMessage());

		// Clears the recorded latest dialog so the next check sees only the one the account click
		// opens.
		ShadowAlertDialog.reset();
		Preference account = activity.findPreference("settings_google_calendar_account");
		account.getOnPreferenceClickListener().onPreferenceClick(account);
		assertEquals(activity.getString(R.string.shop_product_prompt), latestDialogMessage());
	}

	@Test
	public void theNativeVoiceWithoutRussianIsWarnedOf() {
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		Preference tts = activity.findPreference("settings_tts");
		// Selecting the platform voice creates a TTS engine. Reporting init success by hand lets
		// the listener check for Russian, which is not registered as available here, so
		// no_tts_warning appears.
		tts.getOnPreferenceChangeListener().onPreferenceChange(tts, Settings.NATIVE_TTS);
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals(activity.getString(R.string.no_tts_warning), latestDialogMessage());
	}

	@Test
	public void helpOpensItsPageWithTheAppNameAndVersion() throws Exception {
		HelpActivity activity = Robolectric.buildActivity(HelpActivity.class).setup().get();
		WebView webView = (WebView) activity.findViewById(R.id.help_webview);
		// The help page is the bundled help.html asset, with the app name and version passed as
		// query parameters. The next check makes sure the asset is packaged.
		assertEquals("file:///android_asset/help.html?app_name=" + activity.getString(R.string.app_name) + "&app_version=Версия 1.1",
				shadowOf(webView).getLastLoadedUrl());
		assertNotNull(activity.getAssets().open("help.html"));
	}
}
