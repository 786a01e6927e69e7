/*
 * Builds a duration in milliseconds from named parameters, one unit per call, and applies a
 * direction and a scale factor only when the value is read. Each setParameter call adds to the
 * running total, so several units combine into one period, and getValueStr formats the signed,
 * scaled result through TimeUtils.
 */
package com.ralvavo.nlp;

import com.ralvavo.utils.TimeUtils;

import java.util.Calendar;

public class NlTimePeriod extends NlElement {
    @Override
    public void setParameter(String paramName, Object paramObject) {
        // before becomes true only for the exact string "1"; before and coef leave the stored
        // total alone and take effect only in getTime.
        if (paramName.equals("before")) {
            before = ((String)paramObject).equals("1");
        } else if (paramName.equals("coef")) {
            coef = Double.parseDouble((String)paramObject);
        } else {
            // Every other name is read as an integer parameter, and a name that matches none of
            // the branches throws only after this conversion.
            Integer paramIntValue = getParameterInt(paramObject);
            if (paramName.equals("exact")) {
                isExact = (paramIntValue == 0 ? false : true);
            } else if (paramName.equals("seconds")) {
                // The long constants keep each product in long arithmetic, so a large week count
                // does not overflow int. Example: hours 2 and then minutes 30 leave time at
                // 7,200,000 + 1,800,000 = 9,000,000.
                time += paramIntValue * 1000L;
            } else if (paramName.equals("minutes")) {
                time += paramIntValue * (60 * 1000L);
            } else if (paramName.equals("hours")) {
                time += paramIntValue * (60 * 60 * 1000L);
            } else if (paramName.equals("days")) {
                time += paramIntValue * (24 * 60 * 60 * 1000L);
            } else if (paramName.equals("weeks")) {
                time += paramIntValue * (7 * 24 * 60 * 60 * 1000L);
            } else if (paramName.equals("months")) {
                // Months and years vary in length, so the amount added is the gap between
                // TimeUtils.getCalendar() moved by the count and TimeUtils.getNow(), which depends
                // on the date when the call runs.
                Calendar cal = TimeUtils.getCalendar();
                cal.add(Calendar.MONTH, paramIntValue);
                time += cal.getTimeInMillis() - TimeUtils.getNow().getTime();
            } else if (paramName.equals("years")) {
                Calendar cal = TimeUtils.getCalendar();
                cal.add(Calendar.YEAR, paramIntValue);
                time += cal.getTimeInMillis() - TimeUtils.getNow().getTime();
            } else {
                throw new RuntimeException("Unsupported parameter " + paramName);
            }
        }
    }
    
    public long getTime() {
        // The sign flips first, then the scale applies and the cast truncates. Example: a total of
        // 9,000,000 with before set and coef 0.5 gives -4,500,000.
        return (long)((before ? -time : time) * coef);
    }
    
    public boolean isExact() {
        return isExact;
    }
    
    @Override
    public String getValueStr() {
        return TimeUtils.getHumanReadableDuration(getTime(), 0);
    }
    
    private long time;
    private double coef = 1;
    /**
     * Starts true; only an exact parameter of 0 makes it false.
     */
    private boolean isExact = true;
    private boolean before;
}
