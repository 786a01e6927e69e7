/*
 * One pattern position: subclasses decide matching; NlPattern sets the optional flag from a
 * trailing ?.
 */
package com.ralvavo.nlp;

public abstract class NlPatternElement {
	private boolean isOptional;
	
	
	public void setOptional(boolean isOptional) {
		this.isOptional = isOptional;
	}
	
	public boolean isOptional() {
		return isOptional;
	}

	public abstract boolean correspond(NlElement element);
}
