/*
 * Compares every pair of distinct parsed paths across all partitions of the context, and adjusts
 * one path when the two read the same text but tag exactly one token differently. getOnlyDiffIdx
 * finds that single differing position. isCountyFirstCountry uses the first path's knowledge
 * countries to choose which tag rule applies. When the first path's differing token has an exact
 * admin tag and the other path's token is a city tag (or, in the listed countries, a county tag),
 * the first path's score is halved. Scores change in place, and each matching pair visited halves
 * again, so the effect compounds.
 */
package com.fenvovel.onebox.parser.commands.ranker;

import com.fenvovel.address.common.datatype.ACCountry;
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

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class PenalizeHighLevelAdminIfLowLevelExist extends RankerSubCommand {
    /**
     * Applied once per matching pair, so a path matched by two partners ends at 0.25 of its score,
     * for example 4.0 to 1.0.
     */
    private static final double PENALIZE_FACTOR = 0.5;
    /**
     * In these countries a COUNTY-tagged partner token triggers halving. A CITY-tagged partner
     * triggers it only when this path's token is not COUNTY.
     */
    private static final ACCountry[] COUNTY_FIRST_COUNTRIES = new ACCountry[] {ACCountry.NORWAY, ACCountry.NETHERLANDS, ACCountry.SWEDEN,
        ACCountry.BELARUS, ACCountry.TURKEY, ACCountry.DENMARK, ACCountry.ISRAEL};

    /**
     * Filled from the array in the constructor so the per-path check is a set lookup.
     */
    private Set<ACCountry> countyFirstCountries = new HashSet<>();

    public PenalizeHighLevelAdminIfLowLevelExist() {
        for (ACCountry countryEnum : COUNTY_FIRST_COUNTRIES) {
            countyFirstCountries.add(countryEnum);
        }
    }

    @Override
    protected void doExecute(RequestWrapper<ParserRequest> request, ContextWrapper<ParserContext> context,
                             ResponseWrapper<ParserResponse> response) throws SearchFlowException {
        List<List<ParsedPath>> pathListByPartition = context.getContext().getPathListByPartition();
        // With no partitions there is nothing to compare. The loops below pair every
        // path with every other path in all partitions, including its own partition.
        if (CollectionUtils.isEmpty(pathListByPartition)) {
            return;
        }
        for (List<ParsedPath> pathList : pathListByPartition) {
            for (int i = 0; i < pathList.size(); i++) {
                for (List<ParsedPath> crossedPathList : pathListByPartition) {
                    for (int j = 0; j < crossedPathList.size(); j++) {
                        ParsedPath adminPath = pathList.get(i);
                        ParsedPath poiPath = crossedPathList.get(j);
                        // Skips pairing a path with itself, or with any path equal to it, so a
                        // path is never compared against its own tags.
                        if (adminPath.equals(poiPath)) {
                            continue;
                        }
                        //only handle paths which have tokens with the same dataType except one diff token
                        int diffIdx = getOnlyDiffIdx(adminPath, poiPath);
                        // -1 covers token counts that differ, any token text that differs, no tag
                        // difference at all, or more than one tag difference.
                        if (diffIdx < 0) {
                            continue;
                        }
                        // Only the first path's knowledge countries decide the branch; the
                        // partner's countries are not consulted.
                        if (isCountyFirstCountry(adminPath)) {
                            // Example: path A tags the same text CITY and path B tags it COUNTY,
                            // and A's knowledge country is in the set. A is halved, provided CITY
                            // passes isExactAdminTag.
                            if (poiPath.getParsedTokenList().get(diffIdx).getTag() == Tag.COUNTY && OneboxTagHelper.isExactAdminTag(adminPath.getParsedTokenList().get(diffIdx).getTag())) {
                                //county first country, penalize the one has higher city level admin
                                adminPath.setScore(adminPath.getScore() * PENALIZE_FACTOR);
                            } else if (poiPath.getParsedTokenList().get(diffIdx).getTag() == Tag.CITY && OneboxTagHelper.isExactAdminTag(adminPath.getParsedTokenList().get(diffIdx).getTag())) {
                                // A COUNTY-tagged token is left alone when its partner is CITY, so
                                // in these countries the county reading is not halved in favour of
                                // a city reading.
                                if (adminPath.getParsedTokenList().get(diffIdx).getTag() != Tag.COUNTY) {
                                    adminPath.setScore(adminPath.getScore() * PENALIZE_FACTOR);
                                }
                            }
                        } else {
                            // Outside the listed countries only a CITY-tagged partner triggers
                            // halving; a COUNTY partner changes nothing.
                            if (poiPath.getParsedTokenList().get(diffIdx).getTag() == Tag.CITY && OneboxTagHelper.isExactAdminTag(adminPath.getParsedTokenList().get(diffIdx).getTag())) {
                                adminPath.setScore(adminPath.getScore() * PENALIZE_FACTOR);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true as soon as any knowledge country is in the set; a null or empty country list
     * gives false.
     */
    private boolean isCountyFirstCountry(ParsedPath parsedPath) {
        if (CollectionUtils.isEmpty(parsedPath.getCountryFromKnowledge())) {
            return false;
        }
        for (ACCountry country : parsedPath.getCountryFromKnowledge()) {
            if (countyFirstCountries.contains(country)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Example: tokens "main","paris" tagged STREET,CITY against STREET,COUNTY give 1. If both tags
     * differ the result is -1, and identical tags also give -1 because diffIdx is never set.
     */
    private int getOnlyDiffIdx(ParsedPath firstPath, ParsedPath secondPath) {
        if (CollectionUtils.isEmpty(firstPath.getParsedTokenList()) || CollectionUtils.isEmpty(secondPath.getParsedTokenList()) ||
            firstPath.getParsedTokenList().size() != secondPath.getParsedTokenList().size()) {
            return -1;
        }
        int diffIdx = -1;
        for (int i = 0; i < firstPath.getParsedTokenList().size(); i++) {
            ParsedToken token1 = firstPath.getParsedTokenList().get(i);
            ParsedToken token2 = secondPath.getParsedTokenList().get(i);

            // Texts are compared after trimming and ignoring case; the StringUtils calls accept
            // null, and two null texts count as equal.
            if (!StringUtils.equalsIgnoreCase(StringUtils.trim(token1.getToken()), StringUtils.trim(token2.getToken()))) {
                return -1;
            }

            if (token1.getTag() != token2.getTag()) {
                // A second differing tag ends the scan with -1 immediately.
                if (diffIdx >= 0) {
                    return -1;
                } else {
                    diffIdx = i;
                }
            }
        }
        return diffIdx;
    }
}
