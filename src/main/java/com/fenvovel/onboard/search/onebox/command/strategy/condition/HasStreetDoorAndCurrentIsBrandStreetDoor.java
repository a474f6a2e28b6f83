/*
 * Decides whether the candidate at index, which must have brand, door and street parts all filled,
 * meets the condition because some existing result at MediumExact precision or better already
 * matches the street-door pattern.
 */
package com.fenvovel.onboard.search.onebox.command.strategy.condition;

import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.onebox.aggregation.Precision;
import com.fenvovel.onboard.search.onebox.command.strategy.ExactPreferredUtils;
import com.fenvovel.onboard.search.onebox.command.strategy.Result;

import java.util.List;

public class HasStreetDoorAndCurrentIsBrandStreetDoor<E extends TagCandidate> implements Condition<E>{

    public boolean isSatisfied(ConditionContext context, RequestWrapper<OneboxRequest> requestWrapper, List<E> tagCandidates, List<Result> results, int index) {

        TagCandidate candidate = tagCandidates.get(index);
        // A candidate missing any one of brand, door or street is rejected before any result is
        // examined.
        if (candidate.isBrandEmpty() || candidate.isDoorEmpty() || candidate.isStreetEmpty()) {
            return false;
        }

        // One qualifying result is enough, so the position of that result in the list does not
        // matter.
        for (Result result : results) {
            if (result.getPrecision().betterOrEquals(Precision.MediumExact)) {
                if (ExactPreferredUtils.isStreetDoorPattern(result.getTagCandidate())) {
                    return true;
                }
            }
        }
        return false;
    }

}
