/*
 * Builds the place-suggestion geo query through SuggestionGeoQueryHelper from the request and the
 * current suggestion context. It stores the result on that context and writes nothing to the
 * response. The context is the only state it touches, so whatever the helper returns, including a
 * possible null, becomes the context's place geo query.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.places;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.autosuggest.datatypes.PlaceSuggestionGeoQuery;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.unifiedautosuggest.util.SuggestionGeoQueryHelper;

public class PlaceGeoQueryPrepareCommand
        extends SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse> {

    @Override
    protected void doExecute(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper,
            ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException {
        PlaceSuggestionGeoQuery placeSuggestionGeoQuery =
                SuggestionGeoQueryHelper.getPlaceSuggestionGeoQuery(requestWrapper.getRequest(), contextWrapper.getContext());
        // The context is written through setPlaceSuggestionGeoQuery, so the value lives on the
        // shared context and is not kept in this command.
        contextWrapper.getContext().setPlaceSuggestionGeoQuery(placeSuggestionGeoQuery);
    }
}
