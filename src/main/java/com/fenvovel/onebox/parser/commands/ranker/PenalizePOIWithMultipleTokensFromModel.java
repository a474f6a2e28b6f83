/*
 * Uses the score of the first path built only from brand-category tokens and exact admin tokens as
 * a bar for single-token brand paths. When such a path exists, each path is checked in turn. A
 * path whose lone token is a non-category brand of four or more words, or of two or more when its
 * module is "maxent", and whose score is below the bar, has its score set to the bar plus 0.1 and
 * logged. Scores change in place on the shared path list, and the step does nothing in region CN.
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

import org.apache.commons.lang.StringUtils;

public class PenalizePOIWithMultipleTokensFromModel  extends RankerSubCommand {

    @Override
    protected void doExecute(RequestWrapper<ParserRequest> request,
                             ContextWrapper<ParserContext> context, ResponseWrapper<ParserResponse> response) throws SearchFlowException {
    	
        List<ParsedPath> resultPaths = context.getContext().getPathList();
        // The value is -1 when no path qualifies, and then no path is touched.
        int idx = getCategoryAdminIdx(resultPaths);
        if (idx >= 0) {
            penalizePOIWithMultipleTokensFromModel(resultPaths, idx);
        }
    }

    private void log(ParserContext context, List<ParsedPath> paths) {
        if (paths == null || paths.isEmpty()) {
            return;
        }

        context.getLogMap().put(getClass().getName(), paths.toString());
    }

    
    private int getCategoryAdminIdx(List<ParsedPath> paths){
        for (int i = 0; i < paths.size(); i++) {
            ParsedPath path = paths.get(i);
            boolean isCategoryMatch = false;
            boolean isAdminMatch = false;
            boolean adminMatch = false;

            List<ParsedToken> tokens = path.getParsedTokenList();
            // Scanning stops at the first token that is neither a brand category nor an exact
            // admin tag, and such a path cannot qualify. A path with no tokens sets neither flag
            // and is passed over.
            for (ParsedToken token : tokens) {
                if (Tag.BRAND.equals(token.getTag()) && TokenType.CATEGORY.equals(token.getSubTagType())) {
                    isCategoryMatch = true;
                } else if (OneboxTagHelper.isExactAdminTag(token.getTag())) {
                    adminMatch = true;
                } else {
                    // a token that is neither category nor exact admin
                    isAdminMatch = true;
                    break;
                }
            }
            // Example: a brand-category "pizza" plus a token with an exact admin tag qualifies,
            // but a brand-category "pizza" alone fails for lack of an admin token.
            if (adminMatch == true && isCategoryMatch == true && isAdminMatch == false) {//query contains administrative and category, avoid boost poi find by single token from MAXENT
                return i;
            }
        }
        return -1;
    }
    
    private void penalizePOIWithMultipleTokensFromModel(List<ParsedPath> resultPaths, int idx) {
        
        if (Region.CN.equals(Region.getCurrentRegion())) return;

        if (idx < 0 || idx > resultPaths.size() - 1) {
            return;
        }

        ParsedPath categoryAdminPath = resultPaths.get(idx);
        double bestScore = categoryAdminPath.getScore();

        for (ParsedPath path : resultPaths) {
            if (isPOIWithMultipleTokensFromModel(path)) {
                // Only paths below the bar move, and they land just above it at bestScore + 0.1;
                // paths at or above it keep their score. The category-admin path has at least two
                // tokens, so it never matches here.
                if (path.getScore() < bestScore) {
                    path.setScore(bestScore + 0.1);
                    path.getScoreLog().assign(getClass().getSimpleName(), bestScore + 0.1);
                }
            }
        }
    }

    
    private boolean isPOIWithMultipleTokensFromModel(ParsedPath path) {

        List<ParsedToken> tokens = path.getParsedTokenList();

        if (tokens == null || tokens.isEmpty())
            return false;
        // Only single-token paths are candidates.
        if (tokens.size() != 1)
            return false;
        
        ParsedToken token = tokens.get(0);

        if (Tag.BRAND.equals(token.getTag()) && !TokenType.CATEGORY.equals(token.getSubTagType())){
            String[] splitTokens = StringUtils.split(token.getToken());
            // StringUtils.split splits on whitespace. Example: a brand token "blue bottle coffee"
            // gives 3 parts, so it matches only when the module is exactly "maxent"; "one two
            // three four" matches from any module.
            return (splitTokens != null && (splitTokens.length >= 4 || (splitTokens.length >= 2 && StringUtils.equals("maxent", path.getModule()))));
        } else {
            return false;
        }
    }

	
}
