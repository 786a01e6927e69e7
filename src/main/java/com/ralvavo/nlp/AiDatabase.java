/*
 * Supplies the fixed vocabulary for the nlp code as four static arrays: command phrases tied to
 * AiCommand values, time phrases tied to date, time, period, offset and modifier elements, number
 * words tied to numeric values, and two prefixes for half-hour number forms. Nothing here parses
 * text; the tables are built once when the class loads and are only read back through the getters
 * of the single shared instance. The time table is the largest and the most order-sensitive,
 * because many phrases appear in more than one entry. Some time phrases occur in two entries, one
 * building an NlTime and naming NlTimePeriod.class, the other building an NlTimePeriod and naming
 * NlTime.class, each entry naming the other's type. The debug printer walks that time table alone.
 */
package com.ralvavo.nlp;

import com.ralvavo.utils.TimeUtils;

/**
 * Each time entry pairs a phrase with a result: an element prototype or null, an optional
 * assignment string, and in some entries a class. In an assignment string, $n names the n-th
 * space-separated slot of the phrase, and a group of alternatives joined by | counts as one slot.
 * In "без $num[1,29] минут*|мин? $num[1,12]" the numbers are $2 and $4, so 10 and 5 give
 * hours=5-1=4 and minutes=60-10=50. Entries with a null element carry copy= pointing at a $date,
 * $time or $period slot, plus fields such as before, coef, am_pm, offset or modif.
 */
public class AiDatabase {

    /**
     * Command phrases in listed order. The first entry shares its writing verbs with the REMEMBER
     * entry and adds a calendar word, so it is the narrower of the two and stands ahead of it.
     * This is the same specific-before-loose order that the time table documents for itself; if
     * entries are tried in order, moving REMEMBER above it could let the looser entry take
     * calendar requests. Each entry wraps a single AiCommand in an NlCommand and has no assignment
     * string, so the command carries no captured values.
     */
    private static final NlPattern[] COMMAND_PATTERNS = {
            new NlPattern("добав*|занес*|запиш*|запис*? в? календарь|календаре|calendar", new NlCommand(AiCommand.SYNC_CALENDAR)),
            new NlPattern("запиш*|запис*", new NlCommand(AiCommand.REMEMBER)),
            new NlPattern("напомни*|сообщи*", new NlCommand(AiCommand.REMIND)),
            new NlPattern("разбуди*|будильник*|подъем|встать", new NlCommand(AiCommand.WAKE_UP)),
    };

