/*
 * Overwrites each candidate's ranking distance, but only when the query identifier reports factual
 * or newberry data and the context holds candidates. It first picks one reference point for the
 * request. It then measures every candidate's distance to that point. In category searches it
 * pulls TOPBRAND candidates closer before storing the value with setDistance4Ranking, and the
 * candidate objects are changed in place.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.datatypes.PoiImportance;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.utils.GeoUtil;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierHelper;

import java.util.List;

/**
 *
 * Sets the ranking distance of candidates for factual or newberry data.
 * In category searches, TopBrand elements get a distance of 10 if the distance is at most 320,
 * else 320 is subtracted from the original distance.
 *
 */
public class FactualDistanceAdjuster
    extends SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse> {

    @Override
    protected void doExecute(RequestWrapper<PlaceSearchRequest> request,
                             ContextWrapper<PlaceSearchContext> context,
                             ResponseWrapper<PlaceSearchResponse> response)
        throws SearchFlowException {

        PlaceSearchRequest placeRequest = request.getRequest();
        PlaceSearchContext placeContext = context.getContext();

        List<POI> resultList = placeContext.getCandidates();

        // In any other mode, or with an empty candidate list, ranking distances are left as they
        // were; the list itself is expected to be non-null.
        if ((QueryIdentifierHelper.isFactual() || QueryIdentifierHelper.isNewberry())
            && !resultList.isEmpty()) {
            double queryLat = placeRequest.getSearchLat();
            double queryLon = placeRequest.getSearchLon();
            // The reference point defaults to the search coordinates. When the admin area has a
            // center, it becomes the user's coordinates if the admin area is consistent with the
            // location context, and the admin center otherwise.
            if (placeRequest.getAdmin().hasCenter()) {
                if (placeRequest.getAdmin().isConsistent(placeRequest.getLocationContext())) {
                    queryLat = placeRequest.getUserLat();
                    queryLon = placeRequest.getUserLon();
                } else {
                    queryLat = placeRequest.getAdmin().getCenter().getLatitude();
                    queryLon = placeRequest.getAdmin().getCenter().getLongitude();
                }
            }

            for (POI r : resultList) {
                float distance = GeoUtil.getDistance(r.getLat(), r.getLon(), queryLat,
                    queryLon);


                // Only category searches adjust distances, and only for candidates whose
                // importance array is non-null and non-empty.
                if (placeContext.isCategorySearch() && r.getImportances() != null && r
                    .getImportances().length > 0) {
                    for (PoiImportance importance : r.getImportances()) {
                        if (PoiImportance.TOPBRAND == importance) {
                            // Example: 1000 becomes 680 and 300 becomes 10. A distance of 325
                            // becomes 5, which ranks closer than a TOPBRAND candidate sitting
                            // inside 320.
                            if (distance > 320f) {
                                distance -= 320f;
                            } else {
                                distance = 10f;
                            }
                            // Stops at the first TOPBRAND entry so that a repeated TOPBRAND
                            // importance does not subtract 320 twice.
                            break;
                        }
                    }
                }
                // Every candidate gets a ranking distance, adjusted or not.
                r.setDistance4Ranking(distance);
            }
        }
    }
}
