/*
 * Decides whether a non-Exact POI result should be filtered because another entry is an exact
 * admin-only match. isSatisfied asks hasHighConfidenceAdmin to scan every other position, which
 * defers to isHighConfidenceAdmin for each entry. It then combines that answer with the current
 * entry's POI test and precision.
 */
package com.fenvovel.onboard.search.onebox.command.strategy.condition.post;

import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.onebox.aggregation.Precision;
import com.fenvovel.onboard.search.onebox.command.strategy.ExactPreferredUtils;
import com.fenvovel.onboard.search.onebox.command.strategy.Result;

import java.util.List;

/**
 * Another result is an exact admin result (city and state, no brand or street)
 * and the current result is a POI without exact precision.
 */
public class HasHighConfidenceAdminAndCurrentIsNotExactPOI<T extends TagCandidate> extends ResultFilterCondition<T>
{
    
    @Override
    public boolean isSatisfied(List<Result> rankedResultList, int index)
    {
        Result current = rankedResultList.get(index);
        boolean hasGoodAlternative = hasHighConfidenceAdmin(rankedResultList, index);
        // This holds the POI test on the current entry. All three terms must hold for the
        // condition to match.
        boolean isWrongPerfectAdmin = ExactPreferredUtils.isPOI(current);
        return hasGoodAlternative && isWrongPerfectAdmin && (current.getPrecision() != Precision.Exact);
    }
    
    private boolean hasHighConfidenceAdmin(List<Result> rankedResultList, int current)
    {
        for (int index = 0; index < rankedResultList.size(); index++)
        {
            // The current position is skipped so a result never counts as its own alternative. The
            // loop returns at the first match.
            if (index != current && isHighConfidenceAdmin(rankedResultList.get(index)))
            {
                return true;
            }
        }
        return false;
    }
    
    private boolean isHighConfidenceAdmin(Result result)
    {
        // A null entry or tag counts as not admin, and only Exact precision qualifies, so a
        // MediumExact admin hit is ignored.
        if (result == null || result.getTagCandidate() == null)
        {
            return false;
        }
        if (result.getPrecision() != Precision.Exact)
        {
            return false;
        }
        
        TagCandidate tag = result.getTagCandidate();
        // Example: empty brand and street with city and state present passes. The same tag with an
        // empty state fails.
        return tag.isBrandEmpty() && tag.isStreetEmpty() && !tag.isCityEmpty() && !tag.isStateEmpty();
    }
}
