package com.fenvovel.onboard.search.places.commands.ranking;

import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;

/**
 * A scoring function for ranking POIs based on a
 * choice of ranking parameters.
 * <br/>
 * The ranking parameters are:
 * <ul>
 *     <li>simple POI score</li>
 *     <li>distance of POI from fixed point</li>
 *     <li>brand diversity</li>
 * </ul>
 * <br/>
 * The class can be configured from external properties under the model key.
 * The parameters are:
 * <ul>
 *     <li>distance_bands - a list of comma separated values which represent the boundary values of distance bands in miles e.g. 0,2,5,10</li>
 *     <li>features - list of comma separated values which represent additional features used in scoring e.g. popularity</li>
 *     <li>brand_diversity - boolean used to enable/disable brand diversity</li>
 *     <li>category_diversity - boolean used to enable/disable category diversity</li>
 * </ul>
 *
 * <b>Scoring function implementation</b>
 *
 * Score is a combination of band score, popularity score and brand diversity score:
 * score = band_score + popularity + diversity
 *
 * Band score is constant per band: bandDepth * BAND_SCORE_INCREMENT
 *
 * <b>Diversity scores</b>
 * If a POI with the same brand and band is seen for the first time it gets 0 increase,
 * next POIs increase the score by the diversity step.
 */
public class DistanceBandScorer implements Scorer {

    /**
     * Scoring configuration parameters of this model.
     */
    Configuration config;

    /**
     * List of predefined distance band boundaries in miles.
     */
    List<Double> distanceBands = new ArrayList<>();

    /**
     * Keys to be used for storing maps in context
     */
    final static String ALREADY_SEEN_BRANDS = "already_seen_brands";
    final static String ALREADY_SEEN_CATEGORIES = "already_seen_categories";

    /**
     * This model identifier is used as a key for all model paratemers
     */
    String modelKey;

    /**
     * List of additional feature names used in scoring
     */
    String[] sortFeatures;

    /**
     * Band score values:
     *      band0 - 0
     *      band1 - 10
     *      band2 - 20
     *      band3 - 30
     */
    public static final double BAND_SCORE_INCREMENT = 10.0;

    public static final double DIVERSITY_SCORE_INCREMENT = 1.0;

    /**
     * Tolerance for double comparisons on band boundaries and band promotion.
     */
    static final double DELTA = 0.00001;
    static final int UNCATEGORIZED_CATEGORY_ID = -100;
    /**
     * Configurable parameters for diversity
     */
    boolean brandDiversity = true; //default enabled
    static final boolean DEFAULT_CATEGORY_DIVERSITY = false;
    boolean categoryDiversity = DEFAULT_CATEGORY_DIVERSITY; //default disabled

    /**
     * constant used in computing diversity scores
     */
    double categoryDiversityStep = DIVERSITY_SCORE_INCREMENT;
    double brandDiversityStep = DIVERSITY_SCORE_INCREMENT;

    PlaceSearchContext context;
    PlaceSearchRequest request;

    public void setContext(PlaceSearchContext context) {
        this.context = context;
    }

    public void setRequest(PlaceSearchRequest request) {
        this.request = request;
    }

    /**
     * Configures this scorer implementation.
     * <b>configuration</b> contains the necessary properties.
     * Use modelKey as the main container for all keys.
     * For example:
     * <br/><b>serviceId1.distance_bands</b>
     * In this case serviceId1 is the modelKey.
     * @param configuration scorer specific configuration
     * @param modelKey top key to be used for own properties
     */
    public void configure(Configuration configuration, String modelKey) {
        this.modelKey = modelKey;
        config = configuration.subset(modelKey);
        // distance_bands must be present, since a missing key gives null and split fails. Every
        // entry must parse as a double. Entries are appended to the list and must be ascending for
        // getBandDepth to work.
        final String[] bands = config.getString("distance_bands").split(",");
        for (String band : bands) {
            final Double v = Double.parseDouble(band);
            this.distanceBands.add(v);
        }

        String str = config.getString("features");
        if (!StringUtils.isEmpty(str)) {
            sortFeatures = str.split(",");
        }

        // brand_diversity has no default here, so the key must exist. category_diversity falls
        // back to false.
        brandDiversity = config.getBoolean("brand_diversity");
        categoryDiversity = config.getBoolean("category_diversity", DEFAULT_CATEGORY_DIVERSITY);

    }

    /**
     * Scoring function for POI ranking
     * @param poi to be scored
     * @return ranking score of the POI
     */
    public double rankingScore(POI poi) {

        // initialize ranking score
        int depth = getBandDepth(poi);
        double rankingScore = depth * BAND_SCORE_INCREMENT;
        double diversityScore = 0;
        // Diversity needs setContext to have been called, because the seen-counts live in the
        // context. With step 1, the k-th POI of a brand in the same band gets k-1.
        if (brandDiversity)
            diversityScore += getBrandDiversityScore(poi, context, depth, brandDiversityStep, 1);

        // a diversity score spanning a whole band moves the POI up one band
        if (rankingScore + diversityScore >= (rankingScore + BAND_SCORE_INCREMENT) + DELTA)
            rankingScore = rankingScore + BAND_SCORE_INCREMENT;

        // Before this line, only a diversity of at least 10 + DELTA adds one more
        // BAND_SCORE_INCREMENT. With step 1 that first happens at the 12th POI, which scores 10 +
        // 11 on top of its own band base. Example: depth 2 gives a base of 20, and the 12th POI
        // ends at 20 + 10 + 11 plus popularity.
        rankingScore = rankingScore + getPopularityScore(poi, context) + diversityScore;

        return rankingScore;
    }
    /**
     * Popularity is the feature score, which by default is the POI's own score.
     */
    double getPopularityScore(POI poi, PlaceSearchContext context) {
        return getFeatureScore(poi, context);
    }
    /**
     * Calculate score for a POI by using features.
     * Default implementation uses POI score only
     * @param poi
     * @param context
     * @return feature score
     */
    protected double getFeatureScore(POI poi, PlaceSearchContext context) {
        return poi.getScore();
    }

