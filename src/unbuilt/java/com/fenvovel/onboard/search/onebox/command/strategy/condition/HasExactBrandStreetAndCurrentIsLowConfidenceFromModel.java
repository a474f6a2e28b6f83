/*
 * Satisfied when some result passes the precision test against MediumExact and comes from a
 * brand-plus-street candidate, and the current candidate was labelled by a source containing
 * "maxent" with exactly one tag. The results helper runs first, so the current candidate is only
 * inspected when a qualifying result exists. The context and request are unused.
 */
package com.fenvovel.onboard.search.onebox.command.strategy.condition;

import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.onebox.aggregation.Precision;
import com.fenvovel.onboard.search.onebox.command.strategy.ExactPreferredUtils;
import com.fenvovel.onboard.search.onebox.command.strategy.Result;

import java.util.List;

/**
 * check results has exact brand + street and current token has label from model with low confidence.
 *
 */
public class HasExactBrandStreetAndCurrentIsLowConfidenceFromModel implements Condition {
    @Override
    public boolean isSatisfied(ConditionContext conditionContext, RequestWrapper<OneboxRequest> request, List<TagCandidate> tagCandidates, List<Result>
            results, int currentIndex) {
        if (hasMediumExactBrandStreet(results) && isFromModelSingleToken(tagCandidates.get(currentIndex))){
            return true;
        }
        return false;
    }

    private boolean hasMediumExactBrandStreet(List<Result> results){
        // Null or empty results never qualify.
        if (results == null || results.isEmpty()) {
            return false;
        }

        for (Result result : results) {
            // A result is kept only when MediumExact.better(its precision) returns false. Its
            // candidate must then also pass isBrandStreetPath.
            if (!Precision.MediumExact.better(result.getPrecision())) {
                if (ExactPreferredUtils.isBrandStreetPath(result.getTagCandidate())) {
                    return true;
                }
            }
        }

        return false;
    }

    private boolean isFromModelSingleToken(TagCandidate tagCandidate){
        // The source is matched by substring, so any source containing maxent counts. A null
        // source or tag list makes the check fail instead of throwing.
        if (tagCandidate.getSource() != null && tagCandidate.getSource().contains("maxent") && tagCandidate.getTag() != null && tagCandidate.getTag().size() ==
                1) {
            return true;
        }
        return false;
    }
}
