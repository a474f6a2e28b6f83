/*
 * Decorates another QueryBuilder, whose reference the constructor places in the builder field
 * inherited from Decorator.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.query;

import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;

import java.util.List;

import org.apache.lucene.search.Query;

public class PredictionBuilder extends Decorator {
    /**
     * Because the parameter type is QueryBuilder, this decorator can wrap a base builder or an
     * existing decorator chain.
     */
    public PredictionBuilder(QueryBuilder builder) {
        this.builder = builder;
    }

    @Override
    public Tag getBuilderType() {
        return null;
    }

    @Override
    public List<Query> build(SuggestionRequest request, SuggestionContext context) {
        return null;
    }
}
