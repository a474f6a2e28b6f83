package com.fenvovel.address.common.helper;

import org.apache.commons.lang.StringUtils;
import org.tartarus.snowball.ext.PorterStemmer;

/**
 * English (Porter) stemming of address names, word by word.
 */
public final class StemHelper {

    private StemHelper() {
    }

    /**
     * Stems every whitespace separated word of the text; the words are joined again by single
     * spaces. Null or blank text is returned as it is.
     */
    public static String stem(String text) {
        if (StringUtils.isBlank(text)) {
            return text;
        }
        // a new stemmer per call, since the stemmer keeps the current word as state
        PorterStemmer stemmer = new PorterStemmer();
        StringBuilder sb = new StringBuilder();
        for (String word : text.trim().split("\\s+")) {
            stemmer.setCurrent(word);
            stemmer.stem();
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(stemmer.getCurrent());
        }
        return sb.toString();
    }
}
