/*
 * Expands a query into alternative phrasings by swapping each word for its synonyms and joining
 * one choice per word into every combination. Each word's options come from the file-based source.
 * Only when that source yields nothing, and countries were given, do they come from the country
 * knowledge source. The word itself is always kept as the last option.
 */
package com.fenvovel.onboard.commons.analyzers.preprocess;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onboard.commons.knowledge.Synonyms;
import com.fenvovel.onboard.commons.knowledge.local.FileSynonyms;
import com.fenvovel.onboard.commons.knowledge.local.KnowledgeSynonyms;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class SynonymsPreprocessor implements Preprocessor {

    private static final String DELIMITER = " ";

    private static final int WORD_LIMIT = 25;

    private static final int CANDIDATES_LIMIT = 80;

    /**
     * Static, so every instance shares one file-based source.
     */
    private static Synonyms fileSynonym = new FileSynonyms();

    private Synonyms knowledgeSynonym = null;

    public SynonymsPreprocessor() {}

    public SynonymsPreprocessor(Collection<ACCountry> countries) {
        if (CollectionUtils.isNotEmpty(countries)) {
            knowledgeSynonym = new KnowledgeSynonyms(countries);
        }
    }

    @Override
    public Collection<String> preprocess(String query) {
        if (StringUtils.isEmpty(query)) {
            return new ArrayList<>();
        }

        // StringUtils.split drops empty tokens, so repeated spaces never produce a blank word. A
        // whitespace-only query gives no segments and returns an empty set.
        String[] segments = StringUtils.split(query.trim().toLowerCase(Locale.ROOT), DELIMITER);
        List<Collection<String>> synonyms = new ArrayList<>();
        Set<String> candidates = new HashSet<>();

        // Words beyond the 25th are ignored.
        for (int i = 0; i < segments.length && i < WORD_LIMIT; i++) {
            String segment = segments[i];

            Collection<String> batches = new ArrayList<>();

            batches.addAll(fileSynonym.getSynonyms(segment));

            if (CollectionUtils.isEmpty(batches) && knowledgeSynonym != null) {
                batches.addAll(knowledgeSynonym.getSynonyms(segment));
            }

            // Adding the word itself means no option list is ever empty, so the combination loop
            // never wipes out the candidates.
            batches.add(segment);

            synonyms.add(batches);
        }

        for (Collection<String> i : synonyms) {
            // An empty set marks the first word, whose options become the starting phrases.
            if (candidates.isEmpty()) {
                candidates.addAll(i);
            } else {
                Set<String> newCandidates = new HashSet<>();
                for (String j : i) {
                    for (String k : candidates) {
                        // Earlier words stay on the left. For example, options ["street","st"]
                        // followed by ["main"] give "street main" and "st main".
                        String newCandidate = k + DELIMITER + j;
                        newCandidates.add(newCandidate);
                    }
                    // The size is checked only after a whole pass over the current candidates, so
                    // the set can pass 80. For example, 50 candidates and two options give 50
                    // after the first option and 100 after the second, and only then does it stop.
                    if (newCandidates.size() >= CANDIDATES_LIMIT) {
                        break;
                    }
                }
                candidates = newCandidates;
            }
        }

        return candidates;
    }
}
