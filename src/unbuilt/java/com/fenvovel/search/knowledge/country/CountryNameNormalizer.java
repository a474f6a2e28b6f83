/*
 * Reduces a country name to the form the repositories use as a key. Hyphens become spaces;
 * apostrophes, periods, right single quotation marks and double quotes are removed; the result
 * then goes through KnowledgeNormalizer.getICUFoldedString. Null or empty input gives an empty
 * string.
 */
package com.fenvovel.search.knowledge.country;

import com.fenvovel.search.knowledge.util.KnowledgeNormalizer;

import org.apache.commons.lang.StringUtils;

public class CountryNameNormalizer {
    public static String normalize(String name) {
        if (StringUtils.isEmpty(name)) {
            return "";
        }

        name = replaceAll(name, new char[]{'-'}, " ");
        name = replaceAll(name, new char[]{'\'', '.', '’', '\"'}, "");
        name = KnowledgeNormalizer.getICUFoldedString(name);
        return name;
    }

    private static String replaceAll(String s, char[] spots, String replacement) {
        StringBuilder sb = new StringBuilder(s);

        for (int i = 0; i < sb.length(); i++) {
            for (int j = 0; j < spots.length; j++) {
                if (sb.charAt(i) == (spots[j])) {
                    sb.replace(i, i+1, replacement);
                    // Recheck position i after a replacement: with "" the next character has moved
                    // into i, so in "\"'Ruush" the apostrophe after the quote is removed too.
                    i--;
                    break;
                }
            }
        }
        return sb.toString();
    }


    public static void main(String[] args) {
        System.out.println(normalize("\"'Ruush"));
        System.out.println(normalize("Virgin Island's U.S."));
        System.out.println(normalize("the People's Republic of Bangladesh"));
    }
}
