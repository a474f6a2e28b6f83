/*
 * Orders autosuggest suggestions best first, returning a negative value when the first argument
 * should rank higher, using the distance band, importance, precision and pattern stored in each
 * suggestion's Features. When Pattern.Tier7 is better than or equal to either suggestion's
 * pattern, a single weighted sum of the four feature scores decides. Otherwise a cascade applies:
 * a closer distance band unless the farther one is MostImportant, then pattern when both
 * precisions reach MediumExact, then precision, then summed importance and pattern, then an EU/TR
 * place-over-address rule, then raw distance.
 */
package com.fenvovel.onboard.onebox.unifiedautosuggest;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.onebox.aggregation.Importance;
import com.fenvovel.onboard.search.onebox.aggregation.Precision;

import java.util.Comparator;

public class DistanceBandComparator implements Comparator<Suggestion> {

    @Override
    public int compare(Suggestion suggestion1, Suggestion suggestion2) {
        // Low-pattern mode: the weighted sums decide outright and none of the later rules run; the
        // larger sum sorts first.
        if (Pattern.Tier7.betterOrEquals(suggestion1.getFeatures().getPattern()) || Pattern.Tier7.betterOrEquals(suggestion2.getFeatures().getPattern())) {
            float diff = getWeightedSumScore(suggestion1) - getWeightedSumScore(suggestion2);
            if (diff > 0) {
                return -1;
            }
            if (diff < 0) {
                return 1;
            } else {
                return 0;
            }
        }
        final Features feature1 = suggestion1.getFeatures();
        final Features feature2 = suggestion2.getFeatures();
        // A closer distance band wins only when the other suggestion is not MostImportant, so a
        // most-important result is never outranked on distance alone.
        if (feature1.getDistance().better(feature2.getDistance()) && Importance.MostImportant.better(feature2.getImportance())) {
            return -1;
        }
        if (feature2.getDistance().better(feature1.getDistance()) && Importance.MostImportant.better(feature1.getImportance())) {
            return 1;
        }

        // Both halves reduce to one test: the weaker of the two precisions is still MediumExact or
        // better. For example, Exact against MediumExact compares patterns, while Exact against
        // Medium falls through to the precision check.
        if (feature1.getPrecision().betterOrEquals(feature2.getPrecision()) && feature2.getPrecision().betterOrEquals(Precision.MediumExact)
                || feature2.getPrecision().betterOrEquals(feature1.getPrecision()) && feature1.getPrecision().betterOrEquals(Precision.MediumExact)) {
            if (feature1.getPattern().better(feature2.getPattern())) {
                return -1;
            }
            if (feature2.getPattern().better(feature1.getPattern())) {
                return 1;
            }
        }

        if (feature1.getPrecision().better(feature2.getPrecision())) {
            return -1;
        }
        if (feature2.getPrecision().better(feature1.getPrecision())) {
            return 1;
        }

        // Unweighted importance plus pattern score; distance is left to the tie-breaks below.
        float score1 = feature1.getImportance().getScore() + feature1.getPattern().getScore();
        float score2 = feature2.getImportance().getScore() + feature2.getPattern().getScore();
        if (score1 > score2) {
            return -1;
        }
        if (score2 > score1) {
            return 1;
        }

        // In the EU and TR regions, within the same distance band, a suggestion with a place beats
        // one that has only an address.
        if ((Region.getCurrentRegion() == Region.EU || Region.getCurrentRegion() == Region.TR)
                && feature1.getDistance() == feature2.getDistance()) {
            if (suggestion1.getPlace() != null && hasAddress(suggestion2)) {
                return -1;
            }
            if (suggestion2.getPlace() != null && hasAddress(suggestion1)) {
                return 1;
            }
        }

        // Last tie-break: the smaller raw distance comes first, and equal distances compare as 0.
        if (suggestion1.getDistance() < suggestion2.getDistance()) {
            return -1;
        }
        if (suggestion1.getDistance() > suggestion2.getDistance()) {
            return 1;
        }
        return 0;
    }

    /**
     * True only for an address-only suggestion: it has no place, and its address object holds a
     * non-null inner address.
     */
    private boolean hasAddress(Suggestion suggestion) {
        return suggestion.getPlace() == null && suggestion.getAddress() != null && suggestion.getAddress().getAddress() != null;
    }

    private float getWeightedSumScore(Suggestion suggestion) {
        return getWeightedSumScore(suggestion.getFeatures(), isAdmin(suggestion));
    }

    /**
     * Admin status comes from the geocoded address type; a missing address or type counts as
     * non-admin.
     */
    private boolean isAdmin(Suggestion suggestion) {
        final GeoCodedAddress address = suggestion.getAddress();
        return address != null && address.getAddressType() != null && AddressType.isAdmin(address.getAddressType());
    }

    /**
     * Pattern is weighted 1.25, importance 0.75, and distance and precision 1. For example, scores
     * of distance 3, importance 2, pattern 4 and precision 5 give 3 + 1.5 + 5 + 5 = 14.5.
     */
    private float getWeightedSumScore(Features features, boolean isAdmin) {
        return features.getDistance().getScore() + .75f * features.getImportance().getScore()
                + 1.25f * features.getPattern().getScore() + getPrecisionScore(features.getPrecision(), isAdmin);
    }

    private float getPrecisionScore(Precision p, boolean isAdmin) {
        if (!isAdmin) {
            return p.getScore();
        }
        // Only admin addresses at Exact precision or better get the 1.4 factor; with a precision
        // score of 5, the example above becomes 3 + 1.5 + 5 + 7 = 16.5.
        if (p.betterOrEquals(Precision.Exact)) {
            return p.getScore() * 1.4f;
        }
        return p.getScore();
    }

}
