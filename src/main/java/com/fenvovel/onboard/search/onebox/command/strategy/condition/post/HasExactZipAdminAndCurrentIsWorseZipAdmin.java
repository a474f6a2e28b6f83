/*
 * Flags the result at index when it is a zip admin that is not an exact match while some result in
 * the list is an exact-match zip admin. The whole list is searched for the exact one, so it may
 * come before or after index.
 */
package com.fenvovel.onboard.search.onebox.command.strategy.condition.post;

import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.onebox.command.strategy.ExactPreferredUtils;
import com.fenvovel.onboard.search.onebox.command.strategy.Result;

import java.util.List;

public class HasExactZipAdminAndCurrentIsWorseZipAdmin<T extends TagCandidate> extends ResultFilterCondition<T> {
    @Override
    protected boolean isSatisfied(List<Result> allResults, int index) {
        // An index beyond the last position gives false rather than an out-of-range read.
        if (index > allResults.size() - 1) {
            return false;
        }
        Result curResult = allResults.get(index);
        if (ExactPreferredUtils.isZipAdmin(curResult) && !ExactPreferredUtils.isExactMatch(curResult) && hasExactAdmin(allResults)) {
            return true;
        }
        return false;
    }

    /**
     * The current result is scanned too, but it was already found not exact, so it cannot satisfy
     * this search itself.
     */
    private boolean hasExactAdmin(List<Result> allResults) {
        for (Result result : allResults) {
            if (ExactPreferredUtils.isZipAdmin(result) && ExactPreferredUtils.isExactMatch(result)) {
                return true;
            }
        }
        return false;
    }
}
