package com.fenvovel.search.knowledge.country;

import com.fenvovel.search.knowledge.util.KnowledgeNormalizer;

/** +
 * This class is used to normalize country name for use as a key in the
 * knowledge store.
 *
 *
 */
public class CountryNameNormalizer {

    /**+
     * Normalizes the input country name using ICU fold and returns the
     * normalized country name.
     *
     * @param string
     * @return
     */
    public static String normalize(String string) {
        //removing dash in country
    	String cleanedString = replaceAll(string, new char[] {'-'}, " ");
    	//removing punctuation chars from country string
    	cleanedString = replaceAll(cleanedString, new char[] {'\'' , '.' , '\u2019' , '"' }, "");
    	//using ICU normalize
        String normalizedString = KnowledgeNormalizer.getICUFoldedString(cleanedString);
        // Before folding, "Virgin Island's U.S." has become "Virgin Islands US" and
        // "Guinea-Bissau" has become "Guinea Bissau".
        return normalizedString;
    }

    /**
     * Replaces every occurrence of the given characters; an empty replacement deletes them.
     */
    private static String replaceAll(String string, char[] chars, String replacement) {
    	StringBuilder builder = new StringBuilder(string);
    	for (int i = 0; i < builder.length(); i++) {
    		for (int j = 0; j < chars.length; j++) {
    			if (builder.charAt(i) == chars[j]) {
    				builder.replace(i, i+1, replacement);
    				// re-check the same position after the replacement
    				i--;
    				break;
    			}
    		}
    	}
		return builder.toString();
	}

    /**
     * Prints sample normalizations for manual checking.
     */
    public static void main(String[] args) {
    	System.out.println(CountryNameNormalizer.normalize("\"'Ruush"));
    	System.out.println(CountryNameNormalizer.normalize("Virgin Island's U.S."));
    	System.out.println(CountryNameNormalizer.normalize("the People's Republic of Bangladesh"));

    }
}
