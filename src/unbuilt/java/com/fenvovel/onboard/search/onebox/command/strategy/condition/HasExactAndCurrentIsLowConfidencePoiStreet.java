/*
 * Satisfied when hasMediumExact is set and the current candidate has a non-empty door, a non-empty
 * street, and a brand string exactly one character long.
 */
package com.fenvovel.onboard.search.onebox.command.strategy.condition;

import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.onebox.command.strategy.Result;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * check results from candidate has exact results and current token has poi + street with low confidence.
 *
 */
public class HasExactAndCurrentIsLowConfidencePoiStreet implements Condition{
    @Override
    public boolean isSatisfied(ConditionContext conditionContext, RequestWrapper<OneboxRequest> request, List<TagCandidate> tagCandidates, List<Result>
            results, int currentIndex) {
        // The brand test accepts only a length of exactly 1. For example, a brand "a" passes,
        // while "ab" or a longer brand fails the whole condition.
        if (conditionContext.isHasMediumExact() && !StringUtils.isEmpty(tagCandidates.get(currentIndex).getDoor(" "))&& !tagCandidates.get(currentIndex)
                .isStreetEmpty() && tagCandidates.get(currentIndex).getBrand(" ").length() == 1) {
            return true;
        }
        return false;
    }
}
