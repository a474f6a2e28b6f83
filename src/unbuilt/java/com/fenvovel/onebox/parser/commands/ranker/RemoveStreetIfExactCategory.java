/*
 * When some path is a single-token exact category brand, removes all lone street paths and all
 * brand-with-street paths from the context's flat path list. A first scan looks for that trigger
 * path. If one is found, the list is rebuilt in its original order from the paths that are neither
 * a lone STREET token nor contain both a BRAND and a STREET token. The trigger path itself stays,
 * since it holds no street.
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
import com.fenvovel.search.commons.parser.TokenType;

import java.util.ArrayList;
import java.util.List;

/**
 * Removes street and brand-street paths if a single exact category path exists.
 */
public class RemoveStreetIfExactCategory extends RankerSubCommand {
    @Override
    protected void doExecute(RequestWrapper<ParserRequest> requestWrapper, ContextWrapper<ParserContext> contextWrapper, ResponseWrapper<ParserResponse> responseWrapper) throws SearchFlowException {
        removeStreetIfExactCategory(contextWrapper.getContext().getPathList());
    }

    private void removeStreetIfExactCategory(List<ParsedPath> pathlist) {
        boolean containExactCategoryAndEqualSign = false;
        for (ParsedPath path : pathlist) {
            List<ParsedToken> parsedTokenList = path.getParsedTokenList();
            // Paths with null or empty token lists can never trigger, and the scan stops at the
            // first path that does.
            if (parsedTokenList == null || parsedTokenList.isEmpty()) {
                continue;
            }
            ParsedToken singleBrand = parsedTokenList.get(0);
            // All four conditions must hold: exactly one token, tag BRAND, subtype CATEGORY and an
            // exact match.
            if (parsedTokenList.size() == 1 && Tag.BRAND.equals(singleBrand.getTag()) && TokenType.CATEGORY.equals(singleBrand.getSubTagType())
                    && singleBrand.isExactMatch()) {
                containExactCategoryAndEqualSign = true;
                break;
            }
        }
        if (!containExactCategoryAndEqualSign) {
            return;
        }
        // Kept paths are copied, then clear and addAll refill the same list object, so callers
        // holding it see the filtered result.
        List<ParsedPath> removedStreetPathList = new ArrayList<>();
        for (ParsedPath path : pathlist) {
            if (!isStreet(path) && !isBrandStreet(path)) {
                removedStreetPathList.add(path);
            }
        }
        pathlist.clear();
        pathlist.addAll(removedStreetPathList);
    }

    private boolean isStreet(ParsedPath parsedPath) {
        List<ParsedToken> parsedTokens = parsedPath.getParsedTokenList();
        if (parsedTokens.isEmpty()) {
            return false;
        }
        ParsedToken singleBrand = parsedTokens.get(0);
        // Only a path of exactly one STREET token counts; a street with any other token, such as
        // STREET plus DOOR, is kept unless it also has a brand.
        return parsedTokens.size() == 1 && Tag.STREET.equals(singleBrand.getTag());
    }

    /**
     * Any BRAND token and any STREET token, in any order, make a path removable here.
     */
    private boolean isBrandStreet(ParsedPath path) {
        List<ParsedToken> parsedTokens = path.getParsedTokenList();
        boolean containsBrand = false;
        boolean containsStreet = false;
        for (ParsedToken parsedToken : parsedTokens) {
            if (Tag.BRAND.equals(parsedToken.getTag())) {
                containsBrand = true;
            } else if (Tag.STREET.equals(parsedToken.getTag())) {
                containsStreet = true;
            }
        }
        return containsBrand && containsStreet;
    }
}
