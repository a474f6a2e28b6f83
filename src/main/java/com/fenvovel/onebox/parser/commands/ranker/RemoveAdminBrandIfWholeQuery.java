/*
 * Acts on paths only when some path from the "whole" module has a knowledge POI score of at least
 * 0.02. isSkipped checks this and, as a side effect, sets containsWholeLandmark when such a path
 * has a LANDMARK or TOP_BRAND token, so it must run before doExecute on the same paths. With a
 * landmark, every non-"whole" path that has a BRAND token is removed. Otherwise, each path whose
 * module contains both "admin" and "maxent" and that has a BRAND token gets 1 added to its score.
 */
package com.fenvovel.onebox.parser.commands.ranker;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.onebox.config.OneboxConfig;
import com.fenvovel.onebox.parser.ParserContext;
import com.fenvovel.onebox.parser.ParserRequest;
import com.fenvovel.onebox.parser.ParserResponse;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;
import com.fenvovel.onebox.parser.datatypes.ParsedToken;
import com.fenvovel.search.commons.parser.TokenType;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class RemoveAdminBrandIfWholeQuery extends RankerSubCommand {
    private static final double KNOWLEDGE_BAD_SCORE = 0.02;

    /**
     * This flag carries the result of the latest isSkipped call into doExecute and is reset to
     * false at the start of each check.
     */
    private boolean containsWholeLandmark = false;

    @Override
    protected void doExecute(RequestWrapper<ParserRequest> request,
                             ContextWrapper<ParserContext> context,
                             ResponseWrapper<ParserResponse> response) throws SearchFlowException {

        List<ParsedPath> paths = context.getContext().getPathList();
        // Walking backwards keeps remove(i) from shifting the indices still to be visited.
        for (int i = paths.size() - 1; i >= 0; --i) {
            // When the flag is set, any admin/maxent path with a brand is removed by this branch,
            // so the +1 below happens only when the flag is false.
            if (containsWholeLandmark && !paths.get(i).getModule().equalsIgnoreCase("whole")
                    && StringUtils.isNotEmpty(paths.get(i).getToken(Tag.BRAND))) {
                paths.remove(i);
            } else if (paths.get(i).getModule().contains("admin")
                    && paths.get(i).getModule().contains("maxent")
                    && StringUtils.isNotEmpty(paths.get(i).getToken(Tag.BRAND))) {
                paths.get(i).setScore(paths.get(i).getScore() + 1D);
                paths.get(i).getScoreLog()
                        .add(this.getClass().getSimpleName(), 1D);
            }
        }
    }

    private void log(ParserContext context, List<ParsedPath> paths) {
        if (paths == null || paths.isEmpty()) {
            return;
        }

        context.getLogMap().put(getClass().getName(), paths.toString());
    }

    @Override
    protected boolean isSkipped(RequestWrapper<ParserRequest> request,
                             ContextWrapper<ParserContext> context,
                             ResponseWrapper<ParserResponse> response) {

        List<ParsedPath> paths = context.getContext().getPathList();
        return !OneboxConfig.needUncertainAdminHandling() || !containsGoodWholePlace(paths);
    }

    private boolean containsGoodWholePlace(List<ParsedPath> paths) {
        containsWholeLandmark = false;
        boolean containsWholePlace = false;
        for (ParsedPath path : paths) {
            if (StringUtils.equalsIgnoreCase(path.getModule(), "whole") && path.getKnowledgeContext().getKnowledgePoiScore() >= KNOWLEDGE_BAD_SCORE) {
                containsWholePlace = true;
                for (ParsedToken token : path.getParsedTokenList()) {
                    if (token.getSubTagType() == TokenType.LANDMARK || token.getSubTagType() == TokenType.TOP_BRAND) {
                        containsWholeLandmark = true;
                    }
                }
            }
        }
        return containsWholePlace;
    }
}
