/*
 * Validates a place search request for an along-route search: the base validator's checks run
 * first, then the request is rejected unless it carries route points, and only when both pass is
 * it flagged as an along-route search.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;

import org.apache.commons.collections4.CollectionUtils;

public class AlongRouteRequestValidator extends RequestValidator {

    @Override
    protected void doExecute(RequestWrapper<PlaceSearchRequest> req, ContextWrapper<PlaceSearchContext> ctx,
            ResponseWrapper<PlaceSearchResponse> resp) throws SearchFlowException {
        super.doExecute(req, ctx, resp);

        PlaceSearchRequest request = req.getRequest();

        // CollectionUtils.isEmpty is true for both a null and an empty list, so either raises an
        // INPUT_ERROR and the flag below is left unset.
        if (CollectionUtils.isEmpty(request.getRoutePoints())) {
            throw new SearchFlowException("Invalid route points",
                    "INPUT_ERROR");
        }
        request.setSearchAlongRoute(true);
    }

}
