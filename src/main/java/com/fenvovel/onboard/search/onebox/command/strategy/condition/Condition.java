package com.fenvovel.onboard.search.onebox.command.strategy.condition;

import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.onebox.command.strategy.Result;

import java.util.List;

/**
 * The condition {@code Condition} is used to identify whether we have met the Non-Exact case reason
 * and then we will return {@link com.fenvovel.onboard.search.onebox.response.SearchResponse.Status#EXACT_PRECISION_NOT_HIT}.
 * <p> If we have new reason to identify the non-exact assumption is true, we could add a new
 * Condition class to identify it, then external system only need to add a new {@code Case}.
 *
 */
public interface Condition<T extends TagCandidate> {

    /**
     * The implement logic to identify the condition.
     *
     * @param resultIndex the index of the candidate result index. Current result index will be
     * regarded as a threshold
     * @return <code>true</code> If condition is met. Later, API will return
     *    * {@link com.fenvovel.onboard.search.onebox.response.SearchResponse.Status#EXACT_PRECISION_NOT_HIT}
     *    * as the status, otherwise, <code>false</code> would cause the API continue to identify next condition.
     */

    boolean isSatisfied(ConditionContext context,
                        RequestWrapper<OneboxRequest> requestWrapper,
                        List<T> targetTagCandidates,
                        List<Result> aggregatedResult,
                        int resultIndex);
}
