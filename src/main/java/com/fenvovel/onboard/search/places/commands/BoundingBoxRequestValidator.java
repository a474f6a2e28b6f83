/*
 * Runs the shared RequestValidator checks first. It then rejects the request with an INPUT_ERROR
 * SearchFlowException unless the request carries a search rectangle that reports itself valid.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;

public class BoundingBoxRequestValidator extends RequestValidator {
    @Override
    protected void doExecute(RequestWrapper<PlaceSearchRequest> requestWrapper, ContextWrapper<PlaceSearchContext> contextWrapper, ResponseWrapper<PlaceSearchResponse> responseWrapper) throws SearchFlowException {
        super.doExecute(requestWrapper, contextWrapper, responseWrapper);

        PlaceSearchRequest request = requestWrapper.getRequest();
        // The null test comes first, so isValid is never called on a missing rectangle. A
        // rectangle that is present but invalid falls through to the throw.
        if(null != request.getSearchRectangle() && request.getSearchRectangle().isValid()) {
            return;
        }
        throw new SearchFlowException("Invalid bounding box","INPUT_ERROR");
    }
}
