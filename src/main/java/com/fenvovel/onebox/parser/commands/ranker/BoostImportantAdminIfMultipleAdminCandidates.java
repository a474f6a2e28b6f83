/*
 * Rescales pairs of parsed paths whose tags differ at exactly one position. At that position the
 * earlier path must hold an exact admin tag, and the later path must hold CITY, or COUNTY when its
 * knowledge countries include a county-first country. doExecute walks every pair with the later
 * path as path1. betterAdminAndOneTagDiff checks that the lengths match and finds the single
 * differing position, and betterThan picks the winning tag through isCountyFirst. The winner's
 * score is multiplied by 0.8 and the other path's by 1.2, and the resulting list is then written
 * to STimer and to the context log map.
 */
package com.fenvovel.onebox.parser.commands.ranker;

import com.fenvovel.address.common.datatype.ACCountry;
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

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class BoostImportantAdminIfMultipleAdminCandidates extends RankerSubCommand {

    /**
     * The winning tag is COUNTY instead of CITY when any one of these countries appears in path1's
     * knowledge country list.
     */
    private static final ACCountry[] COUNTY_FIRST_COUNTRIES = new ACCountry[]{ACCountry.NORWAY,
            ACCountry.NETHERLANDS, ACCountry.SWEDEN, ACCountry.BELARUS, ACCountry.TURKEY, ACCountry.DENMARK, 
            ACCountry.ISRAEL};
    
    /**
     * Multiplier for the later path when it wins a comparison; for example, a score of 0.5 becomes
     * 0.4.
     */
    private static final double BOOST_FOR_ADMIN = 0.8;

    /**
     * Multiplier for the earlier path that loses a comparison; for example, a score of 0.5 becomes
     * 0.6.
     */
    private static final double PENALTY_FOR_ADMIN = 1.2;

    @Override
    protected void doExecute(RequestWrapper<ParserRequest> requestWrapper,
            ContextWrapper<ParserContext> contextWrapper, ResponseWrapper<ParserResponse> responseWrapper)
            throws SearchFlowException {

        List<ParsedPath> pathList = contextWrapper.getContext().getPathList();

        // With fewer than two paths there is no pair to compare, so nothing is changed or logged.
        if(CollectionUtils.isEmpty(pathList) || pathList.size() == 1) {
            return;
        }

        // One flag per path, set the first time its score is changed by either the boost or the
        // penalty, so each score is multiplied at most once. A path already penalized as path2 is
        // not boosted later, even if it wins as path1.
        boolean[] enableCompare = new boolean[pathList.size()];

        // Only pairs with j < i are visited, so path1 is always the later path in the list and
        // only the later path of a pair can be boosted.
        for(int i = 1; i < pathList.size(); i++) {

            ParsedPath path1 = pathList.get(i);

            for(int j = 0; j < i; j++) {

                ParsedPath path2 = pathList.get(j);

                if(betterAdminAndOneTagDiff(path1, path2)) {
                    if(!enableCompare[i]) {
                        enableCompare[i] = true;
                        path1.setScore(path1.getScore() * BOOST_FOR_ADMIN);
                    }
                    if(!enableCompare[j]) {
                        enableCompare[j] = true;
                        path2.setScore(path2.getScore() * PENALTY_FOR_ADMIN);
                    }
                }
            }
        }

        // Logging happens whether or not any score changed.
        log(contextWrapper.getContext(), pathList);
    }

    private void log (ParserContext context, List<ParsedPath> pathList) {
        if(pathList == null || pathList.isEmpty()) {
            return;
        }

        // The same string is stored under the key's name in STimer and under the enum key in the
        // context's log map.
        STimer.put(ParserContext.LogKey.BoostImportantAdminIfMultipleAdminCandidates.name(), pathList.toString());
        context.getLogMap().put(ParserContext.LogKey.BoostImportantAdminIfMultipleAdminCandidates, pathList.toString());
    }

    /**
     * Filter out the paths with only 1 admin diff
     *
     * @return true suggests path1 has better tag than path2
     */
    private boolean betterAdminAndOneTagDiff(ParsedPath path1, ParsedPath path2) {
        // A missing path or token list never counts as a match.
        if(path1 == null || path1.getParsedTokenList() == null || path2 == null || path2.getParsedTokenList() == null) {
            return false;
        }

        // Paths of different lengths are never compared, because the tags are matched position by
        // position.
        if(path1.getParsedTokenList().size() != path2.getParsedTokenList().size()) {
            return false;
        }

        //Filter out the path compare with the other one which has 1 and only 1 key different token
        int diffTagIndex = -1;

        List<ParsedToken> tokenList1 = path1.getParsedTokenList();
        List<ParsedToken> tokenList2 = path2.getParsedTokenList();
        for(int i = 0; i < tokenList1.size(); i++) {
            ParsedToken token1 = tokenList1.get(i);
            ParsedToken token2 = tokenList2.get(i);
            // A second differing position rejects the pair at once; for example, tags [STREET,
            // CITY] against [STREET, STATE] leave diffTagIndex at 1.
            if(token1.getTag() != token2.getTag()) {
                if(diffTagIndex >= 0) {
                    return false;
                } else {
                    diffTagIndex = i;
                }
            }
        }

        // Paths with identical tags at every position are not rescaled.
        if(diffTagIndex < 0) {
            return false;
        }

        // Only path1's knowledge countries decide between COUNTY and CITY.
        return betterThan(tokenList1, tokenList2, diffTagIndex, path1.getCountryFromKnowledge());
    }

    private boolean betterThan(List<ParsedToken> tokenList1, List<ParsedToken> tokenList2, int diffTagIndex, List<ACCountry> countryList) {
        ParsedToken token1 = tokenList1.get(diffTagIndex);
        ParsedToken token2 = tokenList2.get(diffTagIndex);

        // The losing path must hold an exact admin tag, as OneboxTagHelper defines it, at the
        // differing position.
        if(!OneboxTagHelper.isExactAdminTag(token2.getTag())) {
            return false;
        }

        // In county-first countries only COUNTY wins; everywhere else only CITY wins, and any
        // other tag on path1 returns false.
        if(isCountyFirst(countryList)) {
            if(token1.getTag() == Tag.COUNTY) {
                return true;
            }
        } else {
            if(token1.getTag() == Tag.CITY) {
                return true;
            }
        }

        return false;
    }

    private boolean isCountyFirst(List<ACCountry> countryList) {
        // With no known countries, CITY is the winning tag.
        if(countryList == null || countryList.isEmpty()) {
            return false;
        }
        for(ACCountry country : COUNTY_FIRST_COUNTRIES) {
            if(countryList.contains(country)) {
                return true;
            }
        }

        return false;
    }
}
