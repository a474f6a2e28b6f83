/*
 * Compares every later path with every earlier one, looking for pairs with the same token count
 * whose tags differ at exactly one position. At that position, the token of the path judged worse
 * must carry an exact admin tag. Country rules from the path's knowledge decide the preferred tag:
 * COUNTY for one country group, LOCALITY for South Korea, and CITY otherwise, with a special case
 * for the Mexican state of México. The preferred path is multiplied by 0.8 and the other by 1.2,
 * each path at most once per run.
 */
package com.fenvovel.onebox.parser.commands.ranker;

import com.fenvovel.address.common.datatype.ACCountry;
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

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Boost the path contains important admin if there are multiple admin candidates with similar scores
 *
 *
 * Note:
 * - This feature is disabled in Asian regions (CN, TW, KR)
 * - The boosting will move up or move down path's order in the path-list
 *
 */
public class BoostImportantAdminIfMultipleAdminCandidates extends RankerSubCommand {

    /**
     * Paths whose knowledge countries include any of these prefer a COUNTY token over the other
     * path's admin at the differing position.
     */
    private static final ACCountry[] COUNTY_FIRST_COUNTRIES = new ACCountry[]{
            ACCountry.NORWAY, ACCountry.NETHERLANDS, ACCountry.SWEDEN,
            ACCountry.BELARUS, ACCountry.TURKEY, ACCountry.DENMARK,
            ACCountry.ISRAEL, ACCountry.THAILAND
    };

    /**
     * This list is checked only after the county-first list, so a path that lists countries from
     * both follows the county rule.
     */
    private static final ACCountry[] LOCALITY_FIRST_COUNTRIES = new ACCountry[]{
            ACCountry.SOUTH_KOREA
    };

    /**
     * For example, scores of 1.0 (earlier) and 1.1 (later) with the later path preferred become
     * 1.2 and 0.88. The lower value moves from the earlier path to the later one.
     */
    private static final double BOOST_FOR_ADMIN = 0.8;
    private static final double PENALTY_FOR_ADMIN = 1.2;

    private static final String MEX_STATE_NORMAL = "M\u00e9xico";

    @Override
    protected boolean isSkipped(RequestWrapper<ParserRequest> requestWrapper,
            ContextWrapper<ParserContext> contextWrapper, ResponseWrapper<ParserResponse> responseWrapper) {
        return Region.is(Region.CN) || Region.is(Region.TW) || Region.is(Region.KR);//Disable it in Asian countries
    }

    @Override
    protected void doExecute(RequestWrapper<ParserRequest> requestWrapper,
            ContextWrapper<ParserContext> contextWrapper, ResponseWrapper<ParserResponse> responseWrapper)
            throws SearchFlowException {
        List<ParsedPath> parsedPaths = contextWrapper.getContext().getPathList();
        // Fewer than two paths leave no pair to compare.
        if (CollectionUtils.isEmpty(parsedPaths) || parsedPaths.size() == 1) {
            return;
        }
        // Marks the indices already rescaled. After a path is marked, later matching pairs leave
        // it alone, so its first match decides its factor.
        boolean[] processedPaths = new boolean[parsedPaths.size()];
        for (int i = 1; i < parsedPaths.size(); i++) {
            ParsedPath subPath = parsedPaths.get(i);
            for (int j = 0; j < i; j++) {
                ParsedPath higherPath = parsedPaths.get(j);
                // The test that favours the later path runs first. When the country rules let both
                // sides win, the later path gets the boost and the earlier one the penalty.
                if (betterAdminAndOneTagDiff(subPath, higherPath)) {
                        if (!processedPaths[i]) {
                            processedPaths[i] = true;
                            subPath.setScore(subPath.getScore() * BOOST_FOR_ADMIN);
                            subPath.getScoreLog().multiply(this.getClass().getSimpleName(), BOOST_FOR_ADMIN);
                        }
                        if (!processedPaths[j]) {
                            processedPaths[j] = true;
                            higherPath.setScore(higherPath.getScore() * PENALTY_FOR_ADMIN);
                            higherPath.getScoreLog().multiply(this.getClass().getSimpleName(), PENALTY_FOR_ADMIN);
                        }
                } else if (betterAdminAndOneTagDiff(higherPath, subPath)) {
                        if (!processedPaths[i]) {
                            processedPaths[i] = true;
                            subPath.setScore(subPath.getScore() * PENALTY_FOR_ADMIN);
                            subPath.getScoreLog().multiply(this.getClass().getSimpleName(), PENALTY_FOR_ADMIN);
                        }
                        if (!processedPaths[j]) {
                            processedPaths[j] = true;
                            higherPath.setScore(higherPath.getScore() * BOOST_FOR_ADMIN);
                            higherPath.getScoreLog().multiply(this.getClass().getSimpleName(), BOOST_FOR_ADMIN);
                        }
                }

            }
        }
    }

