/*
 * Rescales paths made only of exact admin tokens, and single-token ZIP paths, then narrows the
 * path list. boostAllAdmins multiplies scores by fixed factors and collects single-token admin and
 * ZIP paths. When any were collected, it replaces the list's contents with them, adding single
 * STREET or BRAND paths when a single admin path was found. Multi-token admin paths are rescaled
 * but are dropped whenever the list is replaced.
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
import com.fenvovel.onebox.parser.datatypes.ParsedToken;
import com.fenvovel.onebox.parser.utils.OneboxTagHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Rescore paths made only of admin tokens, and of a single zip token.
 */
public class BoostAllAdmins extends RankerSubCommand {

    /**
     * Apply the all-admin scoring to the path list.
     *
     * @param requestWrapper  request wrapper object.
     * @param contextWrapper  context wrapper object.
     * @param responseWrapper response wrapper object.
     */
    @Override
    protected void doExecute(
            RequestWrapper<ParserRequest> requestWrapper,
            ContextWrapper<ParserContext> contextWrapper,
            ResponseWrapper<ParserResponse> responseWrapper
    ) throws SearchFlowException {
        List<ParsedPath> pathList = contextWrapper.getContext().getPathList();

        boostAllAdmins(pathList);
    }

    /**
     * Put the path list into the context's log map.
     */
    private void log(ParserContext context, List<ParsedPath> pathList) {
        if (pathList == null || pathList.isEmpty()) {
            return;
        }
        context.getLogMap().put(getClass().getName(), pathList.toString());
    }

    /**
     * Rescore all admin and zip paths and keep only those when any exists.
     */
    private void boostAllAdmins(List<ParsedPath> pathList) {
        List<ParsedPath> retainedPathList = new ArrayList<ParsedPath>();
        boolean needKeepOtherPathTypes = false;
        for (ParsedPath path : pathList) {
            // Size checks come first, so an empty token list, which allAdmins would accept,
            // matches no branch.
            if (path.getParsedTokenList().size() >= 2 && allAdmins(path)) {
                path.setScore(path.getScore() * 0.1 * 0.1);
                path.getScoreLog().multiply(getClass().getSimpleName(), 0.1 * 0.1);
            } else if (path.getParsedTokenList().size() == 1 && allAdmins(path)) {
                // Single admin paths are always retained, but only those with an admin score under
                // 2.3 are scaled by 0.13.
                if(path.getAdminScore() < 2.3) {
                    path.setScore(path.getScore() * 0.13);
                    path.getScoreLog().multiply(getClass().getSimpleName(), 0.13);
                }
                retainedPathList.add(path);
                needKeepOtherPathTypes = true;
            } else if (path.getParsedTokenList().size() == 1 && Tag.ZIP.equals(path.getParsedTokenList().get(0).getTag())) {
                path.setScore(path.getScore() * 0.1);
                path.getScoreLog().multiply(getClass().getName(), 0.1);
                retainedPathList.add(path);
            }
        }

        // When nothing was retained the list is left as it is, including the rescaled multi-token
        // admin paths. Example: [CITY STATE score 5, CITY score 2 with admin score 1, STREET score
        // 3] becomes [CITY 0.26, STREET 3].
        if (!retainedPathList.isEmpty()) {
            if(needKeepOtherPathTypes) { // also keep single street or brand paths
                for (ParsedPath path : pathList) {
                    if (path.getParsedTokenList().size() == 1 && (Tag.STREET.equals(path.getParsedTokenList().get(0).getTag()) ||
                            Tag.BRAND.equals(path.getParsedTokenList().get(0).getTag()))) {
                        retainedPathList.add(path);
                    }
                }
            }
            // The list is changed in place, so the context's own path list is what gets narrowed.
            pathList.clear();
            pathList.addAll(retainedPathList);
        }
    }

    /**
     * True when every token carries an exact admin tag.
     */
    private boolean allAdmins(ParsedPath path) {
        for (ParsedToken parsedToken : path.getParsedTokenList()) {
            if (!OneboxTagHelper.isExactAdminTag(parsedToken.getTag())) {
                return false;
            }
        }
        return true;
    }


}
