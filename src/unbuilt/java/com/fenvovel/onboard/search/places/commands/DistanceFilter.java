/*
 * Keeps only candidates whose user distance is strictly below the request radius, and replaces the
 * context's candidate list with a new list in the same order. It reads the distance that
 * DistanceCaculator sets. It is skipped for keyword searches or when no positive radius is given.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * this class is to filter out the POI by distance
 */
public class DistanceFilter extends SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse> {

    @Override
    protected void doExecute(RequestWrapper<PlaceSearchRequest> requestWrapper, ContextWrapper<PlaceSearchContext> contextWrapper, ResponseWrapper<PlaceSearchResponse> responseWrapper) throws SearchFlowException {
        PlaceSearchContext context = contextWrapper.getContext();
        List<POI> candidates = context.getCandidates();
        List<POI> retList = new ArrayList<POI>();
        // Unboxing needs a non-null radius; isSkipped returns true for a null one, so this line
        // relies on that check coming first.
        double radiusInMeter = requestWrapper.getRequest().getRadiusInMeter();

        for (POI poi : candidates) {
            // The comparison is strict, so a POI exactly at the radius is dropped.
            if (poi.getDistance() < radiusInMeter)
                retList.add(poi);
        }
        context.setCandidates(retList);
    }

    @Override
    protected boolean isSkipped(RequestWrapper<PlaceSearchRequest> requestWrapper, ContextWrapper<PlaceSearchContext> contextWrapper, ResponseWrapper<PlaceSearchResponse> responseWrapper) {
        // Keyword searches skip the filter whatever the radius.
        boolean kbeSearch = contextWrapper.getContext().isKeywordSearch();
        if (kbeSearch) {
            return true;
        }

        // Only a non-null radius above zero runs the filter; null, zero or negative values skip
        // it.
        if (requestWrapper.getRequest().getRadiusInMeter() != null && requestWrapper.getRequest().getRadiusInMeter() > 0) {
            return false;
        }

        return true;
    }
}
