/*
 * Ranks place-search candidates by distance band first and popularity second, with personalization
 * and diversity folded in; a lower score means a higher rank. preScoring must run before scoring:
 * it fills each candidate's dominant categories, runs the personalization model over all
 * candidates and seeds SemanticScore with scaled static popularity. rankingScore multiplies the
 * band depth by the band penalty and adds a popularity term that reads those relevance features
 * and overwrites them. postScoring then sorts the candidates and adds a capped diversity bonus.
 * When personal distance bands are on, a POI's bands widen according to the kind of preference in
 * its explanation.
 */
package com.fenvovel.onboard.search.places.commands.ranking;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.datatypes.PlaceRelevanceScore;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.fenvovel.onboard.search.places.commands.ScoreRanker;
import com.fenvovel.onboard.search.places.context.TimeContext;
import com.fenvovel.onboard.search.places.context.TimeKey;
import com.fenvovel.search.personalization.PersonalizationContext;
import com.fenvovel.search.personalization.PersonalizationExplanation;
import com.fenvovel.search.personalization.SimplePersonalizationScore;
import com.fenvovel.search.personalization.data.PersonalizationHelper;
import com.fenvovel.search.personalization.data.PersonalizationInfo;
import com.fenvovel.search.personalization.data.preference.CategoryPreference;
import com.fenvovel.search.personalization.data.preference.TimeBucket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;

/**
 * Personalized distance band ranking.
 *
 */
public class PersonalizedDistanceBandScorer extends DistanceBandScorer {

    /**
     * These are not final; configure copies them into the inherited diversity step fields after
     * the superclass has been configured.
     */
    private static double CATEGORY_POPULARITY_DIVERSITY = 0.1;
    private static double BRAND_POPULARITY_DIVERSITY = 0.1;
    private static final String TIME_BASED_FLAG = "timebased";
    private static final boolean DEFAULT_TIME_BASED_FLAG = false;
    private static final String GEO_BASED_CF_FLAG = "geocf";
    private static final boolean DEFAULT_GEO_BASED_CF = false;
    private static final String PERSONAL_DISTANCE_BAND_FLAG = "personaldistanceband";
    private static final boolean DEFAULT_PERSONAL_DISTANCE_BAND = true;
    private static final String DISTANCE_BAND_PENALTY_KEY = "distancebandpenalty";
    private static final String PENALIZE_NEAR_HOMEWORK = "penalizenearhomework";
    /**
     * Passed to the diversity scoring as the gap: 2 when the POI carries a brand, POI or category
     * preference, and 1 otherwise.
     */
    private static final int PERSONAL_DIVERSITY_GAP = 2;
    private static final int NORMAL_DIVERSITY_GAP = 1;
    protected boolean isTimeBased;
    protected boolean toGeoBasedCF;
    protected boolean isPersonalDistanceBand;
    /**
     * Holds band limits scaled by each preference type's tolerance. It is built only when personal
     * distance bands are on and stays null otherwise; getBandDepth reads it only in that case.
     */
    Map<PreferenceType, List<Double>> distanceBandsByPreference;
    private double distanceBandPenalty;
    private boolean penalizeNearHomeWork = false;

    @Override
    public void configure(Configuration configuration, String moduleName) {

        // The superclass is configured first, because the lines below read the inherited config
        // and distanceBands.
        super.configure(configuration, moduleName);
        isTimeBased = config.getBoolean(TIME_BASED_FLAG, DEFAULT_TIME_BASED_FLAG);
        toGeoBasedCF = config.getBoolean(GEO_BASED_CF_FLAG, DEFAULT_GEO_BASED_CF);
        isPersonalDistanceBand = config.getBoolean(PERSONAL_DISTANCE_BAND_FLAG, DEFAULT_PERSONAL_DISTANCE_BAND);

        // The scaled bands are computed once per preference type here, not for each POI.
        if (isPersonalDistanceBand) {
            distanceBandsByPreference = new HashMap<>();
            for (PreferenceType type : PreferenceType.values()) {
                distanceBandsByPreference.put(type, getDistanceBandsByPreference(type));
            }
        }

        this.categoryDiversityStep = CATEGORY_POPULARITY_DIVERSITY;
        this.brandDiversityStep = BRAND_POPULARITY_DIVERSITY;

        // With the default penalty of 10, every band a POI lies beyond adds 10 to its score.
        distanceBandPenalty = config.getDouble(DISTANCE_BAND_PENALTY_KEY, 10);
        penalizeNearHomeWork = config.getBoolean(PENALIZE_NEAR_HOMEWORK, false);

    }

