/*
 * Matches only NlWord elements against |-separated alternatives, comparing the lowercased word, so
 * alternatives must be lowercase to match; a trailing * on an alternative means a prefix match.
 */
package com.ralvavo.nlp;

public class NlPatternExpression extends NlPatternElement {
    private String [] wordPatterns;
    
	public NlPatternExpression(String wordPatternsStr) {
		wordPatterns = wordPatternsStr.split("\\|");
	}
	
	@Override
	public boolean correspond(NlElement element) {
		boolean result = true;
		
		if (element instanceof NlWord) {
			String word = element.getValueStr().toLowerCase();
			
			for (int i = 0; i < wordPatterns.length; i++) {
				String wp = wordPatterns[i];
				int wpLength = wp.length();
				
				if (wp.charAt(wpLength - 1) == '*') {
					if (word.startsWith(wp.substring(0, wpLength - 1))) {
						return result;
					}
				} else if (word.equals(wp)) {
					return result;
				}
			}
		}
		
		return false;
	}
}
