package com.fenvovel.onboard.search.autosuggest.rank.ranker;

import com.fenvovel.onboard.search.autosuggest.rank.dataprovider.DataProvider;

/**
 * Ranker.
 *
 */
public interface Ranker
{
    /**
     * ranker function.
     *
     * @param dataProvider {@link DataProvider}
     * @return score
     */
    double rank(final DataProvider dataProvider);
}