    @Override
    public double rankingScore(POI poi) {
        // The band term dominates. With a penalty of 10, a band-0 POI with assembled popularity
        // 0.5 scores 0.5, while a band-1 POI with assembled 3 scores 10 + (1 - 3) = 8 and still
        // ranks lower.
        return this.getBandDepth(poi) * distanceBandPenalty + getPopularityScore(poi, this.context);
    }

    /**
     * Scales each base band limit by the type's tolerance: a 2-mile limit under POI_PREFERENCE
     * (1.6) becomes 3.2 miles.
     */
    private List<Double> getDistanceBandsByPreference(PreferenceType type) {
        double distanceTolerance = type.getDistanceTolerance();
        List<Double> distanceBandsForPoi = new ArrayList<>();
        for (int i = 0; i < distanceBands.size(); i++) {
            distanceBandsForPoi.add(distanceBands.get(i) * distanceTolerance);
        }
        return distanceBandsForPoi;
    }

    @Override
    protected int getBandDepth(POI poi) {
        double distanceInMeter = poi.getDistance4Ranking();
        // Converts meters to miles, the unit the band limits are compared in.
        double distance = distanceInMeter / 1609.344;
        int result = 0;
        List<Double> distanceBandsByExplain = isPersonalDistanceBand ? getDistanceBandsByExplain(poi.getPersonalizationExplanation()) : this.distanceBands;
        double tolerance = 0.00001;
        double correction = 0;
        // Bounding-box and polygon searches add one mile to every limit. With bands [1, 3, 5], a
        // POI at 1.5 miles has depth 1 normally but depth 0 here, since 1.5 < 1 + 1.
        if (request.isBoundingBoxSearch() || request.isPolygonSearch()) {
            correction = 1.0;
        }

        // Depth is the number of leading limits the distance reaches, so a POI beyond every limit
        // gets the band count. The tolerance keeps a distance exactly on a limit in the inner
        // band.
        for (Double distanceBand : distanceBandsByExplain) {
            if (distance < distanceBand + tolerance + correction)
                break;
            result++;
        }
        return result;
    }

    /**
     * A POI preference takes precedence over a brand preference, which takes precedence over a
     * category preference. A null explanation, or one with no preference, falls back to the base
     * bands.
     */
    private List<Double> getDistanceBandsByExplain(PersonalizationExplanation explanation) {
        if (explanation == null) {
            return this.distanceBands;
        }
        if (explanation.getPreferedPoi() != null) {
            return distanceBandsByPreference.get(PreferenceType.POI_PREFERENCE);
        }
        if (explanation.getPreferedBrand() != null) {
            return distanceBandsByPreference.get(PreferenceType.BRAND_PREFERENCE);
        }
        if (explanation.getPreferedCategory() != null) {
            return distanceBandsByPreference.get(PreferenceType.CATEGORY_PREFERENCE);
        }
        return this.distanceBands;
    }

