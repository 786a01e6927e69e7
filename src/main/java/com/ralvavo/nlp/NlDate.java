/*
 * Turns a parsed date phrase into a start Date and a duration. getDate starts from today at
 * midnight, and processAll applies the fields in a fixed order: year, month reference, relative
 * period, day reference, then time offset. Fields are set by a constructor or by setParameter, and
 * a field left at zero or null is skipped by its step. The day-part branch of processTimeOffset
 * stores fixedDuration during getDate, so getDuration reports a day part's length only after
 * getDate has run.
 */
package com.ralvavo.nlp;

import com.ralvavo.utils.TimeUtils;

import java.util.Calendar;
import java.util.Date;

/**
 * Date phrase resolved against today's date; its duration picks the unit, one of TimeUtils.DAY,
 * WEEK, MONTH (thirty days) and YEAR (365 days).
 */
public class NlDate
  extends NlElement
{
  /**
   * Day of the month, applied by processCurrentMonth and by processMonth under NONE. The default
   * of 1 makes a bare month resolve to its first day.
   */
  private int day = 1;
  /**
   * Compared by equality with TimeUtils.YEAR, MONTH, WEEK and DAY to pick a branch. Any other
   * value falls to the proportional shift in processTimeOffset.
   */
  private long duration;
  /**
   * Stays 0 until a BEGIN, MIDDLE or END offset on a day is processed. Once it is positive, it
   * overrides duration in getDuration.
   */
  private long fixedDuration;
  private DayReference dayReference;
  /**
   * Zero means no week number. A positive value makes processDayOfWeek pick the nth weekday, and
   * lets processRelativeDate run even when a day reference is set.
   */
  private int week;
  private TimeOffset timeOffset;
  private MonthReference monthReference;
  /**
   * Zero means no year. Under NONE it is an absolute year; under PREVIOUS, NEXT or IN it is a
   * count of years to shift.
   */
  private int year;
  private TimeModificator timeModificator;
  
  public NlDate(int year, TimeModificator timeModificator, long duration)
  {
    this.year = year;
    this.timeModificator = timeModificator;
    this.duration = duration;
  }
  
  /**
   * With no year, month or day reference, processRelativeDate snaps to the start of the current
   * year, month or week, or keeps today for DAY.
   */
  public NlDate(long duration)
  {
    this.duration = duration;
    this.timeModificator = TimeModificator.NONE;
  }
  
  public NlDate(DayReference dayReference, TimeModificator timeModificator, long duration)
  {
    this.dayReference = dayReference;
    this.timeModificator = timeModificator;
    this.duration = duration;
  }
  
  public NlDate(MonthReference monthReference, TimeModificator timeModificator, long duration)
  {
    this.monthReference = monthReference;
    this.timeModificator = timeModificator;
    this.duration = duration;
  }
  
  public NlDate(DayReference dayReference, long duration)
  {
    this(dayReference, TimeModificator.NONE, duration);
  }
  
  public NlDate(MonthReference monthReference, long duration)
  {
    this(monthReference, TimeModificator.NONE, duration);
  }
  
  public NlDate(MonthReference monthReference, int day)
  {
    // A specific day of a month spans one day.
    this(monthReference, TimeModificator.NONE, TimeUtils.DAY);
    this.day = day;
  }
  
  public String getValueStr()
  {
    return TimeUtils.getHumanReadableDate(getDate(), false);
  }
  
  public long getDuration()
  {
    return this.fixedDuration > 0L ? this.fixedDuration : this.duration;
  }
  
  public Date getDate()
  {
    Calendar calendar = TimeUtils.getCalendarWithZeroTime();
    processAll(calendar);
    // A bare month that already passed this year means the same month next year
    if ((calendar.getTimeInMillis() < TimeUtils.getCalendarWithZeroTime().getTimeInMillis()) && (this.monthReference != null) && (this.timeModificator == TimeModificator.NONE) && (this.year == 0))
    {
      // A fresh calendar is needed because the first pass moved this one. For example, on the
      // 10th, a CURRENT month reference with day 5 first resolves five days back, then to the 5th
      // of the same month a year later.
      calendar = TimeUtils.getCalendarWithZeroTime();
      calendar.add(Calendar.YEAR, 1);
      processAll(calendar);
    }
    return calendar.getTime();
  }
  
  private void processAll(Calendar calendar)
  {
    // processYear resets to January 1 before processMonthReference picks a month, so a year and a
    // month together land in that year. processTimeOffset runs last so that it shifts from the
    // fully resolved start.
    processYear(calendar);
    processMonthReference(calendar);
    processRelativeDate(calendar);
    processDayReference(calendar);
    processTimeOffset(calendar);
  }
  
  private void processRelativeDate(Calendar calendar)
  {
    // Runs only with no year and no month reference, and then only when there is no day reference
    // or a week number is set. For example, a MONTH duration with NEXT yields the 1st of next
    // month.
    if ((this.year == 0) && ((this.dayReference == null) || (this.week > 0)) && (this.monthReference == null)) {
      if (this.duration == TimeUtils.YEAR)
      {
        // January 1 of the current year.
        calendar.set(Calendar.MONTH, Calendar.JANUARY);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        if (this.timeModificator == TimeModificator.PREVIOUS) {
          calendar.add(Calendar.YEAR, -1);
        } else if (this.timeModificator == TimeModificator.NEXT) {
          calendar.add(Calendar.YEAR, 1);
        }
      }
      else if (this.duration == TimeUtils.MONTH)
      {
        // The first day of the current month.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        if (this.timeModificator == TimeModificator.PREVIOUS) {
          calendar.add(Calendar.MONTH, -1);
        } else if (this.timeModificator == TimeModificator.NEXT) {
          calendar.add(Calendar.MONTH, 1);
        }
      }
      else if (this.duration == TimeUtils.WEEK)
      {
        // Monday; shifting by getMaximum(DAY_OF_WEEK), which is 7, moves a whole week.
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        if (this.timeModificator == TimeModificator.PREVIOUS) {
          calendar.add(Calendar.DAY_OF_MONTH, -calendar.getMaximum(Calendar.DAY_OF_WEEK));
        } else if (this.timeModificator == TimeModificator.NEXT) {
          calendar.add(Calendar.DAY_OF_MONTH, calendar.getMaximum(Calendar.DAY_OF_WEEK));
        }
      }
      else if (this.duration == TimeUtils.DAY)
      {
        // For a single day, only PREVIOUS and NEXT move the date, to yesterday or tomorrow; other
        // modificators keep today.
        if (this.timeModificator == TimeModificator.PREVIOUS) {
          calendar.add(Calendar.DAY_OF_MONTH, -1);
        } else if (this.timeModificator == TimeModificator.NEXT) {
          calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
      }
    }
  }
  
  private void processDayReference(Calendar calendar)
  {
    if (this.dayReference == null) {
      return;
    }
    // The holiday, birthday and anniversary references throw a RuntimeException, which getDate
    // passes on to its caller.
    switch (this.dayReference)
    {
    case YESTERDAY: 
      calendar.add(Calendar.DAY_OF_MONTH, -1);
      break;
    case TODAY: 
      break;
    case TOMORROW: 
      calendar.add(Calendar.DAY_OF_MONTH, 1);
      break;
    case DAY_AFTER_TOMORROW: 
      calendar.add(Calendar.DAY_OF_MONTH, 2);
      break;
    case MONDAY: 
      processDayOfWeek(calendar, Calendar.MONDAY);
      break;
    case TUESDAY: 
      processDayOfWeek(calendar, Calendar.TUESDAY);
      break;
    case WEDNESDAY: 
      processDayOfWeek(calendar, Calendar.WEDNESDAY);
      break;
    case THURSDAY: 
      processDayOfWeek(calendar, Calendar.THURSDAY);
      break;
    case FRIDAY: 
      processDayOfWeek(calendar, Calendar.FRIDAY);
      break;
    case SATURDAY: 
      processDayOfWeek(calendar, Calendar.SATURDAY);
      break;
    case SUNDAY: 
      processDayOfWeek(calendar, Calendar.SUNDAY);
      break;
    case LEGAL_HOLIDAY: 
    case RELIGION_HOLIDAY: 
    case BIRTHDAY: 
    case ANNIVERSARY: 
    default: 
      throw new RuntimeException("Unsupported day reference " + this.dayReference.name());
    }
  }
  
  private void processMonthReference(Calendar calendar)
  {
    if (this.monthReference == null) {
      return;
    }
    // Resetting to the 1st first stops the month change from overflowing. On the 31st, setting
    // APRIL would otherwise roll over to May 1.
    calendar.set(Calendar.DAY_OF_MONTH, 1);
    switch (this.monthReference)
    {
    case CURRENT: 
      processCurrentMonth(calendar);
      break;
    case JANUARY: 
      processMonth(calendar, Calendar.JANUARY);
      break;
    case FEBRUARY: 
      processMonth(calendar, Calendar.FEBRUARY);
      break;
    case MARCH: 
      processMonth(calendar, Calendar.MARCH);
      break;
    case APRIL: 
      processMonth(calendar, Calendar.APRIL);
      break;
    case MAY: 
      processMonth(calendar, Calendar.MAY);
      break;
    case JUNE: 
      processMonth(calendar, Calendar.JUNE);
      break;
    case JULY: 
      processMonth(calendar, Calendar.JULY);
      break;
    case AUGUST: 
      processMonth(calendar, Calendar.AUGUST);
      break;
    case SEPTEMBER: 
      processMonth(calendar, Calendar.SEPTEMBER);
      break;
    case OCTOBER: 
      processMonth(calendar, Calendar.OCTOBER);
      break;
    case NOVEMBER: 
      processMonth(calendar, Calendar.NOVEMBER);
      break;
    case DECEMBER: 
      processMonth(calendar, Calendar.DECEMBER);
      break;
    default: 
      throw new RuntimeException("Unsupported month reference " + this.monthReference.name());
    }
  }
  
  private void processYear(Calendar calendar)
  {
    if (this.year == 0) {
      return;
    }
    // January 1 is set before the year changes, so every branch yields the first day of a year,
    // and THIS keeps the current year.
    calendar.set(Calendar.MONTH, Calendar.JANUARY);
    calendar.set(Calendar.DAY_OF_MONTH, 1);
    switch (this.timeModificator)
    {
    case NONE: 
      calendar.set(Calendar.YEAR, this.year);
      break;
    case PREVIOUS: 
      calendar.add(Calendar.YEAR, -this.year);
      break;
    case THIS: 
      break;
    case NEXT: 
    case IN: 
      calendar.add(Calendar.YEAR, this.year);
      break;
    default: 
      throw new RuntimeException("Wrong time modificator " + this.timeModificator.name() + " for year");
    }
  }
  
  private void processTimeOffset(Calendar calendar)
  {
    // For a year, BEFORE steps back a month, for example from January 1 to December 1 of the prior
    // year.
    if (this.duration == TimeUtils.YEAR)
    {
      if (this.timeOffset == TimeOffset.MIDDLE)
      {
        calendar.set(Calendar.MONTH, Calendar.JULY);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
      }
      else if (this.timeOffset == TimeOffset.END)
      {
        calendar.set(Calendar.MONTH, Calendar.DECEMBER);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
      }
      else if (this.timeOffset == TimeOffset.AFTER)
      {
        calendar.add(Calendar.YEAR, 1);
      }
      else if (this.timeOffset == TimeOffset.BEFORE)
      {
        calendar.add(Calendar.MONTH, -1);
      }
    }
    else if (this.duration == TimeUtils.MONTH)
    {
      if (this.timeOffset == TimeOffset.MIDDLE)
      {
        calendar.set(Calendar.DAY_OF_MONTH, 15);
      }
      else if (this.timeOffset == TimeOffset.END)
      {
        // getLeastMaximum is the shortest month length, 28 for a Gregorian calendar, so END lands
        // on the 28th in every month.
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getLeastMaximum(Calendar.DAY_OF_MONTH));
      }
      else if (this.timeOffset == TimeOffset.AFTER)
      {
        calendar.add(Calendar.MONTH, 1);
      }
      else if (this.timeOffset == TimeOffset.BEFORE)
      {
        // Adding -1 to WEEK_OF_MONTH moves back seven days.
        calendar.add(Calendar.WEEK_OF_MONTH, -1);
      }
    }
    else if (this.duration == TimeUtils.WEEK)
    {
      if (this.timeOffset == TimeOffset.MIDDLE)
      {
        // Wednesday is used as the middle of the week.
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
      }
      else if (this.timeOffset == TimeOffset.END)
      {
        // Friday is used as the end of the week.
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
      }
      else if (this.timeOffset == TimeOffset.AFTER)
      {
        calendar.add(Calendar.WEEK_OF_MONTH, 1);
      }
      else if (this.timeOffset == TimeOffset.BEFORE)
      {
        calendar.add(Calendar.DAY_OF_MONTH, -1);
      }
    }
    else if (this.duration == TimeUtils.DAY)
    {
      if (this.timeOffset == TimeOffset.BEGIN)
      {
        // The time is divided by a minute so it can be added as whole minutes.
        calendar.add(Calendar.MINUTE, (int)(Personality.getTime(TimeReference.MORNING) / TimeUtils.MINUTE));
        // The day-part length goes into fixedDuration so that getDuration reports it instead of a
        // whole day.
        this.fixedDuration = Personality.getDuration(TimeReference.MORNING);
      }
      else if (this.timeOffset == TimeOffset.MIDDLE)
      {
        calendar.add(Calendar.MINUTE, (int)(Personality.getTime(TimeReference.AFTERNOON) / TimeUtils.MINUTE));
        this.fixedDuration = Personality.getDuration(TimeReference.AFTERNOON);
      }
      else if (this.timeOffset == TimeOffset.END)
      {
        calendar.add(Calendar.MINUTE, (int)(Personality.getTime(TimeReference.EVENING) / TimeUtils.MINUTE));
        this.fixedDuration = Personality.getDuration(TimeReference.EVENING);
      }
      else if (this.timeOffset == TimeOffset.AFTER)
      {
        calendar.add(Calendar.DAY_OF_MONTH, 1);
      }
      else if (this.timeOffset == TimeOffset.BEFORE)
      {
        calendar.add(Calendar.DAY_OF_MONTH, -1);
      }
    }
    else if ((this.timeOffset != null) && (this.timeOffset != TimeOffset.BEGIN))
    {
      // For other durations the start moves by a share of the span: a third back for BEFORE, half
      // for MIDDLE, and the whole span otherwise. A 90-minute duration therefore moves 30 minutes
      // back or 45 minutes forward, counted in whole seconds.
      float coef;
      if (this.timeOffset == TimeOffset.BEFORE) {
        coef = -0.33333334F;
      } else if (this.timeOffset == TimeOffset.MIDDLE) {
        coef = 0.5F;
      } else {
        coef = 1.0F;
      }
      calendar.add(Calendar.SECOND, (int)(this.duration * coef / TimeUtils.SECOND));
    }
  }
  
  // Index of the day counted from the calendar's first day of week
  private int orderedDayOfWeek(Calendar calendar, int dayOfWeek)
  {
    dayOfWeek -= calendar.getFirstDayOfWeek();
    // Adding 7 wraps negatives. With Monday as the first day, Sunday (1) minus Monday (2) is -1,
    // giving 6, so Sunday sorts last.
    return dayOfWeek < 0 ? dayOfWeek + 7 : dayOfWeek;
  }
  
  private void processDayOfWeek(Calendar calendar, int dayOfWeek)
  {
    // Counts from the week holding the current day, which a month reference has set to the chosen
    // day, by default the 1st. If the weekday in that week falls in the prior month, n weeks are
    // added, otherwise n - 1. For example, when the 1st is a Thursday, the second Tuesday first
    // lands on the prior month's last day, then two weeks on, on the 13th.
    if (this.week > 0)
    {
      int month = calendar.get(Calendar.MONTH);
      calendar.set(Calendar.DAY_OF_WEEK, dayOfWeek);
      if (calendar.get(Calendar.MONTH) != month) {
        calendar.add(Calendar.WEEK_OF_MONTH, this.week);
      } else {
        calendar.add(Calendar.WEEK_OF_MONTH, this.week - 1);
      }
      // Landing in the next month means this month has no nth such weekday, so the result steps
      // back a week to the last one in the month.
      if (calendar.get(Calendar.MONTH) != month) {
        calendar.add(Calendar.WEEK_OF_MONTH, -1);
      }
    }
    else
    {
      // Modificators other than NONE, THIS, PREVIOUS and NEXT leave the calendar unchanged.
      switch (this.timeModificator)
      {
      case NONE: 
      case THIS: 
        // Gives the next such weekday after today, never today itself. With weeks starting Monday,
        // on a Wednesday, Friday is two days on, while Monday or Wednesday jump into next week.
        if (orderedDayOfWeek(calendar, dayOfWeek) > orderedDayOfWeek(calendar, calendar.get(Calendar.DAY_OF_WEEK))) {
          calendar.set(Calendar.DAY_OF_WEEK, dayOfWeek);
        } else {
          calendar.add(Calendar.DAY_OF_WEEK, calendar.getMaximum(Calendar.DAY_OF_WEEK));
          calendar.set(Calendar.DAY_OF_WEEK, dayOfWeek);
        }
        break;
      case PREVIOUS: 
        // PREVIOUS and NEXT move a whole week first, then pick the weekday in that week. For
        // example, NEXT Friday on a Wednesday is nine days on.
        calendar.add(Calendar.DAY_OF_WEEK, -calendar.getMaximum(Calendar.DAY_OF_WEEK));
        calendar.set(Calendar.DAY_OF_WEEK, dayOfWeek);
        break;
      case NEXT: 
        calendar.add(Calendar.DAY_OF_WEEK, calendar.getMaximum(Calendar.DAY_OF_WEEK));
        calendar.set(Calendar.DAY_OF_WEEK, dayOfWeek);
        break;
      }
    }
  }
  
  private void processCurrentMonth(Calendar calendar)
  {
    calendar.set(Calendar.DAY_OF_MONTH, this.day);
    switch (this.timeModificator)
    {
    case PREVIOUS: 
      calendar.add(Calendar.MONTH, -1);
      break;
    case NEXT: 
      calendar.add(Calendar.MONTH, 1);
    }
  }
  
  private void processMonth(Calendar calendar, int month)
  {
    // Only NONE applies this.day; the other cases keep the 1st set by processMonthReference.
    // getMaximum(MONTH) is 11, so in May, THIS March moves to April of next year and then to
    // March, while THIS August stays in this year. PREVIOUS March moves to June of last year, then
    // to March.
    switch (this.timeModificator)
    {
    case NONE: 
      calendar.set(Calendar.MONTH, month);
      calendar.set(Calendar.DAY_OF_MONTH, this.day);
      break;
    case PREVIOUS: 
      calendar.add(Calendar.MONTH, -calendar.getMaximum(Calendar.MONTH));
      calendar.set(Calendar.MONTH, month);
      break;
    case THIS: 
      if (month > calendar.get(Calendar.MONTH)) {
        calendar.set(Calendar.MONTH, month);
      } else {
        calendar.add(Calendar.MONTH, calendar.getMaximum(Calendar.MONTH));
        calendar.set(Calendar.MONTH, month);
      }
      break;
    case NEXT: 
      calendar.add(Calendar.MONTH, calendar.getMaximum(Calendar.MONTH));
      calendar.set(Calendar.MONTH, month);
    }
  }
  
  public void setParameter(String paramName, Object paramObject)
  {
    // modif, offset and day_ref cast their object to a parsed element type, so any other type
    // throws ClassCastException. day_ref copies only the other date's day reference.
    if (paramName.equals("modif"))
    {
      this.timeModificator = ((NlTimeModificator)paramObject).getTimeModificator();
    }
    else if (paramName.equals("offset"))
    {
      this.timeOffset = ((NlTimeOffset)paramObject).getOffset();
    }
    else if (paramName.equals("day_ref"))
    {
      this.dayReference = ((NlDate)paramObject).dayReference;
    }
    else
    {
      // A null from getParameterInt throws NullPointerException once it is unboxed. month indexes
      // MonthReference.values(), so 12 is DECEMBER, and a duration of 60 is stored as 60000.
      Integer paramIntValue = getParameterInt(paramObject);
      if (paramName.equals("year")) {
        this.year = paramIntValue;
      } else if (paramName.equals("month")) {
        this.monthReference = MonthReference.values()[paramIntValue];
      } else if (paramName.equals("week")) {
        this.week = paramIntValue;
      } else if (paramName.equals("day")) {
        this.day = paramIntValue;
      } else if (paramName.equals("duration")) {
        this.duration = (paramIntValue * 1000L);
      } else {
        throw new RuntimeException("Unsupported parameter " + paramName);
      }
    }
  }
  
  public boolean isPast()
  {
    // Reads only the modificator, not the resolved date.
    return this.timeModificator == TimeModificator.PREVIOUS;
  }
  
  public boolean isMonth()
  {
    // A MONTH duration counts only with a non-null modificator. The duration-only constructor sets
    // NONE, so that case qualifies.
    return (this.monthReference != null) || ((this.duration == TimeUtils.MONTH) && (this.timeModificator != null));
  }
  
  public boolean isDayOfWeek()
  {
    // Only the seven weekday references count; relative days and holidays give false.
    return (this.dayReference != null) && ((this.dayReference == DayReference.MONDAY) || (this.dayReference == DayReference.TUESDAY) || (this.dayReference == DayReference.WEDNESDAY) || (this.dayReference == DayReference.THURSDAY) || (this.dayReference == DayReference.FRIDAY) || (this.dayReference == DayReference.SATURDAY) || (this.dayReference == DayReference.SUNDAY));
  }
}
