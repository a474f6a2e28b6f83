/*
 * Sets two distances on each candidate POI in the place search context: a display distance from
 * the user's position and a ranking distance from a chosen reference point. The reference point
 * starts as the request's search coordinates. If the admin area has a center, it becomes the user
 * position when the admin is consistent with the location context, or the admin center otherwise.
 * Failing that, a first geocoder address of type STREET with an empty door tag selects the user
 * position. Candidates are updated in place and the response is not touched.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.utils.GeoUtil;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;

import java.util.List;

public class DistanceCaculator extends SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>
{

    @Override
    protected void doExecute(RequestWrapper<PlaceSearchRequest> request, ContextWrapper<PlaceSearchContext> context,
            ResponseWrapper<PlaceSearchResponse> response) throws SearchFlowException
    {
        // get places that needs to be calculate
        PlaceSearchRequest searchRequest = request.getRequest();
        List<POI> candidates = context.getContext().getCandidates();

        // An empty candidate list leaves nothing to compute, so choosing the reference point is
        // skipped entirely.
        if (!candidates.isEmpty())
        {
            // pick the reference point used for ranking distance
            double lat = searchRequest.getSearchLat();
            double lon = searchRequest.getSearchLon();
            // The admin-center branch takes priority; the geocoder branch is only checked when the
            // admin has no center.
            if (request.getRequest().getAdmin().hasCenter())
            {
                if (request.getRequest().getAdmin().isConsistent(request.getRequest().getLocationContext()))
                {
                    // The admin area agrees with the location context, so ranking uses the user's
                    // own position instead of the search point.
                    lat = request.getRequest().getUserLat();
                    lon = request.getRequest().getUserLon();
                }
                else
                {
                    // Otherwise ranking is measured from the admin area's center rather than from
                    // the search or user point.
                    lat = request.getRequest().getAdmin().getCenter().getLatitude();
                    lon = request.getRequest().getAdmin().getCenter().getLongitude();
                }
            }
            else if (request.getRequest().getAddressListFromGeocoder() != null
                    && request.getRequest().getAddressListFromGeocoder().size() > 0
                    && request.getRequest().getAddressListFromGeocoder().get(0) != null
                    && request.getRequest().getAddressListFromGeocoder().get(0).getAddressType() == AddressType.STREET
                    && request.getRequest().getTagCandidate().isDoorEmpty())
            {
                // A street-level geocoder hit with no door number ranks around the user rather
                // than the search point.
                lat = request.getRequest().getUserLat();
                lon = request.getRequest().getUserLon();
            }
            // calculate POI's dist/display_dist
            for (POI poi : candidates)
            {
                // Display distance always uses the user position, whichever reference point was
                // chosen above.
                poi.setDistance(GeoUtil.getDistance(poi.getLat(), poi.getLon(), request.getRequest().getUserLat(), request.getRequest().getUserLon()));
                poi.setDistance4Ranking(GeoUtil.getDistance(poi.getLat(),
                    poi.getLon(),
                    lat,
                    lon));
            }
        }
    }
}
