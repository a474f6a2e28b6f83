/*
 * Replaces number words with the numeric root a knowledge repository lists for them. The text is
 * cut into terms, each term is looked up, and the terms are joined with no separator; since
 * delimiters are kept as terms, spacing and punctuation survive. Chinese text is cut into single
 * characters instead.
 */
package com.fenvovel.onebox.parser.utils;

import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.search.knowledge.KnowledgeRepository;
import com.fenvovel.search.knowledge.KnowledgeRepositoryFactory;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class Word2NumberUtility {

    /**
     * Matches one delimiter character: punctuation, whitespace, or '|', which Unicode classes as a
     * symbol rather than punctuation.
     */
    private static Pattern DELIMITER = Pattern.compile("[\\p{P}\\p{Space}\\|]");

    /**
     * A null language or language code falls back to English with a note on standard error; with
     * no repository the source returns unchanged.
     */
    public static String word2NumberConvert(String source, ACLanguage language) {
        if (language == null || language.getLanguage() == null) {
            language = ACLanguage.ENGLISH;
            System.err.println("Word2NumberUtility.word2NumberConvert -- language is null");
        }
        KnowledgeRepository knowledgeRepository = KnowledgeRepositoryFactory.getKnowledgeRepositoryByLanguage(language.getLanguage());
        if (knowledgeRepository == null) return source;
        List<String> terms = null;
        if (language != null && language == ACLanguage.CHINESE) {
            terms = splitCN(source);
        } else {
            terms = split(source);
        }
        if (terms.isEmpty()) return source;

        for (int i = 0; i < terms.size(); i++) {
            RootAliasContainer ac = knowledgeRepository.getNumericWordRoot(terms.get(i));
            if (ac != null) {
                terms.set(i, ac.getRoot());
            }
        }
        // Example: if "three" has root "3", "three-way" splits to "three", "-", "way" and joins
        // back as "3-way".
        return StringUtils.join(terms.toArray());
    }


    /**
     * Here the repository comes from a data directory, and "CHI" or "zh", in any case, selects the
     * Chinese split.
     */
    public static String word2NumberConvert(String source, String dataDirectory, String language) {
        KnowledgeRepository knowledgeRepository = KnowledgeRepositoryFactory.getKnowledgeRepository(dataDirectory);
        if (knowledgeRepository == null) return source;
        List<String> terms = null;
        if (language != null && (language.equalsIgnoreCase("CHI") || language.equalsIgnoreCase("zh"))) {
            terms = splitCN(source);
        } else {
            terms = split(source);
        }

        if (terms.isEmpty()) return source;

        for (int i = 0; i < terms.size(); i++) {
            RootAliasContainer ac = knowledgeRepository.getNumericWordRoot(terms.get(i));
            if (ac != null) {
                terms.set(i, ac.getRoot());
            }
        }
        return StringUtils.join(terms.toArray());
    }


    /**
     * Alternates text runs and single delimiters, skipping empty runs. The last add always runs,
     * so "a b " yields "a", " ", "b", " ", "", and the empty term joins back as nothing.
     */
    private static List<String> split(String str) {
        List<String> terms = new ArrayList<String>();
        Matcher matcher = DELIMITER.matcher(str);
        int preIndex = 0;
        while (matcher.find()) {
            int s = matcher.start();
            int e = matcher.end();
            if (s > preIndex) terms.add(str.substring(preIndex, s));
            terms.add(str.substring(s, e));
            preIndex = e;
        }
        if (preIndex <= str.length()) terms.add(str.substring(preIndex));
        return terms;
    }

    private static List<String> splitCN(String str) {
        List<String> terms = new ArrayList<String>();
        for (int i = 0; i < str.length(); i++) {
            terms.add(str.substring(i, i + 1));
        }
        return terms;
    }
}
