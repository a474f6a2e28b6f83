/*
 * Ranks POIs by distance band first, then by per-brand diversity, then by the POI's own score.
 * configure must run before scoring to load the mile thresholds and the diversity flags.
 * setContext must supply the PlaceSearchContext whose already-seen counts persist across calls.
 * rankingScore adds ten per band passed, a diversity amount that grows each time the same brand
 * reappears in the same band, and getScore. When diversity alone would carry a POI past the next
 * band boundary, it is moved one band further.
 */
package com.fenvovel.onboard.search.places.commands.ranking;

import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;

public class DistanceBandScorer implements Scorer {

  Configuration config;
  /**
   * Mile thresholds are kept in config order. getBandDepth stops at the first threshold the
   * distance falls below, so depths are meaningful only when the list ascends.
   */
  List<Double> distanceBands = new ArrayList<>();
  static final String ALREADY_SEEN_BRANDS = "already_seen_brands";
  static final String ALREADY_SEEN_CATEGORIES = "already_seen_categories";
  String modelKey;
  String[] sortFeatures;
  public static final double BAND_SCORE_INCREMENT = 10;
  public static final double DIVERSITY_SCORE_INCREMENT = 1;
  static final double DELTA = 0.00001;
  static final int UNCATEGORIZED_CATEGORY_ID = -100;
  boolean brandDiversity = true;
  static final boolean DEFAULT_CATEGORY_DIVERSITY = false;
  boolean categoryDiversity = DEFAULT_CATEGORY_DIVERSITY;
  double categoryDiversityStep = DIVERSITY_SCORE_INCREMENT;
  double brandDiversityStep = DIVERSITY_SCORE_INCREMENT;
  PlaceSearchContext context;
  PlaceSearchRequest request;

  /**
   * Must be called before rankingScore, because diversity lookups read and update the counts in
   * this context, not the one given to preScoring.
   */
  public void setContext(PlaceSearchContext context) {
    this.context = context;
  }

  public void setRequest(PlaceSearchRequest request) {
    this.request = request;
  }

  public void preScoring(PlaceSearchRequest request, PlaceSearchResponse response,
      PlaceSearchContext context) {
    ;
  }

  public void postScoring(PlaceSearchRequest request, PlaceSearchResponse response,
      PlaceSearchContext context) {

  }

  public void configure(Configuration configuration, String modelKey) {
    this.modelKey = modelKey;
    this.config = configuration.subset(modelKey);
    // distance_bands is a comma-separated list of miles, read from the subset of the configuration
    // under modelKey.
    for (String band : config.getString("distance_bands").split(",")) {
      distanceBands.add(Double.parseDouble(band));
    }
    String features = config.getString("features");
    if (!StringUtils.isEmpty(features)) {
      sortFeatures = features.split(",");
    }

    brandDiversity = config.getBoolean("brand_diversity");
    categoryDiversity = config.getBoolean("category_diversity", DEFAULT_CATEGORY_DIVERSITY);

  }

  /**
   * Example: a POI in band 1 whose brand was already seen 11 times in that band gets bandScore 10
   * and diversity 11. Since 21 ≥ 20.00001, bandScore becomes 20 and the result is 20 + 11 +
   * getScore().
   */
  public double rankingScore(POI poi) {
    double bandScore, popularityScore, diversityScore = 0D;
    int bandDepth = getBandDepth(poi);
    bandScore = bandDepth * BAND_SCORE_INCREMENT;

    if (brandDiversity) {
      diversityScore += getBrandDiversityScore(poi, context, bandDepth, brandDiversityStep, 1);
    }

    // Because of DELTA, landing exactly on the boundary does not promote: diversity 10 in band 1
    // gives 20, which is below 20.00001. At most one band is added, however large the diversity.
    if (bandScore + diversityScore >= ((bandDepth + 1) * BAND_SCORE_INCREMENT + DELTA)) {
      bandScore += BAND_SCORE_INCREMENT;
    }

    popularityScore = getPopularityScore(poi, context);

    return bandScore + popularityScore + diversityScore;
  }

  double getPopularityScore(POI ele, PlaceSearchContext context) {
    return getFeatureScore(ele, context);
  }