    /**
     * Time patterns in the order they are listed. Several phrases appear more than once with
     * different results, so a more specific form is placed before the looser one that would also
     * match it, for example "$num[1,31] январ*" before the bare "январ*". Keep that order when
     * inserting entries. Durations are in milliseconds, with TimeUtils.MONTH of thirty days and
     * TimeUtils.YEAR of 365.
     */
    private static final NlPattern[] TIME_PATTERNS = {
            new NlPattern("что", new NlSpecElement(NlSpecElement.Type.SENTENCE_DELIMETER_1)),
            new NlPattern("про", new NlSpecElement(NlSpecElement.Type.SENTENCE_DELIMETER_2)),
            new NlPattern("день|дня|днем рождения", new NlSpecElement(NlSpecElement.Type.SET_EXPRESSION)),
            new NlPattern("день|дня|днем рождения", new NlSpecElement(NlSpecElement.Type.SET_EXPRESSION)),
            new NlPattern("с днем", new NlSpecElement(NlSpecElement.Type.SET_EXPRESSION)),
            new NlPattern("вечер встреч*", new NlSpecElement(NlSpecElement.Type.SET_EXPRESSION)),
            new NlPattern("$num дом|д|квартир*|кв", new NlSpecElement(NlSpecElement.Type.SET_EXPRESSION)),
            new NlPattern("дом|д|квартира|кв $num", new NlSpecElement(NlSpecElement.Type.SET_EXPRESSION)),

            new NlPattern("в|на? это|такое же? время", new NlTime(TimeReference.NOW)),
            new NlPattern("начало|начале", new NlTimeOffset(TimeOffset.BEGIN)),
            new NlPattern("$num[1,1] половин*", new NlTimeOffset(TimeOffset.BEGIN)),
            new NlPattern("середин*", new NlTimeOffset(TimeOffset.MIDDLE)),
            new NlPattern("конец|конц*", new NlTimeOffset(TimeOffset.END)),
            new NlPattern("$num[2,2] половин*", new NlTimeOffset(TimeOffset.END)),
            new NlPattern("после завтра|затра", new NlDate(DayReference.DAY_AFTER_TOMORROW, TimeUtils.DAY)),

            new NlPattern("после", new NlTimeOffset(TimeOffset.AFTER)),
            new NlPattern("этот|эта|это|эту|этого|этому|этой|данн*|текущ*", new NlTimeModificator(TimeModificator.THIS)),
            new NlPattern("следующ*|следущ*", new NlTimeModificator(TimeModificator.NEXT)),
            new NlPattern("предыдущ*", new NlTimeModificator(TimeModificator.PREVIOUS)),

            new NlPattern("новый|нового|новом|новым год|году|годе|года|годом", new NlDate(MonthReference.JANUARY, 1)),
            new NlPattern("$num[1,31] числ*", new NlDate(MonthReference.CURRENT, TimeUtils.DAY), "day=$1"),
            new NlPattern("$num[1,31] январ*", new NlDate(MonthReference.JANUARY, TimeUtils.DAY), "day=$1"),
            new NlPattern("январ*", new NlDate(MonthReference.JANUARY, TimeUtils.MONTH)),
            new NlPattern("$num[1,29] феврал*", new NlDate(MonthReference.FEBRUARY, TimeUtils.DAY), "day=$1"),
            new NlPattern("феврал*", new NlDate(MonthReference.FEBRUARY, TimeUtils.MONTH)),
            new NlPattern("$num[1,31] март*", new NlDate(MonthReference.MARCH, TimeUtils.DAY), "day=$1"),
            new NlPattern("март*", new NlDate(MonthReference.MARCH, TimeUtils.MONTH)),
            new NlPattern("$num[1,30] апрел*", new NlDate(MonthReference.APRIL, TimeUtils.DAY), "day=$1"),
            new NlPattern("апрел*", new NlDate(MonthReference.APRIL, TimeUtils.MONTH)),
            new NlPattern("$num[1,31] май|мая|мае", new NlDate(MonthReference.MAY, TimeUtils.DAY), "day=$1"),
            new NlPattern("май|мае|мая|маю", new NlDate(MonthReference.MAY, TimeUtils.MONTH)),
            new NlPattern("$num[1,30] июн*", new NlDate(MonthReference.JUNE, TimeUtils.DAY), "day=$1"),
            new NlPattern("июн*", new NlDate(MonthReference.JUNE, TimeUtils.MONTH)),
            new NlPattern("$num[1,31] июл*", new NlDate(MonthReference.JULY, TimeUtils.DAY), "day=$1"),
            new NlPattern("июл*", new NlDate(MonthReference.JULY, TimeUtils.MONTH)),
            new NlPattern("$num[1,31] август*", new NlDate(MonthReference.AUGUST, TimeUtils.DAY), "day=$1"),
            new NlPattern("август*", new NlDate(MonthReference.AUGUST, TimeUtils.MONTH)),
            new NlPattern("$num[1,30] сентябр*", new NlDate(MonthReference.SEPTEMBER, TimeUtils.DAY), "day=$1"),
            new NlPattern("сентябр*", new NlDate(MonthReference.SEPTEMBER, TimeUtils.MONTH)),
            new NlPattern("$num[1,31] октябр*", new NlDate(MonthReference.OCTOBER, TimeUtils.DAY), "day=$1"),
            new NlPattern("октябр*", new NlDate(MonthReference.OCTOBER, TimeUtils.MONTH)),
            new NlPattern("$num[1,30] ноябр*", new NlDate(MonthReference.NOVEMBER, TimeUtils.DAY), "day=$1"),
            new NlPattern("ноябр*", new NlDate(MonthReference.NOVEMBER, TimeUtils.MONTH)),
            new NlPattern("$num[1,31] декабр*", new NlDate(MonthReference.DECEMBER, TimeUtils.DAY), "day=$1"),
            new NlPattern("декабр*", new NlDate(MonthReference.DECEMBER, TimeUtils.MONTH)),
            new NlPattern("зима|зимой|зиму|зимы", new NlDate(MonthReference.DECEMBER, 3 * TimeUtils.MONTH)),
            new NlPattern("весна|весной|весну|весны", new NlDate(MonthReference.MARCH, 3 * TimeUtils.MONTH)),
            new NlPattern("лето|летом|лета", new NlDate(MonthReference.JUNE, 3 * TimeUtils.MONTH)),
            new NlPattern("осень|осенью|осени", new NlDate(MonthReference.SEPTEMBER, 3 * TimeUtils.MONTH)),

            new NlPattern("понедельник*|пн|пон", new NlDate(DayReference.MONDAY, TimeUtils.DAY)),
            new NlPattern("вторник*|вт|вто", new NlDate(DayReference.TUESDAY, TimeUtils.DAY)),
            new NlPattern("среда|среду|ср|сре", new NlDate(DayReference.WEDNESDAY, TimeUtils.DAY)),
            new NlPattern("четверг*|чт|чет", new NlDate(DayReference.THURSDAY, TimeUtils.DAY)),
            new NlPattern("пятниц*|пт|пят", new NlDate(DayReference.FRIDAY, TimeUtils.DAY)),
            new NlPattern("суббот*|сб|суб", new NlDate(DayReference.SATURDAY, TimeUtils.DAY)),
            new NlPattern("воскресенье|воскресение|вс|вос", new NlDate(DayReference.SUNDAY, TimeUtils.DAY)),
            new NlPattern("выходной|выходным|выходных|выходные", new NlDate(DayReference.SATURDAY, 2 * TimeUtils.DAY)),
            new NlPattern("$num[1,4] $date[day_of_week] $date[month]", null, "copy=$3 week=$1 day_ref=$2"),
            new NlPattern("последн* $date[day_of_week] $date[month]", null, "copy=$3 week=5 day_ref=$2"),

            new NlPattern("сегодня", new NlDate(DayReference.TODAY, TimeUtils.DAY)),
            new NlPattern("послезавтра", new NlDate(DayReference.DAY_AFTER_TOMORROW, TimeUtils.DAY)),
            new NlPattern("завтра|затра", new NlDate(DayReference.TOMORROW, TimeUtils.DAY)),


            new NlPattern("$timemodif год*", new NlDate(TimeUtils.YEAR), "modif=$1"),
            new NlPattern("$timemodif месяц*", new NlDate(TimeUtils.MONTH), "modif=$1"),
            new NlPattern("$timemodif недел*", new NlDate(TimeUtils.WEEK), "modif=$1"),
            new NlPattern("$timemodif день|дня", new NlDate(TimeUtils.DAY), "modif=$1"),

            new NlPattern("$timeoffset год*", new NlDate(TimeUtils.YEAR), "offset=$1"),
            new NlPattern("$timeoffset месяц*", new NlDate(TimeUtils.MONTH), "offset=$1"),
            new NlPattern("$timeoffset недел*", new NlDate(TimeUtils.WEEK), "offset=$1"),
            new NlPattern("$timeoffset день|дня", new NlTime(TimeUtils.DAY), "offset=$1"),

            // datetime
            new NlPattern("$num[1,31] $num[1,12] $num[2011,2020] год*|г?", new NlDate(TimeUtils.DAY), "day=$1 month=$2 year=$3"),
            new NlPattern("$num[1,31] $num[1,12] $num[11,20] год*|г?", new NlDate(TimeUtils.DAY), "day=$1 month=$2 year=2000+$3"),
            new NlPattern("$date $num[1,20] год*|г", new NlDate(0L), "copy=$1 year=$2+2000"),
            new NlPattern("$date $num[2011,2020] год*|г?", new NlDate(0L), "copy=$1 year=$2"),
            new NlPattern("$date $num[2,2] $num[1011,1020] год*|г?", new NlDate(0L), "copy=$1 year=1000+$3"),
            new NlPattern("$num[2011,2020] год*|г?", new NlDate(TimeUtils.YEAR), "year=$1"),
            new NlPattern("$num[2,2] $num[1011,2020] год*|г?", new NlDate(TimeUtils.YEAR), "year=1000+$2"),

            // часы
            new NlPattern("завтрак*", new NlTime(TimeReference.BREAKFAST)),
            new NlPattern("обед*", new NlTime(TimeReference.LUNCH)),
            new NlPattern("ужин*", new NlTime(TimeReference.DINNER)),

            new NlPattern("без $num[1,29] минут*|мин? $num[1,12]", new NlTime(), "hours=$4-1 minutes=60-$2"),
            new NlPattern("без четверти $num[1,12]", new NlTime(), "hours=$3-1 minutes=45"),
            new NlPattern("без $num[1,29] минут*|мин? час|ч", new NlTime(), "hours=0 minutes=60-$2"),
            new NlPattern("без четверти час", new NlTime(), "hours=0 minutes=45"),
            new NlPattern("пол $num[1,12]", new NlTime(), "hours=$2-1 minutes=30"),
            new NlPattern("$num[1,12,пол-]", new NlTime(), "hours=$1-1 minutes=30"),
            new NlPattern("$num[1,12,пол]", new NlTime(), "hours=$1-1 minutes=30"),
            new NlPattern("половин* $num[1,12]", new NlTime(), "hours=$2-1 minutes=30"),
            new NlPattern("$num[1,59] минут*|мин $num[1,12]", new NlTime(), "hours=$3-1 minutes=$1"),
            new NlPattern("четверт* $num[1,12]", new NlTime(), "hours=$2-1 minutes=15"),

            new NlPattern("в|на|к|около|с $num[0,24] час*|ч? $num[0,59] минут*|мин?", new NlTime(), "hours=$2 minutes=$4 am_pm=AM_IF_H0", NlTimePeriod.class),
            new NlPattern("на $num[0,24] час*|ч? $num[0,59] минут*|мин?", new NlTimePeriod(), "hours=$2 minutes=$4", NlTime.class),
            new NlPattern("в|к $num[0,24] час*|ч", new NlTime(), "hours=$2 am_pm=AM_IF_H0"),
            new NlPattern("в $num[0,59] минут*|мин", new NlTime(), "hours=25 minutes=$2"),
            new NlPattern("с $num[0,24] до $num[1,24]", new NlTime(), "hours=$2"),
            new NlPattern("в|к|около|с $num[0,24]", new NlTime(), "hours=$2 am_pm=AM_IF_H0"),
            new NlPattern("$timeoffset $num[0,24]", new NlTime(), "hours=$2 am_pm=AM_IF_H0 offset=$1"),
            new NlPattern("в|на|к час $num[1,59]", new NlTime(), "hours=1 minutes=$3"),
            new NlPattern("в|к час*", new NlTime(), "hours=1"),
            // "в 300" -> 3:00
            new NlPattern("в $num[200,259]", new NlTime(), "hours=$2/100 minutes=$2%100"),
            new NlPattern("в $num[300,359]", new NlTime(), "hours=$2/100 minutes=$2%100"),
            new NlPattern("в $num[400,459]", new NlTime(), "hours=$2/100 minutes=$2%100"),
            new NlPattern("в $num[500,559]", new NlTime(), "hours=$2/100 minutes=$2%100"),
            new NlPattern("в $num[600,659]", new NlTime(), "hours=$2/100 minutes=$2%100"),
            new NlPattern("в $num[700,759]", new NlTime(), "hours=$2/100 minutes=$2%100"),
            new NlPattern("в $num[800,859]", new NlTime(), "hours=$2/100 minutes=$2%100"),
            new NlPattern("в $num[900,959]", new NlTime(), "hours=$2/100 minutes=$2%100"),

            // интервал
            new NlPattern("секунд*|сек|с|c через $num", new NlTimePeriod(), "seconds=$3"),
            new NlPattern("минут* через $num", new NlTimePeriod(), "minutes=$3"),
            new NlPattern("час* через $num", new NlTimePeriod(), "hours=$3"),
            new NlPattern("дня|дней|суток через $num", new NlTimePeriod(), "days=$3"),
            new NlPattern("недел* через $num", new NlTimePeriod(), "weeks=$3"),
            new NlPattern("месяц* через $num", new NlTimePeriod(), "months=$3"),
            new NlPattern("года|лет через $num", new NlTimePeriod(), "years=$3"),
            new NlPattern("$num[0,5] год|года|лет", new NlTimePeriod(), "years=$1 exact=0"),
            new NlPattern("год|года", new NlTimePeriod(), "years=1 exact=0"),
            new NlPattern("несколько|пару лет", new NlTimePeriod(), "years=2 exact=0"),
            new NlPattern("$num месяц*", new NlTimePeriod(), "months=$1 exact=0"),
            new NlPattern("месяц*", new NlTimePeriod(), "months=1 exact=0"),
            new NlPattern("$num недел*", new NlTimePeriod(), "weeks=$1 exact=0"),
            new NlPattern("недел*", new NlTimePeriod(), "weeks=1 exact=0"),
            new NlPattern("$num[1,1] день|сутки", new NlTimePeriod(), "days=$1"),
            new NlPattern("$num день|дней|суток|сутки", new NlTimePeriod(), "days=$1 exact=0"),
            new NlPattern("через|на день|сутки", new NlTimePeriod(), "days=1"),
            new NlPattern("за день|сутки", new NlTimePeriod(), "days=1 before=1 exact=0"),
            new NlPattern("день|сутки до|перед", new NlTimePeriod(), "days=1 before=1 exact=0"),
            new NlPattern("несколько|пару дней|суток", new NlTimePeriod(), "days=2 exact=0"),
            new NlPattern("полтора дня|дней|суток", new NlTimePeriod(), "hours=36 exact=0"),
            new NlPattern("пол дня|суток", new NlTimePeriod(), "hours=12"),
            new NlPattern("полдня|полсуток", new NlTimePeriod(), "hours=12"),
            new NlPattern("четверть дня|суток", new NlTimePeriod(), "hours=6"),
            new NlPattern("треть дня|суток", new NlTimePeriod(), "hours=8"),
            new NlPattern("через|на $num час*|ч $num минут*|мин", new NlTimePeriod(), "hours=$2 minutes=$4"),
            new NlPattern("за $num час*|ч $num минут*|мин", new NlTimePeriod(), "hours=$2 minutes=$4 before=1"),
            new NlPattern("через|на $num[20,50,,0] $num[1,9] минут", new NlTimePeriod(), "minutes=$2+$3"),
            new NlPattern("через|на $num $num", new NlTimePeriod(), "hours=$2 minutes=$3"),
            new NlPattern("за $num $num", new NlTimePeriod(), "hours=$2 minutes=$3 before=1"),
            new NlPattern("через|на $num час*|ч", new NlTimePeriod(), "hours=$2"),
            new NlPattern("за $num час*|ч", new NlTimePeriod(), "hours=$2 before=1"),
            new NlPattern("через|на час* $num[1,59]", new NlTimePeriod(), "hours=1 minutes=$3"),
            new NlPattern("через|на час*", new NlTimePeriod(), "hours=1"),
            new NlPattern("за час $num[1,59]", new NlTimePeriod(), "hours=1 before=1 minutes=$3"),
            new NlPattern("за час", new NlTimePeriod(), "hours=1 before=1"),
            new NlPattern("несколько|пару час*", new NlTimePeriod(), "hours=2"),
            new NlPattern("полтора час*", new NlTimePeriod(), "hours=1 minutes=30"),
            new NlPattern("пол час*", new NlTimePeriod(), "minutes=30"),
            new NlPattern("полчас*", new NlTimePeriod(), "minutes=30"),
            new NlPattern("треть час*", new NlTimePeriod(), "minutes=20"),
            new NlPattern("через|на четверть час*", new NlTimePeriod(), "minutes=15"),
            new NlPattern("через|на $num минут*|мин", new NlTimePeriod(), "minutes=$2"),
            new NlPattern("несколько|пару минут|мин", new NlTimePeriod(), "minutes=2"),
            new NlPattern("через|на минут*|мин", new NlTimePeriod(), "minutes=1"),
            new NlPattern("$num секунд*|сек|с|c", new NlTimePeriod(), "seconds=$1"),
            new NlPattern("секунд*", new NlTimePeriod(), "seconds=1"),
            new NlPattern("на|через $num дня", new NlTimePeriod(), "days=$2 exact=0"),
            new NlPattern("за $num дня", new NlTimePeriod(), "days=$2 exact=0 before=1"),
            new NlPattern("$num[1,6] дня", new NlTime(), "hours=$1 am_pm=PM"),
            new NlPattern("$num[12,12] дня", new NlTime(), "hours=$1 am_pm=PM"),
            new NlPattern("$num дня", new NlTimePeriod(), "days=$1 exact=0"),

            new NlPattern("$num минут*|мин", new NlTimePeriod(), "minutes=$1"),
            new NlPattern("минут*|мин", new NlTimePeriod(), "minutes=1"),
            new NlPattern("$num[0,24] час*|ч? $num[0,59] минут*|мин?", new NlTime(), "hours=$1 minutes=$3", NlTimePeriod.class),
            new NlPattern("$num[0,24] час*|ч? $num[0,59] минут*|мин?", new NlTimePeriod(), "hours=$1 minutes=$3", NlTime.class),
            new NlPattern("$num[0,24] час*|ч", new NlTime(), "hours=$1", NlTimePeriod.class),
            new NlPattern("$num[0,24] час*|ч", new NlTimePeriod(), "hours=$1", NlTime.class),
            new NlPattern("час $num[1,59]", new NlTime(), "hours=1 minutes=$2"),
            new NlPattern("час", new NlTime(), "hours=1", NlTimePeriod.class),
            new NlPattern("час", new NlTimePeriod(), "hours=1", NlTime.class),
            new NlPattern("четверть час*", new NlTimePeriod(), "minutes=15"),

            new NlPattern("$num[1,31,,-го]", new NlDate(MonthReference.CURRENT, TimeUtils.DAY), "day=$1"),
            new NlPattern("$num[1,31,,-е]", new NlDate(MonthReference.CURRENT, TimeUtils.DAY), "day=$1"),

            new NlPattern("$num[2,24,,,N]", new NlTime(), "hours=$1", NlTimePeriod.class),
            new NlPattern("$num[2,24,,,N]", new NlTimePeriod(), "hours=$1", NlTime.class),
            new NlPattern("всем час*|ч? $num[0,59] минут|мин*?", new NlTime(), "hours=7 minutes=$3"),
            new NlPattern("всем час*|ч?", new NlTime(), "hours=7"),
            new NlPattern("$num[1,31] $num[1,12]", new NlDate(TimeUtils.DAY), "day=$1 month=$2"),
            new NlPattern("за $period", null, "copy=$2 before=1"),
            new NlPattern("$period до|перед", null, "copy=$1 before=1"),
            new NlPattern("через|на $period", null, "copy=$2 before=0"),
            new NlPattern("полтор* $period", null, "copy=$2 coef=1.5"),
            new NlPattern("$period полтор*", null, "copy=$1 coef=1.5"),
            new NlPattern("пол $period", null, "copy=$2 coef=0.5"),
            new NlPattern("треть $period", null, "copy=$2 coef=0.3333333334"),
            new NlPattern("четверть $period", null, "copy=$2 coef=0.25"),
            new NlPattern("несколько|пару $period", null, "copy=$2 coef=2.0"),
            new NlPattern("$time час*|ч? утро|утра|утром|ночи|ночью", null, "copy=$1 am_pm=AM"),
            new NlPattern("$num[2,12] час*|ч? утро|утра|утром|ночи|ночью", new NlTime(), "hours=$1 am_pm=AM"),
            new NlPattern("$time час*|ч? дня|днем|вечер|вечера|вечером", null, "copy=$1 am_pm=PM"),
            new NlPattern("$num[2,12] час*|ч? дня|днем|вечер|вечера|вечером", new NlTime(), "hours=$1 am_pm=PM"),
            new NlPattern("утром|ночью $time", null, "copy=$2 am_pm=AM"),
            new NlPattern("днем|вечером $time", null, "copy=$2 am_pm=PM"),
            new NlPattern("$timemodif $date", null, "copy=$2 modif=$1"),
            new NlPattern("$date $timemodif", null, "copy=$1 modif=$2"),
            // интервал: с * до *
            new NlPattern("с? $time до $time", null, "copy=$2"),
            new NlPattern("с? $date до $date", null, "copy=$2"),
            new NlPattern("до|перед", new NlTimeOffset(TimeOffset.BEFORE)),
            new NlPattern("$timeoffset $date", null, "copy=$2 offset=$1"),
            new NlPattern("$timeoffset $time", null, "copy=$2 offset=$1"),
            new NlPattern("сейчас", new NlTime(TimeReference.NOW)),
            new NlPattern("данный момент", new NlTime(TimeReference.NOW)),
            new NlPattern("утро*", new NlTime(TimeReference.MORNING)),
            new NlPattern("днем", new NlTime(TimeReference.AFTERNOON)),
            new NlPattern("полдень|полдня|полудня", new NlTime(), "hours=12 am_pm=PM"),
            new NlPattern("вечер*", new NlTime(TimeReference.EVENING)),
            new NlPattern("ночь*", new NlTime(TimeReference.NIGHT)),
            new NlPattern("полуноч*|полноч*", new NlTime(), "hours=12 am_pm=AM"),
            new NlPattern("в|во|на|к $time", null, "copy=$2"),
            new NlPattern("в|во|на|к $date", null, "copy=$2"),
    };

