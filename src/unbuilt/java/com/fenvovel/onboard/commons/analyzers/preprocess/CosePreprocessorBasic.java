/*
 * Normalises names for matching in two independent ways. The first is a per-character pass that
 * lower-cases, turns listed punctuation into spaces and replaces each '&' with text supplied by a
 * Language. The second is a regex pass that produces several lower-cased variants of a POI name,
 * each with special sequences removed or replaced. It is driven by three parallel arrays read at
 * the same index: the literal that triggers a rule, its pattern and its replacement.
 */
package com.fenvovel.onboard.commons.analyzers.preprocess;

import com.fenvovel.onboard.commons.datatypes.Language;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

public class CosePreprocessorBasic  implements Preprocessor{

	public CosePreprocessorBasic() {
	}
	private final static char SPACE_CHAR = ' ';
	private final static char AMPERSAND_CHAR = '&';
	private final static String EMPTY = "";
	private final static String SPACE = " ";

	private final static String AND = "and";

	private static final char[] punctuationsArr = { '\'', '"', '~', '`', '!', '@', '#', '$', '%', '^', '*', '(', ')', '-', '_',
			'+', '=', '[', '{', ']', '}', '\\', '|', ';', ':', ',', '<', '.', '>', '/', '?' };

	static {
		// Arrays.binarySearch in punc needs a sorted array, so it is sorted once when the class
		// loads.
		Arrays.sort(punctuationsArr);
	}

	private static String preprocessReplaceChars(String name, CharSequence AMPERSAND) {
		StringBuilder sb = new StringBuilder(name.length() * 2);
		int len = name.length();
		// This flag becomes false only when a character is kept. A name made only of spaces,
		// punctuation and ampersands therefore returns an empty string. For example, "St. John's"
		// gives "st  john s", while "--" gives "".
		boolean hasNothing = true;
		for (int i = 0; i < len; i++) {
			char c = name.charAt(i);
			if (c == AMPERSAND_CHAR)
				sb.append(AMPERSAND);
			else if (c == SPACE_CHAR) 
				sb.append(c);
			else if (punc(c))
				sb.append(SPACE_CHAR);
			else {
				hasNothing = false;
				sb.append(Character.toLowerCase(c));
			}
		}
		return hasNothing ? EMPTY : sb.toString();
	}

	public String preprocess(String name, Set<Language> locales) {
		StringBuilder sb = new StringBuilder();
		// The ampersand texts are concatenated in the set's iteration order, and every '&' is
		// replaced by that whole concatenation.
		for(Language language : locales){
			sb.append(language.getAmpersand());
		}
		String localeStr = sb.toString();
		return preprocessReplaceChars(name, localeStr);
	}

	public String preprocess(String name, Language locale) {
		if (locale == null) {
			// A null language is rejected with a NullPointerException before the lookup.
			throw new NullPointerException("Language is NULL");
		}
		String loacaleStr = locale.getAmpersand();
		return preprocessReplaceChars(name, loacaleStr);
	}

	private static final boolean punc(char c) {
		// ASCII letters and digits return false without a search. Characters missing from the
		// array, such as 'é', are kept and lower-cased by the caller.
		if (azAZ09(c))
			return false;

		return Arrays.binarySearch(punctuationsArr, c) >= 0;
	}

	private static final boolean azAZ09(char c) {
		if (c >= 'a' && c <= 'z')
			return true;
		if (c >= 'A' && c <= 'Z')
			return true;
		if (c >= '0' && c <= '9')
			return true;

		return false;
	}





	private final static String REGEX_FOR_REPLACE_DOT_WITH_NOSPACE = "\\.";
	private final static String REGEX_FOR_REPLACE_DOT_WITH_SPACE = "( *\\.+ *)";

