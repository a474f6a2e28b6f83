/*
 * Satisfied when the context has both the good-address and door-street flags and the current
 * candidate is not POI-only.
 */
package com.fenvovel.onboard.search.onebox.command.strategy.condition;

import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.onebox.command.strategy.Result;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * check results has good address with door street, and current token is not poi only.
 *
 */
public class HasGoodAddrAndCurrentIsPoiOnly implements Condition {
    @Override
    public boolean isSatisfied(ConditionContext conditionContext, RequestWrapper<OneboxRequest> request, List<TagCandidate> tagCandidates, List<Result>
            results, int currentIndex) {
        if (conditionContext.isHasGoodAddress() && conditionContext.isHasDoorStreet() && !isPOIOnlyPath(tagCandidates.get(currentIndex))) {
            return true;
        }
        return false;
    }

    /**
     * POI-only means a non-empty brand with an empty door and street. A brand with a street, or a
     * candidate with no brand at all, is not POI-only, so either one lets the condition hold.
     */
    private boolean isPOIOnlyPath(TagCandidate tagCandidate) {
        String brand = tagCandidate.getBrand(" ");
        String door = tagCandidate.getDoor(" ");
        String street = tagCandidate.getStreet(" ");
        return (!StringUtils.isEmpty(brand) && StringUtils.isEmpty(door) && StringUtils.isEmpty(street));
    }
}
