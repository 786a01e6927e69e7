/*
 * Matches NlDate elements: a [day_of_week] qualifier requires a day of week, [month] requires a
 * month, and plain $date accepts any date.
 */
package com.ralvavo.nlp;

public class NlPatternDate extends NlPatternElement {

	private boolean isDayOfWeek;
	private boolean isMonth;
	
	public static boolean match(String patternItemStr) {
		return patternItemStr.contains("$date");
	}

	/*
	 * eligible string forms:
	 * $date
	 * $date[day_of_week]
	 * $date[month]
	 */
	public NlPatternDate(String patternItemStr) {
		// If both qualifiers appear, only [day_of_week] takes effect.
		if (patternItemStr.indexOf("[day_of_week]") != -1) {
			isDayOfWeek = true;
		} else if (patternItemStr.indexOf("[month]") != -1) {
			isMonth = true;
		}
	}
	
	@Override
	public boolean correspond(NlElement element) {
		boolean result = false;
		
		if (NlDate.class.isInstance(element)) {
			NlDate dateEl = (NlDate)element;
			if (isDayOfWeek) {
				result = dateEl.isDayOfWeek();
			} else if (isMonth) {
				result = dateEl.isMonth();
			} else {
				result = true;
			}
		}
		
		return result;
	}

}
