package com.fenvovel.onboard.search.onebox.command.strategy.condition;

import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.SearchContext;
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.onebox.command.strategy.Result;
import com.fenvovel.onboard.search.onebox.config.OneboxConfig;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * For case: san francisco peter pan dinner, if there exists an address result, points to this landmark.
 * <p/>
 * we need to hard coded for undetermined admin search which generate a lots of city/street
 * Return no result<br/>
 *
 */
public class HasGoodAddrAndCurrentIsLowConfidenceStreet<E extends TagCandidate> implements Condition<E> {

    @Override
    public boolean isSatisfied(ConditionContext context,
                               RequestWrapper<OneboxRequest> requestWrapper,
                               List<E> targetTagCandidates,
                               List<Result> aggregatedResults,
                               int resultIndex) {
        if (OneboxConfig.skipLowConfidenceTag()) {
            // A door-zip overlap in the tag context turns this rule off, even when a good address
            // exists.
            if (context.isHasGoodAddress() && !context.getSearchContext().getTagContext().contains(SearchContext.TagContext.DOOR_ZIP_OVERLAP)) {
                if (isBadStreetPath(targetTagCandidates.get(resultIndex))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A street is bad when it is a single word shorter than six characters. "main" is bad;
     * "market" (six characters) and "elm st" (two words) are not.
     */
    private boolean isBadStreetPath(TagCandidate result) {
        String street = result.getStreet(" ");
        if (StringUtils.isEmpty(street)) {
            return false;
        }
        String[] pieces = street.split(" ");
        return pieces.length < 2 && pieces[0].length() < 6;
    }




}
