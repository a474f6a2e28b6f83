/*
 * Holds only for light-search requests. In that case it holds when the context has a single admin
 * candidate and the current candidate has a brand or a street, or when the current candidate has a
 * cross-street part.
 */
package com.fenvovel.onboard.search.onebox.command.strategy.condition;

import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.onebox.command.strategy.Result;

import java.util.List;

public class IsLightSearch<E extends TagCandidate> implements Condition<E> {

    @Override
    public boolean isSatisfied(ConditionContext context, RequestWrapper<OneboxRequest> requestWrapper,
                               List<E> tagCandidates, List<Result> results, int index) {
        OneboxRequest onebox = requestWrapper.getRequest();
        if (onebox.isLightSearch()) {
            // The cross-street branch is reached when the first test fails, so a cross-street
            // candidate qualifies even without a single admin candidate.
            if (context.isHasSingleAdminCandidate() && (!tagCandidates.get(index).isBrandEmpty() || !tagCandidates.get(index).isStreetEmpty())) {
                return true;
            } else if (!tagCandidates.get(index).isXStreetEmpty()) {
                return true;
            }
        }
        return false;
    }

}
