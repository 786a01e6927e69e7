package com.ralvavo.nlp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralvavo.utils.TimeUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/** The parser as the app calls it, with the clock pinned to Wednesday 16.12.2026 12:00. */
public class NlPhraseParserTest {
	private final Tag shop = tag(1, "Магазин", "Магазин*");
	private final Tag work = tag(2, "Работа", "работа, офис*");
	private NlPhraseParser parser;

	private static Tag tag(long id, String name, String keywords) {
		Tag tag = new Tag(id);
		tag.setName(name);
		tag.setKeywordsStr(keywords);
		return tag;
	}

	static Date date(int year, int month, int day, int hours, int minutes) {
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(year, month - 1, day, hours, minutes);
		return cal.getTime();
	}

	@Before
	public void pinClock() {
		TimeUtils.setNowDate(date(2026, 12, 16, 12, 0));
		parser = new NlPhraseParser(new TagDataProvider() {
			public Tag getTagById(long tagId) {
				return null;
			}

			public List<Tag> getTags() {
				return Arrays.asList(shop, work);
			}

			public void addTag(Tag tag) {
			}

			public void updateTag(Tag tag) {
			}

			public void deleteTag(Tag tag) {
			}
		});
		parser.setCalendarCommandHandling(true);
	}

	@After
	public void unpin() {
		TimeUtils.setNowDate(null);
		Personality.init(null);
	}

	private Date parse(String phrase) {
		parser.setPhrase(phrase);
		return parser.getDate();
	}

	@Test
	public void tagKeywordsAreFoundOnceWithTheWordKeptInTheMainText() {
		parse("напомни в 10 что купить хлеб в Магазине, а потом в магазин у офиса");
		assertEquals(Arrays.asList(shop, work), parser.getTags());
		assertTrue(parser.getMainText().contains("в Магазине"));

		parse("купить хлеб дома");
		assertEquals(Collections.emptyList(), parser.getTags());
		assertTrue(NlPhraseParser.isPhraseContainsTag("Зайти в МАГАЗИН", shop));
		assertFalse(NlPhraseParser.isPhraseContainsTag("работать дома", work));
	}

	@Test
	public void commandWords() {
		parse("запиши купить хлеб");
		assertEquals(AiCommand.REMEMBER, parser.getCommand());
		parse("напомни купить хлеб");
		assertEquals(AiCommand.REMIND, parser.getCommand());
		parse("разбуди меня в 7");
		assertEquals(AiCommand.WAKE_UP, parser.getCommand());
		parse("добавь в календарь встречу завтра в 15");
		assertEquals(AiCommand.REMIND, parser.getCommand());
		assertTrue(parser.hasCalendarCommand());
		assertEquals("встречу", parser.getMainText());
	}

	@Test
	public void timesOfDay() {
		assertEquals(date(2026, 12, 16, 15, 0), parse("в 15 позвонить"));
		assertEquals(date(2026, 12, 16, 15, 30), parse("позвонить в 15:30"));
		// A 12-hour time already passed moves to the evening; a wake-up keeps the morning
		assertEquals(date(2026, 12, 16, 22, 0), parse("в 10 позвонить"));
		assertEquals(date(2026, 12, 17, 7, 0), parse("разбуди меня в 7"));
		assertEquals(date(2026, 12, 17, 5, 0), parse("в 5 утра"));
		assertEquals(date(2026, 12, 16, 21, 0), parse("в 9 вечера"));
		// Midnight of a named day is the one that ends it, as with "12 ночи"
		assertEquals(date(2026, 12, 18, 0, 0), parse("завтра в полночь"));
		assertEquals(0, parser.getDuration());
	}

	@Test
	public void relativePeriods() {
		assertEquals(date(2026, 12, 16, 12, 15), parse("через 15 минут"));
		assertTrue(parser.isDateRelative());
		assertEquals(date(2026, 12, 16, 12, 25), parse("через двадцать пять минут"));
		assertEquals(date(2026, 12, 18, 18, 0), parse("в 6 через 2 дня"));
		assertEquals(date(2026, 12, 17, 10, 0), parse("завтра в 10"));
		assertFalse(parser.isDateRelative());
	}

	@Test
	public void datesWithoutTimeTakeTheAfternoon() {
		assertEquals(date(2026, 12, 17, 13, 0), parse("завтра"));
		assertEquals(TimeUtils.DAY, parser.getDuration());
		assertEquals(date(2026, 12, 18, 13, 0), parse("в пятницу"));
		assertEquals(date(2026, 12, 25, 13, 0), parse("25 декабря"));
		assertEquals(date(2027, 1, 1, 13, 0), parse("в январе"));
		assertEquals(date(2027, 3, 1, 13, 0), parse("весной"));
		TimeUtils.setNowDate(date(2019, 6, 1, 12, 0));
		assertEquals(date(2020, 1, 1, 13, 0), parse("в 2020 году"));
		assertNull(parse("купить хлеб"));
	}

	@Test
	public void updateKeepsChangedElements() {
		parse("позвонить завтра в 15");
		parser.getElements().remove(1);
		parser.update();
		assertEquals(date(2026, 12, 16, 15, 0), parser.getDate());
	}

	@Test
	public void hundredsInWordsAreNominative() {
		parse("пятьсот рублей");
		assertEquals(NlCase.NOMINATIVE, NlMorphology.getCase((NlNumber) parser.getElements().get(0)));
	}

	@Test
	public void partsOfTheDayFollowPersonality() {
		assertEquals(date(2026, 12, 17, 7, 0), parse("завтра утром"));
		Personality.init(Collections.singletonMap(TimeReference.MORNING, 8 * TimeUtils.HOUR + 30 * TimeUtils.MINUTE));
		assertEquals(date(2026, 12, 17, 8, 30), parse("завтра утром"));
	}

	@Test
	public void aDelimiterEndsTheTimeSearch() {
		assertEquals(date(2026, 12, 16, 22, 0), parse("напомни в 10 что в 15 встреча"));
		assertEquals("напомни что в 15 встреча", parser.getMainText());
		assertEquals(date(2026, 12, 17, 15, 0), parse("про встречу в 15 завтра"));
	}

	@Test
	public void textsWithoutTimes() {
		parse("купить хлеб завтра в 10:30");
		assertEquals("купить хлеб", parser.getMainText());
		assertEquals("завтра в 10 30", parser.getTimeText());
		assertEquals("купить хлеб в 10 30", parser.getTextWithoutDate());
		assertEquals("купить хлеб завтра", parser.getTextWithoutTime());
	}

	@Test
	public void wordingOfDurationsAndDates() {
		assertEquals("25 минут", TimeUtils.getHumanReadableDuration(25 * TimeUtils.MINUTE, 0));
		assertEquals("12 минут", TimeUtils.getHumanReadableDuration(12 * TimeUtils.MINUTE, 0));
		assertEquals("1 час 1 минуту", TimeUtils.getHumanReadableDuration(TimeUtils.HOUR + TimeUtils.MINUTE, 1));
		assertEquals("3 недели 1 день назад", TimeUtils.getHumanReadableDuration(-22 * TimeUtils.DAY, 0));
		assertEquals("завтра в 10:00", TimeUtils.getHumanReadableDateTimeForPresent(date(2026, 12, 17, 10, 0), false));
		assertEquals("21.12.2026 (понедельник) в 10:00", TimeUtils.getHumanReadableDateTimeForPresent(date(2026, 12, 21, 10, 0), true));
	}
}
