/*
 * Builds the Russian phrase spoken when a reminder fires. getReminderText parses the task text to
 * see whether it names one moment or one period. It turns that into a "now it is" time or an
 * elapsed-duration clause, and rewrites the main task text from the user's first person into
 * second person. It then joins name, time clause and text, either as plain text or as SSML markup.
 * getRandomString picks among fixed variants using a shared Random.
 */
package com.ralvavo.remindit;

import com.ralvavo.nlp.NlElement;
import com.ralvavo.nlp.NlPhraseParser;
import com.ralvavo.nlp.NlTime;
import com.ralvavo.nlp.NlTimePeriod;
import com.ralvavo.utils.TimeUtils;

import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VoiceReminder {
	private static Random rand = new Random();

	public static String getReminderText(String taskText, String mainTaskText, String name, boolean markup) {
		NlPhraseParser parser = new NlPhraseParser(null);
		parser.setPhrase(taskText);
		List<NlElement> phraseElements = parser.getElements();

		int timesCount = 0;
		int periodsCount = 0;
		NlTimePeriod period = null;
		for (NlElement element : phraseElements) {
			if (element instanceof NlTime)
				timesCount++;
			else if (element instanceof NlTimePeriod) {
				period = (NlTimePeriod) element;
				periodsCount++;
			}
		}

		String timeStr = "";
		// Any other mix, such as two times or a time plus a period, yields no time clause.
		if (timesCount == 1 && periodsCount == 0) {
			timeStr = "сейчас " + TimeUtils.getHumanReadableTime(TimeUtils.getNow().getTime());
		} else if (periodsCount == 1 && timesCount == 0) {
			if (period.getTime() > 0) {
				timeStr = TimeUtils.getHumanReadableDuration(period.getTime(), 0);
				String langPattern = "";
				// Finds the first single digit followed by a space and non-digits. For a duration
				// text like "21 час 5 минут", the match is "1 час ", trimmed to "1 час", so the
				// verb agrees with the noun that follows the last digit.
				Pattern regex = Pattern.compile("\\d \\D+");
				Matcher m = regex.matcher(timeStr);
				if (m.find())
					langPattern = m.group(0).trim();

				// The three branches pick the masculine, feminine or neuter past-tense verb to
				// agree with the unit noun; when no listed pattern matches but text exists, the
				// neuter form is used.
				if (langPattern.equals("1 год") || langPattern.equals("1 месяц") || langPattern.equals("1 день") || langPattern.equals("1 час"))
					timeStr = "прошел уже " + timeStr;
				else if (langPattern.equals("1 неделя") || langPattern.equals("1 минута") || langPattern.equals("1 секунда"))
					timeStr = "прошла уже " + timeStr;
				else if (timeStr.length() > 0)
					timeStr = "прошло уже " + timeStr;
			}
		}

		String taskMainText = mainTaskText.toLowerCase();
		// Any word starting with the reminder verb becomes a random variant, and first-person
		// pronouns become second-person, so the phrase speaks to the user.
		taskMainText = taskMainText.replaceAll("(напомни.*?\\b)", getRandomString(new String[] { "напоминание", "напоминаю" })).replaceAll("\\bменя\\b", "себя")
				.replaceAll("\\bмне\\b", "тебе").replaceAll("\\bя\\b", "ты").replaceAll("пожалуйста|пожалуста", "");
		if (taskMainText.matches(".*((разбуди.*?\\b)|(будильник.*?\\b)|(подъем\\b)|(встать\\b)).*")) {
			// nextInt(100) is 0..99, so 80 of 100 draws give a short wake-up command and 20 give a
			// longer saying.
			if (rand.nextInt(100) >= 20)
				taskMainText = getRandomString(new String[] { "давай подъём", "пора вставать", "просыпайся уже", "надо просыпаться" });
			else
				taskMainText = getRandomString(new String[] { "кто рано встает тому бог дает", "чем больше спишь, тем больше хочется",
						"кто хочет много знать, тому надо мало спать", "солнышко уже проснулось просыпайся и ты", "вставать или не вставать - вот в чём вопрос",
						"я понимаю что очень хочется спать но уже пора вставать", "сколько можно спать?", "ну ты соня!", "я уже проснулась - давай и ты вставай" });
		}
		// If the rewriting removed all the text, a generic reminder word is spoken instead.
		if (taskMainText.length() == 0)
			taskMainText = getRandomString(new String[] { "напоминание", "напоминаю" });

		StringBuffer resultText = new StringBuffer();
		if (markup) {
			resultText.append("<?xml version=\"1.0\"?>");
			resultText
					.append("<speak version=\"1.0\" xmlns=\"http://www.w3.org/2001/10/synthesis\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.w3.org/2001/10/synthesis  http://www.w3.org/TR/speech-synthesis/synthesis.xsd\" xml:lang=\"ru-RU\">");

			if (name.length() > 0)
				resultText.append(name + " <break/> ");

			if (timeStr.length() > 0)
				resultText.append(timeStr + " <break/> ");

			// Only the task text is escaped for XML; the ampersand is replaced first so that the
			// entities added for angle brackets are not escaped twice.
			resultText.append(taskMainText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
			resultText.append("<break time=\"1s\"/>");
			resultText.append("</speak>");
		} else {
			if (name.length() > 0)
				resultText.append(name + " ");

			if (timeStr.length() > 0)
				resultText.append(timeStr + " ");

			resultText.append(taskMainText);
		}

		return resultText.toString();
	}

	private static String getRandomString(String[] variants) {
		int variantIndex = rand.nextInt(variants.length);
		return variants[variantIndex];
	}

}
