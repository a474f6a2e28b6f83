/*
 * Routes text to a per-language word-to-number translator and joins the tokens it returns back
 * into one string. The translators sit in a static map built at class load for English, Spanish,
 * French and Chinese. Whenever a translator returns null, the input comes back unchanged.
 */
package com.fenvovel.commons.analyzers.number;

import com.fenvovel.onboard.commons.datatypes.Language;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Adapter class to wrap Word2NumberXxx classes
 * 
 */
public class Text2NumberAdapter {
	private static final char DELIMITER = ' ';

	private static Map<Language, Word2NumberTranslater> mapping = new HashMap<Language, Word2NumberTranslater>();

	static {
		mapping.put(Language.ENGLISH,
				Word2NumberTranslater.getInstance(Language.ENGLISH));
		mapping.put(Language.SPANISH,
				Word2NumberTranslater.getInstance(Language.SPANISH));
		mapping.put(Language.FRENCH,
				Word2NumberTranslater.getInstance(Language.FRENCH));
		mapping.put(Language.CHINESE,
				Word2NumberTranslater.getInstance(Language.CHINESE));
	}

	/**
	 * Languages are applied one after another in the set's iteration order, each working on the
	 * previous output. Every language in the set must be registered, because the private translate
	 * looks up its translator without a check.
	 */
	public static String translate(String strInput, Set<Language> languages) {
		String strOutput = strInput;
		for (Language language : languages) {
			strOutput = translate(strOutput, language);
		}

		return strOutput;
	}

	public static String numericWord2Number(String strInput, Language language) {
		// Chinese tokens are joined with no separator, while the other registered languages get a
		// single space between tokens.
		if (language == Language.CHINESE) {
			return translateWithoutDelimiter(strInput, language);
		} else if (mapping.containsKey(language)) {
			return translateKeepingDoorRange(strInput, language);
		}

		// Languages without a translator, UNKNOWN among them, are returned untranslated.
		return strInput;
	}

	private static String translate(String strInput, Language language) {
		ArrayList<String> translatedTokens = mapping.get(language).translate(
				strInput);
		if (translatedTokens == null) {
			return strInput;
		}

		return StringUtils.join(translatedTokens, Text2NumberAdapter.DELIMITER);
	}

	private static String translateKeepingDoorRange(String strInput,
			Language language) {
		ArrayList<String> translatedTokens = mapping.get(language)
				.translateKeepingDoorRange(strInput);
		if (translatedTokens == null) {
			return strInput;
		}

		return StringUtils.join(translatedTokens,
				Text2NumberAdapter.DELIMITER);
	}

	private static String translateWithoutDelimiter(String strInput,
			Language language) {
		ArrayList<String> translatedTokens = mapping.get(language)
				.translateKeepingDoorRange(strInput);

		if (translatedTokens == null) {
			return strInput;
		}

		// A null separator makes StringUtils.join concatenate the tokens directly.
		return StringUtils.join(translatedTokens, null);
	}

	/**
	 * Returns null for a language with no registered translator.
	 */
	public static Word2NumberTranslater getTranslater(Language language) {
		return mapping.get(language);
	}
}
