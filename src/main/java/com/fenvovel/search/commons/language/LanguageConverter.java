package com.fenvovel.search.commons.language;

/**
 * This class is to handle the Chinese convert
 */
public final class LanguageConverter {
	/**
	 * Chinese conversion is currently disabled; the input is returned unchanged.
	 * @param traditionalChineseString
	 * @return String(the input)
	 */
	public static String convertToSimplifiedChinese ( String traditionalChineseString ) {
		return traditionalChineseString;
	}
	/**
	 * Chinese conversion is currently disabled; the input is returned unchanged.
	 * @param simplifiedChineseString
	 * @return String(the input)
	 */
	public static String convertToTraditionalChinese ( String simplifiedChineseString ) {
		return simplifiedChineseString;
	}
	
	/**
	 * convert the Korean character to the initial character
	 * @param koreanChar
	 * @return char 
	 */
	public static char convertCharToKoreanInitalSound ( char koreanChar ) {
		// Syllables map to their initial consonant; any other char is returned unchanged.
		return LanguageHandler.convertCharToKoreanInitalSound( koreanChar );
	}
	/** convert the String to the initial character 
	 * @param koreanStr
	 * @return String 
	 */
	public static String convertStringToKoreanInitalSound ( String koreanStr ) {
		// A null or empty string is returned as is; otherwise the output has the same length as
		// the input.
		return LanguageHandler.convertStringToKoreanInitalSound( koreanStr );
	}
}
