/*
 * A base query builder, not a decorator, identified by the POI tag; it builds queries from the
 * request and context without wrapping another builder.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.query;

import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;

import java.util.List;

import org.apache.lucene.search.Query;

public class PoiNameBuilder extends QueryBuilder {
    @Override
    public Tag getBuilderType() {
        return Tag.POI;
    }

    @Override
    public List<Query> build(SuggestionRequest request, SuggestionContext context) {
        return null;
    }
}
