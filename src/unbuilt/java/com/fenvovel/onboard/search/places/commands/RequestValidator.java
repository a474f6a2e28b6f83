/*
 * Checks a place search request in a fixed order, throwing an INPUT_ERROR SearchFlowException at
 * the first failure: a query or id list must be present, paging must be non-negative, and some
 * search area and a user position must be given. On success it fills in a missing search point
 * from the user point and installs a fresh context and response, replacing whatever the wrappers
 * held.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.fenvovel.onboard.search.places.commons.PlaceSearchQueryHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.queries.BooleanFilter;

/**
 * Validates the request
 */
public class RequestValidator extends SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>
{
    @Override
    protected void doExecute(RequestWrapper<PlaceSearchRequest> request,
                             ContextWrapper<PlaceSearchContext> context,
                             ResponseWrapper<PlaceSearchResponse> response) throws SearchFlowException
    {
        PlaceSearchRequest req = request.getRequest();
        // The request filter is only logged verbosely here; it takes no part in validation.
        BooleanFilter requestFilter = PlaceSearchQueryHelper.getRequestFilter(req);
        if(requestFilter != null)
        {
            STimer.verbose("placeRequestFilter", requestFilter.toString());
        }

        if (req.getQuery() == null && CollectionUtils.isEmpty(req.getCatIds())
            && CollectionUtils.isEmpty(req.getChainIds()))
        {
            throw new SearchFlowException("Query is null", "INPUT_ERROR");
        }
        if (req.getStartIndex() < 0 || req.getNumber() < 0)
        {
            throw new SearchFlowException("Page info is wrong", "INPUT_ERROR");
        }

        // 1. set search location
        if (req.getSearchLat() == 0 && req.getSearchLon() == 0 && req.getAdmin().isEmpty()
            && CollectionUtils.isEmpty(req.getPlaceExitList())
            && (null == req.getSearchRectangle() || !req.getSearchRectangle().isValid())
            && (null == req.getRoutePoints() || req.getRoutePoints().isEmpty())
            && (null == req.getPolygonPoints() || req.getPolygonPoints().isEmpty()))
        {
            // A point at exactly 0,0 counts as unset, so this fails only when no point, admin,
            // exit list, valid rectangle, route or polygon is given.
            throw new SearchFlowException("Invalid search parameter", "INPUT_ERROR");
        }
        else if (req.getUserLat() == 0 && req.getUserLon() == 0 && req.getAdmin().isEmpty())
        {
            // A user point is required unless admin is set; for example, a set search point with
            // the user at 0,0 and no admin fails here.
            throw new SearchFlowException("Invalid user lat&lon", "INPUT_ERROR");
        }
        else if (req.getSearchLat() == 0 && req.getSearchLon() == 0)
        {
            // Search point 0,0 with user point 37.4, -122.1 and a non-empty exit list passes both
            // checks and then searches at the user point.
            req.setSearchLat(req.getUserLat());
            req.setSearchLon(req.getUserLon());
        }

        // Runs last, so later commands start from an empty context and response.
        context.setContext(new PlaceSearchContext());
        response.setResponse(new PlaceSearchResponse());
    }
}
