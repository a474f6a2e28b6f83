/*
 * Converts Chinese text between traditional and simplified forms and reduces Korean syllables to
 * their initial consonants, returning the input itself whenever a conversion fails or does not
 * apply.
 */
package com.fenvovel.search.commons.language;

import com.fenvovel.search.commons.language.korean.KoreanChar;
import com.fenvovel.search.commons.language.transfer.ChineseUtils;

import org.apache.commons.lang.StringUtils;

/**
 * This class is used by the language converter  
 *
 */
public class LanguageHandler {
	public static String convertToSimplifiedChinese( String traditionalChineseString ) {
		String result = "";
		try {
		    result = ChineseUtils.toSimplified( traditionalChineseString );
		}
		catch ( Exception e ) {
		    System.err.println( "convertToSimplifiedChinese fail..." );
			result = traditionalChineseString;
		}
		return result;
	}
	
	public static String convertToTraditionalChinese( String simplifiedChineseString ) {
		String result = "";
		try {
            result = ChineseUtils.toTraditional( simplifiedChineseString );
		}
		catch ( Exception e ) {
		    System.err.println( "convertToTraditionalChinese fail..." );
			result = simplifiedChineseString;
		}
		return result;
	}
	
	public static char convertCharToKoreanInitalSound ( char koreanChar ) {
		// Characters that KoreanChar does not treat as syllables pass through unchanged.
		if ( !KoreanChar.isSyllable(koreanChar) )
			return koreanChar;
		
		return KoreanChar.getCompatChoseong( koreanChar );
	}
	
	public static String convertStringToKoreanInitalSound ( String koreanStr ) {
		// Null or empty input is returned as is; every other character is mapped one by one, so
		// the result keeps the input's length.
		if ( StringUtils.isEmpty(koreanStr) )
			return koreanStr;
		StringBuilder strBuilder = new StringBuilder();
		for ( int m = 0; m < koreanStr.length(); m ++ ) {
			strBuilder.append( convertCharToKoreanInitalSound( koreanStr.charAt(m) ) );
		}
		return strBuilder.toString();
	}
}