    /**
     * Number words with their values. Only round values appear: 0 to 20 one by one, the tens from
     * 30 to 90, the hundreds from 100 to 900, and four scale words for a thousand, a million, a
     * billion and a trillion. Those four are the only entries that pass true as a third argument.
     * The trillion literal carries an L suffix because 1_000_000_000_000 is above
     * Integer.MAX_VALUE of 2_147_483_647, while 1_000_000_000 still fits in an int. From eleven
     * upward a trailing * covers the inflected forms; lower values list their forms one by one.
     */
    private static final NlNumericWord[] NUMERIC_WORDS = {
            new NlNumericWord("ноль|нуль|нулевой|нулевая|нулевое|нулевую|нулевого|нуля|нулевому|нулевом", 0),
            new NlNumericWord("один|одна|одно|одну|одни|одной|первый|первая|первое|первую|первого|первой|первом|одного|одному", 1),
            new NlNumericWord("два|две|второй|вторая|второе|вторую|второго|второй|втором|двух", 2),
            new NlNumericWord("три|третий|третья|третье|третью|третьего|трех|третьему|третьей|третьем", 3),
            new NlNumericWord("четыре|четвертый|четвертая|четвертое|четвертую|четвертого|четырех|четвертому|четвертой|четвертом", 4),
            new NlNumericWord("пять|пятый|пятая|пятое|пятую|пятого|пяти|пятому|пятой|пятом", 5),
            new NlNumericWord("шесть|шестой|шестая|шестое|шестую|шестого|шести|шестому|шестом", 6),
            new NlNumericWord("семь|седьмой|седьмая|седьмое|седьмую|седьмого|семи|седьмому|седьмом", 7),
            new NlNumericWord("восемь|восьмой|восьмая|восьмое|восьмую|восьмого|восьми|восьмому|восьмом", 8),
            new NlNumericWord("девять|девятый|девятая|девятое|девятую|девятого|девяти|девятому|девятой|девятом", 9),
            new NlNumericWord("десять|десятый|десятая|десятое|десятую|десятого|десяти|десятому|десятой|десятом", 10),
            new NlNumericWord("одиннадцат*", 11),
            new NlNumericWord("двенадцат*", 12),
            new NlNumericWord("тринадцат*", 13),
            new NlNumericWord("четырнадцат*", 14),
            new NlNumericWord("пятнадцат*", 15),
            new NlNumericWord("шестнадцат*", 16),
            new NlNumericWord("семнадцат*", 17),
            new NlNumericWord("восемнадцат*", 18),
            new NlNumericWord("девятнадцат*", 19),
            new NlNumericWord("двадцат*", 20),
            new NlNumericWord("тридцат*", 30),
            new NlNumericWord("сорок*", 40),
            new NlNumericWord("пятьдесят|пятидесят*", 50),
            new NlNumericWord("шестьдесят|шестидесят*", 60),
            new NlNumericWord("семьдесят|семидесят*", 70),
            new NlNumericWord("восемьдесят|восьмидесят*", 80),
            new NlNumericWord("девяност*", 90),
            new NlNumericWord("сто|сотый|сотая|сотое|сотого|сотому", 100),
            new NlNumericWord("двести|двухсот*", 200),
            new NlNumericWord("триста|трехсот*", 300),
            new NlNumericWord("четыреста|четырехсот*", 400),
            new NlNumericWord("пятьсот|пятисот*", 500),
            new NlNumericWord("шестьсот|шестисот*", 600),
            new NlNumericWord("семьсот|семисот*", 700),
            new NlNumericWord("восемьсот|восьмисот*", 800),
            new NlNumericWord("девятьсот|девятисот*", 900),
            new NlNumericWord("тысяч*", 1000, true),
            new NlNumericWord("миллион*", 1_000_000, true),
            new NlNumericWord("миллиард*", 1_000_000_000, true),
            new NlNumericWord("триллион*", 1_000_000_000_000L, true)};


