/*
 * Base for post-ranking conditions that judge one entry of the ranked result list. The public
 * Condition entry point validates the list and index and excludes suggestion results. It then
 * passes only the list and index to the subclass hook; context, request and tag entities are not
 * used.
 */
package com.fenvovel.onboard.search.onebox.command.strategy.condition.post;

import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.onebox.command.strategy.Result;
import com.fenvovel.onboard.search.onebox.command.strategy.condition.Condition;
import com.fenvovel.onboard.search.onebox.command.strategy.condition.ConditionContext;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public abstract class ResultFilterCondition<E extends TagCandidate> implements Condition<E>
{
    @Override
    public boolean isSatisfied(ConditionContext context,
                               RequestWrapper<OneboxRequest> requestWrapper,
                               List<E> tagEntities,
                               List<Result> rankedResultList,
                               int index)
    {
        // CollectionUtils.size counts null as zero, so a null or single-entry list never matches.
        // Subclasses can therefore rely on a valid index into a list of at least two results.
        if (CollectionUtils.size(rankedResultList) <= 1 || index < 0 || index >= rankedResultList.size())
        {
            return false;
        }

        // Suggestion results are never filtered by any subclass, because this return happens
        // before the hook runs.
        if (rankedResultList.get(index).isSuggestionResult())
        {
            return false;
        }

        return isSatisfied(rankedResultList, index);
    }

    protected abstract boolean isSatisfied(List<Result> rankedResultList, int index);
}
