/*
 * Matches when the current result is a far, low-importance city, locality or county hit and some
 * other result reaches at least MediumExact precision without being such a hit itself. One pass
 * over the list records both facts, handling the entry at index apart from all the others.
 */
package com.fenvovel.onboard.search.onebox.command.strategy.condition.post;

import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.onebox.aggregation.Distance;
import com.fenvovel.onboard.search.onebox.aggregation.Importance;
import com.fenvovel.onboard.search.onebox.aggregation.Precision;
import com.fenvovel.onboard.search.onebox.command.strategy.ExactPreferredUtils;
import com.fenvovel.onboard.search.onebox.command.strategy.Result;

import java.util.List;

public class HasGoodResultAndCurrentIsFarSmallCityLocalityCounty<T extends TagCandidate> extends ResultFilterCondition<T>
{
    @Override
    public boolean isSatisfied(List<Result> rankedResultList, int index)
    {
        boolean hasOtherGoodPrecision = false;
        boolean currentIsFarCLC = false;
        for (int i = 0; i < rankedResultList.size(); i++)
        {
            Result result = rankedResultList.get(i);
            if (i == index) // current result
            {
                if (isFarSmallCityLocalityCounty(result))
                {
                    currentIsFarCLC = true;
                }
            }
            else // others
            {
                // Another far small admin hit does not count as a good alternative, even with high
                // precision, so two such results cannot disqualify each other.
                if (result.getPrecision().betterOrEquals(Precision.MediumExact) && !isFarSmallCityLocalityCounty(result))
                {
                    hasOtherGoodPrecision = true;
                }
            }
        }
        // Both flags must be set. For example, a far locality at index 0 next to a MediumExact
        // street at index 1 gives true for index 0 and false for index 1.
        return hasOtherGoodPrecision && currentIsFarCLC ? true : false;
    }

    private boolean isFarSmallCityLocalityCounty(Result result)
    {
        // True for an exact city, locality or county whose importance ranks below LessImportant
        // and whose distance ranks below Medium. It is also true for any exact locality whose
        // distance equals Farthest, whatever its importance.
        return (ExactPreferredUtils.isCityExact(result) || ExactPreferredUtils.isLocalityExact(result) || ExactPreferredUtils.isCountyExact(result))
                        && !result.getImportance().betterOrEquals(Importance.LessImportant)
                        && !result.getDistance().betterOrEquals(Distance.Medium)
                || ExactPreferredUtils.isLocalityExact(result) && result.getDistance().equals(Distance.Farthest);
    }
}
