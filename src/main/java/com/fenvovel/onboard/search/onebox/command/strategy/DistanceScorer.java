/*
 * Maps a distance in meters to a coarse Distance band and to a score that grows piecewise-linearly
 * with distance, through one shared instance built when the class loads. Both public methods take
 * a fix flag that first shrinks the distance fivefold, so a flagged distance is treated as nearer
 * than it is.
 */
package com.fenvovel.onboard.search.onebox.command.strategy;

import com.fenvovel.onboard.search.onebox.aggregation.Distance;

public class DistanceScorer {

    private final double SLOPE_NOT_FAR;
    private final double SLOPE_FAR;
    private static final double MAX_DISTANCE = 1000.0;
    private final int MAX_SCORE_BEFORE_REFRACTORY;
    private final double FAR_DISTANCE_IN_MILE;
    private final double FATHEREST_DISTANCE_IN_MILE;
    private final double SCORE_FAR_DIST;
    private final double MEDIUM_FAR_DISTANCE_IN_MILE;
    private final double SCORE_NOTFAR_DIST;
    private final double NEAR_DISTANCE_IN_MILE;
    private final double SCORE_NEAR_DIST;
    private static final double metersInMile = 1609;
    private static DistanceScorer instance = new DistanceScorer();
    private static final double adminBoosting = 5;

    public static DistanceScorer getInstance() {
        return instance;
    }

    /**
     * Bands use miles after the optional fivefold reduction: under 10 is Nearby, under 20 Medium,
     * under 200 FarAway, otherwise Farthest; e.g. 16090 m is 10 miles and so Medium, but with fix
     * it becomes 2 miles and so Nearby.
     */
    public Distance getDistance(double meters, boolean fix) {
        double miles = meters / metersInMile;

        if (fix) {
            miles = miles / adminBoosting;
        }

        if (miles < MEDIUM_FAR_DISTANCE_IN_MILE) {
            return Distance.Nearby;
        } else if (miles < FAR_DISTANCE_IN_MILE) {
            return Distance.Medium;
        } else if (miles < FATHEREST_DISTANCE_IN_MILE) {
            return Distance.FarAway;
        } else {
            return Distance.Farthest;
        }
    }

    /**
     * Piecewise score: 0 under 2 miles, 10 rising by 3.75 per mile up to 10 miles, 40 rising by 2
     * per mile up to 20 miles, then flat at 60; the result is divided by 1000 into a small
     * fraction.
     */
    private double calScore(double meters) {
        double miles = meters / metersInMile;
        double score;
        if (miles < NEAR_DISTANCE_IN_MILE) {
            score = 0;
        } else if (miles < MEDIUM_FAR_DISTANCE_IN_MILE) {
            score = SCORE_NEAR_DIST + (miles - NEAR_DISTANCE_IN_MILE) * SLOPE_NOT_FAR;
        } else if (miles < FAR_DISTANCE_IN_MILE) {
            score = SCORE_NOTFAR_DIST + (miles - MEDIUM_FAR_DISTANCE_IN_MILE) * SLOPE_FAR;
        } else {
            score = SCORE_FAR_DIST;
        }
        return score / MAX_DISTANCE;
    }

    /**
     * Scales the fraction by 10000, so 6 miles gives (10 + 4 * 3.75) / 1000 * 10000 = 250, and
     * anything from 20 miles on is capped at 600.
     */
    public double score(double meters, boolean fix) {
        if (fix) {
            meters = meters / adminBoosting;
        }
        return calScore(meters) * MAX_SCORE_BEFORE_REFRACTORY;
    }

    private DistanceScorer() {
        FATHEREST_DISTANCE_IN_MILE = 200;
        FAR_DISTANCE_IN_MILE = 20;
        SCORE_FAR_DIST = 60;
        MEDIUM_FAR_DISTANCE_IN_MILE = 10;
        SCORE_NOTFAR_DIST = 40;
        NEAR_DISTANCE_IN_MILE = 2;
        SCORE_NEAR_DIST = 10;
        MAX_SCORE_BEFORE_REFRACTORY = 10000;
        // The slopes are derived after the thresholds are assigned because they read them: 30 / 8
        // = 3.75 per mile for 2 to 10 miles and 20 / 10 = 2 per mile for 10 to 20 miles.
        SLOPE_NOT_FAR = (SCORE_NOTFAR_DIST - SCORE_NEAR_DIST) / (MEDIUM_FAR_DISTANCE_IN_MILE - NEAR_DISTANCE_IN_MILE);
        SLOPE_FAR = (SCORE_FAR_DIST - SCORE_NOTFAR_DIST) / (FAR_DISTANCE_IN_MILE - MEDIUM_FAR_DISTANCE_IN_MILE);
    }
}
