/*
 * Multiplies by 10 the score of each path that has no exact admin tag and no exactly matched
 * token, whose model countries leave out the request's location country, and whose first token's
 * first word is the text of an exact admin token in some path. The admin texts are gathered once
 * from all paths before the loop, lowercased and trimmed. A single admin reading in one path can
 * therefore change the score of another path that reads the same words differently. The
 * multiplication is logged under the class's simple name.
 */
package com.fenvovel.onebox.parser.commands.ranker;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onboard.commons.request.LocationContext;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onebox.parser.ParserContext;
import com.fenvovel.onebox.parser.ParserRequest;
import com.fenvovel.onebox.parser.ParserResponse;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;
import com.fenvovel.onebox.parser.datatypes.ParsedToken;
import com.fenvovel.onebox.parser.utils.OneboxTagHelper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Add penalty to a path if
 * 1. path contains no exact 'admin' tag
 * 2. none of its tokens is an exact match
 * 3. loc context country is not among the countries from model
 * 4. the first word of its first token is tagged as exact admin in some path
 */
public class PenalizeFuzzyFromModelAndModelInNeighborCountry extends RankerSubCommand {

    @Override
    protected void doExecute(RequestWrapper<ParserRequest> request, ContextWrapper<ParserContext> context, ResponseWrapper<ParserResponse> response)
            throws SearchFlowException {
        List<ParsedPath> pathList = context.getContext().getPathList();
        if (CollectionUtils.isEmpty(pathList)) {
            return;
        }
        // A path that passes the first check has no exact admin tag, so its own tokens never feed
        // the set it is tested against.
        Set<String> admins = getAdmin(pathList);

        for (ParsedPath path : pathList) {
            // case 1,2
           if (!hasAdminTag(path) && isFuzzy(path.getParsedTokenList())) {
                // case 3 compare the loc context country with country from model
                if (fromOtherCountry(request.getRequest().getLocationContext(), path.getCountriesFromModel())) {
                    // case 4 first token is admin
                    if (firstTokenIsAdmin(admins, path)) {
                        path.setScore(path.getScore() * 10);
                        path.getScoreLog().multiply(getClass().getSimpleName(), 10);
                    }
                }
            }
        }
    }

    private boolean hasAdminTag(ParsedPath path) {
        // A null token list returns false here and lets the first check pass, but isFuzzy then
        // returns false for it, so such a path is never changed.
        if (path == null || path.getParsedTokenList() == null) {
            return false;
        }
        for (ParsedToken token : path.getParsedTokenList()) {
            if (OneboxTagHelper.isExactAdminTag(token.getTag())) {
                return true;
            }
        }
        return false;
    }

    private boolean firstTokenIsAdmin(Set<String> admins, ParsedPath path) {
        if (path == null || CollectionUtils.isEmpty(path.getParsedTokenList())) {
            return false;
        }
        // first token may hold multiple words, only the first word is checked
        String firstToken = path.getParsedTokenList().get(0).getToken();
        // The token is lowercased, trimmed and split on spaces, and only the first word is looked
        // up. For example, 'Springfield Gardens' checks 'springfield'. An admin entry containing a
        // space never equals one word.
        String[] tokens = StringUtils.split(StringUtils.lowerCase(firstToken).trim(), " ");
        return admins.contains(tokens[0]);
    }

    /**
     * True only when no model country equals the location country, so an empty model list counts
     * as another country. A null list or a missing location country gives false.
     */
    private boolean fromOtherCountry(LocationContext lc, List<ACCountry> countries) {
        if (lc == null || lc.getAcCountry() == null || countries == null) {
            return false;
        }
        for (ACCountry fromModel : countries) {
            if (fromModel == lc.getAcCountry()) {
                return false;
            }
        }
        return true;
    }

    /**
     * An empty or null list is not fuzzy; otherwise one exact-match token makes the whole path not
     * fuzzy.
     */
    private boolean isFuzzy(List<ParsedToken> tokenList) {
        if (CollectionUtils.isEmpty(tokenList)) {
            return false;
        }
        boolean isFuzzy = true;
        for (ParsedToken token : tokenList) {
            if (token.isExactMatch()) {
                isFuzzy = false;
                break;
            }
        }
        return isFuzzy;
    }

    private Set<String> getAdmin(List<ParsedPath> pathList) {
        if (CollectionUtils.isEmpty(pathList)) {
            return new HashSet<String>();
        }
        Set<String> admin = new HashSet<String>();
        for (ParsedPath path : pathList) {
            if (path.getParsedTokenList() == null) {
                continue;
            }
            for (ParsedToken token : path.getParsedTokenList()) {
                if (OneboxTagHelper.isExactAdminTag(token.getTag())) {
                    admin.add(StringUtils.lowerCase(token.getToken()).trim());
                }
            }
        }
        return admin;
    }

}
