/*
 * Looks up terms for the stored query through the shared word-suggestion searcher. It resolves the
 * index field from a field key and the stored tag with WSSchema.
 */
package com.fenvovel.onboard.search.wordsuggestion.term;

import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.searchers.SearcherFactory;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.WSTerm;
import com.fenvovel.onboard.search.wordsuggestion.schema.WSSchema;

import java.util.List;

/**
 * Search terms for specific field & tag
 *
 */
public class WSTermSearcher {

    private String query;

    private Tag tag;

    private WSTermGenerator termGenerator;

    /**
     * Initializes an instance of this class
     *
     * @param query
     * @param tag
     * @param termGenerator
     */
    public WSTermSearcher(String query, Tag tag, WSTermGenerator termGenerator) {
        this.query = query;
        this.tag = tag;
        this.termGenerator = termGenerator;
    }

    /**
     * prefixSearch and search make the same getTermList call, so they return the same result for
     * the same arguments.
     */
    public List<WSTerm> prefixSearch(String geoHash, String field) {
        return SearcherFactory.getWordSuggestionSearcher().getTermList(getFieldName(field), this.query, geoHash, termGenerator);
    }

    public List<WSTerm> search(String geoHash, String field) {
        return SearcherFactory.getWordSuggestionSearcher().getTermList(getFieldName(field), this.query, geoHash, termGenerator);
    }

    /**
     * The parameter holds the field key passed to the search methods, and the instance tag goes in
     * as the second argument.
     */
    private String getFieldName(String tag) {
        return WSSchema.getSchema(tag, this.tag);
    }
}
