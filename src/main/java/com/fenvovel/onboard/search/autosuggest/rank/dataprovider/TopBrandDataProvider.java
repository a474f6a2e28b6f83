/*
 * Supplies the brand names of a suggestion for brand-based ranking.
 */
package com.fenvovel.onboard.search.autosuggest.rank.dataprovider;

import java.util.List;

public interface TopBrandDataProvider {
    List<String> getBrandNames();
}
