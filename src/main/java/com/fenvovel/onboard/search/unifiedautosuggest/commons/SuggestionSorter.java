/*
 * Supplies a shared comparator that orders suggestions by ascending distance.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.commons;

import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;

import java.util.Comparator;

public class SuggestionSorter {
    public static Comparator<Suggestion> DISTANCE_COMPARATOR = new Comparator<Suggestion>() {
        @Override
        public int compare(Suggestion o1, Suggestion o2) {
            // Double.compare gives a total order, placing NaN after every other distance.
            return Double.compare(o1.getDistance(), o2.getDistance());
        }
    };


}
