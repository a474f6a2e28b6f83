/*
 * Flags a result as droppable when another result beats it clearly on precision. isSatisfied
 * always keeps the result at index 0. needToBeDropped then applies its exemptions in order: small
 * lists with few responses, Medium-or-better nearby results, and Important or suggestion results.
 * Only after those does it compare precision scores against every other result. The constructor
 * records a best-precision result, with NoResult as the best precision when none is given. The
 * helpers worseThanBestPrecisionResult, hasHigherPatternLevelThanBestPrecisionResult and the two
 * precision comparisons measure a result against that stored best.
 */
package com.fenvovel.onboard.search.onebox.command.strategy.condition.post;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.onebox.PatternLevel;
import com.fenvovel.onboard.search.onebox.PatternLevelCaculator;
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.onebox.aggregation.Distance;
import com.fenvovel.onboard.search.onebox.aggregation.Importance;
import com.fenvovel.onboard.search.onebox.aggregation.Precision;
import com.fenvovel.onboard.search.onebox.command.strategy.ExactPreferredUtils;
import com.fenvovel.onboard.search.onebox.command.strategy.Result;
import com.fenvovel.query.knowledge.KnowledgeConfigHelper;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class GeneralBadResult<T extends TagCandidate> extends ResultFilterCondition<T> {

    /**
     * A list of this size or fewer, together with MIN_RESP_NUM_IN_RESULT, makes a result exempt
     * from dropping.
     */
    private static final int MIN_RESULTS_SIZE = 2;
    /**
     * Upper bound on the response count of a result in a small list; for example, two results with
     * two POIs each are kept.
     */
    private static final int MIN_RESP_NUM_IN_RESULT = 2;

    /**
     * Both fields are set once in the constructor. bestPrecision is NoResult when no best result
     * was passed.
     */
    private Result bestPrecisionResult = null;
    private Precision bestPrecision = null;

    public GeneralBadResult(Result bestPrecisionResult) {
        this.bestPrecisionResult = bestPrecisionResult;
        this.bestPrecision = bestPrecisionResult == null ? Precision.NoResult : bestPrecisionResult.getPrecision();
    }

    public boolean isSatisfied(List<Result> allResults, int index) {
        // The first result is never dropped, whatever its precision.
        if (index == 0) {
            return false;
        }
        Result curResult = allResults.get(index);
        return needToBeDropped(allResults, curResult);
    }

    /**
     * Every exemption returns false before the costly pairwise comparison in needDropByPrecision.
     */
    private boolean needToBeDropped(List<Result> results, Result curResult) {
        // if the number of results is greater than MIN_RESULTS_SIZE, remove bad results by various metrics
        // Note: the list must have at least one result
        if (null == results || null == curResult || results.size() < 1 || null == curResult.getPrecision()) {
            return false;
        }
        // few results with few responses each don't need to be dropped
        if (results.size() <= MIN_RESULTS_SIZE && getRespNumInResult(curResult) <= MIN_RESP_NUM_IN_RESULT) {
            return false;
        }
        // for result whose precision is medium or better and distance is nearby, doesn't need to be dropped
        if (isMediumNearby(curResult)) {
            return false;
        }
        // for important results or suggestion results, doesn't need to be dropped
        if (curResult.getImportance().betterOrEquals(Importance.Important) || curResult.isSuggestionResult()) {
            return false;
        }
        return needDropByPrecision(results, curResult);
    }

    /**
     * Sums POI and address response counts, each only when its wrapper and response are present. A
     * result that is both POI and address counts both lists.
     */
    private int getRespNumInResult(Result result) {
        int num = 0;
        if (result.isPoi() && null != result.getPlaceResponseWrapper() && null != result.getPlaceResponseWrapper().getResponse()) {
            num += result.getPlaceResponseWrapper().getResponse().getPois().size();
        }
        if (result.isAddress() && null != result.getGeocoderResponseWrapper() && null != result.getGeocoderResponseWrapper().getResponse()) {
            num += result.getGeocoderResponseWrapper().getResponse().getAddresses().size();
        }
        return num;
    }

    /**
     * Returns true as soon as one other result clearly beats the current one. A same-type rival,
     * with matching isPoi and isAddress flags, needs a score gap above 1 while the current
     * distance is Medium or worse. A rival of the other type needs a gap above 2 while the current
     * distance is FarAway or worse. For example, with scores of 5 against 3 (gap 2), a same-type
     * rival drops the current result, but a different-type rival does not.
     */
    private boolean needDropByPrecision(List<Result> results, Result curResult) {
        for (Result other : results) {
            // Results equal to the current one are skipped, so a result never competes with
            // itself.
            if (other.equals(curResult)) {
                continue;
            }
            // if curResult is in the same type, then apply a small diff in precision value
            if (other.isPoi() == curResult.isPoi() && other.isAddress() == curResult.isAddress()) {
                if (other.getPrecision().getScore() - curResult.getPrecision().getScore() > 1 && Distance.Medium.betterOrEquals(curResult.getDistance())) {
                    return true;
                }
            } else {// if curResult is in different type, then apply a bigger diff in precision value
                if (other.getPrecision().getScore() - curResult.getPrecision().getScore() > 2 && Distance.FarAway.betterOrEquals(curResult.getDistance())) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Holds for an Exact admin result whose sub-city, or failing that its city, ends in a locality
     * suffix for the chosen country. Only the last character is checked, and the city is consulted
     * only when the sub-city is empty.
     */
    private boolean isExactChineseAdminWithSuffix(Result result) {
        if (!result.getPrecision().equals(Precision.Exact)) {
            return false;
        }
        if (!ExactPreferredUtils.isAdmin(result)) {
            return false;
        }
        
        ACCountry country = null;

        // The first country from knowledge is used when present.
        List<ACCountry> fromKnowledge = result.getTagCandidate().getCountriesFromKnowledge();
        if(CollectionUtils.isNotEmpty(fromKnowledge)){
            country = fromKnowledge.get(0);
        }
        
        // Without knowledge, the country follows the running region: CHINA when Region.CN is
        // active, otherwise TAIWAN.
        if (country == null){
            country = Region.is(Region.CN) ? ACCountry.CHINA : ACCountry.TAIWAN;
        }
        
        String suffix = result.getTagCandidate().getSubCity("");
        if (StringUtils.isNotEmpty(suffix)) {
            return KnowledgeConfigHelper
                    .isLocalitySuffix(country, suffix.substring(suffix.length() - 1));
        }
        suffix = result.getTagCandidate().getCity("");
        if (StringUtils.isNotEmpty(suffix)) {
            return KnowledgeConfigHelper
                    .isLocalitySuffix(country, suffix.substring(suffix.length() - 1));
        }
        return false;
    }

    /**
     * A score gap above 1 from the best result means drop outright. A smaller strict loss means
     * drop unless the current result has a higher pattern level. Without a stored best result
     * nothing is judged worse.
     */
    private boolean worseThanBestPrecisionResult(Result result) {
        if (bestPrecisionResult == null) return false;
        // much worse precision
        if (muchWorsePrecisionThanBest(result.getPrecision())) return true;
        // worse precision & no better pattern
        if (worsePrecisionThanBest(result.getPrecision())) {
            if (hasHigherPatternLevelThanBestPrecisionResult(result)) {
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Only a strictly higher level counts, so equal levels, missing candidates, missing tags or a
     * null level all give false.
     */
    private boolean hasHigherPatternLevelThanBestPrecisionResult(Result result) {
        if (bestPrecisionResult.getTagCandidate() == null || result.getTagCandidate() == null || bestPrecisionResult.getTagCandidate().getTag() == null || result.getTagCandidate().getTag() == null) {
            return false;
        }

        List<String> bestPrecisionResultPattern = bestPrecisionResult.getTagCandidate().getTag();
        List<String> patternInCurrentResult = result.getTagCandidate().getTag();
        PatternLevel bestPrecisionResultPatternLevel = PatternLevelCaculator.calculatePatternLevel(bestPrecisionResultPattern);
        PatternLevel currentResultPatternLevel = PatternLevelCaculator.calculatePatternLevel(patternInCurrentResult);

        if (bestPrecisionResultPatternLevel == null || currentResultPatternLevel == null) {
            return false;
        }

        if (currentResultPatternLevel.getLevel() > bestPrecisionResultPatternLevel.getLevel()) {
            return true;
        }
        return false;
    }

    /**
     * A strict comparison, so a precision equal to the best is not worse.
     */
    private boolean worsePrecisionThanBest(Precision curPrecision) {
        return bestPrecision.better(curPrecision);
    }

    /**
     * A null precision is never much worse. A gap above 1 means, for example, a best of 5 against
     * a current of 3.
     */
    private boolean muchWorsePrecisionThanBest(Precision curPrecision) {
        return null != curPrecision && bestPrecision.getScore() - curPrecision.getScore() > 1;
    }

    // result whose precision is Medium or better and whose distance is Nearby
    private static boolean isMediumNearby(Result curResult) {
        if (null != curResult.getPrecision() && null != curResult.getDistance()) {
            return curResult.getPrecision().betterOrEquals(Precision.Medium) && curResult.getDistance() == Distance.Nearby;
        }
        return false;
    }

    /**
     * Applies the same test as isMediumNearby: Medium or better precision and exactly Nearby
     * distance.
     */
    private static boolean mediumNearbyAdmin(Result curResult) {
        if (curResult.getPrecision() != null && curResult.getDistance() != null) {
            return curResult.getPrecision().betterOrEquals(Precision.Medium)
                    && curResult.getDistance() == Distance.Nearby;
        }
        return false;
    }

    /**
     * Holds for a result at MediumExact or better whose first geocoder address is a STREET, when
     * the list also contains any admin result. Results without a geocoder wrapper give false.
     */
    private static boolean farawayAdminVsLocalStreet(List<Result> allResults, Result curResult) {

        if (!(curResult.getPrecision().betterOrEquals(Precision.MediumExact))) {
            return false;
        }

        if (curResult.getGeocoderResponseWrapper() == null) {
            return false;
        }

        if (curResult.getGeocoderResponseWrapper().getResponse().getAddresses().get(0).getAddressType() == AddressType.STREET) {
            return ExactPreferredUtils.containsAdminResult(allResults);
        }

        return false;
    }
}
