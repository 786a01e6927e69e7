/*
 * Parses a space-separated pattern string once into pattern elements, then rewrites an element
 * list by collapsing each run matching that sequence into one new element. The new element is a
 * clone of the template element, given parameters computed by applyParams from the matched
 * elements, with the matched elements' original text joined by spaces. usesCount counts these
 * replacements for getDebugInfo.
 */
package com.ralvavo.nlp;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class NlPattern {

	private List<NlPatternElement> patternElements;
	private int usesCount;
	private String patternString;
	private NlElement element;
	private String [] params;
	private Class<? extends NlElement> alterElementClass;
	
	public NlPattern(String patternString, NlElement element) {
		this(patternString, element, null);
	}
	
	public NlPattern(String patternString, NlElement element, String paramsStr) {
		this.patternString = patternString;
		this.element = element;
		parsePatternString(patternString);
		if (paramsStr != null) {
			// Each space-separated entry is one name=value parameter, evaluated on every match.
			params = paramsStr.split(" ");
		}	
	}

	public NlPattern(String patternString, NlElement element, String paramsStr, Class<? extends NlElement> alterElementClass) {
		this(patternString, element, paramsStr);
		this.alterElementClass = alterElementClass; 
	}
	

	private void parsePatternString(String patternString) {
		String [] items = patternString.split(" ");
		patternElements = new ArrayList<NlPatternElement>();
		for (int i = 0; i < items.length; i++) {
			String item = items[i];
			boolean isOptional = false;
			if (item.endsWith("?")) {
				isOptional = true;
				item = item.substring(0, item.length() - 1);
			}
			NlPatternElement patternElement;
			if (NlPatternNumber.match(item)) {
				patternElement = new NlPatternNumber(item);
			} else if (NlPatternDate.match(item)) {
				patternElement = new NlPatternDate(item);
			} else if (item.startsWith("$timeoffset")) {
				patternElement = new NlPatternSpecElement(NlTimeOffset.class);
			} else if (item.startsWith("$timemodif")) {
				patternElement = new NlPatternSpecElement(NlTimeModificator.class);
			} else if (item.startsWith("$time")) {
				patternElement = new NlPatternSpecElement(NlTime.class);
			} else if (item.startsWith("$period")) {
				patternElement = new NlPatternSpecElement(NlTimePeriod.class);
			} else {
				patternElement = new NlPatternExpression(item);
			}
			patternElement.setOptional(isOptional);
			patternElements.add(patternElement);
		}
	}

	public void replace(List<NlElement> elements) {
		ListIterator<NlElement> it = elements.listIterator();
		ListIterator<NlPatternElement> patIt = null;
		// Holds one entry per pattern position passed, with null for a skipped optional position,
		// so $n references in params line up with pattern positions.
		List<NlElement> correspondElements = new ArrayList<NlElement>(patternElements.size());
		int correspondElementsCount = 0;
		int startIndex = 0;
		
		while (it.hasNext()) {
			NlElement el = it.next();
			// A null pattern iterator means no match is in progress, so matching restarts from the
			// first pattern position at this element.
			if (patIt == null) {
				patIt = patternElements.listIterator();
				correspondElements.clear();
				correspondElementsCount = 0;
			}
			NlPatternElement patEl;
			boolean patElCorrespond;
			// The same element is retried while optional positions fail to match it; when input is
			// exhausted, the remaining positions run with a null element so trailing optional ones
			// can still complete the match.
			do {
				patEl = patIt.next();
				patElCorrespond = (el != null && patEl.correspond(el));
				
				if (patElCorrespond || patEl.isOptional()) {
					
					if (patElCorrespond) {
						correspondElements.add(el);
						if (correspondElementsCount == 0) {
							// it's starting element of the selection
							startIndex = it.nextIndex() - 1;
						}
						correspondElementsCount++;
					} else {
						correspondElements.add(null);
					}
					
					// Example: pattern x y? z over [x, z] records [x, null, z] with count 2,
					// inserts the new element at index 2, removes indexes 0 and 1, and resumes
					// scanning at index 1, just after it.
					if (!patIt.hasNext()) {
						// end of pattern - it's time to replace elements with parameter
						NlElement newElement = null; 
						if (element != null) {
							newElement = (NlElement)element.clone();
						}
						if (params != null) {
							newElement = applyParams(newElement, correspondElements);
						}
						// concatenate original strings for matched elements
						StringBuffer sb = new StringBuffer();
						for (NlElement corEl : correspondElements) {
							if (corEl != null) {
								sb.append(corEl.getOriginalStr());
								sb.append(" ");
							}
						}
						if (sb.length() > 0) {
							sb.deleteCharAt(sb.length() - 1);
						}
						newElement.setOriginalStr(sb.toString());
						elements.add(startIndex + correspondElementsCount, newElement);
						
						// now removing source items
						for (int i = 0; i < correspondElementsCount; i++) {
							elements.remove(startIndex);
						}
						
						it = elements.listIterator(startIndex + 1);
						usesCount++;
						patIt = null;
					}

				} else {
					// A required position failed: if part of a selection matched, the scan rewinds
					// to the element after the selection's start, e.g. a selection at 2 and 3
					// failing on 4 resumes at 3.
					patIt = null;
					if (correspondElementsCount > 0) {
						// return to beginning of selection to start the process again 
						if (it.hasNext()) {
							it = elements.listIterator(it.nextIndex() - correspondElementsCount);
						}
					}
				}
				if (patElCorrespond) {
					// element is consumed, remaining pattern elements are checked without it
					el = null;
				}
			} while (patIt != null && ((!patElCorrespond && patEl.isOptional()) || !it.hasNext())); 
		}
	}

	/**
	 * Returns object that can be referenced by string in form "$n", where n is number of element
	 */
	private Object getRefObject(String ref, List<NlElement> elements) {
		// $n is 1-based over pattern positions, so it can yield null for a skipped optional
		// position; any other string is returned as a literal.
		Object o = ref;
		if (ref.startsWith("$")) {
			int index = Integer.parseInt(ref.substring(1)); 
			o = elements.get(index - 1);
		} 
		
		return o;
	}
	
	private long getLongRefObject(String elRef, List<NlElement> elements) {
		long value;
		// Any object that is not an NlNumber or a String, null included, reaches the else branch
		// and yields 0 when assertions are disabled.
		Object obj = getRefObject(elRef, elements);
		if (obj instanceof NlNumber) {
			value = ((NlNumber)obj).getValue();	
		} else if (obj instanceof String) {
			value = Long.parseLong((String)obj);
		} else {
			assert(false);
			value = 0;
		}
		return value;
	}
	
	private NlElement applyParams(NlElement element, List<NlElement> elements) {
		// copy swaps in a clone of the referenced match, dropping parameters set earlier. Other
		// values allow one operator, tested in the order - + * / %, e.g. $2-1 with $2 = 5 stores
		// 4.
		for (int i = 0; i < params.length; i++) {
			String [] paramParts = params[i].split("=");
			String paramName = paramParts[0];
			String paramValue = paramParts[1];
			if (paramName.equals("copy")) {
				// copy object, referenced by paramValue
				element = (NlElement)((NlElement)getRefObject(paramValue, elements)).clone();
			} else {
				// simple parameter
				Object paramObj;
				if (paramValue.indexOf("-") != -1) {
					String [] operands = paramValue.split("-");
					paramObj = getLongRefObject(operands[0], elements) - getLongRefObject(operands[1], elements);
				} else if (paramValue.indexOf("+") != -1) {
					String [] operands = paramValue.split("\\+");
					paramObj = getLongRefObject(operands[0], elements) + getLongRefObject(operands[1], elements);
				} else if (paramValue.indexOf("*") != -1) {
					String [] operands = paramValue.split("\\*");
					paramObj = getLongRefObject(operands[0], elements) * getLongRefObject(operands[1], elements);
				} else if (paramValue.indexOf("/") != -1) {
					String [] operands = paramValue.split("/");
					paramObj = getLongRefObject(operands[0], elements) / getLongRefObject(operands[1], elements);
				} else if (paramValue.indexOf("%") != -1) {
					String [] operands = paramValue.split("%");
					paramObj = getLongRefObject(operands[0], elements) % getLongRefObject(operands[1], elements);
				} else {
					paramObj = getRefObject(paramValue, elements); 
				}
				element.setParameter(paramName, paramObj);
			}
		}
		return element;
	}

	public String getDebugInfo() {
		return patternString + " - " + usesCount;
	}

	public Class<? extends NlElement> getAlterElementClass() {
		return alterElementClass;
	}
	
	
	
}
