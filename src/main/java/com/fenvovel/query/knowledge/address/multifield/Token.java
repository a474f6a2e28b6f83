package com.fenvovel.query.knowledge.address.multifield;

/**
 * One analyzed word of a query: its text and its start and end offsets in the query.
 */
public class Token {
	public String term;
	public int start;
	public int end;

	public Token(String term, int start, int end) {
		this.term = term;
		this.start = start;
		this.end = end;
	}

	public String getTerm() {
		return term;
	}

	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}

	@Override
	public String toString() {
		return term + "[" + start + "," + end + "]";
	}
}
