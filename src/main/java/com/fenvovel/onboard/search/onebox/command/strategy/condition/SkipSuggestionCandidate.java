/*
 * Marks a candidate from the "autosuggest" source as skippable when config allows it and an
 * existing result already covers the same kind of place. A brand candidate needs a good POI
 * result, and a street candidate needs a good street result.
 */
package com.fenvovel.onboard.search.onebox.command.strategy.condition;

import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.onebox.command.strategy.ExactPreferredUtils;
import com.fenvovel.onboard.search.onebox.command.strategy.Result;
import com.fenvovel.onboard.search.onebox.config.OneboxConfig;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class SkipSuggestionCandidate<E extends TagCandidate> implements Condition<E> {

    public boolean isSatisfied(ConditionContext context, RequestWrapper<OneboxRequest> requestWrapper, List<E> tagCandidates, List<Result> results, int index) {
        TagCandidate candidate = tagCandidates.get(index);
        // Both config and source are checked before the results scan, so non-suggestion candidates
        // never cost a loop.
        if (!OneboxConfig.canSkipSuggestionCandidate() || !StringUtils.equals(candidate.getSource(), "autosuggest")) {
            return false;
        }
        boolean hasPOI = false;
        boolean hasStreet = false;
        // The else-if means a result judged a good POI is never also tested as a good street. The
        // loop keeps running after a flag is set, so both flags can end up true from different
        // results.
        for (Result result : results) {
            if (ExactPreferredUtils.isGoodPoi(result)) {
                hasPOI = true;
            } else if (ExactPreferredUtils.isGoodStreet(result)) {
                hasStreet = true;
            }
        }

        // The brand test comes first; a candidate with both a brand and a street still matches
        // through the street test when only hasStreet is set.
        if (!candidate.isBrandEmpty() && hasPOI) {
            return true;
        } else if (!candidate.isStreetEmpty() && hasStreet) {
            return true;
        }

        return false;
    }

}