    /**
     * Prefixes that can stand before a number word. They are the same strings that appear in the
     * third bracket slot of the time entries "$num[1,12,пол-]" and "$num[1,12,пол]". The
     * hyphenated form is listed first, and it begins with the plain one. If prefixes are checked
     * in order, putting the longer one first keeps the hyphen from being left on the number word.
     * Both of those time entries subtract one hour and set thirty minutes, so a captured 3 gives
     * hours=3-1=2 and minutes=30, that is 2:30.
     */
    private static final String[] NUMERIC_WORD_PREFIXES = {
            "пол-",
            "пол"
    };

    /**
     * Created eagerly during class initialization, so instance() never returns null and needs no
     * locking. Every table is a static field, so any AiDatabase object would hand back the same
     * arrays.
     */
    private static AiDatabase instance = new AiDatabase();

    /**
     * Returns the shared object built at class load; callers reach the tables only through its
     * getters.
     */
    public static AiDatabase instance() {
        return instance;
    }

    /**
     * Returns the command array itself rather than a copy, so writing to one of its elements would
     * change what every later caller sees. Treat it as read-only, and keep its entries in their
     * listed order.
     */
    public NlPattern[] getCommandPatterns() {
        return COMMAND_PATTERNS;
    }

    /**
     * Returns the time table itself, not a copy, in its declared order. Its assignment strings
     * hold small arithmetic. "в $num[300,359]" with hours=$2/100 minutes=$2%100 turns 345 into
     * hours 3 and minutes 45 under integer division. "$num[1,31] $num[1,12] $num[11,20] год*|г?"
     * with year=2000+$3 turns 15 into 2015. "$date $num[2,2] $num[1011,1020] год*|г?" with
     * year=1000+$3 turns 1015 into 2015 as well. "треть $period" scales its copied period by coef
     * 0.3333333334, and "полтор* $period" scales it by 1.5.
     */
    public NlPattern[] getTimePatterns() {
        return TIME_PATTERNS;
    }

