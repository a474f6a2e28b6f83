/*
 * When OneboxConfig.skipLowConfidenceTag() is on, this condition is met if a result ranked before
 * resultIndex has precision MediumExact or better and the current candidate scores at least 5.0.
 * When the switch is off it is never met.
 */
package com.fenvovel.onboard.search.onebox.command.strategy.condition;

import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.onebox.aggregation.Precision;
import com.fenvovel.onboard.search.onebox.command.strategy.Result;
import com.fenvovel.onboard.search.onebox.config.OneboxConfig;

import java.util.List;

/**
 * has exact result and current result is low confidence (score at least 5.0)
 *
 */
public class HasExactResultAndCurrentIsLowConfidenceTag<E extends TagCandidate> implements Condition<E> {

    @Override
    public boolean isSatisfied(ConditionContext context,
                               RequestWrapper<OneboxRequest> requestWrapper,
                               List<E> targetTagCandidates,
                               List<Result> aggregatedResults,
                               int resultIndex) {
        if (!OneboxConfig.skipLowConfidenceTag()) {
            return false;
        }

        boolean hasGoodResult = false;
        // Only positions 0 to resultIndex-1 are checked, capped by the list size. With resultIndex
        // 0 nothing is checked and the condition fails. With resultIndex 2 and a single result,
        // only index 0 is checked.
        for (int i = 0; i < resultIndex && aggregatedResults.size() > i; i++) {
            Result result = aggregatedResults.get(i);
            // A result with null precision is skipped instead of throwing.
            if (result.getPrecision() != null && result.getPrecision().betterOrEquals(Precision.MediumExact)) {
                hasGoodResult = true;
                break;
            }
        }

        if (!hasGoodResult) {
            return false;
        }

        // Inclusive threshold: a score of exactly 5.0 already counts as low confidence.
        if (targetTagCandidates.get(resultIndex).getScore() >= 5.0) {
            return true;
        }

        return false;
    }
}
