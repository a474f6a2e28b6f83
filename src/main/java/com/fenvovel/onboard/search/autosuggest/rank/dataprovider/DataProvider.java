/*
 * Marker type with no methods; the rankers shown cast it to the narrower provider they need.
 */
package com.fenvovel.onboard.search.autosuggest.rank.dataprovider;

public interface DataProvider {
}
