/*
 * Sets the context's index areas for a place search. A non-empty admin area supplies its own place
 * index areas. Otherwise the areas are looked up around the search coordinates, within a stopping
 * distance taken from the request radius, the context, or a nearby default. If no area is found,
 * it throws.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.address.helper.IndexAreaConfigHelper;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.fenvovel.onboard.search.places.config.PlaceRadiusConfig;

import java.util.Collection;

/**
 * Determines the place index areas to search, from the admin area or from the search location and radius.
 */
public class IndexAreaIdentifier
    extends SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse> {

    @Override
    protected void doExecute(RequestWrapper<PlaceSearchRequest> requestWrapper,
                             ContextWrapper<PlaceSearchContext> contextWrapper,
                             ResponseWrapper<PlaceSearchResponse> responseWrapper)
        throws SearchFlowException {
        PlaceSearchRequest request = requestWrapper.getRequest();
        PlaceSearchContext context = contextWrapper.getContext();
        // getAdmin() is dereferenced directly, so the request must carry an admin object, whether
        // or not it is empty.
        if(!request.getAdmin().isEmpty()) {
            context.updateIndexAreas(request.getAdmin().getPlaceIndexAreas());
        } else {
            // Precedence is the request radius, then the context's stopped distance, then
            // NEARBY_MAX_RADIUS. Values of 0.1 or less count as unset.
            double stoppedDistance = PlaceRadiusConfig.NEARBY_MAX_RADIUS;
            Double radiusInMeter = requestWrapper.getRequest().getRadiusInMeter();
            if (radiusInMeter != null && radiusInMeter > 0.1) {
                // The radius is given in meters and divided by 1000, so 2500 becomes 2.5.
                stoppedDistance = radiusInMeter / 1000;
            } else if (context.getStoppedDistance() > 0.1) {
                stoppedDistance = context.getStoppedDistance();
            }

            Collection<IndexArea> indexAreaList = IndexAreaConfigHelper
                .getStaticIndexAreas(new GeoCode(request.getSearchLat(), request.getSearchLon()),
                    stoppedDistance);
            // A null or empty result throws an unchecked exception instead of proceeding with no
            // area.
            if (indexAreaList == null || indexAreaList.isEmpty()) {
                throw new RuntimeException("Cannot locate place index areas");
            }

            context.updateIndexAreas(indexAreaList);
        }
    }
}
