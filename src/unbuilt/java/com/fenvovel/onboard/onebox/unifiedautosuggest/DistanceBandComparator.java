/*
 * Orders scored suggestions best first, returning a negative value when a should come before b. If
 * Pattern.Tier7.betterOrEquals holds for either pattern, the two are ranked by the sum of their
 * four feature scores alone. Otherwise a cascade decides by distance, then by pattern when
 * precision allows, then by precision, then by importance plus pattern score.
 */
package com.fenvovel.onboard.onebox.unifiedautosuggest;

import com.fenvovel.onboard.search.onebox.aggregation.Precision;

import java.util.Comparator;

public class DistanceBandComparator implements Comparator<ScoredSuggestion> {
    @Override
    public int compare(ScoredSuggestion a, ScoredSuggestion b) {
        if (Pattern.Tier7.betterOrEquals(a.getFeatures().getPattern()) || Pattern.Tier7.betterOrEquals(b.getFeatures().getPattern())) {
            Features featureA = a.getFeatures();
            Features featureB = b.getFeatures();
            float difference = getWeightedSumScore(featureA) - getWeightedSumScore(featureB);
            // The higher sum comes first: sums of 0.9 and 0.8 give a difference of 0.1, so a ranks
            // ahead; equal sums tie.
            if (0 < difference)
                return -1;
            else if (0 > difference)
                return 1;
            else
                return 0;
        } else {
            Features featureA = a.getFeatures();
            Features featureB = b.getFeatures();
            if (featureA.getDistance().better(featureB.getDistance()))
                return -1;
            if (featureB.getDistance().better(featureA.getDistance()))
                return 1;

            // Pattern decides only when the precision that is not better still reaches
            // MediumExact; if the weaker of the two is below MediumExact, pattern is skipped and
            // precision decides next.
            if ((featureA.getPrecision().betterOrEquals(featureB.getPrecision()) &&
                    featureB.getPrecision().betterOrEquals(Precision.MediumExact)) ||
                    (featureB.getPrecision().betterOrEquals(featureA.getPrecision()) &&
                            featureA.getPrecision().betterOrEquals(Precision.MediumExact))) {
                if (featureA.getPattern().better(featureB.getPattern()))
                    return -1;
                if (featureB.getPattern().better(featureA.getPattern()))
                    return 1;
            }

            if (featureA.getPrecision().better(featureB.getPrecision()))
                return -1;
            if (featureB.getPrecision().better(featureA.getPrecision()))
                return 1;

            // The last tie-break ignores distance and precision, both already found equal above;
            // importance 0.3 plus pattern 0.4 beats 0.5 plus 0.1.
            float scoreA = featureA.getImportance().getScore() + featureA.getPattern().getScore();
            float scoreB = featureB.getImportance().getScore() + featureB.getPattern().getScore();
            if (scoreA > scoreB) {
                return -1;
            } else if (scoreB > scoreA) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    private float getWeightedSumScore(Features features) {
        return (
                features.getDistance().getScore() +
                        features.getImportance().getScore() +
                        features.getPattern().getScore() +
                        features.getPrecision().getScore()
        );
    }
}