	private final static Pattern PATTERN_AMP = Pattern.compile("&");
	private final static Pattern PATTERN_APOSTROPHE_S = Pattern.compile("'s");
	private final static Pattern PATTERN_APOSTROPHE = Pattern.compile("'");
	private final static Pattern PATTERN_DOUBLEAPOSTROPHE = Pattern.compile("\"");
	private final static Pattern PATTERN_HIPHEN = Pattern.compile("-");
	private final static Pattern PATTERN_UNDERSCORE = Pattern.compile("_");
	private final static Pattern PATTERN_FOR_REPLACE_DOT_WITH_NOSPACE = Pattern.compile(REGEX_FOR_REPLACE_DOT_WITH_NOSPACE);
	private final static Pattern PATTERN_FOR_REPLACE_DOT_WITH_SPACE = Pattern.compile(REGEX_FOR_REPLACE_DOT_WITH_SPACE);

	/**
	 * Entries 1 and 2, 4 and 5, and 6 and 7 share a trigger so they give alternative results. '&'
	 * becomes "and" or is removed, '-' becomes a space or is removed, and a run of dots with the
	 * spaces around it is removed or becomes one space.
	 */
	private static String[] SPACE_CHARACTER = new String[] { "'s", "&", "&", "'", "-", "-", ".", ".", "\"", "_" };
	private static Pattern[] SPACE_REGEX_PATTERN = new Pattern[] { PATTERN_APOSTROPHE_S, PATTERN_AMP, PATTERN_AMP,
			PATTERN_APOSTROPHE, PATTERN_HIPHEN, PATTERN_HIPHEN, 
			PATTERN_FOR_REPLACE_DOT_WITH_NOSPACE, PATTERN_FOR_REPLACE_DOT_WITH_SPACE, PATTERN_DOUBLEAPOSTROPHE, PATTERN_UNDERSCORE };

	private static String[] REPLACE_CHARACTER = new String[] { EMPTY, AND, EMPTY, EMPTY, SPACE, EMPTY,
			EMPTY,SPACE, SPACE, SPACE};


	/**
	 * Builds lower-cased variants of a POI name in which special characters
	 * (such as 's, &amp;, ', -, ., " and _) are removed or replaced, one
	 * replacement at a time, all at once, and by the basic punctuation
	 * preprocessing.
	 *
	 * @param poiName the POI name
	 * @return the distinct variants
	 */
	public String[] removeSpecialChars(String poiName) {
		Set<String> result = new HashSet<String>();
		for (int i = 0; i < SPACE_CHARACTER.length; i++) {
			// Each rule whose trigger substring occurs adds one single-rule variant. The HashSet
			// collapses duplicates, so the order of the returned array is unspecified.
			if (poiName.indexOf(SPACE_CHARACTER[i]) >= 0) {
				result.add(replaceAllSpecialCharSeq(poiName, i).toLowerCase(Locale.ROOT));
			}
		}
		String temp = replaceAllSpecialCharAtOnce(poiName);
		result.add(temp);
		temp = this.preprocess(poiName, Language.ENGLISH);
		result.add(temp);
		return result.toArray(new String[result.size()]);
	}

	public String replaceAllSpecialCharAtOnce(String poiName) {
		int[] applyTo = new int[SPACE_CHARACTER.length];
		int len = 0;
		// Triggers are tested on the original name, and then the matching rules are applied in
		// array order. When rules share a trigger, the earlier one uses up the character. For
		// example, "Joe's Bar & Grill" becomes "joe bar and grill", and rule 2 then finds no '&'.
		for (int i = 0; i < SPACE_CHARACTER.length; i++) {
			if (poiName.indexOf(SPACE_CHARACTER[i]) >= 0) {
				applyTo[len++] = i;
			}
		}
		String temp = poiName;
		for (int j = 0; j < len; j++) {
			int i = applyTo[j];
			temp = SPACE_REGEX_PATTERN[i].matcher(temp).replaceAll(REPLACE_CHARACTER[i]);
		}
		return temp.toLowerCase(Locale.ROOT);
	}

	private static String replaceAllSpecialCharSeq(String s, int i) {
		return SPACE_REGEX_PATTERN[i].matcher(s).replaceAll(REPLACE_CHARACTER[i]);
	}

	@Override
	public List<String> preprocess(String source) {
		return null;
	}
}
