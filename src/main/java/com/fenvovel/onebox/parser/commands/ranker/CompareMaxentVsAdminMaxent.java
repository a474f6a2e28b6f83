/*
 * Adjusts path scores in two passes over the context path list. The first pass looks for an
 * admin_maxent path whose admin score lies strictly between 0 and SCORE_HIGH_CONFIDENCE_ADMIN and
 * which has no one-character street or brand. The second pass uses the flag from the first pass to
 * add PENALTY_SCORE_FOR_UNKNOWN to maxent paths scoring above SCORE_LOW_CONFIDENCE. It also
 * multiplies admin_maxent paths with a one-character street or brand by PENALTY_SHORT_CONTENT.
 * Each change is mirrored in the path's score log.
 */
package com.fenvovel.onebox.parser.commands.ranker;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onebox.parser.ParserContext;
import com.fenvovel.onebox.parser.ParserRequest;
import com.fenvovel.onebox.parser.ParserResponse;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * When an admin_maxent path has a high confidence admin and no short street or brand, low confidence maxent paths
 * get a penalty. admin_maxent paths with a single-character street or brand get a huge penalty.
 * <p/>
 */
public class CompareMaxentVsAdminMaxent extends RankerSubCommand {

    @Override
    protected void doExecute(RequestWrapper<ParserRequest> requestWrapper,
                             ContextWrapper<ParserContext> contextWrapper,
                             ResponseWrapper<ParserResponse> responseWrapper) throws SearchFlowException {
        //check the existence of a high-confident admin path; if it exists, weak maxent paths are penalized
        boolean preferMaxent = false;
        List<ParsedPath> parsedPaths = contextWrapper.getContext().getPathList();
        // The flag must be settled for the whole list before any score changes, so this pass runs
        // on its own and stops at the first path that qualifies.
        for (ParsedPath parsedPath: parsedPaths) {
            if (containsHighConfidentAdmin(parsedPath) && !containsShortContentFromModel(parsedPath)) {
                preferMaxent = true;
                break;
            }
        }
        for (ParsedPath parsedPath : parsedPaths) {
            // With the flag set, a maxent path at 6.2 is above the threshold of 5 and becomes
            // 11.2, while one at 4.0 is left alone.
            if (preferMaxent && StringUtils.equalsIgnoreCase(parsedPath.getModule(), "maxent")
                                && parsedPath.getScore() > OneboxRankerConstant.SCORE_LOW_CONFIDENCE) {
                parsedPath.setScore(parsedPath.getScore() + OneboxRankerConstant.PENALTY_SCORE_FOR_UNKNOWN);
                parsedPath.getScoreLog().add(this.getClass().getSimpleName(), OneboxRankerConstant.PENALTY_SCORE_FOR_UNKNOWN);
            } else if(containsShortContentFromModel(parsedPath)) {
                parsedPath.setScore(parsedPath.getScore() * OneboxRankerConstant.PENALTY_SHORT_CONTENT);
                parsedPath.getScoreLog().multiply(this.getClass().getSimpleName(), OneboxRankerConstant.PENALTY_SHORT_CONTENT);
            }
        }

    }

    /**
     * "Non-empty and shorter than 2" means exactly one character, and either the street or the
     * brand is enough.
     */
    private boolean containsShortContentFromModel(ParsedPath parsedPath) {
        if (StringUtils.equalsIgnoreCase(parsedPath.getModule(), "admin_maxent") &&
                ((StringUtils.isNotEmpty(parsedPath.getToken(Tag.STREET)) && parsedPath.getToken(Tag.STREET).length() < 2) ||
                (StringUtils.isNotEmpty(parsedPath.getToken(Tag.BRAND)) && parsedPath.getToken(Tag.BRAND).length() < 2))){
            return true;
        }
        return false;
    }

    /**
     * An admin score of exactly 0 does not count, and lower admin scores are treated as higher
     * confidence.
     */
    private boolean containsHighConfidentAdmin(ParsedPath parsedPath) {
        if (StringUtils.equalsIgnoreCase(parsedPath.getModule(), "admin_maxent") &&
                parsedPath.getAdminScore() > 0 && parsedPath.getAdminScore() < OneboxRankerConstant.SCORE_HIGH_CONFIDENCE_ADMIN) {
            return true;
        }
        return false;
    }
}
