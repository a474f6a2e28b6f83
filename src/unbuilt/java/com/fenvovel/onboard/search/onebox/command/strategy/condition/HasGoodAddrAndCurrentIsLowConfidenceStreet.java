/*
 * Satisfied when hasGoodAddress is set, the search context lacks DOOR_ZIP_OVERLAP, and the current
 * candidate's street is a single short word. The street test never passes in the CN region.
 */
package com.fenvovel.onboard.search.onebox.command.strategy.condition;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.SearchContext;
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.onebox.command.strategy.Result;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * check admin results exist and current token is not admin and low confidence for street.
 *
 */
public class HasGoodAddrAndCurrentIsLowConfidenceStreet implements Condition {
    @Override
    public boolean isSatisfied(ConditionContext conditionContext, RequestWrapper<OneboxRequest> request, List<TagCandidate> tagCandidates, List<Result>
            results, int currentIndex) {
        // The SearchContext must be set whenever hasGoodAddress is true, because it is
        // dereferenced right after the flag test.
        if (conditionContext.isHasGoodAddress()
                && !conditionContext.getSearchContext().getTagContext().contains(SearchContext.TagContext.DOOR_ZIP_OVERLAP)
                && isBadStreetPath(tagCandidates.get(currentIndex))) {
            return true;
        }
        return false;
    }

    private boolean isBadStreetPath(TagCandidate tagCandidate) {
        if (Region.getCurrentRegion() == Region.CN) {
            return false;
        }

        final String streetString = tagCandidate.getStreet(" ");
        // An empty or null street is not a low-confidence street.
        if (StringUtils.isEmpty(streetString)) {
            return false;
        }
        String[] parts = streetString.split(" ");
        // The street is split on single spaces. Examples: "Elm" gives 1 part of length 3, so true;
        // "Oak Road" gives 2 parts, so false; "Broadway" is 8 characters, so false.
        return parts.length < 2 && parts[0].length() < 6;
    }
}
