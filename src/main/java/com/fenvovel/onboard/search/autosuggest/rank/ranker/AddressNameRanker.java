/*
 * Scores an address suggestion by passing the structured query's address through a prefix score
 * policy and comparing it with the suggestion's geocoded address. The provider must be a
 * NameDataProvider whose structured query has been set and whose suggestion is non-null. The
 * policy's float score is widened to double.
 */
package com.fenvovel.onboard.search.autosuggest.rank.ranker;

import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.score.policy.ScorePolicyFactory;
import com.fenvovel.onboard.search.autosuggest.rank.dataprovider.DataProvider;
import com.fenvovel.onboard.search.autosuggest.rank.dataprovider.NameDataProvider;

public class AddressNameRanker implements Ranker {
    @Override
    public double rank(DataProvider dataProvider) {
        NameDataProvider nameDataProvider = (NameDataProvider) dataProvider;
        GeoCodingRequest geoRequest = new GeoCodingRequest(nameDataProvider.getStructuredQuery().getAddress());
        GeoCodedAddress geoCodeAdd = nameDataProvider.getSuggestion().getAddress();
        return ScorePolicyFactory.getPrefixScorePolicy(geoRequest, geoCodeAdd).calcOutputScore(geoRequest, geoCodeAdd)
                .getFloatScore();
    }
}
