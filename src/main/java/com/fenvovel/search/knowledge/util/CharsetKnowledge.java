/*
 * Immutable-by-convention wrapper carrying one detected script, returned in lists by
 * CharsetDetectorKnowledge.
 */
package com.fenvovel.search.knowledge.util;

public class CharsetKnowledge {
	
	private CharsetEnum charsetEnum;

	public CharsetEnum getCharsetEnum() {
		return charsetEnum;
	}

	public void setCharsetEnum(CharsetEnum charsetEnum) {
		this.charsetEnum = charsetEnum;
	}
	
	public CharsetKnowledge(CharsetEnum charsetEnum){
		this.charsetEnum = charsetEnum;
	}

	@Override
	public String toString() {
		return "CharsetKnowledge [charsetEnum=" + charsetEnum + "]";
	}
	

}
