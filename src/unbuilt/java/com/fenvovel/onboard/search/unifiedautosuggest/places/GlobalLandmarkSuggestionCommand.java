/*
 * Global prominent-place search limited to national landmarks. It keeps the inherited flow: a name
 * probe in the nearby index areas, then the category, country and boost clauses. It only swaps the
 * category clause and adds a policy check to the inherited skip rules.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.places;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.places.commands.utils.PlaceLuceneQueryHelper;

import java.io.IOException;

import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.Query;

public class GlobalLandmarkSuggestionCommand extends GlobalProminentPlaceSuggestionCommand {
    @Override
    protected Query getPopularPlaceTypeQuery(final SuggestionRequest suggestionRequest, final SuggestionContext context) throws IOException, ParseException {
        // Replaces the popular-category clause with the national-landmark clause, which the
        // inherited getQuery adds as MUST after the name probe hits.
        return PlaceLuceneQueryHelper.getNationalLandmarkQuery();
    }

    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper,
                                   ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper) {
        if (super.isSkipSearch(requestWrapper, contextWrapper, responseWrapper))
            return true;

        SuggestionRequest req = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();

        // Past the inherited skips, the command runs only when the policy allows global place
        // commands for this request.
        return !placeCommandPolicy.runGlobalPlaceCommand(req, context);
    }

}
