package com.fenvovel.address.common.helper.phonetic;

public abstract class AbstractDoubleMetaphone implements IDoubleMetaphone {

	protected final int maxLength;

    public AbstractDoubleMetaphone(int maxLength) {
		this.maxLength = maxLength;
	}

    /**
     * Determines whether the character at the index is a vowel (A, E, I, O, U
     * or Y). Accented vowels are not recognized.
     *
     * @param value
     *            the String to examine
     * @param index
     *            which character to examine
     * @return whether character is a vowel
     */
    protected static boolean isVowel(String value, int index) {
        // Out-of-range indexes, such as one before the start, give false instead of throwing. Only
        // upper-case vowels match, so input must be upper-cased first.
        if (index < 0 || value.length() <= index) return false;
        final char a = value.charAt(index);
        //@formatter:off
        return a == 'A' || a == 'E' || a == 'I' || a == 'O' ||  a == 'U' || a == 'Y';
        //@formatter:on
    }

    /**
     * Determines whether the text starting at index begins with one of the
     * items in the Array.
     *
     * @param value
     *            text to examine
     * @param index
     *            position in text to start matching at
     * @param vals
     *            list of items to look for
     * @return true if text matches one of the items in Array list
     */
    protected static boolean match(String value, int index, String[] vals) {
        if (0 <= index && index < value.length()) {
            for (int i = vals.length - 1; i >= 0; i--) {
                // Fails when a candidate would run past the end of value. An empty candidate
                // matches any in-range index.
                if (value.regionMatches(index, vals[i], 0, vals[i].length())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Determines whether the character at the index is the one listed
     *
     * @param value
     *            text to examine
     * @param index
     *            position of the character in text to check
     * @param c
     *            character to look for
     * @return true if the character at index equals c
     */
    protected static boolean match(String value, int index, char c) {
        // Indexes outside the string count as no match, as in isVowel.
        if (0 <= index && index < value.length()) {
			return value.charAt(index) == c;
		}
        return false;
    }
}
