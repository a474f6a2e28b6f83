/*
 * Post-ranking filter condition that matches when the result at the given index has a non-empty
 * suggestion list and ExactPreferredUtils reports a good onebox candidate somewhere in the ranked
 * list.
 */
package com.fenvovel.onboard.search.onebox.command.strategy.condition.post;

import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.onebox.command.strategy.ExactPreferredUtils;
import com.fenvovel.onboard.search.onebox.command.strategy.Result;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class HasGoodOneboxCandidateAndCurrentIsSuggestEntity<T extends TagCandidate> extends ResultFilterCondition<T>
{
    @Override
    public boolean isSatisfied(List<Result> rankedResultList, int index)
    {
        // The suggestion check runs first, so null or empty suggestions give false without calling
        // the list-wide candidate check.
        if (CollectionUtils.isNotEmpty(rankedResultList.get(index).getSuggestions())
                && ExactPreferredUtils.hasGoodOneboxCandidate(rankedResultList))
        {
            return true;
        }
        return false;
    }
}
