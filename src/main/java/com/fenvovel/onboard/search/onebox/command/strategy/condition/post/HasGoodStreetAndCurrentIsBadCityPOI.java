/*
 * Matches a non-Exact result whose tag candidate fits the city-POI pattern when
 * ExactPreferredUtils reports an exact street-only result in the ranked list.
 */
package com.fenvovel.onboard.search.onebox.command.strategy.condition.post;

import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.onebox.aggregation.Precision;
import com.fenvovel.onboard.search.onebox.command.strategy.ExactPreferredUtils;
import com.fenvovel.onboard.search.onebox.command.strategy.Result;

import java.util.List;

public class HasGoodStreetAndCurrentIsBadCityPOI<T extends TagCandidate> extends ResultFilterCondition<T>
{
    @Override
    public boolean isSatisfied(List<Result> rankedResultList, int index)
    {
        Result result = rankedResultList.get(index);
        // The checks short-circuit in order, so a missing tag candidate gives false before
        // isCityPOIPattern is called. An Exact result never matches.
        if (ExactPreferredUtils.hasExactStreetOnly(rankedResultList)
                && result.getTagCandidate() != null
                && ExactPreferredUtils.isCityPOIPattern(result.getTagCandidate())
                && result.getPrecision() != Precision.Exact)
        {
            return true;
        }
        return false;
    }
}
