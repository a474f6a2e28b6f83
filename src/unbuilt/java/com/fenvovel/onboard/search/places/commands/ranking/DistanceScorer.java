/*
 * Turns a POI's ranking distance in meters into a score that grows with distance. calScore maps
 * miles onto a piecewise-linear curve: 0 under 2 miles, 10 to 40 up to 10 miles, 40 to 60 up to 20
 * miles, then a flat 60. It then divides by 1000, and score multiplies by 10000, so the final
 * value is ten times the curve.
 */
package com.fenvovel.onboard.search.places.commands.ranking;

import com.fenvovel.onboard.commons.datatypes.POI;

public class DistanceScorer extends CoseScorer {

    /**
     * const
     */
    private static final double metersInMile = 1609.;

    /**
     * scoring parameters
     */
    private final double SLOPE_NOT_FAR;
    private final double SLOPE_FAR;
    private final double MAX_DISTANCE = 1000.0;
    private final int MAX_SCORE_BEFORE_REFRACTORY;

    private final double FAR_DISTANCE_IN_MILE = 20;
    private final double SCORE_FAR_DIST = 60;
    private final double NOTFAR_DISTANCE_IN_MILE = 10;
    private final double SCORE_NOTFAR_DIST = 40;
    private final double NEAR_DISTANCE_IN_MILE = 2;
    private final double SCORE_NEAR_DIST = 10;


    private double calScore(double meters) {
        double distInMile = meters/metersInMile;
        double score;

        // Below 2 miles every POI scores 0; at 2 miles the curve starts at 10, not 0.
        if (distInMile < NEAR_DISTANCE_IN_MILE) {
            score = 0;
        } else if (distInMile < NOTFAR_DISTANCE_IN_MILE) {
            // Example: 5 miles gives 3.75*3+10 = 21.25, which becomes 0.02125 after normalizing
            // and 212.5 from score.
            score = SLOPE_NOT_FAR*(distInMile - NEAR_DISTANCE_IN_MILE) + SCORE_NEAR_DIST;
        } else if (distInMile < FAR_DISTANCE_IN_MILE) {
            score = SLOPE_FAR*(distInMile - NOTFAR_DISTANCE_IN_MILE) + SCORE_NOTFAR_DIST;
        } else {
            score = SCORE_FAR_DIST;
        }

        // normalizing scores
        score = score/MAX_DISTANCE;

        return score;
    }

    public DistanceScorer() {
        // Slopes joining the band endpoints: (40-10)/(10-2) = 3.75 per mile and (60-40)/(20-10) =
        // 2 per mile.
        SLOPE_NOT_FAR = (SCORE_NOTFAR_DIST - SCORE_NEAR_DIST)/(NOTFAR_DISTANCE_IN_MILE - NEAR_DISTANCE_IN_MILE);
        SLOPE_FAR = (SCORE_FAR_DIST - SCORE_NOTFAR_DIST)/(FAR_DISTANCE_IN_MILE - NOTFAR_DISTANCE_IN_MILE);
        MAX_SCORE_BEFORE_REFRACTORY = 10000;
    }
    /**
     * @param query to be used im scoring function. Not used at all in this implementation
     * @param region where search is made.
     * @return score for this POI.
     */
    @Override public double score(POI poi, String query, String region) {
        double score = this.calScore(poi.getDistance4Ranking());
        return score * MAX_SCORE_BEFORE_REFRACTORY;
    }

    /**
     * @return Scorer class name
     */
    @Override
    public String getName() {
        return this.getClass().getSimpleName();
    }
}
