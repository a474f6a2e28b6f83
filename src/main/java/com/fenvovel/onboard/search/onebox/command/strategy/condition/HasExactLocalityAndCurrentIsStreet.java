/*
 * Met only when OneboxConfig.preferLocality() is on, the candidate at resultIndex has a street,
 * and some aggregated result is Exact with a pure locality path. getPathType sorts a candidate's
 * tags into CITY, LOCALITY or UNKNOWN, and existGoodLocalityResult applies it to each Exact
 * result.
 */
package com.fenvovel.onboard.search.onebox.command.strategy.condition;

import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.onebox.aggregation.Precision;
import com.fenvovel.onboard.search.onebox.command.strategy.Result;
import com.fenvovel.onboard.search.onebox.config.OneboxConfig;

import java.util.List;

/**
 * Rules required While result 1 is locality and result 2 is street, then return the locality This rule
 * is just for addressing following query:
 * <p/>
 * orchard rd singapore
 *
 */
@Deprecated
public class HasExactLocalityAndCurrentIsStreet<E extends TagCandidate> implements Condition<E> {

    @Override
    public boolean isSatisfied(ConditionContext context,
                               RequestWrapper<OneboxRequest> requestWrapper,
                               List<E> targetTagCandidates,
                               List<Result> aggregatedResults,
                               int resultIndex) {
        if (!OneboxConfig.preferLocality()) {
            return false;
        }

        TagCandidate firstTagCandidate = targetTagCandidates.get(resultIndex);

        //1. If street location is empty for admin search, just return
        if (!firstTagCandidate.isStreetEmpty()) {
            // The answer depends only on the aggregated results once the current candidate is
            // known to carry a street.
            return existGoodLocalityResult(aggregatedResults);
        }

        return false;

    }

    /**
     * A CITY tag without LOCALITY gives CITY, and LOCALITY without CITY gives LOCALITY; both or
     * neither give UNKNOWN. Example: tags [STREET, LOCALITY] give LOCALITY, and tags [CITY,
     * LOCALITY] give UNKNOWN. The tag names are compared case-sensitively.
     */
    private Tag getPathType(TagCandidate candidate) {
        boolean hasCity = false;
        boolean hasLocality = false;
        for (String tag : candidate.getTag()) {
            if (Tag.CITY.name().equals(tag)) {
                hasCity = true;
            } else if (Tag.LOCALITY.name().equals(tag)) {
                hasLocality = true;
            }
        }

        if (hasCity && !hasLocality) {
            return Tag.CITY;
        } else if (hasLocality && !hasCity) {
            return Tag.LOCALITY;
        } else {
            return Tag.UNKNOWN;
        }
    }

    private boolean existGoodLocalityResult(List<Result> aggregatedResults) {
        for (Result aggregatedResult : aggregatedResults) {
            // Every aggregated result needs a non-null precision, because equals is called on it.
            if (aggregatedResult.getPrecision().equals(Precision.Exact) && getPathType(aggregatedResult.getTagCandidate()).equals(Tag.LOCALITY)) {
                return true;
            }
        }
        return false;
    }

}
