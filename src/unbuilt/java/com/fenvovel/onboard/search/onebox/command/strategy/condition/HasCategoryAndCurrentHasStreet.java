/*
 * Satisfied when the context's hasCategory flag is set and the current tag candidate passes either
 * ExactPreferredUtils.isStreetPath or isBrandStreetPath. The results and request are not
 * consulted.
 */
package com.fenvovel.onboard.search.onebox.command.strategy.condition;

import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.onebox.command.strategy.ExactPreferredUtils;
import com.fenvovel.onboard.search.onebox.command.strategy.Result;

import java.util.List;

/**
 * check results has category label and current token has street + category.
 *
 */
public class HasCategoryAndCurrentHasStreet implements Condition {
    @Override
    public boolean isSatisfied(ConditionContext conditionContext, RequestWrapper<OneboxRequest> request, List<TagCandidate> tagCandidates, List<Result>
            results, int currentIndex) {
        // The flag is tested first, so the candidate at currentIndex is only fetched when
        // hasCategory is true. currentIndex must then be a valid index.
        if (conditionContext.isHasCategory()
                && (ExactPreferredUtils.isStreetPath(tagCandidates.get(currentIndex)) ||
                ExactPreferredUtils.isBrandStreetPath(tagCandidates.get(currentIndex)))){
            return true;
        }
        return false;
    }
}
