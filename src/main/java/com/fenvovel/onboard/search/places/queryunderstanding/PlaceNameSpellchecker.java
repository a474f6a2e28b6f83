/*
 * Wraps one shared Lucene DirectSpellChecker to suggest place-name corrections from every POI
 * index reader. Each spellCheck call first writes its edit, prefix and inspection settings into
 * the shared checker, where they stay until the next call. It then asks each reader for
 * suggestions and concatenates them in reader order.
 */
package com.fenvovel.onboard.search.places.queryunderstanding;

import com.fenvovel.onboard.search.searchers.SearcherFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.spell.DirectSpellChecker;
import org.apache.lucene.search.spell.SuggestMode;
import org.apache.lucene.search.spell.SuggestWord;

public class PlaceNameSpellchecker {

    /**
     * Cap on suggestions requested from each reader, not on the total returned.
     */
    private static int MAX_SUGGESTION_NUM = 10;

    private static PlaceNameSpellchecker instance = new PlaceNameSpellchecker();

    public static PlaceNameSpellchecker getInstance() {
        return instance;
    }

    private DirectSpellChecker spellChecker;

    private PlaceNameSpellchecker() {
        spellChecker = new DirectSpellChecker();
    }

    /**
     * With three readers and a request of 15, each reader is asked for 10, so up to 30 words come
     * back. Results are neither merged nor deduplicated across readers, and SUGGEST_ALWAYS returns
     * suggestions even when the term already exists in the index.
     */
    public SuggestWord[] spellCheck(Term placeNameTerm, int maxSuggestionNum, int maxEdits, int prefixLen, int maxInspections) throws IOException {
        this.spellChecker.setMaxInspections(maxInspections);
        this.spellChecker.setMaxEdits(maxEdits);
        this.spellChecker.setMinPrefix(prefixLen);
        if (maxSuggestionNum > MAX_SUGGESTION_NUM) {
            maxSuggestionNum = MAX_SUGGESTION_NUM;
        }

        List<SuggestWord> suggestions = new ArrayList<>();
        for(IndexReader indexReader : SearcherFactory.getPoiSearcher().getIndexReaders()) {
            SuggestWord[] suggestWords = this.spellChecker.suggestSimilar(placeNameTerm, maxSuggestionNum, indexReader, SuggestMode.SUGGEST_ALWAYS);
            suggestions.addAll(Arrays.asList(suggestWords));
        }
        return suggestions.toArray(new SuggestWord[suggestions.size()]);
    }

}
