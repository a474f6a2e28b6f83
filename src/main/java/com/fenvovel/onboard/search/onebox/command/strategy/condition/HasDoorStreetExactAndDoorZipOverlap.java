/*
 * Met when the context has a medium exact result and a door street, the search context's tag
 * context holds DOOR_ZIP_OVERLAP, and the candidate at resultIndex is not a high-confidence
 * rule-based result. The request and aggregated results are not read.
 */
package com.fenvovel.onboard.search.onebox.command.strategy.condition;

import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.SearchContext;
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.onebox.command.strategy.Result;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * hard code treat door street as exact
 *
 */
public class HasDoorStreetExactAndDoorZipOverlap<E extends TagCandidate> implements Condition<E> {

    @Override
    public boolean isSatisfied(ConditionContext context,
                               RequestWrapper<OneboxRequest> requestWrapper,
                               List<E> targetTagCandidates,
                               List<Result> aggregatedResults,
                               int resultIndex) {
        // All four checks must hold; the candidate is only looked up once the three context checks
        // have passed.
        if (context.isHasMediumExact() &&
            context.isHasDoorStreet() &&
            context.getSearchContext().getTagContext().contains(SearchContext.TagContext.DOOR_ZIP_OVERLAP) &&
            !highConfidenceRuleBaseResult(targetTagCandidates.get(resultIndex))) {
            return true;
        }
        return false;

    }

    /**
     * True only when the knowledge context reports a high-confidence admin and the source string
     * contains "poi_door_street"; StringUtils.contains gives false for a null source, so such a
     * candidate is never exempted.
     */
    private boolean highConfidenceRuleBaseResult(TagCandidate currentResult) {
        // high confidence knowledge based results are with good admin from knowledge extraction
        if (currentResult.getKnowledgeContext().isHasHighConfidenceAdmin() &&
            StringUtils.contains(currentResult.getSource(), "poi_door_street")) {
            return true;
        }
        return false;
    }
}
