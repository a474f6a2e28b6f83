package com.fenvovel.onboard.search.onebox.command.strategy.condition.post;

import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.onebox.aggregation.Precision;
import com.fenvovel.onboard.search.onebox.command.strategy.Result;
import com.fenvovel.onboard.search.onebox.command.strategy.condition.Condition;
import com.fenvovel.onboard.search.onebox.command.strategy.condition.ConditionContext;
import com.fenvovel.onboard.search.onebox.config.OneboxConfig;

import java.util.List;

/**
 * Satisfied when another result has MediumExact or better precision, and the current result's tag candidate
 * has a score of at least 5.0 (low confidence tag) with a precision worse than Exact.
 *
 * @param <E> tag candidate type
 */
public class HasExactResultAndCurrentIsLowConfidenceTag<E extends TagCandidate> implements Condition<E> {

    public boolean isSatisfied(ConditionContext context, RequestWrapper<OneboxRequest> onebox, List<E> tagCandidates, List<Result> results, int index) {

        // When disabled by config, returns false before any result is read.
        if (!OneboxConfig.skipLowConfidenceTag()){
            return false;
        }
        // Here index addresses results, not tagCandidates.
        Result result = results.get(index);
        boolean hasBetterResult = false;
        for (Result r : results) {
            Precision res = r.getPrecision();
            // Null precisions and results equal to the current one never count as the better
            // result.
            if (res != null && res.betterOrEquals(Precision.MediumExact) && !r.equals(result)) {
                hasBetterResult = true;
                break;
            }
        }

        if (!hasBetterResult) {
            return false;
        }

        TagCandidate candidate = result.getTagCandidate();
        // A higher score means lower confidence. A score of 5.0 at MediumExact qualifies, 4.9 does
        // not, and an Exact result never does. A null candidate gives false.
        if(candidate != null && candidate.getScore() >= 5.0 && Precision.Exact.better(result.getPrecision())){
            return true;
        }

        return false;
    }

}
