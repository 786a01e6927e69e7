/*
 * Turns a free-text reminder phrase into a command, a target date, a duration and a list of tags.
 * setPhrase resets all results, splits the text into word elements, and lets database patterns and
 * the NlTime, NlNumber and NlTag helpers replace runs of words with typed elements
 * (processSyntax). It then walks those elements once to derive the results (processSemantics). The
 * flag setters only affect the next setPhrase or update, so call them first. Callers may edit the
 * elements from getElements and call update to recompute results without re-splitting the text;
 * the text getters rebuild strings from each element's original text and marked flag.
 */
package com.ralvavo.nlp;

import com.ralvavo.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class NlPhraseParser {
  private String phrase;
  /**
   * Typed elements in phrase order; null until a non-null phrase is set, and both the semantic
   * pass and the text getters read it.
   */
  private List<NlElement> phraseElements;
  /**
   * When set, processSyntax skips every time pattern whose alternate element class is
   * NlTimePeriod.
   */
  private boolean timePeriodPriority;
  /**
   * Gates the am/pm and personality time-of-day corrections at the end of processSemantics;
   * dateAdjustAllowed below gates moving past dates forward.
   */
  private boolean timeAdjustAllowed = true;
  private boolean dateAdjustAllowed = true;
  /**
   * When set, getMainText leaves SYNC_CALENDAR command elements out of the returned text.
   */
  private boolean calendarCommandHandling = false;
  
  private AiCommand command;
  private Date date;
  /**
   * Milliseconds of spread around date; 0 when no element gave a duration.
   */
  private long duration;
  /**
   * True when the rounded sum of time periods is nonzero.
   */
  private boolean isDateRelative;
  /**
   * Distinct tags in first-seen order; the same list object is cleared and refilled on each
   * setPhrase or update.
   */
  private List<Tag> tags = new LinkedList<Tag>();
  private Date processDate; // The date of phrase setting
  private TagDataProvider tagDataProvider;
  
  public NlPhraseParser(TagDataProvider tagDataProvider) {
    this.tagDataProvider = tagDataProvider;
  }
  
	public void setTimePeriodPriority(boolean value) {
	  timePeriodPriority = value;
	}

	public void allowTimeAdjust(boolean value) {
    timeAdjustAllowed = value;
  }
	  
  public void allowDateAdjust(boolean value) {
    dateAdjustAllowed = value;
  }
  
  public void setCalendarCommandHandling(boolean value) {
    calendarCommandHandling = value;
  }
  
	/**
	 * Clears every result before parsing so nothing from the previous phrase survives; a null text
	 * leaves the elements and results empty but still records processDate.
	 */
	public void setPhrase(String text) {
		phrase = text;
		phraseElements = null;
		command = null;
		date = null;
		duration = 0;
		isDateRelative = false;
		tags.clear();
		processDate = TimeUtils.getNow();
		if (phrase != null) {
		  // Syntax must run first, because semantics only reads the typed elements that it leaves
		  // in phraseElements.
		  processSyntax();
	    processSemantics();
		}
	}

	// Update parser'd structures after manual changing in one or more NlElement
	public void update() {
	  // Recomputes the results from the current elements, so the changes are kept
	  command = null;
	  date = null;
	  duration = 0;
	  isDateRelative = false;
	  tags.clear();
	  if (phraseElements != null) {
	    processSemantics();
	  }
	}
	
	private void processSyntax() {
	  AiDatabase db = AiDatabase.instance();
	  List<String> words = splitWords(phrase);
    phraseElements = new ArrayList<NlElement>(words.size());
    for (String w : words) {
      NlWord word = new NlWord(w);
      phraseElements.add(word);
    }

	  // Recognize command templates groups
    NlPattern[] commandPatterns = db.getCommandPatterns();
    // Command patterns run on the raw words, before digit times and numbers are converted.
    for (int i = 0; i < commandPatterns.length; i++) {
      commandPatterns[i].replace(phraseElements);
    }
    // Digit-only times such as 0930 are converted here while these tokens are still plain words.
    NlTime.replaceSomeTimes(phraseElements);
    NlNumber.replaceNumbers(phraseElements);
    
    // Recognize time templates groups
    NlPattern[] timePatterns = db.getTimePatterns();
    // Two passes let a pattern listed earlier match elements that later patterns produced during
    // the first pass.
    for (int step = 0; step < 2; step++) {
      for (int i = 0; i < timePatterns.length; i++) {
        if (timePeriodPriority && timePatterns[i].getAlterElementClass() == NlTimePeriod.class) {
          continue;
        }
        timePatterns[i].replace(phraseElements);
      }
    }
    // Tag keywords among the words left over; VoiceReminder parses without a provider
    if (tagDataProvider != null) {
      NlTag.replaceTags(phraseElements, tagDataProvider);
    }
	}
  
  /**
   * Splits on punctuation and single spaces and drops empty pieces. It also detaches one trailing
   * non-digit from a number: "5p" gives "5" and "p", while "10am" stays whole because its
   * second-to-last character is not a digit.
   */
  private static List<String> splitWords(String phrase) {
    List<String> wordsList = new LinkedList<String>();
    final String regex = "[.,:;/\\(\\)\\[\\]]";
    // Brackets, slashes and the listed punctuation become spaces, so "9:30" turns into the two
    // words "9" and "30".
    String[] words = phrase.replaceAll(regex, " ").split(" ");
    for (int i = 0; i < words.length; i++) {
      final String w = words[i]; 
      if (w.length() > 0) {
        // Split a trailing letter from a number (case like "5p")
        if (w.length() > 1 && Character.isDigit(w.charAt(w.length() - 2)) && !Character.isDigit(w.charAt(w.length() - 1))) {
          wordsList.add(w.substring(0, w.length() - 1));
          wordsList.add(w.substring(w.length() - 1));
        } else {
          wordsList.add(w);
        }

      }
    }
    return wordsList;
  }

  // Static method - returns true if given phrase contains given tag
  public static boolean isPhraseContainsTag(String phrase, Tag tag) {
    List<String> words = splitWords(phrase);
    NlTag nlTag = new NlTag(tag);
    // Only the given tag's keywords are checked, so no tag provider is needed.
    return nlTag.containTags(words);
  }
  
	/**
	 * Makes one left-to-right pass over the elements: the last non-calendar command wins, dates
	 * are merged field by field, times are merged or replaced, and periods are summed. Once any
	 * date, time or period is seen, a type-1 delimiter ends the pass. A type-2 delimiter makes
	 * later dates ignored, and later times and periods ignored once a time or period exists. The
	 * results are then adjusted toward the future.
	 */
	private void processSemantics() {
		NlCommand commandEl = null;
		long dateMs = 0;
		NlTime timeEl = null;
		boolean timeElBeforeCommand = true;
		long timePeriod = 0;
		boolean isTimePeriodExact = false;
    // Long.MAX_VALUE means no element has set a duration yet; each date or time lowers it to the
    // smallest duration seen.
    long durationMs = Long.MAX_VALUE;
    boolean isPast = false;
    boolean isSentenceDelimeter = false;
    
    // Tags count wherever they stand, delimiters aside
    for (NlElement el : phraseElements) {
      // Tags are collected in a separate pass, so a delimiter break below cannot drop them.
      if (el instanceof NlTag && !tags.contains(((NlTag)el).getTag())) {
        tags.add(((NlTag)el).getTag());
      }
    }
    
    for (NlElement el : phraseElements) {
      if (el instanceof NlCommand) {
        // Calendar sync commands never become the result command; getMainText and
        // hasCalendarCommand handle them separately.
        if (!isCalendarCommand(el)) {
          commandEl = (NlCommand)el;
        }
      } else if (el instanceof NlDate) {
        if (!isSentenceDelimeter) {
          NlDate dateEl = (NlDate)el;
  			  dateEl.setMarked(true);
          // mergeDates keeps the larger value of each calendar field, so partial dates from
          // separate words combine into one.
          dateMs = mergeDates(dateMs, dateEl.getDate().getTime());
          if (dateEl.getDuration() < durationMs) {
  				  durationMs = dateEl.getDuration();
  				}
  				isPast |= dateEl.isPast();
  			}
      } else if (el instanceof NlTime) {
        // After a type-2 delimiter, a new time or period is dropped only when some time or period
        // was already found.
        if (isSentenceDelimeter && (timeEl != null || timePeriod > 0)) {
          continue;
        }
        if (timeEl == null) {
          timeEl = (NlTime)el;
          timeEl.setMarked(true);
        } else {
          NlTime prevTimeEl = timeEl;
          el.setMarked(true);
          // A bare hour seen after a command replaces a time that came before the command instead
          // of merging with it.
          if (timeElBeforeCommand && commandEl != null && ((NlTime)el).isHours()) {
        	  timeEl = (NlTime)el;
          } else {
        	  timeEl = NlTime.mergeTimes(timeEl, (NlTime)el);
          }
          // Only the surviving element stays marked; when mergeTimes builds a new element, both
          // inputs stay marked, so both are cut from getMainText.
          if (timeEl == el) {
            prevTimeEl.setMarked(false);
          } else if (timeEl == prevTimeEl) {
            el.setMarked(false);
          }
        }
        // Records whether the current time was seen before any command, for the replace rule
        // above.
        if (commandEl == null) {
        	timeElBeforeCommand = true;
        } else {
        	timeElBeforeCommand = false;
        }
			if (timeEl.getDuration() < durationMs) {
				durationMs = timeEl.getDuration();
			}
      } else if (el instanceof NlTimePeriod) {
        if (isSentenceDelimeter && (timeEl != null || timePeriod > 0)) {
          continue;
        }
        NlTimePeriod timePeriodEl = (NlTimePeriod)el;
        timePeriodEl.setMarked(true);
        timePeriod += timePeriodEl.getTime();
        isTimePeriodExact |= timePeriodEl.isExact();
        // Any period under one day, positive or negative, resets the duration to 0.
        if (Math.abs(timePeriodEl.getTime()) < TimeUtils.DAY) {
        	durationMs = 0L;
        }
      } else if (el instanceof NlSpecElement) {
        // If date/time is already spotted, stop parsing if delimeter were occurred
        if (dateMs > 0 || timeEl != null || timePeriod > 0) {
          // Delimiters only matter once a date, time or period has been seen; before that they are
          // ignored.
          if (((NlSpecElement)el).getType() == NlSpecElement.Type.SENTENCE_DELIMETER_1) {
            break;
          } else if (((NlSpecElement)el).getType() == NlSpecElement.Type.SENTENCE_DELIMETER_2) {
            isSentenceDelimeter = true;
          }
        }
      }
    }
    
    // Setting command
		if (commandEl != null) {
			command = commandEl.getCommand();
		} else if (dateMs <= 0 && timeEl == null && timePeriod <= 0) {
			command = AiCommand.REMEMBER;
		} else {
			command = AiCommand.REMIND;
		}
		
		// Rounding relative periods longer than a day to whole days
		timePeriod = roundTimePeriod(timePeriod);
		// After rounding, a period of more than a day caps the duration at one day.
		if (timePeriod > TimeUtils.DAY && TimeUtils.DAY < durationMs) {
			durationMs = TimeUtils.DAY;
		} 

		// Date detection
		if (dateMs == 0 && timeEl == null) {
		  // Time only - phrase will be interpreted as relative DateTime
      if (timePeriod > 0) {
        long baseTime;
        // This branch runs only for a positive period; otherwise the date stays null. An exact
        // period counts from now. An inexact one counts from the personality's afternoon time
        // today, so an inexact 2-day period gives that afternoon time two days ahead.
        if (isTimePeriodExact) {
          baseTime = TimeUtils.getCalendar().getTimeInMillis();
        } else {
          baseTime = TimeUtils.getCalendarWithZeroTime().getTimeInMillis() + Personality.getTime(TimeReference.AFTERNOON);
        }
        date = new Date(baseTime + timePeriod);
      }
    } else {
  		// The date gets the time element's time when one exists, the current time of day for an
  		// exact period, and otherwise only the period is added.
  		if (dateMs > 0) {
        // Date detected
        long timeMs;
        if (timeEl != null) {
          timeMs = timeEl.getTime();
        } else if (timePeriod > 0 && isTimePeriodExact) {
            timeMs = TimeUtils.getCurrentTimeWithoutDate();
        } else {
          timeMs = 0;
        }
        date = new Date(dateMs + timeMs + timePeriod);
      }
      // Time only -> relative date
      else if (timeEl != null) {
        Calendar calendar = TimeUtils.getCalendarWithZeroTime();
        // Time and period are added to today's midnight in whole seconds through Calendar, so
        // sub-second parts are dropped.
        calendar.add(Calendar.SECOND, (int)(timeEl.getTime() / 1000));
        calendar.add(Calendar.SECOND, (int)(timePeriod / 1000));
        date = calendar.getTime();
      }
    }
		// Uses the rounded period, so a negative period also counts as relative.
		isDateRelative = (timePeriod != 0);
		if (durationMs != Long.MAX_VALUE) {
			duration = durationMs;
	  } else {
		  duration = 0;
	  }

		long nowTime = TimeUtils.getNow().getTime();

    // Make 'postprocessing'
    if (timeAdjustAllowed) {
      // Adjust time/am_pm when '2:00' for future time - should be '14:00'
      if (timeEl != null) {
        // For WAKE_UP the 12-hour shift below is skipped, so a bare 6 stays at 06:00.
        boolean handsDirectionEast = (commandEl != null && commandEl.getCommand() == AiCommand.WAKE_UP); 
        if (!handsDirectionEast && timeEl.canBePm() && (date.getTime() + 43200000L) >= nowTime) {
          // Adds 12 hours when the hour falls in the personality's night or is already past. For
          // example, at 10:00 a bare "2" gives 02:00 today, which is past, so it becomes 14:00.
          // The outer check requires date plus 12 hours to be not yet past.
          if (Personality.timeCorrespond(timeEl.getTime(), TimeReference.NIGHT) || date.getTime() < nowTime) {
            date = new Date(date.getTime() + 43200000L);
          }
        }
      }
      // Adjust time to personality, if empty and if date is long period
      if (dateMs > 0 && timeEl == null && !isTimePeriodExact && duration >= TimeUtils.DAY) {
        // A date with no time and a duration of at least a day goes to the afternoon time. If that
        // has passed but the evening period has not ended, it goes halfway between now and the
        // evening's end instead.
        long newTime = date.getTime() + Personality.getTime(TimeReference.AFTERNOON);
        if (newTime < nowTime) {
          long maxNewTime = date.getTime() + Personality.getTime(TimeReference.EVENING) + 
              Personality.getDuration(TimeReference.EVENING);
          if (maxNewTime > nowTime) {
            newTime = getMiddleTimeInFuture(maxNewTime);
          }
        }
        date = new Date(newTime);
      }
    }

		// Date correction if
		if (dateAdjustAllowed) {
		  // * Time only - putting to future, but not later 1 day
		  if (date != null && date.getTime() < nowTime && timeEl != null) {
		    // A past time still inside its duration window moves halfway between now and the
		    // window's end; otherwise it moves exactly one day ahead.
		    long endOfPeriod = date.getTime() + durationMs;
		    if (endOfPeriod > nowTime && durationMs > 0) {
		      date = new Date(getMiddleTimeInFuture(endOfPeriod));
		    } else {
		      date = new Date(date.getTime() + TimeUtils.DAY);
		    }
  	  }
  	  // * Long date have only more 1 day in past
  	  if (date != null && durationMs >= TimeUtils.DAY && date.getTime() + TimeUtils.DAY < nowTime && !isPast) {
  	    // A date spanning a day or more that lies over a day in the past, and is not marked as
  	    // past, moves forward by its own duration.
  	    date = new Date(date.getTime() + durationMs);
  	  }
		}
  }

	/**
	 * Returns the midpoint between now and endOfPeriod with minutes and smaller fields zeroed: now
	 * 18:10 and end 22:00 give 20:05, returned as 20:00.
	 */
	private long getMiddleTimeInFuture(long endOfPeriod) {
	  final long middleTime = (TimeUtils.getNow().getTime() + endOfPeriod) / 2;
	  Calendar cal = TimeUtils.getCalendar();
	  cal.setTimeInMillis(middleTime);
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MILLISECOND, 0);
	  return cal.getTimeInMillis();
	}
	
	/**
	 * 0 means no date. A zero date1 returns date2 unchanged, and a zero date2 returns date1. Two
	 * real dates take the larger value of each field separately, e.g. month 3 day 1 with month 1
	 * day 15 gives month 3 day 15.
	 */
	private long mergeDates(long date1, long date2) {
	  if (date1 != 0) {
	    if (date2 == 0) {
	      date2 = date1;
	    } else {
  	    Calendar cal1 = TimeUtils.getCalendar();
  	    cal1.setTime(new Date(date1));
  	    Calendar cal2 = TimeUtils.getCalendar();
        cal2.setTime(new Date(date2));
  	    Calendar mergedCal = TimeUtils.getCalendar();
  	    mergedCal.setTime(new Date(0));
        mergedCal.set(Calendar.YEAR, Math.max(cal1.get(Calendar.YEAR), cal2.get(Calendar.YEAR)));
        mergedCal.set(Calendar.MONTH, Math.max(cal1.get(Calendar.MONTH), cal2.get(Calendar.MONTH)));
        mergedCal.set(Calendar.DAY_OF_MONTH, Math.max(cal1.get(Calendar.DAY_OF_MONTH), cal2.get(Calendar.DAY_OF_MONTH)));
        mergedCal.set(Calendar.HOUR_OF_DAY, Math.max(cal1.get(Calendar.HOUR_OF_DAY), cal2.get(Calendar.HOUR_OF_DAY)));
        mergedCal.set(Calendar.MINUTE, Math.max(cal1.get(Calendar.MINUTE), cal2.get(Calendar.MINUTE)));
        mergedCal.set(Calendar.SECOND, Math.max(cal1.get(Calendar.SECOND), cal2.get(Calendar.SECOND)));
        mergedCal.set(Calendar.MILLISECOND, Math.max(cal1.get(Calendar.MILLISECOND), cal2.get(Calendar.MILLISECOND)));
  	    date2 = mergedCal.getTimeInMillis();
	    }
	  }
	  return date2;
	}

	private long roundTimePeriod(long timePeriod) {
		if (timePeriod > TimeUtils.DAY) {
			// Adding half a day before the whole-day division rounds to the nearest day: 1.4 days
			// becomes 1 day and 1.6 days becomes 2. Periods of one day or less are returned
			// unchanged.
			return (timePeriod + 43200000L) / TimeUtils.DAY * TimeUtils.DAY;
		} else {
		  return timePeriod;
		}
	}
	
	public String getPhrase() {
		return phrase;
	}

	public Date getDate() {
		return date;
	}

	public long getDuration() {
		return duration;
	}
	
	public boolean isDateRelative() {
    return isDateRelative;
  }

	public List<Tag> getTags() {
		// Returns the internal list itself, which the next setPhrase or update clears.
		return tags;
	}
	
	public AiCommand getCommand() {
		return command;
	}

	public List<NlElement> getElements() {
		return phraseElements;
	}
	
	public Date getProcessDate() {
	  return processDate;
	}
	
	/* Debug a syntax parser */
	public String getHTMLPhrase() {
		StringBuffer sb = new StringBuffer();
		if (phraseElements == null) {
		  return "";
		}
		for (NlElement el : phraseElements) {
      if (!(el instanceof NlWord)) {
        // Each non-word element becomes an anchor whose title shows its class name and value
        // around its original text; words are copied as they are.
        sb.append("<a href=\"_blank\" title=\"" + el.getClass().getSimpleName() + "(" + el.getValueStr() + ")" + "\">" + el.getOriginalStr() + "</a>");
      } else {
        sb.append(el.getOriginalStr());
      }
      sb.append(" ");
    }
    if (sb.length() > 0) {
      sb.deleteCharAt(sb.length() - 1);
    }
		return sb.toString();
	}
	
	/* Returns phrase text, without time patterns (which detected as times) */
	public String getMainText() {
	  StringBuffer sb = new StringBuffer();
	  if (phraseElements != null) {
  	  for (NlElement el : phraseElements) {
        // Drops every marked date or time element, and drops calendar commands only when calendar
        // command handling is on.
        if (!el.isMarked() && (!calendarCommandHandling || !isCalendarCommand(el))) {
          sb.append(el.getOriginalStr());
          sb.append(" ");
        }
      }
	  }
	  return sb.toString().trim();
	}
	
  /* Return time patterns from phrase */
  public String getTimeText() {
    StringBuffer sb = new StringBuffer();
    if (phraseElements != null) {
      for (NlElement el : phraseElements) {
        // Keeps only the elements processSemantics left marked as the chosen date, time or period.
        if (el.isMarked()) {
          sb.append(el.getOriginalStr());
          sb.append(" ");
        }
      }
    }
    return sb.toString().trim();
  }

  // Returns true, if the phrase contains a calendar sync command
	public boolean hasCalendarCommand() {
    if (phraseElements != null) {
      for (NlElement el : phraseElements) {
        if (isCalendarCommand(el)) {
          return true;
        }
      }
    }
    return false;
  }

  /* Returns phrase text without date pattern */
  public String getTextWithoutDate() {
    StringBuffer sb = new StringBuffer();
    if (phraseElements != null) {
      for (NlElement el : phraseElements) {
        // Only marked dates are removed; unmarked NlDate elements, such as those after a
        // delimiter, stay in the text.
        if (el.isMarked() && el instanceof NlDate) {
          continue;
        }
        sb.append(el.getOriginalStr());
        sb.append(" ");
      }
    }
    return sb.toString().trim();
  }

  /* Returns phrase text without time pattern */
  public String getTextWithoutTime() {
    StringBuffer sb = new StringBuffer();
    if (phraseElements != null) {
      for (NlElement el : phraseElements) {
        if (el.isMarked() && el instanceof NlTime) {
          continue;
        }
        sb.append(el.getOriginalStr());
        sb.append(" ");
      }
    }
    return sb.toString().trim();
  }
  
  private boolean isCalendarCommand(NlElement el) {
    // A calendar command is an NlCommand whose command is SYNC_CALENDAR.
    return el instanceof NlCommand && ((NlCommand)el).getCommand() == AiCommand.SYNC_CALENDAR;
  }
}
