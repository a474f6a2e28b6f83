/*
 * Satisfied when some result's candidate is street-only or street-plus-door, matches the
 * city-street pattern, passes isBetterAddressResult against MediumExact and is city-exact, and the
 * current candidate is itself street-only or street-plus-door. The results scan runs before the
 * current candidate is inspected.
 */
package com.fenvovel.onboard.search.onebox.command.strategy.condition;

import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.onebox.aggregation.Precision;
import com.fenvovel.onboard.search.onebox.command.strategy.ExactPreferredUtils;
import com.fenvovel.onboard.search.onebox.command.strategy.Result;

import java.util.List;

/**
 * check results from [city] + [street],and current token is street or street+door.
 *
 */
public class HasGoodFromCityStreetAndCurrentIsStreetOrStreetDoor implements Condition {
    @Override
    public boolean isSatisfied(ConditionContext conditionContext, RequestWrapper<OneboxRequest> request, List<TagCandidate> tagCandidates, List<Result>
            results, int currentIndex) {
        if (hasGoodResultFromCityStreetPattern(results) && (ExactPreferredUtils.isStreetOnly(tagCandidates.get(currentIndex)) || ExactPreferredUtils.isStreetDoorPattern
                (tagCandidates.get(currentIndex)))) {
            return true;
        }
        return false;
    }

    private boolean hasGoodResultFromCityStreetPattern(List<Result> results) {
        // results must not be null, since the for-each loop throws NullPointerException on null.
        // An empty list just yields false.
        for (Result result : results) {
            final TagCandidate tagCandidate = result.getTagCandidate();
            if (ExactPreferredUtils.isStreetOnly(tagCandidate) || ExactPreferredUtils.isStreetDoorPattern(tagCandidate)) {
                final boolean isCityStreetPattern = ExactPreferredUtils.isCityStreetPattern(tagCandidate);
                final boolean isBetter = ExactPreferredUtils.isBetterAddressResult(result, Precision.MediumExact);
                final boolean isCityExact = ExactPreferredUtils.isCityExact(result);
                // All three checks must hold together; a street-like shape alone is not enough for
                // a result to count.
                if (isCityStreetPattern && isBetter && isCityExact) {
                    return true;
                }
            }
        }
        return false;
    }
}
