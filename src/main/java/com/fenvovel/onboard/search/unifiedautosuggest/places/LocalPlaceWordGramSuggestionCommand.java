/*
 * Replaces the name query with word-gram matching over the normalized query forms and qualifying
 * expansions, matched in the locale's word-gram field. An all-digit-or-space query gets an empty
 * query instead.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.places;

import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;

public class LocalPlaceWordGramSuggestionCommand extends LocalPlaceSuggestionCommand {

    @Override
    protected Query getNameQuery(SuggestionRequest request, SuggestionContext context) throws IOException {
        if (StringUtils.isNumericSpace(request.getQuery())) {
            // Returning a non-null query keeps the parent's search path running rather than
            // skipping it.
            return new BooleanQuery();
        }

        List<String> nameList = new ArrayList<>();

        nameList.addAll(getNormalizedTermList(request, context));

        return getWordNameMatch(nameList, request.getLocale());
    }
}
