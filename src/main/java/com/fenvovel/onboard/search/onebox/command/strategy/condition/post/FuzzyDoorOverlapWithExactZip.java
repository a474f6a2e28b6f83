/*
 * Flags the result at index when it has a door part and is less than Exact, and some other result
 * is an Exact zip with a high-confidence admin. ExactPreferredUtils.onlyDiffIsZipAndDoor must also
 * report that the two candidates differ only in zip and door. The door result is validated once,
 * and then every other position is searched for a matching zip partner.
 */
package com.fenvovel.onboard.search.onebox.command.strategy.condition.post;

import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.onebox.aggregation.Precision;
import com.fenvovel.onboard.search.onebox.command.strategy.ExactPreferredUtils;
import com.fenvovel.onboard.search.onebox.command.strategy.Result;

import java.util.List;

public class FuzzyDoorOverlapWithExactZip<T extends TagCandidate> extends ResultFilterCondition<T> {

    public boolean isSatisfied(List<Result> results, int index) {

        Result resDoor = results.get(index);
        TagCandidate candidateDoor = resDoor.getTagCandidate();
        // Exact door results are never flagged, and neither are results with no candidate or no
        // door part.
        if (null == candidateDoor || candidateDoor.isDoorEmpty() || resDoor.getPrecision() == Precision.Exact) {
            return false;
        }

        for (int i = 0; i < results.size(); i++) {
            if (i == index) {
                continue;
            }
            Result resZip = results.get(i);
            TagCandidate candidateZip = resZip.getTagCandidate();
            // A partner must have a candidate, a zip, exactly Exact precision and high-confidence
            // admin knowledge. Any other result is skipped without comparison.
            if (null == candidateZip || candidateZip.isZIPEmpty() || resZip.getPrecision() != Precision.Exact
                    || !candidateZip.getKnowledgeContext().isHasHighConfidenceAdmin()) {
                continue;
            }
            if (ExactPreferredUtils.onlyDiffIsZipAndDoor(candidateDoor, candidateZip)) {
                return true;
            }
        }

        return false;
    }
}
