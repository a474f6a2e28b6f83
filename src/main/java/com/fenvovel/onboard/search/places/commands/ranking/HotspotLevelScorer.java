/*
 * Ranks a place by how important a landmark or brand it is, summing a confidence level chosen by
 * match type with additive boosts for popular categories, data sources and source priorities. Both
 * score methods combine getConfidenceScoreByProducer and getImportanceScore, which read the
 * place's importance tags, distance and vendor codes; subclasses reuse the protected helpers. A
 * strict-admin feature switch adds a tripling step for landmark matches. Distances are compared in
 * meters, with mile thresholds converted at 1609 meters per mile.
 */
package com.fenvovel.onboard.search.places.commands.ranking;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.datatypes.GeoAdminArea;
import com.fenvovel.onboard.commons.datatypes.MatchType;
import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.datatypes.PoiImportance;
import com.fenvovel.onboard.commons.utils.FeatureManager;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;

import java.util.EnumSet;
import java.util.Set;

/**
 * Scorer scores places by its hotspotLevel, the level is based on the hotSpot info from searcher.
 */
public class HotspotLevelScorer extends CoseScorer
{
  static final double BRAND_TAG_CONFIDENCE_BOOST = Region.is(Region.CN) ? 0.3 : 0.01;
  static final double LOWEST_SCORE = 1.0;
  static final double BRAND_TAG_BOOST_MAX_DISTANCE_MILE = 20;
  static final double HOTSPOT_ID_MATCH_EXACT_BOOST = 1.8;
  static final double HOTSPOT_NAME_MATCH_EXACT_BOOST = 1.3;
  static final double HOTSPOT_ID_MATCH_FUZZY_BOOST = 1.5;
  static final double HOTSPOT_NAME_MATCH_FUZZY_BOOST = 1.2;
  static final double POPULAR_POI_CATEGORY_BOOST_NEAR = 1;
  static final double POPULAR_POI_CATEGORY_BOOST_FAR = 0.3;
  /**
   * 20 miles is 32180 meters; the far and too-far thresholds below are 80450 and 160900 meters.
   */
  static final double POPULAR_POI_CATEGORY_DISTANCE_THRESHOLD = 20 * HotspotLevelScorer.METERS_IN_ONE_MILE;
  static final double POPULAR_POI_CATEGORY_DISTANCE_THRESHOLD_FAR = 50 * HotspotLevelScorer.METERS_IN_ONE_MILE;
  static final double POPULAR_POI_CATEGORY_DISTANCE_THRESHOLD_TOO_FAR = 100 * HotspotLevelScorer.METERS_IN_ONE_MILE;

  static final double HOTSPOT_LEVEL_NATIONAL_IMPORTANT = 5;
  static final double HOTSPOT_LEVEL_STATE_IMPORTANT = 3;
  static final double HOTSPOT_LEVEL_CITY_IMPORTANT = 2;
  static final double HOTSPOT_LEVEL_LOW_CONFIDENCE_NATIONAL_IMPORTANT = 2.5;
  static final double BRAND_TAG_WEIGHT = 5;
  static final double METERS_IN_ONE_MILE = 1609;

  /**
   * Built once per scorer from the same request and context, so subclasses can add or gate on
   * popularity without creating their own.
   */
  protected PlacePopularityScorer popularityScorer;
  protected PlaceSearchRequest request;
  protected PlaceSearchContext context;

  public HotspotLevelScorer(final PlaceSearchRequest request, final PlaceSearchContext context)
  {
    this.popularityScorer = new PlacePopularityScorer(request, context);
    this.request = request;
    this.context = context;
  }

  @Override
  public String getName()
  {
    return this.getClass().getSimpleName();
  }

  @Override
  public double score(POI poi, String query, String userOrigQuery)
  {
    if (poi.disableBoost()) {
      return LOWEST_SCORE;
    }

    return getConfidenceScoreByProducer(poi) + getImportanceScore(poi);
  }

