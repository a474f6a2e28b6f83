/*
 * Met when the context reports a good address and the brand of the candidate at resultIndex,
 * joined with spaces, is exactly one character long.
 */
package com.fenvovel.onboard.search.onebox.command.strategy.condition;

import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.onebox.command.strategy.Result;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Has some good address candidate
 * and current candidate is bad poi
 * -> no result
 *
 */
public class HasGoodAddrAndCurrentIsBadPoi<E extends TagCandidate> implements Condition<E> {

    @Override
    public boolean isSatisfied(ConditionContext context,
                               RequestWrapper<OneboxRequest> requestWrapper,
                               List<E> targetTagCandidates,
                               List<Result> aggregatedResults,
                               int resultIndex) {

        if (context.isHasGoodAddress()) {
            if (isBadPOIPath(targetTagCandidates.get(resultIndex))) {
                return true;
            }
        }
        return false;
    }

    /**
     * StringUtils.isEmpty covers both null and "", so only length 1 qualifies: "a" gives true,
     * while "" and "ab" give false.
     */
    private boolean isBadPOIPath(TagCandidate result) {
        String brand = result.getBrand(" ");
        if (StringUtils.isEmpty(brand)) {
            return false;
        }
        return brand.length() <= 1;
    }



}
