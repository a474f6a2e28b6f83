/*
 * A base query builder rather than a decorator, so it wraps no other builder and implements both
 * QueryBuilder operations itself.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.query;

import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;

import java.util.List;

import org.apache.lucene.search.Query;

public class CityNameBuilder extends QueryBuilder {
    @Override
    public Tag getBuilderType() {
        return null;
    }

    /**
     * It works from the request and context directly, with no wrapped builder to delegate to.
     */
    @Override
    public List<Query> build(SuggestionRequest request, SuggestionContext context) {
        return null;
    }
}
