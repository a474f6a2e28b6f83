/*
 * Turns raw match data into scores: a length ratio between a typed word and a name, an exponential
 * decay over distance, and a frequency capped against a threshold chosen by tag. Every method is
 * static and stateless, so callers combine the scores themselves. A main method prints the
 * distance score for a fixed set of sample distances.
 */
package com.fenvovel.onboard.search.wordsuggestion.util;

import com.fenvovel.onboard.commons.tag.Tag;

/**
 * This class is used for provide score for comparing.
 * 
 */
public class ScoreUtil {
    /**
     * Base of the distance decay; the score drops to 30% of its value for each added unit of
     * distance.
     */
    private static final double DISTANCE_BASE = 0.3;

    /**
     * A threshold of 1 means any positive frequency already earns the full score of 1.0.
     */
    private static final int POI_FREQUENCY_THRESHOLD = 1;

    private static final int STREET_FREQUENCY_THRESHOLD = 10;

    private static final int CITY_FREQUENCY_THRESHOLD = 1000;

    private static final int DEFAULT_FREQUENCY_THRESHOLD = 10000;

    private static final int GLOBAL_FREQUENCY_THRESHOLD = 1;
    
    public static double getNameScore(String name, String word) {
        double result = 0;

        // Either string being empty scores 0, which also avoids dividing by a zero name length.
        if (name.isEmpty() || word.isEmpty()) {
            return result;
        }

        int length = name.length();
        int preLength = word.length();

        // The word "main" (4) against the name "main street" (11) gives about 0.36; a word longer
        // than the name gives a value above 1.
        result = (double) preLength / (double) length;
        return result;
    }

    public static double getDistanceScore(double distance) {
        // Negative distances get the sentinel -1, which is below any real score; non-negative
        // input always yields a value between 0 and 1.
        if (distance < 0) {
            return -1;
        }

        // A distance of 0 gives 1.0, 1 gives 0.3, and 2 gives 0.09.
        return Math.pow(DISTANCE_BASE, distance);
    }

    public static double getFrequencyScore(int frequency, Tag type) {
        int threshold;
        // Brand, top-brand, top-city, airport and landmark tags share the POI threshold of 1;
        // streets use 10, cities 1000, and every other tag 10000.
        switch (type) {
            case BRAND:
            case TOP_BRAND:
                threshold = POI_FREQUENCY_THRESHOLD;
                break;
            case STREET:
                threshold = STREET_FREQUENCY_THRESHOLD;
                break;
            case TOP_CITY:
            case AIRPORT:
            case LANDMARK:
                threshold = POI_FREQUENCY_THRESHOLD;
                break;
            case CITY:
                threshold = CITY_FREQUENCY_THRESHOLD;
                break;
            default:
                threshold = DEFAULT_FREQUENCY_THRESHOLD;
        }
        
        if (frequency >= threshold) {
            return 1.0;
        } else if (frequency <= 0) {
            return 0.0;
        } else {
            // The score is linear between the bounds; for example, a CITY frequency of 250 scores
            // 250 / 1000 = 0.25.
            return (double) frequency / threshold;
        }
    }

    /**
     * The samples of 1000 and 10000 underflow, so both print 0.0.
     */
    public static void main(String[] args) {
        double[] ds = new double[9];
        ds[0] = 0.0;
        ds[1] = 0.1;
        ds[2] = 0.5;
        ds[3] = 1.0;
        ds[4] = 5.0;
        ds[5] = 10;
        ds[6] = 100;
        ds[7] = 1000;
        ds[8] = 10000;
        for (double distance : ds) {
            double score = ScoreUtil.getDistanceScore(distance);
            System.out.println(score);
        }
    }
}
