/*
 * Removes place candidates whose user distance is not below a radius limit, replacing the
 * context's candidate list with the ones that remain. isSkipped lets the command run for every
 * nearby-only request, skips keyword searches otherwise, and runs any other request only when it
 * carries a positive radius. The limit comes from the request radius in meters when that is above
 * 0.1; otherwise, for nearby-only requests, it comes from PlaceRadiusConfig defaults by exact
 * category or brand. A negative limit means no filtering.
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
import com.fenvovel.onboard.search.places.commands.utils.PlaceSearchContextHelper;
import com.fenvovel.onboard.search.places.config.PlaceRadiusConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class DistanceFilter extends SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>
{

    @Override
    protected void doExecute(RequestWrapper<PlaceSearchRequest> requestWrapper, ContextWrapper<PlaceSearchContext> contextWrapper,
            ResponseWrapper<PlaceSearchResponse> responseWrapper) throws SearchFlowException
    {
        PlaceSearchRequest request = requestWrapper.getRequest();
        PlaceSearchContext context = contextWrapper.getContext();
        List<POI> places = context.getCandidates();
        List<POI> candidates = new ArrayList<>();
        double radius = getRadiusLimitInKM(request, context);
        // A -1 limit means no radius applies, so the candidate list is left unchanged; for
        // example, a request that is not nearby-only with a radius of 0.05 m passes isSkipped but
        // gets -1 here.
        if (radius < 0)
        {
            return;
        }
        // The stored distance is compared in meters, so a 2.5 km limit becomes 2500.
        double meter = radius * 1000.0d;
        for (POI candidate : places)
        {
            // The comparison is strict, so a candidate exactly on the limit is dropped.
            if (candidate.getDistance() < meter)
            {
                candidates.add(candidate);
            }
        }

        // The context now holds a new list; the original list object is not modified.
        context.setCandidates(candidates);
    }

    private double getRadiusLimitInKM(PlaceSearchRequest request, PlaceSearchContext context)
    {
        // Values at or below 0.1 m count as absent; for example, 1500 m returns 1.5 km.
        if (request.getRadiusInMeter() != null && request.getRadiusInMeter() > 0.1)
        {
            // use the request's radius, converted to kilometers
            return request.getRadiusInMeter() / 1000d;
        }

        // Stays -1 for requests that are not nearby-only, which doExecute reads as no limit.
        double radius = -1;
        if (request.isNearbyOnly())
        {
            // 40 miles in kilometers
            radius = PlaceRadiusConfig.NEAR_DESTINATION_DEFAULT_RADIUS;

            // check whether this is an exact category search
            Collection<Integer> categoryIdList = PlaceSearchContextHelper.getExactSearchCategoryIdList(context);
            if (CollectionUtils.isNotEmpty(categoryIdList))
            {
                // An exact category search replaces the default with a radius looked up for those
                // category ids, and the brand check is then not made.
                radius = PlaceRadiusConfig.getNearDestinationCategoryRadius(categoryIdList);
            }
            else if (context.getQueryIdentifier().matchExactBrandTag())
            {
                // 20 miles in kilometers
                radius = PlaceRadiusConfig.NEAR_DESTINATION_CHAIN_RADIUS;
            }
        }
        return radius;
    }

    @Override
    protected boolean isSkipped(RequestWrapper<PlaceSearchRequest> requestWrapper, ContextWrapper<PlaceSearchContext> contextWrapper,
            ResponseWrapper<PlaceSearchResponse> responseWrapper)
    {
        if (requestWrapper.getRequest().isNearbyOnly())
        {
            return false;
        }
        // Keyword searches are skipped unless they are nearby-only, even when they carry a radius.
        if (contextWrapper.getContext().isKeywordSearch())
        {
            return true;
        }
        if ((requestWrapper.getRequest().getRadiusInMeter() != null && requestWrapper.getRequest().getRadiusInMeter() > 0))
        {
            return false;
        }

        return true;
    }

}
