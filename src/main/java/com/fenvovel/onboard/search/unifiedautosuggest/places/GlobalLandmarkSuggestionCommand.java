/*
 * Supplies the landmark variant of the global popular-place search. The inherited query requires a
 * name clause, a country clause and a type clause, and here the type clause is the landmark boost
 * query from PlaceSuggestionQueryHelper. Results are tagged LANDMARK_GLOBAL.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.places;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;

import java.io.IOException;

import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.Query;

public class GlobalLandmarkSuggestionCommand extends GlobalPopularPlaceSuggestionCommand {

    @Override
    protected Query getPopularPlaceTypeQuery(SuggestionRequest request, SuggestionContext context) throws IOException, ParseException {
        return PlaceSuggestionQueryHelper.buildLandmarkBoostQuery();
    }

    @Override
    protected TaskType getTaskType() {
        return TaskType.LANDMARK_GLOBAL;
    }

    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper) {

        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();

        // The search is skipped only when both tests fail: a prefix airport code forces the search
        // even if runGlobalPlaceCommand returns false, and a policy that allows the command runs
        // it for any query.
        return !context.getPlaceQueryIdentifier().isPrefixAirportCode() && !placeCommandPolicy.runGlobalPlaceCommand(request, context);
    }

}
