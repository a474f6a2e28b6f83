package org.wltea.analyzer.dictionary;

/**
 * The result of matching chars against a dictionary segment: whether the chars from begin to
 * end form a word (match), the start of longer words (prefix), both, or neither (unmatch). A hit
 * can be continued one char at a time through Dictionary.matchWithHit.
 */
public class Hit {
	private static final int UNMATCH = 0x00000000;
	private static final int MATCH = 0x00000001;
	private static final int PREFIX = 0x00000010;

	private int hitState = UNMATCH;
	private Segment matchedDictSegment;
	private int begin;
	private int end;

	public boolean isMatch() {
		return (this.hitState & MATCH) > 0;
	}

	public void setMatch() {
		this.hitState = this.hitState | MATCH;
	}

	public boolean isPrefix() {
		return (this.hitState & PREFIX) > 0;
	}

	public void setPrefix() {
		this.hitState = this.hitState | PREFIX;
	}

	public void setUnmatch() {
		this.hitState = UNMATCH;
	}

	public Segment getMatchedSegment() {
		return matchedDictSegment;
	}

	public void setMatchedDictSegment(Segment matchedDictSegment) {
		this.matchedDictSegment = matchedDictSegment;
	}

	public int getBegin() {
		return begin;
	}

	public void setBegin(int begin) {
		this.begin = begin;
	}

	/**
	 * @return index of the last char matched
	 */
	public int getEnd() {
		return end;
	}

	public void setEnd(int end) {
		this.end = end;
	}
}
