/*
 * Removes paths that pair a brand with a state but have no finer admin area, walking the context
 * list backwards and editing it in place before logging. In the EU region, a path made of a single
 * STATE token is removed outright. Other paths are scanned for STATE, other exact admin tags and
 * BRAND. A brand-plus-state path without exact admin is removed, except in CN, where the brand
 * must also be a category.
 */
package com.fenvovel.onebox.parser.commands.ranker;

import com.fenvovel.address.common.datatype.Region;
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
import com.fenvovel.onebox.parser.utils.OneboxTagHelper;
import com.fenvovel.query.knowledge.parser.TokenType;

import java.util.List;

public class RemoveInStatePattern extends RankerSubCommand
{
    @Override
    protected void doExecute(RequestWrapper<ParserRequest> request,
                             ContextWrapper<ParserContext> context,
                             ResponseWrapper<ParserResponse> response)
                    throws SearchFlowException
    {
        List<ParsedPath> paths = context.getContext().getPathList();

        removeInStatePattern(paths);

        log(context.getContext(), paths);
    }

    private void log(ParserContext context, List<ParsedPath> paths)
    {
        if(paths == null || paths.isEmpty()){
            return;
        }
        STimer.put(ParserContext.LogKey.RemoveInStatePattern.name(), paths.toString());
        context.getLogMap().put(ParserContext.LogKey.RemoveInStatePattern, paths.toString());
    }

    private void removeInStatePattern(List<ParsedPath> paths)
    {
        // Runs backwards so that remove(i) keeps the indices still to visit valid; the two
        // branches are exclusive, so each path is removed at most once.
        for (int i = paths.size() - 1; i >= 0; i--)
        {
            // In EU only paths of exactly one STATE token are caught here; longer EU paths still
            // go through the brand test below.
            if (Region.getCurrentRegion() == Region.EU && paths.get(i).getParsedTokenList().size() == 1 && Tag.STATE.equals(paths.get(i).getParsedTokenList().get(0).getTag()))
            {
                paths.remove(i);
            }
            else
            {
                boolean containsBrand = false;
                boolean containsState = false;
                boolean containsExactAdmin = false;
                boolean brandIsCategory = false;
                for (ParsedToken token : paths.get(i).getParsedTokenList())
                {
                    Tag tag = token.getTag();
                    if (tag == Tag.STATE)
                    {
                        // a state normalized to "df" is not counted as a state
                        if (token.getNormalizedToken() != null && token.getNormalizedToken().equalsIgnoreCase("df"))
                        {
                            continue;
                        }
                        containsState = true;
                    }
                    else if (OneboxTagHelper.isExactAdminTag(tag) && tag !=Tag.STATE && tag != Tag.COUNTRY)
                    {
                        containsExactAdmin = true;
                    }
                    else if (Tag.BRAND.equals(tag))
                    {
                        containsBrand = true;
                        // Overwritten on each BRAND token, so when a path has several brands the
                        // last one's sub-type decides the CN case.
                        brandIsCategory = token.getSubTagType() == TokenType.CATEGORY;
                    }
                }

                /* brand/poi + state and no exact admin, e.g. "delta wisconsin" */
                if (containsBrand && containsState && !containsExactAdmin)
                {
                    /* for CN, the path is removed only when the brand is a category */
                    if (Region.getCurrentRegion() == Region.CN)
                    {
                        if (brandIsCategory)
                        {
                            paths.remove(i);
                        }
                    }
                    else
                    {
                        paths.remove(i);
                    }
                }

            }
        }
    }
}
