/*
 * Drops, in place, every path in the context's path list that has a token whose own tag is
 * UNKNOWN, leaving only fully tagged paths.
 */
package com.fenvovel.onebox.parser.commands;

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

import java.util.List;

/**
 * remove every path that still contains an unknown token.
 */
public class RemoveUnFinishedPath extends AbstractParserCommand {
    /** {@inheritDoc} */
    @Override
    protected void doExecute(RequestWrapper<ParserRequest> requestWrapper,
                             ContextWrapper<ParserContext> contextWrapper,
                             ResponseWrapper<ParserResponse> responseWrapper)
            throws SearchFlowException {
        
        List<ParsedPath> pathList = contextWrapper.getContext().getPathList();
        
        // Walking from the end means remove(index) shifts only entries already checked. For [U1,
        // U2], index 1 and then index 0 are both removed, whereas a forward walk would skip U2
        // after removing U1.
        for (int index = pathList.size() - 1; index >= 0; index--) {
            ParsedPath path = pathList.get(index);
            if (isUnFinishedPath(path)) {
                pathList.remove(index);
            }
        }
    }
    
    private boolean isUnFinishedPath(ParsedPath path) {
        // Only each token's main tag is compared, so a path with no tokens counts as finished and
        // is kept.
        for (ParsedToken token : path.getParsedTokenList()) {
            if (Tag.UNKNOWN == token.getTag()) {
                return true;
            }
        }
        return false;
    }
}
