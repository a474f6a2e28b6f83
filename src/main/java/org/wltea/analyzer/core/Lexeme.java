/*
 * Lexeme records one word of the segmented text as a begin offset and length in that text, with a
 * type code and the text assigned when it reaches the output. Equality, hashing and ordering use
 * only begin and length. So QuickSortSet rejects a second lexeme over the same span, even of
 * another type, and keeps the one added first.
 */
package org.wltea.analyzer.core;

/**
 * 词元: a word found in the text, by its begin and length in the text and its type.
 */
public class Lexeme implements Comparable<Lexeme> {
	public static final int TYPE_UNKNOWN = 0;
	public static final int TYPE_ENGLISH = 1;
	public static final int TYPE_ARABIC = 2;
	public static final int TYPE_LETTER = 3;
	public static final int TYPE_CNWORD = 4;
	public static final int TYPE_CNCHAR = 64;
	public static final int TYPE_OTHER_CJK = 8;
	public static final int TYPE_CNUM = 16;
	public static final int TYPE_COUNT = 32;
	/**
	 * 48 is TYPE_CNUM plus TYPE_COUNT (16 + 32); IKSegmenter gives this type to a number joined
	 * with the quantifier after it.
	 */
	public static final int TYPE_CQUAN = 48;

	private final int begin;
	private int length;
	private String lexemeText;
	private int lexemeType;

	public Lexeme(int begin, int length, int lexemeType) {
		if (length < 0) {
			throw new IllegalArgumentException("length < 0");
		}
		this.begin = begin;
		this.length = length;
		this.lexemeType = lexemeType;
	}

	public int getBegin() {
		return begin;
	}

	public int getLength() {
		return length;
	}

	public int getBeginPosition() {
		return begin;
	}

	public int getEndPosition() {
		return begin + length;
	}

	public String getLexemeText() {
		// Empty until setLexemeText runs, which AnalyzeContext.addResult does just before a lexeme
		// joins the results.
		return lexemeText == null ? "" : lexemeText;
	}

	public void setLexemeText(String lexemeText) {
		this.lexemeText = lexemeText;
	}

	public String getLexemeTypeString() {
		switch (lexemeType) {
		case TYPE_ENGLISH:
			return "ENGLISH";
		case TYPE_ARABIC:
			return "ARABIC";
		case TYPE_LETTER:
			return "LETTER";
		case TYPE_CNWORD:
			return "CN_WORD";
		case TYPE_CNCHAR:
			return "CN_CHAR";
		case TYPE_OTHER_CJK:
			return "OTHER_CJK";
		case TYPE_CNUM:
			return "TYPE_CNUM";
		case TYPE_COUNT:
			return "COUNT";
		case TYPE_CQUAN:
			return "TYPE_CQUAN";
		default:
			return "UNKONW";
		}
	}

	/**
	 * Same begin and length.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Lexeme)) {
			return false;
		}
		Lexeme other = (Lexeme) o;
		return this.begin == other.begin && this.length == other.length;
	}

	@Override
	public int hashCode() {
		// Uses only the fields equals compares; begin 2 and length 3 hash to 74 + 93 = 167.
		return begin * 37 + length * 31;
	}

	/**
	 * Earlier begin first; at the same begin, the longer lexeme first.
	 */
	@Override
	public int compareTo(Lexeme other) {
		// Spans given as (begin, length) (0,2), (0,1) and (1,4) sort in that order; 0 comes back
		// only for equal spans, matching equals.
		if (this.begin != other.begin) {
			return this.begin < other.begin ? -1 : 1;
		}
		if (this.length != other.length) {
			return this.length > other.length ? -1 : 1;
		}
		return 0;
	}

	@Override
	public String toString() {
		return begin + "-" + getEndPosition() + " : " + getLexemeText() + " : \t" + getLexemeTypeString();
	}
}
