/*
 * Removes admin_maxent paths that carry a brand, only in the Chinese onebox and only when some
 * admin_cose path has an admin score no higher than MEDIUM_CONFIDENCE_ADMIN and a brand that is
 * not a POI name. isSkipped checks those conditions; when the command runs, doExecute deletes
 * every matching path from the context list in place and then logs the rest. isAdminMaxentBrand is
 * the one test shared by the skip check and the removal loop.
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

public class RemoveAdminMaxentBrandIfAdminCose extends RankerSubCommand
{
    @Override
    protected void doExecute(RequestWrapper<ParserRequest> request,
                             ContextWrapper<ParserContext> context,
                             ResponseWrapper<ParserResponse> response)
                    throws SearchFlowException
    {
        List<ParsedPath> paths = context.getContext().getPathList();
        // Runs backwards so that remove(index) does not shift the paths still to be checked.
        for (int index = paths.size() - 1; index >= 0; index--)
        {
            if (isAdminMaxentBrand(paths.get(index)))
            {
                paths.remove(index);
            }
        }

        log(context.getContext(), paths);
    }

    private void log(ParserContext context, List<ParsedPath> paths)
    {
        if(paths == null || paths.isEmpty()){
            return;
        }
        STimer.put(ParserContext.LogKey.RemoveAdminMaxentBrandIfAdminCose.name(), paths.toString());
        context.getLogMap().put(ParserContext.LogKey.RemoveAdminMaxentBrandIfAdminCose, paths.toString());
    }

    @Override
    protected boolean isSkipped(RequestWrapper<ParserRequest> request,
                                ContextWrapper<ParserContext> context,
                                ResponseWrapper<ParserResponse> response)
    {
        List<ParsedPath> paths = context.getContext().getPathList();
        // Skipped unless all three hold; containsAdminMaxentBrand also ensures that doExecute
        // removes at least one path whenever it runs.
        return !(isChineseOnebox() && containsGoodAdminCose(paths) && containsAdminMaxentBrand(paths));
    }

    private boolean containsGoodAdminCose(List<ParsedPath> paths)
    {
        for (ParsedPath path : paths)
        {
            if (path.getModule().equalsIgnoreCase("admin_cose"))
            {
                // A score equal to MEDIUM_CONFIDENCE_ADMIN still counts as good here.
                boolean hasGoodAdmin = path.getAdminScore() <= MEDIUM_CONFIDENCE_ADMIN;
                boolean hasBrand = false;
                for (ParsedToken token : path.getParsedTokenList())
                {
                    // Any BRAND token counts unless its sub-type is POI_NAME.
                    if (token.getTag() == Tag.BRAND && token.getSubTagType() != TokenType.POI_NAME)
                    {
                        hasBrand = true;
                    }
                }
                if (hasGoodAdmin && hasBrand)
                {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean containsAdminMaxentBrand(List<ParsedPath> paths)
    {
        for (ParsedPath path : paths)
        {
            if (isAdminMaxentBrand(path))
            {
                return true;
            }
        }
        return false;
    }

    private boolean isAdminMaxentBrand(ParsedPath path)
    {
        // The module name is compared ignoring case, and the brand token must be non-empty.
        return path.getModule().equalsIgnoreCase("admin_maxent") && StringUtils
                        .isNotEmpty(path.getToken(Tag.BRAND));
    }
}
