/*
 * Rejects a place search request that lacks a query or filter, has a negative page position or
 * size, or has no usable search area or user location, throwing SearchFlowException with code
 * INPUT_ERROR. A request that passes has its search point filled from the user point when that
 * point is unset. The wrappers then get a fresh PlaceSearchContext and PlaceSearchResponse, so
 * later steps find non-null objects in them.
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

import org.apache.commons.collections4.CollectionUtils;

/**
 * This class is used to validate the request, default the search location to the user location
 * and create an empty context and response.
 */
public class RequestValidator extends SearchFlowCommand<PlaceSearchRequest
        , PlaceSearchContext
        , PlaceSearchResponse> {

    @Override
    protected void doExecute(RequestWrapper<PlaceSearchRequest> requestWrapper
            , ContextWrapper<PlaceSearchContext> contextWrapper
            , ResponseWrapper<PlaceSearchResponse> responseWrapper) throws SearchFlowException {

        PlaceSearchRequest request = requestWrapper.getRequest();
        // A request needs at least one of a non-null query, category ids or chain ids;
        // CollectionUtils.isEmpty treats a null list as empty.
        if (request.getQuery() == null
                && CollectionUtils.isEmpty(request.getCatIds())
                && CollectionUtils.isEmpty(request.getChainIds())) {
            throw new SearchFlowException("Query is null", "INPUT_ERROR");
        }

        // Zero is allowed for both start index and number; only negative values fail.
        if (request.getStartIndex() < 0 || request.getNumber() < 0) {
            throw new SearchFlowException("Page info is wrong", "INPUT_ERROR");
        }

        // A coordinate pair of exactly 0.0, 0.0 counts as unset. The request fails only when it
        // also lacks admin, entity exits, a valid rectangle, route points and polygon points;
        // getAdmin() must be non-null, since isEmpty is called on it directly.
        if (request.getSearchLat() == 0.0d
                && request.getSearchLon() == 0.0d
                && request.getAdmin().isEmpty()
                && CollectionUtils.isEmpty(request.getEntityExitList())
                && (null == request.getSearchRectangle() || (!request.getSearchRectangle().isValid()))
                && (null == request.getRoutePoints() || request.getRoutePoints().isEmpty())
                && (null == request.getPolygonPoints() || request.getPolygonPoints().isEmpty())) {
            throw new SearchFlowException("Invalid search parameter", "INPUT_ERROR");
        }

        // Admin alone can stand in for a missing user position.
        if (request.getUserLat() == 0.0d
                && request.getUserLon() == 0.0d
                && request.getAdmin().isEmpty()) {
            throw new SearchFlowException("Invalid user lat&lon", "INPUT_ERROR");
        }

        // This runs after the checks above. So with search and user points both 0.0 and admin set,
        // the search point stays 0.0, 0.0.
        if (request.getSearchLat() == 0.0d && request.getSearchLon() == 0.0d) {
            request.setSearchLat(request.getUserLat());
            request.setSearchLon(request.getUserLon());
        }

        // Replaces any context or response already held by the wrappers.
        contextWrapper.setContext(new PlaceSearchContext());
        responseWrapper.setResponse(new PlaceSearchResponse());
    }

}
