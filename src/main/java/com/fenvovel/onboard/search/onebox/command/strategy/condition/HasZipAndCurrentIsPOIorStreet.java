/*
 * Holds for the candidate at index when some existing result is an exact zip-only admin match and
 * the query looks long enough to be a POI or street search. Results are scanned first, and the
 * query and candidate are examined only when such a result exists.
 */
package com.fenvovel.onboard.search.onebox.command.strategy.condition;

import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.onebox.aggregation.Precision;
import com.fenvovel.onboard.search.onebox.command.strategy.Result;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class HasZipAndCurrentIsPOIorStreet<E extends TagCandidate> implements Condition<E>{

    public boolean isSatisfied(ConditionContext context, RequestWrapper<OneboxRequest> requestWrapper, List<E> tagCandidates, List<Result> results, int index) {

        // existing results has exact zip admin
        boolean hasZipAdmin = false;
        for(Result res : results){
            TagCandidate curcandidate = res.getTagCandidate();
            // A zip admin here has one tag, or two tags when a country is also set, plus a
            // non-empty zip and precision of exactly Exact. For example, tags of zip and country
            // at Exact qualify, while a zip at MediumExact does not.
            if((curcandidate.getTag().size() == 1 || ((curcandidate.getTag().size() == 2) && StringUtils.isNotEmpty(curcandidate.getCountry()))) && !curcandidate.isZIPEmpty() && res.getPrecision() == Precision.Exact) {
                hasZipAdmin = true;
                break;
            }
        }
        if(!hasZipAdmin){
            return false;
        }
        String query = StringUtils.trim(requestWrapper.getRequest().getQuery());
        // StringUtils.length counts a null query as 0. A trimmed query such as "9410" (length 4)
        // fails, as does a candidate with neither a brand nor a street.
        TagCandidate candidate = tagCandidates.get(index);
        // query POI or STREET
        if(StringUtils.length(query) < 5 || (candidate.isBrandEmpty() && candidate.isStreetEmpty())) {
            return false;
        }
        return true;
    }

}
