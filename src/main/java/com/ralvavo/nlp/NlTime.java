/*
 * Represents a time of day as milliseconds from midnight, plus am/pm, offset, reference and
 * duration. Patterns fill it through setParameter calls, replaceSomeTimes builds it from digit
 * words, and mergeTimes combines two times found in one phrase. getTime applies the reference,
 * am/pm and offset on every call, so the stored time field is only the raw sum of parts.
 */
package com.ralvavo.nlp;

import com.ralvavo.utils.TimeUtils;

import java.util.Calendar;
import java.util.List;
import java.util.ListIterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NlTime extends NlElement {
	/**
	 * Fifteen minutes, subtracted for BEFORE offsets.
	 */
	public static final long DEFAULT_BEFORE_PREIOD = 15 * TimeUtils.MINUTE;

	private long time; // Time from midnight
	private Integer am_pm; // Null - from time; 0 - am/before noon; 1 - pm/after noon
	private TimeOffset timeOffset; // Begin, end, middle, etc.
	private long duration;
  private boolean isHours; // Time was decoded from hours
  private boolean isMinutes; // Time was decoded from minutes
  
	// Optional
	private TimeReference timeReference; // Morning, afternoon, evening, night

	public NlTime() {
	}
	
	public NlTime(long duration) {
		this.duration = duration;
	}

	/**
	 * A reference-based time counts as an hour value in mergeTimes, and its duration comes from
	 * the personality.
	 */
	public NlTime(TimeReference timeReference) {
	  this.timeReference = timeReference;
    this.duration = Personality.getDuration(timeReference);
    isHours = true;
	}
		
	public String getValueStr() {
	  long time = getTime();
    // Formats getTime as hh:mm:ss, e.g. 9.5 hours gives "09:30:00"; hours are not wrapped, so a
    // time past midnight shows 24 or more.
    final int hours = (int)(time / TimeUtils.HOUR);
    time -= hours * TimeUtils.HOUR;
    final int minutes = (int)(time / TimeUtils.MINUTE);
    final int seconds = (int)((time - minutes * TimeUtils.MINUTE) / TimeUtils.SECOND);
    return String.format("%02d:%02d:%02d", hours, minutes, seconds);
	}
	
	/**
	 * Parameters accumulate into time, so several calls add hours, minutes and seconds together.
	 * Order matters: "AM_IF_H0" tests the time gathered so far, and "offset" uses its whole-day
	 * case only if duration is already a full day.
	 */
	public void setParameter(String paramName, Object paramObject) {
		if (paramName.equals("offset")) {
			if (paramObject instanceof NlTimeOffset) {
			  timeOffset = ((NlTimeOffset)paramObject).getOffset();
			} else {
			  timeOffset = TimeOffset.valueOf(paramObject.toString());
			}
			// Special case - most early / most later time
			if (duration == TimeUtils.DAY) {
        switch (timeOffset) {
          case BEFORE:
            time = Personality.getTime(TimeReference.MORNING) - DEFAULT_BEFORE_PREIOD;
            duration = Personality.getDuration(TimeReference.MORNING);
            break;
          case BEGIN:
            time = Personality.getTime(TimeReference.MORNING);
            duration = Personality.getDuration(TimeReference.MORNING);
            break;
          case MIDDLE:
            time = Personality.getTime(TimeReference.AFTERNOON);
            duration = Personality.getDuration(TimeReference.AFTERNOON);
            break;
          case END:
          case AFTER:
            time = Personality.getTime(TimeReference.EVENING);
            duration = Personality.getDuration(TimeReference.EVENING);
            break;
        }
        timeOffset = null;
			}
		} else if (paramName.equals("am_pm")) {
			if (paramObject.equals("AM")) {
				am_pm = 0;
			} else if (paramObject.equals("PM")) {
				am_pm = 1;
		  } else if (paramObject.equals("AM_IF_H0")) {
		      // AM_IF_H0 sets AM only when the hour gathered so far is 0.
		      if (time < TimeUtils.HOUR) {
		        am_pm = 0;
		      }
			} else {
				assert(false);
			}
		} else {
			int paramIntValue = getParameterInt(paramObject);
			if (paramName.equals("seconds")) {
        assert(paramIntValue >= 0 && paramIntValue <= 60);
        time += paramIntValue * TimeUtils.SECOND;
      } else if (paramName.equals("minutes")) {
        assert(paramIntValue >= 0 && paramIntValue <= 60);
        time += paramIntValue * TimeUtils.MINUTE;
        isMinutes = true;
			} else if (paramName.equals("hours")) {
			  assert(paramIntValue >= 0 && paramIntValue <= 25);
			  // The value 25 adds the current hour and, unlike a real hour, leaves isHours unset.
			  if (paramIntValue == 25) {
			    // Current hour
			    time += TimeUtils.getCalendar().get(Calendar.HOUR_OF_DAY) * TimeUtils.HOUR;
			  } else {
  				time += paramIntValue * TimeUtils.HOUR;
  				isHours = true;
			  }
			} else if (paramName.equals("duration")) {
				assert(paramIntValue >= 0);
				// The duration parameter comes in seconds and is stored in milliseconds.
				duration = paramIntValue * TimeUtils.SECOND;
			} else {
				throw new RuntimeException("Unknown parameter " + paramName);
			}
		}
	}
	
	// Get correct time value, include special case - timeReference and am/pm
	public long getTime() {
		long finalTime = time;
		// A reference adds its personality time, or the current time of day for NOW, and am/pm is
		// then ignored.
		if (timeReference != null) {
		  if (timeReference == TimeReference.NOW) {
		    finalTime += TimeUtils.getCurrentTimeWithoutDate();
		  } else {
		    finalTime += Personality.getTime(timeReference);
		  }
		} else {
			// Default behaviour
		  final int hours = (int)(time / TimeUtils.HOUR);
      // PM adds 12 hours to hours 1 to 11, so 3 PM gives 15:00; AM adds 12 hours to hour 12, so
      // 12:30 AM gives 24:30 from midnight.
      if (hours > 0 && hours < 12) {
		    if (am_pm != null && am_pm == 1) {
				  finalTime += 43200000L;
			  }
      } else if (hours == 12 && am_pm != null && am_pm == 0) {
        finalTime += 43200000L;
      }
		}
		
		// The offset is applied last: BEFORE subtracts fifteen minutes, MIDDLE adds half the
		// duration, and END and AFTER add the whole duration.
		if (timeOffset != null) {
			switch (timeOffset) {
			case BEFORE:
				finalTime -= DEFAULT_BEFORE_PREIOD;
				break;
			case MIDDLE:
				finalTime += duration / 2;
				break;
			case END:
			case AFTER:
				finalTime += duration;
				break;
			}
		}
		return finalTime;
	}

	public long getDuration() {
		return duration;
	}
	
	
	/* True if an hour value without am/pm may still be shifted to the afternoon */
	public boolean canBePm() {
	  final int hours = (int)(getTime() / TimeUtils.HOUR);
	  // Uses the final time, so an hour from 0 to 12 with no am/pm and no reference qualifies: 2
	  // does, 14 does not.
	  return hours >= 0 && hours <= 12 && am_pm == null && timeReference == null;
	}
	
	public Integer getAmPm() {
		return am_pm;
	}
	
	// Recognizes times like 0930 and 15-14
	public static void replaceSomeTimes(List<NlElement> elements) {
	  Pattern pt;
	  // Military time, e.g. 0930
    pt = Pattern.compile("\\b(0\\d)(\\d\\d)\\b");
    // Four digits starting with 0, e.g. "0930" gives 9:30.
    replaceSomeTimes(elements, pt, 1, 2);
    // 15-14
    pt = Pattern.compile("\\b(\\d?\\d)\\-(\\d\\d)\\b");
    // One or two digits, a hyphen and two digits, e.g. "15-14" gives 15:14.
    replaceSomeTimes(elements, pt, 1, 2);
	}
	
  public static void replaceSomeTimes(List<NlElement> elements, Pattern pattern, int hoursGroup, int minutesGroup) {    
    ListIterator<NlElement> it = elements.listIterator();
    while (it.hasNext()) {
      NlElement el = it.next();
      if (el instanceof NlWord) {
        String s = ((NlWord)el).getValueStr();
        Matcher matcher = pattern.matcher(s);
        // find accepts a match anywhere in the word; hours outside 0-23 or minutes outside 0-59
        // leave the word as it is.
        if (matcher.find()) {
          int hh = Integer.parseInt(matcher.group(hoursGroup));
          int mm = Integer.parseInt(matcher.group(minutesGroup));
          if (hh >= 0 && hh < 24 && mm >= 0 && mm <= 59) {
            // The new time is inserted after the word, the word is removed, and a fresh iterator
            // at idx resumes after the new element.
            int idx = it.nextIndex();
            NlTime timeEl = new NlTime();
            timeEl.time = hh * TimeUtils.HOUR + mm * TimeUtils.MINUTE;
            timeEl.setOriginalStr(el.getOriginalStr());
            elements.add(idx, timeEl);
            elements.remove(idx - 1);
            it = elements.listIterator(idx);
          }
        }
      }
    }
  }

  /**
   * Returns the surviving element: time1 or time2 unchanged, or a new element with hours from one
   * and minutes from the other. A later hour without a reference replaces an earlier reference,
   * and an earlier hour beats a later reference. An earlier am/pm time beats a later bare hour,
   * and a later am/pm time beats an earlier bare hour.
   */
  public static NlTime mergeTimes(NlTime time1, NlTime time2) {
    if (time1.timeReference == null || time2.timeReference != null || !time2.isHours) {
      if (time2.timeReference != null && time1.timeReference == null && time1.isHours) {
        time2 = time1;
      } else if (time1.am_pm != null && time2.am_pm == null && time2.isHours) {
        time2 = time1;
      } else if (time2.am_pm == null || time1.am_pm != null || !time1.isHours) {
        NlTime hoursTime = time2;
        if (time1.isHours && !time2.isHoursAndMinutes()) {
          hoursTime = time1;
        }
        NlTime minutesTime = time2;
        if (time1.isMinutes && !time2.isMinutes) {
          minutesTime = time1;
        }
        // For example, with time1 at 5:00 from hours and time2 at 30 minutes from minutes, hours
        // come from time1 and minutes from time2, giving 5:30 with the smaller of the two
        // durations.
        long hours = hoursTime.getTime() / TimeUtils.HOUR * TimeUtils.HOUR;
        long minutes = minutesTime.getTime() % TimeUtils.HOUR;
        NlTime newTime = new NlTime(Math.min(time1.duration, time2.duration));
        newTime.time = hours + minutes;
        newTime.isHours = time1.isHours | time2.isHours;
        newTime.isMinutes = time1.isMinutes | time2.isMinutes;
        time2 = newTime;
      }
    }
    return time2;
  }
  
  /* Methods below may help to produce more correct time merge */
  public boolean isHoursAndMinutes() {
    return isHours && isMinutes;
  }
  
  public boolean isHours() {
    return isHours;
  }
}
