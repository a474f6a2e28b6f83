/*
 * Adjusts Chinese onebox paths when there is both an admin path with a brand and an admin score
 * below MEDIUM_CONFIDENCE_ADMIN, and a maxent path with a brand. isSkipped checks those
 * conditions, and doExecute then changes paths in place. A maxent path with a brand gains two
 * points unless the brand ends with the university suffix. An admin_cose path that pairs a city or
 * locality with a category or top-brand brand is flagged. No path is removed, and the list is
 * logged afterwards.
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
import com.fenvovel.search.commons.parser.TokenType;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class RemoveMaxentBrandIfCityBrand extends RankerSubCommand
{
    /**
     * Maxent brands ending with this suffix get no score boost.
     */
    private static final String CATEGORY_UNIVERSITY = "大学";
    @Override
    protected void doExecute(RequestWrapper<ParserRequest> request,
                             ContextWrapper<ParserContext> context,
                             ResponseWrapper<ParserResponse> response)
                    throws SearchFlowException
    {
        List<ParsedPath> paths = context.getContext().getPathList();

        // The branches are exclusive, so each path gets at most one change; a maxent path whose
        // brand ends with the suffix gets neither.
        for (int index = paths.size() - 1; index >= 0; index--)
        {
            ParsedPath path = paths.get(index);
            if (path.getModule().equalsIgnoreCase("maxent") && StringUtils
                    .isNotEmpty(path.getToken(Tag.BRAND)) && !path.getToken(Tag.BRAND).endsWith(CATEGORY_UNIVERSITY))
            {
                // For example, a score of 3.5 becomes 5.5.
                path.setScore(path.getScore() + 2.0);
            }
            else if (path.getModule().equalsIgnoreCase("admin_cose") && isAdminCategory(path))
            {
                path.setAdminCategoryWithWholeBrand(true);
            }

        }

        log(context.getContext(), paths);
    }

    private void log(ParserContext context, List<ParsedPath> paths)
    {
        if(paths == null || paths.isEmpty()){
            return;
        }
        STimer.put(ParserContext.LogKey.RemoveMaxentBrandIfCityBrand.name(), paths.toString());
        context.getLogMap().put(ParserContext.LogKey.RemoveMaxentBrandIfCityBrand, paths.toString());
    }

    @Override
    protected boolean isSkipped(RequestWrapper<ParserRequest> request,
                                ContextWrapper<ParserContext> context,
                                ResponseWrapper<ParserResponse> response)
    {
        List<ParsedPath> paths = context.getContext().getPathList();
        // Runs only when all three hold; a false result from any one of them skips the command.
        return !(isChineseOnebox() && containsGoodAdminBrand(paths) && containsMaxentBrand(paths));
    }

    private boolean containsGoodAdminBrand(List<ParsedPath> paths)
    {
        for (ParsedPath path : paths)
        {
            // contains matches any module name holding "admin", such as admin_cose and
            // admin_maxent, while the maxent checks use an exact name compared ignoring case.
            if (path.getModule().contains("admin"))
            {
                // The admin score must be strictly below MEDIUM_CONFIDENCE_ADMIN; an equal score
                // does not count.
                if (StringUtils.isNotEmpty(path.getToken(Tag.BRAND)) && path.getAdminScore() < MEDIUM_CONFIDENCE_ADMIN)
                {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean containsMaxentBrand(List<ParsedPath> paths)
    {
        for (ParsedPath path : paths)
        {
            if (path.getModule().equalsIgnoreCase("maxent") && StringUtils.isNotEmpty(path.getToken(Tag.BRAND)))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Tag order is ignored: CITY or LOCALITY anywhere, plus any BRAND token whose sub-type is
     * CATEGORY or TOP_BRAND.
     */
    private boolean isAdminCategory(ParsedPath path) {

        boolean hasCity = false;
        boolean hasCategoryBrand = false;
        for (ParsedToken token : path.getParsedTokenList()) {
            if (token.getTag() == Tag.CITY || token.getTag() == Tag.LOCALITY) {
                hasCity = true;
            } else if (token.getTag() == Tag.BRAND && (token.getSubTagType() == TokenType.CATEGORY || token.getSubTagType() == TokenType.TOP_BRAND)) {
                hasCategoryBrand = true;
            }
        }

        return hasCity && hasCategoryBrand;
    }
}
