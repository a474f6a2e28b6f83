/*
 * Applies only in the CN region. Satisfied when some result without admin tags is a good nearby
 * POI or address, and the current candidate sits in an admin that is neither top-level nor near
 * the caller. isSatisfied builds a GeoCode from the request's lat and lon, checks the region, then
 * runs hasGoodNearby before isInFarawayUnimportantAdmin.
 */
package com.fenvovel.onboard.search.onebox.command.strategy.condition;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.address.common.helper.GisHelper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.onebox.aggregation.Distance;
import com.fenvovel.onboard.search.onebox.aggregation.Precision;
import com.fenvovel.onboard.search.onebox.command.strategy.Result;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * check current token is in far away and unimportant admin.
 *
 */
public class HasGoodNearbyAndCurrentIsInFarawayUnimportantAdmin implements Condition {
    /**
     * An admin center closer than this, as measured by GisHelper.distance, is not far away. A
     * distance exactly equal to the threshold counts as far.
     */
    private static final double DISTANCE_FARAWAY_ADMIN = 100000;

    @Override
    public boolean isSatisfied(ConditionContext conditionContext, RequestWrapper<OneboxRequest> request, List<TagCandidate> tagCandidates, List<Result>
            results, int currentIndex) {

        // The GeoCode is built before the region check, so the request and its inner request must
        // be non-null even outside CN, where the result is false.
        GeoCode location = new GeoCode(request.getRequest().getLat(), request.getRequest().getLon());

        if (Region.getCurrentRegion() != Region.CN) {
            return false;
        }

        if (hasGoodNearby(results) && isInFarawayUnimportantAdmin(tagCandidates.get(currentIndex), location)) {
            return true;
        }
        return false;
    }

    private boolean hasGoodNearby(List<Result> results) {
        if (results == null || results.isEmpty()) {
            return false;
        }

        for (Result result : results) {
            // Only results whose candidate carries no admin tag string are considered.
            if (StringUtils.isEmpty(result.getTagCandidate().getAdminTagString())) {
                if (result.isPoi()) {
                    // A POI result needs precision and distance at least Medium and Nearby under
                    // betterOrEquals.
                    if (result.getPrecision().betterOrEquals(Precision.Medium) && result.getDistance().betterOrEquals(Distance.Nearby)) {
                        return true;
                    }

                }

                if(result.isAddress()){
                    // An address result needs stronger precision, at least MediumExact, but
                    // accepts a distance as far as Medium.
                    if (result.getPrecision().betterOrEquals(Precision.MediumExact) && result.getDistance().betterOrEquals(Distance.Medium)) {
                        return true;
                    }

                }
            }
        }

        return false;
    }

    private boolean isInFarawayUnimportantAdmin(TagCandidate tagCandidate, GeoCode location) {
        // Despite their names, these flags are true when the part is present, because they use
        // isNotEmpty.
        final boolean stateEmpty = StringUtils.isNotEmpty(tagCandidate.getState(null));
        final boolean cityEmpty = StringUtils.isNotEmpty(tagCandidate.getCity(null));
        final boolean subCityEmpty = StringUtils.isNotEmpty(tagCandidate.getSubCity(null));
        final boolean brandEmpty = StringUtils.isNotEmpty(tagCandidate.getBrand(null));
        final boolean streetEmpty = StringUtils.isNotEmpty(tagCandidate.getStreet(null));
        // ^ binds tighter than &&, so this reads: no state, exactly one of city and sub-city, and
        // a brand or street. For example, a city with a street passes, while a candidate with both
        // city and sub-city fails.
        if (!stateEmpty && cityEmpty ^ subCityEmpty && (brandEmpty || streetEmpty)) {
            // is top admin?
            if (tagCandidate.isTopAdmin()) {
                return false;
            }
            // has admin center?
            GeoCode adminCener = tagCandidate.getAdminCenter();
            // Without an admin center no distance can be measured, so the candidate is not treated
            // as far away.
            if (adminCener == null) {
                return false;
            }
            final double distance = GisHelper.distance(location, adminCener);
            // For example, a distance of 99999 returns false, and 100000 or more returns true.
            if (distance < DISTANCE_FARAWAY_ADMIN) {
                return false;
            }

            return true;
        }
        return false;
    }
}
