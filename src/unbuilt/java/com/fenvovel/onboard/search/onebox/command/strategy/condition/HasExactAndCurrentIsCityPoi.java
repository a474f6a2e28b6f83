/*
 * Satisfied when the context's hasMediumExact flag is set and ExactPreferredUtils.isCityPOIPattern
 * accepts the current tag candidate. The results list and request are never read.
 */
package com.fenvovel.onboard.search.onebox.command.strategy.condition;

import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.onebox.command.strategy.ExactPreferredUtils;
import com.fenvovel.onboard.search.onebox.command.strategy.Result;

import java.util.List;

/**
 *check current token has brand or category + city.
 *
 */
public class HasExactAndCurrentIsCityPoi implements Condition{
    @Override
    public boolean isSatisfied(ConditionContext conditionContext, RequestWrapper<OneboxRequest> request, List<TagCandidate> tagCandidates, List<Result>
            results, int currentIndex) {
        // The pattern check runs only when the flag is true. currentIndex must then index
        // tagCandidates, or get throws IndexOutOfBoundsException.
        if (conditionContext.isHasMediumExact() && ExactPreferredUtils.isCityPOIPattern(tagCandidates.get(currentIndex))){
            return true;
        }
        return false;
    }
}
