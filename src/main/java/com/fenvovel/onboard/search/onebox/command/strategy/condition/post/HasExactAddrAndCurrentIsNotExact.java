/*
 * Flags the current result when an earlier result is a full address at Exact precision and the
 * current precision is MediumExact or worse. Only positions before index are scanned, so list
 * order decides which results can suppress which.
 */
package com.fenvovel.onboard.search.onebox.command.strategy.condition.post;

import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.onebox.aggregation.Precision;
import com.fenvovel.onboard.search.onebox.command.strategy.ExactPreferredUtils;
import com.fenvovel.onboard.search.onebox.command.strategy.Result;

import java.util.List;

public class HasExactAddrAndCurrentIsNotExact<T extends TagCandidate> extends ResultFilterCondition<T> {

    @Override
    public boolean isSatisfied(List<Result> results, int index) {
        boolean hasExactAddr = false;
        Precision fullAddrPrecision = Precision.NoResult;
        // When several earlier full addresses exist, the precision of the last one wins, even if
        // an earlier one was Exact.
        for (int i = 0; i < index; i++) {
            Result curResult = results.get(i);
            if (ExactPreferredUtils.isFullAddress(curResult)) {
                hasExactAddr = true;
                fullAddrPrecision = curResult.getPrecision();
            }
        }
        Result curResult = results.get(index);
        // MediumExact.betterOrEquals(current) is true when the current precision is MediumExact or
        // any worse level.
        if (hasExactAddr && fullAddrPrecision == Precision.Exact && Precision.MediumExact.betterOrEquals(curResult.getPrecision())) {
            return true;
        }
        return false;
    }

}
