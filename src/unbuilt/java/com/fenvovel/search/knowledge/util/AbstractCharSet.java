/*
 * Base type for a script's character set. A subclass fills chars and sorts them, and contains then
 * finds a character by binary search.
 */
package com.fenvovel.search.knowledge.util;

import java.util.Arrays;

public abstract class AbstractCharSet {
	protected CharsetEnum charsetEnum;
	protected int[] chars;

	public CharsetEnum getCharsetEnum() {
		return charsetEnum;
	}

	public void setCharsetEnum(CharsetEnum charsetEnum) {
		this.charsetEnum = charsetEnum;
	}

	@Override
	public String toString() {
		return "AbstractCharSet [charsetEnum=" + charsetEnum + "]";
	}

	protected void sort() {
		Arrays.sort(chars);
	}

	/**
	 * The chars array must already be sorted by sort(), because binarySearch on an unsorted array
	 * gives undefined results.
	 */
	public boolean contains(char c) {
		return Arrays.binarySearch(this.chars, c) >= 0;
	}
}
