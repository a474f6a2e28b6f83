/*
 * Adds PENALTY_FOR_UNKNOWN (5) to the score of every path holding at least one UNKNOWN-tagged
 * token. It then records the string form of the whole path list in both the STimer trace and the
 * context log map, under the PenalizeUnknown key.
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

import java.util.List;

public class PenalizeUnknown extends RankerSubCommand
{

    @Override
    protected void doExecute(RequestWrapper<ParserRequest> request, ContextWrapper<ParserContext> context,
                             ResponseWrapper<ParserResponse> response) throws SearchFlowException
    {
        List<ParsedPath> pathList = context.getContext().getPathList();
        for (ParsedPath path : pathList)
        {
            // The penalty is added once per path, not per unknown token; a score of 1.2 becomes
            // 6.2.
            if (containsUnknown(path))
            {
                path.setScore(path.getScore() + PENALTY_FOR_UNKNOWN);
            }
        }

        // Logging follows the update so the recorded scores include the penalty.
        log(context.getContext(), pathList);
    }

    private void log(ParserContext parserContext, List<ParsedPath> pathList)
    {
        // A null or empty list records nothing in either log.
        if (pathList == null || pathList.isEmpty())
        {
            return;
        }

        STimer.put(ParserContext.LogKey.PenalizeUnknown.name(), pathList.toString());
        parserContext.getLogMap().put(ParserContext.LogKey.PenalizeUnknown, pathList.toString());
    }

    private boolean containsUnknown(ParsedPath path)
    {
        for (ParsedToken parsedToken : path.getParsedTokenList())
        {
            if (parsedToken.getTag() == Tag.UNKNOWN)
            {
                return true;
            }
        }
        return false;
    }

}
