/*
 * Exposes one precomputed suggestion weight as a double for ranking.
 */
package com.fenvovel.onboard.search.autosuggest.rank.dataprovider;

public interface WeightDataProvider extends DataProvider {
    double getWeight();

}
