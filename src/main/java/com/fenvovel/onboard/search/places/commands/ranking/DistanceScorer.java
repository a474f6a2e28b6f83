/*
 * Turns a POI's ranking distance into a score that rises with distance along a piecewise-linear
 * curve in miles. calScore divides the curve value by 1000 and score multiplies it by 10000, so
 * the result is ten times the curve value. The first three segments join continuously: 0–2 miles
 * rise to 10, 2–10 miles to 40, and 10–20 miles to 60. Beyond that the curve stays at 60 up to 50
 * miles, then climbs in ever smaller slopes until 1700 miles, and is 170 after that.
 */
package com.fenvovel.onboard.search.places.commands.ranking;

import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.search.places.config.PlaceConfig;

public class DistanceScorer extends CoseScorer {

  private static final double metersInMile = 1609.0;

  // For diff miles
  private final double SLOPE_NEAR;
  private final double SLOPE_NOT_FAR;
  private final double SLOPE_FAR;
  private final double MAX_DISTANCE = 1000.0;

  private final int MAX_SCORE_BEFORE_REFRACTORY;

  // Far band: 10 miles to 20 miles
  private final double FAR_DISTANCE_IN_MILE = 20.0;
  private final double SCORE_FAR_DIST = 60.0;

  // Not-far band: 2 miles to 10 miles
  private final double NOTFAR_DISTANCE_IN_MILE = 10.0;
  private final double SCORE_NOTFAR_DIST = 40.0;

  // Near band: 0 miles to 2 miles
  private final double NEAR_DISTANCE_IN_MILE = 2.0;
  private final double SCORE_NEAR_DIST = 10.0;

  private double calScore(double dist) {
    double score = 0.0;
    double distanceInMile = dist / metersInMile;
    // Under 2 miles the score is 0 unless PlaceConfig enables ranking by distance for nearby POIs.
    // When enabled it is 5 per mile, so 1 mile gives 5 and score returns 50.
    if (distanceInMile < NEAR_DISTANCE_IN_MILE){
      if (PlaceConfig.enableRankingByDistanceForNearby()) {
        score = SLOPE_NEAR * distanceInMile;
      }
    } else if (distanceInMile < NOTFAR_DISTANCE_IN_MILE) {
      // Example: 5 miles gives 3.75 * 3 + 10 = 21.25, and score returns 212.5.
      score = SLOPE_NOT_FAR * (distanceInMile - NEAR_DISTANCE_IN_MILE) + SCORE_NEAR_DIST;
    } else if (distanceInMile < FAR_DISTANCE_IN_MILE) {
      score = SLOPE_FAR * (distanceInMile - NOTFAR_DISTANCE_IN_MILE) + SCORE_NOTFAR_DIST;
    } else { //20 miles to +Infinity
      if (distanceInMile <= 50) {
        score = SCORE_FAR_DIST;
      } else if (distanceInMile > 50.0 && distanceInMile <= 70.0) {
        score = 60.0 + 0.5 * (distanceInMile - 50.0); // (0.5,10)
      } else if (distanceInMile > 70.0 && distanceInMile <= 100.0) {
        score = 70.0 + 0.2 * (distanceInMile - 70.0); //(0.2,6)
      } else if (distanceInMile > 100.0 && distanceInMile <= 200.0) {
        score = 76.0 + 0.08 * (distanceInMile - 100.0); //(0.08,8)
      } else if (distanceInMile > 200.0 && distanceInMile < 1700) {
        score = 84.0 + 0.032 * (distanceInMile - 200.0); //(0.032,48)
      } else {
        score = 170.0;
      }

    }
    return score / MAX_DISTANCE;
  }

  /**
   * The slopes come from the segment end points: 10/2 = 5, 30/8 = 3.75 and 20/10 = 2 points per
   * mile.
   */
  public DistanceScorer() {
    SLOPE_NEAR = SCORE_NEAR_DIST / NEAR_DISTANCE_IN_MILE;
    SLOPE_NOT_FAR = (SCORE_NOTFAR_DIST - SCORE_NEAR_DIST) / (NOTFAR_DISTANCE_IN_MILE - NEAR_DISTANCE_IN_MILE);
    SLOPE_FAR = (SCORE_FAR_DIST - SCORE_NOTFAR_DIST) / (FAR_DISTANCE_IN_MILE - NOTFAR_DISTANCE_IN_MILE);
    MAX_SCORE_BEFORE_REFRACTORY = 10000;
  }

  @Override
  public double score(POI ele, String origianlDelimitedSearchText, String eleType) {
    return calScore(ele.getDistance4Ranking()) * MAX_SCORE_BEFORE_REFRACTORY;
  }

  @Override
  public String getName() {
    return this.getClass().getSimpleName();
  }

}
