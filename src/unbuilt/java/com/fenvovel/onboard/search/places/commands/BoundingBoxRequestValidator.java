/*
 * Rejects place searches whose search rectangle is missing or fails either validity check, after
 * first applying every check of RequestValidator.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.InvalidRequestException;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;

/**
 * check if the searchRectangle in the request is valid. If not, throw an InvalidRequestException
 */

public class BoundingBoxRequestValidator extends RequestValidator {

	    @Override
	    protected void doExecute(RequestWrapper<PlaceSearchRequest> requestWrapper,
	                             ContextWrapper<PlaceSearchContext> contextWrapper,
	                             ResponseWrapper<PlaceSearchResponse> responseWrapper) throws SearchFlowException {
	        // The parent's checks run first, so their failures are reported before any
	        // bounding-box failure.
	        super.doExecute(requestWrapper, contextWrapper, responseWrapper);

	        PlaceSearchRequest request = requestWrapper.getRequest();
	        // The null test comes first, so the validity calls never run on a missing rectangle;
	        // the rectangle must pass both isValid and isValidBoundingBox.
	        if (null == request.getSearchRectangle() || !request.getSearchRectangle().isValid() || !request.getSearchRectangle().isValidBoundingBox()) {
	            throw new InvalidRequestException("Invalid bounding box");
	        }
	    }
	
}