  protected double getFeatureScore(POI ele, PlaceSearchContext context) {
    return ele.getScore();
  }

  /**
   * A distance equal to a threshold stays in the lower band because of DELTA, so 1.0 mile with
   * bands 1,5,40 gets depth 0. Any distance beyond the last band gets depth equal to the number of
   * bands.
   */
  protected int getBandDepth(POI poi) {
    // meters to miles
    double distanceMiles = poi.getDistance4Ranking() / CoseConstants.METERS_IN_ONE_MILE;
    int bandDepth = 0;
    for (Double band : distanceBands) {
      /*
      Band sample: 1,5,40
      Distance:  0                    1                  2             5 (miles)
      Depth:     0                    0                  1             1
       */
      if (distanceMiles < band + DELTA) {
        // Distance less than the band value,
        // then select the range value and exit.
        break;
      }
      bandDepth++;
    }
    return bandDepth;
  }

  protected double getBrandDiversityScore(String brandName, PlaceSearchContext context, int bandDepth, double step, int numberOfBrands) {
    return getDiversityScore(brandName, context, ALREADY_SEEN_BRANDS, bandDepth, step, numberOfBrands);
  }

  /**
   * The lowercased name is scored as a brand. A brand code that differs from it ignoring case is
   * scored too, and the larger result wins. Both lookups record a sighting, so such a POI advances
   * two counters.
   */
  protected double getBrandDiversityScore(POI candidate, PlaceSearchContext context, int bandDepth, double step, int numberOfBrands) {
    double brandDiversityScore = getBrandDiversityScore(candidate.getName().toLowerCase(Locale.ROOT), context, bandDepth, brandDiversityStep, numberOfBrands);
    String brandCode = candidate.getBrandCode();
    if (brandCode != null && !brandCode.equalsIgnoreCase(candidate.getName().toLowerCase(Locale.ROOT))) {
      double _diversityScore = getBrandDiversityScore(brandCode, context, bandDepth, brandDiversityStep, numberOfBrands);
      if (_diversityScore > brandDiversityScore) {
        brandDiversityScore = _diversityScore;
      }
    }

    return brandDiversityScore;
  }

  protected double getCategoryDiversityScore(Integer categoryName, PlaceSearchContext context, int bandDepth, double step, int numberOfPlaces) {
    return getDiversityScore(String.valueOf(categoryName), context, ALREADY_SEEN_CATEGORIES, bandDepth, step, numberOfPlaces);
  }

  /**
   * Keeps, per key, a map from band depth to how many POIs with that key have been scored in that
   * band. The first sighting in a band records 1 and returns 0. Later sightings return step *
   * count / numberOfPlaces and then increment, so with step 1 and one place the returns run 0, 1,
   * 2 and so on. Brand keys get the already_seen_brands: prefix, which keeps them apart from the
   * category ids stored in the same context map.
   */
  protected double getDiversityScore(String name, PlaceSearchContext context, String property, int bandDepth, double step, int numberOfPlaces) {
    Map<String, Map<Integer, Integer>> alreadySeen = context.getAlreadySeenCategories();
    if (ALREADY_SEEN_BRANDS.equals(property)) {
      name = property + ":" + name;
    }
    if (alreadySeen.containsKey(name)) {
      Map<Integer, Integer> item = alreadySeen.get(name);
      if (item.get(bandDepth) != null) {
        int partition = item.get(bandDepth);
        double score = step * partition / numberOfPlaces;
        // Increase band_N_number_of_cards field in Brand map by one and update context.
        item.put(bandDepth, ++partition);
        return score;
      } else {
        // create band name
        item.put(bandDepth, 1);
      }
    } else {
      // Add brandname to collection
      Map<Integer, Integer> item = new ConcurrentHashMap<>();
      item.put(bandDepth, 1);
      alreadySeen.put(name, item);
    }
    return 0D;
  }

  @Override
  public double score(POI ele, String origianlDelimitedSearchText, String eleType) {
    return rankingScore(ele);
  }

  @Override
  public int getVersion() {
    return 0;
  }

  @Override
  public String getName() {
    return this.getClass().getSimpleName();
  }
}
