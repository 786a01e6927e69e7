/*
 * Binds a word pattern (|-separated alternatives, a trailing * meaning prefix) to a numeric value
 * and a multiplier flag, which NlNumber.replaceNumbers uses when building numbers from words.
 */
package com.ralvavo.nlp;

public class NlNumericWord extends NlPatternExpression {
	private long number;
	private boolean isMultiplier;
	
	public NlNumericWord(String wordPatternsStr, long number, boolean multiplier) {
		super(wordPatternsStr);
		this.number = number;
		this.isMultiplier = multiplier;
	}

	public NlNumericWord(String wordPatternsStr, long number) {
		this(wordPatternsStr, number, false);
	}
	
	public long getNumber() {
		return number;
	}
	
	public boolean isMultiplier() {
		return isMultiplier;
	}

}
