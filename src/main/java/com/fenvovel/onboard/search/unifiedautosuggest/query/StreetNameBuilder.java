/*
 * A base query builder, not a decorator, identified by the STREET tag; it builds from the request
 * and context alone.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.query;

import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;

import java.util.List;

import org.apache.lucene.search.Query;

public class StreetNameBuilder extends QueryBuilder {
    @Override
    public Tag getBuilderType() {
        return Tag.STREET;
    }

    @Override
    public List<Query> build(SuggestionRequest request, SuggestionContext context) {
        return null;
    }
}
