/*
 * Matches NlNumber elements whose value lies in an inclusive range and which, when set, carry an
 * equal prefix, an original text ending with the suffix and the given grammatical case. Unset
 * fields leave the range unbounded and skip their checks.
 */
package com.ralvavo.nlp;

public class NlPatternNumber extends NlPatternElement {

	private long minValue = Long.MIN_VALUE;
	private long maxValue = Long.MAX_VALUE;
	private String prefix;
	private String suffix;
	private NlCase langCase;
	
	public NlPatternNumber(long minValue, long maxValue, String prefix) {
		this.prefix = prefix;
		this.minValue = minValue;
		this.maxValue =  maxValue;
	}
	
	public NlPatternNumber(String patternItemStr) {
		int openIndex = patternItemStr.indexOf("[");
		if (openIndex != -1) {
			// parse limitations in form [min,max,prefix,suffix,case]
			String [] params = patternItemStr.substring(openIndex + 1, patternItemStr.indexOf("]", openIndex)).split(",");
			if (params.length > 0) {
				if (params[0].length() > 0) {
					minValue = Long.parseLong(params[0]);
				}
			}
			if (params.length > 1) {
				if (params[1].length() > 0) {
					maxValue = Long.parseLong(params[1]);
				}
			}
			if (params.length > 2) {
				if (params[2].length() > 0) {
					prefix = params[2];
				}
			}
			if (params.length > 3) {
				if (params[3].length() > 0) {
					suffix = params[3];
				}
			}
			if (params.length > 4) {
				if (params[4].length() > 0) {
					langCase = NlCase.toCase(params[4]);
				}
			}
			assert(minValue <= maxValue);
		}
	}

	public static boolean match(String patternItemStr) {
		return patternItemStr.contains("$num");
	}
	
	@Override
	public boolean correspond(NlElement element) {
		boolean result = false;
		
		if (element instanceof  NlNumber) {
			NlNumber numberElement = (NlNumber)element;
			if (numberElement.getValue() >= minValue && numberElement.getValue() <= maxValue) {
				// A pattern prefix rejects numbers without one, since equals fails on null.
				if ((prefix == null || prefix.equals(numberElement.getPrefix())) &&
						(suffix == null || numberElement.getOriginalStr().endsWith(suffix)) &&
						(langCase == null || NlMorphology.getCase(numberElement) == langCase)) {
					result = true;
				}
			}
		}
		
		return result;
	}

}
