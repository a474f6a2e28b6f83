/*
 * Checks that a place search request names at least one chain id, as the doExecute step of a
 * RequestValidator; only the request wrapper is read, and the context and response wrappers are
 * left untouched.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

/**
 * <code>ChainIdRequestValidator</code> is for chain id search request
 * validation.
 */
public class ChainIdRequestValidator extends RequestValidator{
    /**
     * Rejects a null or empty chain id list with INPUT_ERROR before any chain search runs.
     */
    @Override
    protected void doExecute(RequestWrapper<PlaceSearchRequest> request,
            ContextWrapper<PlaceSearchContext> context,
            ResponseWrapper<PlaceSearchResponse> response)
            throws SearchFlowException {
        
        PlaceSearchRequest placesSearchRequest = request.getRequest();
        List<String> chainIds = placesSearchRequest.getChainIds();
        // CollectionUtils.isEmpty treats a null list and a zero-size list alike, so both fail
        // here; a list with any element passes, whatever its strings hold.
        if(CollectionUtils.isEmpty(chainIds)) {
            // The failure is reported only through the thrown exception; nothing is written to the
            // response.
            throw new SearchFlowException("Invalid chain id", "INPUT_ERROR");
        }
    }
}
