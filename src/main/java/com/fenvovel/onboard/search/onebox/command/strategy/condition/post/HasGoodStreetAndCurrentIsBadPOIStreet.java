/*
 * Matches a non-Exact result whose tag candidate follows a brand-street path when some other entry
 * is a street-only candidate with at least MediumExact precision. The street search skips the
 * current position, so a result can never serve as its own alternative. isSatisfied checks for
 * that alternative first and only then inspects the current entry.
 */
package com.fenvovel.onboard.search.onebox.command.strategy.condition.post;

import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.onebox.aggregation.Precision;
import com.fenvovel.onboard.search.onebox.command.strategy.ExactPreferredUtils;
import com.fenvovel.onboard.search.onebox.command.strategy.Result;

import java.util.List;

public class HasGoodStreetAndCurrentIsBadPOIStreet<T extends TagCandidate> extends ResultFilterCondition<T>
{
    
    @Override
    public boolean isSatisfied(List<Result> rankedResultList, int index)
    {
        Result result = rankedResultList.get(index);
        if (hasMediumExactStreet(rankedResultList, index)
                && result.getTagCandidate() != null
                && ExactPreferredUtils.isBrandStreetPath(result.getTagCandidate())
                && result.getPrecision() != Precision.Exact)
        {
            return true;
        }
        return false;
    }
    
    /**
     * A null list gives false. The scan stops at the first qualifying entry.
     */
    private boolean hasMediumExactStreet(List<Result> rankedResultList, int index)
    {
        if (rankedResultList == null)
            return false;
        
        for (int i = 0; i < rankedResultList.size(); i++)
        {
            if (i != index)
            {
                Result res = rankedResultList.get(i);
                // Entries with no tag candidate or no precision are skipped rather than causing a
                // failure. Precision is null-checked before betterOrEquals is called on it.
                if (res.getTagCandidate() != null 
                        && ExactPreferredUtils.isStreetOnly(res.getTagCandidate())
                        && res.getPrecision() != null
                        && res.getPrecision().betterOrEquals(Precision.MediumExact))
                {
                    return true;
                }
            }
        }
        
        return false;
    }
}
