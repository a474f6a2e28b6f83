/*
 * Compares paths in pairs and multiplies path1's score by PENALIZE_FACTOR when both paths hold the
 * same token texts and differ in the tag of exactly one token. At that token path1 must carry an
 * exact admin tag and path2 a lower level. For paths whose knowledge countries include a
 * county-first country, path2 may hold COUNTY, or CITY when path1's tag is not COUNTY. For other
 * paths, path2 must hold CITY. Contextual models supply paths grouped by partition; otherwise each
 * path forms its own group.
 */
package com.fenvovel.onebox.parser.commands.ranker;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.searchers.ModelVersionController;
import com.fenvovel.onebox.parser.ParserContext;
import com.fenvovel.onebox.parser.ParserRequest;
import com.fenvovel.onebox.parser.ParserResponse;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;
import com.fenvovel.onebox.parser.datatypes.ParsedToken;
import com.fenvovel.onebox.parser.utils.OneboxTagHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * <Mechanics>
 *  1. for county first countries, if two path have same other part and only exist one difference, check:
 *     a. if other one's difference part is COUNTY and this one is a admin, penalize this path
 *     b. if other one's difference part is CITY and this one is a admin but not COUNTY, penalize this path
 *  2. for not county first countries, if two path have same other part and only exist one difference, check:
 *     a. if one path's difference part is CITY and other one is a admin, penalize the path who predict as admin
 */
public class PenalizeHighLevelAdminIfLowLevelExist extends RankerSubCommand {

    /**
     * Read once at class load: 0.5 for a contextual model, 3.0 otherwise.
     */
    private static final double PENALIZE_FACTOR =
            ModelVersionController.getInstance().isContextual() ? 0.5 : 3.0;

    private static final ACCountry[] COUNTY_FIRST_COUNTRIES =
            new ACCountry[] {
                    ACCountry.NORWAY,
                    ACCountry.NETHERLANDS,
                    ACCountry.SWEDEN,
                    ACCountry.BELARUS,
                    ACCountry.TURKEY,
                    ACCountry.DENMARK,
                    ACCountry.ISRAEL

            };


    private Set<ACCountry> countyFirstCountries = new HashSet<ACCountry>();

    public PenalizeHighLevelAdminIfLowLevelExist() {
        for (ACCountry c : COUNTY_FIRST_COUNTRIES) {
            countyFirstCountries.add(c);
        }
    }

    @Override
    protected void doExecute(RequestWrapper<ParserRequest> request, ContextWrapper<ParserContext> context,
            ResponseWrapper<ParserResponse> response) throws SearchFlowException {

        List<List<ParsedPath>> partitions = context.getContext().getPathListByPartition();
        // Outside contextual mode each path becomes its own one-element partition.
        if (!ModelVersionController.getInstance().isContextual()) {
            partitions = new ArrayList<List<ParsedPath>>();
            for (ParsedPath path : context.getContext().getPathList()) {
                partitions.add(Arrays.asList(path));
            }

        }
        // With fewer than two partitions nothing is compared, even when one partition holds
        // several paths.
        if (CollectionUtils.isEmpty(partitions) || partitions.size() < 2) {
            return;
        }

        // Every ordered pair across all partitions is visited, including pairs within one
        // partition. path1 is multiplied once per matching path2, so the factors compound, and
        // each direction is checked on its own because the rule is not symmetric.
        for (List<ParsedPath> partition1 : partitions) {
            for (int i = 0; i < partition1.size(); ++i) {
                for (List<ParsedPath> partition2 : partitions) {
                    for (int j = 0; j < partition2.size(); ++j) {
                        ParsedPath path1 = partition1.get(i);
                        ParsedPath path2 = partition2.get(j);

                        if (path1.equals(path2)) {
                            continue;
                        }
                        int diffIdx = getOnlyDiffIdx(path1, path2);
                        if (diffIdx < 0) {
                            continue;
                        }
                        // Only path1's knowledge countries decide which rule applies.
                        if (isCountyFirstCountry(path1)) {
                            // For example, in a county-first country path1 [Oslo: CITY][Main:
                            // STREET] against path2 [Oslo: COUNTY][Main: STREET] gives diffIdx 0
                            // and is multiplied if isExactAdminTag accepts CITY. Swapped, path1's
                            // COUNTY fails the second clause.
                            if ((path2.getParsedTokenList().get(diffIdx).getTag() == Tag.COUNTY && OneboxTagHelper.isExactAdminTag(
                                    path1.getParsedTokenList().get(diffIdx).getTag()))
                                    || (path2.getParsedTokenList().get(diffIdx).getTag() == Tag.CITY && OneboxTagHelper.isExactAdminTag(
                                    path1.getParsedTokenList().get(diffIdx).getTag()) && path1.getParsedTokenList().get(diffIdx).getTag() != Tag.COUNTY)) {
                                path1.setScore(path1.getScore() * PENALIZE_FACTOR);
                                path1.getScoreLog().multiply(getClass().getSimpleName(), PENALIZE_FACTOR);
                            }
                        } else if (path2.getParsedTokenList().get(diffIdx).getTag() == Tag.CITY && OneboxTagHelper.isExactAdminTag(
                                path1.getParsedTokenList().get(diffIdx).getTag())) {
                            path1.setScore(path1.getScore() * PENALIZE_FACTOR);
                            path1.getScoreLog().multiply(getClass().getSimpleName(), PENALIZE_FACTOR);
                        }

                    }
                }
            }
        }
    }

    /**
     * True when any knowledge country is in the county-first set; an empty or null list gives
     * false.
     */
    private boolean isCountyFirstCountry(ParsedPath path) {
        if (CollectionUtils.isEmpty(path.getCountryFromKnowledge())) {
            return false;
        }
        for (ACCountry country : path.getCountryFromKnowledge()) {
            if (countyFirstCountries.contains(country)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gives -1 when either list is empty, the sizes differ, any two texts differ after trimming
     * and ignoring case, no tags differ, or two or more tags differ.
     */
    private int getOnlyDiffIdx(ParsedPath path1, ParsedPath path2) {
        if (CollectionUtils.isEmpty(path1.getParsedTokenList()) || CollectionUtils.isEmpty(path2.getParsedTokenList())
                || path1.getParsedTokenList().size() != path2.getParsedTokenList().size()) {
            return -1;
        }
        int diffIdx = -1;
        for (int i = 0; i < path1.getParsedTokenList().size(); ++i) {
            ParsedToken token1 = path1.getParsedTokenList().get(i);
            ParsedToken token2 = path2.getParsedTokenList().get(i);
            if (!StringUtils.equalsIgnoreCase(StringUtils.trim(token1.getToken()), StringUtils.trim(token2.getToken()))) {
                return -1;
            }
            if (token1.getTag() != token2.getTag()) {
                if (diffIdx < 0) {
                    diffIdx = i;
                } else {
                    return -1;
                }
            }
        }
        return diffIdx;
    }

}
