/*
 * Met when some aggregated result at medium exact precision or better follows a brand-street path
 * and the candidate at resultIndex comes from a source containing "maxent" and has exactly one
 * tag. The request and context are not read.
 */
package com.fenvovel.onboard.search.onebox.command.strategy.condition;

import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.onebox.aggregation.Precision;
import com.fenvovel.onboard.search.onebox.command.strategy.ExactPreferredUtils;
import com.fenvovel.onboard.search.onebox.command.strategy.Result;

import java.util.List;

public class HasExactBrandStreetAndCurrentIsLowConfidenceFromModel<E extends TagCandidate> implements Condition<E> {

    @Override
    public boolean isSatisfied(ConditionContext context,
                               RequestWrapper<OneboxRequest> requestWrapper,
                               List<E> targetTagCandidates,
                               List<Result> aggregatedResults,
                               int resultIndex) {
        if (hasMediumExactBrandStreet(aggregatedResults) &&
            isFromModelSingleToken(targetTagCandidates.get(resultIndex))) {
            return true;
        }
        return false;
    }

    /**
     * A null or empty list means no brand-street result exists, so the condition fails.
     */
    private boolean hasMediumExactBrandStreet(List<Result> aggregatedResult) {
        if (aggregatedResult == null || aggregatedResult.isEmpty()) {
            return false;
        }

        for (Result result : aggregatedResult) {
            // Accepts any precision that MediumExact is not better than, so MediumExact itself and
            // anything better qualify.
            if (!Precision.MediumExact.better(result.getPrecision()) &&
                ExactPreferredUtils.isBrandStreetPath(result.getTagCandidate())) {
                return true;
            }
        }
        return false;
    }


    /**
     * A null source or tag list gives false instead of throwing; a candidate with two or more tags
     * is not single-token.
     */
    private boolean isFromModelSingleToken(TagCandidate firstTagCandidate) {
        if (firstTagCandidate.getSource() != null &&
            firstTagCandidate.getSource().contains("maxent") &&
            firstTagCandidate.getTag() != null &&
            firstTagCandidate.getTag().size() == 1) {
            return true;
        }
        return false;
    }

}