  public double score(POI poi, PlaceSearchRequest request)
  {
    // Without strict admin mode this overload falls back to the query-based score, so the request
    // is used only for its query strings.
    if (FeatureManager.isStrictAdmin()) {
      if (poi.disableBoost()) {
        return LOWEST_SCORE;
      }

      double score = getConfidenceScoreByProducer(poi);
      EnumSet<MatchType> cond =
          EnumSet.of(MatchType.LANDMARK, MatchType.LANDMARK_WORDGRAM);
      if (cond.contains(poi.getMatchType())) {
        double distInPolicy = POPULAR_POI_CATEGORY_DISTANCE_THRESHOLD_FAR;
        // Example: a LANDMARK match tagged NATIONAL that lies within 50 miles, or in a consistent
        // admin area, has its level of 5 tripled to 15 before the importance boosts are added.
        if (poi.getDistance4Ranking() <= distInPolicy || GeoAdminArea.isConsistent(poi, request.getLocationContext())) {
          score = score * 3;
        }
      }

      return score + getImportanceScore(poi);
    } else {
      return score(poi, request.getQuery(), request.getUserOrigQuery());
    }
  }

  protected double getConfidenceScoreByProducer(POI poi)
  {
    // Exact landmark and airport matches get the full level; fuzzy matches get 60 percent, so a
    // STATE place scores 3 * 0.6 = 1.8.
    if (MatchType.LANDMARK.equals(poi.getMatchType()) || MatchType.AIRPORT.equals(poi.getMatchType())) {
      return getHotspotLevel(poi.getImportances());
    }

    if (MatchType.FUZZY.equals(poi.getMatchType())) {
      return getHotspotLevel(poi.getImportances()) * 0.6;
    }

    if (MatchType.LANDMARK_WORDGRAM.equals(poi.getMatchType()) ||
        MatchType.AIRPORT_WORDGRAM.equals(poi.getMatchType())) {
      // Wordgram matches are discounted: in the CN region to half the full level, elsewhere to the
      // separate low-confidence scale of 2 or 2.5.
      if(Region.is(Region.CN)){
        return getHotspotLevel(poi.getImportances()) * 0.5;
      } else {
        return getLowConfidenceHotspotLevel(poi.getImportances());
      }
    }

    // A top brand within 20 miles scores 1.05, just above the 1.0 floor that every other place
    // gets here.
    if (isTopBrand(poi) && poi.getDistance4Ranking() < POPULAR_POI_CATEGORY_DISTANCE_THRESHOLD) {
      return 1.05;
    }

    return LOWEST_SCORE;
  }

  /**
   * Counts a place as a top brand when it carries the TOPBRAND importance or belongs to at least
   * one chain.
   */
  private boolean isTopBrand(POI poi)
  {
    if (poi.getImportances() != null) {
      for (PoiImportance importance : poi.getImportances()) {
        if (importance == PoiImportance.TOPBRAND) {
          return true;
        }
      }
    }
    if (poi.getChainIds() != null && poi.getChainIds().size() > 0) {
      return true;
    }

    return false;
  }

  private double getHotspotLevel(PoiImportance[] importances)
  {
    // Defaults to the city level 2 when the list is null, empty or has no recognised tag.
    double humpLevel = HOTSPOT_LEVEL_CITY_IMPORTANT;
    if (importances != null) {
      for (PoiImportance importance : importances) {
        if (PoiImportance.NATIONAL.equals(importance)) {
          humpLevel = HOTSPOT_LEVEL_NATIONAL_IMPORTANT;
          // NATIONAL stops the scan, so it always wins. STATE and the CN AIRPORT level overwrite
          // each other, so the later tag decides: [STATE, AIRPORT] gives 4, but [AIRPORT, STATE]
          // gives 3.
          break;
        } else if (PoiImportance.STATE.equals(importance)) {
          humpLevel = HOTSPOT_LEVEL_STATE_IMPORTANT;
        }

        if (Region.is(Region.CN)) {
          if (importance == PoiImportance.AIRPORT) {
            humpLevel = 4;
          }
        }
      }
    }

    return humpLevel;
  }

