/*
 * Removes the admin component from the scores of paths that contain exact admin tokens. This
 * happens only when the configuration enables it and every path in the list passes the gate in
 * needBoostAdminPathes. boostAdminPathes then, path by path, subtracts the admin score and zeroes
 * it. When some path in the list has a primary sequence, it also adds 0.83 to admin paths that
 * lack one, unless they are rule-based city-street or city-POI paths. isPrimarySequence sorts
 * door, brand, street and cross-street tokens apart from all other tokens, and its answer depends
 * on the current region.
 */
package com.fenvovel.onebox.parser.commands.ranker;

import com.fenvovel.address.common.datatype.Region;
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
import com.fenvovel.onebox.parser.utils.OneboxTagHelper;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Boost paths containing admin tokens by removing their admin score.
 */
public class BoostAdminPathes extends RankerSubCommand {

    /**
     * Boost admin paths if all paths need it.
     *
     * @param requestWrapper  Request Wrapper object
     * @param contextWrapper  Context Wrapper object
     * @param responseWrapper Response Wrapper object
     * @throws com.fenvovel.onboard.commons.searchprocess.SearchFlowException
     */
    @Override
    protected void doExecute(
            RequestWrapper<ParserRequest> requestWrapper,
            ContextWrapper<ParserContext> contextWrapper,
            ResponseWrapper<ParserResponse> responseWrapper
    ) throws SearchFlowException {
        List<ParsedPath> pathList = contextWrapper.getContext().getPathList();
        if (needBoostAdminPathes(pathList)) {
            boostAdminPathes(pathList);
        }
    }

    private boolean needBoostAdminPathes(List<ParsedPath> pathList) {
        if (pathList == null || pathList.isEmpty() || !OneboxConfig.needBoostAdminPath()) {
            return false;
        }

        // One failing path vetoes the whole adjustment: a path without admin tokens must score
        // above 0.19, and every path must have an admin score above 0.15.
        for (final ParsedPath path : pathList) {
            if (!hasAdmin(path) && path.getScore() <= 0.19) {
                return false;
            }
            if (path.getAdminScore() <= 0.15) {
                return false;
            }
        }
        return true;
    }

    /**
     * Boost the path for score
     *
     * @param pathList The path need to boost
     */
    private void boostAdminPathes(List<ParsedPath> pathList) {
        // Computed once, before any score changes; it depends only on token tags and the region.
        boolean hasPrimarySequence = hasPrimarySequence(pathList);
        for (final ParsedPath path : pathList) {
            // Single-token paths, two-token paths with a text-less COUNTRY token, and paths whose
            // score minus admin score exceeds 0.19 are left alone.
            if (hasAdmin(path) && path.getScore() - path.getAdminScore() <= 0.19 && !isOnlyOneToken(path)) {
                double newScore = path.getScore() - path.getAdminScore();
                // Example: a score of 0.30 with an admin score of 0.20 gives 0.10, which is
                // applied; if the difference were negative the old score would be kept, yet the
                // admin score is still zeroed.
                if (newScore >= 0) {
                    path.setScore(newScore);
                    path.getScoreLog().assign(getClass().getSimpleName(), newScore);
                }
                path.setAdminScore(0);
                // lower paths that are not primary sequences when a primary sequence exists
                if (hasPrimarySequence && !isPrimarySequence(path)) {
                   // Rule-based here means the module name does not contain "maxent"; such paths
                   // that start with CITY followed by STREET or by a place tag are spared the 0.83
                   // increase.
                   if(isNotRuleBasedCityStreet(path) && isNotRuleBasedCityPOI(path)) {
                       path.setScore(path.getScore() + 0.83);
                       path.getScoreLog().add(getClass().getSimpleName(), 0.83);
                   }
                }
            }
        }
    }

    private boolean isNotRuleBasedCityPOI(ParsedPath path) {
        boolean ruleBasedCityPOI = isRuleBase(path) && isCityPOI(path);
        return !ruleBasedCityPOI;
    }

    private boolean isNotRuleBasedCityStreet(ParsedPath path) {

        boolean ruleBasedCityStreet = isRuleBase(path) && isCityStreet(path);
        return !ruleBasedCityStreet;
    }

    private boolean isRuleBase(ParsedPath path) {
       return !StringUtils.contains(path.getModule(), "maxent");
    }


    private boolean isCityPOI(ParsedPath path) {
        List<ParsedToken> parsedTokens = path.getParsedTokenList();
        if(parsedTokens.size() >= 2) {
            // Only the first two tokens matter; Tag.isPlace decides whether the second one counts
            // as a POI.
            boolean isCity = parsedTokens.get(0).getTag().equals(Tag.CITY);
            boolean isPOI = Tag.isPlace(parsedTokens.get(1).getTag());
            return isCity && isPOI;
        }
        return false;
    }

    private boolean isCityStreet(ParsedPath path) {
        List<ParsedToken> parsedTokens = path.getParsedTokenList();
        if(parsedTokens.size() >= 2) {
            boolean isCity = parsedTokens.get(0).getTag().equals(Tag.CITY);
            boolean isStreet = parsedTokens.get(1).getTag().equals(Tag.STREET);
            return isCity && isStreet;
        }
        return false;
    }

    /**
     * Check if path has admin token or not.
     *
     * @return true if it has, or false.
     */
    private boolean hasAdmin(ParsedPath path) {
        for (ParsedToken pt : path.getParsedTokenList()) {
            if (OneboxTagHelper.isExactAdminTag(pt.getTag())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check whether any path contains a primary sequence.
     */
    private boolean hasPrimarySequence(List<ParsedPath> pathList) {
        for (final ParsedPath path : pathList) {
            if (isPrimarySequence(path))
                return true;
        }
        return false;
    }

    /**
     * The first switch between a door/brand/street/cross-street token and any other token decides
     * the result. A street-like token followed by another kind gives true outside the CN region,
     * and another kind followed by a street-like token gives true only in CN. Example: [STREET,
     * CITY] outside CN is true, [CITY, STREET] in CN is true, and a path whose tokens are all one
     * kind is false.
     */
    private boolean isPrimarySequence(ParsedPath path) {
        boolean normalToken = false;
        boolean STBtoken = false;
        for (ParsedToken parsedToken : path.getParsedTokenList()) {
            if (!(Tag.DOOR.equals(parsedToken.getTag()) || Tag.BRAND.equals(parsedToken.getTag())
                    || Tag.STREET.equals(parsedToken.getTag()) || Tag.XSTREET.equals(parsedToken.getTag()))) {
                normalToken = true;
                if (STBtoken) {
                    return !Region.is(Region.CN);
                }
            } else {
                STBtoken = true;
                if (normalToken) {
                    if(Region.CN.equals(Region.getCurrentRegion())) {
                        return true;
                    }else {
                        return false;
                    }
                }
            }

        }

        return false;
    }

    /**
     * True for one token, or for two tokens where one is a COUNTRY token with no token text.
     */
    private boolean isOnlyOneToken(ParsedPath path) {
        List<ParsedToken> tokens = path.getParsedTokenList();
        if (tokens.size() == 1) {
            return true;
        } else if (tokens.size() == 2) {
            for (ParsedToken parsedToken : tokens) {
                if (Tag.COUNTRY.equals(parsedToken.getTag()) && parsedToken.getToken() == null) {
                    return true;
                }
            }
        }
        return false;
    }
}
