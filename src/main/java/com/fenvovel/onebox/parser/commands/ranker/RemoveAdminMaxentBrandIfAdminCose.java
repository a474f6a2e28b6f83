/*
 * Drops "admin_maxent" paths that carry a brand when another path already gives a confident
 * branded "admin_cose" reading. isSkipped reports true unless three things hold: one of two admin
 * config switches is on, some path passes containsGoodAdminCose, and some path passes
 * isAdminMaxentBrand. doExecute deletes every path that isAdminMaxentBrand accepts, editing the
 * context's path list in place.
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

/**
 * remove admin_maxent if has brand and admin_cose
 */
public class RemoveAdminMaxentBrandIfAdminCose extends RankerSubCommand {
    @Override
    protected void doExecute(RequestWrapper<ParserRequest> requestWrapper, ContextWrapper<ParserContext> contextWrapper, ResponseWrapper<ParserResponse> responseWrapper) throws SearchFlowException {

        List<ParsedPath> pathList = contextWrapper.getContext().getPathList();
        // Walks backwards so that removing index i never shifts paths still to be visited; a
        // forward loop with remove would skip the element after each removal.
        for (int index = pathList.size() - 1; index >= 0; index--) {
            if (isAdminMaxentBrand(pathList.get(index))) {
                pathList.remove(index);
            }
        }
    }

    @Override
    protected boolean isSkipped(RequestWrapper<ParserRequest> requestWrapper, ContextWrapper<ParserContext> contextWrapper, ResponseWrapper<ParserResponse> responseWrapper) {
        List<ParsedPath> pathList = contextWrapper.getContext().getPathList();
        // The flag check comes first, so the path scans run only when a switch is on; the
        // admin_maxent scan runs only after a good admin_cose is found.
        return (!OneboxConfig.needUncertainAdminHandling() && !OneboxConfig.enableAdminWeakCheck()) 
               || !containsGoodAdminCose(pathList)
               || !containsAdminMaxentBrand(pathList);
    }

    private boolean containsGoodAdminCose(List<ParsedPath> pathList) {
        for (ParsedPath path : pathList) {
            // Suffix match, ignoring case, so any module name ending in "admin_cose" qualifies; a
            // null module gives false.
            if (StringUtils.endsWithIgnoreCase(path.getModule(), "admin_cose")) {
                // A lower admin score passes here: any score up to and including the constant
                // counts.
                boolean hasMediumConfidence = path.getAdminScore() <= OneboxRankerConstant.SCORE_LESS_MEDIUM_CONFIDENCE_ADMIN;
                boolean hasBrand = false;
                // hasBrand is set by any BRAND token whose subtype is not POI_NAME; a later token
                // never clears it.
                for(ParsedToken pt : path.getParsedTokenList())
                {
                    // a brand that is a POI name does not count
                    if((pt.getTag() == Tag.BRAND) && pt.getSubTagType() == TokenType.POI_NAME )
                        ;
                    else if(pt.getTag() == Tag.BRAND)
                    {
                        hasBrand = true ;
                    }
                }
                // Both conditions must hold on the same path; the first such path ends the scan.
                if (hasMediumConfidence && hasBrand) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean containsAdminMaxentBrand(List<ParsedPath> pathList) {
        for (ParsedPath path : pathList) {
            if (isAdminMaxentBrand(path)) {
                return true;
            }
        }

        return false;
    }

    private boolean isAdminMaxentBrand(ParsedPath path) {
        // Unlike the suffix test above, the module must equal "admin_maxent" exactly, ignoring
        // case, and the BRAND token text must be non-empty.
        return StringUtils.equalsIgnoreCase(path.getModule(), "admin_maxent") && StringUtils.isNotEmpty(path.getToken(Tag.BRAND));
    }

}
