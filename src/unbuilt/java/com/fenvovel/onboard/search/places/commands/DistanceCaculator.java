/*
 * Stores two distances on each candidate POI: its distance from the user, and a ranking distance
 * from a reference point chosen from the request. DistanceRanker later sorts by the ranking
 * distance, and DistanceFilter filters on the user distance. An empty candidate list is left
 * untouched.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.utils.GeoUtil;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;

import java.util.List;

public class DistanceCaculator extends SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse> {

    @Override
    protected void doExecute(RequestWrapper<PlaceSearchRequest> requestWrapper, ContextWrapper<PlaceSearchContext> contextWrapper, ResponseWrapper<PlaceSearchResponse> responseWrapper) throws SearchFlowException {
        PlaceSearchRequest request = requestWrapper.getRequest();
        List<POI> candidates = contextWrapper.getContext().getCandidates();
        if (!candidates.isEmpty()) {
            // The reference point defaults to the search position. When the request's admin area
            // has a center, the point becomes the user position if the admin is consistent with
            // the location context, and the admin center if it is not.
            double rankingLat = request.getSearchLat();
            double rankingLon = request.getSearchLon();
            if (request.getAdmin().hasCenter()) {
                if (request.getAdmin().isConsistent(request.getLocationContext())) {
                    rankingLat = request.getUserLat();
                    rankingLon = request.getUserLon();
                } else {
                    rankingLat = request.getAdmin().getCenter().getLatitude();
                    rankingLon = request.getAdmin().getCenter().getLongitude();
                }
            }

            for (POI poi : candidates) {
                // The plain distance is always measured from the user, whatever reference point
                // was chosen, while the ranking distance uses the reference point; both are
                // written onto the POI objects held by the context.
                poi.setDistance(GeoUtil.getDistance(poi.getLat(), poi.getLon(), request.getUserLat(), request.getUserLon()));
                poi.setDistance4Ranking(GeoUtil.getDistance(poi.getLat(), poi.getLon(), rankingLat, rankingLon));
            }
        }
    }

}
