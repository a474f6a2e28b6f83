package com.fenvovel.onboard.search.autosuggest.rank.ranker;

import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;

import java.util.Comparator;

public class WeightComparator
    implements Comparator<Suggestion>
{
    @Override
    public int compare(Suggestion o1, Suggestion o2) {

        if (o2 == null) {
            return -1;
        }
        if (o1 == null) { // if that case, o2 won't be null, put right side
            // first
            return 1;
        }

        // put higher weight to left side
        return Double.valueOf(o2.getWeight()).compareTo(Double.valueOf(o1.getWeight()));
    }


}