    /**
     *
     * @param thisPath
     * @param compPath
     * @return true if @thisPath is better than @compPath
     */
    private boolean betterAdminAndOneTagDiff(ParsedPath thisPath, ParsedPath compPath) {
        if (thisPath == null || thisPath.getParsedTokenList() == null ||
            compPath == null || compPath.getParsedTokenList() == null) {
            return false;
        }
        if (thisPath.getParsedTokenList().size() != compPath.getParsedTokenList().size()) {
            return false;
        }
        // Tags are compared position by position. For example, [STREET, CITY] and [STREET,
        // LOCALITY] differ only at index 1 and go on to betterThan, while identical tag sequences
        // or two or more differences return false.
        int diffIndex = -1;
        List<ParsedToken> thisTokens = thisPath.getParsedTokenList();
        List<ParsedToken> compTokens = compPath.getParsedTokenList();
        for (int i = 0; i < thisTokens.size(); i++) {
            ParsedToken thisToken = thisTokens.get(i);
            ParsedToken compToken = compTokens.get(i);
            if (thisToken.getTag() != compToken.getTag()) {
                if (diffIndex < 0) {
                    diffIndex = i;
                } else {
                    return false;
                }
            }
        }
        if (diffIndex < 0) {
            return false;
        }
        return betterThan(thisTokens, compTokens, diffIndex, thisPath.getCountryFromKnowledge(), compPath.getCountryFromKnowledge());
    }

    /**
     *
     * @param thisTokens
     * @param compTokens
     * @param index of the different token which is admin
     * @return true if thisToken is better than compToken
     */
    private boolean betterThan(List<ParsedToken> thisTokens, List<ParsedToken> compTokens, int index,
                               List<ACCountry> thisCountries, List<ACCountry> compCountries) {
        ParsedToken thisToken = thisTokens.get(index);
        ParsedToken compToken = compTokens.get(index);
        // The losing side must hold an exact admin tag according to OneboxTagHelper. The winning
        // token is checked only against the rule for its own path's countries.
        if(!OneboxTagHelper.isExactAdminTag(compToken.getTag())) {
            return false;
        }
        // The rule comes from thisCountries alone, so the same pair can be judged differently in
        // each direction when the two paths know different countries.
        if(isCountyFirst(thisCountries)){
            if (thisToken.getTag() == Tag.COUNTY) {
                return true;
            }
        } else if (isLocalityFirst(thisCountries)) {
            if (thisToken.getTag() == Tag.LOCALITY) {
                return true;
            }
        } else {
            // A CITY beats the other admin unless that admin is the Mexican state, and the Mexican
            // state in turn beats a LOCALITY.
            if (thisToken.getTag() == Tag.CITY && !isMexState(compToken, compCountries)) {
                return true;
            }
            if (isMexState(thisToken, thisCountries) && compToken.getTag() == Tag.LOCALITY) {
                return true;
            }
        }
        return false;
    }

    private boolean isMexState(ParsedToken token, List<ACCountry> countries) {
        // Because the null check comes before contains in the && chain, a null country list gives
        // false instead of being dereferenced.
        return token.getTag() == Tag.STATE && MEX_STATE_NORMAL.equalsIgnoreCase(token.getNormalizedToken())
                && countries != null && countries.contains(ACCountry.MEXICO);
    }

    /**
     * Null or empty lists never match, and any overlap with the country group is enough.
     */
    private boolean isCountyFirst(List<ACCountry> countries) {
        if (countries == null || countries.isEmpty()) {
            return false;
        }
        for (ACCountry country : COUNTY_FIRST_COUNTRIES) {
            if (countries.contains(country)) {
                return true;
            }
        }
        return false;
    }

    private boolean isLocalityFirst(List<ACCountry> countries) {
        if (countries == null || countries.isEmpty()) {
            return false;
        }
        for (ACCountry country : LOCALITY_FIRST_COUNTRIES) {
            if (countries.contains(country)) {
                return true;
            }
        }
        return false;
    }

}
