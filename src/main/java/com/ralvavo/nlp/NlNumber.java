package com.ralvavo.nlp;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * Turns runs of number words or digit strings in a token list into single NlNumber elements;
 * prefix holds a leading numeric-word prefix when one was stripped.
 */
public class NlNumber extends NlElement {

	private long value;
	private boolean isMultiplier;
	private String prefix; 
	
	public NlNumber(long value, boolean isMultiplier) {
		this.value = value;
		this.isMultiplier = isMultiplier;
	}
	
	public NlNumber(long value) {
		this(value, false);
	}
	
	public long getValue() {
		return value;
	}
	
	public void setPrefix(String value) {
		prefix = value;
	}
	
	public String getPrefix() {
		return prefix;
	}
	
	/**
	 * Rewrites the list in place, merging each run of compatible numbers into one NlNumber;
	 * non-word elements always break a run.
	 */
	public static void replaceNumbers(List<NlElement> elements) {
		
		NlNumericWord[] numericWords = AiDatabase.instance().getNumericWords();
		String[] numericWordPrefixes = AiDatabase.instance().getNumericWordPrefixes();
		List<NlNumber> numbersChain = new ArrayList<NlNumber>();
		
		ListIterator<NlElement> it = elements.listIterator();
		
		while (it.hasNext()) {
			NlElement el = it.next();
			NlNumber nlNumber = null;
			if (el instanceof NlWord) {
				String originalWordStr = el.getValueStr();
				String wordStr = originalWordStr.toLowerCase();
				if (originalWordStr.length() > 0 && Character.isDigit(originalWordStr.charAt(0))) {
					int dashIndex = originalWordStr.indexOf("-");
					// Only a dash within the last four characters counts as a suffix, so "20-ый"
					// becomes "20" while a longer tail after the dash is kept.
					if (dashIndex != -1 && (originalWordStr.length() - dashIndex) <= 4) {
						// we have number with suffix, so remove it, e.g. 20-ый
						wordStr = originalWordStr.substring(0, dashIndex);
					}
				}
				String prefix = null;
				int i;
				// Only the first matching prefix in the database order is stripped, so a shorter
				// prefix listed first wins over a longer one.
				for (i = 0; i < numericWordPrefixes.length; i++) {
					if (wordStr.startsWith(numericWordPrefixes[i])) {
						prefix = numericWordPrefixes[i];
						wordStr = wordStr.substring(prefix.length());
						break;
					}
				}
				if (!hasOnlyDigits(wordStr)) {
					NlWord wordEl = new NlWord(wordStr);
					for (i = 0; i < numericWords.length; i++) {
						NlNumericWord numWord = numericWords[i];
						if (numWord.correspond(wordEl)) {
							nlNumber = new NlNumber(numWord.getNumber(), numWord.isMultiplier());
							nlNumber.setOriginalStr(originalWordStr);
							break;
						}
					}
					// TODO: check nlNumber: it might have a prefix which contradicts with prefixes of other numbers in chain
				} else {
					// check the case when number is directly with digits
					try {
						// Digit strings too large for a long are dropped silently and leave
						// nlNumber null, which breaks the chain.
						long number = Long.parseLong(wordStr);
						nlNumber = new NlNumber(number);
						nlNumber.setOriginalStr(originalWordStr);
					} catch (NumberFormatException e) {
					}
				}
				if (nlNumber != null) {
					nlNumber.setPrefix(prefix);
				}
			}
			
			boolean breakChain = nlNumber == null;
			
			if (nlNumber != null && numbersChain.size() > 0) {
				NlNumber nlPrevNumber = numbersChain.get(numbersChain.size() - 1);
				// A number joins the chain if it is a multiplier or fits the zero positions of the
				// previous one, e.g. 20 then 1, but not 20 then 30.
				if (!(nlNumber.isMultiplier || numbersInChain(nlPrevNumber.getValue(), nlNumber.getValue()))) {
					// non-multipliers before are not consecutive, so it's not one number
					breakChain = true;
				} else if (hasOnlyDigits(nlNumber.getOriginalStr()) && hasOnlyDigits(nlPrevNumber.getOriginalStr())) {
					// two numbers with digits (without 4 letters like -ый for ex. 20-ый) must not follow one another, 
					// e.g. 23 352, but not (in real language) "двадцать 3 м"
					breakChain = true;
				}
			}

			if (breakChain && numbersChain.size() > 0) {
				// if before current word existed valid chain then we replace them
				int startIndex = it.previousIndex() - numbersChain.size();
				replaceNumberChain(elements, numbersChain, startIndex);
				numbersChain.clear();
				// The chain collapses to one element at startIndex, so startIndex + 2 resumes just
				// after the current element, which now sits at startIndex + 1.
				it = elements.listIterator(startIndex + 2);
			}
			
			if (nlNumber != null) {
				numbersChain.add(nlNumber);
			}
			
		}
		
		// A chain still open after the last element ends the list, so it starts chain-size
		// positions from the end.
		if (numbersChain.size() > 0) {
			// we have chain at the end, so replace it
			replaceNumberChain(elements, numbersChain, elements.size() - numbersChain.size());
		}
	}

