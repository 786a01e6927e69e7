/*
 * Maps parts of the day and meals to a start time, in milliseconds from midnight, and to a
 * duration, and tests whether a time of day falls inside one of those windows. A start time comes
 * from the map passed to init when that map has an entry, and otherwise from fixed defaults; meal
 * times are derived from the matching part of the day. Each part of the day lasts until the next
 * one starts, wrapping past midnight, while each meal lasts one hour. The map lives in a static
 * field shared by every caller.
 */
package com.ralvavo.nlp;

import java.util.Map;

public class Personality {
    public static void init(Map<TimeReference, Long> timeRefs) {
        Personality.timeRefs = timeRefs;
    }

    /**
     * Defaults are morning 7:00 (25,200,000 ms), afternoon 13:00, evening 18:00 and night at
     * midnight (0); meals reuse their part of the day, and NOW gets -1.
     */
    public static long getDefaultTime(TimeReference timeRef) {
        long time = 0;
        switch (timeRef) {
            case MORNING:
                time = 7*60*60*1000L;
                break;
            case AFTERNOON:
                time = 13*60*60*1000L;
                break;
            case EVENING:
                time = 18*60*60*1000L;
                break;
            case NIGHT:
                time = 0;
                break;
            case BREAKFAST:
                time = getDefaultTime(TimeReference.MORNING);
                break;
            case LUNCH:
                time = getDefaultTime(TimeReference.AFTERNOON);
                break;
            case DINNER:
                time = getDefaultTime(TimeReference.EVENING);
                break;
            default:
                time = -1;
                break;
        }
        return time;
    }
    
    public static long getTime(TimeReference timeRef) {
        long time;
        switch (timeRef) {
            case BREAKFAST:
                // Breakfast is half an hour after morning, so the default morning of 25,200,000
                // gives 27,000,000 (7:30); lunch and dinner start together with afternoon and
                // evening.
                time = getTime(TimeReference.MORNING) + 30*60*1000L;
                break;
            case LUNCH:
                time = getTime(TimeReference.AFTERNOON);
                break;
            case DINNER:
                time = getTime(TimeReference.EVENING);
                break;
            default:
                // Falls back to the default when init was never called or the map lacks the key,
                // so NOW yields -1 unless the map supplies it.
                time = timeRefs == null || timeRefs.get(timeRef) == null ? getDefaultTime(timeRef) : timeRefs.get(timeRef);
                break;
        }
        return time;
    }
    
    /**
     * The window is [start, start + duration). If it runs past midnight, a time before start is
     * moved one day later: night at 22:00 with morning at 7:00 spans 22:00 to 31:00, and 2:00
     * becomes 26:00, which matches. NOW has zero duration and so never matches.
     */
    public static boolean timeCorrespond(long time, TimeReference timeRef) {
        long dayTime = 24*60*60*1000L;
        long startTime = getTime(timeRef);
        long endTime = getTime(timeRef) + getDuration(timeRef);
        if (endTime > dayTime) {
            if (time < startTime) time += dayTime;
        }
        return time >= startTime && time < endTime;
    }
    
    public static long getDuration(TimeReference timeRef) {
        long duration = 0;
        switch (timeRef) {
            case MORNING:
                duration = timesDiff(getTime(TimeReference.MORNING), getTime(TimeReference.AFTERNOON));
                break;
            case AFTERNOON:
                duration = timesDiff(getTime(TimeReference.AFTERNOON), getTime(TimeReference.EVENING));
                break;
            case EVENING:
                duration = timesDiff(getTime(TimeReference.EVENING), getTime(TimeReference.NIGHT));
                break;
            case NIGHT:
                duration = timesDiff(getTime(TimeReference.NIGHT), getTime(TimeReference.MORNING));
                break;
            case BREAKFAST:
            case LUNCH:
            case DINNER:
                duration = 60*60*1000L;
                break;
            case NOW:
                duration = 0;
                break;
            default:
                assert false;
                duration = -1;
                break;
        }
        return duration;
    }
    
    private static long timesDiff(long start, long end) {
        // When end is not after start, the gap wraps through midnight: 18:00 to 0:00 gives 6
        // hours, and equal times give a full 24 hours.
        return end > start ? (end - start) : 24*60*60*1000L + end - start;
    }
    
    private static Map<TimeReference, Long> timeRefs;
}
