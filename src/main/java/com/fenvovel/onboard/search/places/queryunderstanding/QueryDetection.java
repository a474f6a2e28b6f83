/*
 * Holds two per-query detection values, whether the query contains a good name and its word-gram
 * match count, plus a static lookup that counts places whose exact-name field equals the query.
 */
package com.fenvovel.onboard.search.places.queryunderstanding;

import com.fenvovel.onboard.search.searchers.SearcherFactory;
import com.fenvovel.query.knowledge.address.multifield.SearchTermRoleIdentifier;

import java.io.IOException;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.TermQuery;

public class QueryDetection {
    private boolean containsGoodName = false;
    private int wordGramMatchCount = 0;

    public boolean isContainsGoodName() {
        return containsGoodName;
    }

    public void setContainsGoodName(boolean containsGoodName) {
        this.containsGoodName = containsGoodName;
    }

    public int getWordGramMatchCount() {
        return wordGramMatchCount;
    }

    public void setWordGramMatchCount(int wordGramMatchCount) {
        this.wordGramMatchCount = wordGramMatchCount;
    }

    /**
     * Counts indexed places whose NAME_EXACT term equals the whole query. A result of -1 means the
     * search threw an IOException, so callers must not read it as zero hits.
     */
    public static int getExactPlaceFreq(String query) {
        try {
            Term term = SearchTermRoleIdentifier.getPlaceTerm(
                    "NAME_EXACT", query);
            return SearcherFactory.getPoiSearcher().hitNum(new TermQuery(term));
        } catch (IOException exp) {
            return -1;
        }
    }

}
