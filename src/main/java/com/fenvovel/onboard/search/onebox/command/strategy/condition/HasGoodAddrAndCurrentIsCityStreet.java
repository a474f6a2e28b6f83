package com.fenvovel.onboard.search.onebox.command.strategy.condition;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.onebox.command.strategy.ExactPreferredUtils;
import com.fenvovel.onboard.search.onebox.command.strategy.Result;

import java.util.List;

/**
 * For case: 'san carlos st jfkefoued', if there exists an address result, Choose nothing.
 * <p/>
 * we need to hard coded for undetermined admin search which generate a lots of city/street
 * Return no result <br/>
 *
 */
public class HasGoodAddrAndCurrentIsCityStreet<E extends TagCandidate> implements Condition<E> {

    @Override
    public boolean isSatisfied(ConditionContext context,
                               RequestWrapper<OneboxRequest> requestWrapper,
                               List<E> targetTagCandidates,
                               List<Result> aggregatedResults,
                               int resultIndex) {
        // Never applies in the TW region. Elsewhere, a good address result makes any city-street
        // candidate meet the condition.
        if (!Region.is(Region.TW) &&
            context.isHasGoodAddress() &&
            ExactPreferredUtils.isCityStreetPattern(targetTagCandidates.get(resultIndex))) {
            return true;
        }
        return false;
    }


}
