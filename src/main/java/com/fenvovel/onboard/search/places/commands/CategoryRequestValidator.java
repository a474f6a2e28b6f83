/*
 * Rejects a place search whose request has a null or empty category id list by throwing a
 * SearchFlowException with code INPUT_ERROR; otherwise it does nothing and the flow continues.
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

public class CategoryRequestValidator extends RequestValidator {

    @Override
    protected void doExecute(RequestWrapper<PlaceSearchRequest> requestWrapper, ContextWrapper<PlaceSearchContext> contextWrapper, ResponseWrapper<PlaceSearchResponse> responseWrapper) throws SearchFlowException {
        // CollectionUtils.isEmpty treats both a null list and an empty list as missing.
        if (CollectionUtils.isEmpty(requestWrapper.getRequest().getCatIds())) {
            throw new SearchFlowException("Invalid category id", "INPUT_ERROR");
        }
    }

}
