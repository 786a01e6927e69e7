/*
 * Time helpers built on a clock that can be overridden: all calendar getters read the static now
 * field when it is set, and the real time otherwise. It splits millisecond durations into Russian
 * wording, choosing the grammatical plural form from the number, and formats dates and times.
 * Wherever the date falls on today, yesterday or tomorrow, it uses those words. Durations use
 * fixed 30-day months and 365-day years.
 */
package com.ralvavo.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 *
 * Утилиты для для работы с датой и временем в программе
 */
public class TimeUtils
{
    public static final long SECOND = 1000;
    public static final long MINUTE = SECOND * 60;
    public static final long HOUR = MINUTE * 60;
    public static final long DAY = HOUR * 24;
    public static final long WEEK = DAY * 7;
    public static final long MONTH = DAY * 30;
    public static final long YEAR = DAY * 365;
    /**
     * Null means the real clock. setNowDate pins the time for getNow, getCalendar and every
     * formatter that relies on them, shared across the whole process.
     */
    private static Date now;

    /**
     * Rows are indexed by unitType from 0 (year) to 6 (second). The columns are the forms for one,
     * for a few, and for many.
     */
    private static final String[][] HUMAN_READABLE_TIMES_CASE_1 = {
        {"год", "года", "лет"},
        {"месяц", "месяца", "месяцев"},
        {"неделя", "недели", "недель"},
        {"день", "дня", "дней"},
        {"час", "часа", "часов"},
        {"минута", "минуты", "минут"},
        {"секунда", "секунды", "секунд"},
    };
    
    /**
     * Same table, but the feminine units use their accusative singular form.
     */
    private static final String[][] HUMAN_READABLE_TIMES_CASE_2 = {
        {"год", "года", "лет"},
        {"месяц", "месяца", "месяцев"},
        {"неделю", "недели", "недель"},
        {"день", "дня", "дней"},
        {"час", "часа", "часов"},
        {"минуту", "минуты", "минут"},
        {"секунду", "секунды", "секунд"},
    };
    
    public static final String[] MONTH_NAMES = {
        "января",
        "февраля",
        "марта",
        "апреля",
        "мая",
        "июня",
        "июля",
        "августа",
        "сентября",
        "октября",
        "ноября",
        "декабря"};

    private static final String[] DAYS_OF_WEEK = {
        "воскресенье",
        "понедельник",
        "вторник",
        "среда",
        "четверг",
        "пятница",
        "суббота"};

    public static void setNowDate(Date now)
    {
        TimeUtils.now = now;
    }

    public static Date getNow()
    {
        return now != null ? now : new Date();
    }

    /**
     * Returns a new Calendar on each call, in the default zone, set to the pinned time when there
     * is one.
     */
    public static Calendar getCalendar()
    {
        Calendar cal;
        if (now != null)
        {
            cal = Calendar.getInstance();
            cal.setTime(now);
        }
        else
        {
            cal = Calendar.getInstance();
        }

        return cal;
    }

    public static Calendar getCalendarWithZeroTime()
    {
        Calendar calendar = TimeUtils.getCalendar();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar;
    }

    /**
     * Only the time zone of the returned calendar matters here, because setTime replaces its
     * instant.
     */
    public static Date getDateWithZeroTime(Date date)
    {
        Calendar cal = TimeUtils.getCalendar();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        return cal.getTime();
    }

    /**
     * Gives milliseconds since local midnight. For example, 13:05:00.250 gives 13*3600000 +
     * 5*60000 + 250 = 47100250.
     */
    public static long getDateTime(Date date)
    {
        Calendar calendar = TimeUtils.getCalendar();
        calendar.setTime(date);

        return calendar.get(Calendar.HOUR_OF_DAY) * HOUR +
            calendar.get(Calendar.MINUTE) * MINUTE +
            calendar.get(Calendar.SECOND) * SECOND +
            calendar.get(Calendar.MILLISECOND);
    }

    public static long getCurrentTimeWithoutDate()
    {
        Calendar calendar = TimeUtils.getCalendar();

        return calendar.get(Calendar.HOUR_OF_DAY) * HOUR +
            calendar.get(Calendar.MINUTE) * MINUTE +
            calendar.get(Calendar.SECOND) * SECOND +
            calendar.get(Calendar.MILLISECOND);
    }