  /**
   * Only NATIONAL is distinguished here, giving 2.5 instead of 2, which is half the exact-match
   * national level of 5.
   */
  private double getLowConfidenceHotspotLevel(PoiImportance[] importances)
  {
    double humpLevel = HOTSPOT_LEVEL_CITY_IMPORTANT;
    if (importances != null) {
      for (PoiImportance importance : importances) {
        if (PoiImportance.NATIONAL.equals(importance)) {
          humpLevel = HOTSPOT_LEVEL_LOW_CONFIDENCE_NATIONAL_IMPORTANT;
          break;
        }
      }
    }

    return humpLevel;
  }

  /**
   * Sums the category, source and priority boosts; each contributes 0 when its input is null or
   * unmatched.
   */
  private double getImportanceScore(final POI place)
  {
    return (getPoiBoostByPoiCategory(place.getDistance4Ranking(), place.getImportances())
        + getPoiSourceBoost(place.getVendorCode())
        + getPoiPriorityBoost(place.getVendorCode(), place.getPriority()));
  }

  protected double getPoiBoostByPoiCategory(float distance, PoiImportance[] importances)
  {
    double popularCategoryBoost = 0;

    // Each matching entry adds its own boost, so a repeated tag is counted once per occurrence.
    if (importances != null) {
      for (PoiImportance importance : importances) {
        if (importance == PoiImportance.POPULARCATEGORY) {
          // Example of the decay: at 30 miles (48270 m) the boost is 0.3 + 0.7 * (32180 / 48270),
          // about 0.77. At 100 miles or more it adds nothing.
          if (distance < POPULAR_POI_CATEGORY_DISTANCE_THRESHOLD) {
            popularCategoryBoost += POPULAR_POI_CATEGORY_BOOST_NEAR;
          } else if (distance < POPULAR_POI_CATEGORY_DISTANCE_THRESHOLD_FAR) {
            // linear decay from the near boost to the far boost between the two thresholds
            popularCategoryBoost += POPULAR_POI_CATEGORY_BOOST_FAR +
                (POPULAR_POI_CATEGORY_BOOST_NEAR - POPULAR_POI_CATEGORY_BOOST_FAR)
                * ((POPULAR_POI_CATEGORY_DISTANCE_THRESHOLD_FAR - distance)
                / (POPULAR_POI_CATEGORY_DISTANCE_THRESHOLD_FAR - POPULAR_POI_CATEGORY_DISTANCE_THRESHOLD));
          } else if (distance < POPULAR_POI_CATEGORY_DISTANCE_THRESHOLD_TOO_FAR) {
            popularCategoryBoost += POPULAR_POI_CATEGORY_BOOST_FAR;
          }
        } else if (importance == PoiImportance.NATIONAL) {
          if (Region.is(Region.CN)) {
            popularCategoryBoost += POPULAR_POI_CATEGORY_BOOST_NEAR;
          }
        }
      }
    }

    return popularCategoryBoost;
  }

  protected double getPoiSourceBoost(Set<String> poiSources)
  {
    // Any one of the four listed source codes gives a flat 0.5; several together do not add up.
    if (poiSources != null) {
      if (poiSources.contains("NOCO") ||
          poiSources.contains("NOLP") ||
          poiSources.contains("NOFT") ||
          poiSources.contains("HERE")) {
        return 0.5;
      }
    }
    return 0;
  }

  protected double getPoiPriorityBoost(Set<String> poiSources, int priority)
  {
    double boost = 0;
    if (poiSources != null && !poiSources.isEmpty()) {
      // RDFPOI takes precedence over AXF. Listed priorities map from 0.6 down to 0.1, and any
      // other priority gives 0.
      if (poiSources.contains("RDFPOI")) {
        switch (priority) {
          case 2:
            boost = 0.6;
            break;
          case 6:
            boost = 0.5;
            break;
          case 10:
            boost = 0.4;
            break;
          case 12:
            boost = 0.3;
            break;
          case 13:
            boost = 0.2;
            break;
          case 14:
            boost = 0.1;
            break;
        }
      } else if (poiSources.contains("AXF")) {
        // AXF boosts scale linearly with priority using floating division, so priority 2000 gives
        // 0.5.
        boost = priority / 4000.0;
      }
    }

    return boost;
  }
}
