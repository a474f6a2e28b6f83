/*
 * Ranks place-search candidates by adding a distance-band score to a popularity score, where
 * popularity blends a personalization score, static popularity, time-of-day category popularity
 * and a local boost. Configure runs first and sets the flags, the penalty per band and,
 * optionally, band lists widened per preference type. preScoring then fills each candidate before
 * rankingScore reads it: its dominant categories, its personalization explanation, its static
 * popularity (SemanticScore) and, for some query types, its CategoryAdjustScore. rankingScore uses
 * the inherited request and context fields. postScoring sorts the candidates and adds a capped
 * diversity score to each. All intermediate values travel on each POI's relevance score.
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
import com.fenvovel.onboard.search.places.context.rulebased.RuleBasedCategoryPopularityByTime;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierHelper;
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
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;

public class PersonalizedDistanceBandScorer
        extends DistanceBandScorer {

    /**
     * Not final: configure copies this value into categoryDiversityStep on every call.
     */
    private static double CATEGORY_POPULARITY_DIVERSITY = 0.1;  //increase to degrade faster, decrease to degrade slower
    private static double BRAND_POPULARITY_DIVERSITY = 0.1;  //increase to degrade faster, decrease to degrade slower
    private static final String TIME_BASED_FLAG = "timebased";
    private static final boolean DEFAULT_TIME_BASED_FLAG = false;
    private static final String GEO_BASED_CF_FLAG = "geocf";
    private static final boolean DEFAULT_GEO_BASED_CF = false;
    private static final String PERSONAL_DISTANCE_BAND_FLAG = "personaldistanceband";
    private static final boolean DEFAULT_PERSONAL_DISTANCE_BAND = true;
    private static final String DISTANCE_BAND_PENALTY_KEY = "distancebandpenalty";
    private static final String PENALIZE_NEAR_HOMEWORK = "penalizenearhomework";
    /**
     * Diversity gap used when the POI's explanation names a preferred brand, POI or category; the
     * normal gap of 1 is used otherwise.
     */
    private static final int PERSONAL_DIVERSITY_GAP = 2;
    private static final int NORMAL_DIVERSITY_GAP = 1;

    protected boolean isTimeBased;
    protected boolean toGeoBasedCF;
    protected boolean isPersonalDistanceBand;

    /**
     * Built only when personal distance bands are enabled and left null otherwise; getBandDepth
     * reads it only under that same flag.
     */
    Map<PreferenceType, List<Double>> distanceBandsByPreference;

    /**
     * Points added per band crossed; configured, with a default of 10.0.
     */
    private double distanceBandPenalty;

    private boolean penalizeNearHomeWork = false;

    /*
    Score formula:
    1.bandPenalty
    2.DynamicWeightPopularityScore
        a. personalized score
        b. static popularity score
        c. context-based popularity score
     */
    @Override
    public void configure(Configuration config, String basePath) {

        // Must run first, because the reads below use this.config and distanceBands, neither of
        // which this class assigns.
        super.configure(config, basePath);

        isTimeBased = this.config.getBoolean(TIME_BASED_FLAG, DEFAULT_TIME_BASED_FLAG);
        toGeoBasedCF = this.config.getBoolean(GEO_BASED_CF_FLAG, DEFAULT_GEO_BASED_CF);
        isPersonalDistanceBand = this.config.getBoolean(PERSONAL_DISTANCE_BAND_FLAG, DEFAULT_PERSONAL_DISTANCE_BAND);

        // Each preference type gets a base band list scaled once here, so scoring does no per-POI
        // scaling.
        if (isPersonalDistanceBand) {
            distanceBandsByPreference = new HashMap<PreferenceType, List<Double>>();
            for (PreferenceType pt : PreferenceType.values()) {
                distanceBandsByPreference.put(pt, getDistanceBandsByPreference(pt));
            }
        }

        // Replaces whatever steps the superclass set with the static 0.1 values.
        categoryDiversityStep = CATEGORY_POPULARITY_DIVERSITY;
        brandDiversityStep = BRAND_POPULARITY_DIVERSITY;
        distanceBandPenalty = this.config.getDouble(DISTANCE_BAND_PENALTY_KEY, 10.0);
        penalizeNearHomeWork = this.config.getBoolean(PENALIZE_NEAR_HOMEWORK, false);
    }

    @Override
    public double rankingScore(POI poi) {
        // Example: a POI two bands out with the default penalty of 10.0 gets a band score of 20.0,
        // so one band step costs far more than most popularity terms.
        double bandScore = getBandDepth(poi) * this.distanceBandPenalty;
        double popularityScore = getPopularityScore(poi, context);
        // For factual and Newberry queries the category penalty that preScoring stored (10.0 or 0
        // from the adjuster) is added on top.
        return QueryIdentifierHelper.isFactual() || QueryIdentifierHelper.isNewberry() ? bandScore + popularityScore + poi.getRelevanceScore().getScore(PlaceRelevanceScore.PlaceRelevanceFeature.CategoryAdjustScore) : bandScore + popularityScore;
    }

    /**
     * Multiplies each base band by the type's tolerance. Example: bands [1.0, 5.0] with POI
     * tolerance 1.6 become [1.6, 8.0].
     */
    private List<Double> getDistanceBandsByPreference(PreferenceType pt) {
        double tolerance = pt.getDistanceTolerance();
        List<Double> tolerenceBands = new ArrayList<Double>();
        for (int i = 0; i < distanceBands.size(); i++) {
            tolerenceBands.add(distanceBands.get(i) * tolerance);
        }

        return tolerenceBands;
    }

    /**
     * Counts how many band limits the POI's distance in miles is not below, then adds 1 when the
     * popularity scorer puts the POI in the Penalize range. Example: bands [1, 5, 10] and 3 miles
     * give depth 1; beyond 10 miles the depth is 3.
     */
    @Override
    protected int getBandDepth(POI poi) {
        // meters to miles
        double distance = poi.getDistance4Ranking() / CoseConstants.METERS_IN_ONE_MILE;
        int bandDepth = 0;
        List<Double> distanceBands;
        if (isPersonalDistanceBand) {
            distanceBands = getDistanceBandsByExplain(poi.getPersonalizationExplanation());
        } else {
            distanceBands = this.distanceBands;
        }

        double plusMile = 0;
        // Bounding-box and polygon searches widen every band limit by one mile.
        if(request.isBoundingBoxSearch() || request.isPolygonSearch()) {
            plusMile = 1.0;
        }
        for (double band : distanceBands) {
            // The 1e-05 margin counts a distance equal to a band limit as inside that band.
            if (distance < band + 1e-05 + plusMile) {
                return bandDepth + this.getBandPenalize(poi);
            }
            bandDepth++;
        }

        return bandDepth + this.getBandPenalize(poi);
    }

    /**
     * A new PlacePopularityScorer is built on each call, and getBandDepth calls this once per POI,
     * including the calls from diversity scoring.
     */
    private int getBandPenalize(POI poi){
        PlacePopularityScorer popularityScorer = new PlacePopularityScorer(request, context);
        return popularityScorer.getRange(poi) == PlacePopularityScorer.PlaceRankRange.Penalize?1:0;
    }

    /**
     * Checks preferences in order POI, brand, category, so the widest tolerance (1.6) applies when
     * several are present; no explanation or no preference uses the unscaled bands.
     */
    private List<Double> getDistanceBandsByExplain(PersonalizationExplanation explain) {
        if (explain == null) {
            return this.distanceBands;
        }

        if (explain.getPreferedPoi() != null) {
            return this.distanceBandsByPreference.get(PreferenceType.POI_PREFERENCE);
        }

        if (explain.getPreferedBrand() != null) {
            return this.distanceBandsByPreference.get(PreferenceType.BRAND_PREFERENCE);
        }

        if (explain.getPreferedCategory() != null) {
            return this.distanceBandsByPreference.get(PreferenceType.CATEGORY_PREFERENCE);
        }

        return this.distanceBands;
    }

    /**
     * Stores ContextScore and PersonalizationScore, rewrites SemanticScore and can zero
     * LocalBoostScore, then returns 1 minus the sum, so more popularity gives a lower value.
     * Example: pScore 0.5, context 1.0, static 0.2, boost 0 gives 1 - 1.7 = -0.7.
     */
    @Override
    protected double getPopularityScore(POI poi, PlaceSearchContext context) {

        //context-based popularity
        double ctxBasedPopularity = getContextBasedPopularity(poi, context);
        poi.getRelevanceScore().setScore(PlaceRelevanceScore.PlaceRelevanceFeature.ContextScore, ctxBasedPopularity);

        //static popularity
        Double popularity = poi.getRelevanceScore().getScore(PlaceRelevanceScore.PlaceRelevanceFeature.SemanticScore);
        // A POI whose static popularity was never set counts as 0.
        if (popularity == null) {
            popularity = 0.0;
        }
        double staticPopularity = popularity;

        //personalized 
        double pScore = getPersonalizedScore(poi, context);
        // Both branches store the same value; the ±1e-05 flags only steer the static and
        // local-boost rules below.
        boolean hasPositivePScore = pScore > 1e-05;
        boolean hasNegativePScore = pScore < -1e-05;
        if (hasPositivePScore) {
            poi.getRelevanceScore().setScore(PlaceRelevanceScore.PlaceRelevanceFeature.PersonalizationScore,pScore);
        } else {
            poi.getRelevanceScore().setScore(PlaceRelevanceScore.PlaceRelevanceFeature.PersonalizationScore,pScore);
        }

        // A negative personalization score removes static popularity entirely.
        if (hasNegativePScore) {
            staticPopularity = 0;
        } else {
            staticPopularity = getAdjustedStaticPopularity(popularity, ctxBasedPopularity, poi);
        }

        // The stored SemanticScore is overwritten, so a second call on the same POI starts from
        // the already adjusted value.
        poi.getRelevanceScore().setScore(PlaceRelevanceScore.PlaceRelevanceFeature.SemanticScore, staticPopularity);

        Double localBoostScore = poi.getRelevanceScore().getScore(PlaceRelevanceScore.PlaceRelevanceFeature.LocalBoostScore);
        if (localBoostScore == null) {
            localBoostScore = 0.0;
        } else {
            // With time-based scoring off the context score is 0.0, so any local boost is always
            // dropped and the stored value reset.
            if (hasNegativePScore || ctxBasedPopularity < 1e-05) {
                localBoostScore = 0.0;
                poi.getRelevanceScore().setScore(PlaceRelevanceScore.PlaceRelevanceFeature.LocalBoostScore, localBoostScore);
            }
        }

        return 1.0 - (pScore + ctxBasedPopularity + staticPopularity + localBoostScore);
    }


    //this score is from static_pop/semantic index)
    @Override
    protected double getFeatureScore(POI p, PlaceSearchContext context) {
        // Factual and Newberry queries use the PlacePopularityScorer score; other queries scale
        // the POI's own score. Example: a score of 45 becomes 0.45.
        return QueryIdentifierHelper.isFactual() || QueryIdentifierHelper.isNewberry() ?
                new PlacePopularityScorer(request, context).score(p, "", "") :
                p.getScore() * 0.01;
    }

    //Penalize and remove cases by context
    private static double getAdjustedStaticPopularity(double staticPopularityScore, double ctxBasedPopularity, POI poi) {
        // A context score near zero keeps 30% of static popularity (0.5 becomes 0.15), a negative
        // one removes it, and a positive one keeps it whole.
        double res = staticPopularityScore;

        if (Math.abs(ctxBasedPopularity) < 1e-05) {  //ctxBasedPopularity ~ 0, penalty
            res *= 0.3;
        } else if (ctxBasedPopularity < -1e-05) {
            res = 0.0;
        }

        return res;
    }

    /**
     * Returns the time-based popularity when time-based scoring is enabled, otherwise 0.
     */
    protected double getContextBasedPopularity(POI poi, PlaceSearchContext context) {
        if (isTimeBased) {
            return getTimeBasedPopularity(poi, context);
        } else {
            return 0.0;
        }
    }

    protected double getTimeBasedPopularity(POI poi, PlaceSearchContext context) {
        TimeContext timeContext = context.getTimeContext();
        if (timeContext == null) {
            // A null time context returns 1.0, which counts as positive, so static popularity and
            // local boost are then kept.
            return 1.0;  //no penalization
        }

        int hour = timeContext.getHour();
        // Day of week is collapsed to weekday or weekend before the lookup key is built.
        TimeKey.DayOfWeek dayOfWeek = TimeKey.DayOfWeek.getWeekdayAndWeekend(timeContext.getDayOfWeek());

        TimeKey timeKey = new TimeKey(hour, dayOfWeek);
        return getTimeBasedCategoryPopularity(poi, timeKey);
    }


    private double getStaticPopularityScore(POI poi, PlaceSearchContext context) {
        return getFeatureScore(poi, context);
    }

    /**
     * Writes SemanticScore for every candidate during preScoring; getPopularityScore later reads
     * and overwrites it.
     */
    private void prepareStaticPopularityScore(PlaceSearchResponse response, PlaceSearchContext context) {
        List<POI> pois = context.getCandidates();
        for (POI poi : pois) {
            double popularityScore = getStaticPopularityScore(poi, context);
            poi.getRelevanceScore().setScore(PlaceRelevanceScore.PlaceRelevanceFeature.SemanticScore, popularityScore);
        }
    }

    /**
     * The explanation is attached by scoreAndExplain in getPersonalizationExplain; POIs without
     * one score 0.
     */
    protected double getPersonalizedScore(POI poi, PlaceSearchContext context) {
        if (poi.getPersonalizationExplanation() != null) {
            return poi.getPersonalizationExplanation().getScore();
        }
        return 0.0;
    }


    /**
     * Builds one personalization context from the time bucket, query leaf categories and search
     * location, then scores and explains every candidate with it.
     */
    private void getPersonalizationExplain(PlaceSearchRequest request, PlaceSearchResponse response, PlaceSearchContext context) {
        //read all preferences from builder, do scoring and explain reason.

        PersonalizationInfo info = context.getPersonalizationInfo();

        // Without personalization info, POIs keep no explanation, so they get the base bands and a
        // personalization score of 0.
        if (info == null) {
            return;
        }

        PersonalizationContext pContext = new PersonalizationContext();
        pContext.setToPenalizeNearHomeWork(penalizeNearHomeWork);
        TimeContext timeContext = context.getTimeContext();
        if (timeContext != null) {
            int hour = timeContext.getHour();
            TimeBucket timeBucket = TimeBucket.getTimeBucket(hour);
            pContext.setTimeBucket(timeBucket);
        }
        pContext.setLeafCategoryList(context.getLeafCategoryList());
        GeoCode searchLocation = new GeoCode(request.getSearchLat(), request.getSearchLon());
        pContext.setSearchLocation(searchLocation);

        SimplePersonalizationScore simplePScore = new SimplePersonalizationScore(info, pContext);
        List<POI> pois = context.getCandidates();
        for (POI p : pois) {
            simplePScore.scoreAndExplain(p);
        }

        // Near home or work, POIs with no brand code get a local boost of 0.1, which
        // getPopularityScore keeps only when the context score is positive and personalization is
        // not negative.
        if (penalizeNearHomeWork && PersonalizationHelper.isNearHomeWork(info, searchLocation)) {
            for (POI p : pois) {
                String brandCode = p.getBrandCode();
                if (brandCode == null || brandCode.isEmpty()) { // isGeneric = true
                    p.getRelevanceScore().setScore(PlaceRelevanceScore.PlaceRelevanceFeature.LocalBoostScore, 0.1);
                }
            }
        }

    }

    /**
     * Order matters: dominant categories are set first, explanations next, then static popularity,
     * and the category penalty last, for factual and Newberry queries only.
     */
    @Override
    public void preScoring(PlaceSearchRequest request, PlaceSearchResponse response, PlaceSearchContext context) {
        //set dominant category for future personalization
        setDominantPoiCategoryList(response, context);
        getPersonalizationExplain(request, response, context);

        //get static popularity score per poi
        prepareStaticPopularityScore(response, context);
        if (QueryIdentifierHelper.isFactual() || QueryIdentifierHelper.isNewberry()) {
            adjustCategoryScore(request, response, context);
        }
    }

    /**
     * One adjuster is built per request and reused for every candidate.
     */
    private void adjustCategoryScore(PlaceSearchRequest request, PlaceSearchResponse response, PlaceSearchContext context) {
        PlaceCategoryScoreAdjuster searcher = new PlaceCategoryScoreAdjuster(request, context);
        List<POI> pois = context.getCandidates();
        for (POI p:pois){
            double categoryAdjustScore = searcher.score(p,"","");
            p.getRelevanceScore().setScore(PlaceRelevanceScore.PlaceRelevanceFeature.CategoryAdjustScore, categoryAdjustScore);
        }
    }

    /**
     * Dominant categories are the POI's categories that also appear in the query's leaf list, else
     * all its categories. Example: POI [10, 20, 30] with query [20, 40] gives [20]; with query
     * [50] gives [10, 20, 30].
     */
    private void setDominantPoiCategoryList(PlaceSearchResponse response, PlaceSearchContext context) {
        List<Integer> queryLeafCategoryList = context.getLeafCategoryList();
        // Without a query leaf list the POIs' dominant lists are left untouched.
        if (queryLeafCategoryList == null) {
            return;
        }

        for (POI p : context.getCandidates()) {
            int[] poiCatList = p.getCategoryIds();
            List<Integer> dominantPoiCategoryList = new ArrayList<Integer>();

            for (Integer poiCatId : poiCatList) {
                if (queryLeafCategoryList.contains(poiCatId)) {
                    dominantPoiCategoryList.add(poiCatId);
                }
            }

            if (dominantPoiCategoryList.size() > 0) {
                p.setDominantCategoryList(dominantPoiCategoryList);
            } else {
                List<Integer> dominantCategoty = new ArrayList<Integer>();
                for (int cat : poiCatList) {
                    dominantCategoty.add(cat);
                }
                p.setDominantCategoryList(dominantCategoty);
            }
        }
    }


    //add the diversity score of each POI to its score
    @Override
    public void postScoring(PlaceSearchRequest request, PlaceSearchResponse response, PlaceSearchContext context) {

        List<POI> candidates = context.getCandidates();
        // Sorted before diversity is added, so diversity is computed in this rank order; the list
        // is not re-sorted after the scores change.
        Collections.sort(candidates, ScoreRanker.SCORE_DISTANCE_COMPARATOR);

        //hard-cap diversity to 10.0
        for (POI c : candidates) {
            double diversityScore = getDiversityScore(c);
            // Example: a diversity sum of 12.5 is cut to 10.0 before it is added to the score.
            if (diversityScore > 10.0) {
                diversityScore = 10.0;
            }
            c.setScore(c.getScore() + diversityScore);
        }
    }


    /**
     * Sums a brand part, keyed by the lower-cased POI name, and a category part, keyed by the
     * preferred or first dominant category. Each part is stored on the relevance score, and the
     * band depth is recomputed with its penalty term.
     */
    double getDiversityScore(POI poi) {
        int depth = getBandDepth(poi);
        double categoryDiversityScore = 0;
        double brandDiversityScore = 0;
        double diversityScore = 0;

        //according to poi preference give a new diversity score

        PersonalizationExplanation explain = poi.getPersonalizationExplanation();


        if (brandDiversity) {
            if (StringUtils.isNotEmpty(poi.getName())) {
                int use_diversity_gap = NORMAL_DIVERSITY_GAP;
                if (explain != null) {
                    // A preferred brand or POI widens the brand gap to 2.
                    if (explain.getPreferedBrand() != null || explain.getPreferedPoi() != null) {
                        use_diversity_gap = PERSONAL_DIVERSITY_GAP;
                    }
                }
                brandDiversityScore = getBrandDiversityScore(poi.getName().toLowerCase(Locale.ROOT), context, depth, brandDiversityStep, use_diversity_gap);
                poi.getRelevanceScore().setScore(PlaceRelevanceScore.PlaceRelevanceFeature.BrandDiversityScore,brandDiversityScore);
                diversityScore += brandDiversityScore;
            }
        }
        if (categoryDiversity) {
            int[] categories = poi.getCategoryIds();
            if (categories != null && categories.length > 0) {

                Integer selected_preference_category = null;
                if (explain != null) {
                    if (explain.getPreferedCategory() != null) {
                        // The preferred category's record is taken as a CategoryPreference.
                        CategoryPreference cp = ((CategoryPreference) explain.getPreferedCategory().getRecord());
                        selected_preference_category = cp.getCategoryId();
                    }
                }

                if (selected_preference_category != null) {
                    categoryDiversityScore = getCategoryDiversityScore(selected_preference_category, context, depth, categoryDiversityStep, PERSONAL_DIVERSITY_GAP);
                } else {
                    List<Integer> dominantCats = poi.getDominantCategoryList();

                    // Without a preferred or dominant category the category part stays 0 but is
                    // still stored.
                    if (CollectionUtils.isNotEmpty(dominantCats)) {
                        categoryDiversityScore = getCategoryDiversityScore(dominantCats.get(0), context, depth, categoryDiversityStep, NORMAL_DIVERSITY_GAP);
                    }
                }

                poi.getRelevanceScore().setScore(PlaceRelevanceScore.PlaceRelevanceFeature.CategoryDiversityScore,categoryDiversityScore);
                diversityScore += categoryDiversityScore;
            }
        }

        return diversityScore;
    }

    //Only use max time-based popularity
    protected double getTimeBasedCategoryPopularity(POI poi, TimeKey timeKey) {
        int[] poiCategories = poi.getCategoryIds();
        double poiPopularity = 0;
        if (poiCategories == null || poiCategories.length <= 0) {
            return poiPopularity;
        }
        else {
            List<Integer> poiDominantCategoryList = poi.getDominantCategoryList();
            for (Integer topCatId : poiDominantCategoryList) {
                double tempPopularity = RuleBasedCategoryPopularityByTime.getInstance().getPopularity(timeKey, String.valueOf(topCatId));
                if (tempPopularity > poiPopularity) {
                    poiPopularity = tempPopularity;
                }
            }
        }

        return poiPopularity;
    }


    /**
     * Tolerances scale the base distance bands, so a preferred POI is searched furthest (1.6) and
     * a preferred category least (1.2).
     */
    enum PreferenceType {
        POI_PREFERENCE(1.6),
        BRAND_PREFERENCE(1.4),
        CATEGORY_PREFERENCE(1.2);

        private double distanceTolerance;

        private PreferenceType(double distanceTolerance) {
            this.distanceTolerance = distanceTolerance;
        }

        private double getDistanceTolerance() {
            return distanceTolerance;
        }
    }

}
