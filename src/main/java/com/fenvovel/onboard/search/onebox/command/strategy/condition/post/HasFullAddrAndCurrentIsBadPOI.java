/*
 * Flags a POI result when a full-address result appears before it in the list. A POI at Medium or
 * worse is always flagged. One between Medium and MediumExact is flagged only when its candidate
 * matches the brand-street path. Results better than MediumExact are kept.
 */
package com.fenvovel.onboard.search.onebox.command.strategy.condition.post;

import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.onebox.aggregation.Precision;
import com.fenvovel.onboard.search.onebox.command.strategy.ExactPreferredUtils;
import com.fenvovel.onboard.search.onebox.command.strategy.Result;

import java.util.List;

public class HasFullAddrAndCurrentIsBadPOI<T extends TagCandidate> extends ResultFilterCondition<T> {

    public boolean isSatisfied(List<Result> results, int index) {

        boolean hasExactAddr = false;
        Precision fullAddrPrecision = Precision.NoResult;
        // Only earlier positions are scanned, so a full address that follows the POI has no
        // effect.
        for (int i = 0; i < index; i++) {
            Result curResult = results.get(i);
            if (ExactPreferredUtils.isFullAddress(curResult)) {
                hasExactAddr = true;
                fullAddrPrecision = curResult.getPrecision();
            }
        }

        Result curResult = results.get(index);
        if (! hasExactAddr) {
            return false;
        }

        if (ExactPreferredUtils.isPOI(curResult)) {
            // This branch is reached only when precision is better than Medium;
            // MediumExact.betterOrEquals then limits it to precisions no better than MediumExact.
            if (Precision.Medium.betterOrEquals(curResult.getPrecision())) {
                return true;
            } else if (Precision.MediumExact.betterOrEquals(curResult.getPrecision())) {
                if (ExactPreferredUtils.isBrandStreetPath(curResult.getTagCandidate())) {
                    return true;
                }
            }
        }

        return false;
    }

}
