/*
 * Exposes one suggestion distance, which DistanceRanker turns into a score.
 */
package com.fenvovel.onboard.search.autosuggest.rank.dataprovider;

public interface DistanceDataProvider extends DataProvider {
    double getDistance();
}
