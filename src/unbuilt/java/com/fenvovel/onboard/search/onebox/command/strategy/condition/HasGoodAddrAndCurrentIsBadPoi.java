/*
 * Satisfied when hasGoodAddress is set and the current candidate's brand string is exactly one
 * character long, which is treated as a bad POI.
 */
package com.fenvovel.onboard.search.onebox.command.strategy.condition;

import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.onebox.command.strategy.Result;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * check current token has bad poi with low confidence.
 *
 */
public class HasGoodAddrAndCurrentIsBadPoi implements Condition {
    @Override
    public boolean isSatisfied(ConditionContext conditionContext, RequestWrapper<OneboxRequest> request, List<TagCandidate> tagCandidates, List<Result>
            results, int currentIndex) {
        if (conditionContext.isHasGoodAddress() && isBadPOIPath(tagCandidates.get(currentIndex))) {
            return true;
        }
        return false;
    }

    private boolean isBadPOIPath(TagCandidate tagCandidate) {
        final String brandString = tagCandidate.getBrand(" ");
        // StringUtils.isEmpty covers both null and "", so a missing brand is never a bad POI and
        // the length check never sees null.
        if (StringUtils.isEmpty(brandString)) {
            return false;
        }
        // With empty excluded, <= 1 means exactly one character. For example, "x" passes and "xy"
        // fails.
        return brandString.length() <= 1;
    }
}
