/*
 * Satisfied when the current candidate is either a brand-plus-street path or a brand-plus-admin
 * pattern led by a city-like tag, and ExactPreferredUtils.hasMediumExactBrand finds a qualifying
 * result. The brand-plus-admin branch never matches in the CN region or when the candidate has a
 * category.
 */
package com.fenvovel.onboard.search.onebox.command.strategy.condition;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.onebox.command.strategy.ExactPreferredUtils;
import com.fenvovel.onboard.search.onebox.command.strategy.Result;

import java.util.List;

/**
 * check whether the results found like [brand] + [street] or [brand] + [admin]
 *
 */
public class HasExactPoiAndCurrentIsLowConfidencePoiStreetAdmin implements Condition {
    @Override
    public boolean isSatisfied(ConditionContext conditionContext, RequestWrapper<OneboxRequest> request, List<TagCandidate> tagCandidates, List<Result>
            results, int currentIndex) {
        if ((ExactPreferredUtils.isBrandStreetPath(tagCandidates.get(currentIndex)) || isSecondaryPOIAdminPattern(tagCandidates.get(currentIndex)))
                && ExactPreferredUtils.hasMediumExactBrand(results)) {
            return true;
        }
        return false;
    }

    private boolean isSecondaryPOIAdminPattern(TagCandidate tagCandidate) {
        // In the CN region only the brand-plus-street branch of isSatisfied can succeed.
        if (Region.CN.equals(Region.getCurrentRegion())) {
            return false;
        }

        if (tagCandidate.isHasCategory()) {
            return false;
        }

        // The candidate needs a non-empty admin and brand and no door or street. Only then is the
        // first tag inspected.
        if (!tagCandidate.isAdminEmpty() && !tagCandidate.isBrandEmpty() && tagCandidate.isDoorStreetEmpty()) {
            //first token has city label
            String firstLabel = tagCandidate.getTag().get(0);
            // Only index 0 is checked, and the match is case-sensitive. For example, tags [CITY,
            // BRAND] give true, while [BRAND, CITY] give false.
            if (TagCandidate.GEOCODER.CITY.name().equals(firstLabel) || TagCandidate.GEOCODER.LOCALITY.name().equals(firstLabel)
                    || TagCandidate.GEOCODER.COUNTY.name().equals(firstLabel) || TagCandidate.GEOCODER.LOCALITY_CITY.name().equals(firstLabel))
                return true;
        }

        return false;
    }
}
