package com.fenvovel.onboard.search.places.config;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.utils.FeatureManager;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;

/**
 * Used to config place build boost conditions
 */
public class PlaceBoostConfig {

    /**
     * Boost those places out of search radius WITHIN this distance, in short pass
     */
    public static double getBoostDistanceLimitInMile(PlaceSearchRequest request, PlaceSearchContext context) {
        // The base limit is 20 miles. It widens to 50 when the admin area is known, either from
        // query identification or from the request.
        double boostDistanceLimit = 20d;
        if (context.getQueryIdentifier().isGoodAdmin() || !request.getAdmin().isEmpty()) {
            boostDistanceLimit = 50d;
        }
        // outside EU, TR and NA without strict admin no boost distance is applied
        return (Region.is(Region.EU) || Region.is(Region.TR) || (Region.is(Region.NA)) || FeatureManager.isStrictAdmin()) ? boostDistanceLimit : 0.0d;
    }
}
