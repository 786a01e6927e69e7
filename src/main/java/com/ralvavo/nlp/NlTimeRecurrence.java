/*
 * Holds a recurrence kind and a time value taken from a parsed time, a time period or a plain
 * integer parameter.
 */
package com.ralvavo.nlp;

import java.util.Date;

public class NlTimeRecurrence extends NlElement {
    public NlTimeRecurrence(RecurrenceType type) {
        this.type = type;
    }

    @Override
    public void setParameter(String paramName, Object paramObject) {
        // The value is an NlTime's time, an NlTimePeriod's signed and scaled getTime, or
        // getParameterInt applied to any other object.
        if (paramName.equals("time")) {
            if (paramObject instanceof NlTime) {
                time = ((NlTime)paramObject).getTime();
            } else if (paramObject instanceof NlTimePeriod) {
                time = ((NlTimePeriod)paramObject).getTime();
            } else {
                time = getParameterInt(paramObject);
            }
        } else if (paramName.equals("dayofweek")) {
        }
    }
    
    public Date getNearestDate() {
        return new Date();
    }

    private boolean dayOfWeeks[] = new boolean[7];
    private int dayOfMonth;
    private int month;
    private int year;
    
    private RecurrenceType type;
    private int interval;
    private long time;
}
