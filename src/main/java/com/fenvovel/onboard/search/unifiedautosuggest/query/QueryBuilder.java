/*
 * Defines the contract shared by base builders and decorators: report a Tag identifying the
 * builder, and turn a suggestion request plus its context into a list of Lucene queries.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.query;

import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;

import java.util.List;

import org.apache.lucene.search.Query;

public abstract class QueryBuilder {
    public abstract Tag getBuilderType();

    public abstract List<Query> build(SuggestionRequest request, SuggestionContext context);
}
