/*
 * Matches any element that is an instance of the stored class or a subclass; NlPattern uses it for
 * $time-style items.
 */
package com.ralvavo.nlp;

public class NlPatternSpecElement extends NlPatternElement {
    private Class<? extends NlElement> elementClass;
    
	public NlPatternSpecElement(Class<? extends NlElement> elementClass) {
		this.elementClass = elementClass;
	}
	
	@Override
	public boolean correspond(NlElement element) {
		return elementClass.isInstance(element);
	}

}