    /**
     * Returns an empty string for zero or negative counts. A last digit of 1 takes form 0, and 2
     * to 4 take form 1. Only the exact values 11 to 14 fall to form 2, so 21 takes form 0 and 22
     * takes form 1.
     */
    private static String getHumanReadableTime(long time, int unitType, int langCase)
    {
        /**
         * Склонения единиц измерения зависят от последней цифры (десятного
         * порядка) числа.
         */
        String result = "";
        
        String[][] units;
        if (langCase == 0) units = HUMAN_READABLE_TIMES_CASE_1;
        else units = HUMAN_READABLE_TIMES_CASE_2;

        if (time > 0)
        {
            int lastDigit = (int) (time % 10);
            if (lastDigit == 1 && time != 11)
            {
                result = time + " " + units[unitType][0];
            }
            else if (lastDigit == 2 || lastDigit == 3 || lastDigit == 4)
            {
                if (time == 12 || time == 13 || time == 14)
                {
                    result = time + " " + units[unitType][2];
                }
                else
                {
                    result = time + " " + units[unitType][1];
                }
            }
            else
            {
                result = time + " " + units[unitType][2];
            }
        }
        
        return result;
    }
    
    /**
     * Splits the absolute value into units. Each division first adds a small slack (a day for
     * years, an hour for months and weeks, a minute for days, a second for hours and minutes, half
     * a second for seconds). This slack can leave time negative, which is why every later step
     * checks time > 0. Example: 364 days plus 1 hour gives (1 day + that) / 365 days = 1 year,
     * time drops to minus 23 hours, and every other unit stays 0.
     */
    public static String getHumanReadableDuration(long tillNow, int langCase)
    {
        long time = Math.abs(tillNow);

        StringBuffer sb = new StringBuffer();

        int years = (int) ((DAY + time) / YEAR);
        time -= (years * YEAR);

        int months = 0;
        if (time > 0)
        {
            months = (int) ((HOUR + time) / MONTH);
        }
        time -= (months * MONTH);
        
        int weeks = 0;
        if (time > 0)
        {
            weeks = (int) ((HOUR + time) / WEEK);
        }
        time -= (weeks * WEEK);
        
        int days = 0;
        if (time > 0)
        {
            days = (int) ((MINUTE + time) / DAY);
        }
        time -= (days * DAY);
        
        int hours = 0;
        if (time > 0)
        {
            hours = (int) ((SECOND + time) / HOUR);
        }
        time -= (hours * HOUR);
        
        int minutes = 0;
        if (time > 0)
        {
            minutes = (int) ((SECOND + time) / MINUTE);
        }
        time -= (minutes * MINUTE);
        
        int seconds = 0;
        if (time > 0)
        {
            seconds = (int) ((500 + time) / SECOND);
        }


        // At most two units are printed. Weeks and days are dropped once there are years. Hours
        // appear only alongside days or with nothing larger, and minutes only below a day.
        int componentsCount = 0;

        boolean isDays = false;
        if (years > 0)
        {
            sb.append(getHumanReadableTime(years, 0, langCase) + " ");
            componentsCount++;
        }
        if (months > 0)
        {
            sb.append(getHumanReadableTime(months, 1, langCase) + " ");
            componentsCount++;
        }
        if (weeks > 0 && componentsCount < 2 && years == 0)
        {
            sb.append(getHumanReadableTime(weeks, 2, langCase) + " ");
            componentsCount++;
        }
        if (days > 0 && componentsCount < 2 && years == 0)
        {
            isDays = true;
            sb.append(getHumanReadableTime(days, 3, langCase) + " ");
            componentsCount++;
        }

        boolean isSmallDuration = years == 0 && months == 0 && weeks == 0 && days == 0;
        if (hours > 0 && (isSmallDuration || isDays) && componentsCount < 2)
        {
            sb.append(getHumanReadableTime(hours, 4, langCase) + " ");
            componentsCount++;
        }
        if (minutes > 0 && isSmallDuration && componentsCount < 2)
        {
            sb.append(getHumanReadableTime(minutes, 5, langCase) + " ");
            componentsCount++;
        }
        // seconds is never negative, so this fires for any duration under a day with no hours or
        // minutes. A 0 is shown as 1, so an input of 0 still yields a non-empty text.
        if (seconds >= 0 && isSmallDuration && hours == 0 && minutes == 0
            && componentsCount < 2)
        {
            if (seconds == 0)
                seconds = 1;

            sb.append(getHumanReadableTime(seconds, 6, langCase) + " ");
            componentsCount++;
        }

        if (sb.toString().endsWith(" "))
        {
            sb.deleteCharAt(sb.length() - 1);
        }

        // A negative input gets the past-tense suffix after the units.
        if (tillNow < 0)
        {
            sb.append(" назад");
        }

        return sb.toString();
    }