    /**
     * Returns the number-word array itself, not a copy. Its largest value, a trillion, exceeds the
     * int range, so it cannot be held in an int by any code that reads it. The small values and
     * the scale words sit in one array, and only the boolean third argument sets the scale words
     * apart.
     */
    public NlNumericWord[] getNumericWords() {
        return NUMERIC_WORDS;
    }

    /**
     * Returns the prefix array itself, with the hyphenated form first; callers that scan it should
     * keep that order so the longer prefix is tried before the shorter one it begins with.
     */
    public String[] getNumericWordPrefixes() {
        return NUMERIC_WORD_PREFIXES;
    }

    /**
     * Prints one line per time pattern to standard output, in table order, using each pattern's
     * own getDebugInfo. Command patterns, number words and prefixes are not printed. Because the
     * method is static and reads the array field directly, it works without going through
     * instance().
     */
    public static void printDebugInfo() {
        // The index loop keeps each output line at the same position as its entry in the table.
        // This makes it easy to check that a specific entry still comes before the looser entry
        // that would also match it.
        for (int i = 0; i < TIME_PATTERNS.length; i++) {
            // Each debug string is printed as returned, followed by a line separator, so
            // multi-line debug text from a pattern would span several output lines.
            System.out.println(TIME_PATTERNS[i].getDebugInfo());
        }
    }
}
