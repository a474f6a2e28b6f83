/*
 * Counts how many characters of a text fell into one script family. Sorting puts higher counts
 * first and always moves Latin after the other families.
 */
package com.fenvovel.search.knowledge.util;

public class CharsetStat implements Comparable<CharsetStat> {
	private int count = 0;
	private CharsetEnum charsetEnum;

	public CharsetStat(CharsetEnum charsetEnum) {
		this.charsetEnum = charsetEnum;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void incCount() {
		this.count++;
	}

	public CharsetEnum getCharsetEnum() {
		return charsetEnum;
	}

	public void setCharsetEnum(CharsetEnum charsetEnum) {
		this.charsetEnum = charsetEnum;
	}

	/**
	 * A Latin entry sorts after any other entry, and the rest sort by descending count. For
	 * example, with this=5 and o=3 the result is 3 - 5 = -2, so the entry with 5 comes first.
	 */
	@Override
	public int compareTo(CharsetStat o) {
		if (o.getCharsetEnum() == CharsetEnum.LATIN) {
			return -1;
		}
		if (this.getCharsetEnum() == CharsetEnum.LATIN) {
			return 1;
		}
		return o.getCount() - this.getCount();
	}
}
