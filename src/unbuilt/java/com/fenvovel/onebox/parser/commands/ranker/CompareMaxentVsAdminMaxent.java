/*
 * Adds 5 to the score of every maxent path scoring above 5, but only when some admin_maxent path
 * has an admin score strictly between 0 and 0.12. Module names are compared ignoring case. Unlike
 * the sibling steps, nothing is written to the log map.
 */
package com.fenvovel.onebox.parser.commands.ranker;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onebox.parser.ParserContext;
import com.fenvovel.onebox.parser.ParserRequest;
import com.fenvovel.onebox.parser.ParserResponse;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;

import java.util.List;

/**
 * Raises maxent path scores above 5 by 5 when an admin_maxent path has a low admin score.
 */
public class CompareMaxentVsAdminMaxent extends RankerSubCommand {

    @Override
    protected void doExecute(RequestWrapper<ParserRequest> requestWrapper, ContextWrapper<ParserContext> contextWrapper, ResponseWrapper<ParserResponse> responseWrapper) throws SearchFlowException {

        boolean needAdjustMaxentScore = false;

        List<ParsedPath> pathList = contextWrapper.getContext().getPathList();
        for(ParsedPath parsedPath : pathList) {
            // The first qualifying path is enough; for example, an admin score of 0.10 triggers
            // the change, while 0 or 0.12 does not.
            if(parsedPath.getModule().equalsIgnoreCase("admin_maxent") && parsedPath.getAdminScore() > 0 && parsedPath.getAdminScore() < 0.12) {
                needAdjustMaxentScore = true;
                break;
            }
        }

        if(needAdjustMaxentScore) {
            for(ParsedPath parsedPath : pathList) {
                // For example, a score of 6.0 becomes 11.0, while 5.0 is left unchanged because
                // the test is strictly greater than 5.
                if(parsedPath.getModule().equalsIgnoreCase("maxent") && parsedPath.getScore() > 5) {
                    parsedPath.setScore(parsedPath.getScore() + 5);
                }
            }
        }
    }

}