    @Override
    protected double getPopularityScore(POI poi, PlaceSearchContext context) {
        // The context popularity is stored as ContextScore before it is used below.
        double contextPopularity = getContextBasedPopularity(poi, context);
        poi.getRelevanceScore().setScore(PlaceRelevanceScore.PlaceRelevanceFeature.ContextScore, contextPopularity);

        // This reads the value that prepareStaticPopularityScore seeded; the method later
        // overwrites it with the adjusted value, so the seeding must come first.
        Double semanticScore = poi.getRelevanceScore().getScore(PlaceRelevanceScore.PlaceRelevanceFeature.SemanticScore);
        if (semanticScore == null) {
            semanticScore = 0.0;
        }

        // Taken from the explanation, and 0 when there is none; it is stored as
        // PersonalizationScore either way.
        double personalizedScoreFinal = getPersonalizedScore(poi, context);
        boolean positivePersonalScore = (personalizedScoreFinal > 1e-5);
        if (positivePersonalScore) {
            poi.getRelevanceScore().setScore(PlaceRelevanceScore.PlaceRelevanceFeature.PersonalizationScore,
                        personalizedScoreFinal);
        } else {
            poi.getRelevanceScore().setScore(PlaceRelevanceScore.PlaceRelevanceFeature.PersonalizationScore,
                        personalizedScoreFinal);
        }

        // if personalized score < 0, means block this poi, then set its static score as 0
        boolean blockThisPoiByPersonalization = personalizedScoreFinal < -1e-5;
        // An unblocked POI's static score is scaled by context: a semantic score of 0.4 with
        // context popularity 0 becomes 0.12, and with a negative context it becomes 0.
        double semanticScoreFinal = blockThisPoiByPersonalization ? 0 : getAdjustedStaticPopularity(semanticScore,
                    contextPopularity, poi);

        poi.getRelevanceScore().setScore(PlaceRelevanceScore.PlaceRelevanceFeature.SemanticScore, semanticScoreFinal);

        Double localSearchScore = poi.getRelevanceScore().getScore(
                    PlaceRelevanceScore.PlaceRelevanceFeature.LocalBoostScore);

        // The local boost is zeroed whenever the POI is blocked or context popularity is below
        // 1e-5. That always applies when time-based scoring is off, because the context popularity
        // is then 0.
        if (localSearchScore == null) {
            localSearchScore = 0.0;
        } else if (blockThisPoiByPersonalization || contextPopularity < 1E-5) {
            localSearchScore = 0.0;
            poi.getRelevanceScore().setScore(PlaceRelevanceScore.PlaceRelevanceFeature.LocalBoostScore, localSearchScore);
        }

        // Example: personal 0.2 + context 0.5 + semantic 0.1 + local 0.1 = 0.9, which returns 0.1.
        double assembledResult =
                    personalizedScoreFinal + contextPopularity + semanticScoreFinal + localSearchScore;

        // the lower score represents higher rank.
        return 1 - assembledResult;
    }

    /**
     * A context popularity within 1e-5 of zero keeps 30% of the static score, a clearly negative
     * one drops it to 0, and a positive one leaves it unchanged.
     */
    private static double getAdjustedStaticPopularity(double semanticScore, double contextPopularity, POI poi) {
        double adjustedSearchScore = semanticScore;
        if ((Math.abs(contextPopularity)) < 1e-5) {
            adjustedSearchScore *= 0.3;
        } else if (contextPopularity < -1e-5) {
            adjustedSearchScore = 0;
        }
        return adjustedSearchScore;
    }

    // for some special case, we want to lower the score of the personalization score
    private static double getAdjustedPersonalizedScore(double semanticScore, double personalizedScore, POI poi) {
        // pois with a static score of at least 0.01 keep their personalization score unchanged
        if (semanticScore >= 0.01) {
            return personalizedScore;
        }
        // Below 0.01 a rate applies: 0.8 from 0.005 upward and 0.5 below that. A preferred POI
        // keeps its full score, a preferred brand gets 0.8 times the rate and anything else gets
        // 0.5 times the rate. For example, semantic 0.006 with a brand preference keeps 0.64 of
        // the score.
        double postComeRate = 0.5;
        if (semanticScore >= 0.005) {
            postComeRate = 0.8;
        }
        if (poi.getPersonalizationExplanation().getPreferedPoi() != null) {
            return personalizedScore;
        }
        if (poi.getPersonalizationExplanation().getPreferedBrand() != null) {
            return personalizedScore * 0.8 * postComeRate;
        }
        return personalizedScore * 0.5 * postComeRate;
    }

    /**
     * Context popularity is 0 unless the time-based flag is set.
     */
    protected double getContextBasedPopularity(POI poi, PlaceSearchContext context) {
        if (isTimeBased) {
            return getTimeBasedPopularity(poi, context);
        }

        return 0;
    }

    protected double getTimeBasedPopularity(POI poi, PlaceSearchContext context) {
        TimeContext timeContext = context.getTimeContext();
        // Without a time context this returns 1, a positive context, so the static score and any
        // local boost are kept in full.
        if (timeContext == null) {
            return 1;
        }
        int index = timeContext.getHour();
        TimeKey.DayOfWeek day = TimeKey.DayOfWeek.getWeekdayAndWeekend(timeContext.getDayOfWeek());

        TimeKey timeKey = new TimeKey(index, day);
        return getTimeBasedCategoryPopularity(poi, timeKey);
    }

    /**
     * Returns the categoryContextScore already stored on the POI, or 0 when absent.
     */
    double getTimeBasedCategoryPopularity(POI poi, TimeKey timeKey) {
        Double score =
                    poi.getRelevanceScore().getScore(PlaceRelevanceScore.PlaceRelevanceFeature.categoryContextScore);
        if (score == null)
            return 0.0;
        return score;
    }

