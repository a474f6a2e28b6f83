/*
 * Tests the candidate at index for a brand and a street, either of which starts with a
 * cross-street mark, once some existing result at MediumExact or better already holds both street
 * and cross-street parts. The results scan runs first and returns early, so the candidate is read
 * only after such a result is found. The mark test trims the text and compares its start with each
 * entry in SPECIAL_XMARKS.
 */
package com.fenvovel.onboard.search.onebox.command.strategy.condition;

import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.onebox.aggregation.Precision;
import com.fenvovel.onboard.search.onebox.command.strategy.Result;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class HasXstreetAndCurrentIsBrandXmarkStreet<E extends TagCandidate> implements Condition<E> {

    /**
     * The marks are matched only as prefixes, so "& Main" matches but "Main &" does not.
     */
    protected static final String[] SPECIAL_XMARKS = new String[] { "&", "@", "/"};

    @Override
    public boolean isSatisfied(ConditionContext context, RequestWrapper<OneboxRequest> requestWrapper,
                               List<E> tagCandidates, List<Result> results, int index) {

        // A null or empty results list cannot hold the required street result, so the check stops
        // here.
        if (CollectionUtils.isEmpty(results)) {
            return false;
        }
        boolean hasStreet = false;
        for (Result result : results) {
            // Results without a tag candidate are passed over, so they never count as the street
            // result.
            if (result.getTagCandidate() == null) {
                continue;
            }
            if (!result.getTagCandidate().isStreetEmpty() && !result.getTagCandidate().isXStreetEmpty()
                    && result.getPrecision().betterOrEquals(Precision.MediumExact)) {
                hasStreet = true;
                break;
            }
        }
        if (!hasStreet) {
            return false;
        }
        TagCandidate candidate = tagCandidates.get(index);
        if (candidate.isBrandEmpty() || candidate.isStreetEmpty()) {
            return false;
        }

        // Both parts are fetched with " " as the argument, and a match in either part is enough;
        // for example, a street part " / Oak" trims to "/ Oak" and matches "/".
        String brandDespStreet = candidate.getBrand(" ");
        String streetDespBrand = candidate.getStreet(" ");
        if (startsWithXmark(brandDespStreet) || startsWithXmark(streetDespBrand)) {
            return true;
        }

        return false;
    }

    /**
     * Trimming comes first, so leading spaces never hide a mark. Null or blank text returns false
     * before the loop runs.
     */
    private boolean startsWithXmark(String val) {
        val = StringUtils.trim(val);
        if (StringUtils.isEmpty(val)) {
            return false;
        }
        for (String xmark : SPECIAL_XMARKS) {
            if (StringUtils.startsWith(val, xmark)) {
                return true;
            }
        }
        return false;
    }

}
