/*
 * Scores a place like its parent scorer, then adds the popularity scorer's own score. It grants
 * the category, source and priority boosts only when the popularity scorer puts the place in its
 * Boost range.
 */
package com.fenvovel.onboard.search.places.commands.ranking;

import com.fenvovel.onboard.commons.datatypes.MatchType;
import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;

public class FactualHotspotLevelScorer extends HotspotLevelScorer
{

  public FactualHotspotLevelScorer(final PlaceSearchRequest request, final PlaceSearchContext context)
  {
    super(request, context);
  }

  @Override
  public double score(POI poi, String query, String userOrigQuery)
  {
    // Places with boosting disabled get the flat floor score and never reach the popularity
    // scorer.
    if (poi.disableBoost()) {
      return LOWEST_SCORE;
    }

    double score = getConfidenceScoreByProducer(poi) + getImportanceScore(poi);

    score += popularityScorer.score(poi, query, userOrigQuery);

    return score;
  }

  private double getImportanceScore(final POI place)
  {
    PlacePopularityScorer.PlaceRankRange range = popularityScorer.getRange(place);
    if (range == PlacePopularityScorer.PlaceRankRange.Boost) {
      // Non-exact matches get half the boost; for example, category 1.0 plus source 0.5 plus
      // priority 0 gives 1.5, which is scaled to 0.75.
      double weight = 0.5;
      if (place.getMatchType() != null && MatchType.isExactMatchType(place.getMatchType())) {
        weight = 1.0;
      }
      return (getPoiBoostByPoiCategory(place.getDistance4Ranking(), place.getImportances())
          + getPoiSourceBoost(place.getVendorCode())
          + getPoiPriorityBoost(place.getVendorCode(), place.getPriority())) * weight;
    }

    return 0.0;
  }
}