    /**
     * Scales the inherited feature score by 0.01, so a feature score of 50 seeds 0.5.
     */
    private double getStaticPopularityScore(POI poi, PlaceSearchContext context) {
        double baseScore = getFeatureScore(poi, context);
        return baseScore * 0.01;
    }

    /**
     * Every candidate's SemanticScore is replaced here, and getPopularityScore later reads that
     * value back.
     */
    private void prepareStaticPopularityScore(PlaceSearchResponse response, PlaceSearchContext context) {
        List<POI> candidates = context.getCandidates();
        // seed the semantic score of all POIs with their static popularity
        for (POI poi : candidates) {
            double score = getStaticPopularityScore(poi, context);
            poi.getRelevanceScore().setScore(PlaceRelevanceScore.PlaceRelevanceFeature.SemanticScore, score);
        }
    }

    /**
     * A negative result marks the POI as blocked in getPopularityScore.
     */
    protected double getPersonalizedScore(POI poi, PlaceSearchContext context) {
        double score = 0;
        if (poi.getPersonalizationExplanation() != null)
            score = poi.getPersonalizationExplanation().getScore();
        return score;
    }

    private void getPersonalizationExplain(PlaceSearchRequest request, PlaceSearchResponse response,
                PlaceSearchContext context) {
        // Without personalization info nothing is scored, so no local boosts are set here.
        PersonalizationInfo personalizationInfo = context.getPersonalizationInfo();
        if (personalizationInfo == null) {
            return;
        }

        // The model context carries the near-home/work flag, an hour bucket when a time context
        // exists, the request's leaf categories and the search center.
        PersonalizationContext personalizationContext = new PersonalizationContext();
        personalizationContext.setToPenalizeNearHomeWork(penalizeNearHomeWork);
        TimeContext timeContext = context.getTimeContext();
        if (timeContext != null) {
            personalizationContext.setTimeBucket(TimeBucket.getTimeBucket(timeContext.getHour()));
        }

        personalizationContext.setLeafCategoryList(context.getLeafCategoryList());
        GeoCode searchCenter = new GeoCode(request.getSearchLat(), request.getSearchLon());
        personalizationContext.setSearchLocation(searchCenter);

        SimplePersonalizationScore scoreModel =
                    new SimplePersonalizationScore(personalizationInfo, personalizationContext);

        // Every candidate goes through scoreAndExplain before the later steps read its
        // personalization explanation and score.
        for (POI poi : context.getCandidates()) {
            scoreModel.scoreAndExplain(poi);
        }

        // When the search center is near home or work, each POI without a brand code gets a
        // LocalBoostScore of 0.1. getPopularityScore keeps that boost only for unblocked POIs
        // whose context popularity is at least 1e-5.
        if (penalizeNearHomeWork && PersonalizationHelper.isNearHomeWork(personalizationInfo, searchCenter)) {
            for (POI poi : context.getCandidates()) {
                if (poi.getBrandCode() == null || poi.getBrandCode().isEmpty()) {
                    poi.getRelevanceScore().setScore(PlaceRelevanceScore.PlaceRelevanceFeature.LocalBoostScore, 0.1);
                }
            }
        }
    }

    @Override
    public void preScoring(PlaceSearchRequest request, PlaceSearchResponse response, PlaceSearchContext context) {
        // All three steps must run before rankingScore and postScoring, which read the dominant
        // categories, explanations and SemanticScore set here.
        setDominantPoiCategoryList(response, context);
        getPersonalizationExplain(request, response, context);
        prepareStaticPopularityScore(response, context);
    }

    /**
     * Keeps a POI's categories that appear in the request's leaf list, in the POI's order. For
     * example, POI [5, 7, 9] with leaves [7, 9] gives [7, 9], and with leaves [3] it falls back to
     * [5, 7, 9]. POIs are untouched when there is no leaf list or the POI has no category ids.
     */
    private void setDominantPoiCategoryList(PlaceSearchResponse response, PlaceSearchContext context) {
        List<Integer> leafCatList = context.getLeafCategoryList();
        if (leafCatList != null) {
            List<POI> candidates = context.getCandidates();
            for (POI poi : candidates) {
                int[] categoryIds = poi.getCategoryIds();
                if (categoryIds == null) {
                    continue;
                }
                List<Integer> dominantCategoryList = new ArrayList<>();
                for (int categoryId : categoryIds) {
                    if (leafCatList.contains(categoryId)) {
                        dominantCategoryList.add(categoryId);
                    }
                }
                if (dominantCategoryList.size() > 0) {
                    poi.setDominantCategoryList(dominantCategoryList);
                } else {
                    // if none of the input leaf categories is found, then just set the POI's categories
                    List<Integer> finalCategoryList = new ArrayList<>();
                    for (int categoryId : categoryIds) {
                        finalCategoryList.add(categoryId);
                    }
                    poi.setDominantCategoryList(finalCategoryList);
                }
            }
        }
    }

