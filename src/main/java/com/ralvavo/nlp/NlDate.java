package com.ralvavo.nlp;

import com.ralvavo.utils.TimeUtils;

import java.util.Calendar;
import java.util.Date;

/**
 * Date phrase resolved against today's date; the duration constants are 86400000 for one day,
 * 604800000 for seven, 2592000000 for thirty and 31536000000 for 365.
 */
public class NlDate
  extends NlElement
{
  /**
   * Defaults to 1, so a bare month reference resolves to the first of that month.
   */
  private int day = 1;
  private long duration;
  private long fixedDuration;
  private DayReference dayReference;
  private int week;
  private TimeOffset timeOffset;
  private MonthReference monthReference;
  private int year;
  private TimeModificator timeModificator;
  
  public NlDate(int year, TimeModificator timeModificator, long duration)
  {
    this.year = year;
    this.timeModificator = timeModificator;
    this.duration = duration;
  }
  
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
    // A specific day of a month spans one day, which is 86400000 ms.
    this(monthReference, TimeModificator.NONE, 86400000L);
    this.day = day;
  }
  
  public String getValueStr()
  {
    return TimeUtils.getHumanReadableDate(getDate(), false);
  }
  
  public long getDuration()
  {
    // fixedDuration is set only by processTimeOffset for parts of a day, so the value depends on
    // getDate having run.
    return this.fixedDuration > 0L ? this.fixedDuration : this.duration;
  }
  
  public Date getDate()
  {
    Calendar calendar = TimeUtils.getCalendarWithZeroTime();
    processAll(calendar);
    // A bare month that already passed this year means the same month next year
    if ((calendar.getTimeInMillis() < TimeUtils.getCalendarWithZeroTime().getTimeInMillis()) && (this.monthReference != null) && (this.timeModificator == TimeModificator.NONE) && (this.year == 0))
    {
      // Restart from today instead of adjusting the result, since processAll may have changed
      // several fields.
      calendar = TimeUtils.getCalendarWithZeroTime();
      calendar.add(1, 1);
      processAll(calendar);
    }
    return calendar.getTime();
  }
  
  /**
   * Order matters: year and month reset the calendar first, then relative shifts, weekdays and
   * offsets apply on top.
   */
  private void processAll(Calendar calendar)
  {
    processYear(calendar);
    processMonthReference(calendar);
    processRelativeDate(calendar);
    processDayReference(calendar);
    processTimeOffset(calendar);
  }
  
  private void processRelativeDate(Calendar calendar)
  {
    // Relative periods apply only when there is no year or month, and a day reference counts only
    // when a week number is given.
    if ((this.year == 0) && ((this.dayReference == null) || (this.week > 0)) && (this.monthReference == null)) {
      if (this.duration == 31536000000L)
      {
        // Month 0 and day 1 give January 1 of the current year.
        calendar.set(2, 0);
        calendar.set(5, 1);
        if (this.timeModificator == TimeModificator.PREVIOUS) {
          calendar.add(1, -1);
        } else if (this.timeModificator == TimeModificator.NEXT) {
          calendar.add(1, 1);
        }
      }
      else if (this.duration == 2592000000L)
      {
        // Day 1 gives the first day of the current month.
        calendar.set(5, 1);
        if (this.timeModificator == TimeModificator.PREVIOUS) {
          calendar.add(2, -1);
        } else if (this.timeModificator == TimeModificator.NEXT) {
          calendar.add(2, 1);
        }
      }
      else if (this.duration == 604800000L)
      {
        // Weekday 2 is Monday; shifting by getMaximum(DAY_OF_WEEK), which is 7, moves a whole
        // week.
        calendar.set(7, 2);
        if (this.timeModificator == TimeModificator.PREVIOUS) {
          calendar.add(5, -calendar.getMaximum(7));
        } else if (this.timeModificator == TimeModificator.NEXT) {
          calendar.add(5, calendar.getMaximum(7));
        }
      }
      else if (this.duration == 86400000L)
      {
        if (this.timeModificator == TimeModificator.PREVIOUS) {
          calendar.add(5, -1);
        } else if (this.timeModificator == TimeModificator.NEXT) {
          calendar.add(5, 1);
        }
      }
    }
  }
  
  private void processDayReference(Calendar calendar)
  {
    if (this.dayReference == null) {
      return;
    }
    switch (this.dayReference)
    {
    case YESTERDAY: 
      calendar.add(5, -1);
      break;
    case TODAY: 
      break;
    case TOMORROW: 
      calendar.add(5, 1);
      break;
    case DAY_AFTER_TOMORROW: 
      calendar.add(5, 2);
      break;
    case MONDAY: 
      processDayOfWeek(calendar, 2);
      break;
    case TUESDAY: 
      processDayOfWeek(calendar, 3);
      break;
    case WEDNESDAY: 
      processDayOfWeek(calendar, 4);
      break;
    case THURSDAY: 
      processDayOfWeek(calendar, 5);
      break;
    case FRIDAY: 
      processDayOfWeek(calendar, 6);
      break;
    case SATURDAY: 
      processDayOfWeek(calendar, 7);
      break;
    case SUNDAY: 
      processDayOfWeek(calendar, 1);
      break;
    case LEGAL_HOLIDAY: 
    case RELIGION_HOLIDAY: 
    case BIRTHDAY: 
    case ANNIVERSARY: 
    default: 
      // Holidays, birthdays and anniversaries cannot be resolved here.
      throw new RuntimeException("Unsupported day reference " + this.dayReference.name());
    }
  }
  
  private void processMonthReference(Calendar calendar)
  {
    if (this.monthReference == null) {
      return;
    }
    // Go to day 1 before changing the month so that a day such as the 31st cannot roll into the
    // following month.
    calendar.set(5, 1);
    switch (this.monthReference)
    {
    case CURRENT: 
      processCurrentMonth(calendar);
      break;
    case JANUARY: 
      processMonth(calendar, 0);
      break;
    case FEBRUARY: 
      processMonth(calendar, 1);
      break;
    case MARCH: 
      processMonth(calendar, 2);
      break;
    case APRIL: 
      processMonth(calendar, 3);
      break;
    case MAY: 
      processMonth(calendar, 4);
      break;
    case JUNE: 
      processMonth(calendar, 5);
      break;
    case JULY: 
      processMonth(calendar, 6);
      break;
    case AUGUST: 
      processMonth(calendar, 7);
      break;
    case SEPTEMBER: 
      processMonth(calendar, 8);
      break;
    case OCTOBER: 
      processMonth(calendar, 9);
      break;
    case NOVEMBER: 
      processMonth(calendar, 10);
      break;
    case DECEMBER: 
      processMonth(calendar, 11);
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
    // Start from January 1; NONE treats year as an absolute year, while PREVIOUS, NEXT and IN
    // treat it as a count of years.
    calendar.set(2, 0);
    calendar.set(5, 1);
    switch (this.timeModificator)
    {
    case NONE: 
      calendar.set(1, this.year);
      break;
    case PREVIOUS: 
      calendar.add(1, -this.year);
      break;
    case THIS: 
      break;
    case NEXT: 
    case IN: 
      calendar.add(1, this.year);
      break;
    default: 
      throw new RuntimeException("Wrong time modificator " + this.timeModificator.name() + " for year");
    }
  }
  
  private void processTimeOffset(Calendar calendar)
  {
    if (this.duration == 31536000000L)
    {
      if (this.timeOffset == TimeOffset.MIDDLE)
      {
        calendar.set(2, 6);
        calendar.set(5, 1);
      }
      else if (this.timeOffset == TimeOffset.END)
      {
        calendar.set(2, 11);
        calendar.set(5, 1);
      }
      else if (this.timeOffset == TimeOffset.AFTER)
      {
        calendar.add(1, 1);
      }
      else if (this.timeOffset == TimeOffset.BEFORE)
      {
        calendar.add(2, -1);
      }
    }
    else if (this.duration == 2592000000L)
    {
      if (this.timeOffset == TimeOffset.MIDDLE)
      {
        calendar.set(5, 15);
      }
      else if (this.timeOffset == TimeOffset.END)
      {
        // getLeastMaximum(DAY_OF_MONTH) is 28, so the end of any month resolves to the 28th.
        calendar.set(5, calendar.getLeastMaximum(5));
      }
      else if (this.timeOffset == TimeOffset.AFTER)
      {
        calendar.add(2, 1);
      }
      else if (this.timeOffset == TimeOffset.BEFORE)
      {
        calendar.add(4, -1);
      }
    }
    else if (this.duration == 604800000L)
    {
      if (this.timeOffset == TimeOffset.MIDDLE)
      {
        // Weekday 4 is Wednesday, used as the middle of the week.
        calendar.set(7, 4);
      }
      else if (this.timeOffset == TimeOffset.END)
      {
        // Weekday 6 is Friday, used as the end of the week.
        calendar.set(7, 6);
      }
      else if (this.timeOffset == TimeOffset.AFTER)
      {
        calendar.add(4, 1);
      }
      else if (this.timeOffset == TimeOffset.BEFORE)
      {
        calendar.add(5, -1);
      }
    }
    else if (this.duration == 86400000L)
    {
      if (this.timeOffset == TimeOffset.BEGIN)
      {
        // The time is divided by 60000 so it can be added as whole minutes.
        calendar.add(12, (int)(Personality.getTime(TimeReference.MORNING) / 60000L));
        this.fixedDuration = Personality.getDuration(TimeReference.MORNING);
      }
      else if (this.timeOffset == TimeOffset.MIDDLE)
      {
        calendar.add(12, (int)(Personality.getTime(TimeReference.AFTERNOON) / 60000L));
        this.fixedDuration = Personality.getDuration(TimeReference.AFTERNOON);
      }
      else if (this.timeOffset == TimeOffset.END)
      {
        calendar.add(12, (int)(Personality.getTime(TimeReference.EVENING) / 60000L));
        this.fixedDuration = Personality.getDuration(TimeReference.EVENING);
      }
      else if (this.timeOffset == TimeOffset.AFTER)
      {
        calendar.add(5, 1);
      }
      else if (this.timeOffset == TimeOffset.BEFORE)
      {
        calendar.add(5, -1);
      }
    }
    else if ((this.timeOffset != null) && (this.timeOffset != TimeOffset.BEGIN))
    {
      float coef;
      // Other durations shift by a fraction of their length: a one-hour duration with MIDDLE adds
      // 1800 s, and with BEFORE subtracts 1200 s.
      if (this.timeOffset == TimeOffset.BEFORE) {
        coef = -0.33333334F;
      } else if (this.timeOffset == TimeOffset.MIDDLE) {
        coef = 0.5F;
      } else {
        coef = 1.0F;
      }
      calendar.add(13, (int)(this.duration * coef / 1000.0F));
    }
  }
  
  // Index of the day counted from the calendar's first day of week
  private int orderedDayOfWeek(Calendar calendar, int dayOfWeek)
  {
    // For example, with a Monday (2) week start, Sunday (1) gives -1 + 7 = 6.
    dayOfWeek -= calendar.getFirstDayOfWeek();
    return dayOfWeek < 0 ? dayOfWeek + 7 : dayOfWeek;
  }
  
  private void processDayOfWeek(Calendar calendar, int dayOfWeek)
  {
    // A week number selects the nth given weekday of the month; overshooting the month steps back
    // one week, so a large n gives the last one.
    if (this.week > 0)
    {
      int month = calendar.get(2);
      calendar.set(7, dayOfWeek);
      if (calendar.get(2) != month) {
        calendar.add(4, this.week);
      } else {
        calendar.add(4, this.week - 1);
      }
      if (calendar.get(2) != month) {
        calendar.add(4, -1);
      }
    }
    else
    {
      switch (this.timeModificator)
      {
      case NONE: 
      case THIS: 
        // The same weekday as today, or an earlier one, resolves to next week; only a later day
        // stays in this week.
        if (orderedDayOfWeek(calendar, dayOfWeek) > orderedDayOfWeek(calendar, calendar.get(7))) {
          calendar.set(7, dayOfWeek);
        } else {
          calendar.add(7, calendar.getMaximum(7));
          calendar.set(7, dayOfWeek);
        }
        break;
      case PREVIOUS: 
        calendar.add(7, -calendar.getMaximum(7));
        calendar.set(7, dayOfWeek);
        break;
      case NEXT: 
        calendar.add(7, calendar.getMaximum(7));
        calendar.set(7, dayOfWeek);
        break;
      }
    }
  }
  
  private void processCurrentMonth(Calendar calendar)
  {
    calendar.set(5, this.day);
    switch (this.timeModificator)
    {
    case PREVIOUS: 
      calendar.add(2, -1);
      break;
    case NEXT: 
      calendar.add(2, 1);
    }
  }
  
  private void processMonth(Calendar calendar, int month)
  {
    switch (this.timeModificator)
    {
    case NONE: 
      calendar.set(2, month);
      // Only NONE applies the day; the other modifiers keep day 1 from processMonthReference.
      calendar.set(5, this.day);
      break;
    case PREVIOUS: 
      calendar.add(2, -calendar.getMaximum(2));
      calendar.set(2, month);
      break;
    case THIS: 
      // Only a month strictly after the current month stays in this year.
      if (month > calendar.get(2)) {
        calendar.set(2, month);
      } else {
        calendar.add(2, calendar.getMaximum(2));
        calendar.set(2, month);
      }
      break;
    case NEXT: 
      calendar.add(2, calendar.getMaximum(2));
      calendar.set(2, month);
    }
  }
  
  /**
   * Unknown parameter names throw; "modif", "offset" and "day_ref" take element objects, and the
   * rest take numbers.
   */
  public void setParameter(String paramName, Object paramObject)
  {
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
      // Copies only the day reference from the other date; its other fields are ignored.
      this.dayReference = ((NlDate)paramObject).dayReference;
    }
    else
    {
      Integer paramIntValue = getParameterInt(paramObject);
      if (paramName.equals("year")) {
        this.year = paramIntValue.intValue();
      } else if (paramName.equals("month")) {
        // An index of 0 is CURRENT, and 1 to 12 are January to December; anything outside 0 to 12
        // throws.
        this.monthReference = MonthReference.values()[paramIntValue.intValue()];
      } else if (paramName.equals("week")) {
        this.week = paramIntValue.intValue();
      } else if (paramName.equals("day")) {
        this.day = paramIntValue.intValue();
      } else if (paramName.equals("duration")) {
        // The duration is given in seconds and stored in milliseconds, so 3600 becomes 3600000.
        this.duration = (paramIntValue.intValue() * 1000L);
      } else {
        throw new RuntimeException("Unsupported parameter " + paramName);
      }
    }
  }
  
  public boolean isPast()
  {
    return this.timeModificator == TimeModificator.PREVIOUS;
  }
  
  public boolean isMonth()
  {
    // A thirty-day duration counts as a month only when a modifier is set.
    return (this.monthReference != null) || ((this.duration == 2592000000L) && (this.timeModificator != null));
  }
  
  public boolean isDayOfWeek()
  {
    return (this.dayReference != null) && ((this.dayReference == DayReference.MONDAY) || (this.dayReference == DayReference.TUESDAY) || (this.dayReference == DayReference.WEDNESDAY) || (this.dayReference == DayReference.THURSDAY) || (this.dayReference == DayReference.FRIDAY) || (this.dayReference == DayReference.SATURDAY) || (this.dayReference == DayReference.SUNDAY));
  }
}
