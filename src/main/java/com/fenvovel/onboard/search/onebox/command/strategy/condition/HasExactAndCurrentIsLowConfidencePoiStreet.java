/*
 * Two independent checks on the candidate at resultIndex; either one is enough. The first needs a
 * medium exact result in the context plus a candidate with a door, a street and a brand that joins
 * to a single character. The second needs an Exact result among the aggregated results plus a
 * candidate with brand and street but no door, admin, category or TOP_BRAND sub-tag.
 */
package com.fenvovel.onboard.search.onebox.command.strategy.condition;

import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.onebox.aggregation.Precision;
import com.fenvovel.onboard.search.onebox.command.strategy.Result;
import com.fenvovel.search.commons.parser.TokenType;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Rules required
 * current result is poi street, and there exists medium exact results then return the current result.
 *
 */
public class HasExactAndCurrentIsLowConfidencePoiStreet<E extends TagCandidate> implements Condition<E> {

    @Override
    public boolean isSatisfied(ConditionContext context,
                               RequestWrapper<OneboxRequest> requestWrapper,
                               List<E> targetTagCandidates,
                               List<Result> aggregatedResult,
                               int resultIndex) {
        // Brand pieces are joined with spaces, and length 1 means a single character; an empty
        // brand has length 0 and fails.
        if (context.isHasMediumExact() &&
            !StringUtils.isEmpty(targetTagCandidates.get(resultIndex).getDoor(" ")) &&
            !targetTagCandidates.get(resultIndex).isStreetEmpty() &&
            targetTagCandidates.get(resultIndex).getBrand(" ").length() == 1) {
            return true;
        }

        // Unlike the first branch, this one scans the aggregated results and accepts only Exact
        // precision, not MediumExact.
        boolean hasExact = hasExactBefore(aggregatedResult);
        TagCandidate tagCandidate = targetTagCandidates.get(resultIndex);

        if (hasExact &&
            tagCandidate.isDoorEmpty() &&
            !tagCandidate.isBrandEmpty() &&
            !tagCandidate.isStreetEmpty() &&
            tagCandidate.isAdminEmpty() &&
            !tagCandidate.isHasCategory() &&
            !tagCandidate.hasSubTagType(TokenType.TOP_BRAND)) {
            return true;
        }
        return false;
    }

    /**
     * Scans the whole list and expects it to be non-null, since a for-each over null throws.
     */
    private boolean hasExactBefore(List<Result> aggregatedResult) {
        for (Result result : aggregatedResult) {
            if (result.getPrecision() == Precision.Exact) {
                return true;
            }
        }
        return false;
    }

}
