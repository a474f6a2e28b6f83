package com.fenvovel.onboard.search.onebox.command.strategy.condition;

import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.onebox.command.strategy.Result;

import java.util.List;

/**
 * condition.
 *
 */
public interface Condition {

    /**
     * check condition whether satisfied.
     *
     * @param conditionContext the condition context
     * @param request          the request
     * @param tagCandidates    the tokenize result
     * @param results          the search result
     * @param currentIndex     the current index
     * @return true if condition satisfied, else false.
     */
    boolean isSatisfied(ConditionContext conditionContext, RequestWrapper<OneboxRequest> request, List<TagCandidate>
            tagCandidates, List<Result> results, int currentIndex);
}
