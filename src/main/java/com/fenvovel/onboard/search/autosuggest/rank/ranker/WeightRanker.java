/*
 * Passes the weight from a WeightDataProvider straight through as the rank score, returning 0 when
 * no provider is given; any other provider type fails the cast.
 */
package com.fenvovel.onboard.search.autosuggest.rank.ranker;

import com.fenvovel.onboard.search.autosuggest.rank.dataprovider.DataProvider;
import com.fenvovel.onboard.search.autosuggest.rank.dataprovider.WeightDataProvider;

public class WeightRanker
    implements Ranker
{
    private static final int DEFAULT_VALUE = 0;

    @Override
    public double rank( DataProvider provider )
    {
        if ( provider == null )
        {
            return DEFAULT_VALUE;
        }
        WeightDataProvider weightProvider = (WeightDataProvider) provider;

        return weightProvider.getWeight();
    }

}
