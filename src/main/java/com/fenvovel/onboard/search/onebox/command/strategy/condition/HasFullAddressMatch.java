package com.fenvovel.onboard.search.onebox.command.strategy.condition;

import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.onebox.aggregation.Precision;
import com.fenvovel.onboard.search.onebox.command.strategy.Result;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * If there exists Exact quality result since it full address match. But some rule based full rule match
 * result is considered as bad result, for example, gidea park london, brand(gidea park) is the street.
 *
 */
public class HasFullAddressMatch<E extends TagCandidate> implements Condition<E> {

    @Override
    public boolean isSatisfied(ConditionContext context,
                               RequestWrapper<OneboxRequest> requestWrapper,
                               List<E> targetTagCandidates,
                               List<Result> aggregatedResults,
                               int resultIndex) {

        // Scans every aggregated result and ignores resultIndex and the current candidate. One
        // full match anywhere is enough.
        for (Result result : aggregatedResults) {
            if (hasFullAddressMatch(result)) {
                return true;
            }
        }
        return false;


    }

    private boolean hasFullAddressMatch(Result result) {
        boolean exact = Precision.Exact.equals(result.getPrecision());
        TagCandidate tagCandidate = result.getTagCandidate();
        // With empty defaults, a missing part counts as absent. Door, street, city and zip must
        // all be present, plus Exact precision, so a result lacking only the zip does not count.
        String door = tagCandidate.getDoor("");
        String street = tagCandidate.getStreet("");
        String city = tagCandidate.getCity("");
        String zip = tagCandidate.getZip("");

        return exact &&
               StringUtils.isNotEmpty(door) &&
               StringUtils.isNotEmpty(street) &&
               StringUtils.isNotEmpty(city) &&
               StringUtils.isNotEmpty(zip);
    }


}
