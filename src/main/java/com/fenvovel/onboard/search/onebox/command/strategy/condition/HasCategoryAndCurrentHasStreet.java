/*
 * Met when the shared context records a category and the candidate at resultIndex follows a street
 * path or a brand-street path, both as judged by ExactPreferredUtils. The request and the
 * aggregated results are not read.
 */
package com.fenvovel.onboard.search.onebox.command.strategy.condition;

import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.onebox.command.strategy.ExactPreferredUtils;
import com.fenvovel.onboard.search.onebox.command.strategy.Result;

import java.util.List;

public class HasCategoryAndCurrentHasStreet<E extends TagCandidate> implements Condition<E> {

    @Override
    public boolean isSatisfied(ConditionContext context,
                               RequestWrapper<OneboxRequest> requestWrapper,
                               List<E> targetTagCandidates,
                               List<Result> aggregatedResults,
                               int resultIndex) {
        // The && short-circuits, so the candidate list is not touched at all when the context has
        // no category.
        if (context.isHasCategory() &&
            (ExactPreferredUtils.isStreetPath(targetTagCandidates.get(resultIndex)) || ExactPreferredUtils.isBrandStreetPath(targetTagCandidates.get(resultIndex)))) {
            return true;
        }
        return false;
    }

}
