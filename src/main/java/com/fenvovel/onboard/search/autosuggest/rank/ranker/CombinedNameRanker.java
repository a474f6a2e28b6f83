/*
 * Returns, for any provider, the score of a POINameRanker, which is built once from the ranking
 * config and the banIdClick flag.
 */
package com.fenvovel.onboard.search.autosuggest.rank.ranker;

import com.fenvovel.onboard.search.autosuggest.rank.config.RankingConfig;
import com.fenvovel.onboard.search.autosuggest.rank.dataprovider.DataProvider;

public class CombinedNameRanker implements Ranker {
    private POINameRanker poiRanker;
    private AddressNameRanker addressRanker;

    public CombinedNameRanker(RankingConfig rankingConfig, Boolean banIdClick) {
        addressRanker = new AddressNameRanker();
        poiRanker = new POINameRanker(rankingConfig, banIdClick);
    }

    @Override
    public double rank(DataProvider dataProvider) {
        return poiRanker.rank(dataProvider);
    }
}
