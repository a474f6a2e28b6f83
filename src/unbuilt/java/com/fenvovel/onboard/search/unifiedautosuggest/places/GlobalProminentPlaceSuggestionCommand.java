/*
 * Global popular-place command whose type clause is a plain IMPORTANCE=POPULARCATEGORY term rather
 * than a boost query, so only documents indexed with that importance pass the inherited MUST
 * filter. It reports LANDMARK_GLOBAL like the landmark command, but it skips the search whenever
 * the place policy denies the global place command, with no airport-code exception.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.places;

import com.fenvovel.onboard.commons.datatypes.PoiImportance;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;

import java.io.IOException;

import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

public class GlobalProminentPlaceSuggestionCommand extends GlobalPopularPlaceSuggestionCommand {
    @Override
    protected Query getPopularPlaceTypeQuery(SuggestionRequest request, SuggestionContext context) throws IOException, ParseException
    {
        // Because getQuery adds this as MUST, a document lacking the term is excluded outright
        // rather than ranked lower.
        return new TermQuery(new Term("IMPORTANCE", PoiImportance.POPULARCATEGORY.name()));
    }

    @Override
    protected TaskType getTaskType() {
        return TaskType.LANDMARK_GLOBAL;
    }

    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper) {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();

        return !placeCommandPolicy.runGlobalPlaceCommand(request, context);
    }
}