	/**
	 * Example: 300 and 20 pass because "300" ends in two zeros and "20" has two digits; 305 and 20
	 * fail. A leading 0 accepts only a single digit after it.
	 */
	private static boolean numbersInChain(long n1, long n2) {
		// returns true if numbers could be in chain of numbers, like 20 1
		
		boolean result = false;
		
		if (n1 > n2 && n2 != 0) {
			String n1Str = String.valueOf(n1);
			String n2Str = String.valueOf(n2);
			if (n1 > 10 && n1Str.length() > n2Str.length()) {
				// check whether first numbers has 0 in particular positions
				for (int i = n1Str.length() - n2Str.length(); i < n1Str.length(); i++) {
					if (n1Str.charAt(i) != '0') {
						return result;
					}
				}
				return true;
			}
		} else if (n1 == 0 && n2 < 10) {
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Sums plain numbers until a multiplier arrives, then multiplies, e.g. 2 1000 3 gives 2*1000 +
	 * 3 = 2003; a lone multiplier counts as itself.
	 */
	private static void replaceNumberChain(List<NlElement> elements, List<NlNumber> numbersChain, int startIndex) {
		Long numberToMultipl = null;
		long chainNumber = 0;
		StringBuffer chainNumberStr = new StringBuffer();
		for (NlNumber num : numbersChain) {
			if (num.isMultiplier) {
				if (numberToMultipl != null) {
					// need to apply multiplier
					chainNumber += numberToMultipl * num.getValue();
					numberToMultipl = null;
				} else {
					// multiplier without number in front of it works like number 1 before it
					chainNumber += num.getValue();
				}
			} else {
				
				if (numberToMultipl == null) {
					numberToMultipl = new Long(num.getValue());
				} else {
					numberToMultipl += num.getValue();
				}
			}
			chainNumberStr.append(num.getOriginalStr() + " ");
		}
		if (numberToMultipl != null) {
			chainNumber += numberToMultipl;
		}
		// Drops the trailing space from the joined original strings; the chain is never empty when
		// this is called.
		chainNumberStr.deleteCharAt(chainNumberStr.length() - 1);
		NlNumber nlChainNumber = new NlNumber(chainNumber);
		nlChainNumber.setOriginalStr(chainNumberStr.toString());
		// A prefix is kept only for a single-number chain, since in a longer chain each part may
		// carry its own.
		if (numbersChain.size() == 1) {
			// it is the only number, so prefix is possible
			nlChainNumber.setPrefix(numbersChain.get(0).getPrefix());
		}
		for (int i = 0; i < numbersChain.size(); i++) {
			elements.remove(startIndex);
		}
		elements.add(startIndex, nlChainNumber);
	}

	/**
	 * Returns false for an empty string, so "" is never treated as a number.
	 */
	public static boolean hasOnlyDigits(String str) {
		boolean result = false;
		for (int i = 0; i < str.length(); i++) {
			if (!Character.isDigit(str.charAt(i))) {
				return result;
			}
		}
		if (str.length() > 0) {
			// return true only if string contains something 
			result = true;
		}
		return result;
	}
	
	@Override
	public String getValueStr() {
		return String.valueOf(value);
	}

}
