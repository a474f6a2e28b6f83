/*
 * Filter condition that matches a non-Exact result whose tag candidate follows a brand-street
 * path, provided ExactPreferredUtils finds a medium brand in the ranked list.
 */
package com.fenvovel.onboard.search.onebox.command.strategy.condition.post;

import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.onebox.aggregation.Precision;
import com.fenvovel.onboard.search.onebox.command.strategy.ExactPreferredUtils;
import com.fenvovel.onboard.search.onebox.command.strategy.Result;

import java.util.List;

public class HasGoodPOIAndCurrentIsBadPOIStreet<T extends TagCandidate> extends ResultFilterCondition<T>
{
    @Override
    public boolean isSatisfied(List<Result> rankedResultList, int index)
    {
        Result result = rankedResultList.get(index);
        // The null test on the tag candidate comes before isBrandStreetPath, so that helper never
        // receives null. A result without a tag candidate or with Exact precision never matches.
        if (ExactPreferredUtils.hasMediumBrand(rankedResultList)
                && result.getTagCandidate() != null
                && ExactPreferredUtils.isBrandStreetPath(result.getTagCandidate())
                && result.getPrecision() != Precision.Exact)
        {
            return true;
        }
        return false;
    }
}
