/*
 * Runs only for Chinese onebox setups where some "whole"-module path has a knowledge POI score of
 * at least 0.02. isSkipped computes this and, as a side effect, sets containsWholeLandmark.
 * doExecute reads that flag, so it relies on isSkipped having run first on this instance for the
 * current request. When a qualifying whole path holds a landmark or top brand, other brand paths
 * are removed; otherwise admin-maxent brand paths gain a penalty.
 */
package com.fenvovel.onebox.parser.commands.ranker;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onebox.parser.ParserContext;
import com.fenvovel.onebox.parser.ParserRequest;
import com.fenvovel.onebox.parser.ParserResponse;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;
import com.fenvovel.onebox.parser.datatypes.ParsedToken;
import com.fenvovel.query.knowledge.parser.TokenType;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class RemoveAdminBrandIfWholeQuery extends RankerSubCommand {
    /**
     * Inclusive: a whole path scoring 0.02 counts, while one scoring 0.01 is ignored.
     */
    private static final double KNOWLEDGE_BAD_SCORE = 0.02;
    /**
     * Instance state, reset only in containsGoodWholePlace.
     */
    private boolean containsWholeLandmark = false;

    @Override
    protected void doExecute(RequestWrapper<ParserRequest> request,
                             ContextWrapper<ParserContext> context,
                             ResponseWrapper<ParserResponse> response)
            throws SearchFlowException {
        List<ParsedPath> pathList =  context.getContext().getPathList();
        //Remove non-whole brand paths when a whole landmark exists, penalize admin brand paths from maxent
        for(int i = pathList.size() - 1; i >= 0; i--) {
            if (containsWholeLandmark &&
                    !pathList.get(i).getModule().equalsIgnoreCase("whole") &&
                    StringUtils.isNotEmpty(pathList.get(i).getToken(Tag.BRAND))) {
                // The list is walked from its end, so removing index i leaves the indexes still to
                // be visited unchanged.
                pathList.remove(i);
            } else if (pathList.get(i).getModule().contains("admin")
                    && pathList.get(i).getModule().contains("maxent")
                    && StringUtils.isNotEmpty(pathList.get(i).getToken(Tag.BRAND))) {
                // A brand path whose module contains both "admin" and "maxent" gains 1, for
                // example 1.4 to 2.4. This happens only when the first branch did not remove it.
                pathList.get(i).setScore(pathList.get(i).getScore() + PENALTY_POI_WITH_OR_WO_ADMIN);
            }
        }

        log(context.getContext(), pathList);
    }

    private void log(ParserContext parserContext, List<ParsedPath> pathList) {
        if (pathList == null || pathList.isEmpty()) {
            return;
        }

        STimer.put(ParserContext.LogKey.RemoveAdminBrandIfWholeQuery.name(), pathList.toString());
        parserContext.getLogMap().put(ParserContext.LogKey.RemoveAdminBrandIfWholeQuery, pathList.toString());
    }

    @Override
    protected boolean isSkipped(RequestWrapper<ParserRequest> request,
                                ContextWrapper<ParserContext> context,
                                ResponseWrapper<ParserResponse> response)
    {
        List<ParsedPath> pathList =  context.getContext().getPathList();

        // Because && stops early, the flag is not recomputed when isChineseOnebox is false; the
        // command is skipped in that case anyway.
        return !(isChineseOnebox() && containsGoodWholePlace(pathList));
    }

    private boolean containsGoodWholePlace(List<ParsedPath> pathList) {
        boolean result = false;
        containsWholeLandmark = false;
        for(ParsedPath path : pathList) {
            if(path.getModule().equalsIgnoreCase("whole")) {
                // A single whole path at or above 0.02 makes the result true. The loop still
                // visits every path, so any qualifying whole path with a LANDMARK or TOP_BRAND
                // token sets the flag.
                if (path.getKnowledgePoiScore() >= KNOWLEDGE_BAD_SCORE) {
                    result =  true;

                    for(ParsedToken token : path.getParsedTokenList()) {
                        if(token.getSubTagType() == TokenType.LANDMARK ||
                                token.getSubTagType() == TokenType.TOP_BRAND) {
                            containsWholeLandmark = true;
                        }
                    }
                }
            }
        }

        return result;
    }
}
