/*
 * Met when a medium exact brand exists among the aggregated results and the candidate at
 * resultIndex matches one of two weak patterns. The first is a brand-street path with no category
 * and no TOP_BRAND sub-tag. The second is the secondary POI-admin pattern checked by
 * isSecondaryPOIAdminPattern, which is always false in the CN region.
 */
package com.fenvovel.onboard.search.onebox.command.strategy.condition;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.onebox.command.strategy.ExactPreferredUtils;
import com.fenvovel.onboard.search.onebox.command.strategy.Result;
import com.fenvovel.search.commons.parser.TokenType;

import java.util.List;

/**
 * Rules required result is poi street, admin listed, and there exist exact results then return the exact
 * result.
 *
 */
public class HasExactPoiAndCurrentIsLowConfidencePoiStreetAdmin<E extends TagCandidate> implements
                                                                                                               Condition<E> {

    @Override
    public boolean isSatisfied(ConditionContext context,
                               RequestWrapper<OneboxRequest> requestWrapper,
                               List<E> targetTagCandidates,
                               List<Result> aggregatedResult,
                               int resultIndex) {
        TagCandidate currentResultCandidate = targetTagCandidates.get(resultIndex);

        if ((ExactPreferredUtils.isBrandStreetPath(currentResultCandidate)  &&
             !currentResultCandidate.isHasCategory() &&
             !currentResultCandidate.hasSubTagType(TokenType.TOP_BRAND))
            || isSecondaryPOIAdminPattern(currentResultCandidate)) {
            // The brand lookup runs only after one of the two candidate patterns has matched.
            if (ExactPreferredUtils.hasMediumExactBrand(aggregatedResult)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Needs no category, a non-empty admin and brand, an empty door-street, and a first tag of
     * CITY, LOCALITY, COUNTY or LOCALITY_CITY, compared case-sensitively. Example: tags [CITY,
     * BRAND] with both fields filled and no door or street give true, while [BRAND, CITY] gives
     * false because the first tag is BRAND.
     */
    private boolean isSecondaryPOIAdminPattern(TagCandidate result) {
        if (Region.is(Region.CN)) {
            return false;
        }
        if (result.isHasCategory()) {
            return false;
        }

        if (!result.isAdminEmpty() && !result.isBrandEmpty() && result.isDoorStreetEmpty()) {
            String firstTag = result.getTag().get(0);
            if (TagCandidate.GEOCODER.CITY.name().equals(firstTag) ||
                TagCandidate.GEOCODER.LOCALITY.name().equals(firstTag) ||
                TagCandidate.GEOCODER.COUNTY.name().equals(firstTag) ||
                TagCandidate.GEOCODER.LOCALITY_CITY.name().equals(firstTag)) {
                return true;
            }
        }


        return false;

    }
}
