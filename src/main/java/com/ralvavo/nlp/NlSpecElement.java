/*
 * Marker element carrying one of three Type values; processSemantics reads the two sentence
 * delimiter types.
 */
package com.ralvavo.nlp;

public class NlSpecElement extends NlElement {
	enum Type {SET_EXPRESSION, SENTENCE_DELIMETER_1, SENTENCE_DELIMETER_2}
	private Type type;
	
	public NlSpecElement(Type type) {
		this.type = type;
	}
	
	public Type getType() {
		return type;
	}
}
