/*
 * Filters the context's path list by state patterns, except in the KR region, where isSkipped
 * reports true. In the EU a path made of a single STATE token is dropped outright. Other paths are
 * dropped when they hold a brand and a state but no other exact admin level; in CN the brand must
 * also be a category.
 */
package com.fenvovel.onebox.parser.commands.ranker;

import com.fenvovel.address.common.datatype.Region;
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
import com.fenvovel.search.commons.parser.TokenType;

import java.util.List;

/**
 * Removes brand-state paths without another exact admin, and in EU single-state paths.
 */
public class RemoveInStatePattern extends RankerSubCommand {

    @Override
    protected boolean isSkipped(RequestWrapper<ParserRequest> requestWrapper, ContextWrapper<ParserContext> contextWrapper, ResponseWrapper<ParserResponse> responseWrapper) {
        return Region.is(Region.KR);
    }

    @Override
    protected void doExecute(RequestWrapper<ParserRequest> requestWrapper, ContextWrapper<ParserContext> contextWrapper, ResponseWrapper<ParserResponse> responseWrapper) throws SearchFlowException {
        removeInStatePattern(contextWrapper.getContext().getPathList());
    }

    private void removeInStatePattern(List<ParsedPath> pathlist) {
        // Backward index loop so removals do not shift paths not yet checked.
        for (int i = pathlist.size() - 1; i >= 0; i--) {
            if (Region.getCurrentRegion() == Region.EU && pathlist.get(i).getParsedTokenList().size() == 1
                && Tag.STATE.equals(pathlist.get(i).getParsedTokenList().get(0).getTag())) {
                pathlist.remove(i);
            } else {
                // Flags are reset for each path; brandIsCate reflects only the last BRAND token
                // seen, since each BRAND token overwrites it.
                boolean containBrand = false;
                boolean containState = false;
                boolean containsExactAdmin = false;
                boolean brandIsCate = false;
                for (ParsedToken parsedToken : pathlist.get(i).getParsedTokenList()) {
                    Tag tag = parsedToken.getTag();
                    if (tag == Tag.STATE) {
                        // The outer branch has already claimed the STATE tag, so a "df" state sets
                        // no flag at all and never counts as exact admin either.
                        if (parsedToken.getNormalizedToken() != null && parsedToken.getNormalizedToken().equalsIgnoreCase("df")) {
                            //a state normalized as "df" does not count as a state
                        } else {
                            containState = true;
                        }
                    } else if (OneboxTagHelper.isExactAdminTag(tag) && tag != Tag.STATE && tag != Tag.COUNTRY) {
                        containsExactAdmin = true;
                        continue;
                    } else if (Tag.BRAND.equals(tag)) {
                        containBrand = true;
                        brandIsCate = parsedToken.getSubTagType() == TokenType.CATEGORY;
                    }

                }
                // Example: outside CN, a path of BRAND then STATE is removed, while BRAND, STATE
                // plus a token whose tag OneboxTagHelper calls exact admin is kept.
                if (containBrand && containState && !containsExactAdmin) {
                    //in CN only remove when the brand is a category
                    if (Region.getCurrentRegion() == Region.CN) {
                        // If the last BRAND token is not of CATEGORY subtype, the CN path stays
                        // even though the pattern matched.
                        if (brandIsCate) {
                            pathlist.remove(i);
                        }
                    } else {
                        pathlist.remove(i);
                    }
                }
            }
        }
    }
}