    /**
     * @param poi
     * @return the index of the distance band the POI falls into.
     */
    protected int getBandDepth(POI poi) {
        // Converts meters to miles. The loop counts boundaries the distance lies beyond, and a
        // distance within DELTA of a boundary stays in the lower band. Example with bands
        // 0,2,5,10: 3 miles gives 2, exactly 2 miles gives 1, and 12 miles gives 4.
        final double dist =  poi.getDistance4Ranking() / 1609.344;
        int bandIndex = 0;
        Iterator<Double> iterator = distanceBands.iterator();
        while ( iterator.hasNext() && ! (dist < iterator.next() + DELTA ))
            bandIndex++;

        return bandIndex;

    }

    protected double getBrandDiversityScore(String bname, PlaceSearchContext context, int poiDepth, double featureStep, int threshold) {
       return getDiversityScore(bname, context, ALREADY_SEEN_BRANDS, poiDepth, featureStep, threshold);
    }

    /**
     * gives a diversity score for either brandName or brandCode (if available)
     * In case both available - the highest diversity score is returned.
     *
     * @param poi
     * @param context
     * @param poiDepth
     * @param featureStep
     * @param threshold
     * @return brand diversity score
     */
    protected double getBrandDiversityScore(POI poi, PlaceSearchContext context, int poiDepth, double featureStep, int threshold) {

        // calculate brand name diversity
        double bname_diversity = getBrandDiversityScore(poi.getName().toLowerCase(), context, poiDepth, brandDiversityStep, threshold);

        // calculate brand code diversity
        String brandCode = poi.getBrandCode();
        double bcode_diversity;
        // The brand code is skipped when it equals the name ignoring case, so the same key is not
        // counted twice. Otherwise both lookups record the POI, and the larger score is returned.
        if (brandCode != null && ! brandCode.equalsIgnoreCase(poi.getName().toLowerCase())) {
            bcode_diversity = getBrandDiversityScore(brandCode, context, poiDepth, brandDiversityStep, threshold);
            if (bcode_diversity > bname_diversity)
                return bcode_diversity;
        }
        return bname_diversity;

    }
    protected double getCategoryDiversityScore(Integer poiCategoryId, PlaceSearchContext context, int poiDepth, double featureStep, int threshold) {

        // A null category id becomes the key "null".
        String key = String.valueOf(poiCategoryId);
        return getDiversityScore(key, context, ALREADY_SEEN_CATEGORIES, poiDepth, featureStep, threshold);
    }

    /**
     * Diversity scores are equally distributed (constant step).
     * POI gets a diversity score relative to POIs with same key seen before at the same depth.
     * @param key - brand name or category could be used
     * @param poiDepth
     * @param step
     * @return diversity score
     */
    protected double getDiversityScore(String key, PlaceSearchContext context, String diversityMapName, int poiDepth, double step,  int threshold) {

        // Counts are created lazily and kept in the context. Scores therefore depend on the order
        // POIs are scored in and carry over as long as the context is reused.
        Map<String, Map<Integer, Integer>> alreadySeen = context.getAlreadySeenCategories();
        if (alreadySeen == null) {
            alreadySeen = new HashMap<>();
            context.setAlreadySeenCategories(alreadySeen);
        }

        int alreadySeenKey = 0;
        double score = 0.0;
        if (alreadySeen.containsKey(key)) {

            Map<Integer, Integer> alreadySeenDepths = alreadySeen.get(key);
            Integer retVal = alreadySeenDepths.get(poiDepth); // items with same key at this depth already seen

            if (null != retVal) {

                alreadySeenKey = retVal.intValue();

                // This is integer division. With threshold 2, prior counts 1, 2 and 3 give 0, 1
                // and 1 steps, and a threshold of 0 throws ArithmeticException.
                score = (alreadySeenKey / threshold) * step;

                alreadySeenKey++;
                alreadySeenDepths.put(poiDepth, alreadySeenKey);
            } else {
                //depth not seen yet for this category
                alreadySeenDepths.put(poiDepth, 1);
            }
        } else {
            // The first POI with a key scores 0 and records a count of 1 for its depth.
            Map<Integer, Integer> alreadySeenDepths = new HashMap<>();
            alreadySeenDepths.put(poiDepth, 1);
            alreadySeen.put(key, alreadySeenDepths);
        }
        return score;
    }

    /**
     *
     * @param query to be used im scoring function. Not used at all in this implementation
     * @param region where search is made.
     * @return score for this POI.
     */
    @Override public double score(POI poi, String query, String region) {
        return rankingScore(poi);
    }

    /**
     * This scorer implementation is version 0 - it returns band score + diversity
     * @return version of scoring function.
     */
    @Override public int getVersion() {
        return 0;
    }

    /**
     * @return Scorer class name
     */
    @Override public String getName() {
        return this.getClass().getSimpleName();
    }

    /**
     * These hooks do nothing here and exist to be overridden.
     */
    public void preScoring(PlaceSearchRequest request, PlaceSearchResponse response, PlaceSearchContext context) {

    }

    public void postScoring(PlaceSearchRequest request, PlaceSearchResponse response, PlaceSearchContext context) {

    }
}