    @Override
    public void postScoring(PlaceSearchRequest request, PlaceSearchResponse response, PlaceSearchContext context) {
        List<POI> candidates = context.getCandidates();
        // The list is sorted in place before the diversity scores are computed, so the diversity
        // scoring sees candidates in score-then-distance order.
        Collections.sort(candidates, ScoreRanker.SCORE_DISTANCE_COMPARATOR);

        for (POI poi : candidates) {
            double diversity = getDiversityScore(poi);
            // The cap of 10 equals the cost of one band at the default penalty.
            if (diversity > 10)
                diversity = 10;
            poi.setScore(poi.getScore() + diversity);
        }
    }

    /**
     * Sums a brand part and a category part and stores each as its own relevance feature. The
     * brand part is keyed by the lowercased name. The category part uses the preferred category
     * when there is one, otherwise the first dominant category. A POI with no name or no
     * categories adds 0 for that part.
     */
    double getDiversityScore(POI poi) {

        double score = 0;

        int bandIndex = getBandDepth(poi);

        PersonalizationExplanation personalizationInfo = poi.getPersonalizationExplanation();
        if (brandDiversity) {
            if (StringUtils.isNotEmpty(poi.getName())) {
                int personalizationAdjust = NORMAL_DIVERSITY_GAP;
                if (personalizationInfo != null && (personalizationInfo.getPreferedBrand() != null
                            || personalizationInfo.getPreferedPoi() != null)) {
                    personalizationAdjust = PERSONAL_DIVERSITY_GAP;
                }
                double brandDiversity = getBrandDiversityScore(poi.getName().toLowerCase(), context, bandIndex,
                            this.brandDiversityStep, personalizationAdjust);
                poi.getRelevanceScore().setScore(PlaceRelevanceScore.PlaceRelevanceFeature.BrandDiversityScore,
                            brandDiversity);
                score += brandDiversity;
            }
        }

        if (categoryDiversity) {
            int[] categories = poi.getCategoryIds();
            if (categories != null && categories.length > 0) {
                double categoryDiversity = 0;
                Integer preferedCategoryId = null;
                if (personalizationInfo != null) {
                    if (personalizationInfo.getPreferedCategory() != null) {
                        // The preferred category's record is cast to CategoryPreference to read
                        // its id.
                        preferedCategoryId = ((CategoryPreference) personalizationInfo.getPreferedCategory()
                                    .getRecord()).getCategoryId();
                    }
                }
                if (preferedCategoryId != null) {
                    categoryDiversity = getCategoryDiversityScore(preferedCategoryId, context, bandIndex,
                                this.categoryDiversityStep, PERSONAL_DIVERSITY_GAP);
                } else {
                    List<Integer> categoryList = poi.getDominantCategoryList();
                    if (CollectionUtils.isNotEmpty(categoryList)) {
                        categoryDiversity = getCategoryDiversityScore(categoryList.get(0), context, bandIndex,
                                    this.categoryDiversityStep, NORMAL_DIVERSITY_GAP);
                    }
                }
                poi.getRelevanceScore().setScore(PlaceRelevanceScore.PlaceRelevanceFeature.CategoryDiversityScore,
                            categoryDiversity);
                score += categoryDiversity;
            }
        }

        return score;
    }

    /**
     * A stronger preference widens the bands more. A preferred POI at 3 miles with a 2-mile base
     * limit has depth 0 under 1.6 (limit 3.2), but under the base band it is past the 2-mile
     * limit, so its depth is at least 1.
     */
    enum PreferenceType {
        POI_PREFERENCE(1.6), BRAND_PREFERENCE(1.4), CATEGORY_PREFERENCE(1.2);
        private double distanceTolerance;

        private PreferenceType(double distanceTolerance) {
            this.distanceTolerance = distanceTolerance;
        }

        private double getDistanceTolerance() {
            return distanceTolerance;
        }
    }
}
