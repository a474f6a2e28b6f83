/*
 * Checks and resets a place-info request before any search runs. It rejects the request when it
 * has no POI id. It then forces a single result starting at the first index and gives the flow a
 * fresh context and response.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;

import org.apache.commons.lang.StringUtils;

public class PlaceInfoRequestValidator
        extends SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse> {

    @Override
    protected void doExecute(
            RequestWrapper<PlaceSearchRequest> request, ContextWrapper<PlaceSearchContext> context,
            ResponseWrapper<PlaceSearchResponse> response)
            throws SearchFlowException {
        PlaceSearchRequest placeSearchRequest = request.getRequest();
        // StringUtils.isEmpty is true for both null and "", so either one throws; an id made only
        // of spaces passes.
        if (StringUtils.isEmpty(placeSearchRequest.getPoiId())) {
            throw new SearchFlowException("POI ID is empty", "INPUT_ERROR");
        }
        // A lookup by POI id wants exactly one hit, so paging is pinned to the first result.
        placeSearchRequest.setStartIndex(0);
        placeSearchRequest.setNumber(1);
        // Both objects are replaced, so later commands never see documents or results left over
        // from an earlier run.
        context.setContext(new PlaceSearchContext());
        response.setResponse(new PlaceSearchResponse());

        placeSearchRequest.setLanguageContext(null);
    }
}
