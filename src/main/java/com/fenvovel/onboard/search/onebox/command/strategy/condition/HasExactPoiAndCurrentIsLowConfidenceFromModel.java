/*
 * Met when the candidate at resultIndex comes from a source containing "maxent", has a score at or
 * above BAD_MODEL_SCORE, carries no admin, and ExactPreferredUtils reports a medium exact brand
 * among the aggregated results.
 */
package com.fenvovel.onboard.search.onebox.command.strategy.condition;

import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.onebox.command.strategy.ExactPreferredUtils;
import com.fenvovel.onboard.search.onebox.command.strategy.Result;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class HasExactPoiAndCurrentIsLowConfidenceFromModel<E extends TagCandidate> implements Condition<E> {

    /**
     * Inclusive threshold: a score of 1.5 is treated as bad and meets the condition, while 1.49
     * does not.
     */
    private final static double BAD_MODEL_SCORE = 1.5;


    @Override
    public boolean isSatisfied(ConditionContext context,
                               RequestWrapper<OneboxRequest> requestWrapper,
                               List<E> targetTagCandidates,
                               List<Result> aggregatedResults,
                               int resultIndex) {


        // StringUtils.contains gives false for a null source, so a candidate without a source
        // never meets the condition.
        TagCandidate tagCandidate = targetTagCandidates.get(resultIndex);
        //1. model poi and low model score
        if (tagCandidate.getScore() >= BAD_MODEL_SCORE &&
            StringUtils.contains(tagCandidate.getSource(), "maxent")) {
            //2. Doesn't contain our known admin info
            if (tagCandidate.isAdminEmpty()) {
                //3. There exists brand exact/loose
                if (ExactPreferredUtils.hasMediumExactBrand(aggregatedResults)) {
                    return true;
                }
            }
        }


        return false;
    }
}
