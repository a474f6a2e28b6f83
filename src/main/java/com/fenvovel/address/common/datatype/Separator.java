/*
 * String constants for single-character delimiters, used by name instead of literals; Conjunction
 * holds the hyphen "-" and UnderLine the underscore "_".
 */
package com.fenvovel.address.common.datatype;

/**
 * Final and holding only static constants, so it cannot be subclassed.
 */
public final class Separator {

	public static final String ExcalmatoryMark = "!";
	public static final String VerticalLine = "|";
	public static final String LeftParenthesis = "(";
	public static final String RightParenthesis = ")";
	public static final String Comma = ",";
	public static final String Semicolon = ";";
	public static final String WavyLine = "~";
	public static final String PercentSign = "%";
	public static final String LeftBracket = "[";
	public static final String RightBracket = "]";
	public static final String PlusSign = "+";
	public static final String UnderLine = "_";
	public static final String Colon = ":";
	public static final String Conjunction = "-";
	public static final String Caret = "^";
}
