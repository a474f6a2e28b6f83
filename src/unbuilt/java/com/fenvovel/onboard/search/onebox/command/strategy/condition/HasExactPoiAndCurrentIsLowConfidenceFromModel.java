/*
 * Satisfied when the current candidate has a score at or above BAD_MODEL_SCORE, a source
 * containing "maxent" and no admin part, and ExactPreferredUtils.hasMediumExactBrand finds a
 * qualifying result.
 */
package com.fenvovel.onboard.search.onebox.command.strategy.condition;

import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.onebox.command.strategy.ExactPreferredUtils;
import com.fenvovel.onboard.search.onebox.command.strategy.Result;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * check results has brand exact and current token has label from model with low confidence.
 *
 */
public class HasExactPoiAndCurrentIsLowConfidenceFromModel implements Condition {
    /**
     * Scores at or above this threshold count as low confidence. For example, 1.5 and 2.0 qualify,
     * while 1.4 does not.
     */
    private final static double BAD_MODEL_SCORE = 1.5;
    @Override
    public boolean isSatisfied(ConditionContext conditionContext, RequestWrapper<OneboxRequest> request, List<TagCandidate> tagCandidates, List<Result>
            results, int currentIndex) {
        // StringUtils.contains returns false for a null source, so such a candidate fails. The
        // results scan runs last, only after all candidate checks pass.
        if (tagCandidates.get(currentIndex).getScore() >= BAD_MODEL_SCORE && StringUtils.contains(tagCandidates.get(currentIndex).getSource(), "maxent") &&
                tagCandidates.get(currentIndex).isAdminEmpty() && ExactPreferredUtils.hasMediumExactBrand(results)) {
            return true;
        }
        return false;
    }

}