    /**
     * Returns null for a null date. The month name sits unquoted in the pattern, which works
     * because SimpleDateFormat treats only ASCII letters as pattern letters.
     */
    public static String getHumanReadableDate(Date date, boolean monthWord)
    {
        String result = null;
        if (date != null)
        {
            if (monthWord)
            {
                Calendar cal = TimeUtils.getCalendar();
                cal.setTime(date);
                String monthName = MONTH_NAMES[cal.get(Calendar.MONTH)];
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd " + monthName + " yyyy");
                result = dateFormat.format(date);
            }
            else
            {
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
                result = dateFormat.format(date);
            }
        }

        return result;
    }

    /**
     * Today, yesterday and tomorrow come from the possibly pinned clock, and the dates are
     * compared by calendar day. Any other date falls back to the day, month-name and year form.
     */
    public static String getHumanReadableDateForPresent(Date date)
    {
        Calendar todayCal = TimeUtils.getCalendar();

        Calendar yesterdayCal = TimeUtils.getCalendar();
        yesterdayCal.add(Calendar.DATE, -1);

        Calendar tomorrowCal = TimeUtils.getCalendar();
        tomorrowCal.add(Calendar.DATE, 1);

        Calendar dateCal = TimeUtils.getCalendar();
        dateCal.setTime(date);

        String result = "";
        if (equalDays(dateCal, todayCal))
            result = "сегодня";
        else if (equalDays(dateCal, yesterdayCal))
            result = "вчера";
        else if (equalDays(dateCal, tomorrowCal))
            result = "завтра";
        else
            result = getHumanReadableDate(date, true);

        return result;
    }

    /**
     * Values below one day are read as an offset from midnight and formatted directly, so 47100250
     * gives 13:05. Larger values are read as epoch milliseconds and formatted in the default zone.
     */
    public static String getHumanReadableTime(long time)
    {
        String result;
        if (time < DAY)
        {
            int hours = (int) (time / HOUR);
            int minutes = (int) ((time - hours * HOUR) / MINUTE);
            result = String.format("%02d:%02d", hours, minutes);
        }
        else
        {
            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
            result = dateFormat.format(new Date(time));
        }

        return result;
    }

    public static String getHumanReadableDateTime(Date date, boolean showWeekDay)
    {
        String result = null;
        if (date != null)
        {
            String dateFormatStr;
            if (showWeekDay)
            {
                Calendar cal = TimeUtils.getCalendar();
                cal.setTime(date);
                // The weekday name is inserted as literal text, and the ASCII-free preposition is
                // still quoted.
                dateFormatStr = String.format("dd.MM.yyyy (%s) 'в' HH:mm", TimeUtils.getDayOfWeek(cal.get(Calendar.DAY_OF_WEEK)));
            }
            else
            {
                dateFormatStr = "dd.MM.yyyy 'в' HH:mm";
            }
            SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatStr);
            result = dateFormat.format(date);
        }

        return result;
    }

    public static String getHumanReadableDateTimeForPresent(Date date, boolean showWeekDay)
    {
        Calendar todayCal = TimeUtils.getCalendar();

        Calendar yesterdayCal = TimeUtils.getCalendar();
        yesterdayCal.add(Calendar.DATE, -1);

        Calendar tomorrowCal = TimeUtils.getCalendar();
        tomorrowCal.add(Calendar.DATE, 1);

        Calendar dateCal = TimeUtils.getCalendar();
        dateCal.setTime(date);

        String result = "";
        if (equalDays(dateCal, todayCal))
            result = "сегодня в " + getHumanReadableTime(date.getTime());
        else if (equalDays(dateCal, yesterdayCal))
            result = "вчера в " + getHumanReadableTime(date.getTime());
        else if (equalDays(dateCal, tomorrowCal))
            result = "завтра в " + getHumanReadableTime(date.getTime());
        else
            result = getHumanReadableDateTime(date, showWeekDay);

        return result;
    }

    /**
     * Expects Calendar.DAY_OF_WEEK values, 1 for Sunday to 7 for Saturday, which matches the array
     * starting on Sunday. Any other value throws ArrayIndexOutOfBoundsException.
     */
    public static String getDayOfWeek(int day)
    {
        return DAYS_OF_WEEK[day - 1];
    }

    /**
     * Compares the year, month and day-of-month fields, each read in its own calendar's zone, and
     * ignores the time of day.
     */
    public static boolean equalDays(Calendar cal1, Calendar cal2)
    {
        boolean result = (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR))
            && (cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH))
            && (cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH));

        return result;
    }
}
