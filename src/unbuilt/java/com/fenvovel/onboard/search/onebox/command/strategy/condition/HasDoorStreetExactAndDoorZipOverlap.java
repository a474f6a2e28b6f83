/*
 * Satisfied when the context has both the medium-exact and door-street flags set and the search
 * context's tag context does not contain DOOR_ZIP_OVERLAP. The check requires the overlap tag to
 * be absent.
 */
package com.fenvovel.onboard.search.onebox.command.strategy.condition;

import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.SearchContext;
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.onebox.command.strategy.Result;

import java.util.List;

/**
 * Check results have medium exact door street and the query has no door zip overlap.
 *
 */
public class HasDoorStreetExactAndDoorZipOverlap implements Condition {
    @Override
    public boolean isSatisfied(ConditionContext conditionContext, RequestWrapper<OneboxRequest> request, List<TagCandidate> tagCandidates, List<Result>
            results, int currentIndex) {
        // Short-circuit order matters here. getSearchContext is only dereferenced after both flags
        // are true, so an unset flag yields false even when no SearchContext was set.
        if (conditionContext.isHasMediumExact() && conditionContext.isHasDoorStreet()
                && !conditionContext.getSearchContext().getTagContext().contains(SearchContext.TagContext.DOOR_ZIP_OVERLAP)) {
            return true;
        }
        return false;
    }
}
