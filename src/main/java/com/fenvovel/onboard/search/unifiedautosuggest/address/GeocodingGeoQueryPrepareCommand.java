/*
 * Computes the geocoding suggestion geo query from the request and context through
 * SuggestionGeoQueryHelper and stores it on the context, replacing any earlier value; nothing is
 * written to the response.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.address;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.unifiedautosuggest.util.SuggestionGeoQueryHelper;

public class GeocodingGeoQueryPrepareCommand extends SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse> {
    /**
     * build geo query.
     *
     * @param requestWrapper
     *            requestWrapper
     * @param contextWrapper
     *            contextWrapper
     * @param responseWrapper
     *            responseWrapper
     * @throws SearchFlowException
     *             SearchFlowException
     */
    @Override
    protected void doExecute(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException {
        // Readers of getGeocodingSuggestionGeoQuery on this context see the value only after this
        // command has run in the flow.
        contextWrapper.getContext().setGeocodingSuggestionGeoQuery(SuggestionGeoQueryHelper.getGeocodingSuggestionGeoQuery(requestWrapper.getRequest(), contextWrapper.getContext()));
    }
}
