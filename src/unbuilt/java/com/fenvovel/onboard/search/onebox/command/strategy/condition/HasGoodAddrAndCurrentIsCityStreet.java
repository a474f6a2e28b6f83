/*
 * Satisfied when hasGoodAddress is set and ExactPreferredUtils.isCityStreetPattern accepts the
 * current candidate. The results and request are unused.
 */
package com.fenvovel.onboard.search.onebox.command.strategy.condition;

import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.onebox.command.strategy.ExactPreferredUtils;
import com.fenvovel.onboard.search.onebox.command.strategy.Result;

import java.util.List;

/**
 * Check whether the current token can be parsed as city + street.
 *
 */
public class HasGoodAddrAndCurrentIsCityStreet implements Condition {
    @Override
    public boolean isSatisfied(ConditionContext conditionContext, RequestWrapper<OneboxRequest> request, List<TagCandidate> tagCandidates, List<Result>
            results, int currentIndex) {
        // The flag is tested first, so the pattern helper is skipped for contexts without a good
        // address.
        if (conditionContext.isHasGoodAddress() && ExactPreferredUtils.isCityStreetPattern(tagCandidates.get(currentIndex))) {
            return true;
        }
        return false;
    }
}
